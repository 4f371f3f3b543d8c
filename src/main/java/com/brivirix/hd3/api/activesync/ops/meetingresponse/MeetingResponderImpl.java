/*
 * Three-step contract that MeetingResponder drives: precheck, main work, then cleanup.
 */
package com.brivirix.hd3.api.activesync.ops.meetingresponse;

public interface MeetingResponderImpl {
    public boolean onPreExecute();
    public boolean execute();
    public void onPostExecute();
}
