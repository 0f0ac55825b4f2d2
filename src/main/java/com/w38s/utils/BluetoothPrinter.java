package com.w38s.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * A Bluetooth thermal printer reached over RFCOMM with the serial port profile. It lists the
 * paired devices, connects to one in the background and keeps the socket and its streams, which
 * take the receipt's ESC/POS bytes.
 */
public class BluetoothPrinter {
    /** Serial port profile, spoken by Bluetooth thermal printers. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter;
    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();
    private PrinterListener listener;
    private BluetoothSocket socket;
    private BluetoothSocket pendingSocket;
    private int connectAttempt;
    private OutputStream outputStream;
    private InputStream inputStream;

    public interface PrinterListener {
        /** Bluetooth is off; the host asks the user to turn it on. */
        void onEnableRequired();

        /** Bluetooth is on and the paired devices are in getDevices(). */
        void onAdapterReady(BluetoothAdapter adapter);

        /** Called on the connecting thread. */
        void onConnectFailed(BluetoothDevice device, IOException e);

        /** Called on the connecting thread. */
        void onConnected(BluetoothSocket socket);

        /** The device has no Bluetooth. */
        void onUnsupported();

        /** Called on the caller's thread before the background connect starts. */
        void onConnecting();
    }

    /**
     * ESC/POS command bytes.
     */
    public static class EscPosCodes {
        /** ESC @: initialise the printer, clearing every style. */
        public static final byte[] INIT = {0x1B, 0x40};
        /** ESC a 0: left justification. */
        public static final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};
        /** ESC a 1: centred. */
        public static final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};
        /** ESC d 1: print the buffer and feed one line. */
        public static final byte[] LINE_FEED = {0x1B, 0x64, 0x01};
        /** ESC d 4: print the buffer and feed four lines, past the tear bar. */
        public static final byte[] FEED_PAPER = {0x1B, 0x64, 0x04};
        /** ESC M 0: character font A. */
        public static final byte[] FONT_NORMAL = {0x1B, 0x4D, 0x00};
        /** ESC M 1: the smaller character font B. */
        public static final byte[] FONT_SMALL = {0x1B, 0x4D, 0x01};
        /** GS ! 0x11: double width and double height characters. */
        public static final byte[] SIZE_DOUBLE = {0x1D, 0x21, 0x11};
        /** GS ! 0: normal character size. */
        public static final byte[] SIZE_NORMAL = {0x1D, 0x21, 0x00};
        /** ESC E 1: emphasized (bold) on. */
        public static final byte[] EMPHASIS = {0x1B, 0x45, 0x01};
        /** ESC ! 0x38: print mode emphasized, double height and double width. */
        public static final byte[] TITLE_STYLE = {0x1B, 0x21, 0x38};
        /** ESC ! 0, ESC E 0, GS ! 0: font A, not emphasized, normal size. */
        public static final byte[] STYLE_RESET = {0x1B, 0x21, 0x00, 0x1B, 0x45, 0x00, 0x1D, 0x21, 0x00};
        /** ESC ! 0x30: print mode double height and double width. */
        public static final byte[] TEXT_LARGE = {0x1B, 0x21, 0x30};
        /** ESC ! 1: print mode font B. */
        public static final byte[] TEXT_SMALL = {0x1B, 0x21, 0x01};
        /** ESC ! 0: print mode font A, normal size, not emphasized. */
        public static final byte[] TEXT_NORMAL = {0x1B, 0x21, 0x00};
        /** ESC ! 8: print mode emphasized. */
        public static final byte[] TEXT_BOLD = {0x1B, 0x21, 0x08};
    }

    public BluetoothPrinter() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void setListener(PrinterListener listener) {
        this.listener = listener;
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    /**
     * The paired devices found by discover(); devices found by a scan are added to this same list.
     */
    public ArrayList<BluetoothDevice> getDevices() {
        return devices;
    }

    /**
     * Reports a missing or switched-off adapter, otherwise loads the paired devices and reports
     * that the adapter is ready.
     */
    public void discover() {
        if (adapter == null) {
            if (listener != null) {
                listener.onUnsupported();
            }
            return;
        }
        if (!adapter.isEnabled()) {
            if (listener != null) {
                listener.onEnableRequired();
            }
            return;
        }
        devices.clear();
        devices.addAll(adapter.getBondedDevices());
        if (listener != null) {
            listener.onAdapterReady(adapter);
        }
    }

    /**
     * Closes the current connection and opens an RFCOMM socket to the device on a background
     * thread. A later connect() or release() makes an earlier attempt drop its socket unreported.
     */
    public void connect(final BluetoothDevice device) {
        if (listener != null) {
            listener.onConnecting();
        }
        final int attempt;
        synchronized (this) {
            disconnect();
            closePendingSocket();
            attempt = ++connectAttempt;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket newSocket = null;
                try {
                    newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    synchronized (BluetoothPrinter.this) {
                        if (attempt != connectAttempt) {
                            newSocket.close();
                            return;
                        }
                        pendingSocket = newSocket;
                    }
                    newSocket.connect();
                    PrinterListener l;
                    synchronized (BluetoothPrinter.this) {
                        if (attempt != connectAttempt) {
                            newSocket.close();
                            return;
                        }
                        pendingSocket = null;
                        socket = newSocket;
                        outputStream = newSocket.getOutputStream();
                        inputStream = newSocket.getInputStream();
                        l = listener;
                    }
                    if (l != null) {
                        l.onConnected(newSocket);
                    }
                } catch (IOException e) {
                    PrinterListener l;
                    synchronized (BluetoothPrinter.this) {
                        if (pendingSocket == newSocket) {
                            pendingSocket = null;
                        }
                        l = attempt == connectAttempt ? listener : null;
                    }
                    if (newSocket != null) {
                        try {
                            newSocket.close();
                        } catch (IOException ignored) {
                            // already closed
                        }
                    }
                    if (l != null) {
                        l.onConnectFailed(device, e);
                    }
                }
            }
        }).start();
    }

    /**
     * Closes the current connection: output, then input, then the socket.
     */
    public synchronized void disconnect() {
        closeOutputStream();
        closeInputStream();
        closeSocket();
    }

    /**
     * Stops a connect still in progress and drops the listener and device list, so no callback
     * reaches a closed screen.
     */
    public synchronized void release() {
        connectAttempt++;
        closePendingSocket();
        listener = null;
        devices.clear();
    }

    private synchronized void closePendingSocket() {
        if (pendingSocket != null) {
            try {
                pendingSocket.close();
            } catch (IOException ignored) {
                // already closed
            }
            pendingSocket = null;
        }
    }

    public synchronized void closeOutputStream() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ignored) {
                // already closed
            }
            outputStream = null;
        }
    }

    public synchronized void closeInputStream() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ignored) {
                // already closed
            }
            inputStream = null;
        }
    }

    public synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
            socket = null;
        }
    }
}
