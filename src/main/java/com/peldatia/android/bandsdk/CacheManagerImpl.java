/*
 * Mirrors the signed-in user's bands and members into two SQLite tables, fetching them from the
 * API on demand. Between clears, cacheBands fetches once, guarded by bandCacheComplete.
 * cacheMembers fetches a band only while it has no member rows. cacheAll chains the two: the
 * HandlerThread runs it for MSG_CACHE_ALL, and listings run it on their own worker thread. Because
 * cacheBands and cacheMembers are synchronized and check before fetching, the two threads do not
 * fetch the same data twice. list turns a ListOption into SQL over the cached rows and converts
 * each row back to JSON.
 */
package com.peldatia.android.bandsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.peldatia.android.bandsdk.network.BandApiRest;
import com.peldatia.android.bandsdk.network.BandProtocols;
import com.peldatia.android.bandsdk.option.Domain;
import com.peldatia.android.bandsdk.option.ListOption;
import com.peldatia.android.bandsdk.option.ListOptionUtils;
import com.peldatia.android.bandsdk.reponse.ApiResult;
import com.peldatia.android.bandsdk.util.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in user's bands and their members, cached in the app's SQLite database. Caching runs
 * on the cache's own thread after sign-in; a listing caches what it needs first, then applies its
 * ListOption in SQL.
 */
class CacheManagerImpl extends SQLiteOpenHelper implements CacheManager, Handler.Callback {
	/**
	 * postMessage code: cache the bands, then each cached band's members.
	 */
	static final int MSG_CACHE_ALL = 1;

	/**
	 * The order matches the bands table, and insert reads these same keys from each JSON row.
	 */
	private static final String[] BAND_COLUMNS = { "band_key", "band_name", "member_count", "is_guild_band", "is_school_band" };
	private static final String[] MEMBER_COLUMNS = { "band_key", "user_key", "user_name", "is_app_member", "message_allowed" };

	private final AuthManager authManager;
	private final Handler handler;
	/**
	 * These flags are volatile because the cache thread and worker threads write them while other
	 * threads read them.
	 */
	private volatile boolean bandCacheComplete = false;
	private volatile boolean initCacheComplete = false;

	CacheManagerImpl(Context context, AuthManager authManager) {
		super(context, "band_sdk_cache.db", null, 1);
		this.authManager = authManager;
		// All MSG_CACHE_ALL runs happen one at a time on this dedicated looper.
		HandlerThread thread = new HandlerThread("band-sdk-cache");
		thread.start();
		this.handler = new Handler(thread.getLooper(), this);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS bands (band_key TEXT PRIMARY KEY, band_name TEXT, member_count INTEGER, is_guild_band INTEGER, is_school_band INTEGER)");
		// The primary keys let insert's CONFLICT_REPLACE overwrite a repeated band, or a repeated
		// band and user pair, instead of adding a duplicate.
		db.execSQL("CREATE TABLE IF NOT EXISTS members (band_key TEXT, user_key TEXT, user_name TEXT, is_app_member INTEGER, message_allowed INTEGER, PRIMARY KEY (band_key, user_key))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void postMessage(int what) {
		handler.sendEmptyMessage(what);
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == MSG_CACHE_ALL) {
			// This reflects only the latest run, so a failed recache sets it back to false.
			initCacheComplete = cacheAll().isSuccess();
		}
		return true;
	}

	@Override
	public JSONObject getCacheInfo() {
		JSONObject info = new JSONObject();
		JSONUtils.putObj(info, "total", countBands());
		JSONUtils.putObj(info, "cached", countCachedBands());
		JSONUtils.putObj(info, "complete", isInitCacheComplete());
		return info;
	}

	@Override
	public boolean isBandCacheComplete() {
		return bandCacheComplete;
	}

	@Override
	public boolean isAllBandCached() {
		// Example: 5 cached bands, 3 of which have member rows, gives false.
		return bandCacheComplete && countBands() == countCachedBands();
	}

	@Override
	public boolean isInitCacheComplete() {
		return initCacheComplete;
	}

	private long countBands() {
		return DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(*) FROM bands", null);
	}

	private long countCachedBands() {
		// Only bands that have at least one member row count here, so a band whose member list
		// came back empty is never counted.
		return DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(DISTINCT band_key) FROM members WHERE band_key IN (SELECT band_key FROM bands)", null);
	}

	synchronized void clear() {
		getWritableDatabase().delete("bands", null, null);
		getWritableDatabase().delete("members", null, null);
		// Resetting both flags makes the next cacheBands fetch from the API again.
		bandCacheComplete = false;
		initCacheComplete = false;
	}

