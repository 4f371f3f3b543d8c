/*
 * Contract for one search run: execute returns a Bundle keyed by STATUS_CODE and HIT_COUNT, and
 * getExtra gives any further result.
 */
package com.brivirix.hd3.api.activesync.ops.search;

import android.os.Bundle;

public interface SearchImpl {
    String STATUS_CODE = "statusCode";
    String HIT_COUNT = "hitCount";

    Bundle execute();
    Object getExtra();
    void setDebug(final boolean debug);
}
