/*
 * Stand-in for Android's print spooler, which Robolectric lacks (PrintManager.print returns null
 * there and never calls the adapter). It does the spooler's part with the app's own adapter:
 * onStart, onLayout with the given attributes, onWrite of all pages into target/print/<job>.pdf,
 * then onFinish, and keeps that file and the result for whoever started the job.
 */
package host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class PrintSpooler {
  /** The last job's PDF, and its result: finished, failed: message, or cancelled. */
  public static volatile File pdf;
  public static volatile String result;

  @Implementation
  protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
    CancellationSignal cancel = new CancellationSignal();
    pdf = null; result = null;
    adapter.onStart();
    adapter.onLayout(null, attributes, cancel, new PrintDocumentAdapter.LayoutResultCallback() {
      @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { write(name, adapter, cancel); }
      @Override public void onLayoutFailed(CharSequence error) { end(adapter, "failed: " + error); }
      @Override public void onLayoutCancelled() { end(adapter, "cancelled"); }
    }, new Bundle());
    return null;
  }

  private static void write(String name, PrintDocumentAdapter adapter, CancellationSignal cancel) {
    File file = new File("target/print", name + ".pdf");
    file.getParentFile().mkdirs();
    try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
        | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
      adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, cancel, new PrintDocumentAdapter.WriteResultCallback() {
        @Override public void onWriteFinished(PageRange[] pages) { pdf = file; end(adapter, pages.length > 0 ? "finished" : "failed: no pages"); }
        @Override public void onWriteFailed(CharSequence error) { end(adapter, "failed: " + error); }
        @Override public void onWriteCancelled() { end(adapter, "cancelled"); }
      });
    } catch (Exception e) {
      if (result == null) end(adapter, "failed: " + e.getMessage());
    }
  }

  private static void end(PrintDocumentAdapter adapter, String outcome) { result = outcome; adapter.onFinish(); }
}
