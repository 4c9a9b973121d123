// Stand-in for the VK SDK (a sign-in service that cannot be had here): the error of a login or request.
package com.vk.sdk.api;

public class VKError {
	public static final int VK_CANCELED = -102;
	public static final int VK_API_ERROR = -101;

	public int errorCode;
	public String errorMessage;

	public VKError(int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public String toString() {
		return "VKError (" + errorCode + (errorMessage != null ? ", " + errorMessage : "") + ")";
	}
}
