/*
 * Sends one text command, ended by CRLF, to a TCP server and reads the reply, in variants that
 * differ in which socket they use. All but one overload connect to ApplicationApp.ipAdd and
 * ApplicationApp.port. serverconReadLineSocket reuses the shared MamsServer.contentsc, and
 * heartSocket rebuilds MamsServer.heartsc with its writer and reader. mySocket_reLoginSC keeps its
 * connection in reloginSc for closeReloginSocket, and the other methods open a socket per call.
 * GZIPReadLineSocket reads a size header line, then that many raw bytes. Most failures return an
 * empty string or null rather than throwing, and closeSocket tears down the heartbeat and content
 * sockets together.
 */
package com.elbefen.hhgnews.helper;

import android.content.Context;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.server.MamsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MamsSocket {
	
	/**
	 * Holds the socket of a running mySocket_reLoginSC call, so that closeReloginSocket, which is
	 * public, can close it from outside that call.
	 */
	public static Socket reloginSc = null;
	// for read line socket
	public static String serverconReadLineSocket(String parameter, int timeout) {
		String result = "";
		try{
			// An existing content socket is reused across calls; a new one is opened only when the
			// field is null or not connected.
			if (MamsServer.contentsc == null || !MamsServer.contentsc.isConnected()){
				MamsServer.contentsc = new Socket();
                SocketAddress isa = new InetSocketAddress(ApplicationApp.ipAdd, ApplicationApp.port);
                // The timeout bounds only the connect; no read timeout is set, so the readLine
                // below can block for as long as the server stays silent.
                MamsServer.contentsc.connect(isa, timeout);
                ApplicationApp.Logd(ApplicationApp.TAG,"建立连接 contentsc serverconReadLineSocket parameter="+parameter);
			}
			PrintWriter outs = new PrintWriter(MamsServer.contentsc.getOutputStream());   
			 outs.print(parameter + "\r\n"); 
			outs.flush();   
			BufferedReader ins = new BufferedReader(new InputStreamReader(MamsServer.contentsc.getInputStream())); 			
			result = ins.readLine();
			// A null line means the server ended the stream, so the shared socket is closed and
			// cleared and the next call reconnects; null is still returned to the caller.
			if(result == null){
				if(MamsServer.contentsc == null){
				}else{
					MamsServer.contentsc.close();
				}
				MamsServer.contentsc = null;
			}
		}catch(Exception e){
			// Any failure returns an empty string and drops the shared socket.
			e.printStackTrace();
			result = "";
			try{
				if(MamsServer.contentsc != null){
					MamsServer.contentsc.close();
				}
			}catch(IOException e1){
				e1.printStackTrace();
			}
			MamsServer.contentsc = null;
		}
		return result;
	}
		
	public static byte[] GZIPReadLineSocket(Context context,Socket getsc, String parameter, int timeout) {  
		// A connected socket passed in by the caller is used and left open. Otherwise a private
		// one is opened and closed in the finally block.
		Socket sc = getsc;
		try{
			if (sc == null || !sc.isConnected()){
				sc = new Socket();
                SocketAddress isa = new InetSocketAddress(ApplicationApp.ipAdd, ApplicationApp.port);
                sc.connect(isa, timeout);
                ApplicationApp.Logd(ApplicationApp.TAG,"建立连接 contentsc serverconReadGZIPSocket parameter="+parameter);
			}
			PrintWriter outs = new PrintWriter(sc.getOutputStream());   
			outs.print(parameter + "\r\n"); 
			outs.flush();
			InputStream ins = sc.getInputStream();	
			byte[] bytetemp = new byte[1];
            StringBuilder sbBuilder = new StringBuilder();
            // read the header line byte by byte, then the payload whose size it announces
            while(true){
            	ins.read(bytetemp);
            	// Each byte is decoded on its own with the platform charset, so the header is only
            	// read correctly if it is single-byte text.
            	sbBuilder.append(new String(bytetemp));
            	if (bytetemp[0] == '\n'){
            		// Only a check result of 0 is treated as a size header; any other value is
            		// passed to CheckDispose.checkreturn and null is returned.
            		int checktype = CheckDispose.CheckStrReturn(sbBuilder.toString());
            		
            		if (checktype == 0){
            			@SuppressWarnings("resource")
						Scanner scanner = new Scanner(sbBuilder.toString()); 
                		// The header must start with '+' followed by a decimal size, e.g.
                		// "+20000\r\n" gives readsize 20000. A missing '+' or number throws and
                		// falls to the generic catch, which returns null.
                		scanner.skip("\\+");
                		int readsize = scanner.nextInt();
                		if (readsize < 0){
                			return null;
                		}
                		// The initial buffer is capped at 8192 bytes, so a large announced size is
                		// not preallocated up front.
                		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(readsize, 8192));
                		byte[] chunk = new byte[8192];
                		int returnCountsize = 0;
                		while (returnCountsize < readsize) {
                			// Reads stop exactly at readsize. For 20000 bytes delivered in full
                			// chunks this takes reads of 8192, 8192 and 3616. A stream that ends
                			// early raises EOFException, handled as an IOException.
                			int n = ins.read(chunk, 0, Math.min(chunk.length, readsize - returnCountsize));
                			if (n < 0){
                				throw new EOFException();
                			}
                			bos.write(chunk, 0, n);
                			returnCountsize += n;
        				}
                		return bos.toByteArray();
            		}
            		else{
            			CheckDispose.checkreturn(context, checktype);
            			return null;
            		}
            	}
            	// A header longer than 100 characters with no newline is rejected.
            	if(sbBuilder.length() > 100){
            		//校验数据是否不正常
            		return null;
            	}
            }
           
		}catch(SocketTimeoutException e){
			ApplicationApp.Loge(ApplicationApp.TAG,"MamsSocket GZIPReadLineSocket SocketTimeoutException "+" e");
			// On timeout and I/O errors closeSocket resets the shared heartbeat and content
			// sockets, not sc; a private sc is still closed by the finally block.
			closeSocket();
			return null;
		}catch(IOException e){
			e.printStackTrace();
			ApplicationApp.Loge(ApplicationApp.TAG,"MamsSocket GZIPReadLineSocket IOException "+" e");
			closeSocket();
			return null;
		}catch(Exception e){
			ApplicationApp.Loge(ApplicationApp.TAG,"MamsSocket GZIPReadLineSocket Exception "+" e");
			return null;
		}finally{
			if(sc != null && sc != getsc){
				try{
					sc.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
	}
		
	/**
	 * One-shot exchange with an explicit host: connect, send one line, read one line, close. A
	 * server that closes without replying yields null, not an empty string.
	 */
	public static String mySocket(String ipAdd, int port, String parameter, int timeout) {
		String result = "";
		Socket sc = null;
		try{
			sc = new Socket();
			SocketAddress isa = new InetSocketAddress(ipAdd, port);
			sc.connect(isa,timeout);
			PrintWriter outs = new PrintWriter(sc.getOutputStream());   
			outs.print(parameter + "\r\n"); 
			outs.flush();   
			BufferedReader ins = new BufferedReader(new InputStreamReader(sc.getInputStream())); 
			result = ins.readLine();
			// Closing here and again in finally is harmless, since closing an already closed
			// socket has no effect.
			sc.close();
		}catch(SocketTimeoutException e){
			e.printStackTrace();
			return "";
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}finally{
			if(sc != null){
				try{
					sc.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Same exchange as the overload above, but addressed to ApplicationApp.ipAdd and
	 * ApplicationApp.port.
	 */
	public static String mySocket(String parameter, int timeout) {
		String result = "";
		Socket sc = null;
		try{
			sc = new Socket();
			SocketAddress isa = new InetSocketAddress(ApplicationApp.ipAdd, ApplicationApp.port);
			sc.connect(isa,timeout);
			PrintWriter outs = new PrintWriter(sc.getOutputStream());   
			outs.print(parameter + "\r\n"); 
			outs.flush();   
			BufferedReader ins = new BufferedReader(new InputStreamReader(sc.getInputStream())); 
			result = ins.readLine();
			sc.close();
		}catch(SocketTimeoutException e){
			e.printStackTrace();
			return "";
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}finally{
			if(sc != null){
				try{
					sc.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	
	/** Like mySocket, but keeps the open socket in ApplicationApp.socketList and logs errors instead of printing them. */
	public static String mySocket_No_Security(String parameter, int timeout) {
		String result = "";
		try{
			Socket sc = new Socket();
			SocketAddress isa = new InetSocketAddress(ApplicationApp.ipAdd, ApplicationApp.port);
			sc.connect(isa,timeout);
			ApplicationApp.socketList.add(sc);
			PrintWriter outs = new PrintWriter(sc.getOutputStream());   
			outs.print(parameter + "\r\n"); 
			outs.flush();   
			BufferedReader ins = new BufferedReader(new InputStreamReader(sc.getInputStream())); 
			result = ins.readLine();
			sc.close();
			ApplicationApp.socketList.remove(sc);
		}catch(SocketTimeoutException e){
			ApplicationApp.Loge(ApplicationApp.TAG, "MamsSocket mySocket_No_Security SocketTimeoutException mysocket");
			return "";
		}catch(Exception e){
			ApplicationApp.Loge(ApplicationApp.TAG, "MamsSocket mySocket_No_Security Exception mysocket");
			return "";
		}
		return result;
	}
	public static String mySocket_reLoginSC(String parameter, int timeout) {
		String result = "";
		try{
				// A relogin socket left from an earlier call is shut down before a new one
				// replaces it.
				if (reloginSc != null){
					closeReloginSocket();
				}
				reloginSc = new Socket();
				SocketAddress isa = new InetSocketAddress(ApplicationApp.ipAdd, ApplicationApp.port);
				reloginSc.connect(isa,timeout);
				PrintWriter outs = new PrintWriter(reloginSc.getOutputStream());   
				outs.print(parameter + "\r\n"); 
				outs.flush();   
				BufferedReader ins = new BufferedReader(new InputStreamReader(reloginSc.getInputStream())); 
				result = ins.readLine();
				reloginSc.close();
				reloginSc = null;
		}catch(SocketTimeoutException e){
			e.printStackTrace();
			return "";
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}finally{
			// Runs on every path, so reloginSc is null after the call whether the read succeeded
			// or failed.
			closeReloginSocket();
		}
		return result;
	}
	/**
	 * Input and output are shut down before the close, each in its own try, so a failing step does
	 * not skip the later ones. reloginSc ends up null even if close throws.
	 */
	public static void closeReloginSocket(){
		ApplicationApp.Logd(ApplicationApp.TAG, "server closeReloginSocket");		
		try{
			if(reloginSc!=null && !reloginSc.isInputShutdown()){
				reloginSc.shutdownInput();
			}}catch(Exception e){
				e.printStackTrace();
			}
		try{
		if(reloginSc!=null && !reloginSc.isOutputShutdown()){
			reloginSc.shutdownOutput();
		}}catch(Exception e){
			e.printStackTrace();
		}
		try{
			if(reloginSc !=null){
				reloginSc.close();
			}
			reloginSc = null;
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			reloginSc = null;
		}
	}
	/*
	 * 发送心跳信息   
	 */
	public static String heartSocket(String parameter, int timeout) {
		String result = "";
		try{
			// Starts from a clean state; closeSocket also drops MamsServer.contentsc, so each
			// heartbeat forces the next serverconReadLineSocket call to reconnect.
			closeSocket();			
			MamsServer.heartsc = new Socket();
			SocketAddress isa = new InetSocketAddress(ApplicationApp.ipAdd, ApplicationApp.port);
			MamsServer.heartsc.connect(isa,timeout);
			ApplicationApp.Logi(ApplicationApp.TAG,"心跳连接");
			MamsServer.heartouts = new PrintWriter(MamsServer.heartsc.getOutputStream());   
			MamsServer.heartouts.print(parameter + "\r\n"); 
			MamsServer.heartouts.flush();   
			MamsServer.heartouts.checkError();   
			MamsServer.heartins = new BufferedReader(new InputStreamReader(MamsServer.heartsc.getInputStream())); 			
			result = MamsServer.heartins.readLine();
			// A null reply means the server closed the connection, so the sockets are torn down
			// and null is returned. Any exception or Error instead ends with teardown and an empty
			// string.
			if(result == null){
				closeSocket();
			}
			return result;
		}catch(Exception e){
			e.printStackTrace();
		}catch(Error e){
			e.printStackTrace();
		}
		closeSocket();
		return "";
	}
	/*
	 * 只发送信息，但不要主人自己
	 */
	public static String sendMsg(JSONArray address, JSONArray content) {
		// Drops the sender from the recipients; e.g. address [5,7,9] with selfId 7 gives [5,9].
		// Entries that cannot be read as a long throw JSONException and are skipped.
		JSONArray tempAddress = new JSONArray();
		for(int i = 0 ; i < address.length() ; i++){
			try {
				if(ApplicationApp.selfId != address.getLong(i)){
					tempAddress.put(address.get(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		JSONObject headerjsono = new JSONObject();
		try {
			headerjsono.put("Content-Transfer-Encoding", "MMS");
			headerjsono.put("auto-play-voice", false);
			headerjsono.put("alarm-level", ApplicationApp.alarm_level);
		} catch (JSONException e2) {
			ApplicationApp.Loge(ApplicationApp.TAG,"MsgSocket json content add exception");
			e2.printStackTrace();
			return "";
		}
		String result ="";
		try{
			// The command is a JSON array of "send" followed by five UTF-8 URL-encoded strings:
			// sender id, security code, recipient list, header object and content. It is sent as
			// one line with a 90-second connect timeout.
			JSONArray sendJson = new JSONArray();
			sendJson.put("send");
			sendJson.put(URLEncoder.encode(""+ApplicationApp.selfId, "UTF-8"));
			sendJson.put(URLEncoder.encode(ApplicationApp.securitycode, "UTF-8"));
			sendJson.put(URLEncoder.encode(tempAddress.toString(), "UTF-8"));
			sendJson.put(URLEncoder.encode(headerjsono.toString(), "UTF-8"));
			sendJson.put(URLEncoder.encode(content.toString(), "UTF-8"));
			result = mySocket(sendJson.toString(), 90000);
		}catch(Exception e){
			ApplicationApp.Loge(ApplicationApp.TAG,"MamsSocket sendMsg result mySocket  exception sd");
			result = "";
		}
		return result;
	}
	
	
	/**
	 * Steps run in order: shut down the heartbeat streams, close the writer, reader and heartbeat
	 * socket, then the content socket. Each step has its own try, and the finally blocks null the
	 * writer, reader and both socket fields even when a close throws.
	 */
	public static void closeSocket(){
		ApplicationApp.Logd(ApplicationApp.TAG, "server closeSocket");		
		try{
			if(MamsServer.heartsc!=null && !MamsServer.heartsc.isInputShutdown()){
				MamsServer.heartsc.shutdownInput();
			}}catch(Exception e){
				e.printStackTrace();
			}
		try{
		if(MamsServer.heartsc != null && !MamsServer.heartsc.isOutputShutdown()){
			MamsServer.heartsc.shutdownOutput();
		}}catch(Exception e){
			e.printStackTrace();
		}
		try{
			if(MamsServer.heartouts !=null){
				MamsServer.heartouts.close();
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally{MamsServer.heartouts = null;
			
		}
		try{
			if(MamsServer.heartins != null){
				MamsServer.heartins.close();
			}
			MamsServer.heartins = null;
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			MamsServer.heartins = null;
		}
		try{
			if(MamsServer.heartsc !=null){
				MamsServer.heartsc.close();
			}
			MamsServer.heartsc = null;
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			MamsServer.heartsc = null;
		}
		try{
			if(MamsServer.contentsc !=null){
				MamsServer.contentsc.close();
			}
			MamsServer.contentsc = null;
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			MamsServer.contentsc = null;
		}
	}
}
