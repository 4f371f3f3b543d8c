/*
 * Offers three answers as constants; the constructor is private, so no other value can be built.
 */
package com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse;

import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;

/**
 * The attendee's answer to a meeting request.
 */
public class UserResponseElement extends EnumerationElement {

    /**
     * Codes 1 to 3 are passed as ints to the enumeration base class.
     */
    public static final UserResponseElement ACCEPTED = new UserResponseElement(1);
    public static final UserResponseElement TENTATIVELY_ACCEPTED = new UserResponseElement(2);
    public static final UserResponseElement DECLINED = new UserResponseElement(3);

    private UserResponseElement(int value) {
        super("MeetingResponse:", "UserResponse", value);
    }
}
