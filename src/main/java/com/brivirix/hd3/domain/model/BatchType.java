package com.brivirix.hd3.domain.model;

/**
 * What one operation of a batch written to a repository does with its row.
 */
public enum BatchType {
    /**
     * There are only two operations; a batch cannot delete a row.
     */
    Insert,
    Update
}
