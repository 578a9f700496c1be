// STAND-IN for the NDK MIDI library (AMidi): the calls the engine makes, built off the phone
// (stubs/amidi/amidi.cpp).
#pragma once

#include <jni.h>
#include <sys/types.h>

#include <cstddef>
#include <cstdint>

typedef int32_t media_status_t;
enum { AMEDIA_OK = 0, AMEDIA_ERROR_INVALID_PARAMETER = -10004 };

struct AMidiDevice;
struct AMidiInputPort;

media_status_t AMidiDevice_fromJava(JNIEnv* env, jobject midiDeviceObj, AMidiDevice** outDevicePtr);
media_status_t AMidiDevice_release(const AMidiDevice* device);
media_status_t AMidiInputPort_open(const AMidiDevice* device, int32_t portNumber, AMidiInputPort** outInputPortPtr);
ssize_t AMidiInputPort_send(const AMidiInputPort* inputPort, const uint8_t* buffer, size_t numBytes);
void AMidiInputPort_close(const AMidiInputPort* inputPort);
