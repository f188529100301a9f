/*
 * Stand-in for the server's native console layer, the JNI library ntermj that NTerm loads.
 * It draws nothing: the canvas stays blank. The server's screens come from the text file named
 * by NTERMJ_SCREENS, one screen a line, "handle name", in the server's order. The language id and
 * code page come from NTERMJ_LANGUAGE and NTERMJ_CODEPAGE (defaults 4 and 437). The console hands
 * the keyboard focus to the toolbar when the file named by NTERMJ_FOCUS appears. Each call the
 * real layer would act on prints a line to stderr.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_SCREENS 64
#define NAME_LEN 48

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int handles[MAX_SCREENS];
static char names[MAX_SCREENS][NAME_LEN];
static int screenCount;
static char walked[MAX_SCREENS * (NAME_LEN + 16)];  /* the file as read at the last walk */
static int activeScreen;
static int consoleHasFocus = 1;
static volatile int wakeScreens, wakeFocus;
static int stopFlag, fontImageSize;
static char fontName[32];
static jbyte fontImage[4096];

static void say(const char *format, ...)
{
    va_list args;
    va_start(args, format);
    fputs("ntermj: ", stderr);
    vfprintf(stderr, format, args);
    fputc('\n', stderr);
    fflush(stderr);
    va_end(args);
}

static int envInt(const char *name, int otherwise)
{
    const char *value = getenv(name);
    return value && *value ? atoi(value) : otherwise;
}

/* reads the whole screens file into buf; an unreadable file reads as empty */
static void readScreensFile(char *buf, size_t size)
{
    const char *path = getenv("NTERMJ_SCREENS");
    FILE *f = path ? fopen(path, "r") : NULL;
    size_t n = f ? fread(buf, 1, size - 1, f) : 0;
    buf[n] = 0;
    if (f)
        fclose(f);
}

static void loadScreens(void)
{
    char *line, *save;
    readScreensFile(walked, sizeof walked);
    char copy[sizeof walked];
    strcpy(copy, walked);
    screenCount = 0;
    for (line = strtok_r(copy, "\n", &save); line && screenCount < MAX_SCREENS;
         line = strtok_r(NULL, "\n", &save)) {
        char *name;
        int handle = (int)strtol(line, &name, 10);
        if (name == line || handle == 0)
            continue;
        while (*name == ' ')
            name++;
        handles[screenCount] = handle;
        snprintf(names[screenCount], NAME_LEN, "%s", name);
        screenCount++;
    }
}

static int screenIndex(int handle)
{
    for (int i = 0; i < screenCount; i++)
        if (handles[i] == handle)
            return i;
    return -1;
}

JNIEXPORT jint JNICALL Java_NTerm_GetNetWareNextScreen(JNIEnv *env, jobject self, jint handle)
{
    int next = 0, i;
    pthread_mutex_lock(&lock);
    if (handle == 0)
        loadScreens();
    i = handle == 0 ? 0 : screenIndex(handle) + 1;
    if (screenCount > 0 && (handle == 0 || i > 0))
        next = handles[i % screenCount];
    pthread_mutex_unlock(&lock);
    return next;
}

