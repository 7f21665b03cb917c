/*
 * Checks how Barcode reads a label, where " 1234500750 " is trimmed and gives product code 12345
 * and 750 grams, and which forms and zero weights it refuses.
 */
package com.brivebex.terminal;

import static org.junit.Assert.*;

import org.junit.Test;

public class BarcodeTest {
  @Test public void splitsCodeAndGramsAndAManualWeightOverridesTheLabel() {
    Barcode b = new Barcode(" 1234500750 ");
    assertEquals("1234500750", b.value); assertEquals("12345", b.productCode); assertEquals(750, b.grams);
    assertEquals("0.750", b.kilograms());
    // A manual weight replaces the label's weight, even when it is 0, and it makes a label weight
    // of 0 acceptable.
    assertEquals(0, new Barcode("1234500750", 0).grams);
    assertEquals(420, new Barcode("1234500000", 420).grams);
  }

  @Test public void refusesAZeroLabelWeightAndAWrongForm() {
    assertEquals("Etiketteki gram ağırlığı sıfır olamaz.", assertThrows(IllegalArgumentException.class, () -> new Barcode("1234500000")).getMessage());
    for (String wrong : new String[]{null, "", "12345", "12345a0750", "1".repeat(70)})
      assertEquals("Barkod: ana kod ve 5 haneli koli numarası olmalı.", assertThrows(IllegalArgumentException.class, () -> new Barcode(wrong)).getMessage());
  }
}
