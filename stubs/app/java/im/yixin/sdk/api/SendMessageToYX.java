/*
 * Stand-in for the Yixin share SDK (im.yixin.sdk.api), which no package registry serves: the send
 * request Setting builds, with only the fields it sets.
 */
package im.yixin.sdk.api;

public class SendMessageToYX {

	public static class Req {
		public String transaction;
		public YXMessage message;
		public int scene;
	}
}
