package com.evdavan.lh.framework.db;

/**
 * What a database command hands back; commands set resultObject themselves.
 */
public class DbResult {

	public Object resultObject;
}
