package com.brivirix.hd3.api.base.protocol.command;

import com.brivirix.hd3.api.base.http.NxCommonResponse;
import com.brivirix.hd3.domain.http.NxCommonRequest;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;

/**
 * Told of each step of a command's exchange.
 */
public interface CommandNotifier {
    /** Before the request is sent; timeout is the command's disconnect time or -1. */
    void onRequestPrepared(NxCommonRequest request, int timeout);

    /** After the exchange, even when it failed; response is null then. */
    void onRequestExecuted(NxCommonRequest request, NxConnectionResponseBase response, int timeout);

    /** After the reply was read. */
    void onResponsePrepared(NxCommonRequest request, NxCommonResponse response);
}
