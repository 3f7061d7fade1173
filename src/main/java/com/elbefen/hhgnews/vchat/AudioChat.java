/*
 * Streams two-way voice over TCP using three threads that start() launches together. The send
 * thread records 8 kHz 16-bit PCM in 160-sample frames, Speex-encodes each frame and writes it as
 * one Base64 line on the send socket. The receive thread reads Base64 lines from the receive
 * socket into datalist. The play thread opens both sockets, then takes lines from datalist,
 * decodes them and writes the PCM to an AudioTrack. The threads share the running and socketUsable
 * flags, the streams and the sockets: the play thread does all connecting and reconnecting, while
 * the other two wait or drop data while socketUsable is false. Every call to doCallback clears
 * running, which ends all three loops.
 */
package com.elbefen.hhgnews.vchat;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Base64;
import android.util.Log;

import com.elbefen.hhgnews.ApplicationApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioChat {
	private Speex speex;
	/**
	 * Error type codes passed as the second argument to the callback.
	 */
	private final int NET_CREATE_ERROR=12,NET_ERROR=13,NET_TIMEOUT=14,NET_UNKNOW=15,CLOSE_ERROR=16;
	private String TAG="myncicaudio";
	private VoiceChatcallback vccallback;

	public interface VoiceChatcallback {
		void vcCallback(String info, int type);
	}

	private Socket sendsc = null, getsc = null;
	private PrintWriter outs = null;

	private BufferedReader ins = null;
	/**
	 * running is the shared stop flag that every loop polls. sendrunnding and getrunnding stay
	 * true until the send and receive threads finish, and close() waits on them.
	 */
	private volatile boolean running = false, sendrunnding = false, getrunnding = false;
	private boolean socketUsable = false;
	/**
	 * Counts receive failures since the last successful netConnect; the receive thread gives up at
	 * 20.
	 */
	private int errcount = 0;
	String selfid, toid;
	private Context context = null;
	/**
	 * Queue of Base64 lines handed from the receive thread to the play thread, synchronized
	 * because both threads touch it.
	 */
	public List<String> datalist = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * 160 samples at 8000 Hz is one 20 ms frame; 38 is the size of the buffer that receives one
	 * encoded frame.
	 */
	int frame_160 = 160;
	int frame_38 = 38;

	public AudioChat(Context context, String selfid, String toid) {
		this.context = context;
		this.selfid = selfid;
		this.toid = toid;
		// One Speex instance serves both encoding on the send thread and decoding on the play
		// thread.
		speex = new Speex();
		speex.init();
	}

	/**
	 * Clears running first so every loop stops, then notifies. setErrorListener must have been
	 * called, because vccallback is used without a null check.
	 */
	public void doCallback(String info, int type) {
		running = false;
		vccallback.vcCallback(info, type);
	}

	Runnable sendrecord = new Runnable() {

		@Override
		public void run() {
			try {
				running = true;
				sendrunnding = true;

				int samp_rate = 8000;
				int buffer_size = AudioRecord.getMinBufferSize(samp_rate,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				Log.e(TAG, "min buffer size:" + buffer_size);
				AudioRecord ar = new AudioRecord(MediaRecorder.AudioSource.MIC,
						samp_rate, AudioFormat.CHANNEL_CONFIGURATION_DEFAULT,
						AudioFormat.ENCODING_PCM_16BIT, buffer_size * 5);
				// If recording cannot start, the recorder is released before the exception reaches
				// the outer catch, which reports NET_UNKNOW.
				try {
					ar.startRecording();
				} catch (RuntimeException e) {
					ar.release();
					throw e;
				}
				byte[] audiData = new byte[frame_38];
				short[] inPCM = new short[frame_160];
				while (running) {
					try {
						int readnum = 0;
						// read can return fewer samples than asked for, so it is repeated until a
						// full 160-sample frame is filled.
						while (readnum != frame_160)
							readnum += ar.read(inPCM, readnum, frame_160 - readnum);
						// encode returns how many bytes it wrote, and only those are
						// Base64-encoded, so a 38-byte frame becomes a 52-character line.
						int datanum = speex.encode(inPCM, 0, audiData, readnum);
						String encodeStr = new String(Base64.encode(audiData, 0,
								datanum, Base64.NO_WRAP));
						try {
							// While the play thread has no usable connection, frames keep being
							// recorded but are not sent.
							if (socketUsable && outs != null) {
								outs.print(encodeStr + "\r\n");
								outs.flush();
							}
						} catch (Exception e) {
							// drop the writer and wait for the play thread to reconnect
							outs = null;
							e.printStackTrace();
							socketUsable = false;
							Thread.sleep(1500);
						}
					} catch (Exception e) {
						e.printStackTrace();
						doCallback(e.toString(), NET_UNKNOW);
						break;
					}
				}
				ar.stop();
				ar.release();

				// Only the send socket is closed here; the receive thread closes its own.
				try {
					if (sendsc != null) {
						sendsc.close();
						sendsc = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
				doCallback(e.toString(), NET_UNKNOW);
			} finally {
				sendrunnding = false;
			}
		}
	};

	/**
	 * Each call launches three new threads. The play thread does the connecting, so the other two
	 * may start before socketUsable is true.
	 */
	public void start() {
		new Thread(sendrecord).start();
		new Thread(getrecord).start();
		new Thread(playrecord).start();
	}

	/**
	 * Stops the loops and spins without sleeping until the send and receive threads finish. After
	 * 3 s it closes every socket, which unblocks pending reads and writes, and stops waiting. The
	 * play thread is not waited for, and queued lines are discarded either way.
	 */
	public void close() {
		try {
			long st = System.currentTimeMillis();
			running = false;
			while (getrunnding || sendrunnding) {
				if (Math.abs(System.currentTimeMillis() - st) > 3 * 1000) {
					closeSocket();
					break;
				}
			}
			datalist.clear();
		} catch (Exception e) {
			e.printStackTrace();
			doCallback(e.toString(), CLOSE_ERROR);
		}
	}

	public boolean isRunning() {
		return running;
	}

	private void closeSocket() {
		// Seconds since the last frame was played, used only in the log.
		long timeInv = (System.currentTimeMillis() - gettime) / 1000;
		Log.e("audio", "closeSocket! inv time=" + timeInv);
		// Each stream and socket is closed in its own try, so one failure does not skip the rest.
		// Each field is nulled so the threads see it as gone.
		try {
			if (outs != null) {
				outs.close();
				outs = null;
			}
		} catch (Exception e) {
			outs = null;
			e.printStackTrace();
		}
		try {
			if (ins != null) {
				ins.close();
				ins = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ins = null;
		}
		try {

			if (sendsc != null) {
				sendsc.close();
				sendsc = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendsc = null;
		}
		try {

			if (getsc != null) {
				getsc.close();
				getsc = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			getsc = null;
		}
	}

	/**
	 * The receive socket is opened first, and the send socket only if that succeeded; errcount is
	 * reset only when both succeed.
	 */
	private boolean netConnect() {
		boolean rst = false;
		if (createGetSocket()) {
			if (createSendSocket()) {
				rst = true;
				errcount = 0;
			}
		}
		return rst;
	}

	Runnable getrecord = new Runnable() {

		@Override
		public void run() {
			running = true;
			getrunnding = true;

			try {
				// Counts the lines dropped at the start; it is never reset, so a reconnect drops
				// none.
				int waittime = 0;
				String encodestr = "";
				while (running) {
					// the first 100 received lines are discarded
					if (waittime < 100 && socketUsable) {
						waittime++;
						encodestr = ins.readLine();
						continue;
					}
					try {
						if (socketUsable && ins != null) {
							encodestr = ins.readLine();

							// readLine returns null when the server closes the stream; throwing
							// here sends that case down the error path below.
							if (encodestr == null) {
								throw new IOException("end of stream");
							}
							datalist.add(encodestr);
						} else {

							// No connection yet, so this waits for the play thread to reconnect.
							Thread.sleep(500);
						}

					} catch (Exception e) {
						ins = null;
						e.printStackTrace();
						errcount++;
						socketUsable = false;
						Thread.sleep(1500);
						if (errcount < 20) {
							continue;
						}
						break;
					}
				}
				// The loop ends with errcount below 20 only when running was cleared, which needs
				// no report.
				if (errcount >= 20) {
					doCallback("create times >20", NET_CREATE_ERROR);
				}
				try {
					if (ins != null) {
						ins.close();
						ins = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (getsc != null) {
						getsc.close();
						getsc = null;
					}
				} catch (IOException e) {
					getsc = null;
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
				doCallback(e.toString(), NET_UNKNOW);
			} finally {
				getrunnding = false;
			}
		}
	};
	/**
	 * Time of the last frame written to the AudioTrack, first set when playback starts; the
	 * timeout checks measure from it.
	 */
	long gettime=0;
	Runnable playrecord = new Runnable() {

		@Override
		public void run() {
			try {
				// The play thread connects before building the AudioTrack. socketUsable tells the
				// other two threads whether they can use the streams.
				socketUsable = netConnect();
				int sampleRateInHz = 8000;
				int buffersize = android.media.AudioTrack
						.getMinBufferSize(sampleRateInHz,
								AudioFormat.CHANNEL_CONFIGURATION_MONO,
								AudioFormat.ENCODING_PCM_16BIT);
				// The track buffer is ten times the minimum for 8 kHz mono 16-bit output on the
				// voice-call stream.
				android.media.AudioTrack trackplayer = new android.media.AudioTrack(
						AudioManager.STREAM_VOICE_CALL, sampleRateInHz,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, buffersize * 10,
						android.media.AudioTrack.MODE_STREAM);

				trackplayer.play();
				byte[] decodeData = null;
				short[] outPCM = new short[frame_160];
				gettime=System.currentTimeMillis();
				try {

					while (running) {
						try {
							if (!datalist.isEmpty()) {
								// The head line is removed in finally, so a line that fails to
								// decode is dropped rather than retried forever.
								try {
									decodeData = Base64.decode(
											datalist.get(0), 0);
								} catch (Exception e) {
									
									decodeData = null;
									e.printStackTrace();
								}
								finally{
									datalist.remove(0);
								}
								if (decodeData == null) {
									continue;
								}
								// skip short frames while the queue is backed up
								if (datalist.size() > 30
										&& decodeData.length == 6) {
									ApplicationApp.Logi(TAG," remove data.length="+decodeData.length+" datalist.size()="+datalist.size());
									continue;
								}

								// decode returns the number of samples placed in outPCM, and only
								// those are written to the track.
								int num = speex.decode(decodeData, outPCM,
										decodeData.length);
								trackplayer.write(outPCM, 0, num);
								gettime=System.currentTimeMillis();
							} else {
								Thread.sleep(50);
							}
						} catch (Exception e) {
							e.printStackTrace();
							doCallback(e.toString(), NET_UNKNOW);
							close();
							break;
						}
						// Both limits count from gettime, which only a played frame moves. With
						// the last frame at 0 s, a pass at 12 s closes and reopens the sockets
						// after a 2 s pause. Later passes keep doing this while no frame arrives,
						// and the first pass after 40 s reports NET_TIMEOUT and ends playback.
						if (gettime!=0&&Math.abs(System.currentTimeMillis()-gettime)>40000) {
							doCallback(">40000 not get data", NET_TIMEOUT);
							Log.e("tag","gettime >30000");
							break;
						}else if(!socketUsable||(gettime!=0&&Math.abs(System.currentTimeMillis()-gettime)>10000)){
							Log.e("tag","get thread -gettime)>10000");
							closeSocket();
							Thread.sleep(2000);
							socketUsable=netConnect();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					doCallback(e.toString(), NET_UNKNOW);
				}
				// Reached after any exit from the loop, including the timeout and error cases.
				trackplayer.stop();
				trackplayer.release();

			} catch (Exception e1) {
				e1.printStackTrace();
				doCallback(e1.toString(), NET_UNKNOW);
			}
		}
	};

	/**
	 * Stores the single callback that doCallback notifies; a later call replaces it.
	 */
	public void setErrorListener(VoiceChatcallback callback) {
		vccallback = callback;
	}

	/**
	 * Registers the outgoing stream: it connects with a 15 s connect and read timeout, sends the
	 * createbroadcast command and accepts only a reply line starting with '+', after which outs
	 * writes to the same socket. An exception triggers one retry on a fresh socket, while a reply
	 * without '+' returns false with no retry.
	 */
	private boolean createSendSocket() {
		boolean result = false;
		byte buffer[] = (new String(
				"createbroadcast user_audio_" + selfid + "\r\n")).getBytes();
		try {
			ApplicationApp.Loge("audio","createSendSocket..................");
			sendsc = new Socket();
			SocketAddress isa = new InetSocketAddress(ApplicationApp.ipAdd, ApplicationApp.port);
			sendsc.connect(isa, 15 * 1000);
			sendsc.setSoTimeout(15 * 1000);
			sendsc.setSoLinger(true, 1);

			sendsc.getOutputStream().write(buffer);
			BufferedReader sendins = new BufferedReader(new InputStreamReader(
					sendsc.getInputStream()));
			String ss = sendins.readLine();
			if (ss.startsWith("+")) {
				outs = new PrintWriter(sendsc.getOutputStream());
				Log.e("sendins.readLine", ">>>>>>>>>>ss=" + ss);
			} else {

				return result;
			}

		} catch (Exception e1) {

			e1.printStackTrace();
			// one retry
			try {

				if (sendsc != null) {
					sendsc.close();
				}
				sendsc = new Socket();
				SocketAddress isa = new InetSocketAddress(ApplicationApp.ipAdd, ApplicationApp.port);
				sendsc.connect(isa, 15 * 1000);
				sendsc.setSoTimeout(15 * 1000);
				sendsc.setSoLinger(true, 1);
				sendsc.getOutputStream().write(buffer);
				BufferedReader sendins = new BufferedReader(
						new InputStreamReader(sendsc.getInputStream()));
				String ss = sendins.readLine();
				if (ss.startsWith("+")) {
					outs = new PrintWriter(sendsc.getOutputStream());
					Log.e("sendins.readLine", ">>>>>>>>>>ss=" + ss);
				} else {
					return result;
				}

			} catch (Exception e2) {
				e2.printStackTrace();
				return result;
			}

		}
		ApplicationApp.Loge("audio","createSendSocket success");
		result = true;
		return result;

	}

	/**
	 * Uses the same handshake for the incoming stream, with listenbroadcast and the peer id. ins
	 * is kept for the receive thread, so the reply and later audio lines come through one
	 * BufferedReader and nothing it has already buffered is lost.
	 */
	private boolean createGetSocket() {
		boolean result = false;
		byte buffer[] = (new String("listenbroadcast user_audio_" + toid
				+ "\r\n")).getBytes();
		String ss;
		try {
			ApplicationApp.Loge("audio","createGetSocket");
			getsc = new Socket();
			SocketAddress isa = new InetSocketAddress(ApplicationApp.ipAdd, ApplicationApp.port);
			getsc.connect(isa, 15 * 1000);
			getsc.setSoTimeout(15 * 1000);
			getsc.setSoLinger(true, 1);
			getsc.getOutputStream().write(buffer);

			ins = new BufferedReader(new InputStreamReader(
					getsc.getInputStream()));
			ss = ins.readLine();
			if (ss.startsWith("+")) {
				Log.e("ins.readLine", "ss=" + ss);
			} else {

				return result;
			}
		} catch (IOException e) {
			e.printStackTrace();
			// one retry
			try {
				if (getsc != null) {
					getsc.close();
				}
				getsc = new Socket();
				SocketAddress isa = new InetSocketAddress(ApplicationApp.ipAdd, ApplicationApp.port);
				getsc.connect(isa, 15 * 1000);
				getsc.setSoTimeout(15 * 1000);
				getsc.setSoLinger(true, 1);
				getsc.getOutputStream().write(buffer);

				ins = new BufferedReader(new InputStreamReader(
						getsc.getInputStream()));
				ss = ins.readLine();
				if (ss.startsWith("+")) {
					Log.e("ins.readLine", "ss=" + ss);
				} else {

					return result;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				return result;
			}
		}
		ApplicationApp.Loge("audio","createGetSocket success");
		result = true;
		return result;
	}

}
