/*
 * Shows a web page in a WebView and lets that page print receipts on a Bluetooth printer. Ten
 * seconds after creation, unless the preferences screen opened by a touch is still open, it
 * connects to the printer whose MAC is saved in shared preferences, loads the saved server page,
 * and starts two repeating main-thread tasks: a printer keep-alive that also reconnects, and a
 * page reload. The page calls printTicket on the androidprinter bridge with a JSON array of text
 * blocks. Each block becomes printer command bytes written through BluetoothService, and the
 * result goes back by running the JavaScript function the page registered through onReceive or
 * onError. cmdBuf is shared by the keep-alive and ticket printing, and its lock keeps their writes
 * from interleaving.
 */
package com.cylaza.qathomePrinter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.cylaza.btsdk.BluetoothService;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private static final String TAG = "DebugAnto";

    View thisView;

    WebView objWebView;
    Handler periodicHandler;
    Handler delayedHandler;
    SharedPreferences preferences;

    /**
     * Used when no serveraddress preference has been saved.
     */
    String serverAddressDefault = "http://webprint.example/p/page1";
    String serverAddress=" "; //it is set from the preferences in launchWebView

    /**
     * Names of JavaScript functions registered by the page; sendOnReceive and sendOnError call
     * them by name.
     */
    String onReceiveCallback;
    String onErrorCallback;

    BluetoothService mService = null;
    BluetoothDevice btPrinter = null;

    String printerAddressDefault = "00:11:22:33:44:55";
    String printerAddress=" "; //it is set from the preferences in launchPrinter
    /**
     * Reused for every three-byte printer command and also the lock object that serialises the
     * keep-alive against a whole ticket, so the field must keep pointing at the same array.
     */
    byte[] cmdBuf = new byte[3]; //printer
    byte[] outBuf =  new byte[128]; //printer

    /**
     * Set while the preferences screen is open; delayedTask postpones startup until
     * onActivityResult clears it.
     */
    boolean isEditingPref = false;

    /**
     * Startup task, first run ten seconds after onCreate. While preferences are open it re-posts
     * itself every 6 seconds on periodicHandler, so onDestroy's removeCallbacksAndMessages cancels
     * that too. Otherwise it runs once: launchPrinter must come first because periodicTask reads
     * mService, and launchWebView must create objWebView before periodicTask2 reloads it.
     */
    private Runnable delayedTask = new Runnable(){
        @Override
        public void run() {
            if (isEditingPref == true){
                periodicHandler.postDelayed(delayedTask, 6000); // this will be executed once again after 6 seconds
            }else {
                launchPrinter();
                launchWebView();
                periodicHandler.post(periodicTask); // this will be executed every 10 seconds
                periodicHandler.post(periodicTask2);
            }
        }
    };

    /**
     * Reloads the page every 31 seconds; the first run is queued right after the page starts
     * loading.
     */
    private Runnable periodicTask2 = new Runnable(){
        @Override
        public void run() {
            objWebView.reload();
            periodicHandler.postDelayed(periodicTask2, 31000); // this will be executed once again after 31 seconds
        }
    };

/**
 * Keep-alive and reconnect loop on the main thread. When connected it writes the same three bytes
 * printBlock sends for center alignment. Otherwise it shows a toast and starts a new connection
 * unless one is already in progress, so connect attempts do not pile up.
 */
