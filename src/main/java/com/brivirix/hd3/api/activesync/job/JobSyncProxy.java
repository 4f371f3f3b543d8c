/*
 * Runs one Sync exchange for a single collection and turns its outcome into a status code, with
 * Configure working out the per-collection window, filter, body type and truncation options from
 * the stored policy and a ConfigureCallBack. The constructor fixes the collection class and id
 * once; makeupEASCommand builds either a bare initial Sync or the subclass's full command, chosen
 * by whether the adapter's sync key still needs an initial sync. handleResponse hands the parsed
 * Sync element to parseElement, which checks the collection status and lets the BaseJobSyncAdapter
 * parse and clean up while recording moreAvailable. run then maps the result code to reruns, a
 * sync-key recovery or a folder reload, bounded by the adapter's recovery count. The adapter is
 * the shared state: it owns the sync key, the recovery count and the parsed data.
 */
package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.ServerMigrationChecker;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.exception.PolicyException;
import com.brivirix.hd3.api.activesync.protocol.command.CommandSync;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.activesync.protocol.request.EASRequest;
import com.brivirix.hd3.api.activesync.protocol.request.RequestSync;
import com.brivirix.hd3.api.activesync.protocol.response.EASResponse;
import com.brivirix.hd3.api.activesync.protocol.response.ResponseSync;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.MIMESupportElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SupportedElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncKeyElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyPartPreferenceElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.TypeElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.PolicyEntity;
import com.brivirix.hd3.domain.exception.EASClientException;
import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.model.ServerType;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.ssl.SSLException;

import so.rework.app.desktop.BuildConfig;

/**
 * Subclasses supply makeupSyncCommand and may override isFetchSync and commitStatus; every other
 * step of the sync cycle is handled here.
 */
public abstract class JobSyncProxy extends Job {
    /**
     * Upper bound on any window size this class computes, including the extra window derived from
     * incRate in Configure.
     */
    public static final int MAX_WINDOW_SIZE = 512;
    public static final int MAX_SYNC_SIZE_WHEN_EMPTY_CHANGE = 15;

    /**
     * Adapter that owns the collection's sync key, recovery count and parsing; every sync outcome
     * is delegated to it.
     */
    protected final BaseJobSyncAdapter mTarget;
    protected final String mRequiredAccountName;
    private static final String TAG = "JobSyncProxy";
    /**
     * Built once from the target collection id and used both in outgoing requests and to pick this
     * collection's status out of a response.
     */
    private final CollectionIdElement mAsCollectionId;
    private final ClassElement mAsKlass;
    public static final int MAX_WINDOW_SIZE_VARIABLE = 15;
    /**
     * Set from the adapter's parse result in parseElement; the empty-response path leaves it with
     * whatever value it already had.
     */
    private boolean moreAvailable = false;

    private final MailboxEntity mMailbox;
    private final AccountEntity mAccount;

    /**
     * Supplies the account and runtime preferences that Configure merges with the policy limits;
     * each getter takes the policy value where there is one and returns the value to use.
     */
    public interface ConfigureCallBack {
        public boolean getAllowHtmlEmail(boolean policyRuntime, boolean forceHtml);
        public int getEmailFilter(int filterPolicy);
        public int getBodyTruncateSize();
        public int getCalendarFilter(int filterPolicy);
        public double getProtocolVersion();
        public int getMessageFormat();
        public int getBodyType(int bodyType);
    }

    /**
     * Holds the options for one Sync request: window size, filter, body type and several forms of
     * truncation, all rebuilt whenever config or one of the fetch setups is called, so the public
     * fields always reflect the most recent call.
     */
    public static class Configure {

        /**
         * Turns a truncation code into a byte count, so code 4 gives 5 * 1024 = 5120 and code 9
         * gives -1, which the body-preference builders read as no size; 0 and any code outside 1
         * to 11 give 0.
         */
        public static int translateTruncateSizeOver2007(int truncationSize) {
            int convertedSize = 0;
            switch (truncationSize) {
                case 2:
                   convertedSize = 1024;
                   break;
                case 3:
                    convertedSize = 2 * 1024;
                    break;
                case 4:
                    convertedSize = 5 * 1024;
                    break;
                case 5:
                    convertedSize = 10 * 1024;
                    break;
                case 6:
                    convertedSize = 20 * 1024;
                    break;
                case 7:
                    convertedSize = 50 * 1024;
                    break;
                case 8:
                    convertedSize = 100 * 1024;
                    break;
                case 9:
                    convertedSize = -1;
                    break;
                case 1:
                    convertedSize = 512;
                    break;
                case 10:
                    convertedSize = 1024 * 1024; // 1M
                    break;
                case 11:
                    convertedSize = 512 * 1024; // 0.5M
                    break;
                default:
                    break;
            }

            return convertedSize;
        }

