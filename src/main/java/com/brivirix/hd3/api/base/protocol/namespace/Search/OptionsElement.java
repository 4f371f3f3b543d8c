package com.brivirix.hd3.api.base.protocol.namespace.Search;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.MIMESupportElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyPartPreferenceElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementSupportElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * The options of a search: for the mailbox how to send the bodies of the items found, for the GAL
 * the photos, for a document library the credentials; and for all the range of results. Null
 * options are left out.
 */
public class OptionsElement extends TopLevelElement {

    /**
     * Children have a fixed order: MIME support, body preferences, body part preference, rights
     * management, range, user name, password, deep traversal, rebuild results, picture.
     */
    private final Object[] mChildren;

    /**
     * Every public constructor ends here, filling the slots its kind of search doesn't use with
     * null.
     */
    private OptionsElement(MIMESupportElement mimeSupport, BodyPreferenceElement[] bodyPreference,
                           BodyPartPreferenceElement bodyPartPreference,
                           RightsManagementSupportElement rightsManagementSupport, RangeElement range,
                           UserNameElement userName, PasswordElement password, DeepTraversalElement deepTraversal,
                           RebuildResultsElement rebuildResults, PictureElement picture) {
        super("Search:", "Options");
        mChildren = new Object[]{mimeSupport, bodyPreference, bodyPartPreference, rightsManagementSupport,
                range, userName, password, deepTraversal, rebuildResults, picture};
    }

    /** The options of a mailbox search. */
    public OptionsElement(BodyPreferenceElement[] bodyPreference, BodyPartPreferenceElement bodyPartPreference,
                          RightsManagementSupportElement rightsManagementSupport, RangeElement range,
                          DeepTraversalElement deepTraversal, RebuildResultsElement rebuildResults,
                          MIMESupportElement mimeSupport) {
        // MIME support is the last parameter here but the first child, so the written order
        // doesn't follow the argument order.
        this(mimeSupport, bodyPreference, bodyPartPreference, rightsManagementSupport, range, null, null,
                deepTraversal, rebuildResults, null);
    }

    /** The options of a mailbox search without body parts or rights management. */
    public OptionsElement(BodyPreferenceElement[] bodyPreference, RangeElement range,
                          DeepTraversalElement deepTraversal, RebuildResultsElement rebuildResults,
                          MIMESupportElement mimeSupport) {
        this(bodyPreference, null, null, range, deepTraversal, rebuildResults, mimeSupport);
    }

    /** The options of a GAL search (with photos) or a document library search. */
    public OptionsElement(RangeElement range, UserNameElement userName, PasswordElement password,
                          PictureElement picture) {
        // The body and mailbox-only slots stay null. Picture may be null as well, which is how the
        // document library and range-only forms reuse this constructor.
        this(null, null, null, null, range, userName, password, null, null, picture);
    }

    /** The options of a document library search. */
    public OptionsElement(RangeElement range, UserNameElement userName, PasswordElement password) {
        this(range, userName, password, null);
    }

    /** A range alone. */
    public OptionsElement(RangeElement range) {
        this(range, null, null, null);
    }

    @Override
    protected Object[] children() {
        return mChildren;
    }
}
