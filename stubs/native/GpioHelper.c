/*
 * Stand-in for the register's GpioHelper native library (a device): setGpioVal drives a pin the
 * way Linux's sysfs GPIO does, writing the value to <root>/gpio<code>/value, the root taken from
 * the environment variable GPIO_SYSFS_ROOT (default /sys/class/gpio). Answers 0, or -1 for a
 * negative code or a failed write. Built by the pom with gcc into target/libGpioHelper.so.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT jint JNICALL Java_com_evsatix_jnicall_GpioNative_setGpioVal(JNIEnv *env, jclass cls, jint code, jint value)
{
    const char *root = getenv("GPIO_SYSFS_ROOT");
    char path[4096];
    FILE *file;
    int written;

    if (code < 0)
        return -1;
    snprintf(path, sizeof path, "%s/gpio%d/value", root && *root ? root : "/sys/class/gpio", (int) code);
    file = fopen(path, "w");
    if (file == NULL)
        return -1;
    written = fprintf(file, "%d", (int) value) > 0;
    return fclose(file) == 0 && written ? 0 : -1;
}
