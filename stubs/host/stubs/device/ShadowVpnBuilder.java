// The device's part for VpnService.Builder: the String forms of addAddress / addRoute / addDnsServer
// throw here (Android-only InetAddress.parseNumericAddress) and establish() gives null. This one
// takes the numbers as a device does and establishes the tunnel interface as a loopback UDP socket
// pair: the app's end goes to the app, the other end ("the network stack") to the test.
package stubs.device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** What the last established interface was given: "address/prefix" and DNS servers. */
    public static volatile String address;
    public static final List<String> dnsServers = new ArrayList<>();
    /** The system's end of the last established tunnel interface (packets in and out of it). */
    public static volatile DatagramSocket tunnel;

    @RealObject
    private VpnService.Builder realBuilder;
    private String myAddress;
    private final List<String> myDns = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        myAddress = numeric(address) + "/" + prefix(prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        numeric(address);
        prefix(prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        myDns.add(numeric(address));
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        DatagramSocket system = new DatagramSocket(new InetSocketAddress(loopback, 0));
        DatagramChannel app = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
        app.connect(system.getLocalSocketAddress());
        system.connect(app.getLocalAddress());
        int fd = ShadowParcelFileDescriptorSocket.dup(ShadowParcelFileDescriptorSocket.fdOf(app));
        app.close();
        synchronized (ShadowVpnBuilder.class) {
            if (tunnel != null) {
                tunnel.close();
            }
            tunnel = system;
            address = myAddress;
            dnsServers.clear();
            dnsServers.addAll(myDns);
        }
        return ShadowParcelFileDescriptorSocket.adopt(fd);
    }

    /** A numeric address as the device parses it; anything else is refused. */
    private static String numeric(String address) {
        if (!address.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address).getHostAddress();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static int prefix(int length) {
        if (length < 0 || length > 128) {
            throw new IllegalArgumentException("Bad prefix length " + length);
        }
        return length;
    }
}
