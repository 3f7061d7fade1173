/*
 * Keeps a process-wide list of screens and, on logout, calls onUserLogout on each screen
 * registered at that moment; every read or change of the list locks on the list itself.
 */
package com.elbefen.hhgnews;

import java.util.ArrayList;
import java.util.List;

/**
 * 界面注册表：Activity_Base、Activity_Base_White在onCreate注册、onDestroy取消注册，
 * 注销时通知所有已注册界面退出
 */
public class AppObserverManager {

	private static List<AppObserverInterface> observers = new ArrayList<AppObserverInterface>();

	/**
	 * 注册界面
	 */
	public static void register(AppObserverInterface observer) {
		synchronized (observers) {
			// Registering the same observer twice keeps one entry, so it is notified only once.
			if (!observers.contains(observer)) {
				observers.add(observer);
			}
		}
	}

	/**
	 * 取消注册界面
	 */
	public static void unregister(AppObserverInterface observer) {
		synchronized (observers) {
			observers.remove(observer);
		}
	}

	/**
	 * 通知各个界面用户已注销；界面关闭时会取消注册，所以先复制一份再逐个通知
	 */
	public static void notifyUserLogout() {
		List<AppObserverInterface> copy;
		synchronized (observers) {
			copy = new ArrayList<AppObserverInterface>(observers);
		}
		for (AppObserverInterface observer : copy) {
			observer.onUserLogout();
		}
	}
}
