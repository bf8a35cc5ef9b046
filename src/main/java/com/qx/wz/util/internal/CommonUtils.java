/*
 * Hands out strictly increasing long ids across threads from one static AtomicLong.
 */
package com.qx.wz.util.internal;

import java.util.concurrent.atomic.AtomicLong;

public class CommonUtils {

    private static final AtomicLong LAST_TRACK_ID = new AtomicLong();

    /**
     * A new track id each call: the current time in milliseconds, raised by one where two calls
     * fall in the same millisecond.
     */
    public static long generateTrackId() {
        long now = System.currentTimeMillis();
        while (true) {
            long last = LAST_TRACK_ID.get();
            // Example: with last at 999, two calls that both read now as 1000 race. The first sets
            // 1000 and returns it; the second fails, reads 1000 back and returns 1001.
            long next = now > last ? now : last + 1;
            if (LAST_TRACK_ID.compareAndSet(last, next)) {
                return next;
            }
        }
    }
}
