/*
 * Runs a two-way voice link over two plain TCP connections to ApplicationApp.ipAdd:port, using
 * Speex to compress 8 kHz mono 16-bit audio. start() launches two threads: one records the
 * microphone, encodes 160-sample frames and streams them after a "createbroadcast" handshake; the
 * other sends a "listenbroadcast" handshake, reads encoded frames, decodes them and plays them
 * with an adjustable gain. Both threads share the Speex codec, the running flag and speexClosed,
 * all guarded by the speex lock. close() may be called from either worker or the owner to stop
 * both threads, and errors reach the static listener through doCallback.
 */
package com.elbefen.hhgnews.vchat;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elbefen.hhgnews.ApplicationApp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * 备注：语音传输
 */
public class AudioChatYuan {
	private final int UPLOAD_DATA1 = 1;
	private final int UPLOAD_DATA2 = 2;
	private final int UPLOAD_DATA3 = 3;
	/**
	 * Error codes passed to the listener: 12 when both connection attempts fail, 13 when writing
	 * an encoded frame fails, 15 for any other exception in either worker.
	 */
	private final int NET_CREATE_ERROR = 12;
	private final int NET_ERROR = 13;
	private final int NET_TIMEOUT = 14;
	private final int NET_UNKNOW = 15;
	String selfid;
	String toid;
	private String TAG = "audiotest";
	/**
	 * Volatile because both worker threads poll it while close() clears it from whichever thread
	 * calls it.
	 */
	private volatile boolean running = false;
	private Context context = null;  
	/**
	 * One PCM frame is 160 samples, which is 20 ms at 8000 Hz; frame_38 is the encoded frame size
	 * in bytes, and the sender and receiver both rely on exactly this size per frame.
	 */
	int frame_160 = 160;
	int frame_38 = 38;

	public AudioChatYuan(Context context, String selfid, String toid) {
		this.context = context;
		this.selfid = selfid;
		this.toid = toid;
		speex = new Speex();
		speex.init();
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// 语音设置
		mAudioManager.setMode(AudioManager.MODE_IN_CALL);
	}
	// 异常回调
	public void doCallback(String errorMsg, int errorCode) {
		// vccallback is static, so the listener last set through any instance receives the errors
		// of every instance.
		vccallback.vcCallback(errorMsg, errorCode);
	}

