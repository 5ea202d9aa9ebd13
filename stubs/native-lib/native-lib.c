/*
 * A plain loopback stand-in for the SDK's native core: no server, no speech.
 * It reports the connection and dialog states Alan expects, answers script calls with what
 * they were given, turns "play" and "text" calls into events, and queues the recorder's frames
 * for the speaker to pull back.
 */
#define _POSIX_C_SOURCE 200809L

#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define CONNECTION_CONNECTING 1
#define CONNECTION_CONNECTED 3
#define CONNECTION_CLOSED 4
#define DIALOG_IDLE 0
#define DIALOG_LISTEN 1

#define CONNECT_DELAY_NS 200000000L
#define PULL_WAIT_NS 20000000L
#define QUEUE_MAX 64

static JavaVM *vm;

/* Guards alan, generation and visual_state. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject alan;
static long generation;
static char *visual_state;

/* The audio FIFO: the oldest buffer is dropped when it is full. */
static pthread_mutex_t queue_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t queue_cond = PTHREAD_COND_INITIALIZER;
static float *queue_data[QUEUE_MAX];
static int queue_size[QUEUE_MAX];
static int queue_head;
static int queue_count;

static void call_int(JNIEnv *env, jobject obj, const char *name, int value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, name, "(I)V");
    (*env)->DeleteLocalRef(env, cls);
    if (id == NULL) {
        return;
    }
    (*env)->CallVoidMethod(env, obj, id, (jint) value);
}

static void call_event(JNIEnv *env, jobject obj, const char *event, jstring payload) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, "onEvent", "(Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->DeleteLocalRef(env, cls);
    if (id == NULL) {
        return;
    }
    jstring name = (*env)->NewStringUTF(env, event);
    if (name == NULL) {
        return;
    }
    (*env)->CallVoidMethod(env, obj, id, name, payload);
    (*env)->DeleteLocalRef(env, name);
}

static void clear_queue(void) {
    pthread_mutex_lock(&queue_lock);
    while (queue_count > 0) {
        free(queue_data[queue_head]);
        queue_head = (queue_head + 1) % QUEUE_MAX;
        queue_count--;
    }
    pthread_mutex_unlock(&queue_lock);
}

static void *connect_thread(void *arg) {
    long gen = (long) (intptr_t) arg;
    struct timespec delay = {0, CONNECT_DELAY_NS};
    JNIEnv *env;

    nanosleep(&delay, NULL);
    if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK) {
        return NULL;
    }
    /* Reporting under the lock keeps a stop that comes meanwhile from being overtaken. */
    pthread_mutex_lock(&lock);
    if (gen == generation && alan != NULL) {
        call_int(env, alan, "onConnectStateChanged", CONNECTION_CONNECTED);
        if (!(*env)->ExceptionCheck(env)) {
            call_int(env, alan, "onDialogStateChanged", DIALOG_IDLE);
        }
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
    }
    pthread_mutex_unlock(&lock);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* p is at an opening quote; returns the closing quote, or the end of the text. */
static const char *string_end(const char *p) {
    p++;
    while (*p && *p != '"') {
        p += (*p == '\\' && p[1]) ? 2 : 1;
    }
    return p;
}

static const char *skip_space(const char *p) {
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') {
        p++;
    }
    return p;
}

/* Returns the start of the value of a key of the outer JSON object, or NULL. */
static const char *find_key(const char *json, const char *key) {
    size_t len = strlen(key);
    int depth = 0;
    const char *p = json;

    while (*p) {
        if (*p == '"') {
            const char *end = string_end(p);
            if (*end == '\0') {
                return NULL;
            }
            const char *next = skip_space(end + 1);
            if (depth == 1 && *next == ':' && (size_t) (end - p - 1) == len && strncmp(p + 1, key, len) == 0) {
                return skip_space(next + 1);
            }
            p = end + 1;
            continue;
        }
        if (*p == '{' || *p == '[') {
            depth++;
        } else if (*p == '}' || *p == ']') {
            depth--;
        }
        p++;
    }
    return NULL;
}

/* Returns the end (exclusive) of the JSON value that starts at p. */
static const char *value_end(const char *p) {
    if (*p == '"') {
        const char *end = string_end(p);
        return *end ? end + 1 : end;
    }
    if (*p == '{' || *p == '[') {
        int depth = 0;
        while (*p) {
            if (*p == '"') {
                p = string_end(p);
                if (*p == '\0') {
                    return p;
                }
            } else if (*p == '{' || *p == '[') {
                depth++;
            } else if (*p == '}' || *p == ']') {
                if (--depth == 0) {
                    return p + 1;
                }
            }
            p++;
        }
        return p;
    }
    while (*p && *p != ',' && *p != '}' && *p != ']' && *p != ' ' && *p != '\t' && *p != '\n' && *p != '\r') {
        p++;
    }
    return p;
}

JNIEXPORT jboolean JNICALL
Java_com_valratro_alansdk_Alan_initNative(JNIEnv *env, jobject thiz, jstring server, jstring project_id,
                                          jstring dialog_id, jstring auth_params, jstring tf_model,
                                          jstring uuid, jstring sdk_version, jstring platform,
                                          jint sample_rate) {
    long gen;

    pthread_mutex_lock(&lock);
    gen = ++generation;
    pthread_mutex_unlock(&lock);

    if (project_id == NULL || (*env)->GetStringLength(env, project_id) == 0) {
        return JNI_FALSE;
    }
    if (vm == NULL && (*env)->GetJavaVM(env, &vm) != JNI_OK) {
        return JNI_FALSE;
    }

    pthread_mutex_lock(&lock);
    if (alan != NULL) {
        (*env)->DeleteGlobalRef(env, alan);
    }
    alan = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_unlock(&lock);

    call_int(env, thiz, "onConnectStateChanged", CONNECTION_CONNECTING);
    if ((*env)->ExceptionCheck(env)) {
        return JNI_FALSE;
    }

    pthread_t thread;
    if (pthread_create(&thread, NULL, connect_thread, (void *) (intptr_t) gen) != 0) {
        return JNI_FALSE;
    }
    pthread_detach(thread);
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL
Java_com_valratro_alansdk_Alan_getVersionNative(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "stub-core 1.0");
}

