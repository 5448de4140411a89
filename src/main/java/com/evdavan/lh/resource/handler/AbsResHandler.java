package com.evdavan.lh.resource.handler;

import com.evdavan.lh.resource.bean.ResTaskInfo;
import com.evdavan.lh.resource.bean.TaskInfo;
import com.evdavan.lh.resource.dispatcher.IDispatcher;

/**
 * Handles one task for a dispatcher: prepare, then process; the handler calls the dispatcher's
 * finish() once its work on the task is over.
 */
public abstract class AbsResHandler<T extends TaskInfo> implements PrepareListener {

	private T info;

	public AbsResHandler(T info) {
		this.info = info;
	}

	/**
	 * The tasks handled here are all ResTaskInfo.
	 */
	public ResTaskInfo getInfo() {
		return (ResTaskInfo) info;
	}

	@Override
	public abstract boolean prepare() throws Exception;

	/**
	 * @return true when the task is already over and finish() will not be called
	 */
	public abstract boolean process(IDispatcher dispatcher);

	public abstract void pause(boolean delete, boolean deleteFile);

	public abstract void destroy();
}
