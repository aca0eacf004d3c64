/*
 * Part of the device stand-ins (lights_service, mit_serial): a device's state kept as one
 * android.os.Bundle held by the native side, which posts merge into and gets copy out of.
 */
#include <jni.h>

/* Creates the state Bundle at *aState on first use; returns it, or NULL when that fails. */
static jobject state_of(JNIEnv *env, jobject *aState)
{
	if (*aState == NULL) {
		jclass cls = (*env)->FindClass(env, "android/os/Bundle");
		jobject bundle = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
		*aState = (*env)->NewGlobalRef(env, bundle);
	}
	return *aState;
}

static void put_all(JNIEnv *env, jobject aTo, jobject aFrom)
{
	jclass cls = (*env)->GetObjectClass(env, aTo);
	(*env)->CallVoidMethod(env, aTo, (*env)->GetMethodID(env, cls, "putAll", "(Landroid/os/Bundle;)V"), aFrom);
}

/* A get: the whole state goes into aOut. */
static jint state_get(JNIEnv *env, jobject *aState, jobject aOut)
{
	put_all(env, aOut, state_of(env, aState));
	return 0;
}

/* A post: aIn's entries go into the state, then the whole state into aOut. */
static jint state_post(JNIEnv *env, jobject *aState, jobject aIn, jobject aOut)
{
	if (aIn != NULL)
		put_all(env, state_of(env, aState), aIn);
	return state_get(env, aState, aOut);
}
