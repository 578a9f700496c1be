// The engine object, its editing rules, the audio streams, recording, export, MIDI and gamepad,
// and the JNI bindings of MainActivity's native methods.
#include <aaudio/AAudio.h>
#include <amidi/AMidi.h>
#include <jni.h>
#include <unistd.h>

#include <algorithm>
#include <chrono>
#include <cmath>
#include <random>

#include "engine.h"

using namespace mf;

namespace {

constexpr size_t kMaxRecording = 10 * kRate;  // a sampler recording stops by itself after 10 s

struct Engine {
    std::mutex mu;
    Project proj;
    Sample slots[4], loops[kPatterns];
    Live live;
    Renderer seq{&proj, slots, loops, &live};
    int selTrack = 0, selStep = 0, viewPage = 0, activeBus = -1, activeParam = 0, selPart = 0;
    bool copyMode = false, armed = false, patternQueue = false, l1 = false;
    Step clipboard;
    int recVoice = -1;
    std::vector<float> recBuf, inBuf;
    std::vector<int64_t> taps;
    int clocks = 0, hat[2] = {0, 0};
    AAudioStream *out = nullptr, *in = nullptr;
    AMidiDevice* midiDevice = nullptr;
    AMidiInputPort* midiPort = nullptr;
    std::mt19937 rng{std::random_device{}()};

