package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.domain.model.FreeBusyResult;

/**
 * The free/busy times of people (ResolveRecipients Availability).
 */
public interface FreeBusyOperation {

    /**
     * The free/busy data of the addresses between the two times (MS-ASCMD date-times): what the
     * server answered, null when it gave nothing.
     */
    FreeBusyResult queryFreeBusy(String[] current, String startDate, String endDate);
}
