package com.brivirix.hd3.domain.model.search;

/**
 * The query language a SearchSyntax is written out in: EasFind is the Keyword Query Language of
 * the ActiveSync Find command's FreeText (MS-ASCMD 2.2.3.74).
 */
public enum SearchSyntaxQueryType {
    /**
     * The only type; createQuery writes any other type the EasFind way as well, through its
     * default branch.
     */
    EasFind
}
