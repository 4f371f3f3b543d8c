package com.brivirix.hd3.domain.model;

/**
 * Options of a message deletion; None deletes the message and nothing else.
 */
public enum DeleteOptionParam {
    /**
     * This is the only option; any other deletion option needs a new constant.
     */
    None
}