    Track& track() { return proj.pats[seq.activePattern].tracks[selTrack]; }
    Step& step() { return track().steps[selStep]; }
};

Engine* E = new Engine;  // created when the library loads, never destroyed

float stepF(float v, int n, float lo, float hi) {
    return std::clamp(std::round((v + n * 0.1f) * 10.0f) / 10.0f, lo, hi);
}

void cycle(Step& s) { s.state = s.state == kOff ? kTrigger : s.state == kTrigger ? kActive : kOff; }

void adjust(int n) {
    Engine& e = *E;
    Step& s = e.step();
    Track& t = e.track();
    Bus* bus = e.activeBus >= 0 ? &e.proj.buses[e.activeBus] : nullptr;
    switch (e.activeParam) {
        case 1: s.note = std::clamp(s.note + n, 0, 127); break;
        case 2: t.length = std::clamp(t.length + n, 1, kSteps); break;
        case 3: e.proj.bpm = std::clamp(std::round(e.proj.bpm) + n, 20.0f, 200.0f); break;
        case 4: s.offset = stepF(s.offset, n, 0, 0.9f); break;
        case 5: s.a = std::clamp(s.a + n, 0, 2); break;
        case 6: s.d = std::clamp(s.d + n, 0, 2); break;
        case 7: s.s = std::clamp(s.s + n, 0, 2); break;
        case 8: s.r = std::clamp(s.r + n, 0, 2); break;
        case 9: s.vol = stepF(s.vol, n, 0, 1); break;
        case 10:
            if (e.selTrack == 1) s.dtnY = stepF(s.dtnY, n, 0, 1);
            else s.vsoY = stepF(s.vsoY, n, 0, 1);
            break;
        case 11:
            if (e.selTrack == 0 || e.selTrack == kLooperTrack) s.vsoX = stepF(s.vsoX, n, 0, 1);
            else s.fltX = stepF(s.fltX, n, 0, 1);
            break;
        case 12: s.wave = std::clamp(s.wave + n, 0, 2); break;
        case 13: s.fltX = stepF(s.fltX, n, 0, 1); break;
        case 14: t.octave = std::clamp(t.octave + n, -1, 1); break;
        case 15: t.pitch = std::clamp(t.pitch + n, -5, 5); break;
        case 16: t.start = stepF(t.start, n, 0, 1); break;
        case 17: t.end = stepF(t.end, n, 0, 1); break;
        case 18: s.retrig = std::clamp(s.retrig + n, 0, 2); break;
        case 19: s.glide = std::clamp(s.glide + n, 0, 2); break;
        case 20: e.proj.partCount = std::clamp(e.proj.partCount + n, 1, kParts); break;
        case 21: e.proj.partRep[e.selPart] = std::clamp(e.proj.partRep[e.selPart] + n, 1, 10); break;
        case 22: e.proj.baseFreq = std::clamp(std::round(e.proj.baseFreq) + n, 400.0f, 480.0f); break;
        case 30: if (bus) bus->vol = stepF(bus->vol, n, 0, 1); break;
        case 31: if (bus) bus->send = stepF(bus->send, n, 0, 1); break;
        case 32: if (bus) bus->clip = std::clamp(bus->clip + n, 0, 2); break;
        case 33: e.proj.delay = stepF(e.proj.delay, n, 0, 1); break;
        case 34: e.proj.reverb = stepF(e.proj.reverb, n, 0, 1); break;
        default: break;
    }
}

void select(int track, int step) {
    E->selTrack = std::clamp(track, 0, kTracks - 1);
    E->selStep = std::clamp(step, 0, kSteps - 1);
    E->activeBus = -1;
}

void finishRecording() {
    Engine& e = *E;
    if (e.recVoice >= 0 && !e.recBuf.empty())
        e.slots[e.recVoice] = {std::make_shared<std::vector<float>>(std::move(e.recBuf)), kRate};
    e.recBuf.clear();
    e.recVoice = -1;
}

void stopSequencer() {
    Renderer& r = E->seq;
    r.stop();
    r.seq = SeqPos();
    r.seq.pattern = r.activePattern;
    r.song = r.externalClock = false;
}

void togglePlay() {
    Renderer& r = E->seq;
    if (r.playing) return r.stop();
    r.song = r.externalClock = false;
    r.seq.pattern = r.activePattern;
    r.resume();
}

void tapTempo() {
    Engine& e = *E;
    int64_t now = std::chrono::duration_cast<std::chrono::milliseconds>(
                      std::chrono::steady_clock::now().time_since_epoch()).count();
    if (!e.taps.empty() && now - e.taps.back() > 2000) e.taps.clear();
    e.taps.push_back(now);
    if (e.taps.size() > 5) e.taps.erase(e.taps.begin());
    if (e.taps.size() < 2) return;
    int64_t avg = (e.taps.back() - e.taps.front()) / (int64_t)(e.taps.size() - 1);
    if (avg > 0) e.proj.bpm = std::clamp(60000.0f / avg, 20.0f, 200.0f);
}

enum Key { kUp = 19, kDown = 20, kLeft = 21, kRight = 22, kA = 96, kB = 97, kX = 99, kY = 100,
           kL1 = 102, kR1 = 103, kL2 = 104, kR2 = 105, kStart = 108, kSelect = 109 };

void dpad(int key) {
    Engine& e = *E;
    if (e.l1) return adjust(key == kLeft || key == kDown ? -1 : 1);
    select(e.selTrack + (key == kRight) - (key == kLeft), e.selStep + (key == kDown) - (key == kUp));
    e.viewPage = e.selStep / 16;
}

void gamepadButton(int key, bool down) {
    Engine& e = *E;
    if (key == kStart) e.live.solo[0] = down;
    else if (key == kR1) e.live.solo[1] = down;
    else if (key == kR2) e.live.solo[2] = down;
    else if (key == kL1) e.l1 = down;
    if (!down) return;
    switch (key) {
        case kY: e.seq.triggerPad(2); break;
        case kX: e.seq.triggerPad(3); break;
        case kB: e.seq.triggerPad(4); break;
        case kA: e.seq.triggerPad(5); break;
        case kUp: case kDown: case kLeft: case kRight: dpad(key); break;
        case kSelect:
            if (e.copyMode) e.step() = e.clipboard;
            else if (e.selTrack != kLooperTrack) cycle(e.step());
            break;
        case kL2:
            e.copyMode = !e.copyMode;
            if (e.copyMode) e.clipboard = e.step();
            break;
        default: break;
    }
}

void gamepadAxis(int axis, float v) {
    Live& l = E->live;
    bool moved = std::fabs(v) > 0.15f;  // the dead zone
    float horizontal = moved ? (v + 1) / 2 : -1, vertical = moved ? (1 - v) / 2 : -1;
    switch (axis) {
        case 0: l.zy1X = horizontal; break;     // AXIS_X
        case 1: l.zy1Y = vertical; break;       // AXIS_Y
        case 11: l.zy2Flt = horizontal; break;  // AXIS_Z
        case 14: l.zy2Dtn = vertical; break;    // AXIS_RZ
        case 15: case 16: {                     // AXIS_HAT_X, AXIS_HAT_Y
            int& last = E->hat[axis - 15];
            int dir = v > 0.5f ? 1 : v < -0.5f ? -1 : 0;
            if (dir != 0 && dir != last) dpad(axis == 15 ? (dir < 0 ? kLeft : kRight) : (dir < 0 ? kUp : kDown));
            last = dir;
            break;
        }
        default: break;
    }
}

void midiRealTime(int status) {
    Renderer& r = E->seq;
    if (status == 0xFA) {
        r.seq = SeqPos();
        r.seq.pattern = r.activePattern;
        r.song = false;
        r.playing = r.externalClock = true;
        r.stepDue = false;
        E->clocks = 0;
        r.playStep();
    } else if (status == 0xFB) {
        r.playing = r.externalClock = true;
        E->clocks = 0;
    } else if (status == 0xFC) {
        r.stop();
    } else if (status == 0xF8 && r.playing && r.externalClock && ++E->clocks >= 6) {
        E->clocks = 0;
        r.advanceAndPlay();
    }
}

void midiCC(int cc, int value) {
    Renderer& r = E->seq;
    if (value < 64) return;
    if (cc == 103) {
        if (r.playing) stopSequencer();
        else togglePlay();
    } else if (cc == 104 || cc == 105) {
        int next = (r.activePattern + (cc == 105 ? 1 : kPatterns - 1)) % kPatterns;
        if (E->patternQueue && r.playing && !r.song) r.queuedPattern = next;
        else r.activePattern = next;
    } else if (cc == 106) {
        tapTempo();
    }
}

void sendMidi(const uint8_t* bytes, size_t size) {
    if (E->midiPort) AMidiInputPort_send(E->midiPort, bytes, size);
}

aaudio_data_callback_result_t onAudio(AAudioStream*, void*, void* audio, int32_t frames) {
    Engine& e = *E;
    std::lock_guard<std::mutex> lock(e.mu);
    float* in = nullptr;
    if (e.in) {
        e.inBuf.resize(frames);
        int32_t got = std::max(0, (int32_t)AAudioStream_read(e.in, e.inBuf.data(), frames, 0));
        std::fill(e.inBuf.begin() + got, e.inBuf.end(), 0.0f);
        in = e.inBuf.data();
    }
    e.seq.looperArmed = e.armed && e.selTrack == kLooperTrack;
    e.seq.render(static_cast<float*>(audio), frames, in);
    if (e.recVoice >= 0 && in) {
        e.recBuf.insert(e.recBuf.end(), in, in + frames);
        if (e.recBuf.size() >= kMaxRecording) finishRecording();
    }
    if (e.seq.finishedLoop) {
        e.loops[e.seq.finishedLoopPattern] = {std::move(e.seq.finishedLoop), kRate};
        e.seq.finishedLoop.reset();
        e.armed = false;
    }
    return AAUDIO_CALLBACK_RESULT_CONTINUE;
}

AAudioStream* openStream(aaudio_direction_t direction, int channels, AAudioStream_dataCallback callback) {
    AAudioStreamBuilder* b = nullptr;
    AAudioStream* s = nullptr;
    if (AAudio_createStreamBuilder(&b) != AAUDIO_OK) return nullptr;
    AAudioStreamBuilder_setDirection(b, direction);
    AAudioStreamBuilder_setSampleRate(b, kRate);
    AAudioStreamBuilder_setChannelCount(b, channels);
    AAudioStreamBuilder_setFormat(b, AAUDIO_FORMAT_PCM_FLOAT);
    AAudioStreamBuilder_setPerformanceMode(b, AAUDIO_PERFORMANCE_MODE_LOW_LATENCY);
    if (callback) AAudioStreamBuilder_setDataCallback(b, callback, nullptr);
    if (AAudioStreamBuilder_openStream(b, &s) != AAUDIO_OK) s = nullptr;
    AAudioStreamBuilder_delete(b);
    return s;
}

bool writeAll(int fd, const void* data, size_t size) {
    const uint8_t* p = static_cast<const uint8_t*>(data);
    while (size > 0) {
        ssize_t n = write(fd, p, size);
        if (n <= 0) return false;
        p += n;
        size -= n;
    }
    return true;
}

void exportWav(int fd, int totalSteps) {
    std::unique_ptr<Project> snap;
    Sample slots[4], loops[kPatterns];
    {
        std::lock_guard<std::mutex> lock(E->mu);
        snap.reset(new Project(E->proj));
        std::copy(E->slots, E->slots + 4, slots);
        std::copy(E->loops, E->loops + kPatterns, loops);
    }
    Renderer r(snap.get(), slots, loops, nullptr);
    r.start(true, 0);
    uint32_t frames = (uint32_t)std::llround(std::max(0, totalSteps) * snap->samplesPerStep());
    uint32_t bytes = frames * 4;
    uint8_t h[44] = {'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0,
                     1, 0, 2, 0, 0x80, 0xBB, 0, 0, 0, 0xEE, 2, 0, 4, 0, 16, 0, 'd', 'a', 't', 'a'};
    for (int i = 0; i < 4; i++) {
        h[4 + i] = (uint8_t)((bytes + 36) >> (8 * i));
        h[40 + i] = (uint8_t)(bytes >> (8 * i));
    }
    if (!writeAll(fd, h, sizeof h)) return;
    float block[2 * 1024];
    int16_t pcm[2 * 1024];
    for (uint32_t done = 0; done < frames;) {
        int n = (int)std::min<uint32_t>(1024, frames - done);
        r.render(block, n, nullptr);
        for (int i = 0; i < 2 * n; i++) pcm[i] = (int16_t)std::lround(block[i] * 32767.0f);
        if (!writeAll(fd, pcm, 4 * n)) return;
        done += n;
    }
}

}  // namespace

