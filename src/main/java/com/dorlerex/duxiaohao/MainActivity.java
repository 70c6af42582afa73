/*
 * Hosts the Flutter UI and connects the native side to it. configureFlutterEngine registers the
 * method-call plugin, the event stream handler and one further plugin. onCreate registers a
 * PhoneReceiver for phone-state and outgoing-call broadcasts, and onDestroy unregisters it. The
 * event handler sits in a static field so the receiver can push events through it without holding
 * a reference to the activity.
 */
package com.dorlerex.duxiaohao;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import external.flutter.plugin.ExtraFlutterPlugin;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class MainActivity extends FlutterActivity {
	private BroadcastReceiver phoneReceiver;

	/**
	 * Stays null until configureFlutterEngine runs, and PhoneReceiver checks for null before
	 * sending.
	 */
	public static EventStreamHandler eventHandler;
	public static NativeMethodPlugin nativePlugin;

	@Override
	public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
		super.configureFlutterEngine(flutterEngine);
		nativePlugin = new NativeMethodPlugin(this);
		eventHandler = new EventStreamHandler();
		flutterEngine.getPlugins().add(nativePlugin);
		flutterEngine.getPlugins().add(eventHandler);
		flutterEngine.getPlugins().add(new ExtraFlutterPlugin());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		phoneReceiver = new PhoneReceiver();
		IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		registerReceiver(phoneReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters only a receiver that onCreate actually assigned.
		if (phoneReceiver != null) {
			unregisterReceiver(phoneReceiver);
		}
	}

}
