/*
 * Drives the caches through their public calls against a local HTTP server. Each test starts a
 * fresh server on a free port, which counts requests in hits and serves bytes from served. Caches
 * passed to start are stopped by stopAll after the test, together with the server. A get on a
 * missing key throws MissingYetException and queues a load, whose result or failure reaches a
 * Waiter. FileCache keeps downloads and index.dat under the temp directory, and ImageCache and
 * ScaledImageCache read through it.
 */
package octopus.utils.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import octopus.utils.Option;
import octopus.utils.cache.AbstractCache.FailedException;
import octopus.utils.cache.AbstractCache.MissingYetException;
import octopus.utils.config.Config;
import octopus.utils.config.ConfigSet;
import octopus.utils.config.ConfigStore;
import octopus.utils.config.ConfigVar;
import octopus.utils.logger2.Logger;

/**
 * The cache jobs as a caller runs them: an asynchronous cache, the file cache downloading from a
 * server on 127.0.0.1, the image caches chained on it, and media locations.
 */
public class CacheJobsTest {

  /** Small config store: values set here, else the defaults. */
  static class TestConfig implements ConfigStore {
    /**
     * Values are keyed by variable name alone; level and user are ignored, so each variable holds
     * one value.
     */
    final Map<String, String> values = new HashMap<>();
    public String get(ConfigVar var, ConfigVar.Level level, Long userId, boolean inherit) {
      String v = values.get(var.getName());
      // Anything not set here falls back to the default map.
      return v != null ? v : Config.getDefaultMap().get(var, inherit);
    }
    public void set(ConfigVar var, String val, ConfigVar.Level level, Long userId) { values.put(var.getName(), val); }
    public Boolean getLockedOverride(ConfigVar var) { return null; }
    public void setLockedOverride(ConfigVar var, Boolean locked) { }
    public void clearUserLevel(ConfigVar var) { }
    public List<Option<String>> loadOptions(ConfigSet var) { return null; }
  }

  /** Maps existing local paths as they are and downloads the rest over HTTP. */
  class HttpProvider implements MediaProvider {
    /** "file", "other" (a sibling file is returned) or "null" */
    String mode = "file";
    /**
     * Only an existing file counts as local; null sends the cache to download.
     */
    public File mapLocalFile(MediaLocation location) {
      File f = new File(location.getLocation());
      return f.isFile() ? f : null;
    }
    public File downloadRemoteFile(MediaLocation location, File file) throws Exception {
      if (mode.equals("null")) {
        return null;
      }
      // In "other" mode the bytes go to a sibling other.bin instead of the file the cache created.
      File target = mode.equals("other") ? new File(file.getParentFile(), "other.bin") : file;
      // A raw '|' is not a legal URI character, so it is percent-encoded before the request.
      try (InputStream in = new URL(location.getLocation().replace("|", "%7C")).openStream()) {
        Files.write(target.toPath(), in.readAllBytes());
      }
      return target;
    }
  }

  /** Test cache: a worker loads "value of" the location. */
  static class TextCache extends AbstractCache<MediaLocation, String> {
    final AtomicInteger loads = new AtomicInteger();
    TextCache(long maxAge) {
      super(maxAge, Logger.getLogger("cachetest"));
    }
    /**
     * setup registers the entry itself and returns null; process counts one load and stores the
     * value.
     */
    protected Entry createEntry(MediaLocation key) {
      return new Entry(key) {
        protected String setup() throws FailedException, MissingYetException {
          insertEntry(this);
          return null;
        }
        protected void process() {
          loads.incrementAndGet();
          setValue("value of " + getKey().getLocation());
        }
      };
    }
  }