#define JNI(ret, name, ...) \
    extern "C" JNIEXPORT ret JNICALL Java_com_privilia_midifantasma_MainActivity_##name(JNIEnv* env, jobject, ##__VA_ARGS__)
#define LOCK std::lock_guard<std::mutex> lock(E->mu)

// --- Audio device -------------------------------------------------------------------------
JNI(void, startNativeAudioEngine) {
    LOCK;
    if (E->out) return;
    E->out = openStream(AAUDIO_DIRECTION_OUTPUT, 2, onAudio);
    E->in = openStream(AAUDIO_DIRECTION_INPUT, 1, nullptr);
    if (E->in) AAudioStream_requestStart(E->in);
    if (E->out) AAudioStream_requestStart(E->out);
}
JNI(void, stopNativeAudioEngine) {
    AAudioStream *out, *in;
    {
        LOCK;
        out = E->out;
        in = E->in;
        E->out = E->in = nullptr;
    }
    if (out) AAudioStream_close(out);  // outside the lock: closing waits for the callback
    if (in) AAudioStream_close(in);
}
JNI(void, nativePauseAudioEngine) {
    LOCK;
    if (E->out) AAudioStream_requestPause(E->out);
}
JNI(void, nativeResumeAudioEngine) {
    LOCK;
    if (E->out) AAudioStream_requestStart(E->out);
}

