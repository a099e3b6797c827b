// Stand-in for the ad SDK's banner sizes: only BANNER is used.
package com.google.ads;

public final class AdSize {
	/**
	 * This BANNER has no size, unlike the SDK's 320 by 50.
	 */
	public static final AdSize BANNER = new AdSize();
}
