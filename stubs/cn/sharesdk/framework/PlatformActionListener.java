/*
 * Stand-in for ShareSDK's share outcome listener. The stand-in shares nothing, so the only
 * outcome it reports is onCancel.
 */
package cn.sharesdk.framework;

public interface PlatformActionListener {
	void onCancel(Platform platform, int action);
}
