/*
 * Stand-in for the maker's libiKVM64.so: the natives of RMConnection and SSLSocketClient. One
 * connection to the BMC stand-in's KVM port, one text request and one reply line at a time:
 *   LOGIN name password -> "code sessionid"   FRAME -> "FRAME w h" and w*h RGB bytes
 *   KEY vk scan ext state num caps scroll, MOUSE x y buttons wheel, MODE m, LED l, CLOSE -> "OK"
 */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "conn.h"

#define FIELD 256

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static conn_t kvm = CONN_INIT;
static jobject ssl_rbuf, ssl_wbuf;
static jclass conn_info_class, user_info_class;
static char session_id[FIELD];

/* Sends one line and reads the reply line; 0 when the reply is read. Call with lock held. */
static int request(JNIEnv *env, const char *line, char *reply, int max)
{
	if (!conn_is_open(&kvm) || conn_write(env, &kvm, line, (int) strlen(line)) != 0)
		return -1;
	return conn_read_line(env, &kvm, reply, max) < 0 ? -1 : 0;
}

static jboolean request_ok(JNIEnv *env, const char *line)
{
	char reply[FIELD];
	int r;
	pthread_mutex_lock(&lock);
	r = request(env, line, reply, sizeof(reply));
	pthread_mutex_unlock(&lock);
	return (r == 0 && strcmp(reply, "OK") == 0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_tw_com_evvelio_ssl_SSLSocketClient_registerFunctionForNativeCode(
		JNIEnv *env, jobject self, jclass cls, jobject rbuf, jobject wbuf)
{
	if (ssl_rbuf != NULL) {
		(*env)->DeleteGlobalRef(env, ssl_rbuf);
		(*env)->DeleteGlobalRef(env, ssl_wbuf);
	}
	ssl_rbuf = (*env)->NewGlobalRef(env, rbuf);
	ssl_wbuf = (*env)->NewGlobalRef(env, wbuf);
}

JNIEXPORT void JNICALL Java_tw_com_evvelio_ikvm_jni_RMConnection_init(
		JNIEnv *env, jclass cls, jclass connInfo, jclass userInfo)
{
	conn_info_class = (*env)->NewGlobalRef(env, connInfo);
	user_info_class = (*env)->NewGlobalRef(env, userInfo);
}

JNIEXPORT jboolean JNICALL Java_tw_com_evvelio_ikvm_jni_RMConnection_keepActive(
		JNIEnv *env, jclass cls, jobject connInfo)
{
	char ip[FIELD];
	int r;

	if (connInfo == NULL || !(*env)->IsInstanceOf(env, connInfo, conn_info_class))
		return JNI_FALSE;
	call_string_getter(env, connInfo, "getIp", ip, sizeof(ip));
	pthread_mutex_lock(&lock);
	conn_close(env, &kvm);
	session_id[0] = '\0';
	if (call_int_getter(env, connInfo, "getKVMSecType") > 0) {
		jclass global = (*env)->FindClass(env, "tw/com/evvelio/util/Global");
		jfieldID f = (*env)->GetStaticFieldID(env, global, "sslSocketClient", "Ltw/com/evvelio/ssl/SSLSocketClient;");
		r = conn_open_ssl(env, &kvm, (*env)->GetStaticObjectField(env, global, f), ssl_rbuf, ssl_wbuf);
	} else {
		r = conn_open_plain(&kvm, ip, call_int_getter(env, connInfo, "getPort"));
	}
	pthread_mutex_unlock(&lock);
	return r == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_tw_com_evvelio_ikvm_jni_RMConnection_checkValidUser(
		JNIEnv *env, jclass cls, jobject userInfo)
{
	char name[FIELD], password[FIELD], line[3 * FIELD], reply[FIELD], sid[FIELD];
	int code = -6; /* Const.Rfb.Auth.PERMISSION_SOCK_FAIL */

	if (userInfo == NULL || !(*env)->IsInstanceOf(env, userInfo, user_info_class))
		return code;
	call_string_getter(env, userInfo, "getUserName", name, sizeof(name));
	call_string_getter(env, userInfo, "getPassword", password, sizeof(password));
	snprintf(line, sizeof(line), "LOGIN %s %s\n", name, password);
	pthread_mutex_lock(&lock);
	if (request(env, line, reply, sizeof(reply)) == 0 && sscanf(reply, "%d %255s", &code, sid) == 2)
		snprintf(session_id, sizeof(session_id), "%s", code == 0 ? sid : "");
	pthread_mutex_unlock(&lock);
	return code;
}

JNIEXPORT jstring JNICALL Java_tw_com_evvelio_ikvm_jni_RMConnection_getKVMSessionID(JNIEnv *env, jclass cls)
{
	return session_id[0] ? (*env)->NewStringUTF(env, session_id) : NULL;
}

JNIEXPORT jintArray JNICALL Java_tw_com_evvelio_ikvm_jni_RMConnection_readFrame(
		JNIEnv *env, jclass cls, jintArray size)
{
	char reply[FIELD];
	int w = 0, h = 0, i;
	unsigned char *rgb = NULL;
	jint *pixels = NULL;
	jintArray result = NULL;

	pthread_mutex_lock(&lock);
	if (request(env, "FRAME\n", reply, sizeof(reply)) == 0
			&& sscanf(reply, "FRAME %d %d", &w, &h) == 2 && w > 0 && h > 0 && w <= 8192 && h <= 8192) {
		rgb = malloc((size_t) w * h * 3);
		if (rgb != NULL && conn_read(env, &kvm, rgb, w * h * 3) != 0) {
			free(rgb);
			rgb = NULL;
		}
	}
	pthread_mutex_unlock(&lock);
	if (rgb == NULL)
		return NULL;

	pixels = malloc((size_t) w * h * sizeof(jint));
	for (i = 0; i < w * h; i++)
		pixels[i] = (rgb[3 * i] << 16) | (rgb[3 * i + 1] << 8) | rgb[3 * i + 2];
	result = (*env)->NewIntArray(env, w * h);
	if (result != NULL) {
		jint dims[2] = { w, h };
		(*env)->SetIntArrayRegion(env, result, 0, w * h, pixels);
		(*env)->SetIntArrayRegion(env, size, 0, 2, dims);
	}
	free(pixels);
	free(rgb);
	return result;
}

JNIEXPORT jboolean JNICALL Java_tw_com_evvelio_ikvm_jni_RMConnection_sendKeyboardEvent(
		JNIEnv *env, jclass cls, jobject key)
{
	char line[FIELD];
	snprintf(line, sizeof(line), "KEY %d %d %d %d %d %d %d\n",
			call_int_getter(env, key, "getVirtualKey"), call_int_getter(env, key, "getScanKey"),
			call_int_getter(env, key, "getExtendedKey"), call_int_getter(env, key, "getState"),
			call_int_getter(env, key, "getNumLock"), call_int_getter(env, key, "getCapsLock"),
			call_int_getter(env, key, "getScrollLock"));
	return request_ok(env, line);
}

JNIEXPORT jboolean JNICALL Java_tw_com_evvelio_ikvm_jni_RMConnection_sendMouseEvent(
		JNIEnv *env, jclass cls, jint x, jint y, jint buttons, jint wheel)
{
	char line[FIELD];
	snprintf(line, sizeof(line), "MOUSE %d %d %d %d\n", x, y, buttons, wheel);
	return request_ok(env, line);
}

JNIEXPORT jboolean JNICALL Java_tw_com_evvelio_ikvm_jni_RMConnection_setMouseMode(JNIEnv *env, jclass cls, jint mode)
{
	char line[FIELD];
	snprintf(line, sizeof(line), "MODE %d\n", mode);
	return request_ok(env, line);
}

JNIEXPORT jboolean JNICALL Java_tw_com_evvelio_ikvm_jni_RMConnection_setKeyboardLED(JNIEnv *env, jclass cls, jint led)
{
	char line[FIELD];
	snprintf(line, sizeof(line), "LED %d\n", led);
	return request_ok(env, line);
}

JNIEXPORT void JNICALL Java_tw_com_evvelio_ikvm_jni_RMConnection_close(JNIEnv *env, jclass cls)
{
	char reply[FIELD];
	pthread_mutex_lock(&lock);
	request(env, "CLOSE\n", reply, sizeof(reply));
	conn_close(env, &kvm);
	session_id[0] = '\0';
	pthread_mutex_unlock(&lock);
}
