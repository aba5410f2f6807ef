package com.melvarex.modelemagazine;

import android.app.Activity;

/**
 * The launcher activity, also opened by a tap on a push notification.
 */
public class MainActivity extends Activity {
}
