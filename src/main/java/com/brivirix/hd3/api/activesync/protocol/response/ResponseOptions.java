/*
 * Reads the headers of an ActiveSync OPTIONS response, which has no body. It returns the raw
 * server and command headers, picks a protocol version the client supports from the advertised
 * list, or reports the highest version the server lists.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.domain.http.NxConnectionHeader;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.platform.IHttpClientKt;

/**
 * Options 의 Response 데이터를 다루는 클래스
 *
 */
public class ResponseOptions extends EASResponseWithNoBody {
    /** 이 응답이 해당하는 EAS 명령 */
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.OPTIONS;

    /**
     * ResponseOptions 인스턴스를 생성한다.
     * @param response 응답 정보
     * @throws NxHttpResponseException 연결 실패인 경우
     */
    public ResponseOptions(FileManager fileManager, NxConnectionResponseBase response) throws NxHttpResponseException {
        super(fileManager, response);
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    public String getSAVersion() {
        // Returns the header text as it is, or null when the header is absent.
        NxConnectionHeader header = getLastHeader("MS-Server-ActiveSync");
        if (header != null) {
            final String versions = header.getValue();
            return versions;
        } else {
            return null;
        }
    }

    /**
     * Tries the full client version list first. When restricted is true, a non-empty match against
     * the legacy list takes its place, and otherwise the full-list result stands, which may be
     * null.
     */
    public String getVersion(boolean restricted) {
        LogTimber.tag("OPTIONS").v("getVersion(%b)", restricted);
        NxConnectionHeader header = getLastHeader("MS-ASProtocolVersions");
        String version = getHighSupportedVersion(header, IHttpClientKt.getVersionSupportByClient());

        if (restricted) {
            String restrictedVersion = getHighSupportedVersion(header, IHttpClientKt.getVersionSupportedByClientLegacy());
            if (!TextUtils.isEmpty(restrictedVersion)) {
                return restrictedVersion;
            }
        }

        return version;
    }

    /**
     * Returns the first entry of the given array, in array order, whose text occurs in the header
     * value, so the array's order decides which version is chosen. A missing header or no match
     * gives null.
     */
    private String getHighSupportedVersion(final NxConnectionHeader responseProtocolVersions, final EASVersion[] nineSupported) {
        if (responseProtocolVersions != null) {
            final String versions = responseProtocolVersions.getValue();
            for (EASVersion supportedVersion : nineSupported) {
                // This is a plain substring test on the comma-separated header, not a comparison
                // per entry.
                if (versions.lastIndexOf(supportedVersion.toString()) != -1) {
                    return supportedVersion.toString();
                }
            }
        }

        return null;
    }

    /**
     * Splits the header on commas, trims each entry and keeps the largest number, starting from
     * 2.5. For "2.5,12.1,14.1" the result is "14.1", and for an empty value it is "2.5".
     */
    public String getVersionServerSupported() {
        NxConnectionHeader header = getLastHeader("MS-ASProtocolVersions");

        if (header != null) {
            final String versions = header.getValue();
            final String[] splitResult = versions.split(",", -1);
            Double serverSupportedVersion = 2.5d;

            for (String splitString: splitResult) {
                final String tmp = splitString.trim();
                if (!TextUtils.isEmpty(tmp)) {
                    // An entry that is not numeric throws NumberFormatException out of this
                    // method; blank entries from stray commas are skipped.
                    Double version = Double.parseDouble(tmp);
                    if (version >= serverSupportedVersion) {
                        serverSupportedVersion = version;
                    }
                }
            }

            return String.valueOf(serverSupportedVersion);
        }

        return null;
    }

    /**
     * Returns the raw comma-separated command list, or null without the header.
     */
    public String getProtocolCommands() {
        NxConnectionHeader header = getLastHeader("MS-ASProtocolCommands");

        if (header != null) {
            final String cmds = header.getValue();
            return cmds;
        }

        return null;
    }
}
