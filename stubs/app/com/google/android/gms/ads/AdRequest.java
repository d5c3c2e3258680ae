// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads): an empty request. Only the members the app calls.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
