/*
 * Stand-in for the Yixin share SDK (im.yixin.sdk.api), which no package registry serves. It stands
 * for the Yixin app, which is not installed here: only the members Setting calls exist.
 */
package im.yixin.sdk.api;

import android.content.Context;

public class YXAPIFactory {

	public static IYXAPI createYXAPI(Context context, String appId) {
		return new IYXAPI();
	}
}
