package com.brivirix.hd3.domain.policy;

/**
 * When an operation that failed is tried again: while fewer than the allowed number of attempts
 * have been made, and only for a failure of one of the listed exception types (any failure when
 * none is listed).
 */
public final class RetryPolicy {

    private final int mMaxAttempts;
    private final Class<? extends Throwable>[] mRetryOn;

    @SafeVarargs
    public RetryPolicy(int maxAttempts, Class<? extends Throwable>... retryOn) {
        mMaxAttempts = maxAttempts;
        mRetryOn = retryOn;
    }

    /**
     * @param attempts the attempts made so far, the failed one included
     * @param failure what the last attempt failed with
     */
    public boolean shouldRetry(int attempts, Throwable failure) {
        // attempts counts the failed attempt. With maxAttempts 3, a retry follows the first and
        // second failures but not the third. A maxAttempts of 1 or less never retries.
        if (attempts >= mMaxAttempts) {
            return false;
        }
        // An empty list, as when no types are given, retries any failure.
        if (mRetryOn.length == 0) {
            return true;
        }
        for (Class<? extends Throwable> type : mRetryOn) {
            // isInstance also matches subclasses. A null failure matches no listed type.
            if (type.isInstance(failure)) {
                return true;
            }
        }
        return false;
    }
}
