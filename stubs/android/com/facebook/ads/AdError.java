// Stand-in for Facebook Audience Network's AdError: the error the stand-in ads always report.
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError();
}
