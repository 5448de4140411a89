/*
 * Lets a resource handler tell its dispatcher that its work has ended.
 */
package com.evdavan.lh.resource.dispatcher;

public interface IDispatcher {

	/**
	 * 分发器进入空闲状态
	 */
	void finish();

}
