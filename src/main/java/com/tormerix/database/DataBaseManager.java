/*
 * Wraps one SQLite database behind a shared static instance, with insert, delete, update, query,
 * count and drop helpers. init builds a DataBaseConfig from the context, reads the table
 * parameters through it, passes both to DataBaseHelper, opens a writable database and only then
 * marks the object ready. Every operation first checks that ready flag and throws
 * BwDatabaseException when it is unset. The operations that check db.isOpen() return 0, null or
 * nothing when the database is closed. closeDB closes the database and the helper and clears the
 * static reference.
 */
package com.tormerix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tormerix.database.exception.BwDatabaseException;
import com.tormerix.log.LogUtil;

/**
 * 
 * <p>
 * Title: DataBaseManager
 * </p>
 * <p>
 * Description: 数据库操作类
 * </p>
 * 
 */
public class DataBaseManager {

	private static final String TAG="DataBaseManager";
	/**
	 * Shared reference handed out by getInstance; closeDB sets it back to null, so the next
	 * getInstance call builds a fresh object whose ready flag is false.
	 */
	public static DataBaseManager instance = null;

	//具体的数据库操作
	private SQLiteDatabase db = null;
	// 数据库连接helper类（含有构建数据库的方法）
	private DataBaseHelper mHelper;
	
	//xml获得的表单参数
	private DataBaseParams params = null;
	/**
	 * Created by init from the context; getXMLasserts reads the table parameters through it, so it
	 * must be set before that call.
	 */
	private DataBaseConfig config=null;

	//标记数据库是否完成初始化
	private boolean bInitDB = false;
	/**
	 * 初始化数据库，在use之前，先调用init初始化<br>
	 * @param context
	 * @throws BwDatabaseException
	 */
	public void init(Context context) throws BwDatabaseException{
		// This only fills the static reference; the config, helper, database and ready flag below
		// are set on the object init is called on, which is why the error messages direct callers
		// to getInstance().init().
		if(instance == null){
			instance = new DataBaseManager();
		}
		
		config = new DataBaseConfig(context);
		
		// 读取xml配置文件的参数
		getXMLasserts();
		// 初始化连接参数，getWritableDatabase会去检查数据库是否存在,
		// 若不存在则调用onCreate（）函数
		mHelper = new DataBaseHelper(context, params, config);
		db = mHelper.getWritableDatabase();
		
		// Set last, so if config reading or opening the database throws, the object stays
		// uninitialised and every operation keeps throwing.
		bInitDB = true;
	}
	
	public boolean isInit(){
		return bInitDB;
	}
	
	/**
	 * 获得单例实例<br/>
	 * 未初始化，则新建一个实例。
	 * 
	 * @return
	 */
	public static DataBaseManager getInstance() {
		if (instance==null) {
			instance = new DataBaseManager();
		}
		return instance;
	}

	/**
	 * 读取xml配置文件的参数
	 * @throws BwDatabaseException 
	 * 
	 */
	private void getXMLasserts() throws BwDatabaseException {
		params = config.readDatabaseTable();
	}
	
	/**
	 * 执行SQL，包括创建表、修改表、删除表、修改数据等。<br/>
	 * 需严格遵循SQL语句编写要求。
	 * @param sql
	 * @throws BwDatabaseException
	 */
	public void execSQL(String sql) throws BwDatabaseException{
		// Same guard in every public operation: an uninitialised manager logs and throws, while a
		// closed database makes the call do nothing.
		if(!isInit()){
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!");
		}
		if (db.isOpen()) {
			db.execSQL(sql);
		}
	}

	/**
	 * 插入数据<br>
	 * 调用这个方法，需熟悉ContentValues的使用方法<br>
	 * @param tableName
	 * @param cv
	 * @throws BwDatabaseException
	 */
	public long insertData(String tableName, ContentValues cv) throws BwDatabaseException {
		if(!isInit()){
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!");
		}
		if (db.isOpen()) {
			// SQLiteDatabase.insert gives the new row id, or -1 if the insert failed; the 0 below
			// only means the database was closed.
			return db.insert(tableName, null, cv);
		}
		return 0;
	}
	
	/**
	 * 插入数据，需严格遵循SQL语句书写格式。<br/>
	 * 快速插入，不需要ContentValues参与操作，写好SQL就OK了。
	 * @param sql
	 * @throws BwDatabaseException
	 */
	public void insertData(String sql) throws BwDatabaseException{
		if(!isInit()){
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!");
		}
		if (db.isOpen()) {
			Log.d(TAG, "insertData");
			db.execSQL(sql);
		}
	}

	/**
	 * 删除数据
	 * 
	 * @param tableName
	 * @param whereClause
	 * @param whereArgs
	 * @throws BwDatabaseException
	 */
	public int deleteData(String tableName, String whereClause, String[] whereArgs) throws BwDatabaseException {
		if(!isInit()){
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!");
		}
		if (db.isOpen()) {
			// Returns the number of rows removed; a null whereClause removes every row.
			return db.delete(tableName, whereClause, whereArgs);
		}
		return 0;
	}
	
