/*
 * Stand-in for the Yixin share SDK (im.yixin.sdk.api), which no package registry serves: the
 * message Setting shares, with only the fields it sets.
 */
package im.yixin.sdk.api;

public class YXMessage {

	public YXWebPageMessageData messageData;
	public String title;
	public String description;
	public byte[] thumbData;
}
