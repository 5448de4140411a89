/*
 * Base for the presenters: it holds three static thread pools, so every subclass instance submits
 * to the same threads, and it requires each subclass to supply onDestory.
 */
package com.evdavan.lh.presenters;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Presenter {
	public static ExecutorService SINGLE_TASK_EXECUTOR = Executors.newSingleThreadExecutor();
	/**
	 * Across all presenters, at most 15 tasks run at once here. Any further tasks wait in the
	 * pool's queue.
	 */
	public static ExecutorService LIMITED_TASK_EXECUTOR = Executors.newFixedThreadPool(15);
	public static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();

	public abstract void onDestory();
}
