/*
 * Logs phone broadcasts and tells Flutter when a call has ended. An outgoing-call broadcast only
 * logs the dialed number. Any other action reads the current call state from TelephonyManager, and
 * on idle sends call_state_idle through MainActivity's static event handler.
 */
package com.dorlerex.duxiaohao;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneReceiver extends BroadcastReceiver {
   public static String TAG="PhoneReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG,"Action:"+intent.getAction());
        if(intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)){
            String phone = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            Log.e(TAG,"call OUT:"+phone);
        }else{
            // 电话状态变化
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Service.TELEPHONY_SERVICE);
            // The state is read from TelephonyManager when the broadcast arrives, not from the
            // broadcast's extras.
            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.e(TAG,"CALL_STATE_RINGING");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.e(TAG,"CALL_STATE_OFFHOOK");
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.e(TAG,"CALL_STATE_IDLE :");
                    // The handler is null until the activity has configured its Flutter engine, so
                    // idle states seen before then are not sent.
                    if (MainActivity.eventHandler !=null){
                        MainActivity.eventHandler.sendEvent("call_state_idle");
                    }
                    break;
            }
        }
    }
}
