package com.evdavan.lh.framework;

import android.content.Context;

/**
 * 参数配置接口
 */
public interface IConfig {
	/**
	 * AppConfig resolves both the log and root directories with this context.
	 */
	Context getContext();

	/**
	 * 应用的log存放目录, 不需要带"/"
	 */
	String getLogDir();

	/**
	 * 应用的文件存放目录, 不需要带"/", eg : contacts
	 */
	String getRootDir();

}
