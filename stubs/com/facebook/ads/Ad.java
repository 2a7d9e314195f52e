/* Stand-in for the Audience Network ad SDK (com.facebook.ads): an ad service is not rebuilt here. */
package com.facebook.ads;

public interface Ad {
}
