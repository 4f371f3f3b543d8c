/*
 * Runs a MeetingResponderImpl in order: execute only if onPreExecute succeeds, then onPostExecute
 * always. A failed precheck still returns true.
 */
package com.brivirix.hd3.api.activesync.ops.meetingresponse;

public class MeetingResponder {

    private MeetingResponderImpl impl;

    public MeetingResponder(MeetingResponderImpl impl) {
        this.impl = impl;
    }

    public boolean execute() {
        boolean result = true;
        if ( impl.onPreExecute() ) {
            result = impl.execute();
        }
        impl.onPostExecute();
        return result;
    }

}
