/*
 * Stand-in for the maker's native libraries (libiKVM64.so, libSharedLibrary64.so): the connection
 * to the BMC stand-in that both share, over a plain TCP socket or through one of the project's
 * Java TLS clients and the direct buffers it registered.
 */
#ifndef CONN_H
#define CONN_H

#include <jni.h>

typedef struct {
	int fd;        /* plain socket, -1 when none */
	jobject ssl;   /* global ref of the Java TLS client, NULL when none */
	jobject rbuf;  /* direct buffer sslRead fills */
	jobject wbuf;  /* direct buffer sslWrite sends */
} conn_t;

#define CONN_INIT { -1, NULL, NULL, NULL }

int conn_open_plain(conn_t *c, const char *host, int port);
/* Keeps ssl, rbuf and wbuf as global refs and calls the client's connect(); 0 when connected. */
int conn_open_ssl(JNIEnv *env, conn_t *c, jobject ssl, jobject rbuf, jobject wbuf);
int conn_is_open(const conn_t *c);
/* 0 when all bytes are written or read, -1 otherwise. */
int conn_write(JNIEnv *env, conn_t *c, const void *data, int len);
int conn_read(JNIEnv *env, conn_t *c, void *data, int len);
/* Reads one line without its '\n'; its length, or -1. */
int conn_read_line(JNIEnv *env, conn_t *c, char *line, int max);
void conn_close(JNIEnv *env, conn_t *c);
/* The UTF-8 text of a Java string returned by a getter, copied into out. */
void call_string_getter(JNIEnv *env, jobject obj, const char *name, char *out, int max);
int call_int_getter(JNIEnv *env, jobject obj, const char *name);

#endif