// --- Transport ----------------------------------------------------------------------------
JNI(void, nativeTriggerPad, jint track) {
    LOCK;
    if (track >= 2 && track <= 5) E->seq.triggerPad(track);
}
JNI(void, nativeTogglePlay) { LOCK; togglePlay(); }
JNI(void, nativeStopSequencer) { LOCK; stopSequencer(); }
JNI(void, nativeToggleSongPlay) {
    LOCK;
    Renderer& r = E->seq;
    if (r.playing) r.stop();
    else if (r.song) r.externalClock = false, r.resume();
    else r.start(true, 0);
}
JNI(jboolean, nativeIsPlaying) { LOCK; return E->seq.playing; }
JNI(jboolean, nativeIsSongPlaying) { LOCK; return E->seq.playing && E->seq.song; }
JNI(jint, nativeGetCurrentStep) { LOCK; return E->seq.seq.pos; }
JNI(jint, nativeGetPlayingSongPartIndex) { LOCK; return E->seq.seq.part; }
JNI(void, nativeTogglePatternQueue) { LOCK; E->patternQueue = !E->patternQueue; }
JNI(jboolean, nativeIsPatternQueueActive) { LOCK; return E->patternQueue; }

// --- MIDI and gamepad ---------------------------------------------------------------------
JNI(void, nativeOnMidiRealTime, jint status) { LOCK; midiRealTime(status); }
JNI(void, nativeOnMidiCC, jint cc, jint value) { LOCK; midiCC(cc, value); }
JNI(void, nativeOnGamepadButton, jint key, jboolean pressed) { LOCK; gamepadButton(key, pressed); }
JNI(void, nativeOnGamepadAxis, jint axis, jfloat value) { LOCK; gamepadAxis(axis, value); }
JNI(void, nativeSetMidiDevice, jobject device) {
    LOCK;
    if (E->midiPort) AMidiInputPort_close(E->midiPort);
    if (E->midiDevice) AMidiDevice_release(E->midiDevice);
    E->midiPort = nullptr;
    E->midiDevice = nullptr;
    E->live.midiSend = nullptr;
    if (!device || AMidiDevice_fromJava(env, device, &E->midiDevice) != AMEDIA_OK) return;
    if (AMidiInputPort_open(E->midiDevice, 0, &E->midiPort) != AMEDIA_OK) return;
    E->live.midiSend = sendMidi;
}

