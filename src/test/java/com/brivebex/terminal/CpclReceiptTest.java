/*
 * Checks the CPCL page that CpclReceipt.page builds from ARGB pixels: the fixed header, the bit
 * packing of a 16-dot row, the closing feed and the page sizes it accepts.
 */
package com.brivebex.terminal;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CpclReceiptTest {
  static final String HEADER = "! 0 200 200 1 1\r\nIN-DOTS\r\nJOURNAL\r\nPAGE-WIDTH 16\r\nCG 2 1 0 1 ";
  /**
   * A row 16 dots wide and 1 high packs into the 2 bytes right after the header.
   */
  static byte[] raster(int... argb) throws Exception {
    byte[] page = CpclReceipt.page(16, 1, argb);
    assertTrue(new String(page, StandardCharsets.ISO_8859_1).startsWith(HEADER));
    return Arrays.copyOfRange(page, HEADER.length(), HEADER.length() + 2);
  }
  static int[] white(int index, int color) { int[] p = new int[16]; Arrays.fill(p, 0xFFFFFFFF); p[index] = color; return p; }

  @Test public void packsTheLeftmostDotInTheHighBitBelowTheLumaThreshold() throws Exception {
    assertArrayEquals(new byte[]{(byte) 0x80, 0}, raster(white(0, 0xFF000000)));
    // Dot 9 is the second bit from the left of byte 1, hence 0x40.
    assertArrayEquals(new byte[]{0, 0x40}, raster(white(9, 0xFF000000)));
    assertArrayEquals(new byte[]{0x01, 0}, raster(white(7, 0xFF9F9F9F)));
    // Gray 0x9F in each channel prints and 0xA0 does not, so the cutoff lies between them. Pure
    // red prints, and a fully transparent pixel does not.
    assertArrayEquals(new byte[]{0, 0}, raster(white(7, 0xFFA0A0A0)));
    assertArrayEquals(new byte[]{0x20, 0}, raster(white(2, 0xFFFF0000)));
    assertArrayEquals(new byte[]{0, 0}, raster(white(2, 0x00000000)));
  }

  @Test public void endsWithAFeedOnlyWhenAsked() throws Exception {
    int[] p = white(0, 0xFFFFFFFF);
    assertTrue(new String(CpclReceipt.page(16, 1, p), StandardCharsets.ISO_8859_1).endsWith("\r\nPOSTFEED 120\r\nPRINT\r\n"));
    assertTrue(new String(CpclReceipt.page(16, 1, p, false), StandardCharsets.ISO_8859_1).endsWith("\r\nPOSTFEED 0\r\nPRINT\r\n"));
  }

  @Test public void refusesEachWrongSize() throws Exception {
    // Widths 0, 12 and 584 and heights 0 and 2001 are refused, as is a pixel array of the wrong
    // length. 576 by 2000 is accepted.
    int[][] sizes = {{0, 1}, {12, 1}, {584, 1}, {16, 0}, {16, 2001}};
    for (int[] s : sizes) assertThrows(IllegalArgumentException.class, () -> CpclReceipt.page(s[0], s[1], new int[Math.max(0, s[0] * s[1])]));
    assertThrows(IllegalArgumentException.class, () -> CpclReceipt.page(16, 2, new int[16]));
    CpclReceipt.page(576, 2000, new int[576 * 2000]);
  }
}
