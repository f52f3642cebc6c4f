// Stand-in for the AdMob SDK's com.google.ads.mediation.MediationAdRequest: the request details
// AdMob hands to a custom event. The adapters read none of them.
package com.google.ads.mediation;

public class MediationAdRequest {
}
