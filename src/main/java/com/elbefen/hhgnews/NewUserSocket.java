package com.elbefen.hhgnews;

import com.elbefen.hhgnews.helper.MamsSocket;

/**
 * 注册请求: sends one line to the server (ApplicationApp.ipAdd:port) and returns its reply line,
 * "" when it fails.
 */
public class NewUserSocket {

	public static String mySocket(String parameter, int timeout) {
		return MamsSocket.mySocket(ApplicationApp.ipAdd, ApplicationApp.port, parameter, timeout);
	}
}
