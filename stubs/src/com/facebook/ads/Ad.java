// Stand-in for Facebook Audience Network (an ad service; not rebuilt).
package com.facebook.ads;

public interface Ad {
}
