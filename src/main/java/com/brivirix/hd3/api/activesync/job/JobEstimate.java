/*
 * Asks the server, via GetItemEstimate, for an item-count estimate for each target folder, and
 * keeps the parsed reply so that counts can be read afterwards. Targets come either from one
 * mailbox plus a filter or from a caller-supplied list. makeupEASCommand converts them through
 * makeCollections into CollectionElements whose layout depends on the protocol version, and
 * CommandGetItemEstimate sends them. handleResponse passes the reply's top element to
 * parseElement, which stores it in mGetItemEstimate and checks the status and estimate of the
 * first target only. getEstimate then reads a collection's count from that stored element,
 * returning -1 before a reply arrives or when the collection is absent.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandGetItemEstimate;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.request.RequestGetItemEstimate;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseGetItemEstimate;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.FilterTypeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.OptionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncKeyElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemEstimate.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemEstimate.CollectionElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemEstimate.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemEstimate.CollectionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemEstimate.EstimateElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemEstimate.GetItemEstimateElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemEstimate.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.MailboxEntity;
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
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLException;

public class JobEstimate extends Job {
    /**
     * Describes one folder to estimate. The one-argument constructor leaves syncKey and
     * collectionId null, filter and type at -1, and flags at 0. A target built that way falls to
     * the default case in makeCollections and throws, but it can still match others through equals
     * by id.
     */
    public static class ItemEstimateTarget {
        public final long id;
        public final String syncKey;
        public final String collectionId;
        public final int filter;
        public final int type;
        /**
         * Package-private. It is read only in makeCollections, where bit 0x80 decides whether a
         * type 3 target gets the EMAIL class.
         */
        final int flags;

        public ItemEstimateTarget(long id) {
            this(id, null, null, -1, -1, 0);
        }
        public ItemEstimateTarget(long id, String syncKey, String collectionId, int filter, int type, int flags) {
            this.id = id;
            this.syncKey = syncKey;
            this.collectionId = collectionId;
            this.filter = filter;
            this.type = type;
            this.flags = flags;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("ItemEstimateTarget [");
            sb.append("id:").append(this.id).append(", ");
            sb.append("syncKey:").append(this.syncKey).append(", ");
            sb.append("collectionId:").append(this.collectionId).append(", ");
            sb.append("filter:").append(this.filter).append(", ");
            sb.append("type:").append(this.type).append(", ");
            sb.append("flags:").append(this.flags);
            sb.append("]");

            return sb.toString();
        }

        /**
         * Two targets match either when the other's id is positive and equal to this id, or when
         * this collectionId is non-null and equal to the other's. For example, ids 5 and 5 match
         * whatever their collection ids are. Ids 0 and 0 match only when both carry the same
         * non-null collectionId. With ids 0 and 0 and a null collectionId on this side, they never
         * match.
         */
        @Override
        public boolean equals(Object o) {
            if (o != null && o instanceof ItemEstimateTarget) {
                final ItemEstimateTarget target = (ItemEstimateTarget)o;
                // A zero or negative id on the other target is ignored, so default ids such as 0
                // or -1 cannot cause a match by themselves.
                if (target.id > 0 && this.id == target.id) {
                    return true;
                }

                if (this.collectionId != null
                        && this.collectionId.equals(target.collectionId)) {
                    return true;
                }
            }

            return false;
        }

        public Object[] toObjectArray() {
            return new Object[] {};
        }
    }
    private static final String TAG = "JobEstimate";
    /**
     * Order matters: the first entry is the one checked by parseElement and read by getEstimate().
     */
    private final ArrayList<ItemEstimateTarget> mTargets = new ArrayList<>();

    private final double mProtocolVersion;

    /**
     * Null until parseElement has run, which makes both getEstimate overloads return -1 before any
     * reply.
     */
    private GetItemEstimateElement mGetItemEstimate;

    /**
     * Builds a single target from the mailbox's id, sync key, server id, type and flags, combined
     * with the given filter.
     */
    public JobEstimate(Context context, CommandNotifier notifier, double protocolVersion, MailboxEntity mailbox, int filter, DomainFactory domainFactory) {
        super(context, domainFactory, notifier);
        this.mTargets.add(new ItemEstimateTarget(
                mailbox.getId(),
                mailbox.getSyncKey(),
                mailbox.getServerId(),
                filter,
                mailbox.getType(),
                mailbox.getFlags()));
        this.mProtocolVersion = protocolVersion;
    }

    /**
     * Copies the list's elements into mTargets. At least one target is needed, because
     * parseElement and getEstimate() read index 0.
     */
    public JobEstimate(Context context, CommandNotifier notifier, double protocolVersion, List<ItemEstimateTarget> targets, DomainFactory domainFactory) {
        super(context, domainFactory, notifier);
        this.mTargets.addAll(targets);
        this.mProtocolVersion = protocolVersion;
    }

    @Override
    public int parseElement(TopLevelElement topLevelElement) throws EASResponseException {
        mGetItemEstimate = (GetItemEstimateElement) topLevelElement;

        // Only the first target's collection is checked here, even when several targets were sent.
        final CollectionIdElement collectionId = new CollectionIdElement(mTargets.get(0).collectionId);

        final StatusElement status =
                ResponseGetItemEstimate.getStatus(mGetItemEstimate, collectionId);

        if (status == null) {
            throw new EASResponseException("Null GetItemEstimate status.");
        } else {
            // An estimate is required only on success. Other statuses are returned without looking
            // for one.
            if (status == StatusElement.SUCCESS) {
                EstimateElement estimate =
                        ResponseGetItemEstimate.getEstimate(mGetItemEstimate, collectionId);
                if (estimate == null) {
                    throw new EASResponseException("Null GetItemEstimate estimate.");
                }
            }

            return status.enumValue();
        }
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties prop) throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException, MalformedURLException, ProtocolException, NxHttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {
        final CollectionElement[] asCollection = makeCollections(mTargets, mProtocolVersion);

        final GetItemEstimateElement getItemEstimate =
                new GetItemEstimateElement(new CollectionsElement(asCollection));

        return new CommandGetItemEstimate(mNetworkManager.createHttpClient(prop),
                getFileManager(), getItemEstimate);
    }

    /**
     * Returns null for an empty target list. It throws UnSupportedJobException for more than 300
     * targets, for an unlisted type, or for a sync key of "0". Any of these errors aborts the
     * whole request, not just the offending target.
     */
    private CollectionElement[] makeCollections(ArrayList<ItemEstimateTarget> targets, double protocolVersion) throws Exceptions.UnSupportedJobException {
        CollectionElement[] asCollection = null;
        if (!targets.isEmpty()) {
            if (targets.size() <= 300) {
                ClassElement klass;
                final ArrayList<CollectionElement> items = new ArrayList<CollectionElement>();
                for (ItemEstimateTarget target: targets) {
                    klass = null;

                    // only mail folder types are estimated
                    switch(target.type) {
                        case 0:
                        case 1:
                        case 2:
                        case 5:
                        case 6:
                        case 7:
                        case 13:
                            klass = ClassElement.EMAIL;
                            break;
                        // For type 3, a class is set only when flag 0x80 is present. Otherwise
                        // klass stays null, which yields a null class below 14.0. From 14.0 up it
                        // yields an Options element without a class.
                        case 3:
                            if ((target.flags & 0x80) != 0) {
                                klass = ClassElement.EMAIL;
                            } else {
                                klass = null;
                            }
                            break;
                        default:
                            throw new Exceptions.UnSupportedJobException();
                    }

                    // The check runs after the type switch, so an unsupported type throws first
                    // even when the sync key is also "0".
                    if ("0".equals(target.syncKey)) {
                        throw new Exceptions.UnSupportedJobException();
                    }

                    final CollectionIdElement collectionId = new CollectionIdElement(target.collectionId);
                    final SyncKeyElement syncKey = SyncKeyElement.createInstance(target.syncKey);
                    // Below 14.0, the class, sync key, collection id and filter go directly into
                    // the collection, with the filter written as a string (filter 3 becomes "3").
                    // From 14.0 up, the class value and the filter move into a single Options
                    // element, and a null class stays null there.
                    if (false == isAboveVer14(protocolVersion)) {
                        final FilterTypeElement asFilterType = FilterTypeElement.createInstance(String.valueOf(target.filter));
                        items.add(new CollectionElement(klass, syncKey, collectionId, asFilterType));
                    } else {
                        items.add(new CollectionElement(syncKey, collectionId, null,
                                new OptionsElement[]{
                                        OptionsElement.createInstance(
                                                klass != null ? klass.value() : null, Integer.valueOf(target.filter))
                                }));
                    }
                }

                // toArray keeps the targets' order, so the first collection in the request matches
                // mTargets.get(0).
                asCollection = items.toArray(new CollectionElement[]{});
            } else {
                throw new Exceptions.UnSupportedJobException();
            }
        }

        return asCollection;
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response) throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException {
        RequestGetItemEstimate requestGetItemEstimate = (RequestGetItemEstimate) request;
        ResponseGetItemEstimate responseGetItemEstimate = (ResponseGetItemEstimate) response;

        // These checks run only when assertions are enabled. Otherwise a wrong type fails at the
        // casts above.
        assert requestGetItemEstimate != null;
        assert responseGetItemEstimate != null;

        GetItemEstimateElement estimate = responseGetItemEstimate.getTopElement();

        // A reply without a top element is reported as an exception before parseElement can store
        // anything.
        if (estimate == null) {
            throw new EASResponseException("Empty GetItemEstimate response.");
        }

        return parseElement(estimate);
    }

    /**
     * Looks up the stored reply by collection id, returning null if no reply has been parsed yet
     * or the collection has no estimate.
     */
    private EstimateElement getEstimateElements(final String collectionId) {
        if (mGetItemEstimate == null) {
            return null;
        }

        final EstimateElement estimate =
                ResponseGetItemEstimate.getEstimate(mGetItemEstimate,
                        new CollectionIdElement(collectionId));

        return estimate;
    }

    /**
     * Reports the first target's estimate. It returns -1 when no reply is stored or that
     * collection has no estimate element; otherwise it returns the element's integer value, for
     * example 42 for an estimate of 42.
     */
    public int getEstimate() {
        int result = -1;
        final EstimateElement estimate = getEstimateElements(mTargets.get(0).collectionId);

        if (estimate != null) {
            result = estimate.intValue();
        }

        return result;
    }

    /**
     * Works like getEstimate() but for any collection id, so each target of a multi-target request
     * can be read; unknown ids give -1.
     */
    public int getEstimate(final String collectionId) {
        int result = -1;
        final EstimateElement estimate = getEstimateElements(collectionId);

        if (estimate != null) {
            result = estimate.intValue();
        }

        return result;
    }
}
