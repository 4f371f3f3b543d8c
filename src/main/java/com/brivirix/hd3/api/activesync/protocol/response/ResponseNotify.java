/*
 * Wraps the response to the Notify command. The base class decodes the WBXML body into a root
 * element, and the constructor builds a NotifyElement from it. The getters expose its status,
 * responses and valid carrier profiles, and each returns null when that element could not be
 * built.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.Notify.NotifyElement;
import com.brivirix.hd3.api.base.protocol.namespace.Notify.ResponsesElement;
import com.brivirix.hd3.api.base.protocol.namespace.Notify.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.Notify.ValidCarrierProfilesElement;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

/**
 * Notify 계열 API 의 Response 데이터를 다루는 클래스
 *
 */
public final class ResponseNotify extends EASResponseWithWbxmlBody {
    /** 이 응답이 해당하는 EAS 명령 */
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.NOTIFY;

    private NotifyElement mNotify;

    /**
     * ResponseNotify 인스턴스를 생성한다.
     * @param response 응답 정보
     * @throws NxHttpResponseException 연결 실패인 경우
     * @throws WbxmlException WBXML 해석 실패인 경우
     */
    public ResponseNotify(FileManager fileManager, NxConnectionResponseBase response)
            throws NxHttpResponseException, WbxmlException {
        super(fileManager, response);
        // An EASResponseException is swallowed and mNotify stays null, so construction still
        // succeeds and callers must check the getters for null.
        try {
            mNotify = NotifyElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
            // 무시한다
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public NotifyElement getTopElement() {
        return mNotify;
    }

    /**
     * Each getter checks mNotify first, so a failed parse gives null here instead of a
     * NullPointerException.
     */
    public StatusElement getStatus() {
        return mNotify != null ? mNotify.mStatus: null;
    }

    public ResponsesElement getResponses() {
        return mNotify != null ? mNotify.mResponses: null;
    }

    public ValidCarrierProfilesElement getValidCarrierProfiles() {
        return mNotify != null ? mNotify.mValidCarrierProfiles: null;
    }
}
