/*
 * Packs an ARGB raster into a single CPCL page job: a text header, then one bit per dot with the
 * leftmost pixel in the high bit, then the feed and print commands.
 */
package com.brivebex.terminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class CpclReceipt {
    static byte[] page(int widthDots, int heightDots, int[] argb) throws IOException { return page(widthDots, heightDots, argb, true); }
    static byte[] page(int widthDots, int heightDots, int[] argb, boolean feed) throws IOException {
        // The width must be a whole number of bytes of dots, at most 576, the height at most 2000,
        // and the pixel array must match width times height exactly.
        if (widthDots <= 0 || widthDots > 576 || widthDots % 8 != 0 || heightDots <= 0 || heightDots > 2000 || argb.length != widthDots * heightDots) throw new IllegalArgumentException("Invalid receipt raster");
        int bytesPerRow = widthDots / 8; ByteArrayOutputStream out = new ByteArrayOutputStream(bytesPerRow * heightDots + 100);
        // CG takes the row width in bytes, then the height. An opaque pure red pixel has luma 76
        // and prints, while a fully transparent pixel blends to 255 and stays blank.
        out.write(("! 0 200 200 " + heightDots + " 1\r\nIN-DOTS\r\nJOURNAL\r\nPAGE-WIDTH " + widthDots + "\r\nCG " + bytesPerRow + " " + heightDots + " 0 1 ").getBytes(StandardCharsets.US_ASCII));
        // Luminance blended over a white background; darker than the threshold prints a dot
        for (int y = 0; y < heightDots; y++) for (int x = 0; x < widthDots; x += 8) { int bits = 0; for (int b = 0; b < 8; b++) { int c = argb[y * widthDots + x + b]; int alpha = c >>> 24; int luma = ((c >> 16 & 255) * 299 + (c >> 8 & 255) * 587 + (c & 255) * 114) / 1000; luma = (luma * alpha + 255 * (255 - alpha)) / 255; if (luma < 160) bits |= 0x80 >> b; } out.write(bits); }
        // With feed false the page ends with no extra paper advance.
        out.write(("\r\nPOSTFEED " + (feed ? 120 : 0) + "\r\nPRINT\r\n").getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }
}