// --- Recording ----------------------------------------------------------------------------
JNI(void, nativeStartMicrophoneRecording, jint voice) {
    LOCK;
    if (voice < 0 || voice > 3) return;
    finishRecording();
    E->recVoice = voice;
}
JNI(void, nativeStopMicrophoneRecording) { LOCK; finishRecording(); }
JNI(jboolean, nativeIsRecording, jint voice) { LOCK; return E->recVoice >= 0 && E->recVoice == voice; }
JNI(void, nativeToggleRecordArmed) { LOCK; E->armed = !E->armed; }
JNI(jboolean, nativeIsRecordArmed) { LOCK; return E->armed; }
JNI(jint, nativeGetLooperState) {
    LOCK;
    int p = E->seq.activePattern;
    if (E->seq.looperRecording == p) return 2;
    if (E->armed && E->selTrack == kLooperTrack) return 1;
    return E->loops[p].data ? 3 : 0;
}
JNI(jfloat, nativeGetLooperAmplitude) { LOCK; return E->seq.looperPeak; }

JNI(jboolean, nativeLoadSampleData, jint slot, jbyteArray wav) {
    if (slot < 0 || slot > 4 || !wav) return false;
    jsize size = env->GetArrayLength(wav);
    std::vector<uint8_t> bytes(size);
    env->GetByteArrayRegion(wav, 0, size, reinterpret_cast<jbyte*>(bytes.data()));
    Sample s;
    if (!parseWav(bytes.data(), bytes.size(), s)) return false;
    LOCK;
    (slot < 4 ? E->slots[slot] : E->loops[E->seq.activePattern]) = s;
    return true;
}

// --- Export -------------------------------------------------------------------------------
JNI(void, nativeExportWav, jint fd, jint totalSteps) { exportWav(fd, totalSteps); }
JNI(void, nativeExportMidi, jint fd) {
    std::vector<uint8_t> file;
    {
        LOCK;
        file = midiFile(E->proj);
    }
    writeAll(fd, file.data(), file.size());
}

