/*
 * Stand-in for the native library ProcLib of nl.cyrofen.procinfo.ProcessInfo, which is not in the
 * sources: the same six JNI functions, answered on Linux from getpid, kill and /proc.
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

/* The command line with its arguments separated by blanks. */
JNIEXPORT jstring JNICALL Java_nl_cyrofen_procinfo_ProcessInfo_getCommandLine(JNIEnv *env, jclass cls)
{
    char buf[8192];
    int i, n = readFile("/proc/self/cmdline", buf, sizeof buf);
    for (i = 0; i < n - 1; i++)
        if (buf[i] == '\0')
            buf[i] = ' ';
    return (*env)->NewStringUTF(env, n < 0 ? "" : buf);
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

/* User plus system CPU time of this process, in milliseconds. */
JNIEXPORT jlong JNICALL Java_nl_cyrofen_procinfo_ProcessInfo_getProcessCPUTime(JNIEnv *env, jclass cls)
{
    char buf[2048];
    unsigned long utime = 0, stime = 0;
    char *p;
    if (readFile("/proc/self/stat", buf, sizeof buf) < 0 || (p = strrchr(buf, ')')) == NULL)
        return 0;
    sscanf(p + 2, "%*c %*d %*d %*d %*d %*d %*u %*u %*u %*u %*u %lu %lu", &utime, &stime);
    return (jlong)((utime + stime) * 1000 / sysconf(_SC_CLK_TCK));
}

/* CPU time per millisecond of wall time since the process started. */
JNIEXPORT jdouble JNICALL Java_nl_cyrofen_procinfo_ProcessInfo_getProcessCPUUsage(JNIEnv *env, jclass cls)
{
    char buf[2048];
    unsigned long long start = 0;
    double uptime = 0, elapsed;
    char *p;
    if (readFile("/proc/self/stat", buf, sizeof buf) < 0 || (p = strrchr(buf, ')')) == NULL)
        return 0;
    sscanf(p + 2, "%*c %*d %*d %*d %*d %*d %*u %*u %*u %*u %*u %*u %*u %*d %*d %*d %*d %*d %*d %llu", &start);
    if (readFile("/proc/uptime", buf, sizeof buf) < 0)
        return 0;
    sscanf(buf, "%lf", &uptime);
    elapsed = uptime * 1000 - (double)start * 1000 / sysconf(_SC_CLK_TCK);
    return elapsed <= 0 ? 0 : Java_nl_cyrofen_procinfo_ProcessInfo_getProcessCPUTime(env, cls) / elapsed;
}
