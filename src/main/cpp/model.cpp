// The project model's derived values, the song's step order, WAV parsing and the MIDI file.
#include <algorithm>
#include <cmath>
#include <cstring>

#include "engine.h"

namespace mf {

int Pattern::length() const {
    int len = 1;
    for (const Track& t : tracks) len = std::max(len, t.length);
    return len;
}

Project::Project() {
    for (int i = 0; i < kParts; i++) {
        partPat[i] = -1;
        partRep[i] = 1;
    }
    partPat[0] = 0;
}

int Project::nextPart(int part) const {
    for (int i = 1; i <= partCount; i++) {
        int candidate = (part + i) % partCount;
        if (candidate < 0) candidate += partCount;
        if (partPat[candidate] >= 0) return candidate;
    }
    return -1;
}

int Project::songTotalSteps() const {
    int total = 0;
    for (int i = 0; i < partCount; i++)
        if (partPat[i] >= 0) total += pats[partPat[i]].length() * partRep[i];
    return total;
}

// Just intonation and Pythagorean ratios from C; C itself is tuned as in 12-TET.
static const double kJust[12] = {1.0, 16.0 / 15, 9.0 / 8, 6.0 / 5, 5.0 / 4, 4.0 / 3,
                                 45.0 / 32, 3.0 / 2, 8.0 / 5, 5.0 / 3, 9.0 / 5, 15.0 / 8};
static const double kPyth[12] = {1.0, 256.0 / 243, 9.0 / 8, 32.0 / 27, 81.0 / 64, 4.0 / 3,
                                 729.0 / 512, 3.0 / 2, 128.0 / 81, 27.0 / 16, 16.0 / 9, 243.0 / 128};

double Project::noteFreq(double note) const {
    if (tuning == 1) return baseFreq * std::pow(2.0, (note - 138.0) / 24.0);  // A4 is quarter tone 138
    if (tuning == 2 || tuning == 3) {
        int n = (int)std::floor(note);
        int cNote = n - ((n % 12) + 12) % 12;
        double c = baseFreq * std::pow(2.0, (cNote - 69.0) / 12.0);
        double ratio = (tuning == 2 ? kJust : kPyth)[n - cNote];
        return c * ratio * std::pow(2.0, (note - n) / 12.0);
    }
    return baseFreq * std::pow(2.0, (note - 69.0) / 12.0);
}

bool SeqPos::advance(const Project& p, bool song) {
    if (++pos < p.pats[pattern].length()) return true;
    pos = 0;
    if (!song) return true;
    if (++rep < p.partRep[part]) return true;
    rep = 0;
    part = p.nextPart(part);
    if (part < 0) return false;
    pattern = p.partPat[part];
    return true;
}

static uint32_t le(const uint8_t* b, int n) {
    uint32_t v = 0;
    for (int i = n - 1; i >= 0; i--) v = (v << 8) | b[i];
    return v;
}

bool parseWav(const uint8_t* b, size_t size, Sample& out) {
    if (size < 12 || memcmp(b, "RIFF", 4) != 0 || memcmp(b + 8, "WAVE", 4) != 0) return false;
    int format = 0, channels = 0, bits = 0;
    uint32_t rate = 0;
    const uint8_t* data = nullptr;
    size_t dataSize = 0;
    for (size_t at = 12; at + 8 <= size;) {
        uint32_t len = le(b + at + 4, 4);
        const uint8_t* body = b + at + 8;
        size_t avail = std::min<size_t>(len, size - at - 8);
        if (memcmp(b + at, "fmt ", 4) == 0 && avail >= 16) {
            format = le(body, 2);
            channels = le(body + 2, 2);
            rate = le(body + 4, 4);
            bits = le(body + 14, 2);
            if (format == 0xFFFE && avail >= 26) format = le(body + 24, 2);  // extensible
        } else if (memcmp(b + at, "data", 4) == 0) {
            data = body;
            dataSize = avail;
        }
        at += 8 + (size_t)len + (len & 1);
    }
    bool pcm = format == 1 && (bits == 8 || bits == 16 || bits == 24 || bits == 32);
    bool flt = format == 3 && bits == 32;
    if (!data || (!pcm && !flt) || channels < 1 || channels > 2 || rate == 0) return false;
    int bytes = bits / 8;
    size_t frames = dataSize / (bytes * channels);
    auto samples = std::make_shared<std::vector<float>>(frames);
    for (size_t f = 0; f < frames; f++) {
        float sum = 0;
        for (int c = 0; c < channels; c++) {
            const uint8_t* s = data + (f * channels + c) * bytes;
            float v;
            if (flt) {
                uint32_t u = le(s, 4);
                memcpy(&v, &u, 4);
            } else if (bits == 8) {
                v = (s[0] - 128) / 128.0f;
            } else {
                int32_t i = (int32_t)(le(s, bytes) << (32 - bits));
                v = i / 2147483648.0f;
            }
            sum += v;
        }
        (*samples)[f] = sum / channels;
    }
    out.data = samples;
    out.rate = rate;
    return true;
}

static void varLen(std::vector<uint8_t>& o, uint32_t v) {
    uint8_t buf[5];
    int n = 0;
    buf[n++] = v & 0x7F;
    while (v >>= 7) buf[n++] = 0x80 | (v & 0x7F);
    while (n) o.push_back(buf[--n]);
}

// A Standard MIDI File (format 0, 96 ticks a quarter, 24 a step) of the song's triggered steps
// of tracks 0-5 on channels 1-6; a note lasts its step and the "[-]" steps that follow it.
std::vector<uint8_t> midiFile(const Project& p) {
    struct Event { uint32_t tick; uint8_t status, note, vel; };
    std::vector<Event> events;
    std::vector<SeqPos> order;
    SeqPos sp;
    sp.part = p.firstPart();
    if (sp.part >= 0) {
        sp.pattern = p.partPat[sp.part];
        for (int i = p.songTotalSteps(); i > 0; i--) {
            order.push_back(sp);
            sp.advance(p, true);
        }
    }
    auto stepAt = [&](size_t i, int t) -> const Step& {
        const Track& tr = p.pats[order[i].pattern].tracks[t];
        return tr.steps[order[i].pos % tr.length];
    };
    for (int t = 0; t < 6; t++) {
        for (size_t i = 0; i < order.size(); i++) {
            const Step& st = stepAt(i, t);
            if (st.state != kTrigger) continue;
            size_t end = i + 1;
            while (end < order.size() && stepAt(end, t).state == kActive) end++;
            const Track& tr = p.pats[order[i].pattern].tracks[t];
            uint8_t note = (uint8_t)std::clamp(st.note + 12 * tr.octave + tr.pitch, 0, 127);
            uint8_t vel = (uint8_t)std::clamp((int)std::lround(st.vol * 127), 1, 127);
            events.push_back({(uint32_t)(i * 24), (uint8_t)(0x90 | t), note, vel});
            events.push_back({(uint32_t)(end * 24), (uint8_t)(0x80 | t), note, 0});
        }
    }
    std::stable_sort(events.begin(), events.end(), [](const Event& a, const Event& b) {
        return a.tick != b.tick ? a.tick < b.tick : (a.status & 0xF0) < (b.status & 0xF0);
    });
    std::vector<uint8_t> track;
    uint32_t tempo = (uint32_t)std::lround(60000000.0 / p.bpm);
    track.insert(track.end(), {0x00, 0xFF, 0x51, 0x03, (uint8_t)(tempo >> 16), (uint8_t)(tempo >> 8),
                               (uint8_t)tempo});
    uint32_t last = 0;
    for (const Event& e : events) {
        varLen(track, e.tick - last);
        last = e.tick;
        track.insert(track.end(), {e.status, e.note, e.vel});
    }
    track.insert(track.end(), {0x00, 0xFF, 0x2F, 0x00});
    std::vector<uint8_t> file = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k'};
    uint32_t n = track.size();
    file.insert(file.end(), {(uint8_t)(n >> 24), (uint8_t)(n >> 16), (uint8_t)(n >> 8), (uint8_t)n});
    file.insert(file.end(), track.begin(), track.end());
    return file;
}

}  // namespace mf
