/* Stand-in for the ad SDK's listener, no ad service behind it: the two callbacks BeautySearch overrides. */
package net.youmi.android;

public interface AdListener {
	void onReceiveAd();

	void onConnectFailed();
}
