package com.cynomex.getlocus.cpsdk.old.util;

/**
 * Type of FileDownloader's helper field; the downloader calls nothing on it.
 */
class FileHelper {
}
