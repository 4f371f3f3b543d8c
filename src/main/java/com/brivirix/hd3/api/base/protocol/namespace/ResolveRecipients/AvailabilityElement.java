package com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * Free/busy: the request asks for the recipients' state between two times; the reply gives, per
 * recipient, a status and the merged free/busy string.
 */
public class AvailabilityElement extends TopLevelElement {

    public final StatusElement mStatus;
    public final MergedFreeBusyElement mMergedFreeBusy;
    /**
     * Only sent: the parser leaves these null, and the request leaves the status and free/busy
     * null.
     */
    private final StartTimeElement mStartTime;
    private final EndTimeElement mEndTime;

    private AvailabilityElement(StartTimeElement startTime, EndTimeElement endTime, StatusElement status,
                                MergedFreeBusyElement mergedFreeBusy) {
        super("ResolveRecipients:", "Availability");
        mStartTime = startTime;
        mEndTime = endTime;
        mStatus = status;
        mMergedFreeBusy = mergedFreeBusy;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mStartTime, mEndTime, mStatus, mMergedFreeBusy};
    }

    /** The request for the span from start to end (UTC, as yyyy-MM-dd'T'HH:mm:ss.SSS'Z'). */
    public static AvailabilityElement createInstance(String start, String end) {
        // Both times are wrapped as given; nothing here checks their format or that start comes
        // before end.
        return new AvailabilityElement(new StartTimeElement(start), new EndTimeElement(end), null, null);
    }

    public static AvailabilityElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // Any StartTime or EndTime in the reply is not read.
        return new AvailabilityElement(null, null, StatusElement.createInstance(child(e, "Status")),
                MergedFreeBusyElement.createInstance(child(e, "MergedFreeBusy")));
    }
}
