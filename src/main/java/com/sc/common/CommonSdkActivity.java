package com.sc.common;

/**
 * Channel SDK activity; subclasses implement the login, pay, user centre, logout and quit calls.
 */
public abstract class CommonSdkActivity extends CommonActivity {

	/**
	 * 调用渠道登录
	 */
	public abstract void CallLogin();
	
	/**
	 * 调用渠道支付
	 * @param payInfo 支付信息
	 */
	public abstract void CallPay(String payInfo);
	
	/**
	 * 调用渠道用户中心
	 */
	public abstract void CallUserCenter();
	
	/**
	 * 调用渠道注销
	 */
	public abstract void CallLogout();
	
	/**
	 * 调用渠道退出
	 */
	public abstract void CallQuit();
}
