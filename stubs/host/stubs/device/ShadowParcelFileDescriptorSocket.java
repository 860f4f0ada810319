// The device's part for ParcelFileDescriptor: on a device fromDatagramSocket duplicates the socket's
// descriptor and detachFd hands the raw descriptor over; Android-only JDK members make both throw
// here. This does the same with the JVM's own sockets (and keeps Robolectric's file handling).
package stubs.device;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.nio.channels.DatagramChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ParcelFileDescriptor.class)
public class ShadowParcelFileDescriptorSocket extends ShadowParcelFileDescriptor {
    /** The raw descriptor this one holds, or -1 when it holds a file (Robolectric's part). */
    private int socketFd = -1;

    @Implementation
    protected static ParcelFileDescriptor fromDatagramSocket(DatagramSocket socket) throws IOException {
        return adopt(dup(fdOf((DatagramChannel) get(socket, "dc"))));
    }

    @Implementation
    protected int detachFd() {
        if (socketFd < 0) {
            throw new IllegalStateException("not a socket's descriptor");
        }
        int fd = socketFd;
        socketFd = -1;
        return fd;
    }

    /** A ParcelFileDescriptor that owns the raw descriptor fd. */
    static ParcelFileDescriptor adopt(int fd) {
        ParcelFileDescriptor pfd = ReflectionHelpers.callConstructor(ParcelFileDescriptor.class,
                ClassParameter.from(ParcelFileDescriptor.class, null));
        ((ShadowParcelFileDescriptorSocket) Shadow.extract(pfd)).socketFd = fd;
        return pfd;
    }

    /** The raw descriptor of a channel (its own: closing the channel closes it). */
    static int fdOf(DatagramChannel channel) {
        return (Integer) get(channel, "fdVal");
    }

    /**
     * A second descriptor for the same socket, as dup(2) gives, owned by no Java object: whoever
     * takes it closes it (the native engine does), and the channel still closes its own once.
     */
    static int dup(int fd) throws IOException {
        FileDescriptor target = new FileInputStream("/dev/null").getFD();
        FileDescriptor source = new FileDescriptor();
        try {
            Field number = FileDescriptor.class.getDeclaredField("fd");
            number.setAccessible(true);
            number.setInt(source, fd);
            Method dup2 = Class.forName("sun.nio.ch.FileDispatcherImpl")
                    .getDeclaredMethod("dup0", FileDescriptor.class, FileDescriptor.class);
            dup2.setAccessible(true);
            dup2.invoke(null, source, target);
            int copy = number.getInt(target);
            Method release = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
            release.setAccessible(true);
            release.invoke(target);
            number.setInt(target, -1);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    private static Object get(Object owner, String field) {
        try {
            Field f = owner.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