        /**
         * Works the other way, from a size in KB to the nearest truncation code at or above it: 3
         * KB is below 5 so it gives code 3 (2K), 60 KB gives code 7, and 1024 KB or more gives
         * code 10. Any value below 2 other than 0, including negatives, gives code 2.
         */
        public static int translateTruncateSize(int truncationSize) {
            if (truncationSize == 0) {
                return 0;
            }
            if (truncationSize < 2) {
                return 2; // 1K
            }
            if (truncationSize < 5) {
                return 3; // 2K
            }
            if (truncationSize < 10) {
                return 4; // 5K
            }
            if (truncationSize < 20) {
                return 5; // 10K
            }
            if (truncationSize < 50) {
                return 6; // 20K
            }
            if (truncationSize < 100) {
                return 7; // 50k
            }
            if (truncationSize < 1024) {
                return 8; // 100K
            }
            return 10;
        }
        // MIME Truncation : Truncates EmailBody to the truncation size
        // Allowable values are:
        // 0 - All
        // 1 - 4096 bytes
        // 2 - 5120 bytes
        // 3 - 7168 bytes
        // 4 - 10240 bytes
        // 5 - 20480 bytes
        // 6 - 51200 bytes
        // 7 - 102400 bytes
        // 8 - No truncation
        // min = 0, max = 8
        public static int translateMIMETruncationEnum(int truncationSize) {
            // The input is a truncation code, not a byte count; for example code 5 (10K) maps to
            // MIME level 4, while 9, 10, 11 and any other unlisted value fall to 8.
            switch (truncationSize) {
                case 0:
                    return 0;
                case 1:
                case 2:
                case 3:
                    return 1;
                case 4:
                    return 2;
                case 5:
                    return 4;
                case 6:
                    return 5;
                case 7:
                    return 6;
                case 8:
                    return 7;

                case 10:
                case 9:
                default:
                    return 8;
            }
        }

        /**
         * Maps the account message format to the body type Configure stores: 0 to 1, 1 to 2, and 2
         * or any other value to 9, the type that turns on MIME support elsewhere in this class.
         */
        public static int convertToSyncBodyType(int messageFormat) {
            switch (messageFormat) {
                case 1:
                    return 2;

                case 0:
                    return 1;

                case 2:
                    return 9;

                default:
                    return 9;
            }
        }

        /**
         * Gives the request body-type string straight from a message format; unlike
         * convertToSyncBodyType, an unknown format falls back to "2" rather than the MIME-style
         * "4".
         */
        public static String convertToEasBodyType(int messageFormat) {
            switch (messageFormat) {
                case 1:
                    return "2";

                case 0:
                    return "1";

                case 2:
                    return "4";

                default:
                    return "2";
            }
        }

        /**
         * Returns bytes, with the policy limit in KB; -1 means no limit. For code 5 with limit 4,
         * tSize is 10240, 10240 / 1024 = 10 exceeds 4, so the result is 4096.
         */
        public static int validateSizeOver2007(int truncationSize, int maxTruncationSize) {
            if (maxTruncationSize == -1) {
                return translateTruncateSizeOver2007(truncationSize);
            }

            int tSize = translateTruncateSizeOver2007(truncationSize);

            // Codes 9, 10 and 11 are replaced by the limit outright, so code 9 with limit 50
            // yields 51200 bytes, even though 51200 is below code 10's 1 MB.
            if (truncationSize == 9 || truncationSize == 10 || truncationSize == 11) {
                if (maxTruncationSize != -1) {
                    tSize = maxTruncationSize * 1024;
                }
            } else {
                if (maxTruncationSize < (tSize / KB_IN_BYTES)) {
                    tSize = maxTruncationSize * 1024;
                }
            }
            return tSize;
        }

        /**
         * Same rule as validateSizeOver2007, but the result stays a truncation code: code 5 with a
         * 3 KB limit gives translateTruncateSize(3) = 3, and 3 < 5 lowers the result to 3. A 0
         * limit maps to code 0 and so always lowers the result to 0.
         */
        public static int validateSize(int truncationSize, int maxTruncationSize) {
            if (maxTruncationSize == -1) {
                return truncationSize;
            }

            int tSize = truncationSize;

            if (truncationSize == 9 || truncationSize == 10 || truncationSize == 11) {
                if (maxTruncationSize != -1) {
                    tSize = translateTruncateSize(maxTruncationSize);
                }
            } else {
                int limitTruncation = translateTruncateSize(maxTruncationSize);
                if (limitTruncation < truncationSize) {
                    tSize = limitTruncation;
                }
            }
            return tSize;
        }

        private static final int KB_IN_BYTES = 1024;

        /**
         * Starts at 20; config rebuilds it for each collection and the limited and MIME retry
         * paths can bring it down to 1.
         */
        public int windowSize = DEFAULT_WINDOW_SIZE;
        public int filter;
        public int fetchMethod;

        public int bodyType;
        /**
         * Truncation code, while truncationSize and htmlTruncationSize are byte counts derived
         * from it and from the policy.
         */
        public int truncation;
        public int truncationSize;
        public int htmlTruncationSize;
        public int mimeSupport;
        public int mimeTruncation;
        public int conflictResolvingMethod;
        public boolean htmlEmailAllowed;
        public String className;

        private static final int DEFAULT_WINDOW_SIZE = 20;
        private static final int WINDOW_SIZE_CONSTANT = 10;
        private static final int WINDOW_SIZE_CONSTANT_EMERGENCY = 35;
        /**
         * Extra window added for Email, computed once from incRate in the constructor.
         */
        private final int increaseWindowSize;
        private final boolean limitedConfigure;
        private final int limitedLevel;
        private boolean limitedFetch;
        private boolean forceHtml;
        private boolean forceBodyMime;

        private ConfigureCallBack callback;
        private PolicyEntity policy;

