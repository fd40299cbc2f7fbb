/*
 * Downloads a zipped file over HTTP, keeps the raw bytes in the app cache under the URL's last
 * path segment, and extracts the zip into a database path. downloadToDatabase drives the sequence:
 * downloadToFile fetches or reuses the cached copy and copies it to a private temporary file, then
 * unzipToDatabase writes its entries out. The temporary file is deleted however the call ends.
 * Every download first purges cache files not modified today through clearOldFiles, so a cached
 * copy is reused only on the day it was written.
 */
package com.cynomex.getlocus.cpsdk.old.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.cynomex.getlocus.cpsdk.old.net.HttpRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileDownloader {
    private static final FileHelper helper;

    // Accepts files with the given prefix (or any file if null) not modified today
    private static class PrefixFileFilter implements FilenameFilter {
        final String prefix;

        PrefixFileFilter(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public boolean accept(File dir, String filename) {
            if (this.prefix == null || filename.startsWith(this.prefix)) {
                // Only the modification date decides; a file touched earlier today is kept even if
                // it matches the prefix.
                return !DateUtils.isToday(new File(dir, filename).lastModified());
            } else {
                return false;
            }
        }
    }

    static {
        helper = new FileHelper();
    }

    public static boolean download(Context context, String url, String databaseFileName) {
        return downloadToDatabase(context, url, databaseFileName);
    }

    protected static boolean downloadToDatabase(Context context, String url, String outputFileName) {
        // The millisecond timestamp makes the temporary name different for each call.
        String tempFileName = "temp_download_" + System.currentTimeMillis();
        boolean result = downloadToFile(context, url, tempFileName);
        // Removes any file named outputFileName from the private files directory, whether or not
        // the download succeeded.
        context.getFileStreamPath(outputFileName).delete();
        if (result) {
            result = unzipToDatabase(context, tempFileName, outputFileName);
        }
        // Runs on both success and failure, so the temporary copy never outlives the call.
        context.getFileStreamPath(tempFileName).delete();
        return result;
    }

    protected static boolean downloadToFile(Context context, String url, String outputFileName) {
        try {
            File cacheDir = context.getCacheDir();
            cacheDir.mkdirs();
            clearOldFiles(cacheDir, null);
            // The cache name is everything after the last '/', so "…/db/data.zip" maps to
            // "data.zip"; any query string stays in the name.
            File file = new File(cacheDir, url.substring(url.lastIndexOf('/') + 1, url.length()));
            File outputFile = context.getFileStreamPath(outputFileName);
            // Anything still here survived the purge above, so only a copy written today is reused
            // without a network request.
            if (file.exists()) {
                copyFile(file, outputFile);
                return true;
            }
            HttpRequest request = new HttpRequest(context, url);
            request.prepare();
            request.run();
            byte[] response = request.getResponseBody();
            // A null body counts as failure, and nothing is written to the cache.
            if (response == null) {
                return false;
            }
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            try {
                bufferedOutputStream.write(response);
                bufferedOutputStream.flush();
            } catch (IOException e) {
                // a part-written file would be taken for the download next time
                file.delete();
                throw e;
            } finally {
                bufferedOutputStream.close();
            }
            copyFile(file, outputFile);
            // Asks the VM to collect, since the whole response was held in one byte array.
            System.gc();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void clearOldFiles(File directory, String prefix) {
        // listFiles can still return null on an I/O error, which the check below handles.
        if (directory.isDirectory() && directory.exists()) {
            File[] files = directory.listFiles(new PrefixFileFilter(prefix));
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    public static void copyFile(File srcFile, File dstFile) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        // Deleting and recreating the file ensures the copy starts from an empty file rather than
        // overwriting part of a larger one.
        dstFile.delete();
        if (!dstFile.exists()) {
            dstFile.createNewFile();
        }
        try {
            inChannel = new FileInputStream(srcFile).getChannel();
            outChannel = new FileOutputStream(dstFile).getChannel();
            // One transferFrom call copies inChannel.size() bytes starting at position 0 of the
            // destination.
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

    // Extracts every entry of the zip file into the given database file
    private static boolean unzipToDatabase(Context context, String zipFilePath, String databaseFileName) {
        try (InputStream input = context.openFileInput(zipFilePath);
             ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(input))) {
            while (true) {
                ZipEntry entry = zipInputStream.getNextEntry();
                if (entry == null) {
                    System.gc();
                    return true;
                }
                // Every entry targets the same database path and deletes what is there, so only
                // the last non-directory entry's bytes remain; a directory entry leaves a
                // directory at that path.
                File file = context.getDatabasePath(databaseFileName);
                file.getParentFile().mkdirs();
                if (file.exists()) {
                    file.delete();
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    byte[] buffer = new byte[4096];
                    try (OutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file), 4096)) {
                        while (true) {
                            // A return of -1 marks the end of the current entry, not of the whole
                            // archive.
                            int len = zipInputStream.read(buffer, 0, 4096);
                            if (len == -1) {
                                break;
                            }
                            bufferedOutputStream.write(buffer, 0, len);
                        }
                        bufferedOutputStream.flush();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