// --- Editing ------------------------------------------------------------------------------
JNI(void, nativeOnScreenTouch, jint col, jint row, jboolean down) {
    LOCK;
    if (!down || row < 8 || row > 23 || col < 3) return;
    int track = std::min((col - 3) / 4, kTracks - 1), step = E->viewPage * 16 + row - 8;
    if (track == E->selTrack && step == E->selStep && E->activeBus == -1) {
        if (track != kLooperTrack) cycle(E->step());
    } else {
        select(track, step);
    }
}
JNI(void, nativeSetViewPage, jint page) { LOCK; E->viewPage = std::clamp(page, 0, 3); }
JNI(jint, nativeGetViewPage) { LOCK; return E->viewPage; }
JNI(jboolean, nativeIsCellActive, jint track, jint step) {
    LOCK;
    if (track < 0 || track >= kTracks || step < 0 || step >= kSteps) return false;
    return E->proj.pats[E->seq.activePattern].tracks[track].steps[step].state != kOff;
}
JNI(jboolean, nativeIsCellTrigger, jint track, jint step) {
    LOCK;
    if (track < 0 || track >= kTracks || step < 0 || step >= kSteps) return false;
    return E->proj.pats[E->seq.activePattern].tracks[track].steps[step].state == kTrigger;
}
JNI(jint, nativeGetTotalSteps, jint track) {
    LOCK;
    return E->proj.pats[E->seq.activePattern].tracks[std::clamp(track, 0, kTracks - 1)].length;
}
JNI(jint, nativeGetActiveBus) { LOCK; return E->activeBus; }
JNI(void, nativeSetActiveBus, jint bus) { LOCK; E->activeBus = std::clamp(bus, -1, 2); }
JNI(jint, nativeGetBusClip, jint b) { LOCK; return E->proj.buses[std::clamp(b, 0, 2)].clip; }
JNI(jfloat, nativeGetBusVolume, jint b) { LOCK; return E->proj.buses[std::clamp(b, 0, 2)].vol; }
JNI(jfloat, nativeGetBusSend, jint b) { LOCK; return E->proj.buses[std::clamp(b, 0, 2)].send; }
JNI(jfloat, nativeGetGlobalDelay) { LOCK; return E->proj.delay; }
JNI(jfloat, nativeGetGlobalReverb) { LOCK; return E->proj.reverb; }
JNI(jfloat, nativeGetBpm) { LOCK; return E->proj.bpm; }
JNI(jint, nativeGetTotalSongParts) { LOCK; return E->proj.partCount; }
JNI(void, nativeSetBusState, jint b, jfloat vol, jfloat send, jint clip) {
    LOCK;
    if (b < 0 || b > 2) return;
    E->proj.buses[b] = {std::clamp(vol, 0.0f, 1.0f), std::clamp(send, 0.0f, 1.0f), std::clamp(clip, 0, 2)};
}
JNI(void, nativeSetGlobalFX, jfloat delay, jfloat reverb) {
    LOCK;
    E->proj.delay = std::clamp(delay, 0.0f, 1.0f);
    E->proj.reverb = std::clamp(reverb, 0.0f, 1.0f);
}
JNI(void, nativeSetAbsoluteBpm, jfloat bpm) { LOCK; E->proj.bpm = std::clamp(bpm, 20.0f, 200.0f); }
JNI(void, nativeClearProject, jboolean clearAll) {
    LOCK;
    Engine& e = *E;
    if (clearAll) {
        for (Pattern& p : e.proj.pats)
            for (Track& t : p.tracks) std::fill(t.steps, t.steps + kSteps, Step());
        return;
    }
    stopSequencer();
    e.seq.reset();
    e.proj = *std::make_unique<Project>();
    for (Sample& s : e.slots) s = Sample();
    for (Sample& s : e.loops) s = Sample();
    e.seq.activePattern = e.seq.seq.pattern = 0;
    e.selTrack = e.selStep = e.viewPage = e.activeParam = e.selPart = 0;
    e.activeBus = -1;
    e.copyMode = e.armed = false;
    e.recVoice = -1;
    e.recBuf.clear();
}
JNI(jintArray, nativeGetSongData) {
    jint data[2 * kParts];
    {
        LOCK;
        for (int i = 0; i < kParts; i++) {
            data[2 * i] = E->proj.partPat[i];
            data[2 * i + 1] = E->proj.partRep[i];
        }
    }
    jintArray a = env->NewIntArray(2 * kParts);
    env->SetIntArrayRegion(a, 0, 2 * kParts, data);
    return a;
}
JNI(void, nativeSetSongData, jintArray song) {
    jsize n = std::min<jsize>(song ? env->GetArrayLength(song) : 0, 2 * kParts);
    std::vector<jint> data(n);
    if (n) env->GetIntArrayRegion(song, 0, n, data.data());
    LOCK;
    for (int i = 0; i < n; i++) {
        if (i % 2 == 0) E->proj.partPat[i / 2] = std::clamp(data[i], -1, kPatterns - 1);
        else E->proj.partRep[i / 2] = std::clamp(data[i], 1, 10);
    }
}
JNI(void, nativeTransposeTrack, jint track, jint semitones) {
    LOCK;
    if (track < 0 || track >= kTracks) return;
    for (Step& s : E->proj.pats[E->seq.activePattern].tracks[track].steps)
        s.note = std::clamp(s.note + semitones, 0, 127);
}
JNI(void, nativeRandomizePattern, jint p) {
    LOCK;
    if (p < 0 || p >= kPatterns) return;
    std::uniform_int_distribution<int> percent(0, 99), note(48, 72);
    for (int t = 0; t < 6; t++) {
        Track& tr = E->proj.pats[p].tracks[t];
        for (int i = 0; i < tr.length; i++) {
            Step s;
            int roll = percent(E->rng);
            s.state = roll < 30 ? kTrigger : roll < 40 ? kActive : kOff;
            s.note = note(E->rng);
            tr.steps[i] = s;
        }
    }
}
JNI(void, nativeCopyPage, jint src) {
    LOCK;
    if (src >= 0 && src <= 3 && src != E->viewPage)
        for (Track& t : E->proj.pats[E->seq.activePattern].tracks)
            std::copy(t.steps + src * 16, t.steps + src * 16 + 16, t.steps + E->viewPage * 16);
    E->copyMode = false;
}
JNI(jboolean, nativeCopyPattern, jint src, jint dst) {
    LOCK;
    if (src == dst || src < 0 || dst < 0 || src >= kPatterns || dst >= kPatterns) return false;
    E->proj.pats[dst] = E->proj.pats[src];
    return true;
}
JNI(jboolean, nativeIsCopyModeActive) { LOCK; return E->copyMode; }
JNI(void, nativeToggleCopyMode) { LOCK; gamepadButton(kL2, true); }

