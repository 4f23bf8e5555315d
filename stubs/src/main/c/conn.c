/*
 * Stand-in for the maker's native libraries: connection helpers (see conn.h).
 */
#include <netdb.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#include "conn.h"

#define SSL_CHUNK 1024

int conn_open_plain(conn_t *c, const char *host, int port)
{
	struct addrinfo hints, *res, *ai;
	char service[16];
	int fd = -1;

	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(service, sizeof(service), "%d", port);
	if (getaddrinfo(host, service, &hints, &res) != 0)
		return -1;
	for (ai = res; ai != NULL; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0)
			continue;
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
			break;
		close(fd);
		fd = -1;
	}
	freeaddrinfo(res);
	c->fd = fd;
	return fd < 0 ? -1 : 0;
}

static jboolean call_boolean(JNIEnv *env, jobject obj, const char *name)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID m = (*env)->GetMethodID(env, cls, name, "()Z");
	jboolean r = m ? (*env)->CallBooleanMethod(env, obj, m) : JNI_FALSE;
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		return JNI_FALSE;
	}
	return r;
}

/* sslWrite / sslRead of the Java client; -1 when they fail or throw. */
static int call_ssl(JNIEnv *env, conn_t *c, const char *name, int len)
{
	jclass cls = (*env)->GetObjectClass(env, c->ssl);
	jmethodID m = (*env)->GetMethodID(env, cls, name, "(I)I");
	int r = m ? (*env)->CallIntMethod(env, c->ssl, m, len) : -1;
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		return -1;
	}
	return r;
}

int conn_open_ssl(JNIEnv *env, conn_t *c, jobject ssl, jobject rbuf, jobject wbuf)
{
	if (ssl == NULL || rbuf == NULL || wbuf == NULL || !call_boolean(env, ssl, "connect"))
		return -1;
	c->ssl = (*env)->NewGlobalRef(env, ssl);
	c->rbuf = (*env)->NewGlobalRef(env, rbuf);
	c->wbuf = (*env)->NewGlobalRef(env, wbuf);
	return 0;
}

int conn_is_open(const conn_t *c)
{
	return c->fd >= 0 || c->ssl != NULL;
}

int conn_write(JNIEnv *env, conn_t *c, const void *data, int len)
{
	const char *p = data;
	while (len > 0) {
		int n;
		if (c->fd >= 0) {
			n = (int) send(c->fd, p, len, MSG_NOSIGNAL);
		} else if (c->ssl != NULL) {
			n = len < SSL_CHUNK ? len : SSL_CHUNK;
			memcpy((*env)->GetDirectBufferAddress(env, c->wbuf), p, n);
			n = call_ssl(env, c, "sslWrite", n);
		} else {
			return -1;
		}
		if (n <= 0)
			return -1;
		p += n;
		len -= n;
	}
	return 0;
}

static int read_some(JNIEnv *env, conn_t *c, char *p, int len)
{
	int n;
	if (c->fd >= 0)
		return (int) recv(c->fd, p, len, 0);
	if (c->ssl == NULL)
		return -1;
	n = call_ssl(env, c, "sslRead", len);
	if (n > 0)
		memcpy(p, (*env)->GetDirectBufferAddress(env, c->rbuf), n);
	return n;
}

int conn_read(JNIEnv *env, conn_t *c, void *data, int len)
{
	char *p = data;
	while (len > 0) {
		int n = read_some(env, c, p, len);
		if (n <= 0)
			return -1;
		p += n;
		len -= n;
	}
	return 0;
}

int conn_read_line(JNIEnv *env, conn_t *c, char *line, int max)
{
	int len = 0;
	char ch;
	while (conn_read(env, c, &ch, 1) == 0) {
		if (ch == '\n') {
			line[len] = '\0';
			return len;
		}
		if (len < max - 1)
			line[len++] = ch;
	}
	return -1;
}

void conn_close(JNIEnv *env, conn_t *c)
{
	if (c->fd >= 0)
		close(c->fd);
	c->fd = -1;
	if (c->ssl != NULL) {
		call_boolean(env, c->ssl, "disconnect");
		(*env)->DeleteGlobalRef(env, c->ssl);
		(*env)->DeleteGlobalRef(env, c->rbuf);
		(*env)->DeleteGlobalRef(env, c->wbuf);
	}
	c->ssl = c->rbuf = c->wbuf = NULL;
}

void call_string_getter(JNIEnv *env, jobject obj, const char *name, char *out, int max)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID m = (*env)->GetMethodID(env, cls, name, "()Ljava/lang/String;");
	jstring s = m ? (jstring) (*env)->CallObjectMethod(env, obj, m) : NULL;
	out[0] = '\0';
	if (s != NULL) {
		const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
		snprintf(out, max, "%s", utf);
		(*env)->ReleaseStringUTFChars(env, s, utf);
	}
}

int call_int_getter(JNIEnv *env, jobject obj, const char *name)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID m = (*env)->GetMethodID(env, cls, name, "()I");
	return m ? (*env)->CallIntMethod(env, obj, m) : 0;
}
