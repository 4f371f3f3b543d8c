/*
 * Chains account finders: a finder keeps a FIFO queue of other finders added through register, and
 * searchAll polls them in order, returning the first result with error code 0; subclasses
 * implement search for a single server.
 */
package com.brivirix.hd3.api.activesync.ops.autodiscover;

import com.brivirix.hd3.domain.model.AutoDiscoverItemResult;

import java.util.LinkedList;
import java.util.Queue;

public abstract class EasAccountFinder {
    public static final String TAG = EasAccountFinder.class.getSimpleName();
    private Queue<EasAccountFinder> mFinders = new LinkedList<>();

    public void register(EasAccountFinder finder) {
        mFinders.add(finder);
    }

    public AutoDiscoverItemResult searchAll() {
        AutoDiscoverItemResult result = new AutoDiscoverItemResult(2);
        // Polling removes each finder, so the queue is drained and a second searchAll call returns
        // the initial code-2 result at once.
        while (mFinders.size() > 0) {
            EasAccountFinder finder = mFinders.poll();
            result = finder.search();
            if (result.getErrorCode() == 0) {
                // Found it
                return result;
            }
        }
        // Reached when no finder succeeded: this is the code-2 result if nothing was queued,
        // otherwise the last finder's failing result.
        return result;
    }

    public abstract AutoDiscoverItemResult search();
}