// The selected step's fields, and the selected track's settings.
JNI(jint, nativeGetSelectedOctave) { LOCK; return E->track().octave; }
JNI(jint, nativeGetSelectedPitch) { LOCK; return E->track().pitch; }
JNI(jfloat, nativeGetSelectedStart) { LOCK; return E->track().start; }
JNI(jfloat, nativeGetSelectedEnd) { LOCK; return E->track().end; }
JNI(jint, nativeGetSelectedNote) { LOCK; return E->step().note; }
JNI(jint, nativeGetSelectedWaveType) { LOCK; return E->step().wave; }
JNI(jint, nativeGetSelectedA) { LOCK; return E->step().a; }
JNI(jint, nativeGetSelectedD) { LOCK; return E->step().d; }
JNI(jint, nativeGetSelectedS) { LOCK; return E->step().s; }
JNI(jint, nativeGetSelectedR) { LOCK; return E->step().r; }
JNI(jfloat, nativeGetSelectedVsoX) { LOCK; return E->step().vsoX; }
JNI(jfloat, nativeGetSelectedVsoY) { LOCK; return E->step().vsoY; }
JNI(jint, nativeGetSelectedRetrigger) { LOCK; return E->step().retrig; }
JNI(jfloat, nativeGetSelectedVolume) { LOCK; return E->step().vol; }
JNI(jfloat, nativeGetSelectedFltX) { LOCK; return E->step().fltX; }
JNI(jfloat, nativeGetSelectedDtnY) { LOCK; return E->step().dtnY; }
JNI(jfloat, nativeGetSelectedOffset) { LOCK; return E->step().offset; }
JNI(jint, nativeGetSelectedGlide) { LOCK; return E->step().glide; }
JNI(jint, nativeGetSelectedStep) { LOCK; return E->selStep; }
JNI(jint, nativeGetSelectedTrack) { LOCK; return E->selTrack; }
JNI(void, nativeSetSelectedTrack, jint track) { LOCK; select(track, E->selStep); }
JNI(jint, nativeGetSelectedSongPart) { LOCK; return E->selPart; }
JNI(void, nativeSetSelectedSongPart, jint part) { LOCK; E->selPart = std::clamp(part, 0, kParts - 1); }

JNI(jint, nativeGetSongPartPattern, jint part) { LOCK; return E->proj.partPat[std::clamp(part, 0, kParts - 1)]; }
JNI(void, nativeSetSongPartPattern, jint part, jint pattern) {
    LOCK;
    if (part >= 0 && part < kParts) E->proj.partPat[part] = std::clamp(pattern, -1, kPatterns - 1);
}
JNI(jint, nativeGetSongPartRepeats, jint part) { LOCK; return E->proj.partRep[std::clamp(part, 0, kParts - 1)]; }
JNI(void, nativeSetSongPartRepeats, jint part, jint repeats) {
    LOCK;
    if (part >= 0 && part < kParts) E->proj.partRep[part] = std::clamp(repeats, 1, 10);
}
JNI(jint, nativeGetSongTotalSteps) { LOCK; return E->proj.songTotalSteps(); }

