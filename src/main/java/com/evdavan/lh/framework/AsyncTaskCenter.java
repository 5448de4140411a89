package com.evdavan.lh.framework;

import android.os.Handler;
import android.os.Looper;

import com.evdavan.lh.log.HLog;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Background work: one shared single thread that runs its tasks in order, and a pool whose
 * callables report their result on the main thread.
 */
public class AsyncTaskCenter {

	private static final String TAG = "AsyncTaskCenter";
	private static AsyncTaskCenter mInstance;

	private final ScheduledExecutorService mSingleThread = Executors.newSingleThreadScheduledExecutor();
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();

	public interface CallableCallback<T> {
		void onCallback(T result);
	}

	public static synchronized AsyncTaskCenter getInstance() {
		if (mInstance == null) {
			mInstance = new AsyncTaskCenter();
		}
		return mInstance;
	}

	private AsyncTaskCenter() {
	}

	public void executeSingleThread(Runnable runnable) {
		executeSingleThread(runnable, 0);
	}

	/**
	 * @param delay in milliseconds
	 */
	public void executeSingleThread(Runnable runnable, long delay) {
		mSingleThread.schedule(runnable, delay, TimeUnit.MILLISECONDS);
	}

	/**
	 * Runs the callable on a worker thread and passes its result to the callback on the main
	 * thread; a callable that throws gives null.
	 */
	public <T> void execute(final Callable<T> callable, final CallableCallback<T> callback) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				T result = null;
				try {
					result = callable.call();
				} catch (Exception e) {
					HLog.error(TAG, "execute callable error %s", e);
				}
				final T res = result;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onCallback(res);
					}
				});
			}
		});
	}
}
