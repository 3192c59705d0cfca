/*
 * Stand-in for the native library api-keys, which is not here: the real one holds the client id
 * and secret. This one holds none; it hands over the settings API_CLIENT_ID and API_CLIENT_SECRET
 * from the environment, which the stand-in sign-in service (stubs.SignInService) reads too.
 */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    return value ? (*env)->NewStringUTF(env, value) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_hp_yetirepairapp_LoginStratusActivity_getKeys(JNIEnv *env, jobject self) {
    return setting(env, "API_CLIENT_ID");
}

JNIEXPORT jstring JNICALL Java_com_hp_yetirepairapp_LoginStratusActivity_getSec(JNIEnv *env, jobject self) {
    return setting(env, "API_CLIENT_SECRET");
}
