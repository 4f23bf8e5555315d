/*
 * Stand-in for the maker's libSharedLibrary64.so: the natives of both VirtualStorage classes
 * (the KVM viewer's window and the VM viewer process) and of both SSLSocketVirtualStorageClient
 * classes. Plug in and plug out go to the BMC stand-in's virtual-media port, plain or through the
 * Java TLS client; widget flags reach NFChangeGUIObject on the StartChangeGUIObjectThread thread
 * and message ids reach NFGetMsgID on the StartShowMsgThread thread.
 *
 * Virtual-media requests: 4-byte big-endian opcode, 4-byte little-endian payload length, payload.
 *   0x20 plug in: device, read-only, 8-byte big-endian size, image name -> 0x21 with status 0 or 1
 *   0x22 plug out: device -> 0x23 with status
 */
#include <dirent.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#include "conn.h"

#define DEVICES 4
#define QUEUE 256

/* Widget flags and message ids, as the VirtualStorage window reads them. */
#define GUI_OBJ_PLUGIN              0x001
#define GUI_OBJ_PLUGOUT             0x002
#define GUI_OBJ_REFRESH             0x004
#define GUI_OBJ_CB                  0x010
#define GUI_OBJ_FILE_PATH_FIELD     0x020
#define GUI_OBJ_OPEN_DEV_FILE       0x040
#define GUI_OBJ_OPEN_DEV_FILE_MF_EN 0x200
#define MSG_PLUGGED_IN      1
#define MSG_PLUGGED_OUT     2
#define MSG_CANNOT_OPEN     3
#define MSG_REFUSED         4
#define MSG_CONNECT_ERROR   12

/* The drive types RefreshDevCBContents lists; the index is the combo box index. */
static const char *DRIVE_TYPES[] = { "No Select", "ISO File", "IMA/IMG File", "IMA/IMG Read-Only", "Folder" };
enum { TYPE_NONE, TYPE_ISO, TYPE_IMA, TYPE_IMA_RO, TYPE_FOLDER, TYPE_COUNT };

typedef struct {
	int items[QUEUE];
	int head, count;
} queue_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static jobject window;
static int terminated;
static queue_t flags, messages;
static char user[256], password[256], host[256];
static int port, sectype;
static conn_t device[DEVICES] = { CONN_INIT, CONN_INIT, CONN_INIT, CONN_INIT };
static int device_type[DEVICES];
static struct { jobject client, rbuf, wbuf; } slot[DEVICES];

static void post(queue_t *q, int item)
{
	pthread_mutex_lock(&lock);
	if (q->count < QUEUE) {
		q->items[(q->head + q->count) % QUEUE] = item;
		q->count++;
	}
	pthread_cond_broadcast(&changed);
	pthread_mutex_unlock(&lock);
}

static int device_bits(int dev)
{
	return (dev & 7) << 29;
}

/* The flags of a device that nothing is plugged into, with drive type `type` chosen. */
static int unplugged_flags(int type)
{
	int f = GUI_OBJ_CB | GUI_OBJ_REFRESH;
	if (type != TYPE_NONE)
		f |= GUI_OBJ_PLUGIN | GUI_OBJ_FILE_PATH_FIELD | GUI_OBJ_OPEN_DEV_FILE;
	if (type == TYPE_FOLDER)
		f |= GUI_OBJ_OPEN_DEV_FILE_MF_EN;
	return f;
}

static int alive(JNIEnv *env, jobject self)
{
	return !terminated && window != NULL && (*env)->IsSameObject(env, self, window);
}

static void wait_a_while(void)
{
	struct timespec until;
	clock_gettime(CLOCK_REALTIME, &until);
	until.tv_nsec += 200 * 1000000L;
	if (until.tv_nsec >= 1000000000L) {
		until.tv_sec++;
		until.tv_nsec -= 1000000000L;
	}
	pthread_cond_timedwait(&changed, &lock, &until);
}

