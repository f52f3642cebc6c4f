// Stand-in for the AdMob SDK's com.google.ads.AdRequest: the request an ad is loaded with, and the
// error code a failed load reports. The game sets no targeting on it.
package com.google.ads;

public class AdRequest {

	public enum ErrorCode {
		NO_FILL
	}
}
