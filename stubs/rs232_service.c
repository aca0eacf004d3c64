/*
 * Stand-in for the native rs232_service library (driver.rs232.NorreLioRS232): the serial line.
 * init opens it at a baud rate and release closes it. Each command sent while it is open is
 * appended as one line of upper-case hex to the file that the system property rs232.stub.out
 * names, where a test reads what went down the line.
 */
#include <jni.h>
#include <stdio.h>

static jint gBaudrate; /* 0: the port is closed */

JNIEXPORT jboolean JNICALL Java_com_norrelio_driver_rs232_NorreLioRS232_nativeProbe(JNIEnv *env, jobject self)
{
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_norrelio_driver_rs232_NorreLioRS232_init(JNIEnv *env, jobject self, jint aBaudrate)
{
	gBaudrate = aBaudrate;
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_norrelio_driver_rs232_NorreLioRS232_release(JNIEnv *env, jobject self)
{
	gBaudrate = 0;
}

JNIEXPORT jboolean JNICALL Java_com_norrelio_driver_rs232_NorreLioRS232_sendCommand(JNIEnv *env, jobject self, jbyteArray aCmd, jint aLen)
{
	if (gBaudrate == 0)
		return JNI_FALSE;
	jclass props = (*env)->FindClass(env, "android/os/SystemProperties");
	jmethodID get = (*env)->GetStaticMethodID(env, props, "get", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring path = (*env)->CallStaticObjectMethod(env, props, get, (*env)->NewStringUTF(env, "rs232.stub.out"));
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *out = *name ? fopen(name, "a") : NULL;
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (out == NULL)
		return JNI_FALSE;
	jsize len = (*env)->GetArrayLength(env, aCmd);
	jbyte *bytes = (*env)->GetByteArrayElements(env, aCmd, NULL);
	for (jsize i = 0; i < len && i < aLen; i++)
		fprintf(out, "%02X", (unsigned char) bytes[i]);
	fputc('\n', out);
	(*env)->ReleaseByteArrayElements(env, aCmd, bytes, JNI_ABORT);
	return fclose(out) == 0 ? JNI_TRUE : JNI_FALSE;
}
