/*
 * Stand-in for the Yixin share SDK (im.yixin.sdk.api), which no package registry serves: a shared
 * web page, given by its address.
 */
package im.yixin.sdk.api;

public class YXWebPageMessageData {

	public String webPageUrl;

	public YXWebPageMessageData(String webPageUrl) {
		this.webPageUrl = webPageUrl;
	}
}
