/*
 * Runs a Global Address List lookup through the ActiveSync Search command and collects the matches
 * into a GalResult. makeupEASCommand builds the request from the query, the result range and, when
 * set up, picture options. handleResponse checks each status layer and passes a successful reply
 * to parseElement, which turns each result into a GalData map and stores or caches photos. run
 * retries the whole job once on two status codes, and the caller reads getResult afterwards.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandSearch;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.request.RequestSearch;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseSearch;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.Search.NameElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.OptionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.PictureElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.QueryElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.RangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.ResultElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.SearchElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.StoreElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.TotalElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.model.GalPhotoCache;
import com.brivirix.hd3.domain.model.GalResult;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.ssl.SSLException;

/**
 * Searches the Global Address List (GAL) via the ActiveSync Search command.
 */
public class JobGalSearch extends Job {
    private static final String TAG = "JobGalSearch";
    private final String mQuery;
    /**
     * Filled in place by parseElement. A job that runs more than once keeps adding to the same
     * GalResult.
     */
    private GalResult mResult;
    /**
     * Null unless the long constructor asked for pictures, so that the request carries no picture
     * options.
     */
    private PictureElement mPicture;
    private final Context mContext;
    /**
     * When non-empty, photos are written through GalPhotoCache and their saved location replaces
     * the raw picture data.
     */
    private String mSavePhotoUri;
    /**
     * Passed unchanged to RangeElement.createInstance, so the caller sets which slice of the
     * server's matches comes back.
     */
    private int mRangeStart, mRangeEnd;

    private boolean mDebug;

    /**
     * This constructor creates the result holder that parseElement fills; the longer
     * constructor adds the picture and photo options.
     */
    public JobGalSearch(Context context, CommandNotifier listener, String query, int rangeStart, int rangeEnd, DomainFactory factory) {
        super(context, factory, listener);
        mQuery = query;
        mPicture = null;
        mContext = context;
        mRangeStart = rangeStart;
        mRangeEnd = rangeEnd;
        mDebug = false;
        mResult = new GalResult();
    }

    public JobGalSearch(Context context, CommandNotifier listener, DomainFactory factory,
            String query, int rangeStart, int rangeEnd,
            double protocolVersion, boolean toCache, int clientWidth, int clientHeight, String photoSaveUri) {
        this(context, listener, query, rangeStart, rangeEnd, factory);
        // Pictures are requested only when isAboveVer14 accepts protocolVersion and toCache is
        // true. Otherwise mPicture stays null and the request has plain range options.
        mPicture = isAboveVer14(protocolVersion) ? makePicture(toCache, clientWidth, clientHeight) : null;
        mSavePhotoUri = photoSaveUri;
    }

    public void setDebug(final boolean debug) {
        mDebug = debug;
    }

    @Override
    public boolean isTrySyncAtException(Exception e) {
        return false; // do not try
    }

    @Override
    protected boolean isPolicyThrow() {
        return true;
    }

    /**
     * Returns null when toCache is false, so callers can pass the result straight into mPicture.
     */
    private PictureElement makePicture(boolean toCache, int clientWidth, int clientHeight) {
        PictureElement picture = null;
        if (toCache) {
            picture = PictureElement.createInstance(clientWidth, clientHeight);
        }
        return picture;
    }
    
