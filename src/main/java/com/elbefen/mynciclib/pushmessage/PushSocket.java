/*
 * Keeps one push connection to a server over TCP. createGetDataSocket connects, sends a parameter
 * line and accepts the link only if the reply line starts with "+", closing everything otherwise.
 * After that, readData blocks on the socket, skipping "+" heartbeat lines from the server and
 * returning the first other line. sendHeartData writes a single NUL character as a client
 * heartbeat at most once per 50 seconds. The socket, its reader and writer and the timestamps are
 * public fields shared by these calls, so createGetDataSocket must succeed first, and
 * closePushSocket releases and nulls all three.
 */
package com.elbefen.mynciclib.pushmessage;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class PushSocket {
    String TAG = "ican";
    String ipadd = "";
    public Socket getdatasc = null;
    public PrintWriter getdataouts = null;//定义socket输出流
    public BufferedReader getdatains = null;//定义socket输入流

    public long sendHeartToServerTime = 0;//发送心跳到服务器的时间-SOCKET连接

    public long sendHeartTime = 0;//发送心跳开始接收的时间
    public long getHeartTime = 0;//最近收到服务器心跳的时间-SOCKET连接

    int port;

    /**
     * Host and port are only stored; no connection is made until createGetDataSocket.
     */
    public PushSocket(String ip, int port) {
        this.ipadd = ip;
        this.port = port;
    }

    public void sendHeartData() {
        // Each call starts a new thread, so the caller never blocks on the write; a call that
        // finds the interval not yet elapsed just ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Because createGetDataSocket resets the send time to 0, the first call after
                    // a connect sends at once; after a send at t=0, a call at t=30000 ms skips and
                    // one at t=60000 ms sends.
                    if (Math.abs(System.currentTimeMillis() - sendHeartToServerTime) > 50000L) {//如果两次发送时间超过预定义的心跳时间，那么执行发送socket心跳
                        if (null != getdatasc && getdatasc.isConnected() && !getdatasc.isOutputShutdown()) {
                            getdataouts.print("\0");
                            getdataouts.flush();
                            sendHeartToServerTime = System.currentTimeMillis();
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }).start();
    }


    //socket心跳连接（也就是推送连接）
    public boolean createGetDataSocket(String parameters, int couttime) {
        boolean callBackSv = false;
        try {
            sendHeartToServerTime = 0;
            sendHeartTime = 0;
            SocketAddress isa;
            getdatasc = new Socket();
            isa = new InetSocketAddress(ipadd, port);
            getdatasc.setKeepAlive(true);
            // A zero read timeout makes readLine here and in readData block until data arrives or
            // the socket closes, while couttime bounds only the connect.
            getdatasc.setSoTimeout(0);
            getdatasc.connect(isa, couttime);
            Log.i("ElbefenLib", "心跳连接");
            getdataouts = new PrintWriter(getdatasc.getOutputStream());
            getdataouts.print(parameters + "\r\n");
            getdataouts.flush();
            getdatains = new BufferedReader(new InputStreamReader(getdatasc.getInputStream()));
            // If the server closes without a line, readLine returns null and startsWith throws;
            // the catch absorbs it, so the result stays false and the socket is closed below.
            if (getdatains.readLine().startsWith("+")) {//创建socket成功
                callBackSv = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        if (callBackSv) {
            return true;
        } else {
            closePushSocket("PushSocket createGetDataSocket");
            return false;
        }
    }

    //读数据
    public String readData() {
        String resultReadDataTemp = null;
        try {
            // Heartbeat "+" lines loop back for another read; a null (end of stream) or empty line
            // ends the loop and is returned as is, so callers get null, "" or the first data line.
            do {
                resultReadDataTemp = getdatains.readLine();
                if (resultReadDataTemp == null) {
                    Log.e("tag", "PushSocket read result=null");
                    break;
                } else {
                    Log.e("tag", "PushSocket read result=" + resultReadDataTemp);
                    if (resultReadDataTemp.length() <= 0) {
                        break;
                    } else {
                        sendHeartTime = 0;//如果收到心跳数据，那么把发送心跳的时间清零
                        if (resultReadDataTemp.equals("+")) {
                            getHeartTime = System.currentTimeMillis();
                            //这是心跳命令，继续读取下一行
                        } else {
                            break;
                        }

                    }
                }

            } while (true);
        } catch (Exception e1) {
            // Any I/O failure, including a reader that is still null because no connect succeeded,
            // gives null just like end of stream.
            e1.printStackTrace();
            resultReadDataTemp = null;
        }
        return resultReadDataTemp;
    }

    public void closePushSocket(String log) {
        Log.e("ElbefenLib", "server closegetdataSocket log=" + log);
        // Each step has its own try, so one failing shutdown or close does not stop the rest from
        // being released.
        try {
            if (null != getdatasc && getdatasc.isConnected() && !getdatasc.isInputShutdown()) {
                getdatasc.shutdownInput();
            }
        } catch (Exception ex) {
        }
        try {
            if (null != getdatasc && getdatasc.isConnected() && !getdatasc.isOutputShutdown()) {
                getdatasc.shutdownOutput();
            }
        } catch (Exception ex) {
        }
        try {
            if (null != getdataouts) {
                getdataouts.close();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            if (null != getdatains) {
                getdatains.close();
            }
            getdatains = null;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            if (null != getdatasc) {
                getdatasc.close();
            }
            getdatasc = null;//把他置成空
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // The fields are nulled even when a close threw, so sendHeartData and a later
        // createGetDataSocket see no stale socket.
        getdataouts = null;
        getdatains = null;
        getdatasc = null;//把他置成空
    }
}
