/*
 * Drives MainActivity under Robolectric through its buttons and list taps, and checks the list
 * rows, the toasts, the queued record and the dialogs that follow. The helpers type into the two
 * fields and click add or slip, and rows reads a list's adapter items back as strings. A second
 * Store opened on the activity reads the rows the activity wrote, so the tests can inspect the
 * queued job directly.
 */
package com.brivebex.terminal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * setup takes the activity through create and resume, so onCreate's listeners and first refresh
   * are in place.
   */
  static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }
  static void scan(MainActivity a, String barcode, String grams) {
    ((EditText) a.findViewById(R.id.barcode)).setText(barcode);
    ((EditText) a.findViewById(R.id.grams)).setText(grams);
    a.findViewById(R.id.add).performClick();
  }
  /** Scans three boxes of two products, the last with a manual weight, and closes the slip. */
  static void slip(MainActivity a) {
    // Gives two lines: 12345 twice (750 g + 250 g = 1000 g) and 98765 once, at the typed 420 g
    // because its label weight is 0. That makes 1420 g in all.
    scan(a, "1234500750", ""); scan(a, "1234500250", ""); scan(a, "9876500000", "420");
    a.findViewById(R.id.slip).performClick();
  }
  static List<String> rows(MainActivity a, int id) {
    ListAdapter adapter = ((ListView) a.findViewById(id)).getAdapter(); List<String> out = new ArrayList<>();
    for (int i = 0; i < adapter.getCount(); i++) out.add(String.valueOf(adapter.getItem(i)));
    return out;
  }

  @Test public void theLauncherOpensMainActivityWithAnActionBar() {
    android.content.Intent launch = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.brivebex.terminal");
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    assertNotNull(a.getActionBar()); assertEquals("Depo Terminali", a.getActionBar().getTitle().toString());
  }

  @Test public void scansAreKeptAndWrongOrRepeatedBarcodesRefused() {
    MainActivity a = start();
    scan(a, "1234500750", ""); scan(a, "9876500000", "420");
    // Rows use a comma as the decimal mark, so 750 g shows as 0,750 kg.
    assertEquals(List.of("12345 · 0,750 kg", "98765 · 0,420 kg"), rows(a, R.id.scans));
    scan(a, "12ab", "");
    assertEquals("Barkod: ana kod ve 5 haneli koli numarası olmalı.", ShadowToast.getTextOfLatestToast());
    scan(a, "1234500750", "");
    assertEquals("Bu barkod zaten okutuldu.", ShadowToast.getTextOfLatestToast());
    // Neither refused entry added a row.
    assertEquals(2, rows(a, R.id.scans).size());
  }

  @Test public void closingASlipQueuesTheRecordAndOpensThePrintChoice() throws Exception {
    MainActivity a = start();
    a.findViewById(R.id.slip).performClick();
    assertEquals("Okutulmuş koli yok. Önce barkod okut.", ShadowToast.getTextOfLatestToast());
    // An empty slip only shows the toast: no print choice opens and nothing is queued.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    Store store = new Store(a);
    assertEquals(0, store.countPending());
    slip(a);
    JSONObject record = store.pending().getJSONObject(0); JSONArray lines = record.getJSONArray("lines");
    assertEquals(2, lines.length());
    assertEquals("12345", lines.getJSONObject(0).getString("code"));
    assertEquals(2, lines.getJSONObject(0).getInt("quantity")); assertEquals(1000, lines.getJSONObject(0).getLong("grams"));
    assertEquals(1, lines.getJSONObject(1).getInt("quantity")); assertEquals(420, lines.getJSONObject(1).getLong("grams"));
    assertEquals(3, record.getInt("quantity")); assertEquals(1420, record.getLong("grams"));
    assertEquals(record.getString("id"), record.getString("number"));
    // The stored created value is the raw OffsetDateTime text, which ReceiptDesign.date rewrites.
    assertNotEquals(record.getString("created"), ReceiptDesign.date(record.getString("created")));
    assertEquals(0, store.pendingScans().length()); assertTrue(rows(a, R.id.scans).isEmpty());
    AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(choice.isShowing());
    // Item 1 of the choice is the other-printer/PDF entry. ReceiptPrinterTest clicks item 0 for
    // the Bluetooth printer.
    assertEquals("Diğer yazıcı / PDF", shadowOf(choice).getItems()[1].toString());
  }

  @Test public void recentJobsShowTheirStateAndPrintAgainOnATap() throws Exception {
    MainActivity a = start();
    slip(a);
    String number = new Store(a).recent().getJSONObject(0).getString("number");
    // A recent row shows the slip number, the job's state and its total weight.
    assertEquals(List.of("Fiş " + number + " · pending · 1,420 kg"), rows(a, R.id.recent));
    assertEquals("Bekleyen iş: 1", ((TextView) a.findViewById(R.id.pending)).getText().toString());
    // The first choice is dismissed, so a dialog showing after the tap can only be a new one.
    AlertDialog first = ShadowAlertDialog.getLatestAlertDialog(); first.dismiss();
    ListView recent = a.findViewById(R.id.recent);
    recent.performItemClick(null, 0, 0);
    AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
    assertNotSame(first, again); assertTrue(again.isShowing());
  }
}
