/*
 * Checks the text rows ReceiptDesign lays out for a slip record: how text wraps per style, how
 * item lines fit their columns or fall back to a stacked form, the banners for reversed and
 * manual-kg slips, the receiver name under the signatures, and the total height. The helpers
 * reduce rows to their text, and slip builds a one-line record to vary.
 */
package com.brivebex.terminal;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ReceiptDesignTest {
  static List<String> texts(List<ReceiptDesign.Row> rows) { List<String> out = new ArrayList<>(); for (ReceiptDesign.Row r : rows) out.add(r.text); return out; }
  static List<String> add(String text, int style) { List<ReceiptDesign.Row> rows = new ArrayList<>(); ReceiptDesign.add(rows, text, style, false); return texts(rows); }
  static JSONObject slip(JSONObject line) throws Exception {
    return new JSONObject().put("number", "7").put("lines", new JSONArray().put(line)).put("quantity", 1).put("grams", 750);
  }

  @Test public void wrapsAtTheLastSpaceUnlessItLiesBeforeAThirdOfTheWidth() {
    String a30 = "a".repeat(30), b20 = "b".repeat(20);
    // The 51 characters do not fit a NORMAL row, so the break falls on the space at 30 and the
    // space is dropped.
    assertEquals(List.of(a30, b20), add(a30 + " " + b20, ReceiptDesign.NORMAL));
    String early = "a".repeat(10) + " " + "b".repeat(40);
    // A BOLD row holds 44 characters. The only space, at 10, lies before 44 / 3 ≈ 14.7, so the
    // text is cut hard at 44 instead.
    assertEquals(List.of(early.substring(0, 44), early.substring(44)), add(early, ReceiptDesign.BOLD));
    assertEquals(List.of("a".repeat(26), "a".repeat(4)), add("a".repeat(30), ReceiptDesign.TITLE));
    assertEquals(List.of(""), add(null, ReceiptDesign.SMALL));
    // Line breaks, tabs and outer spaces fold into single spaces and are trimmed.
    assertEquals(List.of("x y"), add(" x\r\n\ty ", ReceiptDesign.NORMAL));
  }

  @Test public void linesFitTheColumnsOrStack() throws Exception {
    List<String> rows = texts(ReceiptDesign.rows(slip(new JSONObject().put("code", "12345").put("product", "KUZU INCIK DONUK PAKET IHRACAT").put("quantity", 3).put("grams", 750))));
    assertTrue(rows.contains("   3 12345 KUZU INCIK DONUK          0,750"));
    // A product name too long for its column continues on the next row, indented five spaces.
    assertTrue(rows.contains("     PAKET IHRACAT"));
    rows = texts(ReceiptDesign.rows(slip(new JSONObject().put("code", "12345").put("quantity", 12345).put("grams", 750))));
    // A quantity too wide for its column moves the line onto two rows: the count with the code,
    // then the weight.
    assertTrue(rows.contains("12345 koli · 12345")); assertTrue(rows.contains("0,750 KG"));
    rows = texts(ReceiptDesign.rows(slip(new JSONObject().put("code", "12345").put("quantity", 1).put("grams", 12345678901L))));
    // Large weights group thousands with dots, so 12345678901 g becomes 12.345.678,901 KG.
    assertTrue(rows.contains("1 koli · 12345")); assertTrue(rows.contains("12.345.678,901 KG"));
  }

  @Test public void manualKgAndReversedSlipsSayWhatTheyAre() throws Exception {
    JSONObject line = new JSONObject().put("code", "12345").put("quantity", 3).put("grams", 750);
    List<String> plain = texts(ReceiptDesign.rows(slip(line)));
    assertFalse(plain.contains("İPTAL / GERİ ALINMIŞ FİŞ")); assertTrue(plain.contains("Toplam barkod: 1"));
    assertTrue(texts(ReceiptDesign.rows(slip(line).put("status", "reversed"))).contains("İPTAL / GERİ ALINMIŞ FİŞ"));
    List<String> manual = texts(ReceiptDesign.rows(slip(line).put("manualKg", true)));
    assertTrue(manual.contains("ELLE KG ÇIKIŞI · KOLİ ADEDİ BELİRSİZ"));
    // Under manual kg, the quantity column shows - and so does the total barcode count.
    assertTrue(manual.contains("   - 12345                           0,750"));
    assertTrue(manual.contains("Toplam barkod: -")); assertTrue(manual.contains("Barkodlar korunmuştur; yalnızca kg düşülür."));
  }

  @Test public void theCustomerNameStandsUnderTheReceiverSignature() throws Exception {
    String name = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123";
    List<String> rows = texts(ReceiptDesign.rows(slip(new JSONObject()).put("customerName", name)));
    int signature = rows.indexOf("TESLİM EDEN                  TESLİM ALAN");
    // The 30-character name wraps at 20, and both parts are indented 24 spaces under the
    // right-hand signature.
    assertEquals(" ".repeat(24) + name.substring(0, 20), rows.get(signature + 1));
    assertEquals(" ".repeat(24) + name.substring(20), rows.get(signature + 2));
  }

  @Test public void heightAddsEachStylesRowHeight() {
    List<ReceiptDesign.Row> rows = new ArrayList<>();
    ReceiptDesign.add(rows, "t", ReceiptDesign.TITLE, true); ReceiptDesign.add(rows, "s", ReceiptDesign.SMALL, true);
    ReceiptDesign.add(rows, "n", 99, false); ReceiptDesign.add(rows, "o", ReceiptDesign.TOTAL, false);
    ReceiptDesign.rule(rows); ReceiptDesign.space(rows);
    // The sum is 192, listed in row order: TITLE 50, SMALL 24, the unknown style 99 at 30, TOTAL
    // 42, rule 20, space 26.
    assertEquals(50 + 24 + 30 + 42 + 20 + 26, ReceiptDesign.height(rows));
  }
}
