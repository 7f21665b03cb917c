/*
 * Checks Store against Robolectric's SQLite: the job queue (add, pending, finish, countPending,
 * recent), the scan list, the remaining quantity of a line, and the upgrade of a version 1
 * database. Each test opens a Store on the application context and closes it afterwards.
 */
package com.brivebex.terminal;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
  final Context context = RuntimeEnvironment.getApplication();
  Store store = new Store(context);
  @After public void close() { store.close(); }
  static JSONObject job(String id, int quantity) throws Exception { return new JSONObject().put("id", id).put("quantity", quantity); }
  static String ids(JSONArray a) throws Exception { StringBuilder b = new StringBuilder(); for (int i = 0; i < a.length(); i++) b.append(a.getJSONObject(i).getString("id")); return b.toString(); }

  @Test public void theQueueGivesPendingJobsOldestFirstAndRecentWithTheirState() throws Exception {
    // The state key inside a job's JSON does not set the row's state, so job a still comes back as
    // pending.
    store.add(job("a", 1).put("state", "body")); store.add(job("b", 1)); store.add(job("c", 1));
    assertThrows(SQLException.class, () -> store.add(job("a", 2)));
    assertEquals("abc", ids(store.pending()));
    // finish on an unknown id is ignored without an error.
    store.finish("a", "sent", "tamam"); store.finish("unknown", "sent", "");
    assertEquals("bc", ids(store.pending())); assertEquals(2, store.countPending());
    JSONArray recent = store.recent();
    // pending lists oldest first and recent lists newest first, with each row's state and message
    // merged into its object.
    assertEquals("cba", ids(recent));
    assertEquals("sent", recent.getJSONObject(2).getString("state")); assertEquals("tamam", recent.getJSONObject(2).getString("message"));
    assertEquals("pending", recent.getJSONObject(0).getString("state")); assertEquals("", recent.getJSONObject(0).getString("message"));
  }

  @Test public void scansAreKeptOnceUntilSent() throws Exception {
    store.addScan(new JSONObject().put("id", "1234500750")); store.addScan(new JSONObject().put("id", "9876500420"));
    assertThrows(SQLException.class, () -> store.addScan(new JSONObject().put("id", "1234500750")));
    // Pending scans come back in the order they were added.
    assertEquals("12345007509876500420", ids(store.pendingScans()));
    store.sentScan("1234500750");
    assertEquals("9876500420", ids(store.pendingScans()));
  }

  @Test public void remainingLeavesOutRejectedChildrenAndStopsAtZero() throws Exception {
    JSONObject line = job("L", 10);
    store.add(job("c1", 3).put("originalId", "L")); store.add(job("c2", 4).put("originalId", "L")); store.add(job("x", 5).put("originalId", "M"));
    store.finish("c2", "rejected", "red");
    // Line L holds 10. Children c1 (3) and c2 (4) point at it, but c2 is rejected and x belongs to
    // M, so only c1 counts: 10 − 3 = 7.
    assertEquals(7, store.remaining(line));
    store.add(job("c3", 9).put("originalId", "L"));
    // Adding c3 (9) would give 10 − 3 − 9 = −2, which is held at 0.
    assertEquals(0, store.remaining(line));
  }

  @Test public void aVersionOneDatabaseGainsTheScansTable() throws Exception {
    store.close();
    context.deleteDatabase("brivebex-terminal.db");
    try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("brivebex-terminal.db"), null)) {
      // The version 1 schema has only the jobs table, plus one old job.
      old.execSQL("CREATE TABLE jobs (id TEXT PRIMARY KEY, body TEXT NOT NULL, state TEXT NOT NULL DEFAULT 'pending', message TEXT NOT NULL DEFAULT '', created INTEGER NOT NULL)");
      old.execSQL("INSERT INTO jobs (id, body, created) VALUES (?, ?, ?)", new Object[]{"old", "{\"id\":\"old\"}", 1});
      old.setVersion(1);
    }
    store = new Store(context);
    store.addScan(new JSONObject().put("id", "1234500750"));
    // Reopening upgrades the file: scans can be added and the old job is still pending.
    assertEquals(1, store.pendingScans().length()); assertEquals("old", ids(store.pending()));
  }
}
