// The sequencer and the sound: ZY1, ZY2, SA1-SA4 and the looper's playback, the three buses with
// their clip and sends, the delay and the reverb. Plain DSP, one sample at a time.
#include <algorithm>
#include <cmath>

#include "engine.h"

namespace mf {

namespace {

constexpr double kTwoPi = 6.283185307179586;

// A/D/R 0-2 are short/medium/long times, S 0-2 low/medium/full level.
struct Envelope {
    int stage = 0;  // 0 idle, 1 attack, 2 decay/sustain, 3 release
    float level = 0, attackInc = 1, decayCoef = 0, sustain = 1, releaseCoef = 0;

    void set(const Step& st) {
        static const float kA[] = {0.002f, 0.05f, 0.3f}, kD[] = {0.05f, 0.2f, 0.6f},
                           kS[] = {0.3f, 0.6f, 1.0f}, kR[] = {0.02f, 0.15f, 0.6f};
        attackInc = 1.0f / (kA[std::clamp(st.a, 0, 2)] * kRate);
        decayCoef = std::exp(-1.0f / (kD[std::clamp(st.d, 0, 2)] * kRate));
        sustain = kS[std::clamp(st.s, 0, 2)];
        releaseCoef = std::exp(-1.0f / (kR[std::clamp(st.r, 0, 2)] * kRate));
        stage = 1;
    }
    float next() {
        if (stage == 1 && (level += attackInc) >= 1.0f) level = 1.0f, stage = 2;
        else if (stage == 2) level = sustain + (level - sustain) * decayCoef;
        else if (stage == 3 && (level *= releaseCoef) < 1e-5f) level = 0, stage = 0;
        return level;
    }
};

// Below 0.5 a low-pass, above it a high-pass, open at 0.5.
struct BipolarFilter {
    float z = 0, lastF = -1, a = 0;
    float process(float x, float f) {
        if (std::fabs(f - 0.5f) < 0.01f) return x;
        if (f != lastF) {  // the coefficient changes only with the setting
            double cutoff = f < 0.5f ? 20000.0 * std::pow(0.01, (0.5 - f) * 2) : 20.0 * std::pow(250.0, (f - 0.5) * 2);
            a = (float)(1.0 - std::exp(-kTwoPi * cutoff / kRate));
            lastF = f;
        }
        z += a * (x - z);
        return f < 0.5f ? z : x - z;
    }
};

float wave(int type, double ph) {
    switch (type) {
        case 0: return (float)std::sin(kTwoPi * ph);
        case 1: return (float)(4.0 * std::fabs(ph - 0.5) - 1.0);
        case 2: return (float)(2.0 * ph - 1.0);
        default: return ph < 0.5 ? 1.0f : -1.0f;
    }
}

struct Hit { double delay, gate; };

struct Voice {
    int track = 0;
    Step st;
    Envelope env;
    BipolarFilter filter;
    double freq = 0, target = 0, glideCoef = 0, ph1 = 0, ph2 = 0;
    std::shared_ptr<const std::vector<float>> data;
    double pos = 0, inc = 0, end = 0, startPos = 0;
    double gateLeft = 0;
    int note = 60;
    bool gated = false;
    int midiNote = -1;
    Hit hits[4];
    int nHits = 0;
};

struct Comb {
    std::vector<float> buf;
    size_t at = 0;
    float damp = 0;
    float process(float x, float feedback) {
        float y = buf[at];
        damp = y * 0.8f + damp * 0.2f;
        buf[at] = x + damp * feedback;
        at = (at + 1) % buf.size();
        return y;
    }
};

}  // namespace

struct Renderer::Impl {
    Voice voices[6];
    Step loopStep;
    double loopPos = 0;
    BipolarFilter loopFilter;
    float compEnv = 0;
    std::vector<float> delayBuf = std::vector<float>(2 * kRate);
    size_t delayAt = 0;
    Comb combs[4];
    std::vector<float> allpass[2];
    size_t allpassAt[2] = {};
    float peakHold = 0;

