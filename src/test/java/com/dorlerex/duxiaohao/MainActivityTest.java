/*
 * Builds MainActivity and checks what it attaches to the engine's messenger: the plugin on the
 * native channel and one static event handler on the events channel. It then checks that a
 * phone-state broadcast becomes an event only while a listener is attached, and that the receiver
 * goes away with the activity.
 */
package com.dorlerex.duxiaohao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String EVENTS = "com.dorlerex.duxiaohao/events";

    @Test
    public void startAttachesBothChannels() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof DuxiaohaoApplication);
        BinaryMessenger messenger = activity.getFlutterEngine().getBinaryMessenger();
        assertTrue(messenger.getMessageHandler("com.dorlerex.duxiaohao/native") instanceof NativeMethodPlugin);
        // The handler lives in a static field of MainActivity and is the same object the events
        // channel holds.
        assertNotNull(MainActivity.eventHandler);
        assertSame(MainActivity.eventHandler, messenger.getMessageHandler(EVENTS));
    }

    @Test
    public void callEndReachesTheListenerUntilCancelOrDestroy() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        BinaryMessenger messenger = activity.getFlutterEngine().getBinaryMessenger();
        List<Object> events = new ArrayList<>();
        messenger.listen(EVENTS, null, new EventChannel.EventSink() {
            public void success(Object event) { events.add(event); }
            public void error(String code, String message, Object details) { events.add(code); }
            public void endOfStream() { }
        });
        TelephonyManager telephonyManager = activity.getSystemService(TelephonyManager.class);
        // The intent carries no state extra, so what each broadcast reports is the call state the
        // shadow was given just before it.
        Intent phoneState = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);
        activity.sendBroadcast(phoneState);
        // The receiver runs only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("call_state_idle"), events);

        // A ringing state sends nothing, so the count stays at one.
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING);
        activity.sendBroadcast(phoneState);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());

        // After cancel an idle state no longer reaches the old sink.
        messenger.cancel(EVENTS, null);
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);
        activity.sendBroadcast(phoneState);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());

        // The receiver stays registered after cancel and is removed only by destroying the
        // activity.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(phoneState));
        controller.destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(phoneState));
    }
}
