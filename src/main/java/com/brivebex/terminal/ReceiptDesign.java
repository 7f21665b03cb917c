/*
 * Lays out a warehouse movement slip from a JSON record as styled text rows in print order:
 * company header, slip fields, a three-column line table, totals and a signature block. Each row's
 * style sets its wrap width in add, and its height, font size and weight in Row. height sums these
 * so the caller can size the page. Missing JSON fields become empty text or zero instead of
 * errors.
 */
package com.brivebex.terminal;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReceiptDesign {
    /**
     * NORMAL is also the fallback, so any unlisted style wraps at 44 characters, is 30 high and
     * uses size 20.
     */
    static final int TITLE = 1, SMALL = 2, BOLD = 3, TOTAL = 4, RULE = 5, SPACE = 6, NORMAL = 0;
    /**
     * Uses Turkish grouping and decimal marks, so 1234567 grams becomes "1.234,567".
     */
    static String kg(long grams) { return String.format(new Locale("tr", "TR"), "%,.3f", grams / 1000.0); }
    /**
     * Shows an ISO offset timestamp in Istanbul local time. Anything unparsable, including an
     * empty string, is returned as given.
     */
    static String date(String v) { try { return DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss").withZone(ZoneId.of("Europe/Istanbul")).format(OffsetDateTime.parse(v).toInstant()); } catch (Exception ignored) { return v; } }
    /**
     * Breaks at the last space within the width, unless that space is missing or lies before a
     * third of the width, in which case it cuts hard. For example, BOLD text whose last space in
     * range is at index 10 is cut at 44. Null text gives one empty row.
     */
    static void add(List<Row> list, String text, int style, boolean centered) { String v = text == null ? "" : text.replaceAll("[\\r\\n\\t]+", " ").trim(); int width = style == TITLE ? 26 : style == SMALL ? 50 : style == TOTAL ? 34 : 44; while (v.length() > width) { int cut = v.lastIndexOf(' ', width); if (cut < width / 3) cut = width; list.add(new Row(v.substring(0, cut), style, centered)); v = v.substring(cut).trim(); } list.add(new Row(v, style, centered)); }
    static void rule(List<Row> list) { list.add(new Row("--------------------------------------------", RULE, false)); }
    static void space(List<Row> list) { list.add(new Row("", SPACE, false)); }
    static List<Row> rows(JSONObject r) {
        List<Row> rows = new ArrayList<>(); space(rows); add(rows, "ÖRNEK FİRMA", TITLE, true); add(rows, "GIDA SAN. DIŞ TİC. LTD. ŞTİ.", SMALL, true); add(rows, "ÖRNEK MH. 100 SK. NO:1/A", SMALL, true); add(rows, "MERKEZ / ŞEHİR", SMALL, true); add(rows, "V.D.: MERKEZ   V.N.: 000 000 0000", SMALL, true); add(rows, "info@company.example", SMALL, true); add(rows, "Tel: 0000 000 00 00", SMALL, true); space(rows); add(rows, "DEPO HAREKET FİŞİ", BOLD, true); rule(rows); add(rows, "Fiş No: " + r.optString("number"), BOLD, false); add(rows, "Tarih: " + date(r.optString("created")), NORMAL, false); add(rows, "MÜŞTERİ / TESLİM ALAN", SMALL, false); add(rows, r.optString("customerName", ""), BOLD, false); add(rows, "Araç plaka: " + r.optString("plate", ""), NORMAL, false); add(rows, "Çıkış depo: " + r.optString("source"), NORMAL, false); add(rows, "Giriş depo: " + r.optString("target"), NORMAL, false); if (r.optString("status").equals("reversed")) add(rows, "İPTAL / GERİ ALINMIŞ FİŞ", BOLD, true); if (r.optBoolean("manualKg")) add(rows, "ELLE KG ÇIKIŞI · KOLİ ADEDİ BELİRSİZ", SMALL, false); rule(rows);
        // Product labels wrap at 24 characters with no break before index 8, and continuation
        // parts get five leading spaces to sit under the product column. If the quantity is over
        // four characters or the kg text over twelve, the fixed columns would break, so that line
        // prints as two stacked rows. Null entries are skipped.
        rows.add(new Row(String.format(Locale.ROOT, "%4s %-24s %12s", "Koli", "Ürün / Kod", "Net kg"), BOLD, false)); rule(rows); JSONArray lines = r.optJSONArray("lines"); if (lines != null) for (int i = 0; i < lines.length(); i++) { JSONObject l = lines.optJSONObject(i); if (l == null) continue; String label = (l.optString("code") + " " + l.optString("product")).trim(); List<String> parts = new ArrayList<>(); while (label.length() > 24) { int cut = label.lastIndexOf(' ', 24); if (cut < 8) cut = 24; parts.add(label.substring(0, cut)); label = label.substring(cut).trim(); } parts.add(label); String qty = r.optBoolean("manualKg") ? "-" : String.valueOf(l.optInt("quantity")); String kgText = kg(l.optLong("grams")); if (qty.length() > 4 || kgText.length() > 12) { add(rows, qty + " koli · " + parts.get(0), NORMAL, false); add(rows, kgText + " KG", BOLD, false); } else rows.add(new Row(String.format(Locale.ROOT, "%4s %-24s %12s", qty, parts.get(0), kgText), NORMAL, false)); for (int p = 1; p < parts.size(); p++) rows.add(new Row("     " + parts.get(p), NORMAL, false)); space(rows); }
        // The totals come from the record's own grams and quantity, not from summing the lines.
        rule(rows); add(rows, "TOPLAM: " + kg(r.optLong("grams")) + " KG", TOTAL, false); add(rows, "Toplam barkod: " + (r.optBoolean("manualKg") ? "-" : String.valueOf(r.optInt("quantity"))), BOLD, false); if (r.optBoolean("manualKg")) add(rows, "Barkodlar korunmuştur; yalnızca kg düşülür.", SMALL, false); rule(rows); space(rows); rows.add(new Row("TESLİM EDEN                  TESLİM ALAN", BOLD, false));
        // The name is first wrapped at the NORMAL width, and each resulting piece is then cut
        // again at 20 characters below.
        List<Row> customerLines = new ArrayList<>(); add(customerLines, r.optString("customerName"), NORMAL, false);
        // The 24-space indent matches where the second signature underline starts, which puts the
        // receiver's name in that column. A 30-character piece gives rows of 20 and 10.
        for (Row row : customerLines) { String v = row.text; while (v.length() > 20) { rows.add(new Row("                        " + v.substring(0, 20), NORMAL, false)); v = v.substring(20); } rows.add(new Row("                        " + v, NORMAL, false)); }
        // The three blank rows leave room for handwritten signatures above the underlines.
        space(rows); space(rows); space(rows); rows.add(new Row("__________________      __________________", NORMAL, false)); space(rows); add(rows, "ÖRNEK FİRMA", SMALL, true); space(rows); return rows;
    }
    static int height(List<Row> rows) { int h = 0; for (Row r : rows) h += r.height(); return h; }

    /**
     * height() values add up in ReceiptDesign.height. RULE and SPACE fall back to font size 20 and
     * are never bold.
     */
    static final class Row { final String text; final int style; final boolean center; Row(String text, int style, boolean center) { this.text = text; this.style = style; this.center = center; } int height() { return style == TITLE ? 50 : style == SMALL ? 24 : style == TOTAL ? 42 : style == RULE ? 20 : style == SPACE ? 26 : 30; } float size() { return style == TITLE ? 30 : style == SMALL ? 16 : style == TOTAL ? 25 : 20; } boolean bold() { return style == TITLE || style == BOLD || style == TOTAL; } }
}