// Save/load: type 0 states, 1 notes, 2 volume and offset, 3 A/D/S/R, 4 retrigger, glide and wave,
// 5 vsoX, vsoY, fltX and dtnY (each for the 64 steps of tracks 0-6 in turn, the fields of a
// step together), 6 the track settings length, octave, pitch, start and end of tracks 0-6.
static float* floatField(Step& s, int f) {
    float* fields[] = {&s.vol, &s.offset, &s.vsoX, &s.vsoY, &s.fltX, &s.dtnY};
    return fields[f];
}
static int* intField(Step& s, int f) {
    int* fields[] = {&s.state, &s.note, &s.a, &s.d, &s.s, &s.r, &s.retrig, &s.glide, &s.wave};
    return fields[f];
}
// Each type's fields: an int field is k, a float field is 100 + k.
static const std::vector<int> kTypeFields[6] = {{0}, {1}, {100, 101}, {2, 3, 4, 5}, {6, 7, 8}, {102, 103, 104, 105}};

JNI(jfloatArray, nativeGetTrackData, jint p, jint type) {
    std::vector<float> data;
    {
        LOCK;
        Pattern& pat = E->proj.pats[std::clamp(p, 0, kPatterns - 1)];
        for (Track& t : pat.tracks) {
            if (type == 6) {
                data.insert(data.end(), {(float)t.length, (float)t.octave, (float)t.pitch, t.start, t.end});
                continue;
            }
            if (type < 0 || type > 6) break;
            for (Step& s : t.steps)
                for (int f : kTypeFields[type])
                    data.push_back(f >= 100 ? *floatField(s, f - 100) : (float)*intField(s, f));
        }
    }
    jfloatArray a = env->NewFloatArray(data.size());
    env->SetFloatArrayRegion(a, 0, data.size(), data.data());
    return a;
}
JNI(void, nativeSetTrackData, jint p, jint type, jfloatArray array) {
    if (p < 0 || p >= kPatterns || type < 0 || type > 6 || !array) return;
    std::vector<float> data(env->GetArrayLength(array));
    env->GetFloatArrayRegion(array, 0, data.size(), data.data());
    LOCK;
    size_t i = 0;
    for (Track& t : E->proj.pats[p].tracks) {
        if (type == 6) {
            float* v = data.data() + i;
            if (i + 5 > data.size()) break;
            t.length = std::clamp((int)std::lround(v[0]), 1, kSteps);
            t.octave = std::clamp((int)std::lround(v[1]), -1, 1);
            t.pitch = std::clamp((int)std::lround(v[2]), -5, 5);
            t.start = std::clamp(v[3], 0.0f, 1.0f);
            t.end = std::clamp(v[4], 0.0f, 1.0f);
            i += 5;
            continue;
        }
        for (Step& s : t.steps)
            for (int f : kTypeFields[type]) {
                if (i >= data.size()) return;
                if (f >= 100) *floatField(s, f - 100) = data[i++];
                else *intField(s, f) = (int)std::lround(data[i++]);
            }
    }
}
JNI(jint, nativeGetActivePattern) { LOCK; return E->seq.activePattern; }
JNI(void, nativeSetActivePattern, jint p) { LOCK; E->seq.activePattern = std::clamp(p, 0, kPatterns - 1); }

JNI(jint, nativeGetActiveParameter) { LOCK; return E->activeParam; }
JNI(void, nativeSetActiveParameter, jint param) { LOCK; E->activeParam = param; }
JNI(void, nativeAdjustActiveParameter, jint n) { LOCK; adjust(n); }

JNI(jint, nativeGetTuningSystem) { LOCK; return E->proj.tuning; }
JNI(void, nativeSetTuningSystem, jint system) { LOCK; E->proj.tuning = std::clamp(system, 0, 3); }
JNI(jfloat, nativeGetBaseFrequency) { LOCK; return E->proj.baseFreq; }
