/*
 * Builds a resource handler from a task info of a given TaskInfo subtype.
 */
package com.evdavan.lh.resource.factory;

import com.evdavan.lh.resource.bean.TaskInfo;
import com.evdavan.lh.resource.handler.AbsResHandler;

public interface IHandlerFactory<T extends TaskInfo> {
	
	public AbsResHandler<T> create(T info);
	
}
