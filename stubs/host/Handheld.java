/*
 * The handheld and its user, for the README's start command (not a test: `mvn -B test` leaves it
 * out). It starts MainActivity under Robolectric with the stand-ins of stubs/, pairs the stand-in
 * Zebra printer and a phone, types each -Dscan=barcode[:grams] into the fields and taps the add
 * button; with -Dprint=zebra|pdf it closes the slip, picks that print choice, grants
 * BLUETOOTH_CONNECT as the system dialog would, picks the printer and waits for the job to end.
 * It prints each message and dialog that the app shows, then the screen's text, and writes the
 * screen as target/handheld/screen.png.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivebex.terminal.MainActivity;
import com.brivebex.terminal.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Handheld {
  private int toasts, dialogs;

  @Test public void run() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    BluetoothAdapter adapter = a.getSystemService(BluetoothManager.class).getAdapter();
    BluetoothDevice zebra = ShadowBluetoothDevice.newInstance("AC:3F:A4:12:34:56"), phone = ShadowBluetoothDevice.newInstance("5C:F9:38:AA:BB:CC");
    shadowOf(zebra).setName("Zebra ZQ320"); shadowOf(phone).setName("Telefon");
    shadowOf(adapter).setEnabled(true); shadowOf(adapter).setBondedDevices(Set.of(zebra, phone));
    for (String scan : System.getProperty("scan", "").split(",")) {
      if (scan.isBlank()) continue;
      String[] parts = scan.trim().split(":", 2);
      System.out.println("> okut " + scan.trim());
      ((EditText) a.findViewById(R.id.barcode)).setText(parts[0]);
      ((EditText) a.findViewById(R.id.grams)).setText(parts.length > 1 ? parts[1] : "");
      a.findViewById(R.id.add).performClick(); shown();
    }
    String print = System.getProperty("print");
    if (print != null) {
      System.out.println("> fişi kapat");
      a.findViewById(R.id.slip).performClick(); shown();
      AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
      if (choice != null && choice.isShowing()) {
        System.out.println("> seç " + print);
        shadowOf(choice).clickOnItem(print.equals("zebra") ? 0 : 1); shown();
        if (print.equals("zebra") && shadowOf(a).getLastRequestedPermission() != null) {
          System.out.println("> izin ver");
          shadowOf(a.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
          a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
              new String[]{Manifest.permission.BLUETOOTH_CONNECT}, new int[]{PackageManager.PERMISSION_GRANTED});
          shown();
          AlertDialog list = ShadowAlertDialog.getLatestAlertDialog(); CharSequence[] items = shadowOf(list).getItems();
          for (int i = 0; items != null && i < items.length; i++) if (items[i].toString().startsWith("Zebra")) {
            System.out.println("> yazıcı " + items[i]); shadowOf(list).clickOnItem(i); shown();
            // The job is over when the notice after the progress dialog shows.
            for (long end = System.currentTimeMillis() + 150_000; dialogs == ShadowDialog.getShownDialogs().size() && System.currentTimeMillis() < end; Thread.sleep(50))
              shadowOf(Looper.getMainLooper()).idle();
            shown();
            if (ZebraPrinter.png != null) System.out.println("Zebra çıktısı: " + ZebraPrinter.png);
          }
        }
        if (PrintSpooler.result != null) System.out.println("Yazdırma işi: " + PrintSpooler.result + (PrintSpooler.pdf != null ? ", " + PrintSpooler.pdf : ""));
      }
    }
    System.out.println("Okutulan koliler:"); rows(a.findViewById(R.id.scans));
    System.out.println("Son işler:"); rows(a.findViewById(R.id.recent));
    System.out.println(((TextView) a.findViewById(R.id.pending)).getText());
    View screen = a.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    File file = new File("target/handheld/screen.png"); file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println("Ekran: " + file);
  }

  /** Prints the toasts and dialogs shown since the last call. */
  private void shown() {
    shadowOf(Looper.getMainLooper()).idle();
    if (toasts < ShadowToast.shownToastCount()) { toasts = ShadowToast.shownToastCount(); System.out.println("[mesaj] " + ShadowToast.getTextOfLatestToast()); }
    List<Dialog> d = ShadowDialog.getShownDialogs();
    for (; dialogs < d.size(); dialogs++) {
      ShadowAlertDialog s = Shadow.extract(d.get(dialogs));
      StringBuilder b = new StringBuilder("[pencere]");
      if (s.getTitle() != null && s.getTitle().length() > 0) b.append(' ').append(s.getTitle()).append(':');
      if (s.getMessage() != null && s.getMessage().length() > 0) b.append(' ').append(s.getMessage());
      if (((AlertDialog) d.get(dialogs)).getListView() != null) for (CharSequence item : s.getItems()) b.append("\n  - ").append(item);
      System.out.println(b);
    }
  }

  private static void rows(ListView list) {
    ListAdapter adapter = list.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) System.out.println("  " + adapter.getItem(i));
  }
}
