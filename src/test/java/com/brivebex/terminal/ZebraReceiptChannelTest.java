/*
 * Checks ZebraReceiptChannel over two Java pipes, with a thread in the printer's place. ready
 * writes the id query and accepts a reply holding an id in quotes. send writes the receipt
 * followed by the same query. Malformed replies and a closed pipe end in IOException.
 */
package com.brivebex.terminal;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ZebraReceiptChannelTest {
  static final String QUERY = "! U1 getvar \"device.unique_id\"\r\n";

  /** Pipes to a printer thread that reads until the query comes, answers with reply, hangs up if told to, and ends. */
  static final class Link {
    final PipedInputStream in = new PipedInputStream(), printerIn = new PipedInputStream();
    final PipedOutputStream out = new PipedOutputStream(printerIn), printerOut = new PipedOutputStream(in);
    final ByteArrayOutputStream seen = new ByteArrayOutputStream();
    Link(String reply, boolean hangUp) throws IOException {
      new Thread(() -> { try {
        while (!seen().endsWith(QUERY)) seen.write(printerIn.read());
        // Closing printerIn makes the next write to out fail with Pipe closed.
        printerOut.write(reply.getBytes(StandardCharsets.ISO_8859_1)); printerOut.flush(); if (hangUp) printerIn.close();
      } catch (IOException e) { throw new RuntimeException(e); } }).start();
    }
    String seen() { return seen.toString(StandardCharsets.ISO_8859_1); }
  }
  static String refused(String reply) throws IOException {
    Link link = new Link(reply, false);
    return assertThrows(IOException.class, () -> ZebraReceiptChannel.ready(link.in, link.out)).getMessage();
  }

  @Test public void theHandshakeReadsTheIdBetweenQuotes() throws Exception {
    Link link = new Link("\r\nid: \"ZQ320-XXZH.01:a_b\" ignored\r\n", false);
    ZebraReceiptChannel.ready(link.in, link.out);
    assertEquals(QUERY, link.seen());
  }

  @Test public void aMalformedReplyOrADisconnectFails() throws Exception {
    assertEquals("Invalid printer response", refused("\"x\""));
    // Both a one-letter id and an id with a space are refused.
    assertEquals("Invalid printer response", refused("\"bad id\""));
    Link link = new Link("\"ZQ320\"", true);
    ZebraReceiptChannel.ready(link.in, link.out);
    assertEquals("Pipe closed", assertThrows(IOException.class, () -> ZebraReceiptChannel.send(link.in, link.out, new byte[3000])).getMessage());
  }

  @Test public void sendStreamsTheReceiptThenRepeatsTheQuery() throws Exception {
    // 3000 bytes exceed the pipe's default 1024-byte buffer, so send only finishes while the
    // printer thread keeps reading.
    byte[] receipt = new byte[3000]; for (int i = 0; i < receipt.length; i++) receipt[i] = (byte) ('A' + i % 26);
    Link link = new Link("\"ZQ320\"", false);
    ZebraReceiptChannel.send(link.in, link.out, receipt);
    // The printer sees the receipt first and the query only once, at the end.
    assertEquals(new String(receipt, StandardCharsets.ISO_8859_1) + QUERY, link.seen());
  }
}
