/*
 * Stand-in for libhomepod_bridge, the AirPlay sender library behind NativeSender, and for the
 * receiver device behind it. It keeps the sender in memory and touches no network: start makes
 * the sender ready (state 2) for the receiver it names, write takes PCM (16-bit stereo, 4 bytes a
 * frame) and counts it as the packets a receiver would get, volume and now-playing metadata are
 * kept, and timing, network, pipeline, metadataStatus and diagnostic report what happened. stop
 * ends the sender (state -1). Built by the Maven build (antrun, gcc) for the tests.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int state;                 /* 0 never started, 2 ready, -1 stopped */
static jlong instance, prepared_at, input_ready_at, last_write_at;
static char host[64], name[128], device_id[64];
static int port, buffer_ms, latency_ms, packet_frames, volume_limit, volume = -1;
static int compressed, adaptive, priority;
static jlong frames, bytes, packets, pending_frames;
static jlong metadata_updates, metadata_position, metadata_duration, metadata_artwork;
static char title[128];
static int codec_probe;

static jlong now_nanos(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (jlong) now.tv_sec * 1000000000LL + now.tv_nsec;
}

static void copy_string(JNIEnv *env, jstring value, char *target, size_t size) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(target, size, "%s", chars ? chars : "");
    if (chars) (*env)->ReleaseStringUTFChars(env, value, chars);
}

static jlongArray longs(JNIEnv *env, const jlong *values, jsize count) {
    jlongArray array = (*env)->NewLongArray(env, count);
    if (array) (*env)->SetLongArrayRegion(env, array, 0, count, values);
    return array;
}

static jintArray ints(JNIEnv *env, const jint *values, jsize count) {
    jintArray array = (*env)->NewIntArray(env, count);
    if (array) (*env)->SetIntArrayRegion(env, array, 0, count, values);
    return array;
}

#define SENDER(name) Java_net_renvezo_homepodbridge_NativeSender_##name

JNIEXPORT jlong JNICALL SENDER(instanceId)(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    jlong value = instance;
    pthread_mutex_unlock(&lock);
    return value;
}

JNIEXPORT jlong JNICALL SENDER(preparedAtNanos)(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    jlong value = state == 2 ? prepared_at : 0;
    pthread_mutex_unlock(&lock);
    return value;
}