    @Override
    public  EASCommandBase makeupEASCommand(Properties prop)
            throws IllegalArgumentException, EASClientException,
            EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, NxHttpResponseException, SSLException,
            UnknownHostException, SocketException, SocketTimeoutException,
            InterruptedIOException, IOException, Exceptions.UnSupportedJobException {

        // Only null is rejected, and before any request objects are built. An empty query string
        // still goes to the server.
        if (mQuery == null) {
            if (mDebug) {
                LogTimber.tag(TAG).d("Query should not be NULL.");
            }
            throw new IllegalArgumentException("Query should not be NULL.");
        }

        OptionsElement options = null;
        RangeElement range = RangeElement.createInstance(mRangeStart, mRangeEnd);
        // The four-argument OptionsElement constructor is needed only to attach the picture, with
        // its two middle options left null.
        if (mPicture != null) {
            options = new OptionsElement(range, null, null, mPicture); // GAL
        } else {
            options = new OptionsElement(range);
        }

        QueryElement query = new QueryElement(mQuery);
        // The store is named GAL here, and the same name is passed to CommandSearch.
        StoreElement store = StoreElement.createInstance(NameElement.GAL, query, options);
        SearchElement search = new SearchElement(store);

        CommandSearch command = new CommandSearch(mNetworkManager.createHttpClient(prop), getFileManager(), search, NameElement.GAL);
        if (mDebug) {
            LogTimber.tag(TAG).d("=== Search request ===\n%s", command.getRequest().getRequestBody());
        }
        return command;
    }

    @Override
    public int parseElement(TopLevelElement top) throws EASResponseException {
        // Returning 1 in the early exits matches the value returned after a full parse.
        SearchElement root = (SearchElement) top;
        if (root == null || root.mResponse == null || root.mResponse.mStore == null) {
            return 1;
        }
        if (root.mResponse.mStore.mResult == null) {
            return 1;
        }
        ResultElement[] result = root.mResponse.mStore.mResult;
        if (result != null) {

            // The server's total is taken as given when present. The fallback after the loop
            // covers a missing or non-positive total.
            TotalElement total = ResponseSearch.getTotal(root);
            if (total != null) {
                mResult.total = Integer.valueOf(total.value());
            }
            // One cache object serves every result in this response, and it is created even when
            // no result carries a photo.
            File cacheDir = getFileManager().getCacheDir();
            GalPhotoCache cache = new GalPhotoCache(cacheDir, mSavePhotoUri);
            int count = 0;
            for (int i = 0, size = result.length; i < size; i++) {
                // Skipped entries do not advance count, so ids stay contiguous: for entries [A,
                // null, B], A gets "0" and B gets "1".
                if (result[i] == null || result[i].mProperties == null) {
                    continue;
                }
                GalResult.GalData galData = new GalResult.GalData();

                galData.put("_id", String.valueOf(count));
                if (result[i].mProperties.mGALProperties.mAlias != null) {
                    galData.put("alias", result[i].mProperties.mGALProperties.mAlias.value());
                }

                if (result[i].mProperties.mGALProperties.mCompany != null) {
                    galData.put("company", result[i].mProperties.mGALProperties.mCompany.value());
                }

                if (result[i].mProperties.mGALProperties.mDisplayName != null) {
                    galData.put("displayName", result[i].mProperties.mGALProperties.mDisplayName.value());
                    // displayName and emailAddress are kept both as map entries and as direct
                    // fields of GalData.
                    galData.displayName = result[i].mProperties.mGALProperties.mDisplayName.value();
                }

                if (result[i].mProperties.mGALProperties.mEmailAddress != null) {
                    galData.put("emailAddress", result[i].mProperties.mGALProperties.mEmailAddress.value());
                    galData.emailAddress = result[i].mProperties.mGALProperties.mEmailAddress.value();
                }

                if (result[i].mProperties.mGALProperties.mFirstName != null) {
                    galData.put("firstName", result[i].mProperties.mGALProperties.mFirstName.value());
                }

                if (result[i].mProperties.mGALProperties.mHomePhone != null) {
                    galData.put("homePhone", result[i].mProperties.mGALProperties.mHomePhone.value());
                }

                if (result[i].mProperties.mGALProperties.mMobilePhone != null) {
                    galData.put("mobilePhone", result[i].mProperties.mGALProperties.mMobilePhone.value());
                }

                if (result[i].mProperties.mGALProperties.mLastName != null) {
                    galData.put("lastName", result[i].mProperties.mGALProperties.mLastName.value());
                }

                if (result[i].mProperties.mGALProperties.mOffice != null) {
                    galData.put("office", result[i].mProperties.mGALProperties.mOffice.value());
                }

                if (result[i].mProperties.mGALProperties.mPhone != null) {
                    galData.put("workPhone", result[i].mProperties.mGALProperties.mPhone.value());
                }

                if (result[i].mProperties.mGALProperties.mTitle != null) {
                    galData.put("title", result[i].mProperties.mGALProperties.mTitle.value());
                }

                if (result[i].mProperties.mGALProperties.mPicture != null) {
                    if (result[i].mProperties.mGALProperties.mPicture.mData != null) {
                        // Both forms are read up front: the text value is used when there is no
                        // save location, and the bytes when there is one.
                        String picture = result[i].mProperties.mGALProperties.mPicture.mData.value();
                        byte[] b = result[i].mProperties.mGALProperties.mPicture.mData.getBytes();
                        // with a save location, store the photo in the cache and keep its uri
                        if (!TextUtils.isEmpty(mSavePhotoUri)) {
                            // If write returns null the entry gets no "photo" key at all, and it
                            // keeps no raw-data fallback either.
                            String ret =  cache.write(b);
                            if (ret != null) {
                                galData.put("photo", ret);
                            }
                        } else {
                            galData.put("photo", picture);
                        }
                    }
                }
                mResult.addGalData(galData);

                count++;
            }
            // Without a usable total, 0 means no matches and -1 means "matches exist, count
            // unknown". For example, a missing total with 5 kept results gives -1.
            if (mResult.total <= 0) {
                mResult.total = 0;
                if (count != 0) {
                    mResult.total = -1;
                }
            }
        }
        return 1;
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response) throws EASResponseException {
        RequestSearch req = (RequestSearch) request;
        ResponseSearch resp = (ResponseSearch) response;

        assert (req != null);
        assert (resp != null);
        if (mDebug) {
            LogTimber.tag(TAG).d("=== Search response ===\n%s", resp.getTopElement());
        }

        SearchElement topReply = resp.getTopElement();
        if (topReply == null) {
            throw new EASResponseException("Empty Search response.");
        }
        // Status for the entire request.
        StatusElement status = ResponseSearch.getStatus(topReply);
        // The top-level status is checked only for presence, and its value is not used afterwards.
        // The store status is what decides the outcome.
        if (status == null) {
            throw new EASResponseException("Null Search status.");
        }

        StoreElement store = ResponseSearch.getStore(topReply);
        if (store == null) {
            throw new EASResponseException("Null Search store.");
        }
        // Status of the store parameter.
        status = store.mStatus;
        if (status == null) {
            throw new EASResponseException("Null Search status of store.");
        }
        
        if (status == StatusElement.SUCCESS) {
            // The value parseElement returns is ignored here.
            parseElement(resp.getTopElement());
        }

        // The store status code becomes the job's result, and run switches on these values.
        return status.enumValue();
    }
    