    Impl() {
        static const int kComb[] = {1557, 1617, 1491, 1422}, kAllpass[] = {225, 556};
        for (int i = 0; i < 4; i++) combs[i].buf.assign(kComb[i] * 2, 0.0f);
        for (int i = 0; i < 2; i++) allpass[i].assign(kAllpass[i] * 2, 0.0f);
        for (int i = 0; i < 6; i++) voices[i].track = i;
    }

    float reverb(float x) {
        float y = 0;
        for (Comb& c : combs) y += c.process(x, 0.84f);
        y *= 0.25f;
        for (int i = 0; i < 2; i++) {
            std::vector<float>& b = allpass[i];
            float delayed = b[allpassAt[i]];
            b[allpassAt[i]] = y + delayed * 0.5f;
            y = delayed - y * 0.5f;
            allpassAt[i] = (allpassAt[i] + 1) % b.size();
        }
        return y;
    }
};

Renderer::Renderer(const Project* proj, const Sample* slots, const Sample* loops, Live* live)
    : impl(new Impl), proj(proj), slots(slots), loops(loops), live(live) {}

Renderer::~Renderer() = default;

static void noteOff(Voice& v, Live* live) {
    if (v.midiNote >= 0 && live && live->midiSend) {
        uint8_t msg[3] = {(uint8_t)(0x80 | v.track), (uint8_t)v.midiNote, 0};
        live->midiSend(msg, 3);
    }
    v.midiNote = -1;
}

void Renderer::start(bool asSong, int pattern) {
    seq = SeqPos();
    song = asSong;
    if (asSong) {
        seq.part = proj->firstPart();
        if (seq.part < 0) return;
        pattern = proj->partPat[seq.part];
    }
    seq.pattern = activePattern = pattern;
    queuedPattern = -1;
    externalClock = false;
    resume();
}

void Renderer::stop() {
    playing = false;
    stepDue = false;
    looperRecording = -1;
    for (Voice& v : impl->voices) {
        v.nHits = 0;
        v.gated = false;
        if (v.env.stage) v.env.stage = 3;
        noteOff(v, live);
    }
}

void Renderer::reset() {
    stop();
    impl.reset(new Impl);
}

void Renderer::hitStep(int t, const Step& st, const Track& tr) {
    Voice& v = impl->voices[t];
    double sps = proj->samplesPerStep();
    if (st.state == kTrigger) {
        static const int kHits[] = {1, 2, 4};
        v.nHits = kHits[std::clamp(st.retrig, 0, 2)];
        for (int i = 0; i < v.nHits; i++)
            v.hits[i] = {st.offset * sps + i * sps / v.nHits, sps / v.nHits};
        std::reverse(v.hits, v.hits + v.nHits);  // the next hit is taken from the back
        v.st = st;
        v.note = std::clamp(st.note + 12 * tr.octave + tr.pitch, 0, 127);
        v.target = proj->noteFreq(v.note);
        if (t >= 2) {
            v.data = slots[t - 2].data;
            size_t len = v.data ? v.data->size() : 0;
            v.startPos = tr.start * len;
            v.end = tr.end * len;
            v.inc = slots[t - 2].rate / kRate * v.target / proj->noteFreq(60);
        }
    } else if (st.state == kActive) {  // holds a running gate without a new attack
        if (v.nHits) v.hits[0].gate += sps;
        else if (v.gated) v.gateLeft += sps;
    }
}

void Renderer::playStep() {
    const Pattern& pat = proj->pats[seq.pattern];
    for (int t = 0; t < 6; t++) {
        const Track& tr = pat.tracks[t];
        hitStep(t, tr.steps[seq.pos % tr.length], tr);
    }
    const Track& lt = pat.tracks[kLooperTrack];
    int ls = seq.pos % lt.length;
    impl->loopStep = lt.steps[ls];
    if (ls != 0) return;
    impl->loopPos = 0;  // the looper restarts with its L-track loop
    if (looperArmed && looperRecording < 0) {
        looperRecording = seq.pattern;
        looperRec.clear();
        looperRecTarget = (size_t)std::lround(lt.length * proj->samplesPerStep());
    }
}

void Renderer::advanceAndPlay() {
    if (!song) seq.pattern = activePattern;
    if (!seq.advance(*proj, song)) return stop();
    if (!song && seq.pos == 0 && queuedPattern >= 0) {
        seq.pattern = activePattern = queuedPattern;
        queuedPattern = -1;
    }
    if (song) activePattern = seq.pattern;
    playStep();
}

void Renderer::triggerPad(int track) {
    Step st;
    st.state = kTrigger;
    hitStep(track, st, proj->pats[activePattern].tracks[track]);
}

void Renderer::render(float* out, int frames, const float* in) {
    Impl& m = *impl;
    const Project& p = *proj;
    double sps = p.samplesPerStep();
    static const float kDrive[] = {1.0f, 2.0f, 4.0f};
    for (int f = 0; f < frames; f++) {
        if (playing && !externalClock) {
            if (stepDue) {
                stepDue = false;
                toNextStep = sps;
                playStep();
            } else if ((toNextStep -= 1.0) <= 0) {
                toNextStep += sps;
                advanceAndPlay();
            }
        }
        float bus[3] = {0, 0, 0};
        for (Voice& v : m.voices) {
            if (v.nHits && (v.hits[v.nHits - 1].delay -= 1.0) <= 0) {  // a hit starts
                v.gateLeft = v.hits[--v.nHits].gate;
                v.gated = true;
                v.glideCoef = 0;
                if (v.st.glide > 0 && v.env.stage && v.freq > 0)
                    v.glideCoef = std::exp(-1.0 / ((v.st.glide == 1 ? 0.05 : 0.25) * kRate));
                else
                    v.freq = v.target;
                v.pos = v.startPos;
                v.env.set(v.st);
                if (live && live->midiSend) {
                    noteOff(v, live);
                    v.midiNote = v.note;
                    uint8_t msg[3] = {(uint8_t)(0x90 | v.track), (uint8_t)v.note,
                                      (uint8_t)std::clamp((int)std::lround(v.st.vol * 127), 1, 127)};
                    live->midiSend(msg, 3);
                }
            }
            if (v.gated && (v.gateLeft -= 1.0) <= 0) {
                v.gated = false;
                v.env.stage = 3;
                noteOff(v, live);
            }
            if (!v.env.stage) continue;
            float e = v.env.next(), s = 0;
            if (v.glideCoef > 0) v.freq = v.target + (v.freq - v.target) * v.glideCoef;
            if (v.track == 0) {
                float x = live && live->zy1X >= 0 ? live->zy1X : v.st.vsoX;
                float y = live && live->zy1Y >= 0 ? live->zy1Y : v.st.vsoY;
                s = (1 - x) * (1 - y) * wave(0, v.ph1) + x * (1 - y) * wave(1, v.ph1) +
                    (1 - x) * y * wave(2, v.ph1) + x * y * wave(3, v.ph1);
                v.ph1 = std::fmod(v.ph1 + v.freq / kRate, 1.0);
            } else if (v.track == 1) {
                float dtn = live && live->zy2Dtn >= 0 ? live->zy2Dtn : v.st.dtnY;
                float flt = live && live->zy2Flt >= 0 ? live->zy2Flt : v.st.fltX;
                double ratio = std::pow(2.0, (dtn - 0.5) / 12.0);  // up to half a semitone apart
                s = 0.5f * (wave(v.st.wave, v.ph1) + wave(v.st.wave, v.ph2));
                v.ph1 = std::fmod(v.ph1 + v.freq / kRate, 1.0);
                v.ph2 = std::fmod(v.ph2 + v.freq * ratio / kRate, 1.0);
                s = v.filter.process(s, flt);
            } else {
                if (!v.data || v.pos >= v.end || v.pos + 1 >= v.data->size()) continue;
                size_t i = (size_t)v.pos;
                double frac = v.pos - i;
                s = (float)((*v.data)[i] * (1 - frac) + (*v.data)[i + 1] * frac);
                v.pos += v.inc;
                s = v.filter.process(s, v.st.fltX);
            }
            bus[v.track < 2 ? 0 : 1] += s * e * v.st.vol * 0.5f;
        }
        // The looper: the active pattern's recording, from its L-track loop start.
        float loop = 0;
        const Sample& ls = loops[seq.pattern];
        if (playing && ls.data && m.loopPos + 1 < ls.data->size()) {
            size_t i = (size_t)m.loopPos;
            double frac = m.loopPos - i;
            loop = (float)((*ls.data)[i] * (1 - frac) + (*ls.data)[i + 1] * frac);
            m.loopPos += ls.rate / kRate;
            const Step& st = m.loopStep;
            float fold = std::max(0.0f, (st.vsoX - 0.5f) * 2);
            if (fold > 0) loop = (float)std::sin(loop * (1 + fold * 4) * kTwoPi / 4);
            float bits = std::max(0.0f, (st.vsoY - 0.5f) * 2);
            if (bits > 0) {
                float levels = std::pow(2.0f, 15 - bits * 13);
                loop = std::round(loop * levels) / levels;
            }
            loop = m.loopFilter.process(loop, st.fltX);
            static const float kThresh[] = {0.5f, 0.35f, 0.2f}, kRatio[] = {2, 4, 8},
                               kAttack[] = {0.001f, 0.01f, 0.05f};
            float level = std::fabs(loop), th = kThresh[std::clamp(st.s, 0, 2)];
            float coef = level > m.compEnv ? std::exp(-1.0f / (kAttack[std::clamp(st.a, 0, 2)] * kRate))
                                           : std::exp(-1.0f / (0.1f * kRate));
            m.compEnv = level + (m.compEnv - level) * coef;
            if (m.compEnv > th) loop *= (th + (m.compEnv - th) / kRatio[std::clamp(st.s, 0, 2)]) / m.compEnv;
            loop *= st.vol;
        }
        m.peakHold = std::max(std::fabs(loop), m.peakHold * 0.9995f);
        if (looperRecording >= 0) {
            looperRec.push_back(in ? in[f] : 0.0f);
            if (looperRec.size() >= looperRecTarget) {
                finishedLoop = std::make_shared<std::vector<float>>(std::move(looperRec));
                finishedLoopPattern = looperRecording;
                looperRecording = -1;
                looperRec = std::vector<float>();
            }
        }
        bus[2] = loop * p.buses[2].vol + (in ? in[f] : 0.0f) * p.buses[2].send;
        bool solo = live && (live->solo[0] || live->solo[1] || live->solo[2]);
        float mix = 0, fx = 0;
        for (int b = 0; b < 3; b++) {
            if (solo && !live->solo[b]) continue;
            float drive = kDrive[std::clamp(p.buses[b].clip, 0, 2)];
            float y = std::tanh(bus[b] * drive) / (drive > 1 ? std::tanh(drive) : 1.0f);
            if (b < 2) {
                y *= p.buses[b].vol;
                fx += y * p.buses[b].send;
            }
            mix += y;
        }
        size_t delaySamples = std::min<size_t>((size_t)(3 * sps), m.delayBuf.size() - 1);
        float delayed = m.delayBuf[(m.delayAt + m.delayBuf.size() - delaySamples) % m.delayBuf.size()];
        m.delayBuf[m.delayAt] = fx + delayed * 0.45f;
        m.delayAt = (m.delayAt + 1) % m.delayBuf.size();
        mix += delayed * p.delay + m.reverb(fx) * p.reverb;
        mix = std::clamp(mix, -1.0f, 1.0f);
        out[2 * f] = out[2 * f + 1] = mix;
    }
    looperPeak = std::min(1.0f, m.peakHold);
}

}  // namespace mf
