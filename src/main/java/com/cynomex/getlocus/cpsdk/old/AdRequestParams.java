package com.cynomex.getlocus.cpsdk.old;

import java.util.LinkedHashMap;

/**
 * Extra query parameters of an ad request (name to value), appended after the standard ones.
 */
public class AdRequestParams extends LinkedHashMap<String, String> {
}
