package com.cynomex.getlocus.cpsdk.old;

/**
 * Marker with no members. AdBannerView implements it, and listener callbacks receive it.
 */
public interface AdDisplay {

}
