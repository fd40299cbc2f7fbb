package com.cynomex.getlocus.cpsdk.old.util;

/**
 * Type of FileDownloadCache's instance field; the cache calls nothing on it.
 */
class SharedInstance {
}
