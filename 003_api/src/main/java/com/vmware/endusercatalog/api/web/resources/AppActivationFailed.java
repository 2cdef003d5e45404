/*
 * Mutable holder for one failed app activation: the app id plus the response code and message, all
 * as strings with no validation. It can be filled in two ways: through the all-arguments
 * constructor, or by creating it empty and then calling the setters one at a time.
 */
package com.vmware.endusercatalog.api.web.resources;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class AppActivationFailed {

	private String appId;
	private String responseCode;
	private String responseMessage;

	@SuppressFBWarnings(justification = "generated code")
	public String getAppId() {
		return appId;
	}

	@SuppressFBWarnings(justification = "generated code")
	public String getResponseCode() {
		return responseCode;
	}

	@SuppressFBWarnings(justification = "generated code")
	public String getResponseMessage() {
		return responseMessage;
	}

	@SuppressFBWarnings(justification = "generated code")
	public void setAppId(final String appId) {
		this.appId = appId;
	}

	@SuppressFBWarnings(justification = "generated code")
	public void setResponseCode(final String responseCode) {
		this.responseCode = responseCode;
	}

	@SuppressFBWarnings(justification = "generated code")
	public void setResponseMessage(final String responseMessage) {
		this.responseMessage = responseMessage;
	}

	@SuppressFBWarnings(justification = "generated code")
	public AppActivationFailed(final String appId, final String responseCode,
			final String responseMessage) {
		this.appId = appId;
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}

	/**
	 * With this constructor all three fields start null until the setters are called.
	 */
	@SuppressFBWarnings(justification = "generated code")
	public AppActivationFailed() {
	}
}
