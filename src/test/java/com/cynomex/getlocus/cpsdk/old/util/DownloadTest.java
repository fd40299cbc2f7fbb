/*
 * Checks FileDownloader and FileDownloadCache against a local MockWebServer. Each one fetches a
 * zip and writes its entry to the app's database path under the name it is given. A second call on
 * the same day reuses the file it already downloaded instead of requesting again. A failed
 * response makes download return false and leaves no database behind.
 */
package com.cynomex.getlocus.cpsdk.old.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The content of the zip's only entry; each test compares the written database file with it
     * byte for byte.
     */
    private static final byte[] DB = "sqlite database bytes".getBytes();

    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void alignClock() {
        // DateUtils.isToday reads Robolectric's clock, the cached file's date is the real one
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    @After
    public void stop() throws Exception {
        // Every test creates its own server, so each is shut down afterwards to free its port.
        server.shutdown();
    }

    /**
     * Builds an in-memory zip holding one entry named lac.db, ready to serve as a response body.
     */
    private static Buffer zip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("lac.db"));
        zip.write(DB);
        zip.close();
        return new Buffer().write(bytes.toByteArray());
    }

    @Test
    public void fileDownloaderUnzipsToTheDatabaseAndReusesTodaysFile() throws Exception {
        server.enqueue(new MockResponse().setBody(zip()));
        String url = server.url("/data/lac1.zip").toString();

        assertTrue(FileDownloader.download(context, url, "lac.db"));
        assertArrayEquals(DB, Files.readAllBytes(context.getDatabasePath("lac.db").toPath()));

        // Only the database is deleted. The second call rebuilds it without a new request: the
        // server had one response queued, and the count stays at 1.
        context.getDatabasePath("lac.db").delete();
        assertTrue(FileDownloader.download(context, url, "lac.db"));
        assertArrayEquals(DB, Files.readAllBytes(context.getDatabasePath("lac.db").toPath()));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void fileDownloadCacheUnzipsToTheDatabaseAndReusesTodaysFile() throws Exception {
        server.enqueue(new MockResponse().setBody(zip()));
        String url = server.url("/data/lac2.zip").toString();

        // The zip entry is still named lac.db, yet the output goes to cache.db, so the target name
        // comes from the argument.
        assertTrue(FileDownloadCache.download(context, url, "cache.db"));
        assertArrayEquals(DB, Files.readAllBytes(context.getDatabasePath("cache.db").toPath()));
        // The repeat call succeeds from the same-day file; the request count shows the server was
        // not asked twice.
        assertTrue(FileDownloadCache.download(context, url, "cache.db"));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void aFailedDownloadLeavesNoDatabase() throws Exception {
        // A 404 instead of a zip body.
        server.enqueue(new MockResponse().setResponseCode(404));
        assertFalse(FileDownloader.download(context, server.url("/data/missing.zip").toString(), "none.db"));
        assertFalse(new File(context.getDatabasePath("none.db").getPath()).exists());
    }
}
