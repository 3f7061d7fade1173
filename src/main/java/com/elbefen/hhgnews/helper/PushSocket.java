/*
 * Keeps one TCP connection to the server at ApplicationApp.ipAdd and ApplicationApp.port and reads
 * pushed text lines from it. createGetDataSocket opens the socket, sends one request line and
 * accepts the link only if the first reply line starts with "+". readData then blocks for the next
 * line that is not a "+" heartbeat reply, while sendHeartData writes a single NUL character at
 * most about every 50 seconds. The socket, writer and reader fields are shared by all four
 * methods: createGetDataSocket sets them and closePushSocket clears them.
 */
package com.elbefen.hhgnews.helper;

import android.util.Log;

import com.elbefen.hhgnews.ApplicationApp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class PushSocket {
    String TAG = "ican";
    public Socket getdatasc = null;
    public PrintWriter getdataouts = null;
    public BufferedReader getdatains = null;
    /**
     * Time of the last heartbeat actually written; 0 makes the next sendHeartData call send at
     * once.
     */
    public long heartintervalTime = 0;//数据心跳检测

    /**
     * Set on connect and on every non-empty line readData receives, so it holds the time of the
     * last server activity.
     */
    public long getdatatime = 0;//获取数据的请求时间

    /**
     * 发送心跳
     */
    public boolean sendHeartData() {
        boolean isheartrue = false;
        try {
            // Math.abs also treats a clock set backwards as elapsed time. Example: last heartbeat
            // at 100000 ms and a call at 140000 ms gives 40000, so nothing is sent and false is
            // returned.
            if (Math.abs(System.currentTimeMillis() - heartintervalTime) > 50000) {
                // The write runs on a new thread so the caller never does network I/O itself. A
                // true result only means a thread was started: the timestamp moves only after the
                // byte is flushed.
                Thread getThread = new Thread(new Runnable() {
                    public void run() {
                        // Reads the fields into locals once, so closePushSocket setting them to
                        // null does not affect the checks and the write below.
                        Socket sc = getdatasc;
                        PrintWriter outs = getdataouts;
                        if (sc != null && outs != null) {
                            if (sc.isConnected()) {
                                if (!sc.isOutputShutdown()) {
                                    outs.print("\0");
                                    outs.flush();
                                    heartintervalTime = System.currentTimeMillis();
                                }
                            }
                        }
                    }
                });
                getThread.start();
                isheartrue = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isheartrue;
    }

    /**
     * 创建socket获取数据
     *
     * @param getdata 连接后发送的数据
     * @return 服务器以"+"应答时为true
     */
    public boolean createGetDataSocket(String getdata, int Timeout) {
        boolean isCon = false;
        try {
            // Resets the heartbeat clock so the first heartbeat after a reconnect is due
            // immediately.
            heartintervalTime = 0;
            getdatatime = System.currentTimeMillis();
            getdatasc = new Socket();
            SocketAddress isa = new InetSocketAddress(ApplicationApp.ipAdd, ApplicationApp.port);
            getdatasc.setKeepAlive(true);
            // A read timeout of 0 lets readData block with no limit; only the connect step is
            // bounded, by Timeout milliseconds.
            getdatasc.setSoTimeout(0);
            getdatasc.connect(isa, Timeout);
            Log.i(ApplicationApp.TAG, "心跳连接");
            getdataouts = new PrintWriter(getdatasc.getOutputStream());
            // The request ends with CRLF so the server can read it as one line.
            getdataouts.print(getdata + "\r\n");
            getdataouts.flush();
            getdatains = new BufferedReader(new InputStreamReader(
                    getdatasc.getInputStream()));
            // If the server closes without replying, readLine gives null and startsWith throws;
            // the catch below turns that into a false result.
            String read = getdatains.readLine();
            if (read.startsWith("+")) {
                isCon = true;
            } else {
                isCon = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        // Any failed setup tears down the half-open socket, leaving all three fields null.
        if (!isCon) {
            closePushSocket("PushSocket createGetDataSocket");
        }
        return isCon;
    }

    /**
     * 获取数据的方法
     *
     * @return 获取的数据
     */
    public String readData() {
        String msg = "";
        try {
            // Skips "+" heartbeat replies and returns the first other non-empty line. Example: the
            // lines "+", "+", "news" return "news" and update getdatatime three times. An empty
            // line, end of stream or any exception (such as a null reader before connecting)
            // returns "".
            while (true) {

                msg = getdatains.readLine();
                Log.i("tag", "msg read result=" + msg);
                if (msg != null && msg.length() > 0) {
                    getdatatime = System.currentTimeMillis();
                } else {
                    msg = "";
                    break;
                }
                // "+" 为心跳应答，继续读取
                if (!msg.equals("+")) {

                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            msg = "";
        }
        return msg;
    }

    /**
     * 关闭getSocket
     *
     * @param log 失败原因
     */
    public void closePushSocket(String log) {
        // Each step has its own try, so one failure never skips the later closes. The method
        // always ends with all three fields null, so sendHeartData's null check then skips the
        // write.
        Log.d(ApplicationApp.TAG, "server closegetdataSocket log=" + log);
        try {
            if (getdatasc != null && !getdatasc.isInputShutdown()) {
                getdatasc.shutdownInput();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (getdatasc != null && getdatasc.isConnected()) {
                if (!getdatasc.isOutputShutdown()) {
                    getdatasc.shutdownOutput();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (getdataouts != null) {
                getdataouts.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (getdatains != null) {
                getdatains.close();
            }
            getdatains = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (getdatasc != null) {
                getdatasc.close();
            }
            getdatasc = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        getdataouts = null;
        getdatains = null;
        getdatasc = null;


    }
}
