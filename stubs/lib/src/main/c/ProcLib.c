/*
 * Stand-in for the native library ProcLib of nl.cyrofen.procinfo.ProcessInfo, which is not in the
 * sources: the JNI functions the lock code calls (process id, liveness, program name), answered on
 * Linux from getpid, kill and /proc. ProcessInfo's other natives have no callers.
 */
#include <jni.h>
#include <errno.h>
#include <signal.h>
#include <stdio.h>
#include <string.h>
#include <sys/types.h>
#include <unistd.h>

static int readFile(const char *path, char *buf, int size)
{
    FILE *f = fopen(path, "r");
    int n;
    if (f == NULL)
        return -1;
    n = (int)fread(buf, 1, size - 1, f);
    fclose(f);
    buf[n < 0 ? 0 : n] = '\0';
    return n;
}

JNIEXPORT jint JNICALL Java_nl_cyrofen_procinfo_ProcessInfo_getProcessID(JNIEnv *env, jclass cls)
{
    return (jint)getpid();
}

JNIEXPORT jboolean JNICALL Java_nl_cyrofen_procinfo_ProcessInfo_isProcessIDValid(JNIEnv *env, jclass cls, jint pid)
{
    return pid > 0 && (kill((pid_t)pid, 0) == 0 || errno == EPERM);
}

/* The path of the program the process runs, or its argv[0] where the link can't be read. */
JNIEXPORT jstring JNICALL Java_nl_cyrofen_procinfo_ProcessInfo_getApplicationName(JNIEnv *env, jclass cls, jint pid)
{
    char path[64], buf[4096];
    ssize_t n;
    snprintf(path, sizeof path, "/proc/%d/exe", (int)pid);
    n = readlink(path, buf, sizeof buf - 1);
    if (n >= 0) {
        buf[n] = '\0';
    } else {
        snprintf(path, sizeof path, "/proc/%d/cmdline", (int)pid);
        if (readFile(path, buf, sizeof buf) < 0)
            buf[0] = '\0';
    }
    return (*env)->NewStringUTF(env, buf);
}
