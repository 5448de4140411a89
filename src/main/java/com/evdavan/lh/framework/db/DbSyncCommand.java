package com.evdavan.lh.framework.db;

/**
 * A command run at once on the caller's thread; its SyncRunnable may put data in getResult().
 */
public class DbSyncCommand {

	private SyncRunnable runnable;

	public DbSyncCommand(SyncRunnable runnable) {
		this.runnable = runnable;
	}

	public DbResult execute() throws Exception {
		runnable.sync();
		return runnable.getResult();
	}

	public static abstract class SyncRunnable {

		private DbResult result = new DbResult();

		protected abstract void sync() throws Exception;

		public DbResult getResult() {
			return result;
		}
	}
}
