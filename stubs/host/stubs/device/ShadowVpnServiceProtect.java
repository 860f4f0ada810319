// The device's part for VpnService.protect(DatagramSocket), which throws here (it reads an
// Android-only JDK member): on a device it keeps the socket's traffic out of the VPN; here there is
// no routing to change, so an open socket is protected as it is. Robolectric's prepare() is kept.
package stubs.device;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowVpnServiceProtect extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return !socket.isClosed();
    }
}
