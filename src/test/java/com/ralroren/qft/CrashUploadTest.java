package com.ralroren.qft;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 8 and 9: the crash upload, from the command line and as the engine asks for it. */
@RunWith(RobolectricTestRunner.class)
public class CrashUploadTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  HttpServer server;
  final Queue<Integer> codes = new ArrayDeque<>();      // answers in turn, then 200
  final List<String> got = new CopyOnWriteArrayList<>(); // "path auth type body" per request
  volatile CountDownLatch hold = new CountDownLatch(0);
  File dir;
  String dsn;

  @Before public void serve() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      got.add(x.getRequestURI() + " " + x.getRequestHeaders().getFirst("X-Sentry-Auth") + " "
          + x.getRequestHeaders().getFirst("Content-Type") + " " + new String(x.getRequestBody().readAllBytes()));
      try { hold.await(); } catch (InterruptedException e) { }
      Integer code;
      synchronized (codes) { code = codes.poll(); }
      x.sendResponseHeaders(code == null ? 200 : code, -1);
      x.close();
    });
    server.start();
    dir = tmp.getRoot();
    dsn = "http://pub:legacy@127.0.0.1:" + server.getAddress().getPort() + "/self/hosted/42";
  }
  @After public void stop() { server.stop(0); System.clearProperty("qft.crashConsent"); }

  File envelope(String name, long age) throws Exception {
    File f = new File(dir, name);
    Files.writeString(f.toPath(), body(name));
    f.setLastModified(System.currentTimeMillis() - age * 1000);
    return f;
  }
  String body(String name) { return "{\"event_id\":\"" + name + "\"}\n"; }
  List<String> names() { String[] n = dir.list(); java.util.Arrays.sort(n); return List.of(n); }

  @Test public void theCommandLineSendsEveryPendingEnvelopeOldestFirst() throws Exception {
    envelope("b.envelope", 10); envelope("a.envelope", 20); envelope("notes.txt", 30);
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try { CrashUpload.main(new String[]{dir.getPath(), dsn}); } finally { System.setOut(out); }
    assertEquals("sent 2\n", printed.toString());
    String sent = "/self/hosted/api/42/envelope/ Sentry sentry_version=7, sentry_key=pub, sentry_client=qft-android/1.0"
        + " application/x-sentry-envelope ";
    assertEquals(List.of(sent + body("a.envelope"), sent + body("b.envelope")), got);
    assertEquals(List.of("notes.txt"), names());
  }

  @Test public void theAnswerDecidesWhetherAnEnvelopeIsFreedDroppedOrKept() throws Exception {
    envelope("a.envelope", 40); envelope("b.envelope", 30); envelope("c.envelope", 20); envelope("d.envelope", 10);
    codes.addAll(List.of(202, 404, 429));
    assertEquals(1, CrashUpload.uploadDir(dir.getPath(), dsn, () -> true));
    assertEquals(List.of("c.envelope", "d.envelope"), names());
    assertEquals(3, got.size());
    for (int kept : new int[]{408, 503}) {
      codes.add(kept);
      assertEquals(0, CrashUpload.uploadDir(dir.getPath(), dsn, () -> true));
      assertEquals(List.of("c.envelope", "d.envelope"), names());
    }
    server.stop(0);
    assertEquals("a refused connection keeps all", 0, CrashUpload.uploadDir(dir.getPath(), dsn, () -> true));
    assertEquals(List.of("c.envelope", "d.envelope"), names());
  }

  @Test public void aBadDsnSendsAndDeletesNothing() throws Exception {
    envelope("a.envelope", 10);
    assertEquals(0, CrashUpload.uploadDir(dir.getPath(), null, () -> true));
    assertEquals(0, CrashUpload.uploadDir(dir.getPath(), "http://127.0.0.1/42", () -> true));
    assertEquals(0, CrashUpload.uploadDir(dir.getPath(), "http://pub@127.0.0.1/", () -> true));
    assertEquals(List.of("a.envelope"), names());
    assertTrue(got.isEmpty());
    assertArrayEquals(new String[]{"https://sentry.example:9000/api/7/envelope/", "k"},
                      CrashUpload.parseDsn(" https://k@sentry.example:9000/7 "));
  }

  void awaitIdle() throws Exception {
    for (int i = 0; i < 500 && QftNative.crashUploadBusy(); i++) Thread.sleep(10);
    assertFalse(QftNative.crashUploadBusy());
  }

  @Test public void theEngineUploadsOnlyWithConsent() throws Exception {
    envelope("a.envelope", 10);
    QftNative.crashUploadWithConsent(dir.getPath(), dsn);
    awaitIdle();
    assertTrue(got.isEmpty());
    assertEquals(List.of("a.envelope"), names());
    System.setProperty("qft.crashConsent", "true");
    QftNative.crashUploadWithConsent(dir.getPath(), dsn);
    awaitIdle();
    assertEquals(1, got.size());
    assertEquals(List.of(), names());
  }

  @Test public void aRequestWhileOneIsInFlightIsCoalescedIntoOneRerun() throws Exception {
    System.setProperty("qft.crashConsent", "true");
    envelope("a.envelope", 10);
    hold = new CountDownLatch(1);
    QftNative.crashUploadWithConsent(dir.getPath(), dsn);
    for (int i = 0; i < 500 && got.isEmpty(); i++) Thread.sleep(10);
    assertTrue(QftNative.crashUploadBusy());
    envelope("b.envelope", 0);
    codes.addAll(List.of(200, 503));
    QftNative.crashUploadWithConsent(dir.getPath(), dsn);
    QftNative.crashUploadWithConsent(dir.getPath(), dsn);
    hold.countDown();
    for (int i = 0; i < 500 && got.size() < 2; i++) Thread.sleep(10);
    awaitIdle();
    Thread.sleep(200);
    assertEquals("one re-run posts b once", 2, got.size());
    assertTrue(got.get(1).endsWith(body("b.envelope")));
    assertEquals(List.of("b.envelope"), names());
  }
}
