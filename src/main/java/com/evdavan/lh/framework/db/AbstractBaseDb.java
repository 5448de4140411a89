package com.evdavan.lh.framework.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

/**
 * Base of the database classes: DAOs and commands go through the DbContext set on it.
 */
public abstract class AbstractBaseDb {

	protected DbContext dbContext;

	public void setDbContext(DbContext dbContext) {
		this.dbContext = dbContext;
	}

	public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
		return dbContext.getDbHelper().getDao(clazz);
	}

	/**
	 * A new DAO for the table config each time, kept out of ORMLite's DAO cache.
	 */
	@SuppressWarnings("unchecked")
	public <D extends Dao<T, ?>, T> D getDaoNoCacheWithConfig(DatabaseTableConfig<T> config) throws SQLException {
		return (D) new BaseDaoImpl<T, Object>(dbContext.getDbHelper().getConnectionSource(), config) {
		};
	}

	public void sendCommand(DbCommand command) {
		dbContext.sendCommand(command);
	}

	public DbResult syncCommand(DbSyncCommand command) {
		return dbContext.syncCommand(command);
	}
}
