/*
 * Downloads a zip archive from a URL and unpacks it into an app database file, reporting any
 * failure as false instead of throwing. download goes through downloadToTemp, which has
 * fetchToCache put the archive into a timestamped temporary file in the app's files directory.
 * fetchToCache serves it from the cache directory when a copy is already there, and otherwise
 * fetches it over HTTP and stores it there first. unzipToDatabase then writes the archive's
 * content to the database path, and the temporary file is deleted. Each fetch purges cached files
 * not modified today, so a cached archive is reused only on the day it was written.
 */
package com.cynomex.getlocus.cpsdk.old.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.cynomex.getlocus.cpsdk.old.net.HttpRequest;

public class FileDownloadCache {

    private static final SharedInstance instance = new SharedInstance();

    public static boolean download(Context context, String url, String dbPath) {

        return downloadToTemp(context, url, dbPath);

    }

    protected static boolean downloadToTemp(Context context, String url, String dbPath) {

        // The millisecond timestamp keeps this name apart from the names of earlier runs.
        String tmpfile = "temp_download_" + System.currentTimeMillis();

        boolean loadSuccess = fetchToCache(context, url, tmpfile);

        // This runs whether or not the fetch succeeded, so a failed fetch still removes the file
        // of this name from the app files directory.
        context.getFileStreamPath(dbPath).delete();

        if (loadSuccess) {

            loadSuccess = unzipToDatabase(context, tmpfile, dbPath);

        }

        // The temporary file is removed on success and on failure alike.
        context.getFileStreamPath(tmpfile).delete();

        return loadSuccess;

    }

    protected static boolean fetchToCache(Context context, String url, String tmpfile) {

        try {

            File cacheDir = context.getCacheDir();

            cacheDir.mkdirs();

            // A null prefix means every file in the cache not modified today is deleted, so a
            // stale archive is fetched again.
            deleteMatchingFiles(cacheDir, null);

            // The cache name is the text after the last '/', so "a/b/data.zip" gives "data.zip".
            // With no slash, lastIndexOf gives -1, the start index is 0, and the whole URL is
            // used.
            String cacheFile = url.substring(url.lastIndexOf('/') + 1, url.length());

            File diskFile = new File(cacheDir, cacheFile);

            File tempFile = context.getFileStreamPath(tmpfile);

            BufferedOutputStream out;

            if (diskFile.exists()) {

                copyFile(diskFile, tempFile);

                return true;

            } else {

                HttpRequest request = new HttpRequest(context, url);

                request.prepare();

                request.run();

                byte[] data = request.getResponseBody();

                // When there is no body, nothing is written to the cache and the caller gets
                // false.
                if (data == null) {

                    return false;

                }

                out = new BufferedOutputStream(new FileOutputStream(diskFile));

                try {

                    out.write(data);

                    out.flush();

                } catch (IOException e) {

                    // a part-written file would be taken for the download next time
                    diskFile.delete();

                    throw e;

                } finally {

                    out.close();

                }

                copyFile(diskFile, tempFile);

                System.gc();

                return true;

            }

        } catch (Exception e) {

            // Any failure lands here, including the write error rethrown above.
            e.printStackTrace();

            return false;

        }

    }

    public static void deleteMatchingFiles(File cacheDir, String prefix) {

        if (!cacheDir.isDirectory() || !cacheDir.exists()) {

            return;

        }

        File[] files = cacheDir.listFiles(new OldFileFilter(prefix));

        if (files != null) {

            for (File file : files) {

                file.delete();

            }

        }

    }

    /**
     * The destination is deleted and created again, so old content is replaced rather than
     * appended to; transferFrom copies the source's full size in a single call.
     */
    public static void copyFile(File src, File dst) throws IOException {

        dst.delete();

        if (!dst.exists()) {

            dst.createNewFile();

        }

        FileChannel inChannel = null, outChannel = null;

        try {

            inChannel = new FileInputStream(src).getChannel();

            outChannel = new FileOutputStream(dst).getChannel();

            outChannel.transferFrom(inChannel, 0, inChannel.size());

        } finally {

            if (inChannel != null) {

                inChannel.close();

            }

            if (outChannel != null) {

                outChannel.close();

            }

        }

    }

    /**
     * Every entry targets the same file, so when there are several entries, only the last file
     * entry's bytes remain.
     */
    private static boolean unzipToDatabase(Context context, String zipInfile, String dbPath) {

        try (FileInputStream is = context.openFileInput(zipInfile);

             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is))) {

            ZipEntry ze;

            int count;

            byte[] buffer = new byte[4096];

            while ((ze = zis.getNextEntry()) != null) {

                File file = context.getDatabasePath(dbPath);

                // Parent folders are made first so that opening the output stream does not fail on
                // a missing folder.
                file.getParentFile().mkdirs();

                if (file.exists()) {

                    file.delete();

                }

                if (ze.isDirectory()) {

                    file.mkdirs();

                } else {

                    FileOutputStream fout = new FileOutputStream(file);

                    try (BufferedOutputStream bos = new BufferedOutputStream(fout, 4096)) {

                        // read returns -1 at the end of the current entry, not the whole archive,
                        // so each entry is copied separately.
                        while ((count = zis.read(buffer, 0, 4096)) != -1) {

                            bos.write(buffer, 0, count);

                        }

                        bos.flush();

                    }

                }

            }

            System.gc();

            return true;

        } catch (IOException e) {

            e.printStackTrace();

            return false;

        }

    }

    private static class OldFileFilter implements FilenameFilter {

        final String prefix;

        OldFileFilter(String allowPrefix) {

            prefix = allowPrefix;

        }

        @Override
        public boolean accept(File dir, String filename) {

            // Filtering by name applies only when a prefix was given.
            if (prefix != null && !filename.startsWith(prefix)) {
                return false;
            }

            File file = new File(dir, filename);

            long modifiedDate = file.lastModified();

            // isToday compares against the current local day, so files touched today are kept and
            // older ones are accepted for deletion.
            return !DateUtils.isToday(modifiedDate);

        }

    }

}