private Runnable periodicTask = new Runnable(){
        @Override
        public void run() {
            if (mService.getState() == BluetoothService.STATE_CONNECTED) {
                synchronized (cmdBuf) { // not in the middle of a ticket, which prints on the bridge thread
                    cmdBuf[0]=0x1B;
                    cmdBuf[1]=0x61;
                    cmdBuf[2]=0x31;
                    mService.write(cmdBuf);
                }

            }else{
                Toast.makeText(getApplicationContext(), "Printer: not connected", Toast.LENGTH_LONG).show();
                if(mService.getState() != BluetoothService.STATE_CONNECTING){
                    mService.connect(btPrinter);
                }
            }

            // Rescheduled in both branches, so the loop runs until onDestroy clears
            // periodicHandler.
            periodicHandler.postDelayed(periodicTask, 10000); // this will be executed once again after 10 seconds
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The listener goes on the root view so a touch anywhere on the start screen opens the
        // preferences.
        thisView = findViewById(android.R.id.content).getRootView();
        periodicHandler=new Handler();
        delayedHandler=new Handler();
        Log.i(TAG, "onCreate");

        thisView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acting only on ACTION_UP opens one preferences screen per tap instead of one per
                // touch event; returning true consumes every event.
                if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                    Toast.makeText(getApplicationContext(), "Loading Preferences", Toast.LENGTH_LONG).show();
                    isEditingPref = true;
                    Intent intent = new Intent(MainActivity.this.getApplicationContext(), Preferenze.class);
                    // Request code 1234 is matched in onActivityResult.
                    startActivityForResult(intent,1234);
                }
                return true;

            }
        });

        delayedHandler.postDelayed(delayedTask, 10000); // this will be executed after 10 seconds
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code clears the flag, so leaving the preferences without saving also lets
        // startup continue. Saved values are read only in launchPrinter and launchWebView, which
        // delayedTask runs once.
        if (requestCode == 1234) {
            Toast.makeText(getApplicationContext(), "Updating Preferences", Toast.LENGTH_LONG).show();
            isEditingPref=false;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the startup task and every periodic callback keeps them from using mService or
        // objWebView after the service is stopped.
        delayedHandler.removeCallbacks(delayedTask);
        periodicHandler.removeCallbacksAndMessages(null);
        if (mService != null) {
            mService.stop();
        }
        mService = null;
    }
    /**
     * Reads the printer MAC, creates the service with mHandler for status messages, and starts
     * connecting only when the adapter is available and a device was found for that MAC; later
     * attempts are left to periodicTask.
     */
    private void launchPrinter() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        printerAddress = preferences.getString("printeraddress", printerAddressDefault);
        mService = new BluetoothService(this, mHandler);
        if (mService.isAvailable()) {
            btPrinter = mService.getDevByMac(printerAddress);
            if(btPrinter != null) mService.connect(btPrinter);
        }else{
            Toast.makeText(getApplicationContext(), "Printer: not connected", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Replaces the start layout with a new WebView on the saved server page; JavaScript must be
     * enabled for the page to reach the bridge object.
     */
    private void launchWebView() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        serverAddress = preferences.getString("serveraddress", serverAddressDefault);
        Toast.makeText(getApplicationContext(), "Loading WebView", Toast.LENGTH_LONG).show();
        objWebView = new WebView(this);
        objWebView.getSettings().setJavaScriptEnabled(true);
        WebPrintTrader androidprinter = new WebPrintTrader(this);
        objWebView.addJavascriptInterface(androidprinter, "androidprinter"); //the interface is exposed to Javascript as androidprinter
        objWebView.loadUrl(serverAddress);
        setContentView(objWebView);
    }



    /* The purpose of this class is to create a Javascript interface so as to be able to call Javascript functions from Java
     * and to call Java functions from Javascript.
     */
    class WebPrintTrader {
        Context mContext;
        int flag = 0;

        WebPrintTrader(Context c) {
            mContext = c;
            flag = 1;
        }

        /*
         * Prepare Ticket and send it to Printer
         */
        @JavascriptInterface
        public void printTicket(String ticketdata) {
            // Blocks print in array order and only the last one gets the paper cut; with three
            // blocks, i = 0 and 1 pass false and i = 2 passes true. The first block that fails
            // ends the ticket, and since printBlock has already sent its error callback, only a
            // toast follows. A string that is not a JSON array reports status 1.
            try {
                JSONArray jsonTicket = new JSONArray(ticketdata);
                // An empty array skips the loop and reports status 0 without writing anything.
                int numBlocks = jsonTicket.length();
                synchronized (cmdBuf) { // the keep-alive waits for the whole ticket
                    for (int i = 0; i < numBlocks; i++) {
                        JSONObject jsonBlock = jsonTicket.getJSONObject(i);
                        int blockResult;
                        if (i == (numBlocks - 1))
                            blockResult = printBlock(jsonBlock, true);
                        else
                            blockResult = printBlock(jsonBlock, false);
                        if (blockResult > 0){
                            Toast.makeText(mContext, "sendOnError", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
                // Status 0 is reached only when every block returned 0.
                Log.i(TAG, "{\"Status\": \"0\", \"ResponseText\": \"Ticket printed\"}");
                sendOnReceive("{\"Status\": \"0\", \"ResponseText\": \"Ticket printed\"}");
            }
            catch(Exception e){
                Log.i(TAG, "{\"Status\": \"1\", \"ResponseText\": \"Error in the JSON array\"}");
                sendOnError("{\"Status\": \"1\", \"ResponseText\": \"Error in the JSON array\"}");
                Toast.makeText(mContext, "sendOnError", Toast.LENGTH_LONG).show();
            }

        }

        /*
        * Return 0 to blockResult if the block was printed with success
        * Return 2 to blockResult if there was an error in the JSON block
        * Return 3 to blockResult if there was an error in the Bluetooth Connection before printing
        * Return 4 to blockResult if there was an error in the Bluetooth Connection after printing
        */
        private int printBlock(JSONObject block, boolean cutPaper) {

            // Written only after the last block of a ticket.
            byte[] cutBuf = new byte[4]; 
            int blockResult = 0;
            String blockAlign;
            int blockSize;
            String blockBold;
            String blockText;
            // All four keys are parsed before anything is written, so a malformed block sends no
            // bytes and returns 2.
            try { //block parsing
                blockAlign = block.getString("align");
                blockSize = block.getInt("size");
                blockBold = block.getString("bold");
                blockText = block.getString("text");
            }
            catch(Exception e){
                Log.i(TAG, "{\"Status\": \"2\", \"ResponseText\": \"Error in the JSON block\"}");
                sendOnError("{\"Status\": \"2\", \"ResponseText\": \"Error in the JSON block\"}");
                return 2;
            }

            // The connection is checked once before the block. An align value other than center,
            // right or left sends no alignment command, leaving the previous setting in force.
            if (mService.getState() == BluetoothService.STATE_CONNECTED) {

                // << set alignment >>
                if ("center".equals(blockAlign)) {
                    cmdBuf[0] = 0x1B;
                    cmdBuf[1] = 0x61;
                    cmdBuf[2] = 0x31;
                    mService.write(cmdBuf);
                }
                if ("right".equals(blockAlign)) {
                    cmdBuf[0] = 0x1B;
                    cmdBuf[1] = 0x61;
                    cmdBuf[2] = 0x32;
                    mService.write(cmdBuf);
                }
                if ("left".equals(blockAlign)) {
                    cmdBuf[0] = 0x1B;
                    cmdBuf[1] = 0x61;
                    cmdBuf[2] = 0x30;
                    mService.write(cmdBuf);
                }

                // << set bold? >>
                if ("true".equals(blockBold)) {
                    // Both branches add 1 to the mode byte: bold sends 9 (8 + 1) and plain sends
                    // 1.
                    cmdBuf[0] = 0x1B;
                    cmdBuf[1] = 0x21;
                    cmdBuf[2] = 8 + 1 ; // 8 = emphasized = BOLD
                    mService.write(cmdBuf);
                } else {
                    cmdBuf[0] = 0x1B;
                    cmdBuf[1] = 0x21;
                    cmdBuf[2] = 0 + 1 ;
                    mService.write(cmdBuf);
                }

                // << set size? >>
                cmdBuf[0] = 0x1D;
                cmdBuf[1] = 0x21;

                // Each size n from 1 to 7 puts n in both the low and high nibble; for example size
                // 3 gives 0x03 + 0x30 = 0x33. Size 0 and any other value send 0x00.
                if (blockSize == 0) {
                    cmdBuf[2] = 0x00; // normal size text
                } else if (blockSize == 1) {
                    cmdBuf[2] = 0x01 + 0x10; // width and height x 2
                } else if (blockSize == 2) {
                    cmdBuf[2] = 0x02 + 0x20; // width and height x 3
                } else if (blockSize == 3) {
                    cmdBuf[2] = 0x03 + 0x30; // width and height x 4
                } else if (blockSize == 4) {
                    cmdBuf[2] = 0x04 + 0x40; // width and height x 5
                } else if (blockSize == 5) {
                    cmdBuf[2] = 0x05 + 0x50; // width and height x 6
                } else if (blockSize == 6) {
                    cmdBuf[2] = 0x06 + 0x60; // width and height x 7
                } else if (blockSize == 7) {
                    cmdBuf[2] = 0x07 + 0x70; // width and height x 8
                } else {
                    cmdBuf[2] = 0x00; // any other size: normal size text
                }

                mService.write(cmdBuf);

                // << set your receipt text here >>
                outBuf = blockText.getBytes();
                // The text is converted with the platform default charset and written unchanged;
                // no separator is added after it.
                mService.write(outBuf);

                // check to see whether the paper should be cut
                if(cutPaper)
                {
                    cutBuf[0] = 0x0A;
                    cutBuf[1] = 0x1D;
                    cutBuf[2] = 0x56;
                    cutBuf[3] = 0x01;
                    mService.write(cutBuf);
                    Log.i(TAG, "cutPaper");
                }

                // Checking the state again after the writes turns a connection lost during the
                // block into status 4.
                if (mService.getState() == BluetoothService.STATE_CONNECTED) blockResult = 0;
                else {
                    blockResult = 4;
                    Log.i(TAG, "{\"Status\": \"4\", \"ResponseText\": \"Error in BT connection after printing block\"}");
                    sendOnError("{\"Status\": \"4\", \"ResponseText\": \"Error in BT connection after printing block\"}");
                }

                if(blockResult == 0) Log.i(TAG, "Stampa completata con successo :)");

            } else {
                blockResult = 3;
                Log.i(TAG, "{\"Status\": \"3\", \"ResponseText\": \"Error in BT connection before printing block\"}");
                sendOnError("{\"Status\": \"3\", \"ResponseText\": \"Error in BT connection before printing block\"}");
            }

            return blockResult;
        }

        @JavascriptInterface
        public void onError(String callback) {
            // Stores the name of the page function to call on failure; the page must register it
            // before printing for errors to reach it.
            onErrorCallback = callback;
        }

        @JavascriptInterface
        public void onReceive(String callback) {
            onReceiveCallback = callback;
        }

        public void sendOnError(String response) {
         Log.i(TAG, "sendOnError");
            // The response goes inside single quotes in a javascript: URL; the fixed responses
            // contain only double quotes, so the quoting holds.
            final String js = "javascript: " + onErrorCallback + "('" + response + "');";
            // WebView must be used on the UI thread, while this runs on the bridge thread during
            // printTicket.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    objWebView.loadUrl(js);
                }
            });
        }

        public void sendOnReceive(String response) {
            Log.i(TAG, "sendOnReceive");
            // Same call pattern as sendOnError, using the success callback.
            final String js = "javascript: " + onReceiveCallback + "('" + response + "');";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    objWebView.loadUrl(js);
                }
            });
        }
    }

    // The Handler that gets information back from the BluetoothService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Created on the main thread while the activity is built, so messages from
            // BluetoothService arrive on the UI thread, where toasts can be shown. Among state
            // changes, only the connected state gets a toast.
            switch (msg.what) {
                case BluetoothService.MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        case BluetoothService.STATE_CONNECTED:
                            Toast.makeText(getApplicationContext(), "Printer: connected", Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
                case BluetoothService.MESSAGE_CONNECTION_LOST:
                    Toast.makeText(getApplicationContext(), "Printer: connection lost", Toast.LENGTH_SHORT).show();
                    break;
                case BluetoothService.MESSAGE_UNABLE_CONNECT:
                    Toast.makeText(getApplicationContext(), "Printer: unable to connect", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

}
