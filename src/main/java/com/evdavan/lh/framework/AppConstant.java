package com.evdavan.lh.framework;

/**
 * 定义一些全局常量
 */
public class AppConstant {

	private static String APP_NAME = "evdavan";
	
	/**
	 * Package-private, so only framework classes can rename the app shown in init logs.
	 */
	static void setAppName(String appName){
		APP_NAME = appName;
	}
	
	public static String getAppName(){
		return APP_NAME;
	}
	
	/** log directory */
	public static final String LOG = "logs";

	/**
	 * the file name to save log messages in.
	 */
	public static final String LOG_FILE = LOG + ".txt";

}
