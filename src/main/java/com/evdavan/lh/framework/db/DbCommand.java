package com.evdavan.lh.framework.db;

/**
 * A command run on the database thread of a DbContext. execute() may put its data in result;
 * onSucceed then gets result.resultObject, and onFail the error of a failed execute().
 */
public abstract class DbCommand {

	protected DbResult result = new DbResult();

	public abstract void execute() throws Exception;

	public abstract void onSucceed(Object data);

	public abstract void onFail(DbError error);

	public interface Callback {

		void onSucceed(Object data);

		void onFail(DbError error);
	}
}
