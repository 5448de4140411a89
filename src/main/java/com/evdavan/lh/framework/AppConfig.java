/*
 * Holds process-wide settings in one lazily created instance: setAppContext takes an IConfig,
 * keeps its Context, builds a main-thread Handler, resolves root and log folders under the disk
 * cache dir, starts HLog writing into the log folder, and creates the download, image and
 * temp-video subfolders. Most getters only return what that call stored, so it must run before
 * getAppContext, getUiHandler, getRootDir or getLogDir return non-null values.
 */
package com.evdavan.lh.framework;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evdavan.lh.framework.utils.UtilsFile;
import com.evdavan.lh.log.HLog;
import com.evdavan.lh.resource.db.BaseDbManager;

import java.io.File;

/**
 * 获取全局的参数配置
 * 
 */
public class AppConfig {

	private static final String TAG = "AppConfig";
	private static AppConfig mInstance;
	/**
	 * 渠道
	 */
	private String channel;

	private int versionCode;

	private String versionName;

	private boolean isDebuggable;

	private File mConfigDir;

	private File mLogDir;

	private File mRoot;

	private String mRootPath;

	private Context mContext;

	private Handler uiHandler;

	/**
	 * Synchronized so two threads calling it at once cannot each create an instance.
	 */
	public static synchronized AppConfig getInstance() {
		if (mInstance == null) {
			mInstance = new AppConfig();
		}
		return mInstance;
	}

	private AppConfig() {
	}

	/**
	 * Order matters: mContext is set before the directory helpers use it, the log dir before
	 * initLog reads it, and mRoot before setDirs builds subfolders from it. A null config throws
	 * before any field is set.
	 */
	public void setAppContext(IConfig config) {
		if (config == null) {
			throw new IllegalArgumentException("app config can not be NULL");
		}
		mContext = config.getContext();
		// Bound to the main looper, so posted work runs on the UI thread whichever thread calls
		// this.
		uiHandler = new Handler(Looper.getMainLooper());
		setRootDir(config.getRootDir());
		setLogDir(config.getLogDir());
		initLog();
		setDirs();
		HLog.info(TAG, String.format("------%s init------", AppConstant.getAppName()));
		HLog.info(TAG, "device = " + Build.DEVICE + ", manufacturer " + Build.MANUFACTURER + ", model " + Build.MODEL + ", product " + Build.PRODUCT);
		HLog.info(TAG, "--------------------");
	}

	private void initLog() {
		HLog.LogOptions options = new HLog.LogOptions();
		options.honorVerbose = false;
		options.logFileName = AppConstant.LOG_FILE;
		options.logLevel = Log.VERBOSE;
		HLog.initialize(getLogDir().getAbsolutePath() , options);
	}

	public Handler getUiHandler() {
		return uiHandler;
	}

	public Context getAppContext() {
		return mContext;
	}

	public boolean isDebuggable() {
		return isDebuggable;
	}

	private void setDebuggable(boolean isDebuggable) {
		this.isDebuggable = isDebuggable;
	}

	/**
	 * Errors while resolving or creating the folder are logged, not thrown, so setup carries on.
	 */
	private void setLogDir(String logDir) {
		try {
			mLogDir = UtilsFile.getDiskCacheDir(mContext, logDir);
			if (!mLogDir.exists()) {
				if (!mLogDir.mkdirs()) {
					HLog.error(this, "Can't create log dir " + mLogDir);
				}
			}
		} catch (Exception e) {
			HLog.error(this, "Set log dir error", e);
		}
	}

	public File getLogDir() {
		return mLogDir;
	}

	/**
	 * 初始化项目根目录
	 */
	private void setRootDir(String rootDir) {
		File f = UtilsFile.getDiskCacheDir(mContext, rootDir);
		if (f != null && !f.exists()) {
			f.mkdirs();
		}
		mRoot = f;
		// Keeps the relative name as given, e.g. "contacts", not the resolved folder held in
		// mRoot.
		mRootPath = rootDir;
	}

	private void setDirs() {
		getDownloadDir();
		getImageDir();
		getTempVideoDir();
	}

	private void getDownloadDir() {
		// With a parent File, java.io.File joins the child onto the parent even with its leading
		// slash, so this lands under mRoot.
		File dlDir = new File(mRoot, "/download/video/");
		HLog.debug(TAG, "getDownloadDir ... " + dlDir);
		if (!dlDir.exists()) {
			dlDir.mkdirs();
		}
	}

	private void getImageDir() {
		File imageDir = new File(mRoot, "/image/");
		if (!imageDir.exists()) {
			imageDir.mkdirs();
		}
	}

	/**
	 * Creates the folder only if absent and returns its absolute path on every call.
	 */
	public String getTempVideoDir() {
		File tempVideoDir = new File(mRoot, "/temp/video/");
		if (!tempVideoDir.exists()) {
			tempVideoDir.mkdirs();
		}
		return tempVideoDir.getAbsolutePath();

	}

	public String getRootPath() {
		return mRootPath;
	}

	public File getRootDir() {
		return mRoot;
	}

	/**
	 * @param channel
	 *            the channel to set
	 */
	public void setChannel(String channel) {
		this.channel = channel;
	}

	/**
	 * @return the channel
	 */
	public String getChannel() {
		return channel;
	}

	/**
	 * @param versionCode
	 *            the versionCode to set
	 */
	private void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	/**
	 * @return the versionCode
	 */
	public int getVersionCode() {
		return versionCode;
	}

	/**
	 * @param versionName
	 *            the versionName to set
	 */
	private void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	/**
	 * @return the versionName
	 */
	public String getVersionName() {
		return versionName;
	}

	/**
	 * Passes the stored context, so call this only after setAppContext.
	 */
	public void initDbManager(String dbName, BaseDbManager.DataConnectionHelper dataHelper, int currentDbVersion){
		BaseDbManager.init(dbName, mContext, dataHelper, currentDbVersion);
	}
}