/* Serves queue q to the window's callback until JThterminate or a newer window; q NULL just waits. */
static void serve(JNIEnv *env, jobject self, queue_t *q, const char *callback)
{
	jmethodID m = q ? (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), callback, "(I)V") : NULL;

	pthread_mutex_lock(&lock);
	while (alive(env, self)) {
		if (q != NULL && q->count > 0) {
			int item = q->items[q->head];
			q->head = (q->head + 1) % QUEUE;
			q->count--;
			pthread_mutex_unlock(&lock);
			(*env)->CallVoidMethod(env, self, m, item);
			if ((*env)->ExceptionCheck(env)) {
				(*env)->ExceptionDescribe(env);
				(*env)->ExceptionClear(env);
			}
			pthread_mutex_lock(&lock);
		} else {
			wait_a_while();
		}
	}
	/* The window's loops call again at once: slow them down once this window is done. */
	wait_a_while();
	pthread_mutex_unlock(&lock);
}

/* dbgVMPrint("<level>", text) on the window. */
static void debug_print(JNIEnv *env, jobject self, const char *level, const char *text)
{
	jclass object = (*env)->FindClass(env, "java/lang/Object");
	jobjectArray args = (*env)->NewObjectArray(env, 2, object, NULL);
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "dbgVMPrint", "([Ljava/lang/Object;)V");
	(*env)->SetObjectArrayElement(env, args, 0, (*env)->NewStringUTF(env, level));
	(*env)->SetObjectArrayElement(env, args, 1, (*env)->NewStringUTF(env, text));
	(*env)->CallVoidMethod(env, self, m, args);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
}

static void put_le32(unsigned char *p, int v)
{
	p[0] = v & 0xff; p[1] = (v >> 8) & 0xff; p[2] = (v >> 16) & 0xff; p[3] = (v >> 24) & 0xff;
}

/* Sends one request on the device's connection and returns the reply's status byte, or -1. */
static int vm_request(JNIEnv *env, conn_t *c, int opcode, const unsigned char *payload, int len)
{
	unsigned char head[8] = { 0, 0, 0, (unsigned char) opcode };
	unsigned char status = 0;
	int reply_len;

	put_le32(head + 4, len);
	if (conn_write(env, c, head, 8) != 0 || conn_write(env, c, payload, len) != 0 || conn_read(env, c, head, 8) != 0)
		return -1;
	reply_len = head[4] | (head[5] << 8) | (head[6] << 16) | (head[7] << 24);
	if (head[3] != opcode + 1 || reply_len != 1 || conn_read(env, c, &status, 1) != 0)
		return -1;
	return status;
}

/* Connects the device to the virtual-media port, through the Java TLS client when sectype asks. */
static int open_device(JNIEnv *env, int dev)
{
	jclass cls;
	jmethodID create;
	jint r;

	if (sectype <= 0)
		return conn_open_plain(&device[dev], host, port);
	cls = (*env)->FindClass(env, "tw/com/evvelio/ssl/SSLSocketVirtualStorageClient");
	/* The KVM viewer's client takes a buffer size as well. */
	create = (*env)->GetStaticMethodID(env, cls, "createSocket", "(ILjava/lang/String;III)I");
	if (create == NULL) {
		(*env)->ExceptionClear(env);
		create = (*env)->GetStaticMethodID(env, cls, "createSocket", "(ILjava/lang/String;II)I");
		r = (*env)->CallStaticIntMethod(env, cls, create, dev, (*env)->NewStringUTF(env, host), port, sectype);
	} else {
		r = (*env)->CallStaticIntMethod(env, cls, create, dev, (*env)->NewStringUTF(env, host), port, sectype, 0x100000);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		return -1;
	}
	if (r != 0)
		return -1;
	return conn_open_ssl(env, &device[dev], slot[dev].client, slot[dev].rbuf, slot[dev].wbuf);
}

#define VS(name) Java_tw_com_evvelio_vstorage_VirtualStorage_##name
#define VS_SSL(name) Java_tw_com_evvelio_ssl_SSLSocketVirtualStorageClient_##name

