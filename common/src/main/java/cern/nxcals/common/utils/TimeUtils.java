/*
 * Converts an Instant to whole nanoseconds since the epoch.
 */
package cern.nxcals.common.utils;

import java.time.Instant;
import java.util.concurrent.TimeUnit;

public final class TimeUtils {

    private TimeUtils() {
    }

    public static long getNanosFromInstant(Instant instant) {
        // For example, 2 seconds and 5 nanos give 2,000,000,005.
        return TimeUnit.SECONDS.toNanos(instant.getEpochSecond()) + instant.getNano();
    }
}
