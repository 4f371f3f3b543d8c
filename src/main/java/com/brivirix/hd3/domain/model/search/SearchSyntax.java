package com.brivirix.hd3.domain.model.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A mail search text read as terms: words, "quoted phrases" and field terms such as from:bob or
 * subject:"weekly report" (fields from, to, cc, bcc, subject, body, participants). Other words
 * with a colon are plain words.
 */
public class SearchSyntax {

    private static final String[] FIELDS = {"from", "to", "cc", "bcc", "subject", "body", "participants"};

    private final String mSearch;
    private final List<Term> mTerms = new ArrayList<>();

    /** One term: its field, or null for text, and its value. */
    private static final class Term {
        final String mField;
        final String mValue;

        Term(String field, String value) {
            mField = field;
            mValue = value;
        }
    }

    public SearchSyntax(String search) {
        // null is read as the empty text, which gives no terms.
        mSearch = search == null ? "" : search;
        parse(mSearch);
    }

    /** The search text as given. */
    public String getSearch() {
        return mSearch;
    }

    /** The values of the text terms (not the field terms), joined by the separator. */
    public String toOnlyText(String separator) {
        StringBuilder sb = new StringBuilder();
        for (Term term : mTerms) {
            if (term.mField == null) {
                // The separator goes between values only, never first or last.
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(term.mValue);
            }
        }
        return sb.toString();
    }

    /**
     * The search written in the query language of the type: for EasFind every term, a field term
     * as field:value, values with spaces in double quotes, joined by AND. "" when there is no term.
     */
    public String createQuery(SearchSyntaxQueryType type) {
        switch (type) {
            case EasFind:
            default:
                StringBuilder sb = new StringBuilder();
                for (Term term : mTerms) {
                    if (sb.length() > 0) {
                        sb.append(" AND ");
                    }
                    if (term.mField != null) {
                        sb.append(term.mField).append(':');
                    }
                    // Quotes are put back only around values with a space, so the phrase stays one
                    // term.
                    sb.append(term.mValue.indexOf(' ') >= 0 ? '"' + term.mValue + '"' : term.mValue);
                }
                return sb.toString();
        }
    }

    /** Splits the text at white space outside double quotes, and reads each piece as a term. */
    private void parse(String search) {
        StringBuilder token = new StringBuilder();
        boolean quoted = false;
        // The loop runs one step past the end; that step ends the last token, even inside an
        // unclosed quote.
        for (int i = 0; i <= search.length(); i++) {
            char c = i < search.length() ? search.charAt(i) : ' ';
            // Quotes stay in the token until addTerm, so subject:"weekly report" from:bob gives
            // the terms subject=weekly report and from=bob.
            if (c == '"') {
                quoted = !quoted;
                token.append(c);
            } else if ((Character.isWhitespace(c) && !quoted) || i == search.length()) {
                addTerm(token.toString());
                token.setLength(0);
            } else {
                token.append(c);
            }
        }
    }

    private void addTerm(String token) {
        String field = null;
        String value = token;
        int colon = token.indexOf(':');
        // colon > 0: a leading colon names no field, so ":x" stays a plain word.
        if (colon > 0) {
            // Field names match in any case: From:bob is a from term.
            String name = token.substring(0, colon).toLowerCase(Locale.US);
            for (String known : FIELDS) {
                if (known.equals(name)) {
                    field = known;
                    value = token.substring(colon + 1);
                    break;
                }
            }
        }
        // Every quote is removed, inside the value too; an empty value, as from "from:" or "\"\"",
        // adds no term.
        value = value.replace("\"", "").trim();
        if (!value.isEmpty()) {
            mTerms.add(new Term(field, value));
        }
    }
}
