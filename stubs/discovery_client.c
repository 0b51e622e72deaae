/*
 * Stand-in for the native discovery client (libDiscoveryClient), which can't be had here.
 * It holds the three natives that DiscoveryClientService declares. startClient binds a UDP socket on
 * the loopback address, on the port that the system property discovery.port names (47001 without it).
 * Each datagram is a JSON frame: its MethodName (getHost, changeIPAddress or ChangeHostName) names
 * the AndroidGatewayJNI method that gets the whole frame, and the returned string goes back to the
 * sender; another name gets no reply. A second thread loops on waitForIPChange and announces the host
 * (getHost's reply) to the last sender each time it returns while the client runs.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define FRAME_SIZE 65536

static JavaVM *Vm;
static jobject Gateway;
static int Socket = -1;
static volatile int Running;
static pthread_t ReceiveThread, WaitThread;
static pthread_mutex_t SenderLock = PTHREAD_MUTEX_INITIALIZER;
static struct sockaddr_in LastSender;
static int HasSender;

/* Calls the gateway's method (String)String; returns a malloc'ed copy of its answer, or NULL. */
static char *CallGateway(JNIEnv *env, const char *method, const char *frame)
{
	jclass cls = (*env)->GetObjectClass(env, Gateway);
	jmethodID id = (*env)->GetMethodID(env, cls, method, "(Ljava/lang/String;)Ljava/lang/String;");
	jstring arg = (*env)->NewStringUTF(env, frame);
	jstring ret = (*env)->CallObjectMethod(env, Gateway, id, arg);
	char *copy = NULL;
	if ((*env)->ExceptionCheck(env))
	{
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	else if (ret != NULL)
	{
		const char *chars = (*env)->GetStringUTFChars(env, ret, NULL);
		copy = strdup(chars);
		(*env)->ReleaseStringUTFChars(env, ret, chars);
		(*env)->DeleteLocalRef(env, ret);
	}
	(*env)->DeleteLocalRef(env, arg);
	(*env)->DeleteLocalRef(env, cls);
	return copy;
}

/* Copies the frame's MethodName string into name; returns 0 when the frame has none. */
static int ReadMethodName(const char *frame, char *name, size_t size)
{
	const char *p = strstr(frame, "\"MethodName\"");
	size_t n = 0;
	if (p == NULL)
		return 0;
	p += strlen("\"MethodName\"");
	while (*p == ' ' || *p == '\t' || *p == '\r' || *p == '\n' || *p == ':')
		p++;
	if (*p++ != '"')
		return 0;
	while (*p != '\0' && *p != '"' && n + 1 < size)
		name[n++] = *p++;
	name[n] = '\0';
	return *p == '"';
}

static void *Receive(void *unused)
{
	JNIEnv *env;
	char *frame = malloc(FRAME_SIZE);
	(*Vm)->AttachCurrentThread(Vm, (void **)&env, NULL);
	while (Running)
	{
		struct sockaddr_in sender;
		socklen_t length = sizeof(sender);
		char name[64];
		ssize_t size = recvfrom(Socket, frame, FRAME_SIZE - 1, 0, (struct sockaddr *)&sender, &length);
		if (size < 0)
			continue; /* the receive timeout lets the loop see that the client stops */
		frame[size] = '\0';
		if (!ReadMethodName(frame, name, sizeof(name)) || (strcmp(name, "getHost") != 0
			&& strcmp(name, "changeIPAddress") != 0 && strcmp(name, "ChangeHostName") != 0))
			continue;
		pthread_mutex_lock(&SenderLock);
		LastSender = sender;
		HasSender = 1;
		pthread_mutex_unlock(&SenderLock);
		char *reply = CallGateway(env, name, frame);
		if (reply != NULL)
		{
			sendto(Socket, reply, strlen(reply), 0, (struct sockaddr *)&sender, length);
			free(reply);
		}
	}
	free(frame);
	(*Vm)->DetachCurrentThread(Vm);
	return NULL;
}

static void *WaitForIPChanges(void *unused)
{
	JNIEnv *env;
	(*Vm)->AttachCurrentThread(Vm, (void **)&env, NULL);
	while (Running)
	{
		char *ret = CallGateway(env, "waitForIPChange", "");
		int returned = ret != NULL;
		free(ret);
		if (!returned || !Running)
			break;
		pthread_mutex_lock(&SenderLock);
		struct sockaddr_in sender = LastSender;
		int hasSender = HasSender;
		pthread_mutex_unlock(&SenderLock);
		char *host = hasSender ? CallGateway(env, "getHost", "") : NULL;
		if (host != NULL)
		{
			sendto(Socket, host, strlen(host), 0, (struct sockaddr *)&sender, sizeof(sender));
			free(host);
		}
	}
	(*Vm)->DetachCurrentThread(Vm);
	return NULL;
}

/* The port that the system property discovery.port names, 47001 without it. */
static int ReadPort(JNIEnv *env)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
		"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (*env)->CallStaticObjectMethod(env, system, getProperty,
		(*env)->NewStringUTF(env, "discovery.port"), (*env)->NewStringUTF(env, "47001"));
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	int port = atoi(chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	return port;
}

JNIEXPORT void JNICALL Java_tv_evs_Discovery_DiscoveryClientService_initClient(JNIEnv *env, jclass cls, jobject gateway)
{
	(*env)->GetJavaVM(env, &Vm);
	Gateway = (*env)->NewGlobalRef(env, gateway);
}

JNIEXPORT void JNICALL Java_tv_evs_Discovery_DiscoveryClientService_startClient(JNIEnv *env, jclass cls)
{
	struct sockaddr_in address;
	struct timeval timeout = { 0, 100000 };
	memset(&address, 0, sizeof(address));
	address.sin_family = AF_INET;
	address.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	address.sin_port = htons(ReadPort(env));
	Socket = socket(AF_INET, SOCK_DGRAM, 0);
	setsockopt(Socket, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof(timeout));
	if (bind(Socket, (struct sockaddr *)&address, sizeof(address)) != 0)
	{
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "Can not bind the discovery port");
		close(Socket);
		Socket = -1;
		return;
	}
	HasSender = 0;
	Running = 1;
	pthread_create(&ReceiveThread, NULL, Receive, NULL);
	pthread_create(&WaitThread, NULL, WaitForIPChanges, NULL);
}

JNIEXPORT void JNICALL Java_tv_evs_Discovery_DiscoveryClientService_stopClient(JNIEnv *env, jclass cls)
{
	if (Running)
	{
		Running = 0;
		free(CallGateway(env, "cancelWaitForIPChange", ""));
		pthread_join(ReceiveThread, NULL);
		pthread_join(WaitThread, NULL);
		close(Socket);
		Socket = -1;
	}
	if (Gateway != NULL)
		(*env)->DeleteGlobalRef(env, Gateway);
	Gateway = NULL;
}
