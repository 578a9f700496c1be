// The native engine of MIDI Fantasma: the project model, its editing rules, the sequencer and the
// voices that render it. One Engine object exists for the library's lifetime (engine.cpp).
#pragma once

#include <cstdint>
#include <memory>
#include <mutex>
#include <vector>

namespace mf {

constexpr int kPatterns = 10;
constexpr int kTracks = 7;     // 0 ZY1, 1 ZY2, 2-5 SA1-SA4, 6 L (looper)
constexpr int kSteps = 64;
constexpr int kParts = 10;
constexpr int kRate = 48000;
constexpr int kLooperTrack = 6;

enum StepState { kOff = 0, kActive = 1, kTrigger = 2 };

struct Step {
    int state = kOff;
    int note = 60;
    float vol = 0.8f, offset = 0.0f;
    int a = 0, d = 1, s = 2, r = 1;
    int retrig = 0, glide = 0;
    float vsoX = 0.5f, vsoY = 0.5f, fltX = 0.5f, dtnY = 0.5f;
    int wave = 0;
};

struct Track {
    int length = 16, octave = 0, pitch = 0;
    float start = 0.0f, end = 1.0f;
    Step steps[kSteps];
};

struct Pattern {
    Track tracks[kTracks];
    int length() const;  // the longest of its track lengths
};

struct Bus {
    float vol = 0.8f, send = 0.0f;
    int clip = 0;
};

struct Project {
    Pattern pats[kPatterns];
    int partPat[kParts], partRep[kParts];
    int partCount = 1;
    float bpm = 120.0f;
    int tuning = 0;
    float baseFreq = 440.0f;
    Bus buses[3];
    float delay = 0.5f, reverb = 0.5f;

    Project();
    double noteFreq(double note) const;
    double samplesPerStep() const { return kRate * 15.0 / bpm; }
    int songTotalSteps() const;
    int firstPart() const { return nextPart(-1); }
    int nextPart(int part) const;  // the next part below the count that has a pattern, wrapping
};

// Mono audio with its sample rate; shared so an export can keep a snapshot while live edits go on.
struct Sample {
    std::shared_ptr<const std::vector<float>> data;
    double rate = kRate;
};

// Where the song or pattern playback stands.
struct SeqPos {
    int part = 0, rep = 0, pos = 0, pattern = 0;
    // Moves one step; returns false when a song has no part left to play.
    bool advance(const Project& p, bool song);
};

bool parseWav(const uint8_t* bytes, size_t size, Sample& out);
std::vector<uint8_t> midiFile(const Project& p);

// What only live playback has: the gamepad's solo and stick overrides, and MIDI out.
struct Live {
    bool solo[3] = {};
    float zy1X = -1, zy1Y = -1, zy2Flt = -1, zy2Dtn = -1;  // -1: the stored steps apply
    void (*midiSend)(const uint8_t* bytes, size_t size) = nullptr;
};

// The sequencer, voices, buses and effects. The live engine owns one; an export makes its own.
class Renderer {
public:
    Renderer(const Project* proj, const Sample* slots, const Sample* loops, Live* live);
    ~Renderer();
    // Renders frames of stereo float; in is the mono input (or null).
    void render(float* out, int frames, const float* in);
    void start(bool song, int pattern);  // from step 0 of the pattern, or of the first part
    void resume() { playing = true; stepDue = true; }
    void stop();
    void reset();  // silences every voice and effect tail
    void triggerPad(int track);
    void playStep();  // plays the step at seq now (used by MIDI clock)
    void advanceAndPlay();

    SeqPos seq;
    bool playing = false, song = false, stepDue = false;
    bool externalClock = false;
    int queuedPattern = -1;
    int activePattern = 0;
    float looperPeak = 0.0f;
    // Looper recording: waiting is decided by the engine; the renderer records on a loop start.
    bool looperArmed = false;
    int looperRecording = -1;  // pattern being recorded, or -1
    std::vector<float> looperRec;
    size_t looperRecTarget = 0;
    std::shared_ptr<std::vector<float>> finishedLoop;
    int finishedLoopPattern = -1;

private:
    struct Impl;
    std::unique_ptr<Impl> impl;
    const Project* proj;
    const Sample* slots;
    const Sample* loops;
    Live* live;
    double toNextStep = 0.0;
    void hitStep(int track, const Step& st, const Track& tr);
};

}  // namespace mf
