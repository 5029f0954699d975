/*
 * Opens the app's SQLite database through ORMLite with one shared helper and one shared writable
 * connection. copyDataBase must put the bundled file in place before the helper first opens the
 * database, because onCreate and onUpgrade create nothing. getDao sets up the helper itself, while
 * getConnection needs initHelper or getDao to have run first.
 */
package com.quavavel.peihuo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * 数据库帮助类（单例）。表随 assets 中的数据库一起发布，首次启动时由 copyDataBase 复制到应用的数据库目录
 */
public class OrmliteDbHelper extends OrmLiteSqliteOpenHelper {

	public static final String DATABASE_NAME = "peihuo.db";

	/** 与 assets 中数据库的 user_version 一致，打开时不再建表 **/
	private static final int DATABASE_VERSION = 1;

	private static OrmliteDbHelper helper;

	private static AndroidDatabaseConnection connection;

	private OrmliteDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 在 getDao 和 getConnection 之前调用，只有第一次有效
	 */
	public static synchronized void initHelper(Context context) {
		if (helper == null) {
			// Keeps the application context, so the static helper does not hold an activity.
			helper = new OrmliteDbHelper(context.getApplicationContext());
		}
	}

	public static <T> Dao<T, Integer> getDao(Context context, Class<T> clazz) throws SQLException {
		initHelper(context);
		return helper.getDao(clazz);
	}

	/**
	 * 所有界面共用的一个连接，setSavePoint 与 commit 成对使用来合并写操作
	 */
	public static synchronized AndroidDatabaseConnection getConnection() {
		if (connection == null) {
			// true opens the connection for writing. It is created once and never closed, so every
			// caller shares it and its savepoints.
			connection = new AndroidDatabaseConnection(helper.getWritableDatabase(), true);
		}
		return connection;
	}

	/**
	 * 首次启动时把 assets 中的空数据库复制到应用的数据库目录，已存在则不复制
	 */
	public static void copyDataBase(Context context) {
		File dbFile = context.getDatabasePath(DATABASE_NAME);
		// Returns early, so an existing database and its data are never overwritten.
		if (dbFile.exists()) {
			return;
		}
		// The database directory may not exist yet on a fresh install.
		dbFile.getParentFile().mkdirs();
		try {
			InputStream is = context.getAssets().open(DATABASE_NAME);
			OutputStream os = new FileOutputStream(dbFile);
			byte[] buf = new byte[1024];
			int len;
			// Copies 1024 bytes at a time until read reports no more data.
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
			os.close();
			is.close();
		} catch (IOException e) {
			// On failure the error is only printed; callers get no signal.
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}
}
