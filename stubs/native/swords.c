/*
 * Stand-in for libswords, the game's native library, which is not here. It provides the two
 * natives that bridge declares: getLangStr returns the key (in place of the game's string table),
 * and restartApp writes a line to the app's log saying the game restarts.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_telronia_swords_bridge_getLangStr(JNIEnv *env, jclass cls, jstring key, jstring lang)
{
    return key;
}

JNIEXPORT void JNICALL Java_com_telronia_swords_bridge_restartApp(JNIEnv *env, jclass cls)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "swords"),
        (*env)->NewStringUTF(env, "restartApp: the game restarts"));
}
