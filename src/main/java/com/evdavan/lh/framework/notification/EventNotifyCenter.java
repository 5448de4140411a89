package com.evdavan.lh.framework.notification;

import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Event bus keyed by an event class and an int code. Handlers registered for a class get every
 * code posted for it, on their own looper; notifyEventUiThread delivers on the main thread.
 */
public class EventNotifyCenter {

	/**
	 * Marks a method of a CallbackHandler that receives the given code; its parameters take the
	 * posted arguments in order.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface MessageHandler {
		int message();
	}

	private static final Map<Class<?>, List<CallbackHandler>> sHandlers = new HashMap<Class<?>, List<CallbackHandler>>();

	public static void add(Class<?> eventClass, CallbackHandler handler) {
		synchronized (sHandlers) {
			List<CallbackHandler> handlers = sHandlers.get(eventClass);
			if (handlers == null) {
				handlers = new ArrayList<CallbackHandler>();
				sHandlers.put(eventClass, handlers);
			}
			if (!handlers.contains(handler)) {
				handlers.add(handler);
			}
		}
	}

	/**
	 * Removes the handler from every event class.
	 */
	public static void remove(CallbackHandler handler) {
		synchronized (sHandlers) {
			for (List<CallbackHandler> handlers : sHandlers.values()) {
				handlers.remove(handler);
			}
		}
	}

	public static void notifyEvent(Class<?> eventClass, int code, Object... args) {
		for (CallbackHandler handler : getHandlers(eventClass)) {
			handler.sendMessage(handler.obtainMessage(code, args));
		}
	}

	public static void notifyEventUiThread(final Class<?> eventClass, final int code, final Object... args) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (CallbackHandler handler : getHandlers(eventClass)) {
					handler.callback(code, args);
				}
			}
		});
	}

	private static List<CallbackHandler> getHandlers(Class<?> eventClass) {
		synchronized (sHandlers) {
			List<CallbackHandler> handlers = sHandlers.get(eventClass);
			return handlers == null ? new ArrayList<CallbackHandler>() : new ArrayList<CallbackHandler>(handlers);
		}
	}
}