  /** Callback completing a future. */
  static class Waiter<K, V> implements AbstractCache.Loaded<K, V, String> {
    final CompletableFuture<V> done = new CompletableFuture<>();
    String tag;
    /**
     * The tag is stored before the future completes, so it is visible once await returns.
     */
    public void loaded(K key, V value, String tag) { this.tag = tag; done.complete(value); }
    public void failed(K key, FailedException thrown, String tag) { done.completeExceptionally(thrown); }
    /**
     * The 20 s bound makes a lost callback fail the test instead of hanging it.
     */
    V await() throws Exception { return done.get(20, TimeUnit.SECONDS); }
  }

  /**
   * Adds ScaledImageCache's own Loaded interface to the Waiter, so it can be passed to scaled.get.
   */
  static class ScaledWaiter extends Waiter<ScaledImageCacheKey, Image> implements ScaledImageCache.Loaded<String> {
  }

  /**
   * JUnit gives each test a fresh directory, so every FileCache starts from an empty cache folder.
   */
  @TempDir File tmp;
  TestConfig config = new TestConfig();
  HttpServer server;
  /**
   * Counts every request, 404s included.
   */
  final AtomicInteger hits = new AtomicInteger();
  final Map<String, byte[]> served = new HashMap<>();
  HttpProvider provider = new HttpProvider();
  final List<AbstractCache<?, ?>> started = new java.util.ArrayList<>();

  @BeforeAll
  static void initConfig() {
    // Config.init runs only while this variable is still null, so it runs once even if another
    // class set up the config.
    if (Config.System.clientNetworkDownloadsThroughServer == null) {
      Config.init();
    }
  }

