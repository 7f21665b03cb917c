/*
 * Prints a JSON receipt either over Bluetooth to a paired printer or through Android's print
 * framework as a one-page PDF. Both paths render the same ReceiptDesign rows with drawRows on a
 * canvas 576 units wide. The Bluetooth path cuts those rows into bitmap bands, encodes the bands
 * with CpclReceipt.page, and streams them through ZebraReceiptChannel on a background thread. The
 * PDF path scales the same drawing down to a page 204 points wide. A static flag allows only one
 * Bluetooth job at a time, and a receipt that is waiting on the runtime permission is held in a
 * static field until permissionResult picks it up.
 */
package com.brivebex.terminal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class ReceiptPrinter {
  static final int WIDTH = 44, PERMISSION_REQUEST = 6320;
  /**
   * Set while a Bluetooth job runs, from the compare-and-set in sendZebra until the worker's
   * finally block; chooseZebra only reads it to warn early.
   */
  private static final AtomicBoolean sending = new AtomicBoolean();
  /**
   * Holds the receipt across the BLUETOOTH_CONNECT request; permissionResult reads and clears it,
   * so a permission result is acted on at most once.
   */
  private static JSONObject waitingReceipt;
  static void print(Activity a, JSONObject r) {
    new AlertDialog.Builder(a).setTitle("Fişi yazdır")
        .setItems(new String[]{"Zebra ZQ320 · Bluetooth ile yazdır", "Diğer yazıcı / PDF"}, (dialog, item) -> {
          // Item 0 is the Bluetooth entry; any other index goes to the system print dialog.
          if (item == 0) chooseZebra(a, r); else printPdf(a, r);
        }).setNegativeButton("Vazgeç", null).show();
  }



  /**
   * Expects the grant results of the request made with PERMISSION_REQUEST. Only the first entry is
   * checked, and an empty array or a missing receipt counts as a refusal.
   */
  static void permissionResult(Activity a, int[] results) {
    JSONObject receipt = waitingReceipt; waitingReceipt = null;
    if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && receipt != null)
      chooseZebra(a, receipt);
    else notice(a, "Zebra bağlantısı için Yakındaki cihazlar izni gerekli. Fiş kaydı korunuyor.");
  }

  private static void notice(Activity a, String message) {
    // Posts to the UI thread because sendZebra's worker thread also calls this, and skips the
    // dialog once the activity is finishing.
    a.runOnUiThread(() -> {
      if (!a.isFinishing()) new AlertDialog.Builder(a).setMessage(message).setPositiveButton("Tamam", null).show();
    });
  }

  @SuppressLint("MissingPermission")
  private static void chooseZebra(Activity a, JSONObject r) {
    // An early refusal while a job is in flight; sendZebra repeats the check atomically, so this
    // check only spares the user a printer list that could not be used.
    if (sending.get()) { notice(a, "Bir fiş gönderiliyor. Tamamlanmasını bekle."); return; }
    // From API 31, bonded devices and their names need BLUETOOTH_CONNECT at runtime; without it
    // the receipt is held and the flow resumes in permissionResult.
    if (Build.VERSION.SDK_INT >= 31 && a.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
        != PackageManager.PERMISSION_GRANTED) {
      waitingReceipt = r;
      a.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_REQUEST);
      return;
    }
    try {
      BluetoothManager manager = (BluetoothManager) a.getSystemService(Context.BLUETOOTH_SERVICE);
      BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
      // A missing manager or adapter and a switched-off adapter all get the same message.
      if (adapter == null || !adapter.isEnabled()) {
        notice(a, "Bluetooth kapalı. Terminalin Bluetooth ayarlarından açıp Zebra yazıcıyı eşleştir, sonra tekrar dene.");
        return;
      }
      List<BluetoothDevice> printers = new ArrayList<>();
      for (BluetoothDevice device : adapter.getBondedDevices()) {
        // Offer only imaging-class devices or devices named like a printer,
        // so phones and scanners bonded to the terminal are not listed.
        BluetoothClass cls = device.getBluetoothClass();
        String name = device.getName();
        // The upper-cased name is matched anywhere in the string, so any of the tokens in any
        // letter case qualifies; a device that passes both tests is still added only once.
        if ((cls != null && cls.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING)
            || (name != null && name.toUpperCase(Locale.ROOT).matches(".*(ZEBRA|ZQ|XXZH|PRINTER).*")))
          printers.add(device);
      }
      if (printers.isEmpty()) {
        notice(a, "Eşleştirilmiş yazıcı bulunamadı. Terminalin Bluetooth ayarlarında Zebra ZQ320'yi eşleştir. Telefon veya okuyucu seçme.");
        return;
      }
      String[] labels = new String[printers.size()];
      for (int i = 0; i < printers.size(); i++)
        labels[i] = printers.get(i).getName() + " · " + printers.get(i).getAddress();
      new AlertDialog.Builder(a).setTitle("Zebra ZQ320 yazıcıyı seç")
          .setItems(labels, (d, i) -> sendZebra(a, printers.get(i), r))
          .setNegativeButton("Vazgeç", null).show();
    } catch (Exception e) {
      // Any failure while querying the adapter, including a SecurityException from a revoked
      // permission, ends here as a message instead of an uncaught exception.
      notice(a, "Yazıcı listesi alınamadı. Bluetooth izinlerini kontrol et.");
    }
  }

  @SuppressLint("MissingPermission")
  private static void sendZebra(Activity a, BluetoothDevice printer, JSONObject r) {
    // One job owns the Zebra at a time; further submissions are ignored
    // until it finishes. A watchdog closes the socket after two minutes.
    if (!sending.compareAndSet(false, true)) return;
    ProgressDialog progress = new ProgressDialog(a);
    progress.setMessage("Zebra'ya fiş gönderiliyor…");
    // Not cancelable, so the user cannot leave the dialog while the job runs; only the worker's
    // final UI post dismisses it.
    progress.setCancelable(false);
    progress.show();
    new Thread(() -> {
      BluetoothSocket socket = null;
      // A daemon timer, so a pending watchdog never keeps the process alive; it is cancelled in
      // finally however the job ends.
      Timer watchdog = new Timer(true);
      boolean printedData = false;
      String result;
      try {
        // Rendering happens before connecting, so a rendering failure is reported as no response,
        // with nothing sent.
        byte[] data = zebraData(r);
        // Standard Serial Port Profile UUID.
        UUID serialPort = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
        socket = printer.createRfcommSocketToServiceRecord(serialPort);
        // An effectively final copy for the timer task, because socket is reassigned.
        BluetoothSocket active = socket;
        // Closing the socket from the timer thread makes a connect, write or read that is still
        // blocked after 120 s throw, so the job always reaches finally and releases the flag.
        watchdog.schedule(new TimerTask() {
          @Override public void run() { try { active.close(); } catch (Exception ignored) {} }
        }, 120_000);
        socket.connect();
        OutputStream out = socket.getOutputStream();
        InputStream in = socket.getInputStream();
        // Handshake before any receipt bytes: a valid id must be read within 10 s.
        ZebraReceiptChannel.ready(in, out);
        // Set after the handshake and before the first data write. A later failure is therefore
        // reported as a possibly partial print, and an earlier one as the printer not responding.
        printedData = true;
        ZebraReceiptChannel.send(in, out, data);
        // A short pause after the confirmed reply, before the socket is closed in finally.
        Thread.sleep(300);
        result = "Fiş Zebra'ya gönderildi. Kağıt çıktısını kontrol et. Bu işlem stoktan yeniden düşmez.";
      } catch (Exception e) {
        result = printedData
            ? "Gönderim tamamlanamadı. Fişin bir bölümü basılmış olabilir; tekrar basmadan kağıdı kontrol et. Stok kaydı değişmedi."
            : "Zebra yanıt vermedi. Yazıcıyı kapatıp aç, Bluetooth eşleşmesini kontrol et ve tekrar dene. Fiş kaydı korunuyor.";
      } finally {
        watchdog.cancel();
        if (socket != null) try { socket.close(); } catch (Exception ignored) {}
        // Cleared only after the socket is closed, so a new job cannot open a second connection
        // while this one is still tearing down.
        sending.set(false);
      }
      final String shown = result;
      // If the activity is finishing or destroyed (as on rotation), neither the dismiss nor the notice runs.
      a.runOnUiThread(() -> { if (!a.isFinishing() && !a.isDestroyed()) { progress.dismiss(); notice(a, shown); } });
    }, "lorvena-zebra-receipt").start();
  }
  static String kg(long g) {
    // Grams to kilograms with three decimals in Turkish formatting: 1234567 g gives "1.234,567".
    return String.format(new Locale("tr", "TR"), "%,.3f", g / 1000d);
  }
  /**
   * Parses an ISO date-time with offset and shows it in Istanbul local time as day.month.year
   * hours:minutes:seconds; a value that cannot be parsed is returned unchanged.
   */
  static String date(String value) {
    try {
      Instant instant = OffsetDateTime.parse(value).toInstant();
      return java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")
          .withZone(java.time.ZoneId.of("Europe/Istanbul")).format(instant);
    } catch (Exception error) {
      return value;
    }
  }
  /**
   * Breaks at the last space at or before width. If there is no such space (lastIndexOf gives -1),
   * or it lies below width/3, the line is cut hard at width. With width 44: a space at 40 gives a
   * 40-character line, while a lone space at 10 is below 14, so 44 characters are cut. Null or
   * blank text adds one empty row.
   */
  static void wrap(List<String> rows, String text, int width) {
    // Line breaks and tabs collapse to one space, so each row is a single printed line.
    String clean = (text == null ? "" : text).replaceAll("[\\r\\n\\t]+", " ").trim();
    if (clean.isEmpty()) { rows.add(""); return; }
    while (clean.length() > width) {
      int cut = clean.lastIndexOf(' ', width);
      if (cut < width / 3) cut = width;
      rows.add(clean.substring(0, cut));
      clean = clean.substring(cut).trim();
    }
    rows.add(clean);
  }
  /**
   * The text of every designed row, including rows that drawRows draws as a rule or leaves blank.
   */
  static List<String> lines(JSONObject r) {
    List<String> rows = new ArrayList<>();
    for (ReceiptDesign.Row row : ReceiptDesign.rows(r)) rows.add(row.text);
    return rows;
  }
  static String content(JSONObject r) { StringBuilder b = new StringBuilder();
    for (String line : lines(r)) b.append(line).append('\n');
    return b.toString(); }

  /**
   * Paints rows top-down from y = 0. Each row advances y by its height whatever its style, so the
   * canvas needs the rows' total height.
   */
  static void drawRows(android.graphics.Canvas canvas, List<ReceiptDesign.Row> rows) {
    canvas.drawColor(android.graphics.Color.WHITE);
    // Text keeps a 24-unit left margin and a right edge at 552, which leaves 528 units per line.
    final int left = 24, textRight = 552;
    final android.graphics.Paint ink = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    ink.setColor(android.graphics.Color.BLACK);
    float y = 0f;
    for (ReceiptDesign.Row row : rows) {
      // A RULE row becomes a 2-unit rule 10 units below the row top; a SPACE row draws nothing but
      // still takes up its height.
      if (row.style == ReceiptDesign.RULE) {
        ink.setStrokeWidth(2f);
        canvas.drawLine(left, y + 10f, textRight, y + 10f, ink);
      } else if (row.style != ReceiptDesign.SPACE) {
        ink.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.MONOSPACE,
            row.bold() ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL));
        ink.setTextSize(row.size());
        // The text shrinks in 0.5 steps until it fits 528 units, but never below size 12.
        while (ink.measureText(row.text) > textRight - left && ink.getTextSize() > 12f)
          ink.setTextSize(ink.getTextSize() - 0.5f);
        // Centering uses the full 576 width, not the margins.
        float x = row.center ? (576 - ink.measureText(row.text)) / 2f : left;
        android.graphics.Paint.FontMetrics metrics = ink.getFontMetrics();
        // Centres the glyph box vertically in the row. Ascent is negative, so with height 40,
        // ascent -20 and descent 5 the baseline is y + 27.5.
        float baseline = y + (row.height() - (metrics.descent + metrics.ascent)) / 2f;
        canvas.drawText(row.text, x, baseline, ink);
      }
      y += row.height();
    }
  }

  static byte[] zebraData(JSONObject r) throws java.io.IOException {
    List<ReceiptDesign.Row> rows = ReceiptDesign.rows(r);
    java.io.ByteArrayOutputStream commands = new java.io.ByteArrayOutputStream();
    int index = 0;
    while (index < rows.size()) {
      int start = index, imageHeight = 0;
      // Packs whole rows greedily until the next row would pass 320. For example, 20 rows of
      // height 40 give bands of 8, 8 and 4 rows.
      while (index < rows.size() && imageHeight + rows.get(index).height() <= 320) {
        imageHeight += rows.get(index).height();
        index++;
      }
      // One extra pixel row below the band.
      imageHeight++;
      // Pixels are read back as ARGB ints, row by row, 576 per line.
      int[] pixels = new int[imageHeight * 576];
      android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(576, imageHeight,
          android.graphics.Bitmap.Config.ARGB_8888);
      // The bitmap is recycled even if drawing or encoding throws.
      try {
        drawRows(new android.graphics.Canvas(image), rows.subList(start, index));
        image.getPixels(pixels, 0, 576, 0, 0, 576, imageHeight);
        // The last argument is true only for the final band.
        commands.write(CpclReceipt.page(576, imageHeight, pixels, index == rows.size()));
      } finally { image.recycle(); }
    }
    return commands.toByteArray();
  }

  static void printPdf(Activity a, JSONObject r) {
    // The paper is 72 mm wide: 576 dots on the printer, 204 points on the
    // PDF page, so Android keeps that physical size.
    List<ReceiptDesign.Row> rows = ReceiptDesign.rows(r);
    final int pageWidth = 204;
    // The total row height plus one, scaled from 576 units to 204 points and rounded up: a height
    // of 1151 gives ceil(1152 × 204 / 576) = 408 points.
    int pageHeight = (int) Math.ceil((ReceiptDesign.height(rows) + 1) * pageWidth / 576.0);
    PrintManager manager = (PrintManager) a.getSystemService(Context.PRINT_SERVICE);
    // Media sizes are in thousandths of an inch and a point is 1/72 inch, so a 408-point height
    // becomes ceil(408000 / 72) = 5667.
    PrintAttributes attributes = new PrintAttributes.Builder()
        .setMediaSize(new PrintAttributes.MediaSize("BRIVEBEX_RECEIPT",
            "Lorvena 72 mm fiş", 2840, (int) Math.ceil(pageHeight * 1000d / 72d)))
        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
        .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).build();
    // The job name falls back to a fixed title when the receipt has no number.
    manager.print(r.optString("number", "Sevkiyat fişi"), new PrintDocumentAdapter() {
      public void onLayout(PrintAttributes old, PrintAttributes current, android.os.CancellationSignal cancel,
          LayoutResultCallback cb, android.os.Bundle meta) {
        if (cancel.isCanceled()) cb.onLayoutCancelled();
        else cb.onLayoutFinished(new PrintDocumentInfo.Builder(r.optString("number") + ".pdf")
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
      }
      public void onWrite(PageRange[] pages, ParcelFileDescriptor fd, android.os.CancellationSignal cancel,
          WriteResultCallback cb) {
        boolean requested = false;
        // Page 0 is written only if some requested range covers it; otherwise an empty page set is
        // reported.
        for (PageRange range : pages) requested |= range.getStart() <= 0 && range.getEnd() >= 0;
        if (!requested) { cb.onWriteFinished(new PageRange[0]); return; }
        if (cancel.isCanceled()) { cb.onWriteCancelled(); return; }
        android.graphics.pdf.PdfDocument document = new android.graphics.pdf.PdfDocument();
        try (java.io.FileOutputStream output = new java.io.FileOutputStream(fd.getFileDescriptor())) {
          android.graphics.pdf.PdfDocument.PageInfo info = new android.graphics.pdf.PdfDocument.PageInfo
              .Builder(pageWidth, pageHeight, 1).create();
          android.graphics.pdf.PdfDocument.Page page = document.startPage(info);
          android.graphics.Canvas canvas = page.getCanvas();
          // Scales the 576-unit drawing to fill the 204-point page width.
          float scale = pageWidth / 576f;
          canvas.scale(scale, scale);
          drawRows(canvas, rows);
          document.finishPage(page);
          document.writeTo(output);
          cb.onWriteFinished(new PageRange[]{new PageRange(0, 0)});
        } catch (Exception error) {
          // Any failure, including the write to the framework's descriptor, is reported as a
          // failed write carrying the exception message.
          cb.onWriteFailed("Fiş hazırlanamadı: " + error.getMessage());
        } finally { document.close(); }
      }
    }, attributes);
  }
}
