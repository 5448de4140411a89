/*
 * Declares a database context that creates, opens and closes its DbHelper, and runs commands; the
 * synchronous form returns a DbResult.
 */
package com.evdavan.lh.framework.db;

public interface DbContext {

	public DbHelper getDbHelper();

	public void createDbHelper(String dbName);

	public void closeDbHelper();

	public void open();

	public void sendCommand(DbCommand command);

	public DbResult syncCommand(DbSyncCommand command);
}
