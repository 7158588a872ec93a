/* Stands in for the native library IpdiskNdk (HandleDDNSString.getString): hands its text on unchanged, as the
   real encoding is unknown and is not guessed. */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_kr_co_torrorex_iptime_1cam_utils_HandleDDNSString_getString(JNIEnv *env, jclass cls, jstring text) {
    return text;
}
