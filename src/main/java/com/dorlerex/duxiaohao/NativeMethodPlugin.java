/*
 * Serves the Dart side's calls on the native method channel. onMethodCall dispatches by name to
 * version comparison, dialing with an optional SIM slot, IMEI lookup, opening the SMS composer,
 * storing a customer phone number, counting SIM slots and Alipay payment. Dialing first checks a
 * fixed set of runtime permissions and requests them instead of dialing when any is missing.
 * Payment runs on a worker thread and hands its outcome to payHandler, which replies to Dart.
 * onAttachedToEngine registers a new instance built with the same activity as the channel's
 * handler, so that instance's fields hold the state of dispatched calls.
 */
package com.dorlerex.duxiaohao;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alipay.sdk.app.PayTask;
import com.dorlerex.duxiaohao.pay.PayResult;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地 Native 为 Flutter 提供服务的功能实现
 */
public class NativeMethodPlugin implements MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener, FlutterPlugin {

    private Activity activity;

    /**
     * Every key here is set to the same slot index on the call intent, so whichever key a device's
     * dialer reads sees the requested slot.
     */
    private static final String[] SIM_SLOT_EXTRA_KEYS = { "extra_asus_dial_use_dualsim", "com.android.phone.extra.slot", "slot", "simslot",
            "sim_slot", "subscription", "Subscription", "phone", "com.android.phone.DialingMode", "simSlot", "slot_id",
            "simId", "simnum", "phone_type", "slotId", "slotIdx" };
    private MethodChannel methodChannel;

    public NativeMethodPlugin(Activity activity) {
        this.activity = activity;
    }

