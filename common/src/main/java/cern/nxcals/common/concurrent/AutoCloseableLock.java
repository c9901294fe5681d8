package cern.nxcals.common.concurrent;

import java.util.concurrent.locks.Lock;

/**
 * Holds a lock from getFor until close, so that it can be used in a try-with-resources block.
 */
public final class AutoCloseableLock implements AutoCloseable {
    private final Lock lock;

    private AutoCloseableLock(Lock lock) {
        this.lock = lock;
    }

    public static AutoCloseableLock getFor(Lock lock) {
        // The lock is taken before the object exists, so if lock() throws there is nothing to
        // close.
        lock.lock();
        return new AutoCloseableLock(lock);
    }

    @Override
    public void close() {
        // Each getFor must be matched by exactly one close.
        lock.unlock();
    }
}
