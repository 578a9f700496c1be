// STAND-IN for the phone's audio device (AAudio), used off the phone. An output stream runs a
// thread that calls the data callback in bursts of 10 ms at the real-time pace; when
// MIDIFANTASMA_AUDIO_OUT names a file, what it rendered is appended there (raw float32,
// interleaved). An input stream delivers raw float32 mono samples from the file named by
// MIDIFANTASMA_AUDIO_IN, and silence without one or past its end.
#include "aaudio/AAudio.h"

#include <chrono>
#include <condition_variable>
#include <cstdio>
#include <cstdlib>
#include <mutex>
#include <thread>
#include <vector>

struct AAudioStreamBuilderStruct {
    aaudio_direction_t direction = AAUDIO_DIRECTION_OUTPUT;
    int32_t rate = 48000, channels = 2;
    AAudioStream_dataCallback callback = nullptr;
    void* user = nullptr;
};

struct AAudioStreamStruct {
    AAudioStreamBuilderStruct config;
    FILE* file = nullptr;
    std::thread thread;
    std::mutex mu;
    std::condition_variable cv;
    bool running = false, closing = false;

    void run() {
        const int32_t burst = config.rate / 100;
        std::vector<float> buffer(burst * config.channels);
        auto next = std::chrono::steady_clock::now();
        std::unique_lock<std::mutex> lock(mu);
        while (!closing) {
            if (!running) {
                cv.wait(lock);
                next = std::chrono::steady_clock::now();
                continue;
            }
            lock.unlock();
            config.callback(this, config.user, buffer.data(), burst);
            if (file) fwrite(buffer.data(), sizeof(float), buffer.size(), file), fflush(file);
            next += std::chrono::milliseconds(10);
            std::this_thread::sleep_until(next);
            lock.lock();
        }
    }
};

aaudio_result_t AAudio_createStreamBuilder(AAudioStreamBuilder** builder) {
    *builder = new AAudioStreamBuilderStruct();
    return AAUDIO_OK;
}
void AAudioStreamBuilder_setDirection(AAudioStreamBuilder* b, aaudio_direction_t d) { b->direction = d; }
void AAudioStreamBuilder_setSampleRate(AAudioStreamBuilder* b, int32_t rate) { b->rate = rate; }
void AAudioStreamBuilder_setChannelCount(AAudioStreamBuilder* b, int32_t channels) { b->channels = channels; }
void AAudioStreamBuilder_setFormat(AAudioStreamBuilder*, aaudio_format_t) {}  // always float
void AAudioStreamBuilder_setPerformanceMode(AAudioStreamBuilder*, aaudio_performance_mode_t) {}
void AAudioStreamBuilder_setDataCallback(AAudioStreamBuilder* b, AAudioStream_dataCallback callback, void* user) {
    b->callback = callback;
    b->user = user;
}

aaudio_result_t AAudioStreamBuilder_openStream(AAudioStreamBuilder* b, AAudioStream** stream) {
    if (b->rate <= 0 || b->channels <= 0) return AAUDIO_ERROR_ILLEGAL_ARGUMENT;
    if (b->direction == AAUDIO_DIRECTION_OUTPUT && !b->callback) return AAUDIO_ERROR_ILLEGAL_ARGUMENT;
    AAudioStream* s = new AAudioStreamStruct();
    s->config = *b;
    bool output = b->direction == AAUDIO_DIRECTION_OUTPUT;
    const char* path = getenv(output ? "MIDIFANTASMA_AUDIO_OUT" : "MIDIFANTASMA_AUDIO_IN");
    if (path && *path) s->file = fopen(path, output ? "ab" : "rb");
    if (output) s->thread = std::thread(&AAudioStreamStruct::run, s);
    *stream = s;
    return AAUDIO_OK;
}
aaudio_result_t AAudioStreamBuilder_delete(AAudioStreamBuilder* b) {
    delete b;
    return AAUDIO_OK;
}

static aaudio_result_t setRunning(AAudioStream* s, bool running) {
    std::lock_guard<std::mutex> lock(s->mu);
    s->running = running;
    s->cv.notify_all();
    return AAUDIO_OK;
}
aaudio_result_t AAudioStream_requestStart(AAudioStream* s) { return setRunning(s, true); }
aaudio_result_t AAudioStream_requestPause(AAudioStream* s) { return setRunning(s, false); }

aaudio_result_t AAudioStream_read(AAudioStream* s, void* buffer, int32_t frames, int64_t) {
    if (s->config.direction != AAUDIO_DIRECTION_INPUT) return AAUDIO_ERROR_INVALID_STATE;
    size_t wanted = (size_t)frames * s->config.channels;
    float* out = static_cast<float*>(buffer);
    size_t got = s->file && s->running ? fread(out, sizeof(float), wanted, s->file) : 0;
    for (size_t i = got; i < wanted; i++) out[i] = 0.0f;
    return frames;
}

aaudio_result_t AAudioStream_close(AAudioStream* s) {
    {
        std::lock_guard<std::mutex> lock(s->mu);
        s->closing = true;
        s->cv.notify_all();
    }
    if (s->thread.joinable()) s->thread.join();
    if (s->file) fclose(s->file);
    delete s;
    return AAUDIO_OK;
}
