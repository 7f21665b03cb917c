/*
 * Splits a numeric barcode into a product code and a gram weight, and a manual weight can override
 * the label weight.
 */
package com.brivebex.terminal;

import java.util.Locale;

public final class Barcode {
    public final String value, productCode; public final int grams;
    public Barcode(String value) { this(value, -1); }
    /**
     * The last five digits are grams, so "1234500750" gives code "12345" and 750 g. A manual
     * weight of zero is accepted, but a label weight of zero is rejected.
     */
    public Barcode(String value, int manualGrams) { this.value = value == null ? "" : value.trim(); if (!this.value.matches("[0-9]{6,69}")) throw new IllegalArgumentException("Barkod: ana kod ve 5 haneli koli numarası olmalı."); productCode = this.value.substring(0, this.value.length() - 5); grams = manualGrams >= 0 ? manualGrams : Integer.parseInt(this.value.substring(this.value.length() - 5)); if (grams < 0 || (manualGrams < 0 && grams == 0)) throw new IllegalArgumentException("Etiketteki gram ağırlığı sıfır olamaz."); }
    public String kilograms() { return String.format(Locale.US, "%.3f", grams / 1000.0); }
}