	/**
	 * 删除数据，需严格遵循SQL语句书写格式。<br/>
	 * 快速删除，不需要ContentValues参与操作，写好SQL就OK了。
	 * @param sql
	 * @throws BwDatabaseException
	 */
	public void deleteData(String sql) throws BwDatabaseException{
		if(!isInit()){
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!");
		}
		if (db.isOpen()) {
			db.execSQL(sql);
		}
	}

	/**
	 * 更新数据
	 * 
	 * @param tableName
	 * @param cv
	 * @param whereClause
	 * @param whereArgs
	 * @throws BwDatabaseException
	 */
	public int updataData(String tableName, ContentValues cv, String whereClause, String[] whereArgs) throws BwDatabaseException {
		if(!isInit()){
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!");
		}
		if (db.isOpen()) {
			// Returns the number of rows changed.
			return db.update(tableName, cv, whereClause, whereArgs);
		}
		return 0;
	}
	
	/**
	 * 更新数据，需严格遵循SQL语句书写格式。<br/>
	 * 快速更新，不需要ContentValues参与操作，写好SQL就OK了。
	 * @param sql
	 * @throws BwDatabaseException
	 */
	public void updateData(String sql) throws BwDatabaseException {
		if(!isInit()){
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!");
		}
		if (db.isOpen()) {
			Log.d(TAG, "更新sql = "+sql);
			db.execSQL(sql);
		}
	}


	/**
	 * 查询数据
	 * 
	 * @param sql
	 * @param args
	 * @return
	 * @throws BwDatabaseException
	 */
	public Cursor queryDataToCusor(String sql, String[] args) throws BwDatabaseException {
		if(!isInit()){
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!");
		}
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery(sql, args);
			if (cursor != null) {
				// The cursor comes back already on its first row, or past the end if the result is
				// empty, so callers read the current row before moving; the caller owns the cursor
				// and must close it.
				cursor.moveToFirst();
			}

			return cursor;
		}
		return null;
	}

	/**
	 * 根据条件查询
	 * 
	 * @param tableName
	 * @param condition
	 *            查询的条件
	 * @return
	 * @throws BwDatabaseException
	 */
	public Cursor queryBy(String tableName, String condition) throws BwDatabaseException{
		if(!isInit()){
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!");
		}
		// The condition is pasted in as written, so tableName "t" and condition "id=1" give
		// "select * from t where id=1"; quoting values inside the condition is the caller's job.
		String sql = "select * from " + tableName + " where " + condition;
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			return cursor;
		}
		return null;
	}

	/**
	 * 查询某个表所有数据
	 * 
	 * @param tableName
	 * @return
	 */
	public Cursor queryAll(String tableName) throws BwDatabaseException {
		if(!isInit()){
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!");
		}
		if (db.isOpen()) {
			// Null for every argument selects all columns and all rows with no ordering.
			Cursor cursor = db.query(tableName, null, null, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			return cursor;
		}
		return null;
	}
	
	/**
	 * 删除表，慎用！<br>
	 * 只是删除表，其它表一律不会影响。
	 * @param tableName
	 * @throws BwDatabaseException
	 */
	public void dropTable(String tableName) throws BwDatabaseException{
		if(!isInit()){
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!");
		}
		String sql = "drop table if exists "+tableName;
		// Unlike the other operations, this one does not check db.isOpen() first; "if exists"
		// makes dropping a table that does not exist a no-op.
		db.execSQL(sql);
	}
	
	/**
	 * 删除所有数据
	 * 
	 * @param tableName
	 * @throws BwDatabaseException
	 */
	public void deleteAll(String tableName) throws BwDatabaseException {
		if(!isInit()){
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!");
		}
		// Passing null where-arguments empties the whole table; the count of removed rows is
		// discarded.
		deleteData(tableName, null, null);
	}

	/**
	 * 关闭数据库
	 * 
	 */
	public void closeDB() throws BwDatabaseException {
		if(!isInit()){
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!");
		}
		if (db.isOpen()) {
			db.close();
		}

		if (mHelper != null) {
			mHelper.close();
		}
		
		// db and mHelper are closed but bInitDB stays true on this object, so later calls through
		// a reference kept from before closing pass the init check and then find the database
		// closed.
		if(instance !=null){
			instance = null;
		}
	}
	
	
	/**
	 * 参数如：tableName-条目10   condition-metaItemId like "140101%"<br>
	 * 则得到如：metaItemId是140101开头的条目总数
	 * @param tableName
	 * @param condition
	 * @return
	 * @throws BwDatabaseException
	 */
	public int getCountBy(String tableName, String condition) throws BwDatabaseException{
		if(!isInit()){
			LogUtil.e(DataBaseManager.class, "DataBaseManager未初始化!");
			throw new BwDatabaseException("DataBaseManager未初始化，请先在Application中调用DataBaseManager.getInstance().init()!");
		}
		
		// count(*) always yields exactly one row, e.g. condition metaItemId like "140101%" gives
		// the number of matching rows, which is read from column 0.
		String sql = "select count(*)  from " + tableName + " where " + condition;
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			int count = cursor.getInt(0);
			// The cursor is closed here, so, unlike the query methods, nothing is left for the
			// caller to release.
			cursor.close();
			return count;
		}
		
		return 0;
	}
}
