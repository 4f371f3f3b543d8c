/*
 * Searches the document library for entries matching a link id and collects what the server
 * returns. The constructor stores the value and range end; setUserData adds credentials, which are
 * read only when makeupEASCommand runs. makeupEASCommand builds Search, Store (DocumentLibrary)
 * and a Query with one EqualTo clause, plus Options when the range end is positive. handleResponse
 * checks the reply, prefers the store's status over the top-level one, and on SUCCESS appends one
 * SearchResultData per result to mResult. getSerchInfo reads that list.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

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
import com.brivirix.hd3.api.base.protocol.namespace.DocumentLibrary.LinkIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.EqualToElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.NameElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.OptionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.PasswordElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.QueryElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.RangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.ResultElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.SearchElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.StoreElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.UserNameElement;
import com.brivirix.hd3.api.base.protocol.namespace.Search.ValueElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;

import javax.net.ssl.SSLException;

public class JobSearchSharedResources extends Job {
    private static final String TAG = JobSearchSharedResources.class.getSimpleName();

    private String mValue;
    private int mRange;
    private String mUserName;
    private String mPassword;
    /**
     * Created once in the constructor and only appended to, so it accumulates across handled
     * responses.
     */
    private ArrayList<SearchResultData> mResult;

    /**
     * One returned document-library entry; isFolder and isHidden keep the integer flags as sent by
     * the server.
     */
    public class SearchResultData {
        public int isFolder;
        public String linkId;
        public String displayName;
        public String contentType;
        public long fileSize;
        public String createTime;
        public String modifyTime;
        public int isHidden;

        /**
         * Folders keep contentType null and fileSize 0, because handleResponse reads those only
         * for non-folders.
         */
        public SearchResultData() {
            isFolder = 0;
            linkId = null;
            displayName = null;
            contentType = null;
            fileSize = 0;
            createTime = null;
            modifyTime = null;
            isHidden = 0;
        }
    }

    public JobSearchSharedResources(Context context,
                                    CommandNotifier service, final String value, final int rangeEnd, final DomainFactory domainFactory) {
        super(context, domainFactory, service);

        mValue = value;
        mRange = rangeEnd;
        // Credentials stay null unless setUserData is called before the command is built.
        mUserName = null;
        mPassword = null;
        mResult = new ArrayList<SearchResultData>();
    }

    /**
     * Takes effect only if called before makeupEASCommand, and only when the range end is
     * positive, since the credentials travel inside OptionsElement.
     */
    public void setUserData(final String userName, final String password) {
        mUserName = userName;
        mPassword = password;
    }

    @Override
    public int parseElement(TopLevelElement element) throws EASResponseException {
        return 0;
    }

    @Override
    protected EASCommandBase<EASRequest, EASResponse> makeupEASCommand(final Properties prop)
            throws IllegalArgumentException, EASClientException,
            EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, NxHttpResponseException, SSLException,
            UnknownHostException, SocketException, SocketTimeoutException,
            InterruptedIOException, IOException, Exceptions.StorageNotReadyException,
            Exceptions.UnSupportedJobException {
        // make up command
        if (mValue == null) {
            // The value is the only search key, so a null value stops the command from being
            // built.
            throw new IllegalArgumentException("Value should not be NULL.");
        }

        OptionsElement options = null;
        // With rangeEnd 9 the range is 0 to 9; with 0 or less no Options are sent, so credentials
        // set by setUserData are dropped too.
        if (mRange > 0) {
            options = new OptionsElement(RangeElement.createInstance(0, mRange),
                    UserNameElement.createInstance(mUserName), PasswordElement.createInstance(mPassword));
        }
        // Only the EqualTo slot of the query is filled; it pairs a LinkId element with the
        // searched value.
        QueryElement query = new QueryElement(null, null, null, null, null,
                new EqualToElement(new LinkIdElement(""), new ValueElement(mValue)),  null, null);
        StoreElement store = StoreElement.createInstance(NameElement.DOCUMENT_LIBRARY, query, options);
        SearchElement top = new SearchElement(store);
        // The store name is passed to the command as well as to the element tree.
        CommandSearch command = new CommandSearch(mNetworkManager.createHttpClient(prop), getFileManager(), top, NameElement.DOCUMENT_LIBRARY);
        // The cast through the raw type lets the CommandSearch fit the generic return type; it is
        // an unchecked cast.
        return (EASCommandBase<EASRequest, EASResponse>) (EASCommandBase) command;
    }

    @Override
    protected int handleResponse(final EASRequest request, final EASResponse response)
            throws EASResponseException, Exceptions.StorageNotReadyException,
            Exceptions.StorageLowException, EASClientException {
        RequestSearch requestSearch = (RequestSearch) request;
        ResponseSearch responseSearch = (ResponseSearch) response;
        assert (requestSearch != null);
        assert (responseSearch != null);

        // sanity checks
        SearchElement top = responseSearch.getTopElement();
        if (top == null) {
            throw new EASResponseException("Empty Search response.");
        }

        // The top-level status is returned only when the response has no Store element; otherwise
        // the value that decides success and is returned is the store's own status.
        StatusElement stat = ResponseSearch.getStatus(top);
        if (stat == null) {
            throw new EASResponseException("Null Search status.");
        }

        StoreElement store = ResponseSearch.getStore(top);
        if (store == null) {
            // With no Store element, the top-level status value is returned and no results are
            // recorded.
            return stat.enumValue();
        }
        stat = store.mStatus;
        if (stat == null) {
            throw new EASResponseException("Null Search store status.");
        }

        // Only a SUCCESS store status fills mResult; any other status is returned with the list
        // unchanged.
        if(stat == StatusElement.SUCCESS) {
            ResultElement[] resultElem = ResponseSearch.getResult(top);
            ResultElement elem = null;
            if(resultElem != null && resultElem.length > 0) {
                for(int i = 0; i < resultElem.length; i++) {
                    elem = resultElem[i];
                    SearchResultData data = new SearchResultData();
                    data.isFolder = elem.mProperties.mDocLibProperties.mIsFolder.intValue();
                    // Backslashes become forward slashes, e.g. "a\b\c.doc" is stored as
                    // "a/b/c.doc".
                    data.linkId = elem.mProperties.mDocLibProperties.mLinkId.value().replace("\\", "/");
                    data.displayName = elem.mProperties.mDocLibProperties.mDisplayName.value();
                    // Content type and length are read only for files; the length text is parsed
                    // with Long.parseLong, which throws on non-numeric text.
                    if(data.isFolder == 0) {
                        data.contentType = elem.mProperties.mDocLibProperties.mContentType.value();
                        data.fileSize = Long.parseLong(elem.mProperties.mDocLibProperties.mContentLength.value());
                    }
                    data.createTime = elem.mProperties.mDocLibProperties.mCreationDate.value();
                    data.modifyTime = elem.mProperties.mDocLibProperties.mLastModifiedDate.value();
                    data.isHidden = elem.mProperties.mDocLibProperties.mIsHidden.intValue();
                    mResult.add(data);
                }
            }
        }

        // Returns the store status value for success and failure alike.
        return stat.enumValue();
    }

    public ArrayList<SearchResultData> getSerchInfo() {
        // Returns the live list, so later handled responses also show up in it.
        return mResult;
    }
}