    // 版本号
    public int compareVersions(String version1, String version2) {
        // Equal strings return 0 before any parsing, even when they are not numeric.
        if (version1.equals(version2)) {
            return 0;
        } // 比较前后版本号，前者大返回1，后者大返回-1，相等返回0
        // Parts are compared as integers, so 1.10 is newer than 1.9. A part that is not a decimal
        // integer makes Integer.parseInt throw NumberFormatException out of this method.
        String[] version1Array = version1.split("\\.");
        String[] version2Array = version2.split("\\.");
        Log.d("HomePageActivity", "version1Array==" + version1Array.length);
        Log.d("HomePageActivity", "version2Array==" + version2Array.length);

        int index = 0;
        int minLen = Math.min(version1Array.length, version2Array.length);
        int diff = 0;
        Log.d("HomePageActivity", "verTag2=2222=" + version1Array[0]);

        // Stops at the first part that differs and leaves its signed difference in diff. For
        // example, 2.3.1 against 2.4 stops at index 1 with diff -1 and returns -1.
        while (index < minLen
                && (diff = Integer.parseInt(version1Array[index])
                - Integer.parseInt(version2Array[index])) == 0) {
            index++;
        }
        if (diff == 0) {
            // 如果位数不一致  比较多余位数
            for (int i = index; i < version1Array.length; i++) {
                if (Integer.parseInt(version1Array[i]) > 0) {
                    return 1;
                }
            }

            for (int i = index; i < version2Array.length; i++) {
                if (Integer.parseInt(version2Array[i]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else {
            return diff > 0 ? 1 : -1;
        }
    }
    /*Android 设备支付宝支付方法调用*/
    private void pay(final String orderInfo, final MethodChannel.Result result) {
        // Runs the SDK payment on a new thread and posts the SDK's result map, together with the
        // pending Dart reply, to payHandler as message 1. The reply and any toast or dialog
        // therefore happen on the handler's thread rather than on this worker.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                // 调用支付接口
                // 参数1：订单信息
                // 参数2：是否显示加载框
                Map<String, String> orderInfoMap = alipay.payV2(orderInfo, true);
                Map<String, Object> map = new HashMap<>();
                map.put("orderInfo", orderInfoMap);
                map.put("result", result);

                Message msg = new Message();
                msg.what = 1;
                msg.obj = map;
                payHandler.sendMessage(msg);
            }
        };

        // 在子线程中调用支付接口
        // 参数1：一个线程，这里我们用上面的Runnable
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
    /**
     * 用于处理支付结果的回调
     */
    private Handler payHandler = new Handler() {
        // The handler is bound to the looper of the thread that constructs the plugin, because
        // Handler() takes the current thread's looper. handleMessage unpacks the two entries pay
        // stored and answers the stored Dart reply once.
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            // Only message 1, the one pay posts, is handled, and any other message is ignored.
            if (msg.what == 1) {
                boolean alipay = false;
                Map<String, Object> mapMessage = (Map<String, Object>) msg.obj;
                Map<String, String> orderInfoMap = (Map<String, String>) mapMessage.get("orderInfo");
                MethodChannel.Result result = (MethodChannel.Result) mapMessage.get("result");
                PayResult payResult = new PayResult(orderInfoMap);
                // 支付宝返回支付结果
                payResult.getResult();

                String resultStatus = payResult.getResultStatus();
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    Toast.makeText(activity, R.string.pay_success, Toast.LENGTH_SHORT).show();
                    alipay = true;
                } else if (TextUtils.equals(resultStatus, "6001")) {
                    alipay = false;
                } else {
                    showDialog(
                            activity,
                            activity.getString(R.string.pay_failed) + payResult,
                            null);
                    alipay = false;
                }
                // Dart receives true only for status 9000.
                result.success(alipay);
            }
        }
    };

    // 显示AlertDialog
    private void showDialog(Context context, String message, DialogInterface.OnDismissListener onDismissListener) {
        // The confirm button has no listener of its own, so it only closes the dialog, after which
        // onDismissListener runs if one is given.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, null)
                .setOnDismissListener(onDismissListener)
                .show();
    }

    // 拨打电话
    private void dialPhone(String phone,int simSlot) {
        /*Android Phone 5.0 以上可使用双卡拨号*/
        int apiVersion = Build.VERSION.SDK_INT;
        // Below API 23 the call is placed with a plain ACTION_CALL and no slot extras, so simSlot
        // has no effect there.
        if (apiVersion >=23){
            //检查Android的是否是6.0或更高版本,试用权限的动态获取
            pendingPermissions.clear();
            //拨打电话,读写日志,GPS,读取电话的动态获取权限
            for (int i = 0; i < requiredPermissions.length; i++) {
                // pendingPermissions is cleared first so that it lists only what is missing for
                // this call.
                int state = ContextCompat.checkSelfPermission(activity, requiredPermissions[i]);
                if (state != PackageManager.PERMISSION_GRANTED) {
                    pendingPermissions.add(requiredPermissions[i]);
                }
            }
            // When anything is missing, this call only requests permissions with request code 1
            // and does not dial. Nothing here dials after the grant, so Dart has to call again.
            if (!pendingPermissions.isEmpty()) {
                //将数组转换为指定大小的数组
                String[] permissions = pendingPermissions.toArray(new String[pendingPermissions.size()]);
                //权限请求
                ActivityCompat.requestPermissions(activity,permissions, 1);
            } else {
                final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // put extras for a lot of device (works on some devices tgh)
                intent.putExtra("com.android.phone.force.slot", true);
                intent.putExtra("Cdma_Supp", true);
                // Add all slots from SIM_SLOT_EXTRA_KEYS in intent
                for (String s : SIM_SLOT_EXTRA_KEYS) {
                    intent.putExtra(s, simSlot);
                }
                // works for API >= 21
                if (apiVersion >= 21) {
                    final TelecomManager telecomManager = (TelecomManager) activity.getSystemService(Context.TELECOM_SERVICE);
                    if (apiVersion >= 23) {
                        // The slot number is used as an index into the call-capable accounts, so
                        // simSlot 1 with two accounts uses the second account's handle.
                        List<PhoneAccountHandle> phoneAccountHandleList = telecomManager.getCallCapablePhoneAccounts();
                        // Picks the SIM by phone account. A simSlot with no account, such as slot 1
                        // with one SIM in, is left to the dialer.
                        if (simSlot < phoneAccountHandleList.size()) {
                            intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandleList.get(simSlot));
                        }
                    }
                }
                activity.startActivity(intent);
                return;
            }
        }else {
            Intent intent = new Intent(); // 意图
            intent.setAction("android.intent.action.CALL"); // 呼叫动作
            intent.setData(Uri.parse("tel:" + phone)); // 设置数据，手机号
            activity.startActivity(intent); // 开启activity
        }
    }

