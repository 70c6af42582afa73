/*
 * Starts MainActivity under Robolectric, gives it two SIM slots through DualSimPhone, then reads
 * the calls property one token at a time with a JSONTokener. A call either fakes a hangup with an
 * idle phone-state broadcast or is sent through the messenger to the native channel's handler,
 * idling the main looper until a reply comes. After each call printWhatItShowed drains and prints
 * what the app started or showed, and the fields remember the last request, dialog and toast count
 * so each is printed once.
 */
package com.dorlerex.duxiaohao;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the part of Android and of the app's Dart code, neither of which is here: starts the app on a
 * dual-SIM phone, listens on the event channel and sends each call of -Dcalls on the native channel.
 * A call is a method name and its arguments as a JSON object; "hangup" ends a call instead. Not a test
 * (surefire's default includes skip it): mvn -q test -Dtest=DartSide -Dcalls='simcount hangup'
 */
@RunWith(RobolectricTestRunner.class)
public class DartSide {
    private MainActivity activity;
    private ShadowActivity.PermissionsRequest lastRequest;
    private AlertDialog lastDialog;
    private int toasts;

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DualSimPhone.setUp(activity);
        BinaryMessenger messenger = activity.getFlutterEngine().getBinaryMessenger();
        // Listening before any call gives the activity's event handler a sink, so events caused by
        // a later hangup are printed.
        messenger.listen("com.dorlerex.duxiaohao/events", null, new EventChannel.EventSink() {
            public void success(Object event) { System.out.println("  event: " + event); }
            public void error(String code, String message, Object details) { System.out.println("  event error: " + code); }
            public void endOfStream() { System.out.println("  events ended"); }
        });

        JSONTokener calls = new JSONTokener(System.getProperty("calls", ""));
        // nextClean skips spaces and gives 0 at the end; back puts the first letter back so nextTo
        // reads the whole method name, stopping at a space or a brace.
        while (calls.nextClean() != 0) {
            calls.back();
            String method = calls.nextTo(" {");
            Map<String, Object> arguments = new HashMap<>();
            // nextClean gives 0 at the end without consuming anything, so the step back is taken
            // only after a real character.
            char next = calls.nextClean();
            if (next != 0) {
                calls.back();
            }
            // A brace right after the name opens the arguments: for simcall
            // {"simindex":1,"phonenum":"10010"} nextValue parses the object into simindex=1 and
            // phonenum=10010; any other character begins the next call.
            if (next == '{') {
                JSONObject json = (JSONObject) calls.nextValue();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    arguments.put(key, json.get(key));
                }
            }
            System.out.println("> " + method + (arguments.isEmpty() ? "" : " " + arguments));
            // Sets the shadow's call state to idle and sends the broadcast of a call ending;
            // idling the looper delivers it, so its event prints before the next call.
            if (method.equals("hangup")) {
                shadowOf(activity.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
                activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                        .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
                shadowOf(Looper.getMainLooper()).idle();
                continue;
            }
            boolean[] replied = {false};
            messenger.send("com.dorlerex.duxiaohao/native", new MethodCall(method, arguments), new MethodChannel.Result() {
                public void success(Object result) { replied[0] = true; System.out.println("  reply: " + result); }
                public void error(String code, String message, Object details) { replied[0] = true; System.out.println("  error: " + message); }
                public void notImplemented() { replied[0] = true; System.out.println("  not implemented"); }
            });
            // The payment replies later, on the main looper.
            for (int i = 0; i < (method.equals("alipay") ? 500 : 1) && !replied[0]; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (!replied[0]) {
                System.out.println("  no reply");
            }
            printWhatItShowed();
        }
    }

    private void printWhatItShowed() {
        // getNextStartedActivity removes each intent it returns, so every activity started since
        // the last call prints once; permission-request intents are skipped because the request
        // itself is printed below.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                PhoneAccountHandle account = started.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE);
                System.out.println("  started: " + started.getAction() + " " + started.getData()
                        + (account == null ? "" : " on phone account " + account.getId()));
            }
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The same request object comes back until a new one is made, so comparing identity prints
        // each request once.
        if (request != null && request != lastRequest) {
            lastRequest = request;
            System.out.println("  permission request " + request.requestCode + ": " + Arrays.toString(request.requestedPermissions));
            // The user allows them all on the system dialog.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros and PERMISSION_GRANTED is 0, so the activity is told
            // every permission was granted.
            int[] results = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            System.out.println("  granted them, as the user does");
        }
        // Only the newest toast's text is printed, so if one call shows two toasts the first is
        // not printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != lastDialog) {
            lastDialog = dialog;
            System.out.println("  dialog: " + shadowOf(dialog).getMessage());
        }
    }
}
