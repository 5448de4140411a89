/*
 * Wraps the exception from a database failure so it can be passed on as one value.
 */
package com.evdavan.lh.framework.db;

public class DbError {

	private Exception exception;
	
	public DbError(Exception e) {
		exception = e;
	}
	
	public Exception getException() {
		return exception;
	}
}
