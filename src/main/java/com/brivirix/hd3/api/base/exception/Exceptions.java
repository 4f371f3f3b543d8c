package com.brivirix.hd3.api.base.exception;

import android.text.TextUtils;

import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.domain.http.NxConnectionHeader;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The conditions a job stops on that are not failures of the exchange itself.
 */
public final class Exceptions {

    private Exceptions() {
    }

    /**
     * The server sent the client to another address: an HTTP redirect, or 451 with the new
     * address in the X-MS-Location header. Keeps the HTTP status of the reply it came with.
     */
    public static class RedirectException extends NxHttpResponseException {

        private static final long serialVersionUID = 1L;

        private final String mRedirectString;

        public RedirectException(NxHttpResponseException cause, String redirectString) {
            // Copies the status, message and headers, so handlers of NxHttpResponseException see
            // the same reply.
            super(cause.getStatusCode(), cause.getMessage(), cause.getHeaders());
            // Keeps the original exception and its trace as the cause.
            initCause(cause);
            mRedirectString = redirectString;
        }

        public String getRedirectString() {
            return mRedirectString;
        }

        /**
         * The host name of the location the server gave (a URL, or a bare host), or null when it
         * names none.
         */
        public static String checkMicrosoftRedirectHost(String location) {
            // Example: a bare host with a port, "mx:443", gives "mx".
            return hostOf(location);
        }

        /** The host of the X-MS-Location header of a 451 reply, or null when it has none. */
        public static String checkMicrosoftRedirectHost(NxConnectionResponseBase response) {
            // When the header repeats, the last one is used. A null response gives null.
            NxConnectionHeader location = response == null ? null : response.getLastHeader("X-MS-Location");
            return location == null ? null : checkMicrosoftRedirectHost(location.getValue());
        }

        /**
         * The URL to send the Autodiscover request to: the location as given, taken as https when
         * it names no scheme; null when empty.
         */
        public static String checkAutodiscoverRedirectHost(String location) {
            if (TextUtils.isEmpty(location)) {
                return null;
            }
            String url = location.trim();
            return url.contains("://") ? url : "https://" + url;
        }

        /** The host name of a redirect location, a URL or a bare host. */
        public static String checkAutodiscoverRedirectHostAddressOnly(String location) {
            return hostOf(location);
        }

        /** The host name of the MobileSync URL that an Autodiscover reply gives. */
        public static String checkAutodiscoverAddressOnly(String url) {
            return hostOf(url);
        }

        private static String hostOf(String location) {
            if (TextUtils.isEmpty(location)) {
                return null;
            }
            // A scheme is added first: URI parses a string without one as a path, and then has no
            // host.
            String url = checkAutodiscoverRedirectHost(location);
            try {
                // getHost is also null for a host URI does not accept as a server name, such as
                // one with '_'.
                return new URI(url).getHost();
            } catch (URISyntaxException e) {
                return null;
            }
        }
    }

    /** The storage that a job writes its files to is not available. */
    public static class StorageNotReadyException extends Exception {
        /**
         * Carries no message: the type alone says what went wrong.
         */
        private static final long serialVersionUID = 1L;
    }

    /** The storage that a job writes its files to is full. */
    public static class StorageLowException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /** The job can't be run in this state, such as a fetch before the first sync key. */
    public static class UnSupportedJobException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * The items of a reply were too many to hand to the application's storage in one transaction.
     */
    public static class OutOfBinderTransation extends RuntimeException {
        /**
         * Unchecked, so it passes through code that declares no exceptions. The cause keeps the
         * original failure.
         */
        private static final long serialVersionUID = 1L;

        public OutOfBinderTransation(Throwable cause) {
            super(cause);
        }
    }
}