        /**
         * Shorthand with limited configuration off, limit level 0 and no forced MIME body.
         */
        public Configure(ConfigureCallBack callback, PolicyEntity storePolicy, boolean accountHtmlSync, int incRate) {
            this(callback, storePolicy, false, 0, accountHtmlSync, incRate, false);
        }

        public Configure(ConfigureCallBack callback, PolicyEntity storePolicy, boolean limitedConfigure,
                         int limitedLevel, boolean accountHtmlSync, int incRate, boolean forceBodyMime) {
            this.forceBodyMime = forceBodyMime;
            // An incRate above 1 scales by 35, otherwise by 10, capped at MAX_WINDOW_SIZE: incRate
            // 3 gives 105, incRate 1 gives 10, incRate 20 gives 700 capped to 512, and 0 gives no
            // increase.
            if (incRate > 1) {
                increaseWindowSize = incRate * WINDOW_SIZE_CONSTANT_EMERGENCY > MAX_WINDOW_SIZE ?
                        MAX_WINDOW_SIZE : incRate * WINDOW_SIZE_CONSTANT_EMERGENCY;
            } else {
                increaseWindowSize = incRate * WINDOW_SIZE_CONSTANT > MAX_WINDOW_SIZE ?
                        MAX_WINDOW_SIZE : incRate * WINDOW_SIZE_CONSTANT;
            }

            filter = 0;
            fetchMethod = 0;
            // Initial defaults use code 5 (10K) under the policy text limit; config recomputes all
            // three sizes later, so these only apply if config is never called.
            truncation = validateSize(5, storePolicy.getMaxTextTruncationSize()); // 10K
            htmlTruncationSize = validateSizeOver2007(5, storePolicy.getMaxTextTruncationSize()); // 10K
            // truncation is already a code here, so this converts the policy-limited code, not the
            // raw 5, into bytes.
            truncationSize = validateSizeOver2007(truncation, storePolicy.getMaxTextTruncationSize()); // 10K
            htmlEmailAllowed = callback.getAllowHtmlEmail(storePolicy.getDontAllowHtml(), accountHtmlSync);

            final int accountMsgFormat = callback.getMessageFormat();
            bodyType = convertToSyncBodyType(accountMsgFormat);
            // Body type 9 is the only case that turns on MIME support, with the MIME level taken
            // from the truncation code just computed.
            if (bodyType == 9) {
                mimeSupport = MIMESupportElement.SEND_MIME_DATA_FOR_ALL_MESSAGES.enumValue();
                mimeTruncation = translateMIMETruncationEnum(truncation);
            } else {
                mimeTruncation = 0;
                mimeSupport = 0;
            }
            conflictResolvingMethod = 1;
            this.forceHtml = accountHtmlSync;
            this.callback = callback;
            this.policy = storePolicy;
            this.limitedConfigure = limitedConfigure;
            this.limitedLevel = limitedLevel;
            this.limitedFetch = false;
        }

