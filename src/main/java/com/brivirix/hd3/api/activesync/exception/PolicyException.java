/*
 * Checked exception that may carry a policy set, an error code or a cause, depending on the
 * constructor used. Fields a constructor leaves out keep null and 0. handleException maps it to
 * 65668.
 */
package com.brivirix.hd3.api.activesync.exception;

import com.brivirix.hd3.domain.entity.PolicyEntity;

public class PolicyException extends Exception {
	
	public static final long serialVersionUID = (long)-1;
	
	private PolicyEntity policySet = null;
	private int errorCode = 0;
	
	public PolicyException(String msg) {		
		super(msg);		
	}

	public PolicyException(String msg, int errCode) {
		super(msg);
		this.errorCode = errCode;
	}

	public PolicyException(String msg, Throwable e) {
		super(msg, e);
	}	

	public PolicyException(String msg, PolicyEntity set) {
		super(msg);
		policySet = set;
	}
	
	public PolicyEntity getPolicySet() {
		
		return policySet;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
