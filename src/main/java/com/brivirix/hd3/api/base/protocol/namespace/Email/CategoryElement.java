package com.brivirix.hd3.api.base.protocol.namespace.Email;

import com.brivirix.hd3.api.base.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * One category (a user's label) of an item.
 */
public class CategoryElement extends StringElement {

    private CategoryElement(String value) {
        super("Email:", "Category", value);
    }

    /**
     * Null for a null element.
     */
    public static CategoryElement createInstance(Element e) {
        return e == null ? null : new CategoryElement(text(e));
    }

    /** The names of the categories, in their order; empty for null. */
    public static List<String> toStringList(CategoryElement[] categories) {
        // Builds a new list on each call. Null entries are skipped, so the list can be shorter
        // than the array.
        List<String> names = new ArrayList<>();
        if (categories != null) {
            for (CategoryElement category : categories) {
                if (category != null) {
                    names.add(category.value());
                }
            }
        }
        return names;
    }
}
