/*
 * Drives MainActivity under Robolectric through the splash, the preferences screen, the WebView
 * with its androidprinter bridge, and the Bluetooth printer. Each test advances the main looper's
 * clock with idle(), which also waits out the thread that BluetoothService.connect() starts. It
 * then checks toasts, loaded URLs, or the bytes written to the printer, read back by printed()
 * from the shadow socket's output sink. Closing that sink makes later writes fail, which stands
 * for a lost connection.
 */
package com.cylaza.qathomePrinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cylaza.btsdk.BluetoothService;

import java.io.PipedInputStream;
import java.time.Duration;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The two lines differ in align, size and bold, so the expected bytes in
     * printsATicketAndAnswersOnReceive show how each value is encoded; bold is a string, not a
     * JSON boolean.
     */
    private static final String TICKET = "[{\"align\":\"center\",\"size\":1,\"bold\":\"true\",\"text\":\"A\"},"
            + "{\"align\":\"left\",\"size\":0,\"bold\":\"false\",\"text\":\"B\"}]";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Advancing the clock runs timed tasks, but connect() works on its own thread, so this polls
     * until the service leaves STATE_CONNECTING and then idles again to deliver what that thread
     * posted.
     */
    private void idle(int seconds) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        while (activity.mService != null && activity.mService.getState() == BluetoothService.STATE_CONNECTING) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity.WebPrintTrader bridge() {
        return (MainActivity.WebPrintTrader) shadowOf(activity.objWebView).getJavascriptInterface("androidprinter");
    }

    private String lastUrl() {
        return shadowOf(activity.objWebView).getLastLoadedUrl();
    }

    /**
     * The tests treat this socket's output sink as the one the service writes to, whatever UUID is
     * passed here.
     */
    private BluetoothSocket socket() throws Exception {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /**
     * Drains everything written so far, so a call made just to discard earlier output leaves the
     * next call with only new bytes.
     */
    private byte[] printed() throws Exception {
        PipedInputStream sink = shadowOf(socket()).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return bytes;
    }

    @Test
    public void showsTheSplashThenThePageAndReloadsIt() throws Exception {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertFalse(content.getChildAt(0) instanceof WebView);
        idle(10);
        WebView webView = (WebView) content.getChildAt(0);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge());
        assertEquals("http://webprint.example/p/page1", lastUrl());
        int reloads = shadowOf(webView).getReloadInvocations();
        idle(31);
        assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void aTapOnTheSplashEditsThePreferencesBeforeTheStart() throws Exception {
        View content = activity.findViewById(android.R.id.content);
        int[] xy = new int[2];
        content.getLocationInWindow(xy);
        float x = xy[0] + content.getWidth() / 2f, y = xy[1] + content.getHeight() / 2f;
        View root = activity.getWindow().getDecorView();
        // A down and up pair at the centre of the content is a tap on the splash.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("Loading Preferences", ShadowToast.getTextOfLatestToast());
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Preferenze.class.getName(), intent.getComponent().getClassName());

        Preferenze preferenze = Robolectric.buildActivity(Preferenze.class, intent).setup().get();
        ((EditTextPreference) preferenze.findPreference("serveraddress")).setText("http://kiosk.example/p/page2");
        idle(10);
        // Ten seconds have passed and no WebView exists yet, so the start waits for the
        // preferences screen to return.
        assertNull(activity.objWebView);
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        idle(6);
        assertEquals("http://kiosk.example/p/page2", lastUrl());
    }

    @Test
    public void printsATicketAndAnswersOnReceive() throws Exception {
        idle(10);
        assertTrue(ShadowToast.showedToast("Printer: connected"));
        printed();
        bridge().onReceive("done");
        bridge().printTicket(TICKET);
        // After 0x1B 0x61, center gives 0x31 and left 0x30; size 1 with bold gives 9 and 0x11,
        // size 0 without it 1 and 0x00; each line's settings precede its text, and the ticket ends
        // with 0x0A and 0x1D 0x56 0x01.
        assertArrayEquals(new byte[] {0x1B, 0x61, 0x31, 0x1B, 0x21, 9, 0x1D, 0x21, 0x11, 'A',
                0x1B, 0x61, 0x30, 0x1B, 0x21, 1, 0x1D, 0x21, 0x00, 'B', 0x0A, 0x1D, 0x56, 0x01}, printed());
        // The callback named through onReceive is called by loading a javascript: URL with status
        // 0.
        assertEquals("javascript: done('{\"Status\": \"0\", \"ResponseText\": \"Ticket printed\"}');", lastUrl());
    }

    @Test
    public void printErrorsReachOnError() throws Exception {
        idle(10);
        bridge().onError("failed");
        // Text that is not a JSON array yields status 1; an element with only text yields 2.
        bridge().printTicket("{not an array");
        assertTrue(lastUrl().startsWith("javascript: failed('{\"Status\": \"1\""));
        bridge().printTicket("[{\"text\":\"A\"}]");
        assertTrue(lastUrl().startsWith("javascript: failed('{\"Status\": \"2\""));
        // The next print's write fails and reports 4; since that failure left the service idle,
        // the print after it reports 3.
        shadowOf(socket()).getOutputStreamSink().close();
        bridge().printTicket(TICKET);
        assertTrue(lastUrl().startsWith("javascript: failed('{\"Status\": \"4\""));
        bridge().printTicket(TICKET);
        assertTrue(lastUrl().startsWith("javascript: failed('{\"Status\": \"3\""));
    }

    @Test
    public void aWrongPrinterAddressEndsInUnableToConnect() throws Exception {
        // "printer" is not a valid Bluetooth address, so the attempt fails instead of connecting.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("printeraddress", "printer").commit();
        idle(10);
        assertEquals("Printer: unable to connect", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepsThePrinterAwakeAndReconnectsWhenItIsGone() throws Exception {
        idle(10);
        printed();
        idle(10);
        // Each ten-second interval while connected brings exactly these three bytes.
        assertArrayEquals(new byte[] {0x1B, 0x61, 0x31}, printed());
        idle(10);
        assertArrayEquals(new byte[] {0x1B, 0x61, 0x31}, printed());
        shadowOf(socket()).getOutputStreamSink().close();
        idle(10);
        assertEquals("Printer: connection lost", ShadowToast.getTextOfLatestToast());
        // Ten seconds after the loss the activity reports it is not connected and tries again,
        // which fails.
        idle(10);
        assertTrue(ShadowToast.showedToast("Printer: not connected"));
        assertEquals("Printer: unable to connect", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingTheAppStopsThePrinterAndTheTasks() throws Exception {
        idle(10);
        controller.pause().stop().destroy();
        // A minute of idling lets any timer left running fire; the socket must still be closed
        // afterwards.
        idle(60);
        assertFalse(socket().isConnected());
    }
}
