/*
 * Builds Provision requests and reads Provision replies. The three public constructors fit the
 * request kinds: asking for policy with device information, acknowledging policies, and
 * acknowledging a wipe. None of them sets a status. createInstance checks the root's name and
 * fills the reply fields, and the fields the message lacks stay null.
 */
package com.brivirix.hd3.api.base.protocol.namespace.Provision;

import com.brivirix.hd3.api.base.exception.EASResponseException;
import com.brivirix.hd3.api.base.protocol.namespace.Settings.DeviceInformationElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * Provision: the request asks for the policy (with the device's information) or acknowledges it
 * and a remote wipe; the reply gives a status, the policies and any remote wipe request.
 */
public class ProvisionElement extends TopLevelElement {

    public final StatusElement mStatus;
    public final DeviceInformationElement mDeviceInformation;
    public final PoliciesElement mPolicies;
    public final RemoteWipeElement mRemoteWipe;
    public final AccountOnlyRemoteWipeElement mAccountOnlyRemoteWipe;

    /**
     * Request with device information and policies, plus an optional remote-wipe acknowledgement.
     */
    public ProvisionElement(DeviceInformationElement deviceInformation, PoliciesElement policies,
                            RemoteWipeElement remoteWipe) {
        this(null, deviceInformation, policies, remoteWipe, null);
    }

    /**
     * Request that carries only policies, such as one acknowledging a policy key.
     */
    public ProvisionElement(PoliciesElement policies) {
        this(null, null, policies, null, null);
    }

    /**
     * Acknowledges policies together with a remote wipe or an account-only remote wipe.
     */
    public ProvisionElement(PoliciesElement policies, RemoteWipeElement remoteWipe,
                            AccountOnlyRemoteWipeElement accountOnlyRemoteWipe) {
        this(null, null, policies, remoteWipe, accountOnlyRemoteWipe);
    }

    /**
     * The only constructor that sets a status; createInstance uses it.
     */
    private ProvisionElement(StatusElement status, DeviceInformationElement deviceInformation,
                             PoliciesElement policies, RemoteWipeElement remoteWipe,
                             AccountOnlyRemoteWipeElement accountOnlyRemoteWipe) {
        super("Provision:", "Provision");
        mStatus = status;
        mDeviceInformation = deviceInformation;
        mPolicies = policies;
        mRemoteWipe = remoteWipe;
        mAccountOnlyRemoteWipe = accountOnlyRemoteWipe;
    }

    @Override
    protected Object[] children() {
        // Listed in the constructor's field order, with null entries for the parts this message
        // lacks.
        return new Object[]{mStatus, mDeviceInformation, mPolicies, mRemoteWipe, mAccountOnlyRemoteWipe};
    }

    public static ProvisionElement createInstance(Element e) throws EASResponseException {
        requireName(e, "Provision");
        // Device information belongs only to requests, so the reply passes null. A RemoteWipe or
        // AccountOnlyRemoteWipe tag in the reply gives an element with a null status, and its mere
        // presence carries the server's request.
        return new ProvisionElement(StatusElement.createInstance(child(e, "Status")), null,
                PoliciesElement.createInstance(child(e, "Policies")),
                RemoteWipeElement.createInstance(child(e, "RemoteWipe")),
                AccountOnlyRemoteWipeElement.createInstance(child(e, "AccountOnlyRemoteWipe")));
    }
}
