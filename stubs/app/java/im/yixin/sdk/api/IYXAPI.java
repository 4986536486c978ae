/*
 * Stand-in for the Yixin share SDK (im.yixin.sdk.api), which no package registry serves. It stands
 * for the Yixin app, which is not installed here, so nothing can be registered with it or sent to
 * it: both calls answer false, as the SDK does when the app is absent.
 */
package im.yixin.sdk.api;

public class IYXAPI {

	/** Registers the app id with the Yixin app; false, as no Yixin app is installed. */
	public boolean registerApp() {
		return false;
	}

	/** Hands the request to the Yixin app; false, as no Yixin app is installed to take it. */
	public boolean sendRequest(SendMessageToYX.Req req) {
		return false;
	}
}
