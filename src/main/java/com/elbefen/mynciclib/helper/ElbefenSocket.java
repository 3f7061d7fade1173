/*
 * Sends a one-line text command over TCP and reads back either one text line or a length-prefixed
 * binary reply, preferring one shared long-lived socket per instance. tryTakeKeep claims that
 * socket through isreading; a caller that finds it busy is served by the static single* methods on
 * a throwaway socket. Before each use the shared socket is dropped if readtime is older than
 * intertime, and an empty or malformed first reply leads to one reconnect and resend. Binary
 * replies begin with a header line of '+' and a byte count, and readBody then reads exactly that
 * many bytes for the GZIP wrappers.
 */
package com.elbefen.mynciclib.helper;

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
import java.util.Scanner;

public class ElbefenSocket {

	/**
	 * Idle limit in milliseconds; once more than 110000 ms pass after readtime, the next request
	 * closes and reopens the shared socket.
	 */
	public long intertime = 110000;// 间隔时间
	/**
	 * Starting at 0 makes the very first call take the idle branch, where closeKeepSocket on a
	 * null socket only clears the field.
	 */
	public long readtime = 0;
	public Socket keepsc = null;
	public boolean isreading = false;// 长连接是否正在使用
	public PrintWriter outs;
	public String ipadd = "";
	public int port;

	public ElbefenSocket(String ipadd, int port) {
		this.ipadd = ipadd;
		this.port = port;
	}

	/**
	 * 长连接空闲时标记为使用中并返回true，否则返回false
	 */
	private synchronized boolean tryTakeKeep() {
		if (isreading) {
			return false;
		}
		isreading = true;
		return true;
	}

