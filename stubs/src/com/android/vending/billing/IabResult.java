/*
 * Stand-in for IabResult of Google's in-app billing v3 sample code: the outcome of a billing
 * operation of the IabHelper stand-in, a response code and a message.
 */
package com.android.vending.billing;

/**
 * Has no getResponse or getMessage, unlike the sample's IabResult.
 */
public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