JNIEXPORT void JNICALL SENDER(inputReady)(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    input_ready_at = now_nanos();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL SENDER(start)(JNIEnv *env, jclass type, jstring host_, jint port_, jstring name_,
        jstring device_id_, jstring identity, jint volume_limit_, jint buffer_ms_, jint latency_ms_,
        jboolean independent, jint minimum_ms, jint maximum_ms, jint packet_frames_,
        jboolean compressed_, jboolean adaptive_, jboolean priority_, jboolean await_capture) {
    pthread_mutex_lock(&lock);
    copy_string(env, host_, host, sizeof host);
    copy_string(env, name_, name, sizeof name);
    copy_string(env, device_id_, device_id, sizeof device_id);
    port = port_;
    volume_limit = volume_limit_;
    buffer_ms = buffer_ms_;
    latency_ms = latency_ms_;
    packet_frames = packet_frames_ > 0 ? packet_frames_ : 352;
    compressed = compressed_;
    adaptive = adaptive_;
    priority = priority_;
    frames = bytes = packets = pending_frames = 0;
    metadata_updates = metadata_artwork = 0;
    metadata_position = metadata_duration = -1;
    title[0] = 0;
    input_ready_at = last_write_at = 0;
    instance++;
    prepared_at = now_nanos();
    state = 2;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL SENDER(write)(JNIEnv *env, jclass type, jobject pcm, jint byte_count) {
    if ((*env)->GetDirectBufferAddress(env, pcm) == NULL ||
            byte_count < 0 || byte_count > (*env)->GetDirectBufferCapacity(env, pcm)) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    jboolean accepted = state == 2;
    if (accepted) {
        /* Whole packets of packet_frames go to the receiver; the rest waits for the next write. */
        frames += byte_count / 4;
        pending_frames += byte_count / 4;
        packets += pending_frames / packet_frames;
        bytes += pending_frames / packet_frames * packet_frames * 4;
        pending_frames %= packet_frames;
        last_write_at = now_nanos();
    }
    pthread_mutex_unlock(&lock);
    return accepted;
}

JNIEXPORT jboolean JNICALL SENDER(openZeroCodecProbe)(JNIEnv *env, jclass type) {
    codec_probe = 1;
    return JNI_TRUE;
}

/* [encodeMicros, encodedBytes]: the stand-in encodes PCM as PCM, so a frame is 4 bytes. */
JNIEXPORT jlongArray JNICALL SENDER(encodeZeroProbe)(JNIEnv *env, jclass type, jobject pcm, jint count) {
    if (!codec_probe || count < 0 || (*env)->GetDirectBufferAddress(env, pcm) == NULL ||
            (jlong) count * 4 > (*env)->GetDirectBufferCapacity(env, pcm)) return NULL;
    jlong started = now_nanos();
    jlong result[2] = { 0, (jlong) count * 4 };
    result[0] = (now_nanos() - started) / 1000;
    return longs(env, result, 2);
}

JNIEXPORT void JNICALL SENDER(closeZeroCodecProbe)(JNIEnv *env, jclass type) {
    codec_probe = 0;
}

JNIEXPORT void JNICALL SENDER(stop)(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    if (state == 2) state = -1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL SENDER(volume)(JNIEnv *env, jclass type, jint value) {
    pthread_mutex_lock(&lock);
    volume = value < 0 ? 0 : value > volume_limit && volume_limit > 0 ? volume_limit : value;
    pthread_mutex_unlock(&lock);
}

/* Metadata for another sender instance than the current one is dropped. */
JNIEXPORT void JNICALL SENDER(nowPlaying)(JNIEnv *env, jclass type, jlong for_instance, jbyteArray title_,
        jbyteArray artist, jbyteArray album, jbyteArray artwork, jlong position_ms, jlong duration_ms) {
    pthread_mutex_lock(&lock);
    if (state == 2 && for_instance == instance) {
        jsize length = (*env)->GetArrayLength(env, title_);
        if (length > (jsize) sizeof title - 1) length = sizeof title - 1;
        (*env)->GetByteArrayRegion(env, title_, 0, length, (jbyte *) title);
        title[length] = 0;
        metadata_updates++;
        metadata_position = position_ms;
        metadata_duration = duration_ms;
        metadata_artwork = artwork ? (*env)->GetArrayLength(env, artwork) : 0;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL SENDER(state)(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    jint value = state;
    pthread_mutex_unlock(&lock);
    return value;
}

/* [packetFrames, packetsSent, bufferMs, latencyMs] */
JNIEXPORT jintArray JNICALL SENDER(timing)(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    jint values[4] = { packet_frames, (jint) packets, buffer_ms, latency_ms };
    int started = state != 0;
    pthread_mutex_unlock(&lock);
    return started ? ints(env, values, 4) : NULL;
}

/* [bytesSent, packetsSent, networkPriority] */
JNIEXPORT jlongArray JNICALL SENDER(network)(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    jlong values[3] = { bytes, packets, priority };
    int started = state != 0;
    pthread_mutex_unlock(&lock);
    return started ? longs(env, values, 3) : NULL;
}

/* [framesWritten, framesQueued, inputReadyNanos, lastWriteNanos] */
JNIEXPORT jlongArray JNICALL SENDER(pipeline)(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    jlong values[4] = { frames, pending_frames, input_ready_at, last_write_at };
    int started = state != 0;
    pthread_mutex_unlock(&lock);
    return started ? longs(env, values, 4) : NULL;
}

/* [status code, terminal]: the stand-in receiver accepts every request. */
JNIEXPORT jintArray JNICALL SENDER(receiverRejection)(JNIEnv *env, jclass type) {
    jint values[2] = { 0, 0 };
    return ints(env, values, 2);
}

JNIEXPORT jstring JNICALL SENDER(diagnostic)(JNIEnv *env, jclass type) {
    char text[768];
    pthread_mutex_lock(&lock);
    if (state == 0) {
        pthread_mutex_unlock(&lock);
        return NULL;
    }
    snprintf(text, sizeof text, "sender=stand-in state=%d receiver=%s host=%s port=%d deviceId=%s "
        "packetFrames=%d compressed=%d adaptive=%d bufferMs=%d latencyMs=%d volume=%d "
        "framesWritten=%lld packetsSent=%lld nowPlaying=%s",
        state, name, host, port, device_id, packet_frames, compressed, adaptive, buffer_ms,
        latency_ms, volume, (long long) frames, (long long) packets, title);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, text);
}

/* [updates, positionMs, durationMs, artworkBytes] */
JNIEXPORT jlongArray JNICALL SENDER(metadataStatus)(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    jlong values[4] = { metadata_updates, metadata_position, metadata_duration, metadata_artwork };
    int started = state != 0;
    pthread_mutex_unlock(&lock);
    return started ? longs(env, values, 4) : NULL;
}
