/*
 * Stand-in for the maker's unpublished native library "native-lib" (NdkJniUtils).
 * isSignatureMatch checks the app against the maker's signing certificate, which nobody here has:
 * it never matches. getCLanguageString gives the Shadowsocks password the servers use.
 * getOvLanguageString gave the OpenVPN credentials; none are known, so it gives an empty string.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_vm_shadowsocks_NdkJniUtils_isSignatureMatch(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_vm_shadowsocks_NdkJniUtils_getCLanguageString(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "topvpn-ss-password");
}

JNIEXPORT jstring JNICALL Java_com_vm_shadowsocks_NdkJniUtils_getOvLanguageString(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "");
}
