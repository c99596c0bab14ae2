// Stand-in for Facebook Audience Network's Ad type (com.facebook.ads): the ad the callbacks name.
package com.facebook.ads;

public interface Ad {
}
