/*
 * Runs a global address list query through JobGalSearch for the window from start to end,
 * optionally fetching contact pictures. It returns a Bundle with the hit count and status code.
 * The full GalResult, carrying either the job's result or an error type and status, is kept for
 * getExtra. setDebug only reaches the job if it is called before execute.
 */
package com.brivirix.hd3.api.activesync.ops.search;

import android.content.Context;
import android.os.Bundle;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.JobGalSearch;
import com.brivirix.hd3.api.activesync.ops.EasOperation;
import com.brivirix.hd3.domain.model.GalResult;

/**
 * Executes GAL search
 */
public class SearchGAL implements SearchImpl {
    private static final String TAG = SearchGAL.class.getSimpleName();
    private Context mContext;
    private EasOperation mOps;
    private Bundle mResult = new Bundle();
    private String mQuery;
    private int mStart;
    private int mEnd;
    private boolean mPicture;
    private String mSavePhotoUri;
    private GalResult mGalResult;
    private boolean mDebug;

    public SearchGAL(Context context, EasOperation op, String query,
            int start, int end, boolean picture, String savePhotoUri) {
        this.mContext = context;
        this.mOps = op;
        this.mQuery = query;
        this.mStart = start;
        this.mEnd = end;
        this.mPicture = picture;
        this.mSavePhotoUri = savePhotoUri;
        this.mDebug = false;
    }

    @Override
    public Bundle execute() {
        final Double protocolVersion = mOps.getProtocolVersion();
        // Each picture is capped at 100 * 1024 bytes.
        final int pictureMaxSizeInBytes = 100 * 1024;
        int picturesPerLoad = mEnd - mStart;
        // The picture batch size is the window width, at least 1. For example, start 0 and end 20
        // give 20, and equal start and end give 1.
        if (picturesPerLoad <= 0) {
            picturesPerLoad = 1;
        }

        int statusCode;
        final JobGalSearch galJob = new JobGalSearch(mContext, mOps, mOps.getDomainFactory(), mQuery,
                mStart, mEnd,
                protocolVersion, mPicture,
                pictureMaxSizeInBytes, picturesPerLoad, mSavePhotoUri);
        try {
            galJob.setDebug(mDebug);
            statusCode = galJob.run(mOps.getAccount(), mOps.getAuth(true));
            mGalResult = galJob.getResult();
            // The job's status is copied into the result so getExtra callers see it alongside the
            // entries.
            mGalResult.errorCode = statusCode;

        } catch (EasCommonException e) {
            // The error type defaults to 2; client errors give 3 and network errors give 1,
            // checked in that order.
            int type = 2;
            if (e.isClientError()) {
                type = 3;
            } else if (e.isNetworkError()) {
                type = 1;
            }
            statusCode = e.getStatusCode();
            mGalResult = new GalResult(type, statusCode);
        } catch (Exception e) {
            // Any other exception yields status 65666 and error type 3.
            statusCode = 65666;
            mGalResult = new GalResult(3, statusCode);
        }
        // Only a successful status exposes the result total; otherwise the hit count is 0, and
        // getExtra still returns the error GalResult.
        if (JobGalSearch.isSuccess(statusCode)) {
            mResult.putInt(HIT_COUNT, mGalResult.total);
        } else {
            mResult.putInt(HIT_COUNT, 0);
        }
        mResult.putInt(STATUS_CODE, statusCode);
        return mResult;
    }

    @Override
    public Object getExtra() {
        return mGalResult;
    }

    @Override
    public void setDebug(final boolean debug) {
        mDebug = debug;
    }
}
