/*
 * Stand-in for Android's PDF renderer behind PdfDocument, which Robolectric lacks (a new document
 * is closed at once there). Each page's canvas draws into a bitmap at four times the page's size
 * in points, and writeTo hands the finished pages to PDFBox, one PDF page each at the page's size.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class PdfRenderer {
  private static final int SCALE = 4;
  private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
  private final List<Bitmap> bitmaps = new ArrayList<>();
  private Bitmap drawing;

  @Implementation protected void __constructor__() {}

  @Implementation
  protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
    // Pages are drawn into bitmaps at four times their point size, unlike Android, which records
    // vector drawing; a page started before the last is finished is lost here, where Android
    // throws.
    drawing = Bitmap.createBitmap(info.getPageWidth() * SCALE, info.getPageHeight() * SCALE, Bitmap.Config.ARGB_8888);
    drawing.eraseColor(0xFFFFFFFF);
    Canvas canvas = new Canvas(drawing);
    canvas.scale(SCALE, SCALE);
    return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
        ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
  }

  @Implementation
  protected void finishPage(PdfDocument.Page page) { infos.add(page.getInfo()); bitmaps.add(drawing); drawing = null; }

  @Implementation
  protected void writeTo(OutputStream out) throws IOException {
    try (PDDocument document = new PDDocument()) {
      for (int i = 0; i < infos.size(); i++) {
        PdfDocument.PageInfo info = infos.get(i); Bitmap bitmap = bitmaps.get(i);
        int w = bitmap.getWidth(), h = bitmap.getHeight(); int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, argb, 0, w);
        PDPage page = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
        document.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(document, page)) {
          content.drawImage(LosslessFactory.createFromImage(document, image), 0, 0, info.getPageWidth(), info.getPageHeight());
        }
      }
      document.save(out);
    }
  }

  /**
   * Close does nothing here, unlike Android, where later calls then throw.
   */
  @Implementation protected void close() {}
}
