/*
 * Base class for event receivers, bound to the main looper. A message's code and argument array
 * are matched by reflection against the subclass's @MessageHandler methods, and each match is
 * invoked. Errors are logged per method, so one failure does not stop the others.
 */
package com.evdavan.lh.framework.notification;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evdavan.lh.log.HLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Receives the events of EventNotifyCenter on the main thread and calls its own methods annotated
 * with the posted code.
 */
public class CallbackHandler extends Handler implements ICallback {

	private static final String TAG = "CallbackHandler";

	public CallbackHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		// msg.obj is the Object[] placed there by EventNotifyCenter.notifyEvent through
		// obtainMessage(code, args).
		callback(msg.what, (Object[]) msg.obj);
	}

	@Override
	public void callback(int code, Object... args) {
		// getDeclaredMethods reads the runtime subclass only, so annotated methods in an
		// intermediate superclass are not found. Every method with a matching code is invoked.
		for (Method method : getClass().getDeclaredMethods()) {
			EventNotifyCenter.MessageHandler handler = method.getAnnotation(EventNotifyCenter.MessageHandler.class);
			if (handler != null && handler.message() == code) {
				try {
					method.setAccessible(true);
					// The argument count and types must fit the method. A mismatch throws
					// IllegalArgumentException, which is logged below.
					method.invoke(this, args);
				} catch (InvocationTargetException e) {
					// Logs the exception thrown inside the handler itself rather than the
					// reflection wrapper.
					HLog.error(TAG, "callback code %d to %s failed: %s", code, method.getName(), e.getCause());
				} catch (Exception e) {
					HLog.error(TAG, "callback code %d to %s failed: %s", code, method.getName(), e);
				}
			}
		}
	}
}
