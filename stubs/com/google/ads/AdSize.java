// Stand-in for the ad SDK's banner sizes (the ad service is not rebuilt here).
package com.google.ads;

public class AdSize {
	/**
	 * BANNER carries no size here, unlike the SDK's 320x50 banner.
	 */
	public static final AdSize BANNER = new AdSize();
}
