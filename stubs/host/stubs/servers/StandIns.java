// Starts, once per JVM, the stand-ins for the servers that the app talks to.
package stubs.servers;

public class StandIns {
    private static boolean started = false;

    public static synchronized void startAll() {
        if (started) {
            return;
        }
        started = true;
        VpnServer.start();
        ReportServer.start();
        ParseServer.start();
        GatewayStatsServer.start();
        GatewayVideoServer.start(10, 120);
    }
}
