/*
 * Keeps one RFCOMM link to a printer and reports on it through the Handler. connect() marks the
 * service connecting and opens the socket on its own thread. write() sends bytes only in the
 * connected state. A failure in either goes through fail(), which closes the socket, returns to
 * STATE_NONE and then posts the failure message. The state, socket and stream are shared with that
 * thread and are changed under the instance lock.
 */
package com.cylaza.btsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/* The connection to a Bluetooth ESC/POS printer over the serial port profile.
 * State changes and failures are sent to the Handler given to the constructor.
 */
public class BluetoothService {

    public static final int STATE_NONE = 0;       // idle
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public static final int MESSAGE_STATE_CHANGE = 1;    // the new state is in arg1
    public static final int MESSAGE_CONNECTION_LOST = 5;
    public static final int MESSAGE_UNABLE_CONNECT = 6;

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private BluetoothSocket mSocket;
    private OutputStream mOutStream;
    private int mState = STATE_NONE;

    public BluetoothService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    public boolean isAvailable() {
        return mAdapter != null;
    }

    public BluetoothDevice getDevByMac(String mac) {
        // checkBluetoothAddress accepts only the colon-separated upper-case form, e.g.
        // 00:11:22:33:44:55; anything else returns null instead of reaching getRemoteDevice, and
        // the adapter must exist (see isAvailable).
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) return null;
        return mAdapter.getRemoteDevice(mac);
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /* Connects off the main thread; on any failure, a null device too, MESSAGE_UNABLE_CONNECT is sent */
    public synchronized void connect(final BluetoothDevice device) {
        setState(STATE_CONNECTING);
        new Thread() {
            @Override
            public void run() {
                try {
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // Stored before the blocking connect() so that stop() can close this socket
                    // and abort a connect that is still waiting.
                    synchronized (BluetoothService.this) {
                        mSocket = socket;
                    }
                    socket.connect();
                    synchronized (BluetoothService.this) {
                        mOutStream = socket.getOutputStream();
                        // Stream and state are set in one locked block, so write() never sees
                        // STATE_CONNECTED with a null stream.
                        setState(STATE_CONNECTED);
                    }
                } catch (Exception e) {
                    // Catching Exception rather than only IOException is what turns a null device
                    // into this message.
                    fail(MESSAGE_UNABLE_CONNECT);
                }
            }
        }.start();
    }

    /* Writes to the printer while connected; a failed write leaves the service idle before it returns */
    public void write(byte[] out) {
        OutputStream stream;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            // The stream is copied under the lock and written outside it, so a slow write does not
            // hold up getState(), stop() or connect().
            stream = mOutStream;
        }
        try {
            stream.write(out);
            stream.flush();
        } catch (IOException e) {
            fail(MESSAGE_CONNECTION_LOST);
        }
    }

    public synchronized void stop() {
        closeSocket();
        setState(STATE_NONE);
    }

    private synchronized void fail(int message) {
        // Going idle first means the handler receives the STATE_NONE change before the failure
        // message.
        stop();
        mHandler.sendEmptyMessage(message);
    }

    private void closeSocket() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        mSocket = null;
        mOutStream = null;
    }
}
