/*
 * Stand-in for the Baidu map SDK's BMapManager: the map engine is not rebuilt, so init and start
 * only record that the engine was set up; no key is checked and nothing is loaded.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	private String key;
	private MKGeneralListener listener;
	private boolean started;

	public BMapManager(Context context) {
	}

	public boolean init(String key, MKGeneralListener listener) {
		this.key = key;
		this.listener = listener;
		return true;
	}

	public boolean start() {
		started = true;
		return true;
	}
}
