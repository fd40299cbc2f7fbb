/*
 * Holds the single timing constant for the panel's admin token.
 */
package com.cynomex.getlocus.cpsdk;

public class TimeConfig {

    /** How long the panel's admin token stays valid: 30 minutes. */
    public static final long sessionTimeoutLong = 30 * 60 * 1000L;
}
