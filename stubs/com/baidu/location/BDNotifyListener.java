/*
 * Stand-in for the Baidu location SDK's position reminder listener (subclassed by the app,
 * never registered).
 */
package com.baidu.location;

public class BDNotifyListener {
	public void onNotify(BDLocation location, float distance) {
	}
}
