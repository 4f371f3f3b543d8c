/*
 * Lists the values EASRequest.setURI reads to build the request URI: the command plus optional
 * parameters, where a null value means the parameter is left out.
 */
package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.activesync.protocol.command.EASCommandBase;

public interface EASRequestURIParam {

    public abstract EASCommandBase.EASCommand getCommand();

    public abstract String getAttachmentName();

    public abstract String getCollectionId();

    public abstract String getCollectionName();

    public abstract String getItemId();

    public abstract String getLongId();

    public abstract String getOccurrence();

    public abstract String getParentId();

    public abstract Boolean getSaveInSent();

}
