package com.brivirix.hd3.api.base.protocol.namespace.Email;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The categories of an item; the list is null when the item has none. (Calendar items carry the
 * same Categories and Category tags in their own code page, and are read with this class too.)
 */
public class CategoriesElement extends TopLevelElement {

    public final CategoryElement[] mCategory;

    private CategoriesElement(CategoryElement[] category) {
        // The namespace is always Email:, even when the tag was read from a calendar item.
        super("Email:", "Categories");
        mCategory = category;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mCategory};
    }

    public static CategoriesElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // Each Category child goes through CategoryElement.createInstance. The array is null when
        // there are none, so callers must check it before iterating.
        return new CategoriesElement(each(e, "Category", CategoryElement::createInstance, CategoryElement[]::new));
    }
}
