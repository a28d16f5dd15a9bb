/* Stand-in for the ad SDK, no ad service behind it: init is called at class load and shows no ads. */
package net.youmi.android;

public class AdManager {
	public static void init(String appId, String appSecret, int refreshSeconds, boolean testMode, String version) {
	}
}
