// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): only the members the app calls.
package com.facebook.ads;

public class AdError {
    final String message;

    AdError(String message) {
        this.message = message;
    }
}
