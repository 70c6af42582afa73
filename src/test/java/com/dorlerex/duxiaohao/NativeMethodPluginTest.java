/*
 * Drives NativeMethodPlugin through the engine's messenger on a fresh two-SIM MainActivity per
 * test, one test per method name. The call helper records each reply and whether it arrived on the
 * main looper, and returns the reply count, so a count that has grown when send returns shows the
 * reply came during the call. Permissions are granted through the application shadow before
 * methods that need them, and started activities are read from the activity shadow. pay waits for
 * the payment's later reply and checks that exactly one came.
 */
package com.dorlerex.duxiaohao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.alipay.sdk.app.PayTask;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeMethodPluginTest {
    /**
     * The plugin has to request exactly these in this order, since assertArrayEquals compares
     * position by position.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.PROCESS_OUTGOING_CALLS};

    private MainActivity activity;
    private List<PhoneAccountHandle> accounts;
    /** Each reply that came, and whether it came on the main looper. */
    private final List<Object> replies = new ArrayList<>();
    /**
     * Kept in step with replies: entry i says where reply i arrived.
     */
    private final List<Boolean> onMainLooper = new ArrayList<>();

    @Before
    public void startDualSimPhone() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        accounts = DualSimPhone.setUp(activity);
    }

    /** Sends a call as the Dart side does and returns how many replies have come so far. */
    private int call(String method, Object... keysAndValues) {
        // Arguments come as key, value pairs: call("simcall", "simindex", 1, "phonenum", "10010")
        // builds {simindex=1, phonenum=10010}; an odd count fails on the missing value.
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        activity.getFlutterEngine().getBinaryMessenger().send("com.dorlerex.duxiaohao/native",
                new MethodCall(method, arguments), new MethodChannel.Result() {
                    public void success(Object result) { reply(result); }
                    public void error(String code, String message, Object details) { reply("error " + message); }
                    public void notImplemented() { reply("notImplemented"); }
                });
        return replies.size();
    }

    private void reply(Object result) {
        replies.add(result);
        // The test runs on the main thread, so a reply made during send counts as on the main
        // looper; one from a thread without a looper records false.
        onMainLooper.add(Looper.myLooper() == Looper.getMainLooper());
    }

    private Object lastReply() {
        return replies.get(replies.size() - 1);
    }

    private void grantPermissions() {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
    }

    @Test
    public void versionIsTrueOnlyWhenTheInstalledOneIsOlder() {
        // The manifest's versionName is 1.0.0.
        String[] newer = {"1.0.1", "1.0.10", "2", "1.0.0.1"};
        String[] notNewer = {"1.0.0", "1.0", "1.0.0.0", "0.9.9", ""};
        for (String version : newer) {
            call("version", "version", version);
            assertEquals(version, true, lastReply());
        }
        for (String version : notNewer) {
            call("version", "version", version);
            assertEquals(version, false, lastReply());
        }
        call("version");
        assertEquals(false, lastReply());
        // Parts compare as numbers: 10 beats 9, where comparing text would rank 1.10 below 1.9.
        assertEquals(1, new NativeMethodPlugin(activity).compareVersions("1.10", "1.9"));
    }

    @Test
    public void callphoneRequestsPermissionsThenDialsSimOne() {
        // Without permissions the call still replies once, requests all five with code 1, and
        // starts nothing but the system's request screen.
        assertEquals(1, call("callphone", "phone", "10086"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertEquals(1, request.requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        grantPermissions();
        assertEquals(2, call("callphone", "phone", "10086"));
        // Once granted, the reply is success with null and the dial goes to slot 0.
        assertNull(lastReply());
        assertDialled("tel:10086", 0);
    }

    /** The call started is ACTION_CALL to that number, with the slot's extras and its phone account. */
    private void assertDialled(String uri, int slot) {
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals(uri, dial.getDataString());
        // Both slot extras must be present; the -1 default makes a missing one fail.
        assertEquals(slot, dial.getIntExtra("com.android.phone.extra.slot", -1));
        assertEquals(slot, dial.getIntExtra("simSlot", -1));
        assertEquals(accounts.get(slot), dial.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    }

    @Test
    public void simcallDialsOnTheChosenSim() {
        grantPermissions();
        assertEquals(1, call("simcall", "simindex", 1, "phonenum", "10010"));
        assertNull(lastReply());
        assertDialled("tel:10010", 1);

        // With one SIM in, slot 1 has no phone account, and the dialer picks one.
        activity.getSystemService(TelecomManager.class).unregisterPhoneAccount(accounts.set(1, null));
        assertEquals(2, call("simcall", "simindex", 1, "phonenum", "10010"));
        assertDialled("tel:10010", 1);
    }

    @Test
    public void systemversionIsTrueFromApi29() {
        call("systemversion");
        assertEquals(true, lastReply());
    }

    @Test
    public void imeiIsSlotZeros() {
        call("imei");
        assertEquals(DualSimPhone.IMEI, lastReply());
    }

    @Test
    public void simcountIsTheSlotCount() {
        // The count is the two slots DualSimPhone set, not the number of registered accounts.
        call("simcount");
        assertEquals(2, lastReply());
        // Neither a denied right to read the accounts nor having none changes the count.
        TelecomManager telecomManager = activity.getSystemService(TelecomManager.class);
        shadowOf(telecomManager).setReadPhoneStatePermission(false);
        call("simcount");
        assertEquals(2, lastReply());
        shadowOf(telecomManager).setReadPhoneStatePermission(true);
        accounts.forEach(telecomManager::unregisterPhoneAccount);
        call("simcount");
        assertEquals(2, lastReply());
    }

    @Test
    public void smsOpensTheComposerOnlyForAPhoneNumber() {
        // "abc" is no phone number, so nothing starts; a count of 2 after the next call shows both
        // calls replied.
        call("sms", "phone_number", "abc", "sms_content", "hi");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(2, call("sms", "phone_number", "10086", "sms_content", "hi"));
        Intent composer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, composer.getAction());
        assertEquals("smsto:10086", composer.getDataString());
    }

    @Test
    public void customerphoneIsStored() {
        call("customerphone", "customerphone", "4001234567");
        assertEquals(true, lastReply());
        // Stored in the preferences file customerphone under the key of the same name.
        assertEquals("4001234567", activity.getSharedPreferences("customerphone", Context.MODE_PRIVATE)
                .getString("customerphone", null));
    }

    /** Waits, idling the main looper, for the payment's reply. */
    private void pay(String resultStatus) throws InterruptedException {
        int before = replies.size();
        if (resultStatus != null) {
            // With no status set, PayTask answers 4000.
            PayTask.answerNext(resultStatus);
        }
        // The count is unchanged when send returns, so the payment replies later.
        assertEquals(before, call("alipay", "orderInfo", "app_id=1&biz_content=order"));
        // Polls up to 500 times, 10 ms apart, about five seconds, until a reply comes.
        for (int i = 0; i < 500 && replies.size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A further wait and idle would catch a second reply; exactly one must have come, and on
        // the main looper.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, replies.size());
        assertTrue(onMainLooper.get(before));
    }

    @Test
    public void alipayRepliesOnceOnTheMainLooper() throws InterruptedException {
        pay("9000");
        // Status 9000 gives true and one toast but no dialog.
        assertEquals(true, lastReply());
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Status 6001 gives false and no dialog.
        pay("6001");
        assertEquals(false, lastReply());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With no status PayTask answers 4000: false, and a dialog whose message carries
        // PayResult's toString after its prefix.
        pay(null);
        assertEquals(false, lastReply());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.startsWith("支付失败：resultStatus=4000"));
        // Still one toast overall: only the successful payment showed one.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
