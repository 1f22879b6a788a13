/*
 * Runs the crash and device-state bridges under Robolectric and checks what leaves them. Crash
 * tests open a loopback server on the report port, trigger CrashHandler.sendCrashInfoToServer, and
 * compare the frames received with the crash file saved in the writable folder. Battery and
 * network tests register a callback id on SDKCallback, send the system broadcast, idle the main
 * looper so the receivers run, and check the values captured by NativeSDKCallback. setUp clears
 * the captured calls and tearDown resets the static ids, so no test sees another test's state.
 */
package com.seltedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import org.cocos2dx.javascript.AppRunner;
import org.cocos2dx.lib.NativeSDKCallback;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Crash reports to the report server, battery and network state to the game.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceBridgeTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppRunner.start();
        // Drops calls captured in earlier tests, so next only returns calls made by this test.
        NativeSDKCallback.clear();
    }

    @After
    public void tearDown() {
        // The callback ids are static, so a test that sets one would otherwise turn on delivery in
        // the following tests, including the one that expects nothing to arrive.
        SDKCallback.lkOnBatteryChangedID = 0;
        SDKCallback.lkOnDataConnectionChangedID = 0;
    }

    /** Receives one report on port 8196 as the report server does, and gives its text. */
    private String receiveReport(Throwable crash) throws Exception {
        ExecutorService server = Executors.newSingleThreadExecutor();
        // The listener is bound before the crash is sent, so the handler's connection finds it
        // waiting; backlog 1 is enough for a single report, and closing the socket at the end also
        // ends a blocked accept.
        try (ServerSocket listener = new ServerSocket(8196, 1, InetAddress.getLoopbackAddress())) {
            Future<String> report = server.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    try (Socket s = listener.accept()) {
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        ByteArrayOutputStream text = new ByteArrayOutputStream();
                        // The first int tells the two layouts apart: 1 starts a frame holding the
                        // whole report, while a chunked report starts with the 0 that later chunks
                        // have in front of them, already consumed here.
                        if (in.readInt() == 1) { // the whole report in one frame
                            // The length field is one more than the number of data bytes that
                            // follow it; a 0 byte comes after the data and the int 2 closes the
                            // report.
                            byte[] data = new byte[in.readInt() - 1];
                            in.readFully(data);
                            text.write(data);
                            assertEquals(0, in.readByte());
                            assertEquals(2, in.readInt());
                            return text.toString("UTF-8");
                        }
                        for (int expected = 0; ; expected++) { // chunks: length, k, times, i, data, 0
                            // The first chunk's leading 0 was read by the check above, so only
                            // later chunks read it here.
                            if (expected > 0) {
                                assertEquals(0, in.readInt());
                            }
                            byte[] data = new byte[in.readInt() - 1];
                            // The second header field is read but not checked.
                            in.readInt();
                            int times = in.readInt();
                            // Each chunk must carry its own index in order, starting at 0, so
                            // reordered or missing chunks fail here.
                            assertEquals(expected, in.readInt());
                            in.readFully(data);
                            assertEquals(0, in.readByte());
                            text.write(data);
                            // The report ends after the chunk whose index is one less than the
                            // announced count; only then is the closing 2 expected.
                            if (expected == times - 1) {
                                assertEquals(2, in.readInt());
                                assertTrue("3 chunks for this report", times == 1 || times == 3);
                                return text.toString("UTF-8");
                            }
                        }
                    }
                }
            });
            // Runs on the test thread while the executor thread receives; get waits at most 10
            // seconds so a report that never arrives fails the test instead of hanging it.
            CrashHandler.getInstance().sendCrashInfoToServer(crash);
            return report.get(10, TimeUnit.SECONDS);
        } finally {
            // shutdownNow stops the receiver thread if it is still waiting after a failure or
            // timeout.
            server.shutdownNow();
        }
    }

    private String savedReport() throws Exception {
        // The saved name is crash-, a number, then the date and time in dash-separated fields, for
        // example crash-12-2024-01-31-23-59-59.txt.
        File[] files = new File(SDKCallback.getWritableFolder()).listFiles((dir, name) ->
                name.matches("crash-\\d+-\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.txt"));
        // Exactly one report must exist; deleting it afterwards keeps the next test's count at
        // one.
        assertEquals(1, files.length);
        String saved = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        files[0].delete();
        return saved;
    }

    @Test
    public void crashReportIsSavedAndSentWhole() throws Exception {
        // The message mixes Chinese and ASCII text, so the UTF-8 encoding is checked both in the
        // saved file and on the wire.
        String report = receiveReport(new IllegalStateException("房间断线 boom", new RuntimeException("cause")));
        String saved = savedReport();
        assertTrue(saved.contains("IllegalStateException: 房间断线 boom") && saved.contains("RuntimeException: cause"));
        // The sent text starts with a date-and-time line in the same format as the file name,
        // followed by the saved report.
        assertTrue(report.matches("(?s)\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\n.*"));
        // Apart from that first line, the report sent over the wire must match the saved file byte
        // for byte.
        assertEquals(saved, report.substring(report.indexOf('\n') + 1));
    }

    @Test
    public void longCrashReportIsSentInChunksThatRejoin() throws Exception {
        StringBuilder message = new StringBuilder();
        // Lines are added until the message is at least 24000 UTF-8 bytes, enough for the receiver
        // to get a multi-chunk report and check that its chunks rejoin in order.
        for (int i = 0; message.toString().getBytes("UTF-8").length < 24000; i++) {
            message.append("第").append(i).append("行 ");
        }
        String report = receiveReport(new RuntimeException(message.toString()));
        String saved = savedReport();
        assertEquals(saved, report.substring(report.indexOf('\n') + 1));
    }

    /**
     * Builds the sticky battery broadcast with the three extras the receiver reads.
     */
    private static Intent battery(int level, int scale, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale)
                .putExtra("status", status);
    }

    @Test
    public void batteryStateReachesTheGameOnTheEngineThread() throws Exception {
        SDKCallback.lkOnBatteryChangedID = 7;
        // Level 45 on a scale of 50 is 90 percent, and charging is reported as 1.
        app.sendStickyBroadcast(battery(45, 50, BatteryManager.BATTERY_STATUS_CHARGING));
        // Idling the main looper delivers the broadcast to the receiver before the test waits for
        // the call.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        NativeSDKCallback.Call call = NativeSDKCallback.next(5000);
        assertNotNull(call);
        assertEquals(7, call.callbackId);
        assertEquals(PlatformCallResult.CallTypeHasCallback, call.callType);
        assertEquals(90, call.doubles[0], 0);
        assertEquals(1, call.doubles[1], 0);
        // The captured thread name shows that the call is made on the engine's GL thread, not on
        // the main thread that received the broadcast.
        assertEquals("GLThread", call.thread);

        // Level 10 of 100 is 10 percent; discharging is reported as 0.
        app.sendStickyBroadcast(battery(10, 100, BatteryManager.BATTERY_STATUS_DISCHARGING));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        call = NativeSDKCallback.next(5000);
        assertEquals(10, call.doubles[0], 0);
        assertEquals(0, call.doubles[1], 0);
    }

    @Test
    public void batteryStateIsDroppedWithoutACallback() throws Exception {
        // No callback id is set, so the broadcast must produce no call within half a second.
        app.sendStickyBroadcast(battery(45, 50, BatteryManager.BATTERY_STATUS_CHARGING));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(NativeSDKCallback.next(500));
    }

    @Test
    public void networkChangeReachesTheGame() throws Exception {
        // Any non-zero id enables delivery; 9 is checked below to make sure the call goes to it.
        SDKCallback.lkOnDataConnectionChangedID = 9;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // Android names the type; Robolectric's doesn't
        // The shadow's active network is what SDKCallback.notifyDataConnectionChanged reads when
        // the connectivity broadcast arrives.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NativeSDKCallback.Call call = NativeSDKCallback.next(5000);
        assertEquals(9, call.callbackId);
        assertEquals("WIFI", call.strings[0]);
        assertEquals(1, call.doubles[1], 0);

        // With no active network the report is NONE and not connected, the null branch of
        // notifyDataConnectionChanged.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        call = NativeSDKCallback.next(5000);
        assertEquals("NONE", call.strings[0]);
        assertEquals(0, call.doubles[1], 0);
    }
}
