package com.brivirix.hd3.api.base.protocol.namespace.Provision;

import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * The data of a policy: an EASProvisionDoc, or the text of a WAP provisioning XML document.
 */
public class DataElement extends TopLevelElement {

    public final EASProvisionDocElement mEASProvisionDoc;
    /** The WAP provisioning XML, or null when the data is an EASProvisionDoc. */
    public final String mValue;

    private DataElement(EASProvisionDocElement easProvisionDoc, String value) {
        super("Provision:", "Data");
        mEASProvisionDoc = easProvisionDoc;
        mValue = value;
    }

    @Override
    protected String text() {
        return mValue;
    }

    @Override
    protected Object[] children() {
        return new Object[]{mEASProvisionDoc};
    }

    public static DataElement createInstance(Element e) {
        if (e == null) {
            return null;
        }
        // An EASProvisionDoc child wins, and the element's own text is kept only when that child
        // is absent, so at most one of the two fields is non-null.
        EASProvisionDocElement doc = EASProvisionDocElement.createInstance(child(e, "EASProvisionDoc"));
        return new DataElement(doc, doc != null ? null : text(e));
    }
}
