// STAND-IN for the NDK MIDI library (AMidi), used off the phone. A device is taken from its Java
// MidiDevice (its input port count read from its MidiDeviceInfo); what is sent to an input port
// is appended to the file named by MIDIFANTASMA_MIDI_OUT, when set.
#include "amidi/AMidi.h"

#include <cstdio>
#include <cstdlib>

struct AMidiDevice {
    int32_t inputPorts;
};

struct AMidiInputPort {
    FILE* file;
};

media_status_t AMidiDevice_fromJava(JNIEnv* env, jobject device, AMidiDevice** out) {
    if (!env || !device || !out) return AMEDIA_ERROR_INVALID_PARAMETER;
    jclass deviceClass = env->GetObjectClass(device);
    jmethodID getInfo = env->GetMethodID(deviceClass, "getInfo", "()Landroid/media/midi/MidiDeviceInfo;");
    jobject info = getInfo ? env->CallObjectMethod(device, getInfo) : nullptr;
    if (env->ExceptionCheck()) env->ExceptionClear();
    if (!info) return AMEDIA_ERROR_INVALID_PARAMETER;
    jmethodID count = env->GetMethodID(env->GetObjectClass(info), "getInputPortCount", "()I");
    *out = new AMidiDevice{env->CallIntMethod(info, count)};
    return AMEDIA_OK;
}

media_status_t AMidiDevice_release(const AMidiDevice* device) {
    delete device;
    return AMEDIA_OK;
}

media_status_t AMidiInputPort_open(const AMidiDevice* device, int32_t port, AMidiInputPort** out) {
    if (!device || port < 0 || port >= device->inputPorts) return AMEDIA_ERROR_INVALID_PARAMETER;
    const char* path = getenv("MIDIFANTASMA_MIDI_OUT");
    *out = new AMidiInputPort{path && *path ? fopen(path, "ab") : nullptr};
    return AMEDIA_OK;
}

ssize_t AMidiInputPort_send(const AMidiInputPort* port, const uint8_t* buffer, size_t size) {
    if (!port) return AMEDIA_ERROR_INVALID_PARAMETER;
    if (port->file) fwrite(buffer, 1, size, port->file), fflush(port->file);
    return (ssize_t)size;
}

void AMidiInputPort_close(const AMidiInputPort* port) {
    if (port && port->file) fclose(port->file);
    delete port;
}