JNIEXPORT void JNICALL VS(JASWInit)(JNIEnv *env, jobject self, jint platform, jint company, jint board)
{
	jmethodID version = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "NFFillVMVersion", "(Ljava/lang/String;)V");
	jmethodID count = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "NFGetVMCount", "(I)V");

	pthread_mutex_lock(&lock);
	if (window != NULL)
		(*env)->DeleteGlobalRef(env, window);
	window = (*env)->NewGlobalRef(env, self);
	terminated = 0;
	flags.count = messages.count = 0;
	pthread_cond_broadcast(&changed);
	pthread_mutex_unlock(&lock);
	(*env)->CallVoidMethod(env, self, version, (*env)->NewStringUTF(env, "stand-in"));
	(*env)->CallVoidMethod(env, self, count, DEVICES);
}

JNIEXPORT void JNICALL VS(JASetUNamePwdIPPort)(JNIEnv *env, jobject self, jstring u, jstring p, jstring ip, jint vport, jint sec)
{
	jstring in[3] = { u, p, ip };
	char *out[3] = { user, password, host };
	int i;
	for (i = 0; i < 3; i++) {
		const char *s = in[i] ? (*env)->GetStringUTFChars(env, in[i], NULL) : NULL;
		snprintf(out[i], 256, "%s", s ? s : "");
		if (s)
			(*env)->ReleaseStringUTFChars(env, in[i], s);
	}
	port = vport;
	sectype = sec;
}

JNIEXPORT void JNICALL VS(RefreshDevCBContents)(JNIEnv *env, jobject self, jint dev, jint first, jobjectArray list)
{
	int i, n = (*env)->GetArrayLength(env, list);
	for (i = 0; i < TYPE_COUNT && i < n; i++)
		(*env)->SetObjectArrayElement(env, list, i, (*env)->NewStringUTF(env, DRIVE_TYPES[i]));
}

JNIEXPORT void JNICALL VS(ChangeCBSelect)(JNIEnv *env, jobject self, jint dev, jint index, jint switched)
{
	if (dev < 0 || dev >= DEVICES)
		return;
	device_type[dev] = (index >= 0 && index < TYPE_COUNT) ? index : TYPE_NONE;
	post(&flags, device_bits(dev) | unplugged_flags(device_type[dev]));
}

JNIEXPORT void JNICALL VS(VUSPlugIn)(JNIEnv *env, jobject self, jint dev, jstring image, jint type, jstring typeName)
{
	unsigned char payload[10 + 4096];
	char text[4200];
	const char *path;
	struct stat st;
	int ok, len, status, fd;

	if (dev < 0 || dev >= DEVICES || type <= TYPE_NONE || type >= TYPE_COUNT || image == NULL || conn_is_open(&device[dev]))
		return;
	device_type[dev] = type;
	path = (*env)->GetStringUTFChars(env, image, NULL);
	len = (int) strlen(path);
	if (type == TYPE_FOLDER) {
		DIR *dir = opendir(path);
		ok = dir != NULL && stat(path, &st) == 0;
		if (dir)
			closedir(dir);
	} else {
		fd = open(path, O_RDONLY);
		ok = fd >= 0 && fstat(fd, &st) == 0 && S_ISREG(st.st_mode);
		if (fd >= 0)
			close(fd);
	}
	if (!ok || len == 0 || len > 4096) {
		snprintf(text, sizeof(text), "cannot open image [%s]", path);
		(*env)->ReleaseStringUTFChars(env, image, path);
		debug_print(env, self, "<3>", text);
		post(&messages, device_bits(dev) | MSG_CANNOT_OPEN);
		return;
	}
	payload[0] = (unsigned char) dev;
	payload[1] = type == TYPE_IMA_RO || type == TYPE_ISO;
	{
		long long size = type == TYPE_FOLDER ? 0 : (long long) st.st_size;
		int i;
		for (i = 0; i < 8; i++)
			payload[2 + i] = (unsigned char) (size >> (56 - 8 * i));
	}
	memcpy(payload + 10, path, len);
	snprintf(text, sizeof(text), "plug in [%s] as %s on device %d", path, DRIVE_TYPES[type], dev);
	(*env)->ReleaseStringUTFChars(env, image, path);
	debug_print(env, self, "<6>", text);

	if (open_device(env, dev) != 0) {
		conn_close(env, &device[dev]);
		debug_print(env, self, "<3>", "cannot connect to the BMC");
		post(&messages, device_bits(dev) | MSG_CONNECT_ERROR);
		return;
	}
	status = vm_request(env, &device[dev], 0x20, payload, 10 + len);
	if (status != 0) {
		conn_close(env, &device[dev]);
		post(&messages, device_bits(dev) | (status < 0 ? MSG_CONNECT_ERROR : MSG_REFUSED));
		return;
	}
	post(&flags, device_bits(dev) | GUI_OBJ_PLUGOUT);
	post(&messages, device_bits(dev) | MSG_PLUGGED_IN);
}

