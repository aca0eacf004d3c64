/*
 * Stand-in for the native lights_service library (driver.liblights.LightService), which drives
 * the board's lights HAL: one light, id 0, whose state is a Bundle kept in memory.
 */
#include "bundle_state.h"

static jobject gLight0;

JNIEXPORT void JNICALL Java_com_norrelio_driver_liblights_LightService_open(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_com_norrelio_driver_liblights_LightService_release(JNIEnv *env, jobject self)
{
}

JNIEXPORT jintArray JNICALL Java_com_norrelio_driver_liblights_LightService_nativeGetLightsID(JNIEnv *env, jobject self)
{
	jint ids[] = { 0 };
	jintArray ret = (*env)->NewIntArray(env, 1);
	(*env)->SetIntArrayRegion(env, ret, 0, 1, ids);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_norrelio_driver_liblights_LightService_nativeGet(JNIEnv *env, jobject self, jint id, jobject aOut)
{
	return id == 0 ? state_get(env, &gLight0, aOut) : -1;
}

JNIEXPORT jint JNICALL Java_com_norrelio_driver_liblights_LightService_nativePost(JNIEnv *env, jobject self, jint id, jobject aIn, jobject aOut)
{
	return id == 0 ? state_post(env, &gLight0, aIn, aOut) : -1;
}

JNIEXPORT void JNICALL Java_com_norrelio_driver_liblights_LightService_nativeSetInteractiveState(JNIEnv *env, jobject self, jint id, jboolean isOn)
{
	if (id != 0)
		return;
	jobject state = state_of(env, &gLight0);
	jclass cls = (*env)->GetObjectClass(env, state);
	jstring key = (*env)->NewStringUTF(env, "interactive");
	(*env)->CallVoidMethod(env, state, (*env)->GetMethodID(env, cls, "putBoolean", "(Ljava/lang/String;Z)V"), key, isOn);
}