JNIEXPORT jstring JNICALL Java_NTerm_GetNetWareScreenName(JNIEnv *env, jobject self, jint handle,
                                                          jbyteArray buf, jint len)
{
    char name[NAME_LEN] = "";
    pthread_mutex_lock(&lock);
    int i = screenIndex(handle);
    if (i >= 0)
        strcpy(name, names[i]);
    pthread_mutex_unlock(&lock);
    int n = (int)strlen(name) + 1;
    if (n > len)
        n = len;
    if (n > 0) {
        name[n - 1] = 0;
        (*env)->SetByteArrayRegion(env, buf, 0, n, (jbyte *)name);
    }
    return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jint JNICALL Java_NTerm_SetActiveScreen(JNIEnv *env, jobject self, jint handle)
{
    activeScreen = handle;
    say("SetActiveScreen %d", handle);
    return 0;
}

JNIEXPORT jint JNICALL Java_NTerm_GetActiveScreen(JNIEnv *env, jobject self)
{
    return activeScreen;
}

/* 0 as soon as the screens file differs from what the last walk read; 1 after about a second
   without change, or at once when woken */
JNIEXPORT jint JNICALL Java_NTerm_WaitForScreenOpenCloseEvent(JNIEnv *env, jobject self, jint context)
{
    static char now[sizeof walked];
    for (int tick = 0; tick < 10; tick++) {
        if (wakeScreens) {
            wakeScreens = 0;
            return 1;
        }
        pthread_mutex_lock(&lock);
        readScreensFile(now, sizeof now);
        int changed = strcmp(now, walked) != 0;
        pthread_mutex_unlock(&lock);
        if (changed)
            return 0;
        usleep(100000);
    }
    return 1;
}

JNIEXPORT void JNICALL Java_NTerm_WakeWaitForScreenOpenCloseEvent(JNIEnv *env, jobject self, jint context)
{
    wakeScreens = 1;
}

/* 1 when another live process holds the console's mark; otherwise this process takes it with a
   record lock, which a second call from the same process does not trip, and keeps it till it ends */
JNIEXPORT jint JNICALL Java_NTerm_IsInstanceRunning(JNIEnv *env, jobject self, jstring title)
{
    const char *dir = getenv("TMPDIR");
    const char *name = (*env)->GetStringUTFChars(env, title, NULL);
    char path[4096];
    snprintf(path, sizeof path, "%s/ntermj-%s.lock", dir && *dir ? dir : "/tmp", name);
    (*env)->ReleaseStringUTFChars(env, title, name);
    int fd = open(path, O_RDWR | O_CREAT, 0666);
    struct flock mark = { .l_type = F_WRLCK, .l_whence = SEEK_SET };
    if (fd >= 0 && fcntl(fd, F_SETLK, &mark) == -1) {
        close(fd);
        return errno == EACCES || errno == EAGAIN ? 1 : 0;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_NTerm_GetOSLanguageID(JNIEnv *env, jclass cls)
{
    return envInt("NTERMJ_LANGUAGE", 4);
}

JNIEXPORT jint JNICALL Java_NTerm_GetOSCodePage(JNIEnv *env, jclass cls)
{
    return envInt("NTERMJ_CODEPAGE", 437);
}

JNIEXPORT jint JNICALL Java_NTerm_SetSBCSFontImage(JNIEnv *env, jclass cls, jbyteArray image, jint fontHeight)
{
    fontImageSize = (*env)->GetArrayLength(env, image);
    if (fontImageSize > (int)sizeof fontImage)
        fontImageSize = sizeof fontImage;
    (*env)->GetByteArrayRegion(env, image, 0, fontImageSize, fontImage);
    say("SetSBCSFontImage image of %d bytes, fontHeight %d", fontImageSize, fontHeight);
    return 0;
}

JNIEXPORT void JNICALL Java_NTerm_SetTargetXWindowInfo(JNIEnv *env, jobject self, jint window, jstring font)
{
    const char *name = (*env)->GetStringUTFChars(env, font, NULL);
    snprintf(fontName, sizeof fontName, "%s", name);
    (*env)->ReleaseStringUTFChars(env, font, name);
    say("SetTargetXWindowInfo window 0x%x, font %s", window, fontName);
}

JNIEXPORT void JNICALL Java_NTerm_ChangeFont(JNIEnv *env, jobject self, jstring font)
{
    const char *name = (*env)->GetStringUTFChars(env, font, NULL);
    snprintf(fontName, sizeof fontName, "%s", name);
    (*env)->ReleaseStringUTFChars(env, font, name);
    say("ChangeFont %s", fontName);
}

JNIEXPORT void JNICALL Java_NTerm_StopScreenUpdates(JNIEnv *env, jobject self, jint flag)
{
    stopFlag = flag;
    say("StopScreenUpdates %d (%s)", flag, flag ? "stop" : "resume");
}

JNIEXPORT jint JNICALL Java_NTerm_SetRevertToFocusWindow(JNIEnv *env, jclass cls, jint window)
{
    say("SetRevertToFocusWindow 0x%x", window);
    return 0;
}

JNIEXPORT jint JNICALL Java_NTerm_SetFocus(JNIEnv *env, jclass cls)
{
    consoleHasFocus = 1;
    say("SetFocus: the console has the keyboard focus");
    return 0;
}

JNIEXPORT jboolean JNICALL Java_NTerm_HasFocus(JNIEnv *env, jclass cls)
{
    return consoleHasFocus ? JNI_TRUE : JNI_FALSE;
}

/* 0 when the console hands the focus to the toolbar (the trigger file appears; it is removed);
   1 after about a second, or at once when woken */
JNIEXPORT jint JNICALL Java_NTerm_WaitForFocusEvent(JNIEnv *env, jobject self)
{
    for (int tick = 0; tick < 10; tick++) {
        const char *trigger = getenv("NTERMJ_FOCUS");
        if (wakeFocus) {
            wakeFocus = 0;
            return 1;
        }
        if (trigger && *trigger && unlink(trigger) == 0) {
            consoleHasFocus = 0;
            say("focus handed to the toolbar");
            return 0;
        }
        usleep(100000);
    }
    return 1;
}

JNIEXPORT void JNICALL Java_NTerm_WakeWaitForFocusEvent(JNIEnv *env, jobject self)
{
    wakeFocus = 1;
}
