/*
 * Uses a one-line getvar query for the printer's unique id both as a handshake and as a completion
 * signal over an open stream pair. ready sends the query once before any receipt data. send
 * streams the receipt, then repeats the query and returns only when a valid quoted reply arrives.
 */
package com.brivebex.terminal;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class ZebraReceiptChannel {
  private static String identify(InputStream in, OutputStream out, long timeoutMs)
      throws IOException, InterruptedException {
    // Ask for the printer's unique id and read the quoted value of the reply.
    out.write("! U1 getvar \"device.unique_id\"\r\n".getBytes(StandardCharsets.US_ASCII));
    out.flush();
    long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
    StringBuilder quoted = new StringBuilder();
    boolean reading = false;
    // Polls available() instead of blocking on read, so the deadline is checked at least every 20
    // ms.
    while (System.nanoTime() < deadline) {
      if (in.available() == 0) { Thread.sleep(20); continue; }
      int b = in.read();
      if (b < 0) throw new EOFException("Printer disconnected");
      // Bytes before the first quote are ignored; the next quote closes the value.
      if (b == '"') {
        if (!reading) { reading = true; quoted.setLength(0); continue; }
        String id = quoted.toString();
        // Accepts 2 to 128 characters of letters, digits and . _ : -; an empty or malformed reply
        // fails.
        if (!id.matches("[A-Za-z0-9._:-]{2,128}")) throw new IOException("Invalid printer response");
        return id;
      }
      if (reading) {
        if (quoted.length() >= 128) throw new IOException("Oversize printer response");
        quoted.append((char) b);
      }
    }
    throw new IOException("Printer response timeout");
  }

  static void ready(InputStream in, OutputStream out) throws IOException, InterruptedException {
    identify(in, out, 10_000);
  }

  static void send(InputStream in, OutputStream out, byte[] receipt)
      throws IOException, InterruptedException {
    // Write in 1 KB chunks with a short pause, then wait for the printer to
    // answer the id query before reporting completion.
    for (int offset = 0; offset < receipt.length; offset += 1024) {
      out.write(receipt, offset, Math.min(1024, receipt.length - offset));
      Thread.sleep(8);
    }
    out.flush();
    // A longer 20 s limit, because the query is sent only after the whole receipt has been
    // written.
    identify(in, out, 20_000);
  }
}
