/*
 * Starts Flutter's native initialization as the app process starts, before any activity is
 * created.
 */
package com.dorlerex.duxiaohao;

import android.app.Application;

import io.flutter.view.FlutterMain;

public class DuxiaohaoApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		FlutterMain.startInitialization(this);
	}
}
