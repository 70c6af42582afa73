/*
 * Sets up a two-slot phone on the given context's shadowed TelephonyManager and TelecomManager;
 * setUp returns the handles in slot order, so index 0 is the account tests expect on a dial to
 * slot 0.
 */
package com.dorlerex.duxiaohao;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/** Makes Robolectric's phone a dual-SIM phone: two slots, an IMEI in slot 0, two enabled call-capable accounts. */
final class DualSimPhone {
    static final String IMEI = "860000000000001";

    /** Returns the phone accounts of slot 0 and slot 1. */
    static List<PhoneAccountHandle> setUp(Context context) {
        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
        shadowOf(telephonyManager).setPhoneCount(2);
        // Only slot 0 gets an IMEI; the imei test expects this value back.
        shadowOf(telephonyManager).setImei(0, IMEI);
        TelecomManager telecomManager = context.getSystemService(TelecomManager.class);
        List<PhoneAccountHandle> accounts = new ArrayList<>();
        for (int slot = 0; slot < 2; slot++) {
            // Ids sim0 and sim1 share one component; each account is registered, then enabled.
            PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName("com.android.phone", "Sim"), "sim" + slot);
            telecomManager.registerPhoneAccount(PhoneAccount.builder(handle, "SIM " + slot)
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build());
            shadowOf(telecomManager).enablePhoneAccount(handle, true);
            accounts.add(handle);
        }
        return accounts;
    }
}