        /**
         * Resets every option to the defaults and then applies the rules for the named collection;
         * a name matching none of the five branches keeps the defaults. The limited override, when
         * enabled, runs last so it wins over everything else.
         */
        public void config(String collectionName, String serverType) {
            this.className = collectionName;
            bodyType = 1; // default sync mode.
            windowSize = DEFAULT_WINDOW_SIZE;
            filter = 0;
            mimeSupport = 0;
            mimeTruncation = 0;
            truncation = validateSize(5, policy.getMaxTextTruncationSize()); // 10K
            htmlTruncationSize = validateSizeOver2007(5, policy.getMaxTextTruncationSize()); // 10K
            truncationSize = validateSizeOver2007(truncation, policy.getMaxTextTruncationSize()); // 10K
            htmlEmailAllowed = callback.getAllowHtmlEmail(policy.getDontAllowHtml(), forceHtml);

            if (collectionName.equals("Email")) {
                filter = callback.getEmailFilter(policy.getMaxEmailLookback());

                int accountMsgFormat = callback.getMessageFormat();
                // forceBodyMime overrides the account format with 2, which convertToSyncBodyType
                // turns into body type 9 before the callback has its say.
                if (forceBodyMime) {
                    accountMsgFormat = 2;
                }
                bodyType = convertToSyncBodyType(accountMsgFormat);
                bodyType = callback.getBodyType(bodyType);
                windowSize = DEFAULT_WINDOW_SIZE + increaseWindowSize;

                int bodyTruncationSize = callback.getBodyTruncateSize();
                LogTimber.tag(TAG).v("getBodyTruncateSize() %d", bodyTruncationSize);

                // From protocol EAS_12_0 on, a body truncation code of 9 becomes code 10 (1 MB)
                // and the window is cut to a quarter: with incRate 1 the window 30 becomes 7, or 1
                // when it is 4 or less.
                if (callback.getProtocolVersion() >= EASVersion.EAS_12_0.doubleValue()) {
                    if (bodyTruncationSize == 9) {
                        windowSize = windowSize > 4 ? windowSize / 4 : 1;
                        bodyTruncationSize = 10; //1MB
                    }
                }
                // MIME bodies halve the window again, so the 7 above becomes 3; both divisions
                // happen before the MAX_WINDOW_SIZE cap, which therefore only bites when neither
                // applied.
                if (bodyType == 9) {
                    windowSize = windowSize > 2 ? windowSize / 2 : 1;
                }

                truncation = validateSize(bodyTruncationSize, policy.getMaxTextTruncationSize());
                // Text and HTML sizes are checked against separate policy limits, and
                // truncationSize is derived from the already-limited code.
                htmlTruncationSize = validateSizeOver2007(bodyTruncationSize, policy.getMaxHtmlTruncationSize());
                truncationSize = validateSizeOver2007(truncation, policy.getMaxTextTruncationSize());

                if (windowSize >= MAX_WINDOW_SIZE) {
                    windowSize = MAX_WINDOW_SIZE;
                }

                if (bodyType == 9) {
                    mimeSupport = MIMESupportElement.SEND_MIME_DATA_FOR_ALL_MESSAGES.enumValue();
                    mimeTruncation = translateMIMETruncationEnum(truncation);
                } else {
                    mimeSupport = 0;
                    mimeTruncation = 0;
                }

                // For this server type, any MIME request is made one item per window.
                if (ServerType.isIBMNotesTraveler(serverType)) {
                    if (mimeSupport != 0) {
                        windowSize = 1;
                    }
                } else if ("MDaemon".equals(serverType)) {
                    if (mimeSupport != 0) {
                        windowSize = 1;
                        bodyTruncationSize = 9;
                        truncation = validateSize(bodyTruncationSize, policy.getMaxTextTruncationSize());
                        htmlTruncationSize = validateSizeOver2007(bodyTruncationSize, policy.getMaxHtmlTruncationSize());
                        truncationSize = validateSizeOver2007(truncation, policy.getMaxTextTruncationSize());

                        mimeTruncation = translateMIMETruncationEnum(truncation);
                    }
                }

            } else if (collectionName.equals("Calendar")) {
                // Calendar always asks for body type 2 with code 11, and with a -1 limit this
                // gives truncation 11 and 512 * 1024 = 524288 bytes for both sizes.
                bodyType = 2;
                int bodyTruncationSize = 11;
                filter = callback.getCalendarFilter(policy.getMaxCalendarLookback());
                windowSize = 8;
                // The fixed window only rises, straight to MAX_WINDOW_SIZE, when the derived
                // increase has already reached that cap; smaller increases leave it at 8.
                if (increaseWindowSize >= MAX_WINDOW_SIZE ) {
                    windowSize = MAX_WINDOW_SIZE;
                }

                truncation = validateSize(bodyTruncationSize, -1);
                htmlTruncationSize = validateSizeOver2007(bodyTruncationSize, -1);
                truncationSize = validateSizeOver2007(truncation, -1);
                mimeSupport = 0;
                mimeTruncation = 0;
            } else if (collectionName.equals("Contacts")) {
                // Contacts keep the default body type 1 and filter 0; code 8 with no limit gives
                // 102400 bytes.
                int bodyTruncationSize = 8;
                windowSize = 8;
                if (increaseWindowSize >= MAX_WINDOW_SIZE) {
                    windowSize = MAX_WINDOW_SIZE;
                }

                truncation = validateSize(bodyTruncationSize, -1);
                htmlTruncationSize = validateSizeOver2007(bodyTruncationSize, -1);
                truncationSize = validateSizeOver2007(truncation, -1);
                mimeSupport = 0;
                mimeTruncation = 0;
            } else if (collectionName.equals("Notes")) {
                // Notes and Tasks use code 9, which without a limit gives -1 bytes, read by the
                // preference builders as no size.
                int bodyTruncationSize = 9;
                filter = 0;
                windowSize = 5;
                if (increaseWindowSize >= MAX_WINDOW_SIZE) {
                    windowSize = MAX_WINDOW_SIZE;
                }

                truncation = validateSize(bodyTruncationSize, -1);
                htmlTruncationSize = validateSizeOver2007(bodyTruncationSize, -1);
                truncationSize = validateSizeOver2007(truncation, -1);
                mimeSupport = 0;
                mimeTruncation = 0;
            } else if (collectionName.equals("Tasks")) {
                int bodyTruncationSize = 9;
                filter = 0;
                windowSize = 5;
                if (increaseWindowSize >= MAX_WINDOW_SIZE) {
                    windowSize = MAX_WINDOW_SIZE;
                }

                truncation = validateSize(bodyTruncationSize, -1);
                htmlTruncationSize = validateSizeOver2007(bodyTruncationSize, -1);
                truncationSize = validateSizeOver2007(truncation, -1);
                mimeSupport = 0;
                mimeTruncation = 0;
            }

            if (isLimited()) {
                limitedConfig(collectionName);
            }
        }

        public boolean isLimited() {
            return limitedConfigure;
        }

        /**
         * Overrides the sizes with code 5 at levels 0 and 1; above level 1, Email drops to code 0
         * and every other collection to code 2 (1K). Both cases force a window of 1.
         */
        private void limitedConfig(String collectionName) {
            int limitTruncation = 5;
            if (limitedLevel > 1) {
                if ("Email".equals(collectionName)) {
                    limitTruncation = 0;
                } else {
                    limitTruncation = 2;
                }
            }
            truncation = validateSize(limitTruncation, policy.getMaxTextTruncationSize());
            htmlTruncationSize = validateSizeOver2007(limitTruncation, policy.getMaxHtmlTruncationSize());
            truncationSize = validateSizeOver2007(truncation, policy.getMaxTextTruncationSize());
            windowSize = 1;
        }

        public void setLimitedFetchConfig(){
            limitedFetch = true;
        }

