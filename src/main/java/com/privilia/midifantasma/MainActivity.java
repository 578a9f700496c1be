/*
 * Runs a native audio sequencer engine inside one full-screen activity that draws through
 * TrackerMatrixView and passes keys, gamepad axes and incoming MIDI real-time and control-change
 * bytes to native methods. The user can pick one MIDI output device, which is handed to the native
 * side. Projects are saved as JSON built from native getters and restored through native setters.
 * Sample and looper audio is tracked as URI strings in two Java arrays, and each file is read
 * whole into bytes for the native parser. Each document picker is started with its own request
 * code, and onActivityResult dispatches on that code; the WAV export then opens a second picker
 * for a MIDI file.
 */
package com.privilia.midifantasma;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * Each request code is unique so onRequestPermissionsResult and onActivityResult can tell
     * which request a result belongs to.
     */
    private static final int AUDIO_PERMISSION_REQUEST_CODE = 1;
    private static final int FILE_PICKER_REQUEST_CODE = 42;
    private static final int SAVE_REQUEST_CODE = 43;
    private static final int LOAD_REQUEST_CODE = 44;
    private static final int EXPORT_REQUEST_CODE = 45;
    /**
     * Only started from inside the EXPORT_REQUEST_CODE branch of onActivityResult, so a MIDI
     * export always follows the WAV picker.
     */
    private static final int EXPORT_MIDI_REQUEST_CODE = 46;

    private TrackerMatrixView matrixView;
    /**
     * The slot of the picker request in flight. It is set before the picker starts, kept in the
     * saved instance state while the activity is recreated, and read in onActivityResult when the
     * result arrives.
     */
    private int pendingFileSlot = -1;
    /**
     * Gives the default file title for save and export, is replaced by the picked document's name
     * after a save or load, and goes back to "untitled" in newProject.
     */
    private String currentProjectName = "untitled";

    // サンプルスロットごとのURIと、パターンごとのルーパーURI
    private String[] sampleUris = {"", "", "", "", ""};
    /**
     * The picker's slot 4 writes into looperUris at the active pattern index, not into
     * sampleUris[4]. looperUris has one entry per pattern, matching the 10 patterns that save and
     * load loop over. sampleUris[4] is filled only from a loaded file, where it is the looper for
     * files that have no "loopers" array.
     */
    private String[] looperUris = {"", "", "", "", "", "", "", "", "", ""};

    static {
        // Runs when the class is first initialized, before any native method can be called. If the
        // library cannot be loaded, class initialization fails.
        System.loadLibrary("midifantasma-engine");
    }

    /**
     * The Java side only passes values through these entry points, so their ranges and meanings
     * are set by the engine, not checked here.
     */
    private native void startNativeAudioEngine();
    private native void stopNativeAudioEngine();
    private native void nativePauseAudioEngine();
    private native void nativeResumeAudioEngine(); 
    public native void nativeTriggerPad(int trackIndex);
    public native void nativeTogglePlay();
    public native void nativeStopSequencer();
    public native void nativeToggleSongPlay();
    public native void nativeOnMidiRealTime(int status);
    private native void nativeOnMidiCC(int ccNumber, int value);
    public native void nativeOnScreenTouch(int x, int y, boolean isTouchDown);
    private native void nativeOnGamepadButton(int buttonCode, boolean isPressed);
    private native void nativeOnGamepadAxis(int axisCode, float value);
    public native void nativeStartMicrophoneRecording(int voiceIndex);

    public native void nativeStopMicrophoneRecording();
    public native boolean nativeLoadSampleData(int slotIndex, byte[] wavData);
    public native void nativeSetViewPage(int page);
    public native int nativeGetViewPage();
    public native void nativeToggleRecordArmed();
    public native boolean nativeIsRecordArmed();
    public native boolean nativeIsPlaying();
    public native boolean nativeIsSongPlaying();
    public native int nativeGetCurrentStep();
    public native int nativeGetPlayingSongPartIndex();
    public native boolean nativeIsRecording(int voiceIndex);
    public native boolean nativeIsCellActive(int track, int step);
    public native boolean nativeIsCellTrigger(int track, int step);
    public native int nativeGetActiveBus();
    public native void nativeSetActiveBus(int bus);
    public native int nativeGetBusClip(int bus);
    public native float nativeGetBusVolume(int bus);
    public native float nativeGetBusSend(int bus);
    public native float nativeGetGlobalDelay();
    public native float nativeGetGlobalReverb();
    public native float nativeGetBpm();
    public native int nativeGetTotalSongParts();
    public native int nativeGetTotalSteps(int index);
    public native void nativeSetBusState(int bus, float vol, float send, int clip);
    public native void nativeSetGlobalFX(float delay, float reverb);
    public native void nativeSetAbsoluteBpm(float bpm);
    public native void nativeClearProject(boolean clearAll);

    public native int[] nativeGetSongData();
    public native void nativeSetSongData(int[] songData);
    public native float nativeGetLooperAmplitude();
    public native int nativeGetLooperState();
    public native void nativeTogglePatternQueue();
    public native boolean nativeIsPatternQueueActive();
    
    public native void nativeTransposeTrack(int trackIndex, int semitones);
    public native void nativeRandomizePattern(int patternIndex);
    public native void nativeCopyPage(int sourcePage);
    public native boolean nativeCopyPattern(int sourcePatternIndex, int destinationPatternIndex);

    public native int nativeGetSelectedOctave();
    public native int nativeGetSelectedNote();
    public native int nativeGetSelectedWaveType();
    public native int nativeGetSelectedA();
    public native int nativeGetSelectedD();
    public native int nativeGetSelectedS();
    public native int nativeGetSelectedR();
    public native float nativeGetSelectedVsoX();
    public native float nativeGetSelectedVsoY();
    public native int nativeGetSelectedRetrigger();
    public native float nativeGetSelectedVolume();
    public native float nativeGetSelectedFltX();
    public native float nativeGetSelectedDtnY();
    public native float nativeGetSelectedStart();
    public native float nativeGetSelectedEnd();
    public native float nativeGetSelectedOffset();
    public native int nativeGetSelectedPitch();
    public native int nativeGetSelectedGlide();
    public native int nativeGetSelectedStep();
    public native int nativeGetSelectedTrack();
    public native int nativeGetSelectedSongPart();
    public native void nativeSetSelectedSongPart(int songPart);
    public native void nativeSetSelectedTrack(int track);

    public native int nativeGetSongPartPattern(int partIndex);
    public native void nativeSetSongPartPattern(int partIndex, int patternIndex);
    public native int nativeGetSongPartRepeats(int partIndex);
    public native void nativeSetSongPartRepeats(int partIndex, int repeats);
    public native float[] nativeGetTrackData(int patternIndex, int targetType);
    public native void nativeSetTrackData(int patternIndex, int targetType, float[] data);
    public native int nativeGetActivePattern();
    public native void nativeSetActivePattern(int patternIndex);
    public native boolean nativeIsCopyModeActive();
    public native void nativeToggleCopyMode();
    public native int nativeGetSongTotalSteps();
    /**
     * Takes a raw file descriptor number, which is valid only while the ParcelFileDescriptor that
     * owns it stays open.
     */
    public native void nativeExportWav(int fd, int totalSteps);
    public native void nativeExportMidi(int fd);

    public native int nativeGetActiveParameter();
    public native void nativeSetActiveParameter(int paramIndex);
    public native void nativeAdjustActiveParameter(int direction);

    // チューニング関連
    public native int nativeGetTuningSystem();
    public native void nativeSetTuningSystem(int system);
    public native float nativeGetBaseFrequency();

    /**
     * Returned by getSelectedMidiDeviceName and kept at "NONE" until a device from the selector
     * opens.
     */
    private String selectedMidiDeviceName = "NONE";
    /**
     * The output device chosen in showMidiDeviceSelector and passed to nativeSetMidiDevice. It is
     * closed when another device replaces it, or in onDestroy.
     */
    private MidiDevice activeMidiDevice = null;
    /** The input devices opened by openMidiDevice and the device callback, let go of in onDestroy. */
    private final List<MidiDevice> openedMidiDevices = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Kept in a field so onDestroy can unregister the same callback object.
     */
    private MidiManager.DeviceCallback midiDeviceCallback;
    public String getSelectedMidiDeviceName() { return selectedMidiDeviceName; }
    /**
     * Lists only devices with input ports, which are the ones this app can send to. The candidates
     * and names lists are filled in step, so the dialog's clicked index "which" picks the matching
     * device. With a null handler, the thread of the openDevice listener is not specified, so the
     * redraw is posted with runOnUiThread.
     */
    public void showMidiDeviceSelector() {
        MidiManager mm = (MidiManager) getSystemService(Context.MIDI_SERVICE);
        if (mm == null) return;
        MidiDeviceInfo[] devices = mm.getDevices();
        List<MidiDeviceInfo> candidates = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (MidiDeviceInfo d : devices) {
            if (d.getInputPortCount() > 0) { 
                candidates.add(d); names.add(d.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME));
            }
        }
        // The dialog still shows one row when nothing is found. The click guard below stops that
        // row from indexing the empty candidates list.
        if (names.isEmpty()) names.add("No MIDI Output Devices Found");
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("Select MIDI Output Device");
        b.setItems(names.toArray(new String[0]), (d, which) -> {
            if (candidates.isEmpty()) return;
            MidiDeviceInfo sel = candidates.get(which);
            mm.openDevice(sel, device -> { if (device != null) {
                // The old device is captured before the field is overwritten, so it can still be
                // closed once the new one is active.
                MidiDevice previous = activeMidiDevice;
                activeMidiDevice = device; selectedMidiDeviceName = sel.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
                // The native side switches to the new device before the old one is closed, so it
                // never holds a device that has already been closed.
                nativeSetMidiDevice(device); runOnUiThread(() -> { if (matrixView != null) matrixView.invalidate(); });
                // The device chosen before is closed only now that the native side has let go of it.
                if (previous != null) try { previous.close(); } catch (java.io.IOException e) { Log.e("MidiFantasma", "Failed to close MIDI device", e); }
                }
            }, null);
        }); b.show();
    }
    /**
     * onDestroy passes null here before closing the devices.
     */
    public native void nativeSetMidiDevice(MidiDevice device);

    /**
     * If RECORD_AUDIO is not yet granted, starting the engine waits for the permission result, and
     * a denial leaves it unstarted for this activity. MIDI input is set up either way.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the slot of a picker that was open when the activity was recreated, so the
        // result still goes to the right slot.
        if (savedInstanceState != null) pendingFileSlot = savedInstanceState.getInt("pendingFileSlot", -1);
        // Keeps the screen from sleeping while the activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        matrixView = new TrackerMatrixView(this);
        setContentView(matrixView);
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION_REQUEST_CODE);
        } else initializeAudioEngine();
        initializeMidiManager();
    }

    /**
     * Opens every device present now and every device added later. Removal is ignored, and removed
     * devices stay in openedMidiDevices until onDestroy.
     */
    private void initializeMidiManager() {
        MidiManager mm = (MidiManager) getSystemService(Context.MIDI_SERVICE);
        if (mm != null) {
            MidiDeviceInfo[] devices = mm.getDevices();
            for (MidiDeviceInfo d : devices) openMidiDevice(mm, d);
            mm.registerDeviceCallback(midiDeviceCallback = new MidiManager.DeviceCallback() {
                @Override public void onDeviceAdded(MidiDeviceInfo d) { openMidiDevice(mm, d); }
                @Override public void onDeviceRemoved(MidiDeviceInfo d) { }
            }, null);
        }
    }

    /**
     * Only devices with output ports are opened, because they send MIDI to this app, and only
     * their port 0 is connected. The device joins openedMidiDevices before its port is opened, so
     * it is closed in onDestroy even when the port cannot be opened.
     */
    private void openMidiDevice(MidiManager mm, MidiDeviceInfo d) {
        if (d.getOutputPortCount() > 0) {
            mm.openDevice(d, device -> {
                if (device == null) return;
                openedMidiDevices.add(device);
                MidiOutputPort out = device.openOutputPort(0);
                if (out != null) {
                    out.connect(new MidiReceiver() {
                        @Override public void onSend(byte[] msg, int off, int cnt, long ts) {
                            // Java bytes are signed, so the status is masked to 0..255. For
                            // example, a clock byte read as -8 becomes 248 (0xF8).
                            if (cnt < 1) return; int status = msg[off] & 0xFF;
                            // Bytes from 0xF8 up are single-byte real-time messages. A control
                            // change (0xB0 to 0xBF, on any of the 16 channels) needs three bytes,
                            // and its controller and value bytes are masked to 0..127. Every other
                            // message is dropped.
                            if (status >= 0xF8) nativeOnMidiRealTime(status); 
                            else if (cnt >= 3 && status >= 0xB0 && status <= 0xBF) nativeOnMidiCC(msg[off+1] & 0x7F, msg[off+2] & 0x7F); 
                        }
                    });
                }
            }, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the slot of the pending picker request so it survives recreation; onCreate reads
        // it back.
        outState.putInt("pendingFileSlot", pendingFileSlot);
    }

    /**
     * Pauses and resumes the native engine with the activity's visibility; onDestroy stops it
     * fully.
     */
    @Override protected void onPause() { super.onPause(); nativePauseAudioEngine(); }
    @Override protected void onResume() { super.onResume(); nativeResumeAudioEngine(); }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so its result is grantResults[0]. An empty result
        // from a cancelled request is ignored.
        if (requestCode == AUDIO_PERMISSION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initializeAudioEngine();
        }
    }

    /**
     * The only place the engine is started, from onCreate or after the permission is granted.
     */
    private void initializeAudioEngine() { startNativeAudioEngine(); }

    public String getCurrentProjectName() { return currentProjectName; }

    /**
     * The slot is stored before the picker opens because the result arrives later in
     * onActivityResult. Slot 4 is treated as the looper of the active pattern.
     */
    public void openFilePicker(int slotIndex) {
        pendingFileSlot = slotIndex;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*");
        startActivityForResult(intent, FILE_PICKER_REQUEST_CODE);
    }

    /**
     * Suggests the current project name plus ".json". The file is written in the SAVE_REQUEST_CODE
     * branch of onActivityResult.
     */
    public void saveProject() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_TITLE, currentProjectName + ".json");
        startActivityForResult(intent, SAVE_REQUEST_CODE);
    }

    public void loadProject() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        startActivityForResult(intent, LOAD_REQUEST_CODE);
    }

    /**
     * Unlike newProject, this passes true and leaves the project name and the sample and looper
     * URIs as they are.
     */
    public void clearProject() { nativeClearProject(true); }

    /** 新規プロジェクトの初期化: シーケンサデータと参照URIをリセットする */
    public void newProject() {
        // Passes false to the engine, and also resets the Java-side name and every URI slot, so
        // the next save writes empty audio references.
        nativeClearProject(false);
        currentProjectName = "untitled";
        for(int i=0; i<5; i++) sampleUris[i] = "";
        for(int i=0; i<10; i++) looperUris[i] = "";
    }

    /**
     * The timestamp uses the US locale so its digits stay ASCII whatever the device language is,
     * giving a title such as name_yyyyMMdd_HHmm.wav.
     */
    public void exportProject() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/wav");
        String timestamp = new java.text.SimpleDateFormat("yyyyMMdd_HHmm", java.util.Locale.US).format(new java.util.Date());
        intent.putExtra(Intent.EXTRA_TITLE, currentProjectName + "_" + timestamp + ".wav");
        startActivityForResult(intent, EXPORT_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int reqCode, int res, Intent data) {
        super.onActivityResult(reqCode, res, data);
        // A cancelled picker, or one with no data, does nothing. For an export, that also means
        // the MIDI picker is never opened.
        if (res == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri == null) return;
            if (reqCode == FILE_PICKER_REQUEST_CODE) {
                // Only the read grant bit is kept from the result flags. A persistable grant lets
                // a saved project reopen the same URI after a restart. If the provider offers no
                // persistable grant, the SecurityException is ignored and the file is still loaded
                // with the current grant.
                int takeFlags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                try { getContentResolver().takePersistableUriPermission(uri, takeFlags); } catch (SecurityException e) {}
                // For slot 4, the URI is stored under the active pattern's index, which is the
                // same place loadJsonFromUri puts looper URIs.
                if (pendingFileSlot == 4) {
                    int activeP = nativeGetActivePattern();
                    looperUris[activeP] = uri.toString();
                } else {
                    sampleUris[pendingFileSlot] = uri.toString();
                }
                // Reads and parses the file on the main thread, straight after the URI is
                // recorded.
                loadAudioFileToNative(pendingFileSlot, uri);
            } else if (reqCode == SAVE_REQUEST_CODE) {
                // The project takes the file's name only once it is written there.
                if (saveJsonToUri(uri)) updateProjectNameFromUri(uri);
                else Toast.makeText(this, "Failed to save the project", Toast.LENGTH_LONG).show();
            } else if (reqCode == LOAD_REQUEST_CODE) {
                // The project is renamed after the picked file even when loading throws, since
                // loadJsonFromUri only logs its errors.
                loadJsonFromUri(uri);
                updateProjectNameFromUri(uri);
            } else if (reqCode == EXPORT_REQUEST_CODE) {
                // 2段階：WAV書き出し
                exportWavToUri(uri);
                // 2段階：MIDIファイル保存ダイアログ連鎖
                Intent midiIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                // The WAV export is already running on its own thread, so it goes on while the
                // user picks the MIDI file name.
                midiIntent.addCategory(Intent.CATEGORY_OPENABLE);
                midiIntent.setType("audio/midi");
                String timestamp = new java.text.SimpleDateFormat("yyyyMMdd_HHmm", java.util.Locale.US).format(new java.util.Date());
                midiIntent.putExtra(Intent.EXTRA_TITLE, currentProjectName + "_" + timestamp + ".mid");
                startActivityForResult(midiIntent, EXPORT_MIDI_REQUEST_CODE);
            } else if (reqCode == EXPORT_MIDI_REQUEST_CODE) {
                // Writes on a separate background thread, alongside any WAV export still running.
                exportMidiToUri(uri);
            }
        }
    }

    /**
     * For content URIs, the provider's DISPLAY_NAME is used; otherwise the last path segment is.
     * Every ".json" is removed, so "song.json" becomes "song". If neither gives a name, the old
     * name stays.
     */
    private void updateProjectNameFromUri(Uri uri) {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            try (android.database.Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    if (idx != -1) name = cursor.getString(idx);
                }
            } catch (Exception e) { Log.e("MidiFantasma", "Failed to query URI", e); }
        }
        if (name == null) name = uri.getLastPathSegment();
        if (name != null) currentProjectName = name.replace(".json", "");
    }

    /**
     * Builds the whole document in memory before opening the output. A JSON or I/O exception, or a
     * null stream, returns false, and then the caller does not rename the project.
     */
    private boolean saveJsonToUri(Uri uri) {
        try {
            org.json.JSONObject root = new org.json.JSONObject();
            root.put("tuningSystem", nativeGetTuningSystem());
            root.put("baseFrequency", nativeGetBaseFrequency());
            root.put("bpm", nativeGetBpm());
            root.put("totalSongParts", nativeGetTotalSongParts());
            org.json.JSONArray busesArray = new org.json.JSONArray();
            // Three buses, each saved as vol, snd and clip, in the order loadJsonFromUri reads
            // them back.
            for (int b = 0; b < 3; b++) {
                org.json.JSONObject bus = new org.json.JSONObject();
                bus.put("vol", nativeGetBusVolume(b));
                bus.put("snd", nativeGetBusSend(b));
                bus.put("clip", nativeGetBusClip(b));
                busesArray.put(bus);
            }
            root.put("buses", busesArray);
            root.put("globalDelay", nativeGetGlobalDelay());
            root.put("globalReverb", nativeGetGlobalReverb());
            org.json.JSONArray samplesArray = new org.json.JSONArray();
            for (int i = 0; i < 5; i++) samplesArray.put(sampleUris[i]);
            root.put("samples", samplesArray);
            org.json.JSONArray loopersArray = new org.json.JSONArray();
            for (int i = 0; i < 10; i++) loopersArray.put(looperUris[i]);
            root.put("loopers", loopersArray);
            org.json.JSONArray songPartsArray = new org.json.JSONArray();
            // The song array is written at whatever length the engine returns, and loading
            // restores that same length.
            int[] songData = nativeGetSongData();
            for (int y = 0; y < songData.length; y++) songPartsArray.put(songData[y]);
            root.put("songParts", songPartsArray);
            org.json.JSONArray patternsArray = new org.json.JSONArray();
            // Ten patterns, each with seven float arrays keyed by target type, so "tracks" holds
            // seven arrays for each pattern.
            for (int p = 0; p < 10; p++) {
                org.json.JSONObject pObj = new org.json.JSONObject();
                org.json.JSONArray tracksArray = new org.json.JSONArray();
                for (int type = 0; type < 7; type++) {
                    float[] trackData = nativeGetTrackData(p, type);
                    org.json.JSONArray dataArray = new org.json.JSONArray();
                    for (int x = 0; x < trackData.length; x++) dataArray.put(trackData[x]);
                    tracksArray.put(dataArray);
                }
                pObj.put("tracks", tracksArray); patternsArray.put(pObj);
            }
            root.put("patterns", patternsArray);
            try (OutputStream outStream = getContentResolver().openOutputStream(uri)) {
                if (outStream != null) {
                    outStream.write(root.toString().getBytes(StandardCharsets.UTF_8));
                    outStream.flush();
                    // Success is reported only after the bytes are written and flushed.
                    return true;
                }
            }
        } catch (Exception e) { Log.e("MidiFantasma", "Failed to save project JSON", e); }
        return false;
    }

    /**
     * The whole file is parsed before anything is cleared, so a file that is not valid JSON leaves
     * the current project untouched. An exception after the clear, such as a missing key, stops
     * the load with the earlier steps already applied.
     */
    private void loadJsonFromUri(Uri uri) {
        try (InputStream inStream = getContentResolver().openInputStream(uri)) {
            if (inStream != null) {
                java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
                byte[] tempBuffer = new byte[16384];
                int len;
                while ((len = inStream.read(tempBuffer, 0, tempBuffer.length)) != -1) buffer.write(tempBuffer, 0, len);
                String jsonString = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
                org.json.JSONObject root = new org.json.JSONObject(jsonString);
                nativeClearProject(false);
                // The loopers are cleared because a file without a "loopers" array would otherwise
                // keep old looper URIs. All five samples are overwritten below.
                for(int i=0; i<10; i++) looperUris[i] = "";
                nativeSetTuningSystem(root.getInt("tuningSystem"));
                nativeSetAbsoluteBpm((float) root.getDouble("bpm"));
                org.json.JSONArray busesArray = root.getJSONArray("buses");
                for (int b = 0; b < 3; b++) {
                    org.json.JSONObject bus = busesArray.getJSONObject(b);
                    nativeSetBusState(b, (float) bus.getDouble("vol"), (float) bus.getDouble("snd"), bus.getInt("clip"));
                }
                nativeSetGlobalFX((float) root.getDouble("globalDelay"), (float) root.getDouble("globalReverb"));
                org.json.JSONArray songPartsArray = root.getJSONArray("songParts");
                int[] songData = new int[songPartsArray.length()];
                for (int y = 0; y < songData.length; y++) songData[y] = songPartsArray.getInt(y);
                nativeSetSongData(songData);
                // The song part count has no direct setter. Parameter 20 is selected and adjusted
                // by the difference between the saved and current counts: a file with 8 and an
                // engine at 4 passes 4.
                nativeSetActiveParameter(20); 
                nativeAdjustActiveParameter(root.getInt("totalSongParts") - nativeGetTotalSongParts());
                org.json.JSONArray patternsArray = root.getJSONArray("patterns");
                for (int p = 0; p < 10; p++) {
                    org.json.JSONObject pObj = patternsArray.getJSONObject(p);
                    org.json.JSONArray tracksArray = pObj.getJSONArray("tracks");
                    for (int type = 0; type < 7; type++) {
                        org.json.JSONArray dataArray = tracksArray.getJSONArray(type);
                        float[] trackData = new float[dataArray.length()];
                        for (int x = 0; x < trackData.length; x++) trackData[x] = (float) dataArray.getDouble(x);
                        nativeSetTrackData(p, type, trackData);
                    }
                }
                // Loading the loopers switches the active pattern, so the user's pattern is stored
                // here and restored at the end.
                int originalActiveP = nativeGetActivePattern();
                org.json.JSONArray samplesArray = root.getJSONArray("samples");
                for (int i = 0; i < 5; i++) {
                    String uriStr = samplesArray.getString(i);
                    sampleUris[i] = uriStr;
                    // Slot 4 is not loaded as a sample here; the looper code below takes care of
                    // it.
                    if (i != 4 && !uriStr.isEmpty()) loadAudioFileToNative(i, Uri.parse(uriStr));
                }
                if (root.has("loopers")) {
                    org.json.JSONArray loopersArray = root.getJSONArray("loopers");
                    // Both bounds apply, so a shorter "loopers" array loads only the entries it
                    // has, and the rest stay empty.
                    for (int i = 0; i < 10 && i < loopersArray.length(); i++) {
                        String uriStr = loopersArray.getString(i);
                        looperUris[i] = uriStr;
                        if (!uriStr.isEmpty()) {
                            // The active pattern is switched before slot 4 is loaded, the same way
                            // the picker links looper audio to the pattern that is active.
                            nativeSetActivePattern(i); loadAudioFileToNative(4, Uri.parse(uriStr));
                        }
                    }
                } else {
                    // Files with no "loopers" array give their sample slot 4 to whichever pattern
                    // is active now.
                    String legacyUri = sampleUris[4];
                    if (!legacyUri.isEmpty()) {
                        int activeP = nativeGetActivePattern();
                        looperUris[activeP] = legacyUri; loadAudioFileToNative(4, Uri.parse(legacyUri));
                    }
                }
                // Puts back the pattern that was active before the looper loading changed it.
                nativeSetActivePattern(originalActiveP);
            }
        } catch (Exception e) { Log.e("MidiFantasma", "Failed to load project JSON", e); }
    }

    /**
     * Runs off the main thread. The try-with-resources closes the descriptor only after
     * nativeExportWav returns, so the native writer must finish before it returns. The song length
     * is read on the worker thread just before the export.
     */
    private void exportWavToUri(Uri uri) {
        new Thread(new Runnable() {
            @Override public void run() {
                try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w")) {
                    if (pfd != null) {
                        int fd = pfd.getFd();
                        int totalSteps = nativeGetSongTotalSteps();
                        nativeExportWav(fd, totalSteps);
                    }
                } catch (Exception e) { Log.e("MidiFantasma", "Failed to export WAV", e); }
            }
        }).start();
    }

    /**
     * Same pattern as the WAV export: the descriptor number is valid only until the native call
     * returns and the try block closes it.
     */
    private void exportMidiToUri(Uri uri) {
        new Thread(new Runnable() {
            @Override public void run() {
                try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w")) {
                    if (pfd != null) {
                        int fd = pfd.getFd(); nativeExportMidi(fd);
                    }
                } catch (Exception e) { Log.e("MidiFantasma", "Failed to export MIDI", e); }
            }
        }).start();
    }

    /**
     * Reads the whole file into memory in 16 KiB chunks on the calling thread, then hands the
     * bytes to the native WAV parser. Failures are only logged; nothing is shown to the user. The
     * log uses a 1-based slot number, so slot 0 shows as SA1.
     */
    private void loadAudioFileToNative(final int slotIndex, final Uri uri) {
        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            if (inputStream != null) {
                java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
                byte[] tempBuffer = new byte[16384];
                int len;
                while ((len = inputStream.read(tempBuffer, 0, tempBuffer.length)) != -1) buffer.write(tempBuffer, 0, len);
                buffer.flush();
                byte[] wavData = buffer.toByteArray();
                boolean success = nativeLoadSampleData(slotIndex, wavData);
                if (success) Log.d("MidiFantasma", "Successfully loaded WAV into SA" + (slotIndex + 1));
                else Log.e("MidiFantasma", "Failed to parse WAV data in Native Engine.");
            }
        } catch (Exception e) { Log.e("MidiFantasma", "Exception loading audio file", e); }
    }

    /**
     * postInvalidate can be called from any thread, unlike invalidate.
     */
    private void forceUIRedraw() { if (matrixView != null) matrixView.postInvalidate(); }
    
    @Override 
    protected void onDestroy() { 
        // The engine is stopped before the MIDI devices are released.
        stopNativeAudioEngine(); 
        // The device callback is unregistered, and every MIDI device this activity opened is
        // closed, the chosen output device once the native side has let go of it.
        MidiManager mm = (MidiManager) getSystemService(Context.MIDI_SERVICE);
        if (mm != null && midiDeviceCallback != null) mm.unregisterDeviceCallback(midiDeviceCallback);
        nativeSetMidiDevice(null);
        // Adding the chosen output device lets it close in the same loop. The copy-on-write list
        // lets open callbacks still add devices while this loop goes through a snapshot.
        if (activeMidiDevice != null) openedMidiDevices.add(activeMidiDevice);
        for (MidiDevice d : openedMidiDevices) {
            try { d.close(); } catch (java.io.IOException e) { Log.e("MidiFantasma", "Failed to close MIDI device", e); }
        }
        super.onDestroy(); 
    }

    /**
     * Back is consumed so it never leaves the activity. Center, space, delete and menu are
     * consumed without reaching the engine. The gamepad range runs from BUTTON_A to BUTTON_SELECT,
     * which also covers the shoulder, thumb and start buttons, plus the four d-pad directions.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK) return true; 
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_MENU) return true; 
        if ((keyCode >= KeyEvent.KEYCODE_BUTTON_A && keyCode <= KeyEvent.KEYCODE_BUTTON_SELECT) || (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT)) {
            // Auto-repeats are ignored, so holding a button sends one press and one release. Every
            // event in the range still forces a redraw.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                nativeOnGamepadButton(keyCode, true);
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                nativeOnGamepadButton(keyCode, false);
            }
            forceUIRedraw(); 
            return true; 
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        int source = event.getSource();
        // Only move events from joystick, gamepad or d-pad sources are handled. Each one sends all
        // ten axes, using the MotionEvent axis constant as the code; an axis the device lacks
        // reads as 0.
        if (((source & InputDevice.SOURCE_JOYSTICK) != 0 || (source & InputDevice.SOURCE_GAMEPAD) != 0 || (source & InputDevice.SOURCE_DPAD) != 0) && event.getAction() == MotionEvent.ACTION_MOVE) {
            nativeOnGamepadAxis(MotionEvent.AXIS_X, event.getAxisValue(MotionEvent.AXIS_X));
            nativeOnGamepadAxis(MotionEvent.AXIS_Y, event.getAxisValue(MotionEvent.AXIS_Y));
            nativeOnGamepadAxis(MotionEvent.AXIS_Z, event.getAxisValue(MotionEvent.AXIS_Z));
            nativeOnGamepadAxis(MotionEvent.AXIS_RZ, event.getAxisValue(MotionEvent.AXIS_RZ));
            nativeOnGamepadAxis(MotionEvent.AXIS_HAT_X, event.getAxisValue(MotionEvent.AXIS_HAT_X));
            nativeOnGamepadAxis(MotionEvent.AXIS_HAT_Y, event.getAxisValue(MotionEvent.AXIS_HAT_Y));
            nativeOnGamepadAxis(MotionEvent.AXIS_LTRIGGER, event.getAxisValue(MotionEvent.AXIS_LTRIGGER));
            nativeOnGamepadAxis(MotionEvent.AXIS_RTRIGGER, event.getAxisValue(MotionEvent.AXIS_RTRIGGER));
            nativeOnGamepadAxis(MotionEvent.AXIS_BRAKE, event.getAxisValue(MotionEvent.AXIS_BRAKE));
            nativeOnGamepadAxis(MotionEvent.AXIS_GAS, event.getAxisValue(MotionEvent.AXIS_GAS));
            // The screen is redrawn after each batch of axis values, and the event is consumed.
            forceUIRedraw(); return true;
        }
        return super.onGenericMotionEvent(event);
    }
}