	AudioManager mAudioManager;
	private Speex speex;
	/**
	 * Read and written only while holding the speex lock, so a worker can never encode or decode
	 * after close() has released the codec.
	 */
	private boolean speexClosed = false;
	/**
	 * Published by the receiver thread so that close() can close it and wake a read that is
	 * blocked on it.
	 */
	private volatile Socket listenSocket = null;
	// 发送语音 线程
	Runnable sendrecord = new Runnable() {
		public void run() {
			Looper.prepare();
			try {
				// The handshake names the stream this user broadcasts on; the receiver listens on
				// the matching name built from toid.
				String senderinfo = "createbroadcast user_audio_" + selfid
						+ "\r\n";
				byte[] buffer = senderinfo.getBytes();
				Socket sc = null;
				try {
					sc = new Socket();
					SocketAddress isa = new InetSocketAddress(ApplicationApp.ipAdd, ApplicationApp.port);
					sc.connect(isa, 10000);
					sc.getOutputStream().write(buffer);
					// Up to 5 reply bytes overwrite the start of buffer; the reply is only logged
					// and never checked.
					sc.getInputStream().read(buffer, 0, 5);
					String jsonstring = new String(buffer);
					Log.e(TAG, jsonstring);
				} catch (IOException e1) {
					e1.printStackTrace();
					closeQuietly(sc);
					try {
						sc = new Socket();
						SocketAddress isa = new InetSocketAddress(ApplicationApp.ipAdd, ApplicationApp.port);
						sc.connect(isa, 10000);
						sc.getOutputStream().write(buffer);
						sc.getInputStream().read(buffer, 0, 5);
					} catch (IOException e) {
						e.printStackTrace();
						closeQuietly(sc);
						doCallback(e.toString(), NET_CREATE_ERROR);
						// close() also stops the receiver thread, so a failed sender ends the
						// whole session.
						close();
						return;
					}
				}
				int samp_rate = 8000;
				int min = AudioRecord.getMinBufferSize(samp_rate,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				Log.e(TAG, "min buffer size:" + min);
				AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC,
						samp_rate, AudioFormat.CHANNEL_IN_DEFAULT,
						AudioFormat.ENCODING_PCM_16BIT, min);
				record.startRecording();

				byte[] audioData = new byte[frame_38];
				short[] encodeData = new short[frame_160];
				try {
					while (running) {
						int numofre = 0;
						// AudioRecord.read may return fewer samples than asked for, so this keeps
						// reading into the rest of the frame until 160 are buffered; a negative
						// result is thrown and reported as NET_UNKNOW by the outer catch.
						while (numofre != frame_160) {
							int got = record.read(encodeData, numofre, frame_160 - numofre);
							if (got < 0) {
								throw new IOException("AudioRecord read error " + got);
							}
							numofre += got;
						}

						int encordnum;
						synchronized (speex) {
							if (speexClosed) {
								break;
							}
							encordnum = speex.encode(encodeData, 0,
									audioData, numofre);
						}
						// Only a full 38-byte encoded frame is sent, which keeps the receiver's
						// fixed 38-byte reads aligned with frame boundaries.
						if (encordnum == 38) {
							try {
								sc.getOutputStream().write(audioData, 0, encordnum);
							} catch (Exception e1) {
								e1.printStackTrace();
								doCallback(e1.toString(), NET_ERROR);
								close();
								break;
							}
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					doCallback(e1.toString(), NET_UNKNOW);
				}
				// Reached both on a normal stop and after an error, so the recorder and socket are
				// always released once recording has started.
				record.stop();
				record.release();
				try {
					sc.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				doCallback(e1.toString(), NET_UNKNOW);
			}
			Looper.myLooper().quit();
			Looper.loop();
		}
	};

	private int voidevolume = 1;
	Handler handler = null;

	public void start() {
		running = true;
		new Thread(sendrecord).start();
		new Thread(getrecord).start();
	}

	public void close() {
		// Clearing running before closing the socket lets the receiver's catch block see that the
		// IOException came from a deliberate stop and skip the error callback.
		running = false;
		synchronized (speex) {
			if (!speexClosed) {
				speexClosed = true;
				speex.close();
			}
		}
		// Closing listenSocket makes the receiver's blocking read throw, which ends its loop; the
		// sender stops at its next running check.
		closeQuietly(listenSocket);
	}

	private void closeQuietly(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	long gettime = 0;
	Runnable getrecord = new Runnable() {
		public void run() {
			Socket sc = null;
			Looper.prepare();
			try {
				String senderinfo = "listenbroadcast user_audio_" + toid
						+ "\r\n";
				byte[] buffer = senderinfo.getBytes();
				try {
					sc = new Socket();
					SocketAddress isa = new InetSocketAddress(ApplicationApp.ipAdd, ApplicationApp.port);
					sc.connect(isa, 10000);
					sc.getOutputStream().write(buffer);
					sc.getInputStream().read(buffer, 0, 5);
				} catch (IOException e1) {
					e1.printStackTrace();
					closeQuietly(sc);
					try {
						sc = new Socket();
						SocketAddress isa = new InetSocketAddress(ApplicationApp.ipAdd, ApplicationApp.port);
						sc.connect(isa, 10000);
						sc.getOutputStream().write(buffer);
						sc.getInputStream().read(buffer, 0, 5);
					} catch (IOException e) {
						e.printStackTrace();
						closeQuietly(sc);
						doCallback(e.toString(), NET_CREATE_ERROR);
						close();
						return;
					}
				}
				// Set only after the handshake succeeds, so close() cannot close a socket that is
				// still being retried.
				listenSocket = sc;
				int samp_rate = 8000;
				int maxjitter = AudioTrack.getMinBufferSize(samp_rate,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC,
						samp_rate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, maxjitter,
						AudioTrack.MODE_STREAM);
				float v = AudioTrack.getMaxVolume();
				track.setStereoVolume(v, v);
				track.play();
				byte[] buffer1 = new byte[frame_38];
				short[] decodedata = new short[frame_160];
				try {
					while (running) {
						int readnum = 0;
						try {
							// TCP may deliver a frame in pieces, so reads repeat until all 38
							// bytes of one encoded frame have arrived.
							while (readnum != frame_38) {
								readnum += sc.getInputStream().read(buffer1,
										readnum, frame_38 - readnum);
							}
						} catch (IOException e) {
							e.printStackTrace();
							if (running) {
								doCallback(e.toString(), NET_UNKNOW);
							}
							close();
							break;
						}
						// 解码
						int num1;
						synchronized (speex) {
							if (speexClosed) {
								break;
							}
							num1 = speex.decode(buffer1, decodedata, readnum);
						}
						// Gain 1 leaves samples untouched; otherwise each sample is multiplied and
						// clamped, for example 20000 × 2 = 40000 is cut to 32767 instead of
						// wrapping to a negative value.
						if (voidevolume != 1) {
							for (int i = 0; i < decodedata.length; i++) {
								int amplified = decodedata[i] * voidevolume;
								if (amplified > Short.MAX_VALUE) {
									amplified = Short.MAX_VALUE;
								} else if (amplified < Short.MIN_VALUE) {
									amplified = Short.MIN_VALUE;
								}
								decodedata[i] = (short) amplified;
							}
						}
						// 播放
						track.write(decodedata, 0, num1);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					doCallback(e1.toString(), NET_UNKNOW);
				}
				track.stop();
				track.release();
				try {
					sc.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				doCallback(e1.toString(), NET_UNKNOW);
			}
			Looper.myLooper().quit();
			Looper.loop();
		}
	};
	// 语音异常 接口
	public interface VoiceChatcallback {
		public void vcCallback(String error1, int errorcode);
	}

	static VoiceChatcallback vccallback;

	public void setErrorListener(VoiceChatcallback callb) {
		vccallback = callb;
	}

	// 放大音量
	public void addVoiceVolume() {
		// The gain stays in the range 1 to 5; subVoiceVolume cannot take it below 1.
		if (voidevolume < 5) {
			voidevolume++;
		}
	}

	// 减小音量
	public void subVoiceVolume() {
		if (voidevolume > 1) {
			voidevolume--;
		}
	}
}
