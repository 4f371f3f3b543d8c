package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.MoveItemsElement;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

/**
 * MoveItems 의 Response 데이터를 다루는 클래스
 *
 */
public final class ResponseMoveItems extends EASResponseWithWbxmlBody {
    /** 이 응답이 해당하는 EAS 명령 */
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.MOVE_ITEMS;

    /**
     * This stays null when the root element cannot be turned into MoveItems, because the
     * constructor swallows that error.
     */
    private MoveItemsElement mMoveItems;

    /**
     * ResponseMoveItems 인스턴스를 생성한다.
     * @param response 응답 정보
     * @throws NxHttpResponseException 연결 실패인 경우
     * @throws WbxmlException WBXML 해석 실패인 경우
     */
    public ResponseMoveItems(FileManager fileManager, NxConnectionResponseBase response)
            throws NxHttpResponseException, WbxmlException {
        super(fileManager, response);
        try {
            // A failure to build the element does not fail the response; callers see a null top
            // element instead.
            mMoveItems = MoveItemsElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
            // 무시한다
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public MoveItemsElement getTopElement() {
        // May be null; see the constructor.
        return mMoveItems;
    }
}
