/*
 * Moves one file that belongs to a message row in the local FileInf table between the device and
 * the server, then posts the message itself. The transfer uses a line-based socket protocol at
 * ApplicationApp.ipAdd and ApplicationApp.port. UploadFileGet downloads the file in 50 KB chunks
 * into a RandomAccessFile, resuming from the stored sendpos. UploadFileSend and
 * UploadFileSendCrashLog first ask whether the server already holds the file, then get a temporary
 * upload name, send chunks and close with an uploadcompleted request before calling sendOkMsg. The
 * worker threads share sendstatus, filesendpos and isget with a second thread that broadcasts
 * progress each second and saves sendpos to the database. Clearing sendstatus, as stopSendData and
 * returnaction do, ends the chunk loops at their next check.
 */
package com.elbefen.hhgnews.helper;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.server.MamsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance carries the state of a single message's file transfer. Its fields are written by a
 * background worker thread and read by a progress thread at the same time, so the public methods
 * return before the transfer finishes.
 */
public class UploadFile {

    /**
     * Used to send every broadcast; sendOkMsg only deletes and updates database rows when it is
     * non-null.
     */
    private Context context;
    private String TAG="mamsfile";
    /**
     * Used as the FileInf key, as the local file name under savePath/files, and in server
     * requests. For downloads, the text before its first dot is compared with the MD5 of an
     * existing local file.
     */
    public String fileId="";
    /**
     * True while a transfer is wanted. The download and upload loops test it each round, and the
     * progress threads stop once it is false.
     */
    public boolean sendstatus=false;
    /**
     * Sent back in broadcasts so that receivers can match the event to their own list entry.
     */
    private int position = 0;
    /**
     * Reset to false at the start of each upload; the upload progress thread keeps running only
     * while it stays false.
     */
    private boolean dataOver=false;
    /**
     * Byte offset already confirmed by the server or written locally. The progress threads read it
     * to broadcast progress and to save sendpos.
     */
    private int filesendpos = 0;
    /**
     * Expected total size from the FileInf row; used only by the download to size the last chunk
     * and to check the server's size.
     */
    private int fileSize = 0;
    /**
     * Set while a download and its progress thread run, so that a repeated UploadFileGet call does
     * not start a second pair.
     */
    private boolean isget=false;
    /**
     * Download target, opened in "rw" mode so that chunks can be written at seek offsets. It is
     * closed either by the worker thread or by returnaction.
     */
    private RandomAccessFile randomFile = null;
    /**
     * Message content placed in the "content" field of the body that sendOkMsg sends.
     */
    private String msf = null;
    /**
     * Recipients used by sendOkMsg, which are the send group without this user's own id.
     */
    private JSONArray sendAddress = null;
    /**
     * The full, unfiltered send group, attached to every broadcast this class sends.
     */
    private JSONArray sendGruop = null;
    /**
     * Any sockets held here are closed and the list is emptied before each transfer and in
     * stopSendData.
     */
    private List<Socket> fileSocketList = null;
    /**
     * Together with fileId and the user name, this selects the FileInf row; it also selects the
     * MsgList row updated after a successful send.
     */
    public long msgid = -1;
    /**
     * Temporary file name the server hands out for an upload. It is saved in FileInf, so a resumed
     * UploadFileSend keeps writing to the same server-side file instead of asking for a new one.
     */
    public String tempName = "";
    /**
     * Written into the "type" field of the message body built in sendOkMsg.
     */
    public String msgtype="";

