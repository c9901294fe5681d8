package cern.nxcals.ds.importer.common;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ThreadFactory;

public final class Utils {

    private Utils() {
    }

    /**
     * @param nameFormat thread name format, with %d replaced by the thread's number
     */
    public static ThreadFactory createThreadFactory(String nameFormat) {
        // "nxcals-executor-%d" names the threads nxcals-executor-0, nxcals-executor-1 and so on,
        // per factory.
        return new ThreadFactoryBuilder().setNameFormat(nameFormat).build();
    }
}
