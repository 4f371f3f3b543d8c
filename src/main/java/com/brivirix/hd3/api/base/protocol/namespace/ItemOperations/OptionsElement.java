/*
 * Holds the options of one ItemOperations operation. Four public constructors each forward to the
 * private all-fields constructor and pass null in every slot that operation does not use. The two
 * Fetch forms differ in that the shorter one leaves user name, password, body part preference and
 * rights management support null. The other two set only DeleteSubFolders or only MoveAlways.
 * children() hands every slot, null or not, to the base class in one fixed order.
 */
package com.brivirix.hd3.api.base.protocol.namespace.ItemOperations;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.MIMESupportElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyPartPreferenceElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementSupportElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

/**
 * The options of a Fetch (schema, byte range, credentials, MIME and body preferences, rights
 * management), of an EmptyFolderContents (DeleteSubFolders) or of a Move (MoveAlways).
 */
public class OptionsElement extends TopLevelElement {

    /**
     * Typed as the general base class, so whatever Schema element the caller builds can be passed
     * without a dedicated type.
     */
    private final TopLevelElement mSchema;
    private final RangeElement mRange;
    private final UserNameElement mUserName;
    private final PasswordElement mPassword;
    private final MIMESupportElement mMIMESupport;
    /**
     * An array, so a Fetch can carry several body preferences at once.
     */
    private final BodyPreferenceElement[] mBodyPreference;
    private final BodyPartPreferenceElement mBodyPartPreference;
    private final RightsManagementSupportElement mRightsManagementSupport;
    private final DeleteSubFoldersElement mDeleteSubFolders;
    private final MoveAlwaysElement mMoveAlways;

    /**
     * @param schema a Schema element naming the properties to fetch; null for all of them
     */
    public OptionsElement(TopLevelElement schema, RangeElement range, UserNameElement userName,
                          PasswordElement password, MIMESupportElement mimeSupport,
                          BodyPreferenceElement[] bodyPreference, BodyPartPreferenceElement bodyPartPreference,
                          RightsManagementSupportElement rightsManagementSupport) {
        this(schema, range, userName, password, mimeSupport, bodyPreference, bodyPartPreference,
                rightsManagementSupport, null, null);
    }

    /**
     * The shorter Fetch form, which passes null for the credentials, the body part preference and
     * rights management support.
     */
    public OptionsElement(TopLevelElement schema, RangeElement range, MIMESupportElement mimeSupport,
                          BodyPreferenceElement[] bodyPreference) {
        this(schema, range, null, null, mimeSupport, bodyPreference, null, null, null, null);
    }

    /**
     * Sets only DeleteSubFolders, which leaves all nine other slots null.
     */
    public OptionsElement(DeleteSubFoldersElement deleteSubFolders) {
        this(null, null, null, null, null, null, null, null, deleteSubFolders, null);
    }

    /**
     * Sets only MoveAlways, which leaves all nine other slots null.
     */
    public OptionsElement(MoveAlwaysElement moveAlways) {
        this(null, null, null, null, null, null, null, null, null, moveAlways);
    }

    private OptionsElement(TopLevelElement schema, RangeElement range, UserNameElement userName,
                           PasswordElement password, MIMESupportElement mimeSupport,
                           BodyPreferenceElement[] bodyPreference, BodyPartPreferenceElement bodyPartPreference,
                           RightsManagementSupportElement rightsManagementSupport,
                           DeleteSubFoldersElement deleteSubFolders, MoveAlwaysElement moveAlways) {
        super("ItemOperations:", "Options");
        mSchema = schema;
        mRange = range;
        mUserName = userName;
        mPassword = password;
        mMIMESupport = mimeSupport;
        mBodyPreference = bodyPreference;
        mBodyPartPreference = bodyPartPreference;
        mRightsManagementSupport = rightsManagementSupport;
        mDeleteSubFolders = deleteSubFolders;
        mMoveAlways = moveAlways;
    }

    @Override
    protected Object[] children() {
        // This order is the order in which the children reach the base class. A new slot needs a
        // place here and an argument in every constructor chain, because each public constructor
        // passes all ten values by position.
        return new Object[]{mSchema, mRange, mUserName, mPassword, mMIMESupport, mBodyPreference,
                mBodyPartPreference, mRightsManagementSupport, mDeleteSubFolders, mMoveAlways};
    }
}