JNIEXPORT void JNICALL VS(VUSPlugOut)(JNIEnv *env, jobject self, jint dev, jint index)
{
	unsigned char payload[1];

	if (dev < 0 || dev >= DEVICES || !conn_is_open(&device[dev]))
		return;
	payload[0] = (unsigned char) dev;
	vm_request(env, &device[dev], 0x22, payload, 1);
	conn_close(env, &device[dev]);
	debug_print(env, self, "<6>", "plugged out");
	post(&flags, device_bits(dev) | unplugged_flags(device_type[dev]));
	post(&messages, device_bits(dev) | MSG_PLUGGED_OUT);
}

static void terminate_all(void)
{
	pthread_mutex_lock(&lock);
	terminated = 1;
	pthread_cond_broadcast(&changed);
	pthread_mutex_unlock(&lock);
}

/* The KVM viewer's window declares JThterminate(boolean), the VM viewer's JThterminate(). */
JNIEXPORT void JNICALL VS(JThterminate__Z)(JNIEnv *env, jobject self, jboolean en)
{
	terminate_all();
}

JNIEXPORT void JNICALL VS(JThterminate__)(JNIEnv *env, jobject self)
{
	terminate_all();
}

JNIEXPORT void JNICALL VS(StartChangeGUIObjectThread)(JNIEnv *env, jobject self)
{
	serve(env, self, &flags, "NFChangeGUIObject");
}

JNIEXPORT void JNICALL VS(StartShowMsgThread)(JNIEnv *env, jobject self)
{
	serve(env, self, &messages, "NFGetMsgID");
}

/* The device, status and health loops have no work in the stand-in: they wait for JThterminate. */
JNIEXPORT void JNICALL VS(StartDev1Thread)(JNIEnv *env, jobject self) { serve(env, self, NULL, NULL); }
JNIEXPORT void JNICALL VS(StartDev2Thread)(JNIEnv *env, jobject self) { serve(env, self, NULL, NULL); }
JNIEXPORT void JNICALL VS(StartDev3Thread)(JNIEnv *env, jobject self) { serve(env, self, NULL, NULL); }
JNIEXPORT void JNICALL VS(StartDev4Thread)(JNIEnv *env, jobject self) { serve(env, self, NULL, NULL); }
JNIEXPORT void JNICALL VS(StartDevStatusThread)(JNIEnv *env, jobject self) { serve(env, self, NULL, NULL); }
JNIEXPORT void JNICALL VS(StartCheckDevExistThread)(JNIEnv *env, jobject self) { serve(env, self, NULL, NULL); }
JNIEXPORT void JNICALL VS(StartGetDevHealthStatusThread)(JNIEnv *env, jobject self) { serve(env, self, NULL, NULL); }

JNIEXPORT void JNICALL VS(ResetLANDisconnect)(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL VS_SSL(initForNativeCode)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL VS_SSL(registerFunctionForNativeCode)(JNIEnv *env, jobject self, jclass cls, jobject rbuf, jobject wbuf, jint n)
{
	if (n < 0 || n >= DEVICES)
		return;
	if (slot[n].client != NULL) {
		(*env)->DeleteGlobalRef(env, slot[n].client);
		(*env)->DeleteGlobalRef(env, slot[n].rbuf);
		(*env)->DeleteGlobalRef(env, slot[n].wbuf);
	}
	slot[n].client = (*env)->NewGlobalRef(env, self);
	slot[n].rbuf = (*env)->NewGlobalRef(env, rbuf);
	slot[n].wbuf = (*env)->NewGlobalRef(env, wbuf);
}
