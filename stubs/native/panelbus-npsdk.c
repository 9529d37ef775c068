/*
 * Stand-in for the panelbus-npsdk native driver (see README), which belongs to the controller and
 * can't be had here. It serves BPanelbusPlatformServiceNpsdk's six native methods over any OS
 * device that can be opened for reading and writing: a tty, a pty or a FIFO.
 *
 * A frame is the start byte 32, devType, address, a length byte, that many payload bytes and one
 * byte more: length + 5 bytes in all.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <unistd.h>

#define MAX_PORTS 16
#define START_BYTE 32
#define POLL_MS 50

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int ready;
static int fds[MAX_PORTS];
/* Bumped at each close, so a receive that waits on a handle sees it closed even if reused. */
static unsigned gens[MAX_PORTS];

static void throwIO(JNIEnv *env, const char *msg)
{
    jclass cls = (*env)->FindClass(env, "java/io/IOException");
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, msg);
}

/* The handle's fd, or -1 when the handle is not open. */
static int portFd(jint handle, unsigned *gen)
{
    int fd = -1;
    pthread_mutex_lock(&lock);
    if (ready && handle >= 0 && handle < MAX_PORTS)
    {
        fd = fds[handle];
        if (gen != NULL)
            *gen = gens[handle];
    }
    pthread_mutex_unlock(&lock);
    return fd;
}

static void closeHandle(int handle)
{
    if (fds[handle] >= 0)
    {
        close(fds[handle]);
        fds[handle] = -1;
        gens[handle]++;
    }
}

JNIEXPORT jboolean JNICALL
Java_com_honeywell_platPanelbus_BPanelbusPlatformServiceNpsdk_init0(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    if (!ready)
    {
        for (int i = 0; i < MAX_PORTS; i++)
            fds[i] = -1;
        ready = 1;
    }
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_honeywell_platPanelbus_BPanelbusPlatformServiceNpsdk_cleanup0(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    if (ready)
    {
        for (int i = 0; i < MAX_PORTS; i++)
            closeHandle(i);
        ready = 0;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL
Java_com_honeywell_platPanelbus_BPanelbusPlatformServiceNpsdk_openPort0(JNIEnv *env, jobject self,
                                                                       jstring osPortName)
{
    const char *path = (*env)->GetStringUTFChars(env, osPortName, NULL);
    if (path == NULL)
        return -1;
    jint handle = -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; ready && i < MAX_PORTS; i++)
    {
        if (fds[i] < 0)
        {
            int fd = open(path, O_RDWR | O_NOCTTY);
            if (fd >= 0)
            {
                fds[i] = fd;
                handle = i;
            }
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, osPortName, path);
    return handle;
}

JNIEXPORT void JNICALL
Java_com_honeywell_platPanelbus_BPanelbusPlatformServiceNpsdk_closePort0(JNIEnv *env, jobject self,
                                                                        jint handle)
{
    pthread_mutex_lock(&lock);
    if (ready && handle >= 0 && handle < MAX_PORTS)
        closeHandle(handle);
    pthread_mutex_unlock(&lock);
}

/* Reads one byte, waiting in short polls so that a close of the handle is seen. */
static int readByte(jint handle, int fd, unsigned gen, unsigned char *b)
{
    for (;;)
    {
        unsigned now;
        if (portFd(handle, &now) != fd || now != gen)
            return -1;
        struct pollfd p = {fd, POLLIN, 0};
        int n = poll(&p, 1, POLL_MS);
        if (n > 0)
            return read(fd, b, 1) == 1 ? 0 : -1;
        if (n < 0 && errno != EINTR)
            return -1;
    }
}

JNIEXPORT void JNICALL
Java_com_honeywell_platPanelbus_BPanelbusPlatformServiceNpsdk_rcvFrame0(JNIEnv *env, jobject self,
                                                                       jint handle, jobject frame)
{
    unsigned gen;
    int fd = portFd(handle, &gen);
    unsigned char buf[260];
    int size = 5;
    buf[0] = 0;
    if (fd < 0)
    {
        throwIO(env, "Invalid handle");
        return;
    }
    while (buf[0] != START_BYTE)
    {
        if (readByte(handle, fd, gen, &buf[0]) != 0)
        {
            throwIO(env, "Port closed");
            return;
        }
    }
    for (int i = 1; i < size; i++)
    {
        if (readByte(handle, fd, gen, &buf[i]) != 0)
        {
            throwIO(env, "Port closed");
            return;
        }
        if (i == 3)
            size = buf[3] + 5;
    }

    jclass cls = (*env)->GetObjectClass(env, frame);
    jmethodID setDevType = (*env)->GetMethodID(env, cls, "setDevType", "(B)V");
    jmethodID setSrcAddress = (*env)->GetMethodID(env, cls, "setSrcAddress", "(B)V");
    jmethodID setData = (*env)->GetMethodID(env, cls, "setData", "([B)V");
    jbyteArray data = (*env)->NewByteArray(env, size);
    if (setDevType == NULL || setSrcAddress == NULL || setData == NULL || data == NULL)
        return;
    (*env)->SetByteArrayRegion(env, data, 0, size, (const jbyte *) buf);
    (*env)->CallVoidMethod(env, frame, setDevType, (jbyte) buf[1]);
    (*env)->CallVoidMethod(env, frame, setSrcAddress, (jbyte) buf[2]);
    (*env)->CallVoidMethod(env, frame, setData, data);
}

JNIEXPORT void JNICALL
Java_com_honeywell_platPanelbus_BPanelbusPlatformServiceNpsdk_sendFrame0(JNIEnv *env, jobject self,
                                                                        jint handle, jbyte devType,
                                                                        jbyte dstAddress,
                                                                        jbyteArray data)
{
    int fd = portFd(handle, NULL);
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte buf[260];
    if (fd < 0)
    {
        throwIO(env, "Invalid handle");
        return;
    }
    (*env)->GetByteArrayRegion(env, data, 0, len, buf);
    for (jsize done = 0; done < len;)
    {
        ssize_t n = write(fd, buf + done, len - done);
        if (n < 0 && errno != EINTR)
        {
            throwIO(env, "Write failed");
            return;
        }
        done += n > 0 ? n : 0;
    }
}
