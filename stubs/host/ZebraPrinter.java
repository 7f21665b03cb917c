/*
 * Stand-in for a Zebra printer on the far end of a Bluetooth socket, built on Robolectric's
 * ShadowBluetoothSocket. When the app connects, a printer thread reads what the app writes,
 * answers each `! U1 getvar "device.unique_id"` line with a quoted id, and decodes each CPCL page
 * (`! 0 200 200 H 1` ... `CG w h x y` + raster ... `PRINT`) into the dots it would print. It lives
 * until the socket closes (the app's reads fail once it ends); then the connection's pages are
 * kept in printed and written, stacked, as target/zebra/slip-N.png.
 */
package host;

import android.bluetooth.BluetoothSocket;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class ZebraPrinter extends ShadowBluetoothSocket {
  /** The pages of the last closed connection, and the PNG they were written to. */
  public static volatile List<BufferedImage> printed = new ArrayList<>();
  public static volatile File png;
  private static int jobs;
  private final List<BufferedImage> pages = new ArrayList<>();
  private volatile boolean closed;
  private Thread printer;

  @Implementation @Override
  protected void connect() throws IOException {
    super.connect();
    printer = new Thread(this::run, "zebra-printer");
    printer.start();
  }

  @Implementation @Override
  protected void close() throws IOException {
    super.close();
    closed = true;
    if (printer != null) try { printer.join(10_000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
  }

  private int next(InputStream in) throws IOException, InterruptedException {
    while (in.available() == 0) { if (closed) throw new EOFException(); Thread.sleep(2); }
    return in.read();
  }

  private void run() {
    InputStream in = getOutputStreamSink();
    StringBuilder line = new StringBuilder();
    BufferedImage page = null; int width = 576, height = 0;
    try {
      while (true) {
        char c = (char) next(in);
        if (c == '\n') {
          String[] words = line.toString().trim().split(" ");
          line.setLength(0);
          if (words[0].equals("!") && words.length > 2 && words[1].equals("U1") && words[2].equals("getvar")) {
            getInputStreamFeeder().write("\"XXZH-STANDIN-01\"\r\n".getBytes(StandardCharsets.US_ASCII));
            getInputStreamFeeder().flush();
          } else if (words[0].equals("!") && words.length == 6) { height = Integer.parseInt(words[4]); page = null;
          } else if (words[0].equals("PAGE-WIDTH")) { width = Integer.parseInt(words[1]);
          } else if (words[0].equals("PRINT")) { pages.add(page != null ? page : blank(width, height)); page = null; }
        } else if (c == ' ' && line.indexOf("CG ") == 0 && line.chars().filter(ch -> ch == ' ').count() == 4) {
          // CG bytes-per-row rows x y, one space, then the raster: one bit a dot, leftmost high.
          String[] words = line.toString().split(" ");
          line.setLength(0);
          int rowBytes = Integer.parseInt(words[1]), rows = Integer.parseInt(words[2]);
          int x0 = Integer.parseInt(words[3]), y0 = Integer.parseInt(words[4]);
          if (page == null) page = blank(width, height);
          for (int y = 0; y < rows; y++) for (int b = 0; b < rowBytes; b++) {
            int bits = next(in);
            for (int bit = 0; bit < 8; bit++) {
              int x = x0 + b * 8 + bit, py = y0 + y;
              if ((bits & 0x80 >> bit) != 0 && x < page.getWidth() && py < page.getHeight()) page.setRGB(x, py, 0xFF000000);
            }
          }
        } else if (c != '\r') line.append(c);
      }
    } catch (Exception end) {
      // The socket closed: what was printed on this connection is kept.
    }
    if (pages.isEmpty()) return;
    int h = 0; for (BufferedImage p : pages) h += p.getHeight();
    BufferedImage slip = new BufferedImage(width, Math.max(1, h), BufferedImage.TYPE_INT_RGB);
    Graphics g = slip.getGraphics(); int y = 0; for (BufferedImage p : pages) { g.drawImage(p, 0, y, null); y += p.getHeight(); }
    try {
      File file = new File("target/zebra", "slip-" + (++jobs) + ".png");
      file.getParentFile().mkdirs();
      ImageIO.write(slip, "png", file);
      png = file;
    } catch (IOException e) { throw new RuntimeException(e); }
    printed = pages;
  }

  private static BufferedImage blank(int width, int height) {
    BufferedImage page = new BufferedImage(width, Math.max(1, height), BufferedImage.TYPE_INT_RGB);
    Graphics g = page.getGraphics(); g.setColor(Color.WHITE); g.fillRect(0, 0, width, page.getHeight());
    return page;
  }
}
