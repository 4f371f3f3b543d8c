package com.brivirix.hd3.api.base.protocol.namespace.ItemOperations;

import com.brivirix.hd3.api.base.protocol.namespace.EmptyElement;

/**
 * Option of EmptyFolderContents: delete the folder's subfolders too.
 */
public class DeleteSubFoldersElement extends EmptyElement {

    /**
     * Has no text; its presence alone sets the option.
     */
    public DeleteSubFoldersElement() {
        super("ItemOperations:", "DeleteSubFolders");
    }
}
