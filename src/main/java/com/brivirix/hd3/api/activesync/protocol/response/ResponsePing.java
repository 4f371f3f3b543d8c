/*
 * Wraps the response to the Ping command. The base class decodes the WBXML body, and the
 * constructor builds a PingElement from its root. The getters expose the status, the folders, the
 * maximum folder count and the heartbeat interval, and each yields null if the PingElement could
 * not be created.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.Ping.FoldersElement;
import com.brivirix.hd3.api.base.protocol.namespace.Ping.HeartbeatIntervalElement;
import com.brivirix.hd3.api.base.protocol.namespace.Ping.MaxFoldersElement;
import com.brivirix.hd3.api.base.protocol.namespace.Ping.PingElement;
import com.brivirix.hd3.api.base.protocol.namespace.Ping.StatusElement;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

/**
 * Ping 의 Response 데이터를 다루는 클래스
 *
 */
public final class ResponsePing extends EASResponseWithWbxmlBody {
    /** 이 응답이 해당하는 EAS 명령 */
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.PING;

    private PingElement mPing;

    /**
     * ResponsePing 인스턴스를 생성한다.
     * @param response 응답 정보
     * @throws NxHttpResponseException 연결 실패인 경우
     * @throws WbxmlException WBXML 해석 실패인 경우
     */
    public ResponsePing(FileManager fileManager, NxConnectionResponseBase response) throws
            NxHttpResponseException, WbxmlException {
        super(fileManager, response);
        // An EASResponseException is ignored and mPing stays null, so a Ping response with an
        // unexpected structure still constructs without error.
        try {
            mPing = PingElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
            // 무시한다
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public PingElement getTopElement() {
        return mPing;
    }

    /**
     * This getter and the three below share one null check on mPing. A failed parse and an element
     * the server left out both return null, so callers cannot tell these cases apart here.
     */
    public StatusElement getStatus() {
        return mPing != null ? mPing.mStatus: null;
    }

    public FoldersElement getFolders() {
        return mPing != null ? mPing.mFolders: null;
    }

    public MaxFoldersElement getMaxFolders() {
        return mPing != null ? mPing.mMaxFolders: null;
    }

    public HeartbeatIntervalElement getHeartbeatInterval() {
        return mPing != null ? mPing.mHeartbeatInterval: null;
    }
}