    /**
     * Parses sendgroup twice: once to keep it whole, and once to build the recipient list. If the
     * JSON is invalid, the exception is only printed; sendGruop then stays null and sendAddress
     * stays empty.
     */
    public UploadFile(long id, String fid, String sendgroup, boolean status, int pos, Context c, String sendMsgs, String msgtype1){
        msgid = id;
        fileId=fid;
        sendstatus = status;
        position = pos;
        context = c;
        sendAddress = new JSONArray();
        msf = sendMsgs;
        msgtype = msgtype1;
        fileSocketList = new ArrayList<Socket>();
        try {
            sendGruop = new JSONArray(sendgroup);
            JSONArray tempArray = new JSONArray(sendgroup);
            for (int i = 0; i < tempArray.length(); i++) {
                try {
                    // Drops an entry only when it equals selfId as text, because String.equals is
                    // false for any non-String element. For example, with selfId 12, ["12","34"]
                    // gives ["34"], while a numeric 12 stays in the list.
                    if (!("" + ApplicationApp.selfId).equals(tempArray.get(i))) {
                        sendAddress.put(tempArray.get(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //文件下载
    public void UploadFileGet(){
        // Starts a resumable download and returns at once; the actual work runs on two threads
        // started at the end. The state broadcast is sent before the isget check, so a call made
        // during a running download only announces the state again.
        sendstatus=true;
        sendUpdateBoardCast();
        if(!isget){
            isget = true;
            // Closes any sockets still listed from an earlier attempt before a new download
            // begins.
            for(int i = 0; i < fileSocketList.size(); i++){
                try {
                    fileSocketList.get(i).close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            fileSocketList.clear();
            // Loads this message's file row; the filesize and sendpos columns decide how much to
            // fetch and where to resume.
            String sql="select * from FileInf where fileid="+DatabaseUtils.sqlEscapeString(fileId)+" and id="+msgid+" and username="+DatabaseUtils.sqlEscapeString(ApplicationApp.mamsname+"");
            Cursor c=ApplicationApp.mamsDB.querySQL(sql);
            if(c.moveToFirst()){
                // The downloaded file always goes to savePath/files/<fileId>, whatever path the
                // row holds.
                String pathStringT = ApplicationApp.savePath + "/files/" + fileId;
                fileSize=c.getInt(c.getColumnIndex("filesize"));
                File file=new File(pathStringT);
                // If the file cannot be created, the files directory is created and creation is
                // tried once more. A second failure ends the download through returnaction before
                // any thread starts.
                if(!file.exists()){
                    try{
                        file.createNewFile();
                    }catch(IOException e){
                        e.printStackTrace();
                        File dirFile=new File(ApplicationApp.savePath+"/files/");
                        dirFile.mkdirs();
                        try{
                            file.createNewFile();
                        }catch(IOException e1){
                            e1.printStackTrace();
                            c.close();
                            returnaction();
                            return;
                        }
                        ApplicationApp.Loge(TAG, "UploadFile2Send create file exception e");
                    }
                }else{
                    // A file that already exists may be complete. FileMD5 is compared with fileId
                    // up to its first dot, so "abc.jpg" is compared with "abc". On a match,
                    // sendpos is set to fileSize, a full-progress broadcast and a fileexist_get
                    // event are sent, and no connection is made.
                    String str = DataDispose.FileMD5(pathStringT);
                    if(fileId.replace(".", "@").split("@")[0].equals(str)){
                        sendstatus = false;
                        filesendpos = fileSize;
                        ApplicationApp.mamsDB.execSQL("update FileInf set sendpos=" + filesendpos + " where fileid=" + DatabaseUtils.sqlEscapeString(fileId) + " and id=" + msgid);
                        sendBoardCast(fileSize, 0);
                        isget = false;
                        sendTypeBoardCast("fileexist_get");
                        c.close();
                        return;
                    }
                }
                try {
                    // Opened without truncation, so bytes from an earlier partial download stay in
                    // place for the resume.
                    randomFile = new RandomAccessFile(pathStringT, "rw");
                } catch (FileNotFoundException e3) {
                    e3.printStackTrace();
                    ApplicationApp.Loge(TAG, "UploadFile UploadFileGet FileNotFoundException");
                    c.close();
                    returnaction();
                    return;
                }
                // Read into a final local before the cursor is closed, because the worker thread
                // runs after this method has returned.
                final int sendposT=c.getInt(c.getColumnIndex("sendpos"));
                c.close();
                // Worker thread that checks the file's size with the server and then pulls chunks
                // until the end of the file, an error, or a cleared sendstatus.
                new Thread(){
                    public void run(){
                        filesendpos = sendposT;
                        // One chunk is at most 1024 * 50 = 51200 bytes, which is the largest
                        // amount requested per round.
                        byte[] readerbyte = new byte[1024 * 50];
                        // Reply lines are read one byte at a time straight from the socket, so no
                        // buffer takes in bytes of the binary chunk that follows a header.
                        byte[] bytetemp = new byte[1];
                        Socket socket;
                        OutputStream outStream;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        try {
                            socket = new Socket(ApplicationApp.ipAdd, ApplicationApp.port);
                            outStream = socket.getOutputStream();
                        } catch (UnknownHostException e2) {
                            sendUpdateBoardCast();
                            e2.printStackTrace();
                            ApplicationApp.Loge(TAG, "UploadFile2Send UnknownHostException 1");
                            returnaction();
                            return;
                        } catch (IOException e2) {
                            sendUpdateBoardCast();
                            e2.printStackTrace();
                            ApplicationApp.Loge(TAG, "UploadFile2Send IOException 1");
                            returnaction();
                            return;
                        }
                        StringBuilder sbBuilder = new StringBuilder();
                        try {
                            // An offset and length of 0 0 ask only for a header; the first reply
                            // line must start with "+", and its third whitespace token is the
                            // server's size for the file.
                            String str = "downloadfile " + fileId + " " + "0 0" + "\r\n";
                            Log.e("getfiledata", "downloadfile " + fileId + " " + "0 0" + "\r\n");
                            outStream.write(str.getBytes());
                            while (true) {
                                socket.getInputStream().read(bytetemp);
                                sbBuilder.append(new String(bytetemp));
                                if(bytetemp[0] == '\n'){
                                    if (sbBuilder.toString().startsWith("+")) {
                                        Log.e("getfiledata", sbBuilder.toString());
                                        Scanner scanner = new Scanner(sbBuilder.toString());
                                        scanner.next();
                                        scanner.next();
                                        // A size that differs from the FileInf value ends the
                                        // download with a fileerror event, and nothing is written
                                        // to the local file.
                                        if(fileSize != scanner.nextInt()){
                                            sendstatus = false;
                                            sendTypeBoardCast("fileerror");
                                            closeStreams(socket, null);
                                            returnaction();
                                            ApplicationApp.Loge(TAG, "服务器端文件已损坏,请提示用户重传！");
                                            return;
                                        }
                                        sbBuilder.delete(0, sbBuilder.length());
                                        // The server then sends one more line; only a line
                                        // starting with "+" lets the download go on.
                                        while (true) {
                                            socket.getInputStream().read(bytetemp);
                                            sbBuilder.append(new String(bytetemp));
                                            if (bytetemp[0] == '\n') {
                                                Log.e("getfiledata", sbBuilder.toString());
                                                if (sbBuilder.toString().startsWith("+")) {
                                                    sbBuilder.delete(0, sbBuilder.length());
                                                    break;
                                                } else {
                                                    closeStreams(socket, null);
                                                    returnaction();
                                                    return;
                                                }
                                            }
                                            // Caps a header line at 50 characters, so a stream
                                            // that never sends a newline cannot keep the loop
                                            // reading forever.
                                            if (sbBuilder.length() > 50) {
                                                closeStreams(socket, null);
                                                returnaction();
                                                return;
                                            }
                                        }
                                        break;
                                    } else {
                                        closeStreams(socket, null);
                                        returnaction();
                                        return;
                                    }
                                }
                                if (sbBuilder.length() > 50) {
                                    closeStreams(socket, null);
                                    returnaction();
                                    return;
                                }
                            }
                        } catch (IOException e2) {
                            e2.printStackTrace();
                            ApplicationApp.Loge(TAG, "UploadFile Fileget 获取文件大小 IOExceptin ");
                            closeStreams(socket, null);
                            returnaction();
                            return;
                        }
                        // Counts failed rounds in a row. Rounds run while it is at most 3, so a
                        // fourth failure in a row ends the download.
                        int filesendcount = 0;
                        downloadLoop:
                        while (sendstatus) {
                            if(filesendcount <= 3) {
                                int getSize = 1024 * 50;
                                int returnCountsize = 0;
                                try {
                                    // Shortens the last request to the bytes that remain. For
                                    // example, with fileSize 120000 and filesendpos 102400, 102400
                                    // + 51200 is at least 120000, so getSize becomes 17600.
                                    if (filesendpos + (1024 * 50) >= fileSize) {
                                        getSize = fileSize - filesendpos;
                                    }
                                    String temp = "downloadfile " + fileId + " " + filesendpos + " "
                                            + getSize + "\r\n";
                                    outStream.write(temp.getBytes());
                                    Log.e("downloadfile", temp);
                                    while (true) {
                                        socket.getInputStream().read(bytetemp);
                                        sbBuilder.append(new String(bytetemp));
                                        if (bytetemp[0] == '\n') {
                                            // Any complete header line counts as contact with the
                                            // server and resets the failure count.
                                            filesendcount = 0;
                                            break;
                                        }
                                        if (sbBuilder.length() > 50) {
                                            sendstatus = false;
                                            sendUpdateBoardCast();
                                            break;
                                        }
                                    }
                                    Log.e("downloadfile", sbBuilder.toString());
                                    // The second token of a "+" header replaces getSize, so the
                                    // loop below reads exactly the number of bytes the server
                                    // announces.
                                    if (sbBuilder.toString().startsWith("+")) {
                                        Scanner scanner = new Scanner(sbBuilder.toString());
                                        scanner.next();
                                        getSize = scanner.nextInt();
                                        sbBuilder.delete(0, sbBuilder.length());
                                        while (true) {
                                            if (returnCountsize < getSize) {
                                                try {
                                                    // Each read asks only for the bytes still missing
                                                    // from this chunk, so the line after the data stays
                                                    // unread in the socket.
                                                    int returnSize = socket.getInputStream().read(readerbyte, 0, getSize - returnCountsize);
                                                    ApplicationApp.Logd(TAG, "returnCountsize=" + returnCountsize + "  getsize=" + returnSize);
                                                    returnCountsize+=returnSize;
                                                    baos.write(readerbyte, 0, returnSize);
                                                } catch (Exception e) {
                                                    ApplicationApp.Loge(TAG, "UploadFile Fileget 下载文件、、、、、、 IOExceptin ");
                                                    baos.reset();
                                                    sbBuilder.delete(0, sbBuilder.length());
                                                    filesendcount++;
                                                    continue downloadLoop;
                                                }
                                            } else {
                                                break;
                                            }
                                        }
                                        // A trailing line follows the data; only a "+" here makes
                                        // the chunk count as received.
                                        while (true) {
                                            socket.getInputStream().read(bytetemp);
                                            sbBuilder.append(new String(bytetemp));
                                            if (bytetemp[0] == '\n') {
                                                break;
                                            }
                                            if (sbBuilder.length() > 50) {
                                                sendstatus = false;
                                                sendUpdateBoardCast();
                                                break;
                                            }
                                        }
                                        Log.e("downloadfile", sbBuilder.toString());
                                        if (sbBuilder.toString().startsWith("+")) {
                                            // A chunk that reaches fileSize is written, then the
                                            // position is pinned to fileSize and sendstatus is
                                            // cleared, which ends the loop.
                                            if ((filesendpos + returnCountsize) >= fileSize) {
                                                randomFile.seek(filesendpos);
                                                randomFile.write(baos.toByteArray());
                                                filesendpos = fileSize;
                                                sendstatus = false;
                                            } else {
                                                // An earlier chunk is written only if exactly 51200
                                                // bytes were collected. Otherwise it is only logged
                                                // and filesendpos stays put, so the next round asks
                                                // for the same offset again.
                                                if (baos.size() == (1024 * 50)) {
                                                    randomFile.seek(filesendpos);
                                                    randomFile.write(baos.toByteArray());
                                                    filesendpos += returnCountsize;
                                                } else {
                                                    ApplicationApp.Loge(TAG, "filesendpos=" + filesendpos + " " + (filesendpos / 1024) + " baos.size=" + baos.size() + " strlength=" + sbBuilder.length());
                                                }
                                            }
                                        } else {
                                            sendstatus = false;
                                            sendUpdateBoardCast();
                                            break;
                                        }
                                    } else {
                                        sendstatus = false;
                                        sendUpdateBoardCast();
                                        break;
                                    }
                                } catch (UnknownHostException e2) {
                                    filesendcount++;
                                    e2.printStackTrace();
                                    ApplicationApp.Loge(TAG, "socket reader.readLine();  UnknownHostException 1");
                                } catch (IOException e2) {
                                    filesendcount++;
                                    e2.printStackTrace();
                                    ApplicationApp.Loge(TAG, "socket reader.readLine();  IOException 1");
                                }
                                // Both buffers are emptied after every round, so no leftover bytes
                                // or header text carry over into the next request.
                                baos.reset();
                                sbBuilder.delete(0, sbBuilder.length());
                            }else{
                                sendstatus = false;
                                sendUpdateBoardCast();
                                break;
                            }
                        }
                        try {
                            if (randomFile != null) {
                                randomFile.close();
                                randomFile = null;
                            }
                            outStream.close();
                            if (socket != null) {
                                socket.close();
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            ApplicationApp.Loge(TAG, "UploadFile2Send FileInputStream in.close() exception e");
                        }
                        // Clearing isget lets the progress thread make its final save and exit,
                        // and it allows a later UploadFileGet to start again.
                        isget = false;
                    }
                }.start();
                // Progress thread: once a second it broadcasts the position if it has changed. At
                // the end of the download it skips the broadcast, because a final one is sent
                // after the loop.
                new Thread(){
                    public void run(){
                        int i = 0;
                        int bsendborder=0;
                        while(isget){
                            try {
                                if (bsendborder != filesendpos || filesendpos == fileSize) {
                                    if(filesendpos != fileSize) {
                                        ApplicationApp.Logi(TAG, "sendBoardCast() 333 dbthread sendstatus==" + sendstatus);
                                        sendBoardCast(filesendpos, 0);
                                        bsendborder = filesendpos;
                                    }
                                }
                                Thread.sleep(1000);
                                i++;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                ApplicationApp.Loge(TAG, "通知界面显示 和保存下载进度线程  InterruptedException");
                            }
                            // Every sixth tick, roughly every six seconds, the position is saved.
                            // Because bsendborder is updated just before the sleep, a save happens
                            // only if the position moved during that last second.
                            if(i % 6 == 0) {
                                if(bsendborder != filesendpos) {
                                    ApplicationApp.mamsDB.execSQL("update FileInf set sendpos=" + filesendpos + " where fileid=" + DatabaseUtils.sqlEscapeString(fileId) + " and id=" + msgid);
                                }
                            }
                        }
                        // After isget goes false, the last position is broadcast and saved
                        // whatever the outcome, so a later call resumes from here.
                        sendBoardCast(filesendpos,0);
                        ApplicationApp.mamsDB.execSQL("update FileInf set sendpos=" + filesendpos + " where fileid=" + DatabaseUtils.sqlEscapeString(fileId) + " and id=" + msgid);
                    }
                }.start();
            }else{
                // With no FileInf row for this message, the download ends without starting any
                // thread.
                c.close();
                sendstatus = false;
                sendUpdateBoardCast();
            }
        }
    }

    //文件获取异常
    private void returnaction(){
        // Shared exit for a failed transfer: it clears sendstatus and isget, which also stops the
        // progress threads, and it closes the download file. After it runs, a new UploadFileGet
        // may start.
        sendstatus = false;
        sendUpdateBoardCast();
        isget = false;
        try {
            if(randomFile != null){
                randomFile.close();
            }
            randomFile = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        randomFile = null;
    }

    /**
     * Closes the stream and the socket in separate try blocks, so a failure closing one still lets
     * the other close; null arguments are skipped.
     */
    private void closeStreams(Socket s, FileInputStream fin){
        try {
            if(fin != null){
                fin.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if(s != null){
                s.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //文件上传
    public void UploadFileSend(){
        // Starts a resumable upload and returns at once. A worker thread does the protocol work
        // while a second thread reports progress and saves sendpos.
        dataOver=false;
        sendstatus=true;
        sendUpdateBoardCast();
        // If closing an old socket fails, the method returns before the database lookup, and no
        // upload thread is started.
        for(int i = 0; i < fileSocketList.size(); i++){
            try {
                fileSocketList.get(i).close();
            } catch (UnknownHostException e2) {
                ApplicationApp.Loge(TAG, "new FileSend Socket Exceptione1 ");
                return;
            }catch(IOException e2){
                ApplicationApp.Loge(TAG, "new FileSend Socket Exceptione2 ");
                return;
            }
        }
        fileSocketList.clear();
        // The row gives the local path, the saved sendpos to resume from, and the tempname of any
        // earlier partial upload.
        String sql="select * from FileInf where fileid="+DatabaseUtils.sqlEscapeString(fileId)+" and id="+msgid+" and username="+DatabaseUtils.sqlEscapeString(ApplicationApp.mamsname+"");
        Cursor c=ApplicationApp.mamsDB.querySQL(sql);
        if(c.moveToFirst()){
            File file=new File(c.getString(c.getColumnIndex("path")));
            // A missing local file ends the upload with a toast, and no thread is started.
            if(!file.exists()){
                c.close();
                sendstatus = false;
                sendUpdateBoardCast();
                ApplicationApp.toastShow("文件不存在");
            }else{
                // Copied into finals before the cursor is closed, because the worker reads them
                // after this method returns.
                final String pathStringT=c.getString(c.getColumnIndex("path"));
                final int sendposT=c.getInt(c.getColumnIndex("sendpos"));
                tempName = c.getString(c.getColumnIndex("tempname"));
                c.close();
                new Thread(){
                    public void run(){
                        File file=new File(pathStringT);
                        FileInputStream in = null;
                        filesendpos = sendposT;
                        // The value 4 in MSG_TYPE marks upload progress in the broadcast; 5 is
                        // sent once the upload and the message send have both succeeded.
                        sendBoardCast(filesendpos,4);
                        try {
                            in = new FileInputStream(file);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            ApplicationApp.Loge(TAG, "UploadFile FileNotFoundException e1 ");
                            sendstatus = false;
                            sendUpdateBoardCast();
                            return;
                        }
                        long skippos;
                        int retry=0;
                        try {
                            // Moves the stream to the resume offset. skip may move fewer bytes, so
                            // the stream is reopened and skipped again up to three times before
                            // the upload gives up.
                            skippos=in.skip(filesendpos);
                            while(filesendpos!=skippos&&(retry<3)){
                                ApplicationApp.Loge(TAG, "文件跳到指定位置错误！retry=" + retry);
                                in.close();
                                in = new FileInputStream(file);
                                skippos=in.skip(filesendpos);
                                retry++;
                            }
                            if(retry >= 3){
                                in.close();
                                sendstatus = false;
                                sendUpdateBoardCast();
                                return;
                            }
                        } catch (IOException e) {
                            ApplicationApp.Loge(TAG, "FileSendSContent skip exception e");
                            e.printStackTrace();
                            sendstatus = false;
                            sendUpdateBoardCast();
                            return;
                        }
                        byte[] b=new byte[1024 * 50];

                        int len = 0;
                        boolean dataover = false;
                        String result="";
                        OutputStream outStream;
                        BufferedReader reader;
                        //文件验证
                        Socket socket;
                        try{
                            socket=new Socket(ApplicationApp.ipAdd, ApplicationApp.port);
                            outStream=socket.getOutputStream();
                            reader=new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        }catch(UnknownHostException e){
                            e.printStackTrace();
                            ApplicationApp.Loge(TAG, "UploadFile2Send UnknownHostException 1");
                            sendstatus = false;
                            sendUpdateBoardCast();
                            return;
                        }catch(IOException e){
                            e.printStackTrace();
                            ApplicationApp.Loge(TAG, "UploadFile2Send IOException 2");
                            sendstatus = false;
                            sendUpdateBoardCast();
                            return;
                        }
                        try{
                            // Asks the server whether it already holds fileId. A "+" reply skips
                            // the byte transfer: the position is set to the full length and, after
                            // a one-second pause, sendOkMsg posts the message.
                            JSONArray fileExitA=new JSONArray();
                            fileExitA.put("checkfileexists");
                            fileExitA.put(fileId);
                            outStream.write((fileExitA.toString() + "\r\n").getBytes());
                            result = reader.readLine();
                            if (result != null && result.startsWith("+")){
                                sendTypeBoardCast("fileexist_send");
                                filesendpos = (int)file.length();
                                sendstatus = true;
                                Thread.sleep(1000);
                                if(sendOkMsg()){
                                    sendBoardCast(filesendpos, 5);
                                    stopSendData();
                                }else{
                                    sendBoardCast(filesendpos,4);
                                    returnaction();
                                }
                                closeStreams(socket, in);
                                return;
                            }
                        }catch(Exception e){
                            closeStreams(socket, in);
                            returnaction();
                            return;
                        }
                        int filesendcount = 0;
                        byte[] datab = null;
                        try{
                            // When the row already has a tempname, that name is reused so the
                            // server appends at the saved offset. Otherwise adduploadfile returns
                            // "+name", and the name without its "+" is saved to FileInf.
                            if(tempName == null || tempName.isEmpty()){
                                JSONArray zeroArray=new JSONArray();
                                zeroArray.put("adduploadfile");
                                outStream.write((zeroArray.toString() + "\r\n").getBytes());
                                result=reader.readLine();
                                if(result != null && result.startsWith("+")){
                                    tempName=result.substring(1,result.length());
                                    ApplicationApp.mamsDB.execSQL("update FileInf set tempname="+DatabaseUtils.sqlEscapeString(tempName)+" where fileid="+DatabaseUtils.sqlEscapeString(fileId)+" and id="+msgid+" and username="+DatabaseUtils.sqlEscapeString(ApplicationApp.mamsname+""));
                                }else{
                                    closeStreams(socket, in);
                                    returnaction();
                                    return;
                                }
                            }
                            // Primes result with a "+" reply so that the first loop pass reads a
                            // chunk from the file.
                            result = "+success";
                        }catch(Exception e){
                            ApplicationApp.Loge(TAG, "UploadFile adduploadfile file  exception e");
                            closeStreams(socket, in);
                            sendstatus = false;
                            sendUpdateBoardCast();
                            return;
                        }
                        while((sendstatus) && (!dataover)){
                            if (filesendcount <= 3){
                                // A new chunk is read only after the last exchange succeeded.
                                // After a failure result is blank, so the same datab is sent again
                                // at the same filesendpos.
                                if(result.startsWith("+")){
                                    try {
                                        len = in.read(b);
                                        // End of file: the upload is closed with uploadcompleted,
                                        // tempName, the file name, its type and its byte length.
                                        if(len == -1){
                                            ApplicationApp.Logi(TAG, "数据读取OVER dataOver=true");
                                            JSONArray fileComplete=new JSONArray();
                                            fileComplete.put("uploadcompleted");
                                            fileComplete.put(tempName);
                                            String filetype = "";
                                            String filename = "";
                                            // Splits fileId at its last dot; for example
                                            // "report.tar.gz" gives name "report.tar" and type
                                            // "gz", and a name with no dot has an empty type.
                                            int postemp = fileId.lastIndexOf(".");
                                            if(postemp == -1){
                                                filename = fileId;
                                            }else {
                                                filename = fileId.substring(0, postemp);
                                                filetype = fileId.substring(postemp + 1, fileId.length());
                                            }
                                            fileComplete.put(filename);
                                            fileComplete.put(filetype);
                                            fileComplete.put(file.length());
                                            try {
                                                outStream.write((fileComplete.toString() + "\r\n").getBytes());
                                                result = reader.readLine();
                                                // A reply of "+" followed by fileId means the server
                                                // has assembled the file. The message is then sent,
                                                // and the final broadcast type depends on whether
                                                // sendOkMsg succeeded.
                                                if (result != null && result.startsWith("+" + fileId)){
                                                    if (sendOkMsg()){
                                                        Thread.sleep(1000);
                                                        sendBoardCast(filesendpos,5);
                                                        stopSendData();
                                                    }else{
                                                        sendBoardCast(filesendpos,4);
                                                        stopSendData();
                                                    }
                                                    break;
                                                }else if(result.startsWith("-")){
                                                    filesendpos = 0;
                                                    ApplicationApp.mamsDB.execSQL("update FileInf set sendpos=" + filesendpos + " where fileid=" + DatabaseUtils.sqlEscapeString(fileId) + " and id=" + msgid);
                                                    in.close();
                                                    try {
                                                        in = new FileInputStream(file);
                                                    } catch (FileNotFoundException e) {
                                                        e.printStackTrace();
                                                        ApplicationApp.Loge(TAG, "UploadFile FileNotFoundException e1 ");
                                                    }
                                                    result = "+";
                                                    sendTypeBoardCast("filesend_retry");
                                                    continue;
                                                }else if(result.equals("0")){
                                                    stopSendData();
                                                    returnaction();
                                                    break;
                                                }
                                            } catch (Exception e) {
                                                ApplicationApp.Loge(TAG, "UploadFile send outStream.write((fileComplete.toString()).getBytes());");
                                            }
                                            dataover = true;
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        ApplicationApp.Loge(TAG, "socket read over  IOException 1");
                                        stopSendData();
                                    }
                                    // A short final chunk is copied into an array of exactly len
                                    // bytes, so the length in the header matches the bytes sent. A
                                    // full chunk is sent straight from b.
                                    if (len < (1024 * 50)) {
                                        try {
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                            baos.write(b, 0, len);
                                            datab = baos.toByteArray();
                                        } catch (Exception e) {
                                            stopSendData();
                                            e.printStackTrace();
                                            break;
                                        }
                                    } else {
                                        datab = b;
                                    }
                                }

                                try{
                                    // Each chunk needs two acknowledgements: a "+" for the header
                                    // "uploadfile <tempName> <offset> <length>", then another "+"
                                    // after the data. Only then does filesendpos advance by len,
                                    // for example from 0 to 51200.
                                    String str="uploadfile "+ tempName +" "+filesendpos+" "+
                                            datab.length +"\r\n";
                                    outStream.write(str.getBytes());
                                    result=reader.readLine();
                                    if (result.startsWith("+")) {
                                        outStream.write(datab);
                                        result=reader.readLine();
                                        if (result.startsWith("+")) {
                                            filesendpos+=len;
                                            filesendcount = 0;
                                        }else{
                                            result = "";
                                            filesendcount++;
                                        }
                                    }else{
                                        result = "";
                                        filesendcount++;
                                    }
                                }catch(Exception e){
                                    e.printStackTrace();
                                    filesendcount++;
                                    result = "";
                                    ApplicationApp.Loge(TAG, "socket reader.readLine();  IOException 1");
                                    // After an exception, when MamsServer reports the network as
                                    // usable, the socket is replaced with a fresh connection.
                                    // stopSendData has already cleared sendstatus, though, so the
                                    // loop condition ends the upload after this pass.
                                    if(MamsServer.netUsable) {
                                        stopSendData();
                                        try {
                                            reader.close();
                                            outStream.close();
                                            socket.close();
                                            socket = null;

                                            socket = new Socket(ApplicationApp.ipAdd, ApplicationApp.port);
                                            outStream = socket.getOutputStream();
                                            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                                        } catch (UnknownHostException e1) {
                                            e1.printStackTrace();
                                            ApplicationApp.Loge(TAG, "UploadFile2Send UnknownHostException 1");
                                            stopSendData();
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                            ApplicationApp.Loge(TAG, "UploadFile2Send IOException 4");
                                            stopSendData();
                                        } catch (Exception e1) {
                                            ApplicationApp.Loge(TAG, "UploadFile exception ee e ");
                                            stopSendData();
                                        }
                                    }else{
                                        stopSendData();
                                    }
                                }
                            }else{
                                // A fifth attempt is never made: after four failures in a row the
                                // upload is stopped.
                                stopSendData();
                                ApplicationApp.Loge(TAG, "filesendcount>3 break oooo ");
                                break;
                            }
                        }
                        // Closes the protocol streams, the file and the socket once the loop ends,
                        // whether it ended by success, failure or stop.
                        try {
                            outStream.close();
                            reader.close();
                            in.close();
                            if(socket != null){
                                socket.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ApplicationApp.Loge(TAG, "UploadFile2Send FileInputStream in.close() exception e");
                        }
                    }
                }.start();
                // Upload progress thread: it broadcasts position changes each second and, like the
                // download thread, saves sendpos every sixth tick when the position moved during
                // that second.
                new Thread(){
                    public void run(){
                        int i=0;
                        int bsendborder=0;
                        while((sendstatus) && (!dataOver)){
                            try {
                                if(bsendborder!=filesendpos){
                                    sendBoardCast(filesendpos,4);
                                    bsendborder=filesendpos;
                                }
                                Thread.sleep(1000);
                                i++;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                ApplicationApp.Loge(TAG, "UploadFile2Send send-->通知界面显示 和保存下载进度线程  InterruptedException e");
                            }
                            if(i%6 == 0) {
                                if(bsendborder != filesendpos) {
                                    ApplicationApp.mamsDB.execSQL("update FileInf set sendpos=" + filesendpos + " where fileid=" + DatabaseUtils.sqlEscapeString(fileId) + " and id=" + msgid);
                                }
                            }
                        }
                        // Runs once sendstatus is false, so the last confirmed offset is saved for
                        // the next UploadFileSend to resume from.
                        ApplicationApp.mamsDB.execSQL("update FileInf set sendpos=" + filesendpos + " where fileid=" + DatabaseUtils.sqlEscapeString(fileId) + " and id=" + msgid);
                    }
                }.start();
            }
        }else{
            c.close();
            sendstatus = false;
            sendUpdateBoardCast();
        }
    }

    //发送错误日志
    public int UploadFileSendCrashLog(String pathStringT){
        // Uploads a file given by path on the calling thread and blocks until it is done. It
        // returns 0 only when the server has the file and sendOkMsg succeeded, and 1 in every
        // other case. No progress broadcasts are sent, and no FileInf row is read or written.
        int returnType = 1;
        dataOver=false;
        sendstatus=true;
        for(int i = 0; i < fileSocketList.size(); i++){
            try {
                fileSocketList.get(i).close();
            } catch (UnknownHostException e2) {
                ApplicationApp.Loge(TAG, "new FileSend Socket Exceptione1 ");
                return returnType;
            }catch(IOException e2){
                ApplicationApp.Loge(TAG, "new FileSend Socket Exceptione2 ");
                return returnType;
            }
        }
        fileSocketList.clear();
        File file = new File(pathStringT);
        FileInputStream in = null;
        // Always starts from offset 0, so the skip below is expected to move nothing.
        filesendpos = 0;
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ApplicationApp.Loge(TAG, "UploadFileSendCrashLog FileNotFoundException e1 ");
            return returnType;
        }
        long skippos;
        int retry=0;
        try {
            skippos=in.skip(filesendpos);
            while(filesendpos!=skippos&&(retry<3)){
                skippos=in.skip(filesendpos);
                ApplicationApp.Loge(TAG, "文件跳到指定位置错误！retry=" + retry);
                in = new FileInputStream(file);
                retry++;
            }
            if(retry >= 3){
                return returnType;
            }
        } catch (IOException e) {
            ApplicationApp.Loge(TAG, "UploadFileSendCrashLog skip exception e");
            e.printStackTrace();
            return returnType;
        }
        byte[] b=new byte[1024 * 50];

        int len = 0;
        boolean dataover = false;
        String result="";
        OutputStream outStream;
        BufferedReader reader;
        //文件验证
        Socket socket;
        try{
            socket=new Socket(ApplicationApp.ipAdd, ApplicationApp.port);
            outStream=socket.getOutputStream();
            reader=new BufferedReader(new InputStreamReader(socket.getInputStream()));
        }catch(UnknownHostException e){
            e.printStackTrace();
            ApplicationApp.Loge(TAG, "UploadFileSendCrashLog UnknownHostException 1");
            return returnType;
        }catch(IOException e){
            e.printStackTrace();
            ApplicationApp.Loge(TAG, "UploadFileSendCrashLog IOException 2");
            return returnType;
        }
        try{
            JSONArray fileExitA=new JSONArray();
            fileExitA.put("checkfileexists");
            fileExitA.put(fileId);
            outStream.write((fileExitA.toString() + "\r\n").getBytes());
            result = reader.readLine();
            // If the server already holds the file, no bytes are sent, and the result depends only
            // on sendOkMsg.
            if (result != null && result.startsWith("+")){
                filesendpos = (int)file.length();
                closeStreams(socket, in);
                return (sendOkMsg() ? 0 : 1);
            }
        }catch(Exception e){
            closeStreams(socket, in);
            returnaction();
            return returnType;
        }
        int filesendcount = 0;
        byte[] datab = null;
        try{
            // A tempName from an earlier call on this instance is reused. A newly issued name is
            // kept only in the field and not saved to the database.
            if(tempName == null || tempName.isEmpty()){
                JSONArray zeroArray=new JSONArray();
                zeroArray.put("adduploadfile");
                outStream.write((zeroArray.toString() + "\r\n").getBytes());
                result=reader.readLine();
                if(result != null && result.startsWith("+")){
                    tempName=result.substring(1,result.length());
                }else{
                    closeStreams(socket, in);
                    return returnType;
                }
            }
            result = "+success";
        }catch(Exception e){
            e.printStackTrace();
            ApplicationApp.Loge(TAG, "UploadFileSendCrashLog adduploadfile file  exception e");
            closeStreams(socket, in);
            return returnType;
        }
        while((sendstatus) && (!dataover)){
            if (filesendcount <= 3){
                if(result.startsWith("+")){
                    // Cleared before each read, so result holds only the reply to this round's
                    // chunk exchange.
                    result = "";
                    try {
                        len = in.read(b);
                        if(len == -1){
                            ApplicationApp.Logi(TAG, "数据读取OVER dataOver=true");
                            JSONArray fileComplete=new JSONArray();
                            fileComplete.put("uploadcompleted");
                            fileComplete.put(tempName);
                            String filetype = "";
                            String filename = "";
                            int postemp = fileId.lastIndexOf(".");
                            if(postemp == -1){
                                filename = fileId;
                            }else {
                                filename = fileId.substring(0, postemp);
                                filetype = fileId.substring(postemp + 1, fileId.length());
                            }
                            fileComplete.put(filename);
                            fileComplete.put(filetype);
                            fileComplete.put(file.length());
                            try {
                                outStream.write((fileComplete.toString() + "\r\n").getBytes());
                                result = reader.readLine();
                                // Only the "+" plus fileId completion reply combined with a
                                // successful sendOkMsg turns returnType into 0.
                                if (result != null && result.startsWith("+" + fileId)){
                                    if (sendOkMsg()){
                                        returnType = 0;
                                    }
                                    break;
                                }else if(result.startsWith("-")){
                                    // A "-" completion reply ends the upload here with returnType
                                    // still 1; there is no retry from the start as in
                                    // UploadFileSend.
                                    filesendpos = 0;
                                    break;
                                }else if(result.equals("0")){
                                    returnType = 1;
                                    break;
                                }
                            } catch (Exception e) {
                                ApplicationApp.Loge(TAG, "UploadFileSendCrashLog send outStream.write((fileComplete.toString()).getBytes());");
                            }
                            dataover = true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        ApplicationApp.Loge(TAG, "socket read over  IOException 1");
                    }
                    if (len < (1024 * 50)) {
                        try {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            baos.write(b, 0, len);
                            datab = baos.toByteArray();
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    } else {
                        datab = b;
                    }
                }

                // Same two-step chunk exchange as UploadFileSend: filesendpos advances only after
                // both "+" replies, and otherwise the failure count rises.
                try{
                    String str="uploadfile "+ tempName +" "+filesendpos+" "+
                            datab.length +"\r\n";
                    outStream.write(str.getBytes());
                    result=reader.readLine();
                    if (result.startsWith("+")) {
                        outStream.write(datab);
                        result=reader.readLine();
                        if (result.startsWith("+")) {
                            filesendpos+=len;
                            filesendcount = 0;
                        }else{
                            result = "";
                            filesendcount++;
                        }
                    }else{
                        result = "";
                        filesendcount++;
                    }
                }catch (UnknownHostException e1){
                    e1.printStackTrace();
                    filesendcount++;
                    ApplicationApp.Loge(TAG, "UploadFileSendCrashLog socket reader.readLine();  UnknownHostException 1");
                    try {
                        reader.close();
                        outStream.close();
                        socket.close();
                        socket = null;

                        socket = new Socket(ApplicationApp.ipAdd, ApplicationApp.port);
                        outStream = socket.getOutputStream();
                        reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                        ApplicationApp.Loge(TAG, "UploadFileSendCrashLog UnknownHostException 1");
                    } catch (IOException e3) {
                        e3.printStackTrace();
                        ApplicationApp.Loge(TAG, "UploadFileSendCrashLog IOException 3");
                    }
                }catch(IOException e){
                    e.printStackTrace();
                    filesendcount++;
                    ApplicationApp.Loge(TAG, "UploadFileSendCrashLog socket reader.readLine();  IOException 1");
                    try {
                        reader.close();
                        outStream.close();
                        socket.close();
                        socket = null;

                        socket = new Socket(ApplicationApp.ipAdd, ApplicationApp.port);
                        outStream = socket.getOutputStream();
                        reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    } catch (UnknownHostException e1) {
                        e1.printStackTrace();
                        ApplicationApp.Loge(TAG, "UploadFileSendCrashLog UnknownHostException 1");
                    } catch (IOException e2) {
                        e2.printStackTrace();
                        ApplicationApp.Loge(TAG, "UploadFileSendCrashLog IOException 4");
                    } catch (Exception e1) {
                        ApplicationApp.Loge(TAG, "UploadFileSendCrashLog exception ee e ");
                    }
                }
            }else{
                ApplicationApp.Loge(TAG, "filesendcount>3 break oooo ");
                break;
            }
        }
        try {
            outStream.close();
            reader.close();
            in.close();
            if(socket != null){
                socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ApplicationApp.Loge(TAG, "UploadFile2Send FileInputStream in.close() exception e");
        }
        // Still 1 unless the completion branch set it to 0.
        return returnType;
    }

    //通知进度
    private void sendBoardCast(int sendpos,int msgtype){
        // Sends a filemsg intent with action "updatedata", carrying the message id, group, list
        // position, file id, the given type and byte position. Callers pass 0 for download
        // progress, 4 for upload progress and 5 for a finished upload. The msgtype parameter hides
        // the field of the same name.
        try {
            Intent intent1=new Intent();
            intent1.setAction("android.intent.action.filemsg");
            intent1.putExtra("action", "updatedata");
            intent1.putExtra("id",msgid);
            intent1.putExtra("sendgroup",sendGruop.toString());
            intent1.putExtra("position", position);
            intent1.putExtra("fileid", fileId);
            intent1.putExtra("MSG_TYPE", msgtype);
            intent1.putExtra("filepos",sendpos);
            ApplicationApp.Logd(TAG, "发送广播 updatedate----> filepos=" + sendpos);
            context.sendBroadcast(intent1);
        } catch (Exception e) {
            ApplicationApp.Loge(TAG, "FileSendSContent sendBoardCast JSONException e");
        }
    }

    //通知文件发送状态
    private void sendUpdateBoardCast(){
        // Sends a bare filemsg "update" that carries only the send group, as a signal that
        // sendstatus has changed.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.filemsg");
        intent.putExtra("action", "update");
        intent.putExtra("sendgroup",sendGruop.toString());
        context.sendBroadcast(intent);
    }

    //通知文件事件
    private void sendTypeBoardCast(String type){
        // Sends a named file event: the code uses fileexist_get, fileerror, fileexist_send and
        // filesend_retry.
        Intent intent1=new Intent();
        intent1.setAction("android.intent.action.filemsg");
        intent1.putExtra("action", type);
        intent1.putExtra("id",msgid);
        intent1.putExtra("sendgroup",sendGruop.toString());
        context.sendBroadcast(intent1);
    }

    //文件传输完成后发送消息
    public boolean sendOkMsg(){
        // Posts the message once the file is on the server. It builds a JSON array of "send", the
        // UTF-8 URL-encoded sender id, securitycode, recipients, header and one-item body, then
        // waits up to 90 seconds on MamsSocket. It returns true only when CheckStrReturn gives 0,
        // and false on any other code or exception.
        JSONObject headerjsono;
        try{
            headerjsono=new JSONObject();
        }catch(Exception e3){
            ApplicationApp.Loge(TAG, "FileSendSContent sendOkMsg Exception e 2");
            sendstatus = false;
            return false;
        }
        try{
            // The header carries a fixed Content-Transfer-Encoding value and the current alarm
            // level.
            headerjsono.put("Content-Transfer-Encoding","MMS");
            headerjsono.put("alarm-level", ApplicationApp.alarm_level);
        }catch(JSONException e2){
            ApplicationApp.Loge(TAG, "send json content add exception");
            e2.printStackTrace();
            return false;
        }
        try{
            JSONArray sendJson=new JSONArray();
            sendJson.put("send");
            sendJson.put(URLEncoder.encode(ApplicationApp.selfId+"", "UTF-8"));
            sendJson.put(URLEncoder.encode(ApplicationApp.securitycode, "UTF-8"));
            sendJson.put(URLEncoder.encode(sendAddress.toString(), "UTF-8"));
            sendJson.put(URLEncoder.encode(headerjsono.toString(), "UTF-8"));
            JSONArray jsonArray = new JSONArray();
            JSONObject jObject = new JSONObject();
            // The body is an array holding one object with this instance's type, the stored
            // message text and an empty encode field.
            jObject.put("type",msgtype);
            jObject.put("content",msf);
            jObject.put("encode","");
            jsonArray.put(jObject);
            sendJson.put(URLEncoder.encode(jsonArray.toString(), "UTF-8"));
            String result=MamsSocket.mySocket(sendJson.toString(), 90 * 1000);
            int checktype = CheckDispose.CheckStrReturn(result);
            if (checktype == 0) {
                // On success the FileInf rows for this message are deleted, so no later call can
                // resume it. With a null context, the method still returns true but skips the
                // database changes and the broadcast.
                if(context!=null){
                    ApplicationApp.mamsDB.execSQL("delete from FileInf where username="+DatabaseUtils.sqlEscapeString(ApplicationApp.mamsname+"")+" and id="+msgid);
                    JSONObject mlotherJsonObject = new JSONObject();
                    mlotherJsonObject.put("alarm-level", ApplicationApp.alarm_level);
                    //解析服务器返回的消息id和时间
                    long stime = 0;
                    try {
                        // The reply after its first character is parsed as a JSON array of the
                        // server message id and a time in seconds. Seconds become milliseconds, so
                        // 1000 gives 1000000, and either value is skipped if it cannot be read.
                        JSONArray sArray = new JSONArray(result.substring(1));
                        try {
                            mlotherJsonObject.put("smid", sArray.getLong(0));
                        }catch(Exception e){
                            ApplicationApp.Loge(TAG, "MsgSendPage sendinf get server mid exception resut=" + result);
                        }
                        try {
                            stime = sArray.getLong(1)*1000;
                        }catch(Exception e){
                            ApplicationApp.Loge(TAG, "MsgSendPage sendinf get server time exception resut=" + result);
                        }
                    }catch(Exception e){
                        ApplicationApp.Loge(TAG, "MsgSendPage sendinf get server mid exception resut=" + result);
                    }
                    // Tells the message screens that the send succeeded, with the server time, or
                    // with 0 when the reply carried none.
                    Intent intent=new Intent();
                    intent.setAction("android.intent.action.MY_RECEIVER");
                    intent.putExtra("sendgroup",sendGruop.toString());
                    intent.putExtra("action","send");
                    intent.putExtra("position",position);
                    intent.putExtra("sendtype","success");
                    intent.putExtra("msgid",msgid);
                    intent.putExtra("time", stime);
                    context.sendBroadcast(intent);
                    String sql;
                    // Marks the MsgList row with sendtype 5 and the extra data. The server time
                    // replaces the row's time only when one was parsed.
                    if(stime == 0){
                        sql="update MsgList set sendtype=5 , other="+DatabaseUtils.sqlEscapeString(mlotherJsonObject.toString())+" where username="+DatabaseUtils.sqlEscapeString(ApplicationApp.mamsname+"")+
                                " and id="+msgid;
                    }else{
                        sql="update MsgList set sendtype=5 ,time="+stime+" , other="+DatabaseUtils.sqlEscapeString(mlotherJsonObject.toString())+" where username="+DatabaseUtils.sqlEscapeString(ApplicationApp.mamsname+"")+
                                " and id="+msgid;
                    }
                    ApplicationApp.mamsDB.execSQL(sql);
                }
            }else{
                // Any non-zero check code is passed to CheckDispose.errorReturn with the context
                // and counts as a failed send.
                CheckDispose.errorReturn(checktype, context);
                return false;
            }
            return true;
        }catch(Exception e3){
            ApplicationApp.Loge(TAG, "FileSendSContent sendOkMsg Exception e 1");
            // A failure after the request may already have been sent still clears sendstatus, so a
            // running transfer loop stops.
            sendstatus = false;
        }

        return false;
    }

    //停止文件发送
    public void stopSendData(){
        // Clearing sendstatus is the only stop signal the worker loops see. A socket that is
        // blocked in a read keeps waiting until that read returns or fails.
        sendstatus=false;
        try {
            for(int i = 0; i < fileSocketList.size(); i++){
                // If one close throws, the rest of the sockets are left open and the list is not
                // cleared, but the state broadcast below is still sent.
                fileSocketList.get(i).close();
            }
            fileSocketList.clear();
        } catch (UnknownHostException e2) {
            ApplicationApp.Loge(TAG, "new FileSend Socket Exceptione1 ");
        }catch(IOException e2){
            ApplicationApp.Loge(TAG, "new FileSend Socket Exceptione2 ");
        }
        sendUpdateBoardCast();
    }

    public String getFileId() {
        return fileId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        // The new value is used in later broadcasts, including those from threads already running.
        this.position = position;
    }

    public void setFileId(String fileId1) {
        // Changes which FileInf row, local download path and server file id any later transfer
        // call uses.
        fileId = fileId1;
    }

    public long getMsgid() {
        return msgid;
    }

    public void setMsgid(long msgid) {
        // Changes the row that later FileInf and MsgList updates target, and the id sent in later
        // broadcasts.
        this.msgid = msgid;
    }
}
