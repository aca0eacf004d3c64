/*
 * Stand-in for the native cec_service library (driver.libcec.CecService): one TV behind
 * /dev/cec0, shared by every instance, whose state is kept in memory; no CEC bus is driven.
 * A setter takes "on"/"standby" for power, 0..1 for brightness and sound level, any input and
 * any boolean; it stores the value unless evalOnly and returns the value taken, or null for one
 * it refuses. A getter returns the stored value, null before any set. The TV reports no
 * identity (model, vendor, product, serial, version), so those are null. An instance's first
 * power command is answered by the TV, which reports the connection through
 * notifyConnectionState(true). Each instance keeps in mContext: 1 once open, 2 once connected.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t gLock = PTHREAD_MUTEX_INITIALIZER;
static char *gPower, *gInput;
static int gHasBrightness, gHasSoundLevel, gHasMute, gHasScreenSaver;
static jdouble gBrightness, gSoundLevel;
static jboolean gMute, gScreenSaver;

#define CEC(name) Java_com_norrelio_driver_libcec_CecService_##name

static jobject box_double(JNIEnv *env, jdouble aValue)
{
	jclass cls = (*env)->FindClass(env, "java/lang/Double");
	return (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "valueOf", "(D)Ljava/lang/Double;"), aValue);
}

static jobject box_boolean(JNIEnv *env, jboolean aValue)
{
	jclass cls = (*env)->FindClass(env, "java/lang/Boolean");
	return (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "valueOf", "(Z)Ljava/lang/Boolean;"), aValue);
}

static jstring get_string(JNIEnv *env, char **aStored)
{
	pthread_mutex_lock(&gLock);
	jstring ret = *aStored ? (*env)->NewStringUTF(env, *aStored) : NULL;
	pthread_mutex_unlock(&gLock);
	return ret;
}

static void store_string(char **aStored, const char *aValue)
{
	pthread_mutex_lock(&gLock);
	free(*aStored);
	*aStored = strdup(aValue);
	pthread_mutex_unlock(&gLock);
}

static jfieldID context_field(JNIEnv *env, jobject self)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mContext", "I");
}

JNIEXPORT void JNICALL CEC(open)(JNIEnv *env, jobject self, jstring aDevicePath)
{
	(*env)->SetIntField(env, self, context_field(env, self), 1);
}

JNIEXPORT void JNICALL CEC(release)(JNIEnv *env, jobject self)
{
	(*env)->SetIntField(env, self, context_field(env, self), 0);
}

JNIEXPORT jstring JNICALL CEC(getModelName)(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL CEC(getVendorId)(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL CEC(getProductId)(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL CEC(getSerialNumber)(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL CEC(getVendorVersion)(JNIEnv *env, jobject self) { return NULL; }

JNIEXPORT jstring JNICALL CEC(getPower)(JNIEnv *env, jobject self)
{
	return get_string(env, &gPower);
}

JNIEXPORT jstring JNICALL CEC(setPower)(JNIEnv *env, jobject self, jstring aOperation, jboolean aEvalOnly)
{
	if (aOperation == NULL)
		return NULL;
	const char *op = (*env)->GetStringUTFChars(env, aOperation, NULL);
	int taken = strcmp(op, "on") == 0 || strcmp(op, "standby") == 0;
	if (taken && !aEvalOnly)
		store_string(&gPower, op);
	(*env)->ReleaseStringUTFChars(env, aOperation, op);
	if (!taken)
		return NULL;
	jfieldID context = context_field(env, self);
	if (!aEvalOnly && (*env)->GetIntField(env, self, context) == 1) {
		(*env)->SetIntField(env, self, context, 2);
		jmethodID notify = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "notifyConnectionState", "(Z)V");
		(*env)->CallVoidMethod(env, self, notify, JNI_TRUE);
	}
	return aOperation;
}

JNIEXPORT jstring JNICALL CEC(getInput)(JNIEnv *env, jobject self)
{
	return get_string(env, &gInput);
}

JNIEXPORT jstring JNICALL CEC(setInput)(JNIEnv *env, jobject self, jstring aInput, jboolean aEvalOnly)
{
	if (aInput == NULL)
		return NULL;
	if (!aEvalOnly) {
		const char *input = (*env)->GetStringUTFChars(env, aInput, NULL);
		store_string(&gInput, input);
		(*env)->ReleaseStringUTFChars(env, aInput, input);
	}
	return aInput;
}

static jobject set_level(JNIEnv *env, jdouble *aStored, int *aHas, jdouble aValue, jboolean aEvalOnly)
{
	if (!(aValue >= 0 && aValue <= 1))
		return NULL;
	if (!aEvalOnly) {
		*aStored = aValue;
		*aHas = 1;
	}
	return box_double(env, aValue);
}

static jobject set_flag(JNIEnv *env, jboolean *aStored, int *aHas, jboolean aValue, jboolean aEvalOnly)
{
	if (!aEvalOnly) {
		*aStored = aValue;
		*aHas = 1;
	}
	return box_boolean(env, aValue);
}

JNIEXPORT jobject JNICALL CEC(getBrightness)(JNIEnv *env, jobject self)
{
	return gHasBrightness ? box_double(env, gBrightness) : NULL;
}

JNIEXPORT jobject JNICALL CEC(setBrightness)(JNIEnv *env, jobject self, jdouble aValue, jboolean aEvalOnly)
{
	return set_level(env, &gBrightness, &gHasBrightness, aValue, aEvalOnly);
}

JNIEXPORT jobject JNICALL CEC(getSoundLevel)(JNIEnv *env, jobject self)
{
	return gHasSoundLevel ? box_double(env, gSoundLevel) : NULL;
}

JNIEXPORT jobject JNICALL CEC(setSoundLevel)(JNIEnv *env, jobject self, jdouble aValue, jboolean aEvalOnly)
{
	return set_level(env, &gSoundLevel, &gHasSoundLevel, aValue, aEvalOnly);
}

JNIEXPORT jobject JNICALL CEC(getScreenSaver)(JNIEnv *env, jobject self)
{
	return gHasScreenSaver ? box_boolean(env, gScreenSaver) : NULL;
}

JNIEXPORT jobject JNICALL CEC(setScreenSaver)(JNIEnv *env, jobject self, jboolean aValue, jboolean aEvalOnly)
{
	return set_flag(env, &gScreenSaver, &gHasScreenSaver, aValue, aEvalOnly);
}

JNIEXPORT jobject JNICALL CEC(getMute)(JNIEnv *env, jobject self)
{
	return gHasMute ? box_boolean(env, gMute) : NULL;
}

JNIEXPORT jobject JNICALL CEC(setMute)(JNIEnv *env, jobject self, jboolean aValue, jboolean aEvalOnly)
{
	return set_flag(env, &gMute, &gHasMute, aValue, aEvalOnly);
}