JNIEXPORT void JNICALL
Java_com_valratro_alansdk_Alan_turn(JNIEnv *env, jobject thiz, jboolean enabled) {
    call_int(env, thiz, "onDialogStateChanged", enabled ? DIALOG_LISTEN : DIALOG_IDLE);
}

JNIEXPORT jboolean JNICALL
Java_com_valratro_alansdk_Alan_setParamsNative(JNIEnv *env, jobject thiz, jstring params) {
    char *copy = NULL;

    if (params != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, params, NULL);
        if (chars == NULL) {
            return JNI_FALSE;
        }
        copy = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, params, chars);
    }
    pthread_mutex_lock(&lock);
    free(visual_state);
    visual_state = copy;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_valratro_alansdk_Alan_callScript(JNIEnv *env, jobject thiz, jstring method, jstring params,
                                          jobject callback) {
    if (method != NULL && params != NULL) {
        const char *name = (*env)->GetStringUTFChars(env, method, NULL);
        if (name == NULL) {
            return JNI_FALSE;
        }
        const char *json = (*env)->GetStringUTFChars(env, params, NULL);
        if (json == NULL) {
            (*env)->ReleaseStringUTFChars(env, method, name);
            return JNI_FALSE;
        }

        if (strcmp(name, "play") == 0) {
            const char *data;
            if (find_key(json, "text") != NULL) {
                call_event(env, thiz, "text", params);
            } else if ((data = find_key(json, "data")) != NULL) {
                size_t len = (size_t) (value_end(data) - data);
                char *value = malloc(len + 1);
                if (value != NULL) {
                    memcpy(value, data, len);
                    value[len] = '\0';
                    jstring payload = (*env)->NewStringUTF(env, value);
                    free(value);
                    if (payload != NULL) {
                        call_event(env, thiz, "command", payload);
                        (*env)->DeleteLocalRef(env, payload);
                    }
                }
            }
        } else if (strcmp(name, "text") == 0) {
            call_event(env, thiz, "recognized", params);
        }

        (*env)->ReleaseStringUTFChars(env, params, json);
        (*env)->ReleaseStringUTFChars(env, method, name);
        if ((*env)->ExceptionCheck(env)) {
            return JNI_FALSE;
        }
    }

    if (callback != NULL) {
        jclass cls = (*env)->GetObjectClass(env, callback);
        jmethodID id = (*env)->GetMethodID(env, cls, "onResponse",
                                           "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        (*env)->DeleteLocalRef(env, cls);
        if (id == NULL) {
            return JNI_FALSE;
        }
        (*env)->CallVoidMethod(env, callback, id, method, params, NULL);
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_valratro_alansdk_Alan_stopNative(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    generation++;
    pthread_mutex_unlock(&lock);
    clear_queue();
    call_int(env, thiz, "onConnectStateChanged", CONNECTION_CLOSED);
}

JNIEXPORT void JNICALL
Java_com_valratro_alansdk_alanbase_recorder_AlanRecorder_sendFrames(JNIEnv *env, jobject thiz,
                                                                   jfloatArray frames, jint count) {
    if (frames == NULL || count <= 0) {
        return;
    }
    jsize length = (*env)->GetArrayLength(env, frames);
    if (count > length) {
        count = length;
    }
    float *data = malloc((size_t) count * sizeof(float));
    if (data == NULL) {
        return;
    }
    (*env)->GetFloatArrayRegion(env, frames, 0, count, data);

    pthread_mutex_lock(&queue_lock);
    if (queue_count == QUEUE_MAX) {
        free(queue_data[queue_head]);
        queue_head = (queue_head + 1) % QUEUE_MAX;
        queue_count--;
    }
    int tail = (queue_head + queue_count) % QUEUE_MAX;
    queue_data[tail] = data;
    queue_size[tail] = count;
    queue_count++;
    pthread_cond_signal(&queue_cond);
    pthread_mutex_unlock(&queue_lock);
}

JNIEXPORT jfloatArray JNICALL
Java_com_valratro_alansdk_alanbase_speaker_AlanARMSpeaker_pullFrames(JNIEnv *env, jobject thiz) {
    float *data = NULL;
    int count = 0;

    pthread_mutex_lock(&queue_lock);
    if (queue_count == 0) {
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_nsec += PULL_WAIT_NS;
        if (until.tv_nsec >= 1000000000L) {
            until.tv_sec++;
            until.tv_nsec -= 1000000000L;
        }
        while (queue_count == 0) {
            if (pthread_cond_timedwait(&queue_cond, &queue_lock, &until) != 0) {
                break;
            }
        }
    }
    if (queue_count > 0) {
        data = queue_data[queue_head];
        count = queue_size[queue_head];
        queue_head = (queue_head + 1) % QUEUE_MAX;
        queue_count--;
    }
    pthread_mutex_unlock(&queue_lock);

    if (data == NULL) {
        return NULL;
    }
    jfloatArray result = (*env)->NewFloatArray(env, count);
    if (result != NULL) {
        (*env)->SetFloatArrayRegion(env, result, 0, count, data);
    }
    free(data);
    return result;
}
