/*
 * Stand-in for libgojni.so, the gomobile-built native VPN core behind vpnr/Vpnr.java.
 * No tunnel is made: each start succeeds (returns "", the core's "no error") and marks its
 * part running, each stop clears it, setters keep their values, and the is*Running and
 * getTurnStatus calls report that state.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static volatile int turn, turnWB, turnManager, xray, hysteria, sfu;
static char fecMode[64] = "", transportMode[64] = "", captchaToken[4096] = "";
static jobject protectFunc, captchaHandler;

static jstring ok(JNIEnv *env) { return (*env)->NewStringUTF(env, ""); }

static void keep(JNIEnv *env, jstring s, char *dst, size_t n) {
    const char *c;
    dst[0] = 0;
    if (!s) return;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dst, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void keepRef(JNIEnv *env, jobject *slot, jobject o) {
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = o ? (*env)->NewGlobalRef(env, o) : NULL;
}

JNIEXPORT void JNICALL Java_vpnr_Vpnr__1init(JNIEnv *env, jclass c) {
    turn = turnWB = turnManager = xray = hysteria = sfu = 0;
}

JNIEXPORT jstring JNICALL Java_vpnr_Vpnr_version(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "stub-1.0");
}

JNIEXPORT void JNICALL Java_vpnr_Vpnr_setProtectFunc(JNIEnv *env, jclass c, jobject p) {
    keepRef(env, &protectFunc, p);
}

JNIEXPORT jboolean JNICALL Java_vpnr_Vpnr_waitSfuReady(JNIEnv *env, jclass c, jlong timeoutMs) {
    return sfu ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_vpnr_Vpnr_setCaptchaHandler(JNIEnv *env, jclass c, jobject h) {
    keepRef(env, &captchaHandler, h);
}

JNIEXPORT void JNICALL Java_vpnr_Vpnr_submitCaptchaResult(JNIEnv *env, jclass c, jstring token) {
    keep(env, token, captchaToken, sizeof captchaToken);
}

JNIEXPORT void JNICALL Java_vpnr_Vpnr_cancelCaptcha(JNIEnv *env, jclass c) {
    captchaToken[0] = 0;
}

JNIEXPORT jstring JNICALL Java_vpnr_Vpnr_startTurn(JNIEnv *env, jclass c, jstring vkLink, jstring deviceId,
        jstring listenAddr, jlong timeoutMs) {
    turn = 1;
    return ok(env);
}

JNIEXPORT jstring JNICALL Java_vpnr_Vpnr_startTurnWB(JNIEnv *env, jclass c, jstring bridgeAddr, jstring listenAddr,
        jlong timeoutMs) {
    turnWB = 1;
    return ok(env);
}

JNIEXPORT jboolean JNICALL Java_vpnr_Vpnr_isTurnWBRunning(JNIEnv *env, jclass c) {
    return turnWB ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_vpnr_Vpnr_stopTurnWB(JNIEnv *env, jclass c) {
    turnWB = 0;
    return ok(env);
}

JNIEXPORT void JNICALL Java_vpnr_Vpnr_setFECMode(JNIEnv *env, jclass c, jstring mode) {
    keep(env, mode, fecMode, sizeof fecMode);
}

JNIEXPORT void JNICALL Java_vpnr_Vpnr_setTransportMode(JNIEnv *env, jclass c, jstring mode) {
    keep(env, mode, transportMode, sizeof transportMode);
}

JNIEXPORT jstring JNICALL Java_vpnr_Vpnr_stopTurn(JNIEnv *env, jclass c) {
    turn = 0;
    return ok(env);
}

JNIEXPORT jboolean JNICALL Java_vpnr_Vpnr_isTurnRunning(JNIEnv *env, jclass c) {
    return turn ? JNI_TRUE : JNI_FALSE;
}

/* The two manager starts run a TURN bridge under the TurnManager. */
JNIEXPORT jstring JNICALL Java_vpnr_Vpnr_startTurnWithConfig(JNIEnv *env, jclass c, jstring args) {
    turnManager = turn = 1;
    return ok(env);
}

JNIEXPORT jstring JNICALL Java_vpnr_Vpnr_startTurnWithToken(JNIEnv *env, jclass c, jstring vkLink, jstring deviceId,
        jstring listenAddr, jlong timeoutMs, jstring tunMode) {
    turnManager = turn = 1;
    return ok(env);
}

JNIEXPORT jstring JNICALL Java_vpnr_Vpnr_getTurnStatus(JNIEnv *env, jclass c) {
    char s[256];
    snprintf(s, sizeof s, "turn=%s manager=%s wb=%s fec=%s transport=%s", turn ? "running" : "stopped",
            turnManager ? "running" : "stopped", turnWB ? "running" : "stopped", fecMode, transportMode);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jboolean JNICALL Java_vpnr_Vpnr_isTurnManagerRunning(JNIEnv *env, jclass c) {
    return turnManager ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_vpnr_Vpnr_stopTurnManager(JNIEnv *env, jclass c) {
    turnManager = turn = 0;
    return ok(env);
}

JNIEXPORT jstring JNICALL Java_vpnr_Vpnr_startXray(JNIEnv *env, jclass c, jstring config) {
    xray = 1;
    return ok(env);
}

JNIEXPORT jstring JNICALL Java_vpnr_Vpnr_stopXray(JNIEnv *env, jclass c) {
    xray = 0;
    return ok(env);
}

JNIEXPORT jstring JNICALL Java_vpnr_Vpnr_warmHysteria(JNIEnv *env, jclass c) {
    return ok(env);
}

JNIEXPORT jstring JNICALL Java_vpnr_Vpnr_startHysteria(JNIEnv *env, jclass c, jstring config, jstring localAddr,
        jstring logPath, jstring certPath, jboolean enabled, jstring logStr, jstring autoStr, jstring reconnect) {
    hysteria = 1;
    return ok(env);
}

JNIEXPORT jstring JNICALL Java_vpnr_Vpnr_stopHysteria(JNIEnv *env, jclass c) {
    hysteria = 0;
    return ok(env);
}

JNIEXPORT jstring JNICALL Java_vpnr_Vpnr_startSfu(JNIEnv *env, jclass c, jstring vkLink, jstring listenAddr,
        jstring listenAddrUdp, jlong timeoutMs) {
    sfu = 1;
    return ok(env);
}

JNIEXPORT jstring JNICALL Java_vpnr_Vpnr_startHysteriaDiagnostic(JNIEnv *env, jclass c, jstring config,
        jstring localAddr, jstring logPath, jstring certPath, jboolean enabled, jstring logStr, jstring autoStr,
        jstring reconnect, jstring diagnosticArg) {
    hysteria = 1;
    return ok(env);
}

JNIEXPORT jstring JNICALL Java_vpnr_Vpnr_stopSfu(JNIEnv *env, jclass c) {
    sfu = 0;
    return ok(env);
}

JNIEXPORT jboolean JNICALL Java_vpnr_Vpnr_isSfuRunning(JNIEnv *env, jclass c) {
    return sfu ? JNI_TRUE : JNI_FALSE;
}

/* The proxies stand for Go-side objects; this core has none, so they answer as a plain one would. */
JNIEXPORT jboolean JNICALL Java_vpnr_Vpnr_00024proxyProtectSocket_protect(JNIEnv *env, jobject self, jlong fd) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_vpnr_Vpnr_00024proxyCaptchaHandler_onCaptchaRequired(JNIEnv *env, jobject self,
        jstring redirectUrl) {
}
