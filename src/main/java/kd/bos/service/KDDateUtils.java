/*
 * Gives the current time from this JVM's clock as a new Date.
 */
package kd.bos.service;

import java.util.Date;

/**
 * The server's clock.
 */
public class KDDateUtils {
    private KDDateUtils() {
    }

    public static Date now() {
        return new Date();
    }
}
