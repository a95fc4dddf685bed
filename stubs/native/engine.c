/*
 * Stand-in for Unreal Engine's native side of the TapTap bridge (not the engine itself): the two
 * native methods that the SDK's Java side calls into the engine.
 */
#include <jni.h>
#include <stdio.h>

static long dynamic_calls = 0;

static void print_line(JNIEnv *env, const char *line) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID out_field = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, out_field);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* The engine receives a compliance event and prints it as it arrives. */
JNIEXPORT void JNICALL Java_com_taptap_sdk_compliance_internal_ue_TapComplianceUERouter_nativeOnComplianceEvent(
        JNIEnv *env, jclass type, jint event_type, jstring data) {
    const char *text = (*env)->GetStringUTFChars(env, data, NULL);
    char line[4096];
    snprintf(line, sizeof line, "engine: compliance event %d %s", (int) event_type, text);
    (*env)->ReleaseStringUTFChars(env, data, text);
    print_line(env, line);
}

/* The engine's dynamic event properties, computed on each call. */
JNIEXPORT jstring JNICALL Java_com_taptap_sdk_kit_internal_enginebridge_EngineBridgeCallbackProxy_nativeGetDynamicProperties(
        JNIEnv *env, jclass type) {
    char json[64];
    snprintf(json, sizeof json, "{\"engine_calls\":%ld}", ++dynamic_calls);
    return (*env)->NewStringUTF(env, json);
}
