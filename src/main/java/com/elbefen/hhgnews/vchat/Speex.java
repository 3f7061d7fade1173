/*
 * init has to run before encode or decode, since both use the encoder and decoder it creates;
 * close drops both, and init is needed again before further use. encode and decode share the
 * object's lock, so calls from different threads take turns.
 */
package com.elbefen.hhgnews.vchat;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

/**
 * Speex窄带语音编解码（8kHz，每帧160个采样，质量8时每帧38字节），
 * 用的是纯Java的 javasound-speex 编解码器
 */
public class Speex {

	private static final int DEFAULT_COMPRESSION = 8;
	private static final int MODE_NB = 0;
	private static final int SAMPLE_RATE = 8000;

	private SpeexEncoder encoder = null;
	private SpeexDecoder decoder = null;

	public Speex() {
	}

	public void init() {
		encoder = new SpeexEncoder();
		// Narrowband mode, quality 8, 8000 Hz, one channel; the decoder uses the same mode and
		// rate.
		encoder.init(MODE_NB, DEFAULT_COMPRESSION, SAMPLE_RATE, 1);
		decoder = new SpeexDecoder();
		decoder.init(MODE_NB, SAMPLE_RATE, 1, false);
	}

	/**
	 * 编码 lin 从 offset 起的 size 个采样（一帧），写入 encoded，返回编码后的字节数
	 */
	public synchronized int encode(short lin[], int offset, byte encoded[], int size) {
		if (!encoder.processData(lin, offset, size)) {
			return 0;
		}
		return encoder.getProcessedData(encoded, 0);
	}

	/**
	 * 解码 encoded 的前 size 个字节，写入 lin，返回解出的采样数；数据损坏时返回0
	 */
	public synchronized int decode(byte encoded[], short lin[], int size) {
		try {
			decoder.processData(encoded, 0, size);
		} catch (java.io.StreamCorruptedException e) {
			return 0;
		}
		return decoder.getProcessedData(lin, 0);
	}

	public void close() {
		encoder = null;
		decoder = null;
	}
}