    public static int prefsMode = Context.MODE_PRIVATE;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    // 打电话变量
    private String[] requiredPermissions = {
            Manifest.permission.CALL_PHONE, //拨打电话
            Manifest.permission.READ_PHONE_STATE, //读取电话
            Manifest.permission.ACCESS_COARSE_LOCATION, //读写GPS
            Manifest.permission.READ_CALL_LOG, //读写日志
            Manifest.permission.PROCESS_OUTGOING_CALLS //打电话
    };
    /**
     * dialPhone fills this with the permissions from requiredPermissions that are not yet granted,
     * and the same list is reused on every call.
     */
    private List<String> pendingPermissions = new ArrayList<>();
    /**
     * Dispatches Flutter calls by method name. callphone, simcall and sms reply null once they have
     * asked for the call or the composer, and alipay replies later from payHandler.
     */
    @SuppressLint("LongLogTag")
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        int sdkVersion = Build.VERSION.SDK_INT;
        // isSim gates the simcount branch: below API 22 that branch replies 1 without querying
        // telephony.
        boolean isSim = sdkVersion >=22?true:false;
        if (call.method.equals("version")){ // 检查是否有新版本
            String newVersion = call.argument("version");
            if (!TextUtils.isEmpty(newVersion)) {
                // Replies true only when the installed version is older than the one Dart sends.
                // An empty or missing version replies false.
                if (compareVersions(getAppVersionName(),newVersion) == -1) {//有新版本
                    result.success(true);
                }else {
                    result.success(false);
                }
            } else {
                result.success(false);
            }
        } else if (call.method.equals("callphone")) {
            String phone = call.argument("phone");
            // callphone always dials with slot 0.
            dialPhone(phone,0);
            result.success(null);
            return ;
        } else if (call.method.equals("systemversion")) {
            // Replies true on API 29 and above.
            if (sdkVersion >=29){
                result.success(true);
            }else {
                result.success(false);
                return ;
            }
        } else if (call.method.equals("imei")) { //获取手机的IMEI
            // Reads slot 0, and any failure gives an empty string.
            String imei = getImei(0);
            result.success(imei);
            return ;
        }else if (call.method.equals("sms")){  //发短信
            String phone = call.argument("phone_number");
            String sms_content = call.argument("sms_content");
            sendSms(phone,sms_content);
            result.success(null);
            return;
        }else  if (call.method.equals("customerphone")){
            String customerphone = call.argument("customerphone");
            // Stores the number in the private preferences file customerphone under a key of the
            // same name. commit writes synchronously, and the reply is true whatever commit
            // returns.
            prefs = activity.getSharedPreferences("customerphone", prefsMode);
            prefsEditor = prefs.edit();
            prefsEditor.putString("customerphone",customerphone);
            prefsEditor.commit();
            result.success(true);
        }else if (call.method.equals("simcount")){
            // The reply is getPhoneCount on API 23 and above, otherwise 1. On API 22 isSim is
            // true, but the count still stays at this default.
            int default_count = 1;
            int phone_count=default_count;
            if (isSim) {
                //检查Android版本大于5.0 双卡就要大于5.0 打电话
                TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Service.TELEPHONY_SERVICE);
                TelecomManager telecomManager = (TelecomManager) activity.getSystemService(Context.TELECOM_SERVICE);
                if (sdkVersion >=23){
                    phone_count = telephonyManager.getPhoneCount(); //获取手机个数
                    int phone_line = 0;
                    // The accounts and line 1's number are not used, so no SIM in or no right to read
                    // them leaves the reply at the slot count.
                    try {
                        if (sdkVersion >=23){
                            phone_line = telecomManager.getCallCapablePhoneAccounts().size();// 获取卡的张数
                        }else {
                            phone_line = 1;     // 默认1张卡
                        }
                        Log.e("phoneCount","phoneCount个数==="+phone_count);
                        //检查Android版本大于6.0
                        if (sdkVersion >= 23) {
                            List<PhoneAccountHandle> call_capable = telecomManager.getCallCapablePhoneAccounts();
                            if (!call_capable.isEmpty()) {
                                String phoneNumber = telecomManager.getLine1Number(call_capable.get(0));
                            }
                        }
                    } catch (SecurityException e) {
                    }
                }
                result.success(phone_count);
            }else {
                result.success(default_count);
            }
        }else if (call.method.equals("simcall")){
            // simindex must be sent as an integer, because a missing value makes the unboxing
            // throw NullPointerException.
            int simIndex = call.argument("simindex");
            String phoneNumber = call.argument("phonenum");
            dialPhone(phoneNumber,simIndex);
            result.success(null);
        }else if (call.method.equals("alipay")){  // 调用支付宝支付服务
            // 调用支付,参数一：订单信息,参数二：支付方法回调参数
            String orderInfoString = call.argument("orderInfo");
            pay(orderInfoString,result);
        }

    }

    /**
     * 获取imei
     * @param slotId
     * @return
     */
    public String getImei(int slotId){
        // Calls TelephonyManager.getImei(int) by reflection. Any exception, such as the method not
        // existing or a SecurityException thrown from it, leaves the empty string.
        String imei = "";
        try {
            TelephonyManager mTelephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            Method getImeiMethod = mTelephonyManager.getClass().getMethod("getImei", int.class);
            imei = (String)getImeiMethod.invoke(mTelephonyManager,slotId);
            return imei;
        } catch (Exception e) {
        }
        return imei;
    }

    /**
     * 获取当前应用的版本号
     */
    public String getAppVersionName() {
        PackageInfo info = null;
        try {
            // Reads this package's versionName, which is the value that compareVersions checks
            // against the version Dart sends.
            info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return info.versionName;
        }
    }

    public void sendSms(String phone_number,String sms_content){
        // Opens the composer only when the number passes isGlobalPhoneNumber. Otherwise the method
        // does nothing, and the sms branch still replies null.
        if (PhoneNumberUtils.isGlobalPhoneNumber(phone_number) ){//判断是否是一个电话号码
            //创建短信界面！使用隐式Intent！
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone_number));
            //smsto表示短信界面的url
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false leaves activity results to other listeners.
        return false;
    }




    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        Log.e("NativeMethodPlugin","onAttachedToEngine初始化");
        // The channel name must match the one the Dart side calls.
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "com.dorlerex.duxiaohao/native");
        NativeMethodPlugin plugin = new NativeMethodPlugin(activity);
        methodChannel.setMethodCallHandler(plugin);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {

    }
}