  @BeforeEach
  void startServer() throws Exception {
    // Port 0 picks a free port; url reads it back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      hits.incrementAndGet();
      byte[] body = served.get(ex.getRequestURI().getPath());
      // Length -1 sends the 404 with no body.
      ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) {
        ex.getResponseBody().write(body);
      }
      ex.close();
    });
    server.start();
  }

  @AfterEach
  void stopAll() {
    // Tests that stop a cache themselves remove it from started, so it is not stopped twice.
    for (AbstractCache<?, ?> c : started) {
      c.stop();
    }
    server.stop(0);
  }

  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  MediaLocation loc(String location, Integer maxAge, Long version) {
    return new MediaLocation(config, MediaNameSpace.DEFAULT, location, maxAge, version);
  }

  <C extends AbstractCache<?, ?>> C start(C cache) {
    // A first start with one worker returns true; the cache is then recorded for stopAll.
    assertTrue(cache.start(1));
    started.add(cache);
    return cache;
  }

  FileCache fileCache() {
    // Entries live 60000 ms, and the cache folder is under the test's temp directory.
    return new FileCache(60000, provider, config, tmp.getPath(), Logger.getLogger("cachetest"));
  }

  /**
   * Reads index.dat. A store caused by the cache's own merged event may run beside the test's
   * run() and truncate the file before writing it again, so an empty read is read again.
   */
  Properties index() throws Exception {
    // Makes at most 101 reads 10 ms apart; the last read is returned even if it is empty.
    for (int i = 0; ; i++) {
      Properties p = new Properties();
      try (InputStream in = new FileInputStream(new File(tmp, "cache/index.dat"))) {
        p.load(in);
      }
      if (!p.isEmpty() || i == 100) {
        return p;
      }
      Thread.sleep(10);
    }
  }

  /** Waits until the restarted cache's index loader has registered n entries. */
  void awaitEntries(AbstractCache<?, ?> cache, int n) throws Exception {
    for (int i = 0; i < 200; i++) {
      // The size is read under the entries lock, because cache threads change the map.
      synchronized (cache.entries) {
        if (cache.entries.size() >= n) {
          return;
        }
      }
      Thread.sleep(50);
    }
    fail("index loader registered no entries");
  }

  @Test
  void asyncCacheLoadsExpiresAndStops() throws Exception {
    TextCache cache = new TextCache(60000);
    MediaLocation key = loc("a", null, null);
    Waiter<MediaLocation, String> waiter = new Waiter<>();
    // Before any worker runs, the value is missing, also on a repeated get.
    assertThrows(MissingYetException.class, () -> cache.get(key, waiter, "tag"));
    assertThrows(MissingYetException.class, () -> cache.get(key));
    start(cache);
    assertFalse(cache.start(1), "a second start is refused");
    // start ran the load that the first get queued, and the tag given with the callback comes back
    // with the value.
    assertEquals("value of a", waiter.await());
    assertEquals("tag", waiter.tag);
    assertEquals("value of a", cache.get(key));
    // Three gets cost only one load.
    assertEquals(1, cache.loads.get());

    // A key max age counts from creation: reads do not keep it alive.
    MediaLocation shortKey = loc("b", 300, null);
    Waiter<MediaLocation, String> w2 = new Waiter<>();
    assertThrows(MissingYetException.class, () -> cache.get(shortKey, w2));
    assertEquals("value of b", w2.await());
    assertEquals("value of b", cache.get(shortKey));
    // 400 ms passes the key's 300 ms max age, even though the cache's own limit is 60000 ms.
    Thread.sleep(400);
    assertThrows(MissingYetException.class, () -> cache.get(shortKey), "expired entry is loaded again");
    // A stop on a started cache returns true; it is removed from started so stopAll skips it.
    assertTrue(cache.stop());
    started.remove(cache);
  }

  @Test
  void cacheMaxAgeCountsFromLastAccess() throws Exception {
    // The cache max age is 400 ms. Four reads 150 ms apart span 600 ms, so each read must renew
    // the entry.
    TextCache cache = start(new TextCache(400));
    MediaLocation key = loc("a", null, null);
    Waiter<MediaLocation, String> waiter = new Waiter<>();
    assertThrows(MissingYetException.class, () -> cache.get(key, waiter));
    waiter.await();
    for (int i = 0; i < 4; i++) {
      Thread.sleep(150);
      assertEquals("value of a", cache.get(key), "kept alive by access");
    }
    assertEquals(1, cache.loads.get());
    // 550 ms with no access exceeds 400 ms, so the next get loads again.
    Thread.sleep(550);
    Waiter<MediaLocation, String> again = new Waiter<>();
    assertThrows(MissingYetException.class, () -> cache.get(key, again));
    again.await();
    assertEquals(2, cache.loads.get());
  }

  @Test
  void gcWaitsForTheEntryExpiringFirst() throws Exception {
    // Both insertion orders, so that in one of them the long-lived entry is seen first.
    for (String[] names : new String[][] { { "x", "y" }, { "y", "x" } }) {
      // The cache is never started, so gc runs here with no manager thread.
      TextCache cache = new TextCache(60000);
      assertEquals(0, cache.gc(), "an empty cache waits for a wakeup");
      MediaLocation longKey = loc(names[0], 60000, null);
      MediaLocation shortKey = loc(names[1], 200, null);
      assertThrows(MissingYetException.class, () -> cache.get(longKey));
      assertThrows(MissingYetException.class, () -> cache.get(shortKey));
      // gc returns the time until the earliest expiry, at most the short key's 200 ms.
      long wait = cache.gc();
      assertTrue(wait > 0 && wait <= 200, "gc waits for the short entry, not " + wait);
      // 300 ms passes the short key's 200 ms.
      Thread.sleep(300);
      cache.gc();
      assertEquals(List.of(longKey), List.copyOf(cache.entries.keySet()), "expired entry dropped");
      // Only the 60000 ms key is left, so the next wait is close to a minute.
      assertTrue(cache.gc() > 50000);
    }
  }

  /** Holds the calling thread at the gate, at most 10 seconds. */
  static void hold(CountDownLatch gate) {
    // An interrupt ends the wait early and is ignored.
    try {
      gate.await(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
    }
  }

  @Test
  void managerWakesForAFirstInsertDuringGcAndStopsDuringAGet() throws Exception {
    // The first entry comes while the manager is between its gc on the empty cache and its wait.
    CountDownLatch gcDone = new CountDownLatch(1);
    CountDownLatch go = new CountDownLatch(1);
    AtomicInteger gcs = new AtomicInteger();
    // The first gc signals, then blocks on go, which holds the manager between that gc and its
    // wait.
    TextCache cache = start(new TextCache(200) {
      public long gc() {
        long wait = super.gc();
        if (gcs.incrementAndGet() == 1) {
          gcDone.countDown();
          hold(go);
        }
        return wait;
      }
    });
    gcDone.await();
    // The first entry is inserted while the manager is held there.
    assertThrows(MissingYetException.class, () -> cache.get(loc("a", null, null)));
    go.countDown();
    // Polls up to 5 s for a second gc, which shows the manager was woken.
    for (int i = 0; i < 50 && gcs.get() < 2; i++) {
      Thread.sleep(100);
    }
    assertTrue(gcs.get() >= 2, "the manager was woken and runs gc again");

    // A get on the empty cache holds the entries lock that the manager's gc waits for, while stop
    // holds the cache and waits for the manager.
    CountDownLatch inTouch = new CountDownLatch(1);
    CountDownLatch inGc = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    // touch blocks the getting thread at release, and gc reports that the manager has started.
    TextCache other = new TextCache(60000) {
      protected Entry touch(MediaLocation key) {
        inTouch.countDown();
        hold(release);
        return super.touch(key);
      }
      public long gc() {
        inGc.countDown();
        return super.gc();
      }
    };
    // Daemon threads keep a hang from holding the JVM; a failed assertion in the getter does not
    // fail the test.
    Thread getter = new Thread(() -> assertThrows(MissingYetException.class, () -> other.get(loc("b", null, null))));
    Thread stopper = new Thread(other::stop);
    getter.setDaemon(true);
    stopper.setDaemon(true);
    getter.start();
    inTouch.await();
    // Starts the manager only after the getter is held inside touch.
    assertTrue(other.start(1));
    inGc.await();
    stopper.start();
    // Waits until stop is blocked, then lets the getter finish.
    while (stopper.getState() != Thread.State.WAITING) {
      Thread.sleep(10);
    }
    release.countDown();
    // If stop is still alive after 5 s, the three threads are stuck.
    stopper.join(5000);
    assertFalse(stopper.isAlive(), "stop returns");
  }

  @Test
  void fileCacheServesLocalAndDownloadsRemote() throws Exception {
    served.put("/img/a.png", "remote bytes".getBytes());
    FileCache cache = start(fileCache());
    File local = new File(tmp, "local.txt");
    Files.writeString(local.toPath(), "local");
    assertEquals(local, cache.get(loc(local.getPath(), null, null)), "a mapped local file is served as it is");

    MediaLocation remote = loc(url("/img/a.png"), null, null);
    // An http location is placed in NETWORK even though DEFAULT was given.
    assertEquals(MediaNameSpace.NETWORK, remote.getNameSpace());
    Waiter<MediaLocation, File> waiter = new Waiter<>();
    assertThrows(MissingYetException.class, () -> cache.get(remote, waiter));
    File file = waiter.await();
    assertEquals("remote bytes", Files.readString(file.toPath()));
    // The download lands under tmp/cache and keeps the .png extension.
    assertTrue(file.getPath().startsWith(new File(tmp, "cache").getPath()));
    assertTrue(file.getName().endsWith(".png"));
    assertEquals(file, cache.get(remote));
    // Both gets cost one request; the second is served from the entry.
    assertEquals(1, hits.get());

    cache.run(); // writes the index now instead of after the merge delay
    // Index keys are the name space and the location joined by '|'.
    String value = index().getProperty("NETWORK|" + url("/img/a.png"));
    // An index value is the file's modification time, version, max age and path relative to the
    // cache folder, separated by '|'; here version and max age are null.
    assertEquals(file.lastModified() + "|null|null|" + file.getPath().substring(new File(tmp, "cache").getPath().length() + 1), value);
    assertNull(index().getProperty("DEFAULT|" + local.getPath()), "local files are not indexed");
  }

  @Test
  void indexSurvivesRestartAndVersionChangeDownloadsAgain() throws Exception {
    served.put("/v.png", "one".getBytes());
    served.put("/plain.png", "plain".getBytes());
    // The location holds the '|' that also separates index fields, so reading it back must keep it
    // whole.
    String pipeUrl = url("/v.png?a|b");
    FileCache first = start(fileCache());
    Waiter<MediaLocation, File> w1 = new Waiter<>();
    Waiter<MediaLocation, File> w2 = new Waiter<>();
    assertThrows(MissingYetException.class, () -> first.get(loc(pipeUrl, 60000, 7L), w1));
    assertThrows(MissingYetException.class, () -> first.get(loc(url("/plain.png"), null, null), w2));
    File versioned = w1.await();
    File plain = w2.await();
    // run writes the index before stop, so the second cache can load both entries.
    first.run();
    assertTrue(first.stop());
    started.remove(first);
    assertEquals(2, hits.get());

    FileCache second = start(fileCache());
    // The index is loaded in the background, so this waits for both entries.
    awaitEntries(second, 2);
    Map<String, MediaLocation> keys = new HashMap<>();
    synchronized (second.entries) {
      second.entries.keySet().forEach(k -> keys.put(k.getLocation(), k));
    }
    assertEquals(60000, keys.get(pipeUrl).getMaxAge(), "max age as recorded");
    assertEquals(7L, keys.get(pipeUrl).getVersion(), "version as recorded");
    assertNull(keys.get(url("/plain.png")).getVersion());
    assertNull(keys.get(url("/plain.png")).getMaxAge());
    // The same version is served from the recorded file.
    assertEquals(versioned, second.get(loc(pipeUrl, 60000, 7L)), "served again with its version");
    assertEquals(plain, second.get(loc(url("/plain.png"), null, null)));
    assertEquals(2, hits.get(), "no new download");

    // A changed version evicts the entry, deletes its file and downloads it again.
    served.put("/v.png", "two".getBytes());
    Waiter<MediaLocation, File> w3 = new Waiter<>();
    // Version 8 differs from the recorded 7.
    assertThrows(MissingYetException.class, () -> second.get(loc(pipeUrl, 60000, 8L), w3));
    File updated = w3.await();
    assertEquals("two", Files.readString(updated.toPath()));
    // The old file is deleted when the entry is evicted.
    assertFalse(versioned.exists());
    assertEquals(3, hits.get());
    second.run();
    // The new entry is recorded with version 8 and max age 60000.
    assertTrue(index().getProperty("NETWORK|" + pipeUrl).matches("\\d+\\|8\\|60000\\|.*"));
  }

  @Test
  void indexRecordsTheFileTheProviderReturned() throws Exception {
    served.put("/o.png", "other".getBytes());
    FileCache cache = start(fileCache());
    provider.mode = "other";
    Waiter<MediaLocation, File> w1 = new Waiter<>();
    assertThrows(MissingYetException.class, () -> cache.get(loc(url("/o.png"), null, null), w1));
    File other = w1.await();
    assertEquals("other.bin", other.getName());
    // Only other.bin is left in the folder; the file the cache created for the download was
    // removed.
    assertArrayEquals(new String[] { "other.bin" }, other.getParentFile().list(), "the unused created file is removed");

    provider.mode = "null";
    Waiter<MediaLocation, File> w2 = new Waiter<>();
    assertThrows(MissingYetException.class, () -> cache.get(loc(url("/n.png"), null, null), w2));
    // A null download reaches the callback as a null value.
    assertNull(w2.await());
    cache.run();
    Properties index = index();
    assertTrue(index.getProperty("NETWORK|" + url("/o.png")).endsWith(File.separator + "other.bin"));
    assertNull(index.getProperty("NETWORK|" + url("/n.png")), "nothing recorded for a null download");
  }

  @Test
  void imageCachesDecodeAndScale() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A 40 by 20 PNG is encoded in memory and served.
    ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
    served.put("/pic.png", png.toByteArray());
    FileCache files = start(fileCache());
    // ImageCache reads files from FileCache, and ScaledImageCache reads images from ImageCache.
    ImageCache images = start(new ImageCache(60000, files, Logger.getLogger("cachetest")));
    ScaledImageCache scaled = start(new ScaledImageCache(60000, images, Logger.getLogger("cachetest")));
    MediaLocation pic = loc(url("/pic.png"), null, null);

    Waiter<MediaLocation, Image> w1 = new Waiter<>();
    assertThrows(MissingYetException.class, () -> images.get(pic, w1));
    Image image = w1.await();
    assertEquals(40, image.getWidth(null));
    assertEquals(20, image.getHeight(null));
    // A second get returns the same instance.
    assertSame(image, images.get(pic));

    ScaledWaiter w2 = new ScaledWaiter();
    assertThrows(MissingYetException.class, () -> scaled.get(pic, new Dimension(20, 10), w2));
    Image small = w2.await();
    assertEquals(20, small.getWidth(null));
    assertEquals(10, small.getHeight(null));
    // The same size gives the same instance; no callback is needed, since the value is present.
    assertSame(small, scaled.get(pic, new Dimension(20, 10), null), "the size is the key");

    ScaledWaiter w3 = new ScaledWaiter();
    // A size with a non-positive side means the unscaled image.
    assertThrows(MissingYetException.class, () -> scaled.get(pic, new Dimension(0, -5), w3));
    assertEquals(40, w3.await().getWidth(null));
    assertEquals(40, scaled.get(pic).getWidth(null), "a non-positive size is the unscaled key");
    // All three layers together made one HTTP request.
    assertEquals(1, hits.get());
  }

  @Test
  void mediaLocationParsesNameSpaceAndFileName() {
    // An https location is placed in NETWORK.
    assertEquals(MediaNameSpace.NETWORK, loc("https://h/x.jpg", null, null).getNameSpace());
    assertEquals(MediaNameSpace.HIRES, new MediaLocation(config, MediaNameSpace.HIRES, "/data/x.jpg").getNameSpace());
    // With downloads through the server off, a UNC path is NETWORK and flagged as UNC; with it on,
    // it stays HIRES.
    Config.System.clientNetworkDownloadsThroughServer.set(config, false);
    MediaLocation unc = new MediaLocation(config, MediaNameSpace.HIRES, "\\\\srv\\share\\x.jpg");
    assertEquals(MediaNameSpace.NETWORK, unc.getNameSpace());
    assertTrue(unc.isUNC());
    Config.System.clientNetworkDownloadsThroughServer.set(config, true);
    assertEquals(MediaNameSpace.HIRES, new MediaLocation(config, MediaNameSpace.HIRES, "\\\\srv\\x.jpg").getNameSpace());

    // The name is the last path segment before the query, with ':' and '*' replaced by '_'.
    assertEquals("my_file_.jpg", loc("http://h/dir/my:file*.jpg?p=/q", null, null).getFileName());
    // Both '/' and '\' separate path segments.
    assertEquals("x.jpg", loc("C:\\dir/sub\\x.jpg", null, null).getFileName());
    assertEquals("name", loc("name", null, null).getFileName());
    // Max age and version do not take part in equality.
    assertEquals(loc("a", 1, 1L), loc("a", 2, 2L), "max age and version do not split keys");
    // The name space takes part in equality.
    assertNotEquals(loc("a", null, null), new MediaLocation(config, MediaNameSpace.WIRES, "a"));
    // toString joins the name space and the location with '|'.
    assertEquals("DEFAULT|a|b", loc("a|b", null, null).toString());
  }
}
