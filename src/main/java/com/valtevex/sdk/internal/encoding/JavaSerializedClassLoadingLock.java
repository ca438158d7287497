/*
 * Guards class generation and loading with one process-wide reentrant lock. Callers pair acquire
 * with release, and waiting longer than the timeout (30 seconds by default) ends in
 * IllegalStateException instead of blocking forever.
 */
package com.valtevex.sdk.internal.encoding;

import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

final class JavaSerializedClassLoadingLock {

    private static final long DEFAULT_TIMEOUT_SECONDS = 30;
    private static final Lock LOCK = new ReentrantLock();

    private JavaSerializedClassLoadingLock() {
        throw new UnsupportedOperationException();
    }

    static void acquire() {
        acquire(DEFAULT_TIMEOUT_SECONDS);
    }

    @VisibleForTesting
    static void acquire(long timeoutSeconds) {
        try {
            if (!LOCK.tryLock(timeoutSeconds, TimeUnit.SECONDS)) {
                throw new IllegalStateException("Timed out waiting for class loading lock after " + timeoutSeconds + " seconds");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for class loading lock", e);
        }
    }

    static void release() {
        LOCK.unlock();
    }
}
