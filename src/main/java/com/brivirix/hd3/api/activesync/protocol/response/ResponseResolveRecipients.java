/*
 * Wraps the decoded response to a ResolveRecipients command, building its element tree from the
 * WBXML root in the constructor. If building fails, the element stays null, and getStatus and
 * getResponse then return null instead of throwing.
 */
package com.brivirix.hd3.api.activesync.protocol.response;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;
import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.exception.WbxmlException;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.ResolveRecipientsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.ResponseElement;
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.StatusElement;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

public final class ResponseResolveRecipients extends EASResponseWithWbxmlBody {
	public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.RESOLVE_RECIPIENTS;

	private ResolveRecipientsElement mResolveRecipients;

	public ResponseResolveRecipients(FileManager fileManager, NxConnectionResponseBase response)
    		throws NxHttpResponseException, WbxmlException {
		super(fileManager, response);
		// Any EASResponseException is swallowed so the object still constructs; callers detect the
		// failure through a null getTopElement.
		try {
			mResolveRecipients = ResolveRecipientsElement.createInstance(getRootElement());
		} catch (EASResponseException e) {
		}
	}

	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}

	@Override
	public ResolveRecipientsElement getTopElement() {
		return mResolveRecipients;
	}

	public StatusElement getStatus() {
		return (mResolveRecipients != null) ? mResolveRecipients.mStatus : null;
	}

	/**
	 * Returns the Response elements of the result, or null when parsing failed or none were
	 * present.
	 */
	public ResponseElement[] getResponse() {
		return (mResolveRecipients != null) ? mResolveRecipients.mResponse : null;
	}
}
