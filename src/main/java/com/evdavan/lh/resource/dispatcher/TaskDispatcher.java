/*
 * Runs queued resource tasks strictly one after another on its own thread. For each task it builds
 * a handler, registers it with ResourceCtrl and puts the service in the foreground. It then runs
 * prepare and process and blocks until finish() is called. After that it unregisters the handler,
 * leaves the foreground and posts the finish event on the UI thread.
 */
package com.evdavan.lh.resource.dispatcher;

import com.evdavan.lh.framework.notification.EventNotifyCenter;
import com.evdavan.lh.log.HLog;
import com.evdavan.lh.resource.CtrlEvent;
import com.evdavan.lh.resource.ResourceCtrl;
import com.evdavan.lh.resource.bean.ResTaskInfo;
import com.evdavan.lh.resource.factory.ResHandlerFactory;
import com.evdavan.lh.resource.handler.AbsResHandler;

import java.util.concurrent.BlockingQueue;

/**
 * Takes tasks from the queue one at a time and runs each through its handler: prepare, process,
 * then waits until the handler calls finish() (or process returns true) before taking the next.
 */
public class TaskDispatcher<T extends ResTaskInfo> extends Thread implements IDispatcher {

	private static final String TAG = "TaskDispatcher";

	private final BlockingQueue<T> mQueue;
	/**
	 * volatile so that isRunning and getRunningTask, called from other threads, see what the loop
	 * thread sets.
	 */
	private volatile T mRunningTask;
	private boolean mFinished;

	public TaskDispatcher(BlockingQueue<T> queue) {
		super(TAG);
		mQueue = queue;
	}

	@Override
	public void run() {
		while (true) {
			T task;
			try {
				// Blocks while the queue is empty; an interrupt here ends the thread.
				task = mQueue.take();
			} catch (InterruptedException e) {
				HLog.error(TAG, "dispatcher interrupted %s", e);
				return;
			}
			@SuppressWarnings("unchecked")
			AbsResHandler<T> handler = new ResHandlerFactory<T>().create(task);
			if (handler == null) {
				HLog.error(TAG, "no handler for task %s", task);
				continue;
			}
			synchronized (this) {
				// Reset before the handler starts, so a finish() called during process counts for
				// this task.
				mFinished = false;
			}
			mRunningTask = task;
			ResourceCtrl.getInstance().addRunningHandler(task.oriFileMd5, handler);
			ResourceCtrl.getInstance().startServiceForeground(task);
			try {
				handler.prepare();
				// true means the handler is already done and will not call finish(), so the loop
				// calls it; an exception does the same.
				if (handler.process(this)) {
					finish();
				}
			} catch (Exception e) {
				HLog.error(TAG, "handle task %s error %s", task, e);
				finish();
			}
			waitFinish();
			ResourceCtrl.getInstance().removeRunningHandler(task.oriFileMd5);
			mRunningTask = null;
			ResourceCtrl.getInstance().stopServiceForeground(task);
			EventNotifyCenter.notifyEventUiThread(CtrlEvent.class, CtrlEvent.EVENT_FINISH, task.oriFileMd5);
		}
	}

	private synchronized void waitFinish() {
		while (!mFinished) {
			try {
				wait();
			} catch (InterruptedException e) {
				// An interrupt does not end the wait; only finish() setting mFinished does.
				HLog.error(TAG, "wait finish interrupted %s", e);
			}
		}
	}

	@Override
	public synchronized void finish() {
		mFinished = true;
		notifyAll();
	}

	public boolean isRunning() {
		return mRunningTask != null;
	}

	public T getRunningTask() {
		return mRunningTask;
	}
}
