package com.privilia.midifantasma.stubs;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the Android MIDI service, which Robolectric does not publish. It lists one device,
 * {@link #NAME}, with one input and one output port, opens it for the app as Android would, and
 * {@link #send} writes MIDI bytes from the device's output port into the app: one message a
 * packet (type byte, data, 8-byte timestamp) through a pipe. It counts the device listeners
 * and the opened devices that the app has not let go of. The pipe is a named one (mkfifo):
 * under Robolectric, ParcelFileDescriptor.createPipe gives a temporary file, whose reader stops at
 * its end.
 */
public final class StandInMidiService extends IMidiManager.Stub {
    public static final String NAME = "Stand-in MIDI Device";
    private static final int PACKET_TYPE_DATA = 1;

    private final MidiDeviceInfo info;
    private final IMidiDeviceServer server = new DeviceServer();
    private RandomAccessFile portEnd;  // kept open: the app's output port reads this end
    private FileOutputStream deviceEnd;
    private boolean plugged = true;
    private final Set<IMidiDeviceListener> listeners = ConcurrentHashMap.newKeySet();
    private final Set<IBinder> openDevices = ConcurrentHashMap.newKeySet();

    private StandInMidiService() {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, NAME);
        info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_VIRTUAL, 1, 1, 1, new String[] {"in"}, new String[] {"out"},
                properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
    }

    /** Publishes the stand-in as Context.MIDI_SERVICE; call it before the activity starts. */
    public static StandInMidiService register() {
        StandInMidiService service = new StandInMidiService();
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, service);
        return service;
    }

    /** How many device listeners the app has registered and not unregistered. */
    public int listeners() { return listeners.size(); }

    /** How many times the app has opened the device and not closed it. */
    public int openDevices() { return openDevices.size(); }

    /** Takes the device away: the service then lists none. */
    public void unplug() { plugged = false; }

    /** Sends one MIDI message from the device's output port, once the app has opened it. */
    public void send(byte... message) throws IOException, InterruptedException {
        if (deviceEnd == null) throw new IOException("the output port is not open");
        byte[] packet = new byte[message.length + 9];
        packet[0] = PACKET_TYPE_DATA;
        System.arraycopy(message, 0, packet, 1, message.length);
        long now = System.nanoTime();
        for (int i = 0; i < 8; i++) packet[packet.length - 1 - i] = (byte) (now >>> (8 * i));
        deviceEnd.write(packet);
        // A pipe has no packet bounds: the next message waits until the port has read this one.
        FileInputStream unread = new FileInputStream(portEnd.getFD());
        for (int i = 0; i < 200 && unread.available() > 0; i++) Thread.sleep(1);
    }

    @Override public MidiDeviceInfo[] getDevices() { return plugged ? new MidiDeviceInfo[] {info} : new MidiDeviceInfo[0]; }

    @Override public MidiDeviceInfo[] getDevicesForTransport(int transport) {
        return transport == MidiManager.TRANSPORT_MIDI_BYTE_STREAM ? getDevices() : new MidiDeviceInfo[0];
    }

    @Override public void registerListener(IBinder token, IMidiDeviceListener listener) { listeners.add(listener); }
    @Override public void unregisterListener(IBinder token, IMidiDeviceListener listener) { listeners.remove(listener); }

    @Override public void openDevice(IBinder token, MidiDeviceInfo device, IMidiDeviceOpenCallback callback)
            throws android.os.RemoteException {
        IBinder deviceToken = new Binder();
        boolean known = device.getId() == info.getId();
        if (known) openDevices.add(deviceToken);
        callback.onDeviceOpened(known ? server : null, deviceToken);
    }

    @Override public void openBluetoothDevice(IBinder token, BluetoothDevice device, IMidiDeviceOpenCallback callback)
            throws android.os.RemoteException {
        callback.onDeviceOpened(null, null);
    }

    @Override public void closeDevice(IBinder clientToken, IBinder deviceToken) { openDevices.remove(deviceToken); }
    @Override public MidiDeviceInfo registerDeviceServer(IMidiDeviceServer server, int inputs, int outputs,
            String[] inputNames, String[] outputNames, Bundle properties, int type, int protocol) { return null; }
    @Override public void unregisterDeviceServer(IMidiDeviceServer server) {}
    @Override public MidiDeviceInfo getServiceDeviceInfo(String packageName, String className) { return null; }
    @Override public MidiDeviceStatus getDeviceStatus(MidiDeviceInfo device) { return new MidiDeviceStatus(device); }
    @Override public void setDeviceStatus(IMidiDeviceServer server, MidiDeviceStatus status) {}
    @Override public void updateTotalBytes(IMidiDeviceServer server, int inputBytes, int outputBytes) {}

    private final class DeviceServer extends IMidiDeviceServer.Stub {
        @Override public FileDescriptor openInputPort(IBinder token, int port) { return null; }

        @Override public FileDescriptor openOutputPort(IBinder token, int port) {
            if (port != 0) return null;
            try {
                File fifo = new File(Files.createTempDirectory("midi").toFile(), "output-port");
                if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) return null;
                portEnd = new RandomAccessFile(fifo, "rw");  // read-write: opening does not block
                deviceEnd = new FileOutputStream(fifo);
                return portEnd.getFD();
            } catch (IOException | InterruptedException e) {
                return null;
            }
        }

        @Override public void closePort(IBinder token) {}
        @Override public void closeDevice() {}
        @Override public int connectPorts(IBinder token, FileDescriptor fd, int outputPort) { return 0; }
        @Override public MidiDeviceInfo getDeviceInfo() { return info; }
        @Override public void setDeviceInfo(MidiDeviceInfo deviceInfo) {}
    }
}
