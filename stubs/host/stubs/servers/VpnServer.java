// Stands in for the maker's VPN servers (UDP port 443 of proxy.vpn-server.example and of the
// configured servers, all on loopback here): answers a valid hello with a welcome that gives each
// client its own address in 10.250.0.0/24, and through the tunnel answers ICMP echo requests to the
// gateway 10.250.0.1 with echo replies; other packets are dropped (there is no internet here).
package stubs.servers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VpnServer {
    static final String[] ADDRESSES = {"127.0.0.1", "127.0.0.3", "127.0.0.4"};
    static final byte[] GATEWAY = {10, (byte) 250, 0, 1};

    /** Which of the server's addresses each client's hello reached, by the client's tunnel address. */
    public static final Map<String, String> helloReached = new ConcurrentHashMap<>();

    private static final Map<SocketAddress, byte[]> clients = new HashMap<>();
    private static final Map<String, DatagramSocket> sockets = new HashMap<>();
    private static final Map<String, Thread> threads = new HashMap<>();

    /** Listens on every address (again, after stop()). */
    public static synchronized void start() {
        for (String address : ADDRESSES) {
            if (sockets.containsKey(address)) {
                continue;
            }
            try {
                DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, 443));
                sockets.put(address, socket);
                Thread thread = new Thread(() -> serve(socket, address), "VpnServer " + address);
                thread.setDaemon(true);
                thread.start();
                threads.put(address, thread);
            } catch (IOException e) {
                // another run on this machine holds the port: the VPN tests of this run will fail
                System.err.println("VPN server stand-in: cannot listen on " + address + ":443: " + e);
            }
        }
    }

    /** Stops listening: packets to the servers then find no one (ICMP port unreachable). */
    public static synchronized void stop() {
        for (DatagramSocket socket : sockets.values()) {
            socket.close();
        }
        sockets.clear();
        // The port is free only once the receiving thread has left receive().
        for (Thread thread : threads.values()) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        threads.clear();
    }

    private static void serve(DatagramSocket socket, String address) {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                byte[] in = Arrays.copyOf(packet.getData(), packet.getLength());
                byte[] out = in.length == 5 ? welcome(in, packet.getSocketAddress(), address)
                        : echoReply(in, packet.getSocketAddress());
                if (out != null) {
                    socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop(), or a client gone: go on while open
            }
        }
    }

    /** hello = [3, options, key, version 3, checksum] -> [client IPv4, 24, DNS IPv4, checksum]. */
    private static byte[] welcome(byte[] hello, SocketAddress client, String address) {
        if (hello[0] != 3 || hello[3] != 3 || hello[4] != checksum(hello, 4)) {
            return null;
        }
        byte[] ip;
        synchronized (clients) {
            ip = clients.get(client);
            if (ip == null) {
                ip = new byte[] {10, (byte) 250, 0, (byte) (2 + clients.size() % 250)};
                clients.put(client, ip);
            }
        }
        helloReached.put("10.250.0." + (ip[3] & 0xFF), address);
        byte[] out = new byte[10];
        System.arraycopy(ip, 0, out, 0, 4);
        out[4] = 24;
        System.arraycopy(GATEWAY, 0, out, 5, 4);
        out[9] = checksum(out, 9);
        return out;
    }

    /** An ICMP echo request from a client to the gateway -> the echo reply; else null (dropped). */
    private static byte[] echoReply(byte[] ip, SocketAddress client) {
        byte[] clientIp;
        synchronized (clients) {
            clientIp = clients.get(client);
        }
        if (clientIp == null || ip.length < 28 || (ip[0] & 0xF0) != 0x40) {
            return null;
        }
        int header = (ip[0] & 0x0F) * 4;
        int length = ((ip[2] & 0xFF) << 8) | (ip[3] & 0xFF);
        if (length != ip.length || header < 20 || length < header + 8 || ip[9] != 1 || ip[header] != 8
                || !Arrays.equals(Arrays.copyOfRange(ip, 12, 16), clientIp)
                || !Arrays.equals(Arrays.copyOfRange(ip, 16, 20), GATEWAY)
                || sum(ip, 0, header) != 0xFFFF || sum(ip, header, length) != 0xFFFF) {
            return null;
        }
        byte[] out = ip.clone();
        System.arraycopy(GATEWAY, 0, out, 12, 4);
        System.arraycopy(clientIp, 0, out, 16, 4);
        out[8] = 64;
        out[header] = 0;
        setChecksum(out, 10, 0, header);
        setChecksum(out, header + 2, header, length);
        return out;
    }

    /** 0xFF minus the byte sum of the first n bytes. */
    static byte checksum(byte[] bytes, int n) {
        byte sum = 0;
        for (int i = 0; i < n; i++) {
            sum += bytes[i];
        }
        return (byte) (0xFF - sum);
    }

    /** The Internet checksum's ones' complement sum of bytes from..to (0xFFFF when it checks). */
    static int sum(byte[] bytes, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i += 2) {
            sum += ((bytes[i] & 0xFF) << 8) | (i + 1 < to ? bytes[i + 1] & 0xFF : 0);
        }
        while (sum > 0xFFFF) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return sum;
    }

    /** Writes at bytes[at] the Internet checksum of bytes from..to (IP header, ICMP message). */
    public static void setChecksum(byte[] bytes, int at, int from, int to) {
        bytes[at] = 0;
        bytes[at + 1] = 0;
        int value = ~sum(bytes, from, to) & 0xFFFF;
        bytes[at] = (byte) (value >> 8);
        bytes[at + 1] = (byte) value;
    }
}
