package com.brivirix.hd3.domain.entity.schema;

import com.brivirix.hd3.utils.PackedString;

/**
 * The packed form of a meeting response the user chose: whether no response mail is sent
 * ("true" or "false"), its comment and the proposed start and end times.
 */
public class MeetingResponsePackedString extends PackedString {

    /**
     * The keys under which each value of the meeting response is stored in the packed string; the
     * getters read only these names.
     */
    private static final String DO_NOT_SEND_RESPONSE = "DONOTSEND";
    private static final String COMMENT = "COMMENT";
    private static final String PROPOSED_START_TIME = "PROPOSEDSTART";
    private static final String PROPOSED_END_TIME = "PROPOSEDEND";

    /**
     * Reads the values from a string in PackedString's packed form.
     */
    public MeetingResponsePackedString(String packed) {
        super(packed);
    }

    /**
     * The text "true" or "false", not a boolean; callers parse it.
     */
    public String getDoNotSendResponse() {
        return get(DO_NOT_SEND_RESPONSE);
    }

    public String getComment() {
        return get(COMMENT);
    }

    public String getProposedStartTime() {
        return get(PROPOSED_START_TIME);
    }

    public String getProposedEndTime() {
        return get(PROPOSED_END_TIME);
    }
}
