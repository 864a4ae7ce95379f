/* Input checks behind ZalvivoGuardModule's native methods (library "zalvivo_guard"). */
#include <jni.h>
#include <string.h>

static int is_hex(char c) {
    return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
}

static int is_alnum(char c) {
    return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
}

/* A UUID: 8-4-4-4-12 hex digits, either case. */
static int valid_client_id(const char *s) {
    size_t i, n = strlen(s);
    if (n != 36) return 0;
    for (i = 0; i < n; i++) {
        if (i == 8 || i == 13 || i == 18 || i == 23) {
            if (s[i] != '-') return 0;
        } else if (!is_hex(s[i])) {
            return 0;
        }
    }
    return 1;
}

/* 16 to 128 characters of A-Z a-z 0-9 _ - */
static int valid_device_key(const char *s) {
    size_t i, n = strlen(s);
    if (n < 16 || n > 128) return 0;
    for (i = 0; i < n; i++) {
        if (!is_alnum(s[i]) && s[i] != '_' && s[i] != '-') return 0;
    }
    return 1;
}

/* Starts with "/", at most 256 characters of A-Z a-z 0-9 / _ . ~ -, no ".." and no "//". */
static int valid_subscription_path(const char *s) {
    size_t i, n = strlen(s);
    if (n == 0 || n > 256 || s[0] != '/') return 0;
    if (strstr(s, "..") != NULL || strstr(s, "//") != NULL) return 0;
    for (i = 0; i < n; i++) {
        if (!is_alnum(s[i]) && strchr("/_.~-", s[i]) == NULL) return 0;
    }
    return 1;
}

static jboolean check(JNIEnv *env, jstring value, int (*rule)(const char *)) {
    const char *chars;
    int ok;
    if (value == NULL) return JNI_FALSE;
    chars = (*env)->GetStringUTFChars(env, value, NULL);
    if (chars == NULL) return JNI_FALSE;
    ok = rule(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_zalvivo_vpn_ZalvivoGuardModule_nativeValidateClientId(JNIEnv *env, jobject self, jstring value) {
    return check(env, value, valid_client_id);
}

JNIEXPORT jboolean JNICALL
Java_com_zalvivo_vpn_ZalvivoGuardModule_nativeValidateDeviceKey(JNIEnv *env, jobject self, jstring value) {
    return check(env, value, valid_device_key);
}

JNIEXPORT jboolean JNICALL
Java_com_zalvivo_vpn_ZalvivoGuardModule_nativeValidateSubscriptionPath(JNIEnv *env, jobject self, jstring value) {
    return check(env, value, valid_subscription_path);
}