        /**
         * Any body type other than 1 or 2, including 9, is sent as "4".
         */
        public String getEasRequestBodyType() {

            switch (bodyType) {
                case 1:
                    return "1";

                case 2:
                    return "2";

                case 9:
                    return "4";

                default:
                    return "4";
            }
        }

        /**
         * Body type 1 returns the text byte size and 2 the HTML byte size; anything else returns
         * the MIME level, which is a code and not bytes.
         */
        public int getEasTruncationSize() {
            switch (bodyType) {
                case 1:
                    return truncationSize;

                case 2:
                    return htmlTruncationSize;
            }
            return mimeTruncation;
        }

        /**
         * Shorter log string covering only the truncation, MIME, HTML and policy values.
         */
        public String fetchLogString() {
            StringBuilder sb = new StringBuilder();
            sb.append("mime[")
                    .append("truncation:").append(mimeTruncation).append(",")
                    .append("support:").append(mimeSupport)
                    .append("],");
            sb.append("truncation[")
                    .append(truncation).append(",")
                    .append("size:").append(truncationSize).append(",")
                    .append("html:").append(htmlTruncationSize)
                    .append("],");
            sb.append("htmlAllow:")
                    .append(htmlEmailAllowed)
                    .append(",");
            sb.append("policy[")
                    .append("html:").append(policy.getMaxHtmlTruncationSize()).append(",")
                    .append("text:").append(policy.getMaxTextTruncationSize())
                    .append("]");

            return sb.toString();
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("window[")
                    .append("inc:").append(increaseWindowSize).append(",")
                    .append("size:").append(windowSize)
                    .append("],");
            sb.append("filter:")
                    .append(filter)
                    .append(",");
            sb.append("fetch:")
                    .append(fetchMethod)
                    .append(",");
            sb.append("type:")
                    .append(bodyType)
                    .append(",");
            sb.append("conflict:")
                    .append(conflictResolvingMethod)
                    .append(",");
            sb.append("mime[")
                    .append("truncation:").append(mimeTruncation).append(",")
                    .append("support:").append(mimeSupport)
                    .append("],");
            sb.append("truncation[")
                    .append(truncation).append(",")
                    .append("size:").append(truncationSize).append(",")
                    .append("html:").append(htmlTruncationSize)
                    .append("],");
            sb.append("htmlAllow:")
                    .append(htmlEmailAllowed)
                    .append(",");
            sb.append("policy[")
                    .append("html:").append(policy.getMaxHtmlTruncationSize()).append(",")
                    .append("text:").append(policy.getMaxTextTruncationSize())
                    .append("],");
            sb.append("lcf:")
                    .append(limitedConfigure).append(",");
            sb.append("llvl:")
                    .append(limitedLevel).append(",");
            sb.append("lfch:")
                    .append(limitedFetch).append(",");
            sb.append("forceHtml:")
                    .append(forceHtml);

            return sb.toString();
        }

        /**
         * A window of 4 is used only when is2k3Server is false, the legacy code is neither 9 nor
         * 10, and a window increase was configured; every other case drops to 1.
         */
        public void prepareHtmlInMimeFormat(boolean is2k3Server, int legacyTruncationSize) {
            if (is2k3Server) {
                LogTimber.tag(TAG).v("2k3 retry with windowsize 1");
                windowSize = 1;
            } else {
                if (legacyTruncationSize != 9 && legacyTruncationSize != 10 && increaseWindowSize != 0) {
                    windowSize = 4;
                } else {
                    windowSize = 1;
                }
            }
        }