    @Override
    public int run(final AccountEntity account, Properties prop) throws EasCommonException {
        // Codes 3 and 10 rerun the whole job once, and the second attempt's status is returned
        // without further retries. All other codes are only logged.
        int status = super.run(account, prop);
        switch (status) {
            case 1: break; // successful with our successful parseElement
            case 2: LogTimber.tag(TAG).v("Protocol violation/XML validation error."); break;
            case 3: LogTimber.tag(TAG).v("Server error."); status = super.run(account, prop); break;
            case 8: LogTimber.tag(TAG).v("The search query is too complex."); break;
            case 9: LogTimber.tag(TAG).v("Unable to execute mContext query because Content Indexing is not loaded.");
                break;
            case 10: LogTimber.tag(TAG).v("Search timed out."); status = super.run(account, prop); break; 
            case 11: LogTimber.tag(TAG).v("Bad CollectionId (must do a FolderSync Command).");
                break;
            case 12: LogTimber.tag(TAG).v("Server reached the end of the range that is retrievable by synchronization.");
                break;
            default: break;
        }
        return status;
    }
    
    /**
     * Meant for the value run returns, which is a store status code.
     */
    public static boolean isSuccess(int statusCode) {
        return statusCode == StatusElement.SUCCESS.enumValue();
    }

    public GalResult getResult() {
        // Created by both constructors, so it is never null.
        return mResult;
    }
}
