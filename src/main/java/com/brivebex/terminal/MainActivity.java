/*
 * The start: box barcodes, with an optional manual weight, are kept in Store as scans; closing the
 * slip turns them into a movement record that is queued as a job and opens ReceiptPrinter's print
 * choice; the recent jobs are listed and a tap prints one again.
 */
package com.brivebex.terminal;

import android.app.Activity;
import android.database.SQLException;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store is the single source for the screen: each scan or closed slip is written to Store first,
 * then refresh rebuilds both lists and the pending count from it.
 */
public final class MainActivity extends Activity {
  private Store store;
  /**
   * Mirrors the rows of the recent list, since a tap at position i prints recent.optJSONObject(i);
   * refresh swaps this array and that list's adapter together so the positions match.
   */
  private JSONArray recent = new JSONArray();
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    setContentView(R.layout.main);
    store = new Store(this);
    findViewById(R.id.add).setOnClickListener(v -> scan());
    findViewById(R.id.slip).setOnClickListener(v -> slip());
    ((ListView) findViewById(R.id.recent)).setOnItemClickListener((list, v, i, id) -> ReceiptPrinter.print(this, recent.optJSONObject(i)));
    // Shows the scans and jobs Store already holds, including any kept from an earlier run.
    refresh();
  }
  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    // Only ReceiptPrinter asks for permissions here, so other request codes are ignored.
    if (request == ReceiptPrinter.PERMISSION_REQUEST) ReceiptPrinter.permissionResult(this, results);
  }
  private void scan() {
    EditText barcode = findViewById(R.id.barcode), grams = findViewById(R.id.grams);
    try {
      String manual = grams.getText().toString().trim();
      // An empty weight field passes -1, and the label's grams are used. A typed number replaces
      // them, even 0. A non-numeric entry makes parseInt throw NumberFormatException, which is an
      // IllegalArgumentException, so it ends in a toast like a malformed barcode.
      Barcode b = new Barcode(barcode.getText().toString(), manual.isEmpty() ? -1 : Integer.parseInt(manual));
      // The whole barcode is the scan id, so Store refuses a second scan of the same box with the
      // SQLException caught below.
      store.addScan(new JSONObject().put("id", b.value).put("code", b.productCode).put("grams", b.grams));
      // The fields are cleared only after the scan is stored, so a refused entry stays on screen
      // to be corrected.
      barcode.setText(""); grams.setText(""); refresh();
    } catch (SQLException e) { toast("Bu barkod zaten okutuldu.");
    } catch (IllegalArgumentException | JSONException e) { toast(e.getMessage()); }
  }
  private void slip() {
    try {
      JSONArray scans = store.pendingScans();
      if (scans.length() == 0) { toast("Okutulmuş koli yok. Önce barkod okut."); return; }
      // One line per product code, in the order the codes were first scanned.
      Map<String, JSONObject> lines = new LinkedHashMap<>(); long grams = 0;
      for (int i = 0; i < scans.length(); i++) {
        JSONObject s = scans.getJSONObject(i); String code = s.getString("code");
        JSONObject line = lines.get(code);
        if (line == null) lines.put(code, line = new JSONObject().put("code", code).put("quantity", 0).put("grams", 0L));
        line.put("quantity", line.getInt("quantity") + 1).put("grams", line.getLong("grams") + s.getLong("grams"));
        grams += s.getLong("grams");
      }
      // The current millisecond serves as both the id and the slip number.
      String id = String.valueOf(System.currentTimeMillis());
      JSONObject record = new JSONObject().put("id", id).put("number", id).put("created", OffsetDateTime.now().toString())
          .put("lines", new JSONArray(lines.values())).put("quantity", scans.length()).put("grams", grams);
      // The record is queued before any scan is marked sent, so if add throws, the scans stay
      // pending.
      store.add(record);
      for (int i = 0; i < scans.length(); i++) store.sentScan(scans.getJSONObject(i).getString("id"));
      refresh();
      // The print choice opens after refresh, so the recent list already shows the new job.
      ReceiptPrinter.print(this, record);
    } catch (JSONException e) { toast(e.getMessage()); }
  }
  private void refresh() {
    try {
      List<String> scanRows = new ArrayList<>(), recentRows = new ArrayList<>();
      JSONArray scans = store.pendingScans();
      for (int i = 0; i < scans.length(); i++)
        scanRows.add(scans.getJSONObject(i).getString("code") + " · " + ReceiptDesign.kg(scans.getJSONObject(i).getLong("grams")) + " kg");
      recent = store.recent();
      for (int i = 0; i < recent.length(); i++) {
        JSONObject job = recent.getJSONObject(i);
        recentRows.add("Fiş " + job.optString("number") + " · " + job.optString("state") + " · " + ReceiptDesign.kg(job.optLong("grams")) + " kg");
      }
      ((ListView) findViewById(R.id.scans)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, scanRows));
      ((ListView) findViewById(R.id.recent)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, recentRows));
      ((TextView) findViewById(R.id.pending)).setText("Bekleyen iş: " + store.countPending());
    } catch (JSONException e) { toast(e.getMessage()); }
  }
  private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
}
