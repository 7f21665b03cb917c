/*
 * SQLite storage for outgoing work: jobs are queued as JSON bodies with a state and a message, and
 * scans are kept until they are acknowledged. Callers add a job, read pending jobs oldest first,
 * and then record each outcome with finish. Scans are added, read back, and deleted one by one
 * through sentScan. remaining works out how much of a line is left after its child jobs.
 */
package com.brivebex.terminal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store extends SQLiteOpenHelper {
  /**
   * Version 2. Opening a version-1 database runs onUpgrade, which adds the scans table.
   */
  Store(Context c) { super(c, "brivebex-terminal.db", null, 2); }
  @Override public void onCreate(SQLiteDatabase d) {
    // New jobs rely on the column defaults: state pending and an empty message until finish sets
    // them.
    d.execSQL("CREATE TABLE jobs (id TEXT PRIMARY KEY, body TEXT NOT NULL, state TEXT NOT NULL DEFAULT 'pending', message TEXT NOT NULL DEFAULT '', created INTEGER NOT NULL)");
    d.execSQL("CREATE TABLE scans (id TEXT PRIMARY KEY, body TEXT NOT NULL, created INTEGER NOT NULL)");
  }
  @Override public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
    if (oldVersion < 2) d.execSQL("CREATE TABLE scans (id TEXT PRIMARY KEY, body TEXT NOT NULL, created INTEGER NOT NULL)");
  }
  /**
   * Throws JSONException when the id is missing and SQLException when the id is already stored, so
   * a scan is never silently duplicated.
   */
  void addScan(JSONObject scan) throws JSONException {
    ContentValues v = new ContentValues();
    v.put("id", scan.getString("id"));
    v.put("body", scan.toString());
    v.put("created", System.currentTimeMillis());
    getWritableDatabase().insertOrThrow("scans", null, v);
  }
  JSONArray pendingScans() throws JSONException {
    JSONArray out = new JSONArray();
    // Oldest first; rowid breaks ties between scans stored in the same millisecond.
    try (Cursor c = getReadableDatabase().rawQuery("SELECT body FROM scans ORDER BY created,rowid", null)) {
      while (c.moveToNext()) out.put(new JSONObject(c.getString(0)));
    }
    return out;
  }
  void sentScan(String id) {
    getWritableDatabase().delete("scans", "id=?", new String[]{id});
  }
  /**
   * Same rules as addScan: the id is required and must be unique.
   */
  void add(JSONObject job) throws JSONException {
    ContentValues v = new ContentValues();
    v.put("id", job.getString("id"));
    v.put("body", job.toString());
    v.put("created", System.currentTimeMillis());
    getWritableDatabase().insertOrThrow("jobs", null, v);
  }
  JSONArray pending() throws JSONException {
    JSONArray out = new JSONArray();
    try (Cursor c = getReadableDatabase().rawQuery("SELECT body FROM jobs WHERE state='pending' ORDER BY created,rowid", null)) {
      while (c.moveToNext()) out.put(new JSONObject(c.getString(0)));
    }
    return out;
  }
  void finish(String id, String state, String message) {
    ContentValues v = new ContentValues();
    v.put("state", state);
    v.put("message", message);
    // An unknown id updates nothing and raises no error. Any state other than pending removes the
    // job from pending and countPending.
    getWritableDatabase().update("jobs", v, "id=?", new String[]{id});
  }
  int countPending() {
    try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM jobs WHERE state='pending'", null)) {
      c.moveToFirst(); return c.getInt(0);
    }
  }
  JSONArray recent() throws JSONException {
    JSONArray out = new JSONArray();
    // Returns the newest 100 jobs of any state, each body with its current state and message
    // merged in, overwriting keys of the same name.
    try (Cursor c = getReadableDatabase().rawQuery(
        "SELECT body,state,message FROM jobs ORDER BY created DESC,rowid DESC LIMIT 100", null)) {
      while (c.moveToNext()) {
        JSONObject value = new JSONObject(c.getString(0));
        value.put("state", c.getString(1));
        value.put("message", c.getString(2));
        out.put(value);
      }
    }
    return out;
  }
  int remaining(JSONObject o) throws JSONException {
    // Subtract the quantities of all non-rejected jobs that name this line
    // as their original.
    int result = o.optInt("quantity", 1);
    try (Cursor c = getReadableDatabase()
        .rawQuery("SELECT body FROM jobs WHERE state!='rejected'", null)) {
      while (c.moveToNext()) {
        JSONObject child = new JSONObject(c.getString(0));
        if (o.getString("id").equals(child.optString("originalId")))
          result -= child.optInt("quantity", 0);
      }
    }
    return Math.max(0, result);
  }
}
