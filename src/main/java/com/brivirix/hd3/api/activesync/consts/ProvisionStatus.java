package com.brivirix.hd3.api.activesync.consts;

/**
 * Status codes in a Provision response, split into per-policy and overall values; both start at 1
 * for success.
 */
public final class ProvisionStatus {
    public final static class  Response {

        // Status values of a policy in a Provision response.
        public final static class Policy {
            public final static int SUCCESS = 1;
            public final static int NO_POLICY = 2;
            public final static int UNKNOWN_POLICY_TYPE = 3;
            public final static int CORRUPTED_POLICY_DATA = 4;
            public final static int WRONG_POLICY = 5;
        }

        // Overall status values of a Provision response.
        public final static class Provision {
            public final static int SUCCESS = 1;
            public final static int PROTOCOL_ERROR = 2;
            public final static int GENERAL_SERVER_ERROR = 3;
        }
    }
}
