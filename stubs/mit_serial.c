/*
 * Stand-in for the native mit_serial library (driver.mit.MitSerialDisplay): the display behind
 * the serial port. A probe whose params name a device opens it as handle 1; the display's state
 * is a Bundle kept in memory.
 */
#include "bundle_state.h"

static jobject gDisplay1;

JNIEXPORT jint JNICALL Java_com_norrelio_driver_mit_MitSerialDisplay_nativeProbe(JNIEnv *env, jobject self, jobject aParams)
{
	jclass cls = (*env)->GetObjectClass(env, aParams);
	jstring key = (*env)->NewStringUTF(env, "device");
	jobject device = (*env)->CallObjectMethod(env, aParams, (*env)->GetMethodID(env, cls, "getString", "(Ljava/lang/String;)Ljava/lang/String;"), key);
	return device != NULL ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_norrelio_driver_mit_MitSerialDisplay_nativeGet(JNIEnv *env, jobject self, jint aHandle, jobject aOut)
{
	return aHandle == 1 ? state_get(env, &gDisplay1, aOut) : -1;
}

JNIEXPORT jint JNICALL Java_com_norrelio_driver_mit_MitSerialDisplay_nativePost(JNIEnv *env, jobject self, jint aHandle, jobject aIn, jobject aOut)
{
	return aHandle == 1 ? state_post(env, &gDisplay1, aIn, aOut) : -1;
}
