/*
 * Runs ReceiptPrinter's two print choices from a closed slip and checks what comes out. Item 1
 * sends a PDF through the print system, and host.PrintSpooler keeps its result and bytes. Item 0
 * asks for BLUETOOTH_CONNECT, lists the paired printers, connects and sends bands that
 * host.ZebraPrinter collects as images. Robolectric shadows supply the adapter, the paired devices
 * and a socket whose connect can be held. Notices come from a worker thread, so the tests pump the
 * main looper until the expected text shows.
 */
package com.brivebex.terminal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.util.Set;
import java.util.UUID;

import host.PrintSpooler;
import host.ZebraPrinter;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ReceiptPrinterTest {
  /** The serial port service that ReceiptPrinter connects to; a socket made here is the one its job gets. */
  static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
  static AlertDialog latest() { return ShadowAlertDialog.getLatestAlertDialog(); }
  /**
   * A pixel counts as dark when its blue byte is under 128.
   */
  static boolean dark(BufferedImage image) {
    for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) if ((image.getRGB(x, y) & 0xFF) < 128) return true;
    return false;
  }
  /** Runs the main looper until a notice with the given text shows, as the app's worker thread posts it. */
  static void awaitNotice(String text) throws InterruptedException {
    // Polls for up to 60 seconds, idling the main looper every 20 ms so posted notices are shown.
    // On timeout, the failure names the last message seen.
    for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (latest() != null && latest().isShowing() && text.equals(String.valueOf(shadowOf(latest()).getMessage()))) return;
    }
    fail("no notice: " + text + "; last: " + shadowOf(latest()).getMessage());
  }
  static BluetoothAdapter adapter(MainActivity a, boolean on, BluetoothDevice... paired) {
    BluetoothAdapter adapter = a.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(on); shadowOf(adapter).setBondedDevices(Set.of(paired));
    return adapter;
  }
  static BluetoothDevice device(String address, String name, int deviceClass) {
    BluetoothDevice d = ShadowBluetoothDevice.newInstance(address); shadowOf(d).setName(name);
    // BluetoothClass is built by reflection from the raw int.
    shadowOf(d).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, deviceClass)));
    return d;
  }

  @Test public void thePdfChoiceWritesAOnePageSlip204PointsWide() throws Exception {
    MainActivity a = MainActivityTest.start(); MainActivityTest.slip(a);
    JSONObject record = new Store(a).recent().getJSONObject(0);
    shadowOf(latest()).clickOnItem(1);
    assertEquals("finished", PrintSpooler.result);
    try (PDDocument pdf = Loader.loadPDF(PrintSpooler.pdf)) {
      assertEquals(1, pdf.getNumberOfPages());
      assertEquals(204, pdf.getPage(0).getMediaBox().getWidth(), 0);
      // The page height is the design height plus one, scaled by 204/576 and rounded up. A design
      // 1000 high would give ceil(1001 × 204 / 576) = 355 points.
      assertEquals(Math.ceil((ReceiptDesign.height(ReceiptDesign.rows(record)) + 1) * 204 / 576.0), pdf.getPage(0).getMediaBox().getHeight(), 0);
      assertTrue(dark(new PDFRenderer(pdf).renderImage(0)));
    }
  }

  @Test public void aPairedZebraPrintsEveryBandOnceBluetoothConnectIsGranted() throws Exception {
    MainActivity a = MainActivityTest.start();
    // Only this device appears in the printer list later; the second paired device is left out.
    BluetoothDevice printer = device("AC:3F:A4:00:00:01", "Zebra ZQ320", 0x1F00);
    adapter(a, true, printer, device("10:20:30:40:50:60", "Telefon", 0x020C));
    MainActivityTest.slip(a);
    JSONObject record = new Store(a).recent().getJSONObject(0);
    shadowOf(latest()).clickOnItem(0);
    // Picking item 0 first asks for BLUETOOTH_CONNECT under ReceiptPrinter's request code. The
    // printer list appears only after the granted result reaches onRequestPermissionsResult.
    assertEquals(ReceiptPrinter.PERMISSION_REQUEST, shadowOf(a).getLastRequestedPermission().requestCode);
    assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
    shadowOf(a.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    a.onRequestPermissionsResult(ReceiptPrinter.PERMISSION_REQUEST, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, new int[]{PackageManager.PERMISSION_GRANTED});
    assertArrayEquals(new CharSequence[]{"Zebra ZQ320 · AC:3F:A4:00:00:01"}, shadowOf(latest()).getItems());
    // While the job waits on its connect, a second one is refused.
    BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(SERIAL_PORT);
    // Holding connect keeps the first job running after the printer is picked.
    shadowOf(socket).blockConnect();
    shadowOf(latest()).clickOnItem(0);
    // A second print started now ends in the busy notice instead of a second connect.
    ReceiptPrinter.print(a, record); shadowOf(latest()).clickOnItem(0);
    awaitNotice("Bir fiş gönderiliyor. Tamamlanmasını bekle.");
    shadowOf(socket).unblockConnect();
    awaitNotice("Fiş Zebra'ya gönderildi. Kağıt çıktısını kontrol et. Bu işlem stoktan yeniden düşmez.");
    // Each band in zebraData's output ends with a PRINT line, so splitting on it counts the bands.
    // Each band must reach the printer exactly once.
    int bands = new String(ReceiptPrinter.zebraData(record), "ISO-8859-1").split("\r\nPRINT\r\n").length;
    assertEquals(bands, ZebraPrinter.printed.size());
    assertTrue(ZebraPrinter.printed.stream().anyMatch(ReceiptPrinterTest::dark));
  }

  @Test public void zebraErrorPathsEndInANotice() throws Exception {
    MainActivity a = MainActivityTest.start(); MainActivityTest.slip(a);
    JSONObject record = new Store(a).recent().getJSONObject(0);
    shadowOf(latest()).clickOnItem(0);
    a.onRequestPermissionsResult(ReceiptPrinter.PERMISSION_REQUEST, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, new int[]{PackageManager.PERMISSION_DENIED});
    awaitNotice("Zebra bağlantısı için Yakındaki cihazlar izni gerekli. Fiş kaydı korunuyor.");
    shadowOf(a.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothDevice printer = device("AC:3F:A4:00:00:01", "Yazıcı", 0x0680);
    // With the adapter off, one click on the choice reaches the Bluetooth-off notice.
    adapter(a, false, printer);
    ReceiptPrinter.print(a, record); shadowOf(latest()).clickOnItem(0);
    awaitNotice("Bluetooth kapalı. Terminalin Bluetooth ayarlarından açıp Zebra yazıcıyı eşleştir, sonra tekrar dene.");
    // With the adapter on and only the phone paired, the no-printer notice shows.
    adapter(a, true, device("10:20:30:40:50:60", "Telefon", 0x020C));
    ReceiptPrinter.print(a, record); shadowOf(latest()).clickOnItem(0);
    awaitNotice("Eşleştirilmiş yazıcı bulunamadı. Terminalin Bluetooth ayarlarında Zebra ZQ320'yi eşleştir. Telefon veya okuyucu seçme.");
    // An imaging-class device that never answers: its socket fails to connect.
    adapter(a, true, printer);
    printer.createRfcommSocketToServiceRecord(SERIAL_PORT).close();
    // Opens the choice, picks item 0, then picks the printer from the list. The failed connect
    // gives the no-response notice.
    ReceiptPrinter.print(a, record); shadowOf(latest()).clickOnItem(0); shadowOf(latest()).clickOnItem(0);
    awaitNotice("Zebra yanıt vermedi. Yazıcıyı kapatıp aç, Bluetooth eşleşmesini kontrol et ve tekrar dene. Fiş kaydı korunuyor.");
  }

  @Test public void aJobThatEndsAfterRotationShowsNothingOnTheDestroyedScreen() throws Exception {
    ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity a = screen.get();
    // Granting up front skips the permission request, so item 0 opens the printer list directly.
    shadowOf(a.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothDevice printer = device("AC:3F:A4:00:00:01", "Zebra ZQ320", 0x1F00);
    adapter(a, true, printer);
    MainActivityTest.slip(a); shadowOf(latest()).clickOnItem(0);
    BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(SERIAL_PORT);
    shadowOf(socket).blockConnect();
    shadowOf(latest()).clickOnItem(0);
    android.app.Dialog progress = ShadowDialog.getLatestDialog();
    // recreate destroys this activity and makes a new one while the job is still held in connect.
    screen.recreate();
    shadowOf(socket).unblockConnect();
    // Joins the receipt worker thread by its name, so its result is posted before the looper runs.
    for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("lorvena-zebra-receipt")) t.join();
    shadowOf(Looper.getMainLooper()).idle();
    // No dialog appeared after the progress one, so the ended job showed nothing on the destroyed
    // activity.
    assertSame(progress, ShadowDialog.getLatestDialog());
  }
}