        /**
         * True only for Email with HTML allowed and a protocol version at or below 2.5.
         */
        public boolean isSupportHtmlInMimeFormat(String collectionName) {
            if (htmlEmailAllowed && "Email".equals(collectionName)) {
                if (callback.getProtocolVersion() <= 2.5) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Code 0 translates to 0 bytes and to code 0, and no limit that is -1 or nonnegative can
         * raise them, so all three sizes normally end up at 0.
         */
        public void configParserError() {
            htmlTruncationSize = validateSizeOver2007(0, policy.getMaxHtmlTruncationSize());
            truncation = validateSize(0, policy.getMaxTextTruncationSize());
            truncationSize = validateSizeOver2007(truncation, policy.getMaxTextTruncationSize());
        }

        public void configMIMEError() {
            htmlEmailAllowed = false;
        }

        public void searchFetchConfig() {
            fetchConfigInternal(4);
        }

        /**
         * Starts from the code-0 fetch setup and then forces plain body type 1 with MIME off,
         * whatever the account format.
         */
        public void onlyHeaderConfig() {
            fetchConfigInternal(0);

            bodyType = 1;
            mimeTruncation = 0;
            mimeSupport = 0;
        }

        public void htmlFetchConfig() {
            mimeTruncation = 0;
            mimeSupport = 0;
        }

        /**
         * A full fetch uses code 9, or code 8 (100K) once setLimitedFetchConfig has been called.
         */
        public void fetchConfig() {
            int fetchBodyTruncationSize = 9;
            if (limitedFetch) {
                fetchBodyTruncationSize = 8;
            }
            fetchConfigInternal(fetchBodyTruncationSize);
        }

        /**
         * Fetch setups ignore the policy size limits by passing -1, so the raw code decides the
         * sizes; code 9 then gives -1 bytes and MIME level 8.
         */
        private void fetchConfigInternal(int bodyTruncationSize) {
            htmlTruncationSize = validateSizeOver2007(bodyTruncationSize, -1);
            truncation = validateSize(bodyTruncationSize, -1);
            truncationSize = validateSizeOver2007(bodyTruncationSize, -1);
            htmlEmailAllowed = callback.getAllowHtmlEmail(policy.getDontAllowHtml(), forceHtml);

            final int accountMsgFormat = callback.getMessageFormat();
            bodyType = convertToSyncBodyType(accountMsgFormat);
            if (bodyType == 9) {
                mimeSupport = MIMESupportElement.SEND_MIME_DATA_FOR_ALL_MESSAGES.enumValue();
                mimeTruncation = translateMIMETruncationEnum(bodyTruncationSize);
            } else {
                mimeTruncation = 0;
                mimeSupport = 0;
            }
        }
    }


    /**
     * A null collection id fails with an IOException before any state is set; the assert on target
     * is only checked when assertions are enabled.
     */
    public JobSyncProxy(Context context, CommandNotifier callback, BaseJobSyncAdapter target, String targetCollectionId,
                        AccountEntity accountEntity, MailboxEntity mailboxEntity, DomainFactory domainFactory) throws IOException {
        super(context, domainFactory, callback);

        assert target != null;
        if (targetCollectionId == null) {
            throw new IOException();
        }

        mAsKlass = ClassElement.createInstance(target.getCollectionName());
        mAsCollectionId = CollectionIdElement.createInstance(targetCollectionId);
        mTarget = target;
        mMailbox = mailboxEntity;
        mAccount = accountEntity;
        // The account's email address is kept as the required account name for subclasses.
        mRequiredAccountName = accountEntity.getEmailAddress();

        LogTimber.tag(TAG, accountEntity.getId()).i("Sync start. [%s, Id[%s], ServerId[%s], SyncKey[%s], Type[%d]]",
                target.getCollectionName(), mailboxEntity.getId(), targetCollectionId, mTarget.getSyncKey(), mailboxEntity.getType());
    }

    /**
     * Subclasses build the regular Sync command used once a non-initial sync key exists, given the
     * key and the collection elements fixed in the constructor.
     */
    protected abstract EASCommandBase<EASRequest, EASResponse> makeupSyncCommand(final Properties authProperties, final BaseJobSyncAdapter target,
                                                                        SyncKeyElement initialSyncKey, ClassElement klass, CollectionIdElement collectionId)
            throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, NxHttpResponseException, SSLException, UnknownHostException, SocketException,
            SocketTimeoutException, InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException;

    public boolean isMoreAvailable() {
        return moreAvailable;
    }

    @Override
    public boolean isTrySyncAtException(Exception e) {
        if (e instanceof SocketTimeoutException) {
            return false;
        }

        return true;
    }

    public boolean isOnlyUpSync() {
        return mTarget.isOnlyUpSync();
    }

    @Override
    public int parseElement(TopLevelElement topElement) throws EASResponseException {
        SyncElement syncTopElement = (SyncElement)topElement;
        // Looks up the status for this collection id only, so a response that leaves it out is
        // treated as a malformed response.
        StatusElement status = SyncElement.getStatus(syncTopElement, mAsCollectionId);
        if (status == null) {
            try {
                // Debug capture is switched on just to read the raw response bytes for the error
                // log; any failure while dumping is swallowed so the exception below is still
                // thrown.
                mCommand.getResponse().setEnableDebug(true);
                byte buffer[] = mCommand.getResponse().getDebugStream();
                if (buffer != null) {
                    int bodySize = buffer.length;
                    LogTimber.tag(TAG).e("response stream body size: " + bodySize);
                    String body = byteArrayToString(" %02x", buffer, 0, bodySize);
                    LogTimber.tag(TAG).e(body);
                    mCommand.getResponse().setEnableDebug(false);
                }
            } catch(Exception e) {
            }
            LogTimber.tag(TAG).e("invalid schema.\n" + syncTopElement.toSchemaString());

            throw new EASResponseException("Null Sync status.");
        }

        int statusCode = status.enumValue();
        // A non-1 status is only logged; parsing still runs so the adapter can apply whatever the
        // response holds, and the status is returned for run to act on.
        if (1 != statusCode) {
            LogTimber.tag(TAG, mAccount.getId()).e("Sync has failed... " + status);
        }

        try {
            // The adapter's parse result becomes moreAvailable, which cleanup also receives along
            // with a success flag that is true only for status 1.
            moreAvailable = mTarget.parse(mAsCollectionId.value(), syncTopElement);
        } catch (IOException e) {
            e.printStackTrace();
            throw new EASResponseException("IOException : " + e.getMessage());
        }
        mTarget.cleanup(false, moreAvailable, statusCode == 1);

        return statusCode;
    }

    /**
     * streamLength is the end index, not a count: bytes {0x0a, 0xff} with format " %02x" from 0 to
     * 2 give " 0a ff". Null input gives an empty string, and an out-of-range index keeps whatever
     * text was built before the failure.
     */
    public static String byteArrayToString(String format, byte[] data, int offset, int streamLength) {
        StringBuilder builder = new StringBuilder();

        try {
            if (format == null || data == null) {
                return builder.toString();
            }

            for (int i = offset; i < streamLength; i++) {
                builder.append(String.format(format, data[i]));
            }
        } catch (Exception e) {
            // fail safe
        }

        return builder.toString();
    }

    @Override
    protected int handleResponse(EASRequest EASRequest, EASResponse EASResponse)
            throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
            EASClientException {
        if (BuildConfig.DEBUG) {
            LogTimber.tag(TAG, mAccount.getId()).i("handleResponse ServerId[%s]", (mAsCollectionId != null ? mAsCollectionId.value() : ""));
        }
        RequestSync request = (RequestSync)EASRequest;
        ResponseSync response = (ResponseSync)EASResponse;

        assert (request != null);
        assert (response != null);

        SyncElement topElement = response.getTopElement();


        // A response with no Sync element is treated as a finished sync: the adapter is cleaned up
        // as successful with nothing more available, and 1 is returned.
        if (topElement == null) {
            LogTimber.tag(TAG, mAccount.getId()).i("Sync has finished. empty response. ServerId[%s]", (mAsCollectionId != null ? mAsCollectionId.value() : ""));
            mTarget.cleanup(false, false, true);
            return 1;
        }

        LogTimber.tag(TAG).v("Sync has finished");
        try {
            return parseElement(topElement);

        } catch (Exceptions.OutOfBinderTransation e) {
            // The binder-transaction failure is turned into the result code 131091 rather than
            // passed on to the caller.
            return 131091;
        }
    }

    @Override
    protected EASCommandBase makeupEASCommand(Properties authProperties) throws IllegalArgumentException, EASClientException,
            EASVersionException, PolicyException, MalformedURLException, ProtocolException, NxHttpResponseException,
            SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException,
            IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {
        final SyncKeyElement initialSyncKey = SyncKeyElement.createInstance(mTarget.getSyncKey());
        // An initial sync sends only the class and collection id with no supported element, so the
        // subclass command is used only once a sync key is in place.
        if (isInitialSyncRequired(initialSyncKey)) {
            if (false == isFetchSync()) {
                SupportedElement supportedElement = null;
                CollectionElement[] collectionElements = new CollectionElement[]{
                        CollectionElement.createInstance(mAsKlass, mAsCollectionId, supportedElement)};
                SyncElement syncOption = SyncElement.createInstance(collectionElements);
                return new CommandSync(mNetworkManager.createHttpClient(authProperties),
                        getFileManager(), syncOption, mAsKlass);
            } else {
                // A fetch cannot start from an initial sync key, so this case is refused as an
                // unsupported job.
                throw new Exceptions.UnSupportedJobException();
            }
        } else {
            return makeupSyncCommand(authProperties, mTarget, initialSyncKey, mAsKlass, mAsCollectionId);
        }
    }

    /**
     * Subclasses return true to mark a fetch, which changes command building and makes run return
     * straight after commitStatus.
     */
    protected boolean isFetchSync() {
        return false;
    }

    /**
     * Empty hook, called only by run for fetch jobs with the raw result code.
     */
    protected void commitStatus(int syncStatus) {

    }

    @Override
    public int run(AccountEntity accountEntity, Properties authProperties) throws EasCommonException {
        // Fetch jobs report the first result without any retry and also skip the migration check
        // below.
        int result = super.run(accountEntity, authProperties);

        if (isFetchSync()) {
            commitStatus(result);
            return result;
        }

        switch (result) {
            // These codes reset the sync key through recovery, unless the adapter has hit its
            // recovery limit, in which case the code is returned without the migration check.
            case 3:
            case 134:
            case 136:
                if (mTarget.isMaximumRecoveryCount()) {
                    return result;
                }
                result = recovery(accountEntity, authProperties);
                break;
            // Code 4 retries once with the same sync key, subject to the same recovery limit.
            case 4:
                if (mTarget.isMaximumRecoveryCount()) {
                    return result;
                }
                result = super.run(accountEntity, authProperties);
                break;
            // Code 5 first retries as is, and only a retry that is not 1 escalates to recovery,
            // again limited by the recovery count.
            case 5:
                result = super.run(accountEntity, authProperties);
                if (result != 1) {
                    if (mTarget.isMaximumRecoveryCount()) {
                        return result;
                    }
                    result = recovery(accountEntity, authProperties);
                }
                break;
            case 8:
            case 12:
                LogTimber.tag(TAG, accountEntity.getId()).d("JobSyncProxy", "Reload folder list.");
                // The sync is rerun only when the folder reload returns 0; otherwise the original
                // code stands.
                if (mTarget.reloadFolderList(accountEntity) == 0) {
                    result = super.run(accountEntity, authProperties);
                }
                break;
            case 11:
                // Code 11 is replaced by 65667 without any retry.
                result = 65667;
                break;
            case 13:
            case 14:
            case 16:
                result = super.run(accountEntity, authProperties);
                break;
            case 131080: {
                result = super.run(accountEntity, authProperties);
                break;
            }
            default:
                break;
        }
        // Runs after every non-fetch outcome that gets past the switch, passing the final result
        // as both status arguments.
        ServerMigrationChecker migrationChecker = new ServerMigrationChecker(mAccountRepository, mRestrictionRepository);
        migrationChecker.executeIfNeed(mContext, 1, accountEntity.getId(), result, result);
        return result;
    }

    /**
     * Wipes the sync key so the first run performs an initial sync, then reruns once if that gave
     * 0 and a usable sync key now exists; an IOException from these steps becomes 65666.
     */
    public int recovery(AccountEntity accountEntity, Properties authProperties) throws EasCommonException {
        try {
            LogTimber.tag(TAG, mAccount.getId()).e("recovery =" + accountEntity.getDisplayName() + ", count = " + mTarget.getRecoveryCount());
            mTarget.wipeAndInitSyncKey();
            int result = super.run(accountEntity, authProperties);
            if (result == 0 && false == isInitialSyncRequired(mTarget.getSyncKey())) {
                result = super.run(accountEntity, authProperties);
            }
            return result;
        } catch (IOException e) {
            return 65666;
        }
    }

    public boolean isLooping() {
        return mTarget.isLooping();
    }

    /**
     * With HTML allowed, body type 9 yields a three-slot array of MIME, HTML and plain text where
     * the last two are null for a preview or a zero size, type 1 yields plain text only, and type
     * 2 yields HTML plus optional plain text. Any other type returns null. A size of -1 is sent
     * without a size value.
     */
    public static BodyPreferenceElement[] createBodyPreferenceElement(boolean htmlEmailAllowed, int syncBodyType, int exactSize, int maxSize, int fetchMethod,
            boolean preview) {
        BodyPreferenceElement[] preferences = null;
        if (htmlEmailAllowed) {
            if (syncBodyType == 9) {
                // The MIME preference takes exactSize, while the HTML preference takes maxSize.
                preferences = new BodyPreferenceElement[] {
                        BodyPreferenceElement.createInstance(TypeElement.MIME.enumValue(),
                                exactSize == -1 ? null : Integer.valueOf(exactSize), fetchMethod),

                        preview || maxSize == 0 ? null
                                : BodyPreferenceElement.createInstance(TypeElement.HTML.enumValue(),
                                        maxSize == -1 ? null : Integer.valueOf(maxSize),
                                        fetchMethod),

                        preview || exactSize == 0 ? null
                                : BodyPreferenceElement.createInstance(
                                        TypeElement.PLAIN_TEXT.enumValue(),
                                        exactSize == -1 ? null : Integer.valueOf(exactSize),
                                        fetchMethod)
                };
            } else if (syncBodyType == 1) {
                preferences = new BodyPreferenceElement[] {
                        BodyPreferenceElement.createInstance(TypeElement.PLAIN_TEXT.enumValue(),
                                exactSize == -1 ? null : Integer.valueOf(exactSize),
                                fetchMethod)
                };
            } else if (syncBodyType == 2) {
                preferences = new BodyPreferenceElement[] {
                        BodyPreferenceElement.createInstance(TypeElement.HTML.enumValue(),
                                maxSize == -1 ? null : Integer.valueOf(maxSize),
                                fetchMethod),

                        preview || exactSize == 0 ? null :
                                BodyPreferenceElement.createInstance(TypeElement.PLAIN_TEXT.enumValue(),
                                        exactSize == -1 ? null : Integer.valueOf(exactSize),
                                        fetchMethod)
                };
            }
        } else {
            // Without HTML, only plain text is requested, whatever the body type.
            preferences = new BodyPreferenceElement[1];
            preferences[0] = BodyPreferenceElement.createInstance(TypeElement.PLAIN_TEXT.enumValue(),
                    exactSize == -1 ? null : Integer.valueOf(exactSize),
                    fetchMethod);
        }
        return preferences;
    }

    /**
     * exactSize is passed as is, so -1 is not turned into an absent size here, and the fetch
     * method is fixed at 0.
     */
    protected static BodyPreferenceElement[] createMIMEBodyPreferenceElement(int exactSize) {
        BodyPreferenceElement[] preferences = new BodyPreferenceElement[1];
        preferences[0] = BodyPreferenceElement.createInstance(TypeElement.MIME.enumValue(),
                exactSize, 0);
        return preferences;
    }

    /**
     * Asks for the HTML body part, with -1 sent as no size and no value for the final argument.
     */
    protected static BodyPartPreferenceElement[] createBodyPartPreferenceElement(int exactSize, int fetchMethod) {
        BodyPartPreferenceElement[] preferences = new BodyPartPreferenceElement[1];
        preferences[0] = BodyPartPreferenceElement.createInstance(TypeElement.HTML.enumValue(),
                exactSize == -1 ? null : Integer.valueOf(exactSize),
                fetchMethod, null);
        return preferences;
    }
    /**
     * Uses HTML whenever it is allowed and the body type is not 1, otherwise plain text; no fetch
     * method is passed.
     */
    protected static BodyPreferenceElement[] createSMSBodyPreferenceElement(boolean htmlEmailAllowed, int syncBodyType,
                                                                                       int exactSize) {
        BodyPreferenceElement[] preferences = null;

        int type;
        if (htmlEmailAllowed && syncBodyType != 1) {
            type = TypeElement.HTML.enumValue();
        } else {
            type = TypeElement.PLAIN_TEXT.enumValue();
        }
        preferences = new BodyPreferenceElement[]{
                BodyPreferenceElement.createInstance(type,
                        exactSize == -1 ? null : Integer.valueOf(exactSize), null)
        };
        return preferences;
    }

    /**
     * Requests a plain-text body with size 0 and fetch method 0.
     */
    protected static BodyPreferenceElement[] createRMRemoveBodyPreferenceElement() {
        BodyPreferenceElement[] preferences = null;

        preferences = new BodyPreferenceElement[] {
            BodyPreferenceElement.createInstance(
            TypeElement.PLAIN_TEXT.enumValue(), 0, 0)
        };
        return preferences;
    }
}