	/**
	 * 通过长连接获取字符串，长连接正在使用时新建套接字请求；读取为空时重建长连接重试一次
	 * 
	 * @param parameter
	 *            请求的参数名称
	 * @param socketTime
	 *            socket等待时间
	 * @return
	 */
	public String socketGetData(String parameter, int socketTime) {
		String result = "";
		try {
			// 超过设置时间则新建连接
			if (Math.abs(System.currentTimeMillis() - readtime) > intertime) {
				closeKeepSocket();
				isreading = false;
			}

			// 套接字断开则新建链接
			if (keepsc != null && !keepsc.isConnected()) {
				closeKeepSocket();
				isreading = false;
			}

			// 不可重入
			if (!tryTakeKeep()) {
				// 套接字已打开，新建链接访问
				result = singleSocketGetData(ipadd, port, parameter, socketTime);
				// Busy path: the reply comes from a fresh connection, and the flag is left alone
				// because this call never took it.
				return result;
			} else {
				// 套接字空闲，使用同一个链接
				// The idle check above measures from this moment.
				readtime = System.currentTimeMillis();
				if (keepsc == null) {
					keepsc = new Socket();
					SocketAddress isa = new InetSocketAddress(ipadd, port);
					keepsc.connect(isa, socketTime);
				}
				PrintWriter outs = new PrintWriter(keepsc.getOutputStream());
				outs.print(parameter + "\r\n");
				outs.flush();
				BufferedReader ins = new BufferedReader(new InputStreamReader(keepsc.getInputStream()));
				result = ins.readLine();
				// Null means the server closed the stream and empty means a blank line; either way
				// the socket is replaced and the command sent once more, and whatever the second
				// read gives, even null, is returned.
				if (result == null || result.isEmpty()) {
					// 重试一次
					closeKeepSocket();
					keepsc = new Socket();
					SocketAddress isa = new InetSocketAddress(ipadd, port);
					keepsc.connect(isa, socketTime);
					PrintWriter outs1 = new PrintWriter(keepsc.getOutputStream());
					outs1.print(parameter + "\r\n");
					outs1.flush();
					BufferedReader ins1 = new BufferedReader(new InputStreamReader(keepsc.getInputStream()));
					result = ins1.readLine();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any I/O failure yields an empty string and drops the shared socket so the next call
			// reconnects.
			result = "";
			closeKeepSocket();
		} catch (Error e) {
			e.printStackTrace();
		}
		isreading = false;
		return result;
	}

	/**
	 * 新建套接字获取字符串，获取完立即关闭
	 * 
	 * @param ipAdd
	 * @param port
	 * @param parameter
	 * @param socketTime
	 * @return
	 */
	public static String singleSocketGetData(String ipAdd, int port, String parameter, int socketTime) {
		// Stays empty if connecting or writing throws, and becomes null if the server closes
		// without sending a line; the finally block closes the socket on every path.
		String result = "";
		Socket sc = null;
		try {
			sc = new Socket();
			SocketAddress isa = new InetSocketAddress(ipAdd, port);
			sc.connect(isa, socketTime);
			PrintWriter outs = new PrintWriter(sc.getOutputStream());
			outs.print(parameter + "\r\n");
			outs.flush();
			BufferedReader ins = new BufferedReader(new InputStreamReader(sc.getInputStream()));
			result = ins.readLine();
			sc.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (sc != null) {
					sc.close();
				}
			} catch (IOException e) {
			}
		}
		return result;
	}

	/**
	 * 获取GZIP返回数据
	 * 
	 * 长连接正在使用时新建套接字请求；100字符内未读取到换行时重建长连接重试一次
	 * 
	 * @param parameter
	 * @param socketTime
	 * @return
	 */
	private byte[] GZIPReadLineSocket(String parameter, int socketTime) {
		byte[] bs = null;
		try {
			// 超过设置时间则新建连接
			if (Math.abs(System.currentTimeMillis() - readtime) > intertime) {
				closeKeepSocket();
				isreading = false;
			}

			// 套接字断开则新建链接
			if (keepsc != null && !keepsc.isConnected()) {
				closeKeepSocket();
				isreading = false;
			}

			// 套接字空闲
			if (tryTakeKeep()) {
				readtime = System.currentTimeMillis();
				// 初始化新链接
				if (keepsc == null) {
					keepsc = new Socket();
					SocketAddress isa = new InetSocketAddress(ipadd, port);
					keepsc.connect(isa, socketTime);
				}
				PrintWriter outs = new PrintWriter(keepsc.getOutputStream());// 请求
				outs.print(parameter + "\r\n");
				outs.flush();
				// 接收到+4236\r\n\------------------数据特征
				InputStream ins = keepsc.getInputStream();
				byte[] bytetemp = new byte[1];
				StringBuilder sbBuilder = new StringBuilder();
				// Reads one byte at a time so nothing past the header newline is consumed; the
				// loop stops at LF (0x0a) or once 101 characters are collected.
				do {
					ins.read(bytetemp);
					sbBuilder.append(new String(bytetemp));
				} while (bytetemp[0] != 0x0a && sbBuilder.length() <= 100);// 读取直到换行或超过100字符
				// 超过100字符未读取到换行符，重试一次
				if (sbBuilder.length() > 100) {
					closeKeepSocket();
					keepsc = new Socket();
					SocketAddress isa = new InetSocketAddress(ipadd, port);
					keepsc.connect(isa, socketTime);
					PrintWriter outs1 = new PrintWriter(keepsc.getOutputStream());
					outs1.print(parameter + "\r\n");
					outs1.flush();
					// 接收到+4236\r\n\------------------数据特征
					ins = keepsc.getInputStream();
					bytetemp = new byte[1];
					sbBuilder = new StringBuilder();
					do {
						ins.read(bytetemp);
						sbBuilder.append(new String(bytetemp));
					} while (bytetemp[0] != 0x0a && sbBuilder.length() <= 100);// 读取直到换行或超过100字符
					// 超过100字符仍未读取到换行，抛弃数据，清除状态
					if (bytetemp[0] != 0x0a && sbBuilder.length() > 100) {

						// Setting readtime to 0 makes the next call exceed intertime and close
						// this socket, whose stream still holds unread data, before reuse.
						readtime = 0;
						isreading = false;
						return null;
					}
				}
				// 判断下是不是+4236\r\n\开头
				if (sbBuilder.toString().startsWith("+")) {
					Scanner scanner = new Scanner(sbBuilder.toString());
					// Skips the '+', so the length may follow it with or without a space.
					scanner.skip("\\+");
					// For "+4236\r\n", nextInt returns 4236, the CRLF acting only as a delimiter,
					// and readBody then takes exactly the next 4236 bytes.
					int readsize = scanner.nextInt();
					bs = readBody(ins, readsize);
				}
				// Cleared here rather than after the if, so the busy branch below never releases a
				// socket it did not take.
				isreading = false;
			} else {
				bs = singleGZIPReadLineSocket(ipadd, port, parameter, socketTime);// 已被使用
			}
		} catch (Exception e) {
			e.printStackTrace();
			closeKeepSocket();
			isreading = false;
			bs = null;
		}
		return bs;
	}

	/**
	 * 新建套接字获取压缩数据流，获取完立即关闭
	 * 
	 * @param ipAdd
	 * @param port
	 * @param parameter
	 * @param socketTime
	 * @return
	 */
	private static byte[] singleGZIPReadLineSocket(String ipAdd, int port, String parameter, int socketTime) {
		byte[] bs = null;
		Socket sc = null;
		try {
			sc = new Socket();
			SocketAddress isa = new InetSocketAddress(ipAdd, port);
			sc.connect(isa, socketTime);
			PrintWriter outs = new PrintWriter(sc.getOutputStream());
			outs.print(parameter + "\r\n");
			outs.flush();
			// 接收到+4236\r\n\------------------数据特征
			InputStream ins = sc.getInputStream();
			byte[] bytetemp = new byte[1];
			StringBuilder sbBuilder = new StringBuilder();
			do {
				ins.read(bytetemp);
				sbBuilder.append(new String(bytetemp));
				if (bytetemp[0] == 0x0a) {
					break;// 读取直到换行
				}
			} while (sbBuilder.length() <= 100);// 超过100字符break
			// 超过100字符未读取到换行，抛弃数据
			if (bytetemp[0] != 0x0a) {
				return null;
			}

			// 判断下是不是+4236\r\n\开头
			if (sbBuilder.toString().startsWith("+")) {
				Scanner scanner = new Scanner(sbBuilder.toString());
				scanner.skip("\\+");
				int readsize = scanner.nextInt();
				bs = readBody(ins, readsize);
			}
			sc.close();
		} catch (Exception e) {
			e.printStackTrace();
			bs = null;
		} finally {
			try {
				if (sc != null) {
					sc.close();
				}
			} catch (IOException e) {
			}
		}
		return bs;
	}

	/**
	 * 按声明长度分块读取数据，内存随实际收到的数据增长
	 */
	private static byte[] readBody(InputStream ins, int readsize) throws IOException {
		if (readsize < 0) {
			throw new IOException("invalid length: " + readsize);
		}
		// Capacity is capped at 8192 so a large declared length allocates nothing up front; memory
		// grows only with bytes received.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(readsize, 8192));
		byte[] buf = new byte[8192];
		int remaining = readsize;// 未读取长度
		while (remaining > 0) {// 未读取完 循环
			// Never asks for more than remaining, so bytes after the body stay in the stream; e.g.
			// 20000 bytes arrive in chunks of at most 8192, 8192 and 3616.
			int n = ins.read(buf, 0, Math.min(buf.length, remaining));
			// A stream ending early raises EOFException rather than returning a short array;
			// readsize 0 skips the loop and returns an empty array.
			if (n < 0) {
				throw new EOFException();
			}
			bos.write(buf, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

	/**
	 * 解析压缩字节数据为字符串
	 * 
	 * @param parm
	 * @param socketTime
	 * @return
	 */
	public String socketGetGZIPToString(String parm, int socketTime) {
		// The "regzip " prefix is added here, so callers pass only the parameter; a null byte
		// array from any failure is passed on unchanged.
		byte[] resultbyte = GZIPReadLineSocket("regzip " + parm, socketTime);
		return DataDispose.decompressionGZIPToString(resultbyte);
	}

	/**
	 * 获取socket里压缩的字符串
	 * 
	 * @param ipAdd
	 * @param port
	 * @param parm
	 * @param socketTime
	 * @return
	 */
	public static String singleSocketGetGZIPToString(String ipAdd, int port, String parm, int socketTime) {
		byte[] resultbyte = singleGZIPReadLineSocket(ipAdd, port, "regzip " + parm, socketTime);
		return DataDispose.decompressionGZIPToString(resultbyte);
	}

	/**
	 * 关闭长连接socket
	 */
	public void closeKeepSocket() {
		// Each shutdown and close step has its own try so one failing step does not skip the rest,
		// and the field always ends null, which the request methods treat as a cue to connect
		// again.
		try {
			if (keepsc != null) {
				try {
					if (keepsc != null && !keepsc.isInputShutdown() && keepsc.isConnected()) {
						keepsc.shutdownInput();
					}
				} catch (Exception e) {
				}
				try {
					if (keepsc != null && keepsc.isConnected() && !keepsc.isOutputShutdown()) {
						keepsc.shutdownOutput();
					}
				} catch (Exception e) {
				}
				try {
					if (keepsc.getInputStream() != null && keepsc.isConnected()) {
						keepsc.getInputStream().close();
					}
				} catch (Exception e) {
				}
				try {
					if (keepsc.getOutputStream() != null && keepsc.isConnected()) {
						keepsc.getOutputStream().close();
					}
				} catch (Exception e) {
				}
				if (keepsc != null) {
					keepsc.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		keepsc = null;
	}
}
