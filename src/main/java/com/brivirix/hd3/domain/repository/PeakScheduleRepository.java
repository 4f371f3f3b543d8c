package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.domain.model.SyncProfile;

import java.util.HashMap;
import java.util.Map;

/**
 * The peak schedules of the accounts whose sync interval follows one (interval -3), kept in
 * memory by account id. A schedule can't be changed, so it is handed out as it is stored.
 */
public class PeakScheduleRepository {

    /**
     * Only reached through the synchronized methods, as a HashMap gives no thread safety of its
     * own.
     */
    private final Map<Long, SyncProfile.PeakSchedule> mSchedules = new HashMap<>();

    public PeakScheduleRepository() {
    }

    /** Sets the account's peak schedule; null removes it. */
    public synchronized void save(long accountId, SyncProfile.PeakSchedule schedule) {
        // A null is never stored, so a null from getPeakSchedule always means the account has no
        // schedule.
        if (schedule == null) {
            mSchedules.remove(accountId);
        } else {
            mSchedules.put(accountId, schedule);
        }
    }

    /** The account's peak schedule, or null when it has none. */
    public synchronized SyncProfile.PeakSchedule getPeakSchedule(long accountId) {
        return mSchedules.get(accountId);
    }
}
