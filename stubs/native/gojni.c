/*
 * Stand-in for libgojni.so, the gomobile-built native VPN core behind vpnr/Vpnr.java, with the
 * functions the app calls. No tunnel is made: each start and stop returns "" (the core's
 * "no error"); the handler setters and the captcha answers are taken and dropped.
 */
#include <jni.h>

static jstring ok(JNIEnv *env) { return (*env)->NewStringUTF(env, ""); }

JNIEXPORT void JNICALL Java_vpnr_Vpnr__1init(JNIEnv *env, jclass c) {
}

JNIEXPORT void JNICALL Java_vpnr_Vpnr_setProtectFunc(JNIEnv *env, jclass c, jobject p) {
}

JNIEXPORT void JNICALL Java_vpnr_Vpnr_setCaptchaHandler(JNIEnv *env, jclass c, jobject h) {
}

JNIEXPORT void JNICALL Java_vpnr_Vpnr_submitCaptchaResult(JNIEnv *env, jclass c, jstring token) {
}

JNIEXPORT void JNICALL Java_vpnr_Vpnr_cancelCaptcha(JNIEnv *env, jclass c) {
}

JNIEXPORT jstring JNICALL Java_vpnr_Vpnr_startXray(JNIEnv *env, jclass c, jstring config) {
    return ok(env);
}

JNIEXPORT jstring JNICALL Java_vpnr_Vpnr_stopXray(JNIEnv *env, jclass c) {
    return ok(env);
}

JNIEXPORT jstring JNICALL Java_vpnr_Vpnr_warmHysteria(JNIEnv *env, jclass c) {
    return ok(env);
}

JNIEXPORT jstring JNICALL Java_vpnr_Vpnr_startHysteria(JNIEnv *env, jclass c, jstring config, jstring localAddr,
        jstring logPath, jstring certPath, jboolean enabled, jstring logStr, jstring autoStr, jstring reconnect) {
    return ok(env);
}

JNIEXPORT jstring JNICALL Java_vpnr_Vpnr_stopHysteria(JNIEnv *env, jclass c) {
    return ok(env);
}
