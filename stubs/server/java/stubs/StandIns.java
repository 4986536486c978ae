package stubs;

/** Starts every stand-in server the app needs on this machine (loopback only). */
public class StandIns {

	public static void start() {
		ServiceServer.start();
		VideoServers.start();
	}
}
