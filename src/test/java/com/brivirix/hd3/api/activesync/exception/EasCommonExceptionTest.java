/*
 * Feeds EasCommonException single exceptions and chains, and checks the integer code
 * handleException maps each to and the predicates an EasCommonException gives. Network, HTTP,
 * server, provisioning, client and parsing failures each have expected codes. The tests also cover
 * two behaviours: rethrowing a parse exception caused by running out of memory, and finding a read
 * timeout only within a limited depth of causes.
 */
package com.brivirix.hd3.api.activesync.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivirix.hd3.api.base.exception.CanceledRequestException;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.exception.ProvisionException;
import com.brivirix.hd3.api.base.exception.ProvisionPolicyException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.domain.exception.EASClientException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

@RunWith(RobolectricTestRunner.class)
public class EasCommonExceptionTest {

    /**
     * Passes the application context and the tag "test". Only the returned code is checked.
     */
    private static int code(Exception e) {
        return EasCommonException.handleException(RuntimeEnvironment.getApplication(), "test", e);
    }

    @Test
    public void networkFailuresMapToNetworkErrors() {
        assertEquals(131075, code(new SocketTimeoutException()));
        assertEquals(131076, code(new UnknownHostException("nowhere")));
        SSLHandshakeException handshake = new SSLHandshakeException("bad certificate");
        assertEquals(131077, code(handshake));
        // The same handshake exception maps to 131077 and is also flagged as an invalid
        // certificate.
        assertTrue(EasCommonException.isInvalidSSLCertificate(handshake));
        // Any I/O failure whose message says it timed out is a timeout, whatever its type.
        assertEquals(131075, code(new IOException("Read timed out")));
        // Any other I/O message falls to 131085.
        assertEquals(131085, code(new IOException("broken pipe")));
        // Built with a null context, yet still reports a network error from the cause's type.
        assertTrue(new EasCommonException(null, "test", new UnknownHostException()).isNetworkError());
    }

    @Test
    public void httpAndServerStatusesPassThrough() {
        EasCommonException unauthorized = new EasCommonException(null, "test",
                new NxHttpResponseException(401, "Unauthorized"));
        // The HTTP status is kept as the status code. 401 counts as a client error and not a
        // server error.
        assertEquals(401, unauthorized.getStatusCode());
        assertTrue(unauthorized.isClientError());
        assertFalse(unauthorized.isServerError());
        // A redirect keeps the HTTP status of the reply that carried it.
        assertEquals(451, code(new Exceptions.RedirectException(
                new NxHttpResponseException(451, "moved"), "new.example.com")));
        // A reply without a status of its own gets the generic server code.
        assertEquals(131079, code(new EASResponseException("Empty response.")));
        // A server status given with the exception, here 177, is returned as the code.
        assertEquals(177, code(new EASResponseException("Sync failed", 177)));
    }

    @Test
    public void provisioningAndClientFailuresHaveTheirOwnCodes() {
        assertEquals(65667, code(new ProvisionException("Provision failed...")));
        assertEquals(65668, code(new ProvisionPolicyException("449")));
        // Policy failures of both types map to the same 65668.
        assertEquals(65668, code(new PolicyException("unsupported")));
        assertEquals(131086, code(new CanceledRequestException("Request aborted")));
        // An EASClientException keeps the code it was given. Without one it gets 65666, the same
        // code as a WbxmlException without an out-of-memory cause.
        assertEquals(65656, code(new EASClientException(new IOException(), 65656)));
        assertEquals(65666, code(new EASClientException("Body is empty.")));
        // A NullPointerException gets 65684.
        assertEquals(65684, code(new NullPointerException()));
    }

    @Test
    public void outOfMemoryWhileParsingIsReportedApart() throws Exception {
        WbxmlException oom = new WbxmlException(new OutOfMemoryError(), 131090);
        assertEquals(131090, code(oom));
        assertEquals(65666, code(new WbxmlException("parse fail")));
        try {
            // The WbxmlException carrying the OutOfMemoryError is one cause down and must be
            // rethrown as the same object.
            EasCommonException.throwIfOccuredOutOfMemory(new Exception(oom));
            throw new AssertionError("not rethrown");
        } catch (WbxmlException e) {
            assertEquals(oom, e);
        }
        // A parse failure without an out-of-memory cause must not throw.
        EasCommonException.throwIfOccuredOutOfMemory(new Exception(new WbxmlException("parse fail")));
    }

    @Test
    public void readTimeoutIsFoundWithinThreeCauses() {
        IOException readTimeout = new IOException("Read timed out");
        Exception third = new Exception(null, new Exception(null, readTimeout));
        // Counting from the EasCommonException, third is cause 1, its wrapper is cause 2 and the
        // timeout is cause 3, so it is found.
        assertTrue(new EasCommonException(null, "test", third).isCausedByReadTimeout());
        // One more wrapping puts the timeout at cause 4, and it is no longer found.
        assertFalse(new EasCommonException(null, "test", new Exception(null, third))
                .isCausedByReadTimeout());
        // The message must say "Read timed out". A connect timeout is not reported.
        assertFalse(new EasCommonException(null, "test", new IOException("connect timed out"))
                .isCausedByReadTimeout());
    }
}