	synchronized ApiResult cacheBands() {
		if (bandCacheComplete) {
			return ApiResult.createSuccess("cached");
		}
		ApiResult result = new BandApiRest(BandProtocols.listBands(authManager.getStoredAccessToken()), authManager).doWork();
		if (result.isSuccess()) {
			// When the bands array is missing, nothing is inserted, but the bands still count as
			// cached.
			insert("bands", BAND_COLUMNS, result.getResultData().optJSONArray("bands"), null);
			bandCacheComplete = true;
		}
		return result;
	}

	synchronized ApiResult cacheMembers(String bandKey) {
		// A band with no member rows is fetched again on every call.
		if (DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(*) FROM members WHERE band_key = ?", new String[] { bandKey }) > 0) {
			return ApiResult.createSuccess("cached");
		}
		ApiResult result = new BandApiRest(BandProtocols.listBandMembers(bandKey, authManager.getStoredAccessToken()), authManager).doWork();
		if (result.isSuccess()) {
			// Every inserted member row gets the band_key it was fetched for, which overrides any
			// band_key in the JSON.
			insert("members", MEMBER_COLUMNS, result.getResultData().optJSONArray("members"), bandKey);
		}
		return result;
	}

	/**
	 * Caches the bands, then the members of each cached band; stops at the first failure.
	 */
	ApiResult cacheAll() {
		ApiResult result = cacheBands();
		List bandKeys = new ArrayList();
		// The bands table is read even when cacheBands failed; the loop condition then stops
		// before any member fetch.
		Cursor cursor = getReadableDatabase().rawQuery("SELECT band_key FROM bands", null);
		while (cursor.moveToNext()) {
			bandKeys.add(cursor.getString(0));
		}
		cursor.close();
		// Example: with three bands where the second fetch fails, the third is never fetched and
		// the second band's error is returned.
		for (int i = 0; result.isSuccess() && i < bandKeys.size(); i++) {
			result = cacheMembers((String) bandKeys.get(i));
		}
		return result;
	}

	private void insert(String table, String[] columns, JSONArray rows, String bandKey) {
		SQLiteDatabase db = getWritableDatabase();
		for (int i = 0; rows != null && i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			ContentValues values = new ContentValues();
			for (String column : columns) {
				Object value = row.opt(column);
				// Booleans become 1 or 0 and numbers become longs. Anything else non-null is
				// stored as text; a missing key leaves the column NULL.
				if (value instanceof Boolean) {
					values.put(column, ((Boolean) value) ? 1 : 0);
				} else if (value instanceof Number) {
					values.put(column, ((Number) value).longValue());
				} else if (value != null) {
					values.put(column, value.toString());
				}
			}
			if (bandKey != null) {
				values.put("band_key", bandKey);
			}
			db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * SELECTs the listing's rows with the ListOption's WHERE, ORDER BY and LIMIT. The given
	 * selection may end in a WHERE whose values are already in params.
	 */
	ApiResult list(String key, String selection, List params, ListOption option, Domain... domains) {
		StringBuilder sql = new StringBuilder("SELECT ").append(selection);
		// The last argument is true exactly when params is empty. Callers pass parameters only
		// together with a selection that ends in its own WHERE.
		ListOptionUtils.attachWhereClause(sql, option, params, params.isEmpty(), domains);
		ListOptionUtils.attachOrderByClause(sql, option, domains);
		ListOptionUtils.attachLimitClause(sql, option);

		JSONArray rows = new JSONArray();
		// Every parameter is bound as a string, in the same order the placeholders appear.
		Cursor cursor = getReadableDatabase().rawQuery(sql.toString(), (String[]) params.toArray(new String[params.size()]));
		try {
			while (cursor.moveToNext()) {
				JSONObject row = new JSONObject();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					String column = cursor.getColumnName(i);
					// The flags are recognized by column name and turned back into booleans; for
					// example, is_guild_band 1 becomes true.
					if (column.startsWith("is_") || column.equals("message_allowed")) {
						JSONUtils.putObj(row, column, cursor.getInt(i) == 1);
					} else if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
						JSONUtils.putObj(row, column, cursor.getLong(i));
					} else {
						JSONUtils.putObj(row, column, cursor.getString(i));
					}
				}
				rows.put(row);
			}
		} finally {
			cursor.close();
		}
		JSONObject data = new JSONObject();
		JSONUtils.putObj(data, key, rows);
		// cache_info goes with every listing, so the caller can tell whether the rows came from an
		// incomplete cache.
		JSONUtils.putObj(data, "cache_info", getCacheInfo());
		return ApiResult.createSuccess(data);
	}
}
