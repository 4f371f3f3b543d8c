package com.brivirix.hd3.domain.model;

import com.brivirix.hd3.domain.repository.PeakScheduleRepository;

import java.util.Calendar;

/**
 * The sync interval of an account whose interval follows its peak schedule (interval -3): the
 * peak interval on the peak days between the peak start and end, the off-peak interval at any
 * other time. Intervals are minutes, or -2 for push and -1 for no automatic sync.
 */
public class SyncProfile {

    /** The interval when the account has no peak schedule: no automatic sync. */
    private static final int NO_SYNC = -1;

    private final PeakScheduleRepository mRepository;
    private final long mAccountId;

    /**
     * An account's peak schedule. The days are bits, Sunday 1 to Saturday 64 (1 shifted by
     * Calendar.DAY_OF_WEEK - 1); start and end are minutes of the day, and an end before the start
     * runs past midnight into the next day.
     */
    public static final class PeakSchedule {
        private final int mPeakDays;
        private final int mPeakStartMinute;
        private final int mPeakEndMinute;
        private final int mPeakInterval;
        private final int mOffPeakInterval;

        public PeakSchedule(int peakDays, int peakStartMinute, int peakEndMinute, int peakInterval,
                int offPeakInterval) {
            mPeakDays = peakDays;
            mPeakStartMinute = peakStartMinute;
            mPeakEndMinute = peakEndMinute;
            mPeakInterval = peakInterval;
            mOffPeakInterval = offPeakInterval;
        }

        /** Whether the time falls in a peak period, which belongs to the day it starts on. */
        boolean isPeak(Calendar time) {
            // Minute of the day: 13:30 gives 810.
            int minute = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
            // DAY_OF_WEEK runs Sunday 1 to Saturday 7, so today is 0 to 6, the bit index of the
            // days.
            int today = time.get(Calendar.DAY_OF_WEEK) - 1;
            // Equal start and end make an empty window: no time is peak. For 22:00 to 06:00 on
            // Friday only, Friday 23:00 and Saturday 05:00 are peak, Friday 05:00 is not.
            if (mPeakStartMinute <= mPeakEndMinute) {
                return isPeakDay(today) && minute >= mPeakStartMinute && minute < mPeakEndMinute;
            }
            // past midnight: the evening of a peak day, or the morning after one
            return (isPeakDay(today) && minute >= mPeakStartMinute)
                    || (isPeakDay((today + 6) % 7) && minute < mPeakEndMinute);
        }

        private boolean isPeakDay(int dayIndex) {
            // Monday is bit 1 << 1 = 2.
            return (mPeakDays & (1 << dayIndex)) != 0;
        }
    }

    public SyncProfile(PeakScheduleRepository repository, long accountId) {
        mRepository = repository;
        mAccountId = accountId;
    }

    /** The interval in force now. */
    public int getCurrentSyncInterval() {
        // The schedule is read on every call, so a change to it counts from the next call.
        PeakSchedule schedule = mRepository.getPeakSchedule(mAccountId);
        if (schedule == null) {
            return NO_SYNC;
        }
        // Calendar.getInstance() is now in the default time zone, so peak hours follow the
        // device's zone.
        return schedule.isPeak(Calendar.getInstance()) ? schedule.mPeakInterval : schedule.mOffPeakInterval;
    }
}
