package com.brivirix.hd3.api.dns;

/**
 * One DNS SRV record (RFC 2782): the host and port that offer a service, with the record's
 * priority (lower is tried first) and weight (share of the load among equal priorities).
 */
public class SRVRecord {

    final int mPriority;
    final int mWeight;
    private final int mPort;
    private final String mTarget;

    SRVRecord(int priority, int weight, int port, String target) {
        mPriority = priority;
        mWeight = weight;
        mPort = port;
        mTarget = target;
    }

    /** The host name of the server, without the final dot. */
    public String getTarget() {
        return mTarget;
    }

    public int getPort() {
        return mPort;
    }

    @Override
    public String toString() {
        // Fields in the order of an SRV record's text form: priority 10, weight 60 and port 443
        // give "10 60 443 " and then the target.
        return mPriority + " " + mWeight + " " + mPort + " " + mTarget;
    }
}
