/*
 * The tunnel engine: forwards raw IP packets from the VPN interface to the server's UDP socket
 * and back, until jniStop() is called or a read or write fails. Compression is not implemented;
 * nothing in the app turns it on.
 */
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <unistd.h>

#include "com_zalteza_unclogger_UncloggerVpnService.h"

static volatile int stop_requested = 0;
static volatile jlong bytes_sent = 0;
static volatile jlong bytes_received = 0;
static int wake_pipe[2] = {-1, -1};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    if (pipe(wake_pipe) != 0) {
        return JNI_ERR;
    }
    fcntl(wake_pipe[0], F_SETFL, O_NONBLOCK);
    fcntl(wake_pipe[1], F_SETFL, O_NONBLOCK);
    return JNI_VERSION_1_6;
}

/* Moves one packet from one descriptor to the other: 0 on success or nothing to move, -1 on an
 * error. */
static int forward(int from, int to, volatile jlong *counter) {
    char packet[65536];
    ssize_t n = read(from, packet, sizeof(packet));
    if (n < 0) {
        return (errno == EAGAIN || errno == EWOULDBLOCK || errno == EINTR) ? 0 : -1;
    }
    if (n == 0) {
        return 0;
    }
    ssize_t written = write(to, packet, n);
    if (written < 0 && errno != EAGAIN && errno != EWOULDBLOCK && errno != EINTR) {
        return -1;
    }
    if (written > 0) {
        *counter += written;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalteza_unclogger_UncloggerVpnService_jniRun(
        JNIEnv *env, jobject self, jint tunfd, jint sockfd, jboolean compression) {
    int result = 0;
    bytes_sent = 0;
    bytes_received = 0;
    fcntl(tunfd, F_SETFL, fcntl(tunfd, F_GETFL) | O_NONBLOCK);
    fcntl(sockfd, F_SETFL, fcntl(sockfd, F_GETFL) | O_NONBLOCK);

    while (!stop_requested) {
        struct pollfd fds[3] = {
            {tunfd, POLLIN, 0}, {sockfd, POLLIN, 0}, {wake_pipe[0], POLLIN, 0}};
        if (poll(fds, 3, -1) < 0) {
            if (errno == EINTR) {
                continue;
            }
            result = -1;
            break;
        }
        if ((fds[0].revents | fds[1].revents) & (POLLERR | POLLHUP | POLLNVAL)) {
            result = -1;
            break;
        }
        if ((fds[0].revents & POLLIN) && forward(tunfd, sockfd, &bytes_sent) != 0) {
            result = -1;
            break;
        }
        if ((fds[1].revents & POLLIN) && forward(sockfd, tunfd, &bytes_received) != 0) {
            result = -1;
            break;
        }
    }

    close(tunfd);
    close(sockfd);
    char drain[64];
    while (read(wake_pipe[0], drain, sizeof(drain)) > 0) {
    }
    stop_requested = 0;
    return result;
}

JNIEXPORT jint JNICALL Java_com_zalteza_unclogger_UncloggerVpnService_jniStop(JNIEnv *env, jobject self) {
    stop_requested = 1;
    return write(wake_pipe[1], "s", 1) == 1 ? 0 : -1;
}

JNIEXPORT jlong JNICALL Java_com_zalteza_unclogger_UncloggerVpnService_getBytesSent(JNIEnv *env, jclass cls) {
    return bytes_sent;
}

JNIEXPORT jlong JNICALL Java_com_zalteza_unclogger_UncloggerVpnService_getBytesReceived(JNIEnv *env, jclass cls) {
    return bytes_received;
}
