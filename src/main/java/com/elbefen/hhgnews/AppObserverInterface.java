package com.elbefen.hhgnews;

/**
 * 界面观察者：注册到AppObserverManager的界面在登录、注销时收到通知
 */
public interface AppObserverInterface {

	/**
	 * 用户登录
	 */
	public void onUserLogin();

	/**
	 * 用户注销（被踢出或退出登录），界面应关闭
	 */
	public void onUserLogout();
}
