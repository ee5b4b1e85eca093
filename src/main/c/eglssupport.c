/* libeglssupport: native side of com.norlavex.support.natives.EglsNativeHelper. */
#include <jni.h>

#if defined(__aarch64__)
#define ABI "arm64-v8a"
#elif defined(__arm__)
#define ABI "armeabi-v7a"
#elif defined(__x86_64__)
#define ABI "x86_64"
#elif defined(__i386__)
#define ABI "x86"
#else
#define ABI "unknown"
#endif

/* names the library and the ABI it was built for */
JNIEXPORT jstring JNICALL Java_com_norlavex_support_natives_EglsNativeHelper_test(JNIEnv *env, jclass c)
{
    return (*env)->NewStringUTF(env, "eglssupport " ABI);
}
