/*
 * Base activity that gives subclasses one-line short toasts, either from a string resource id or
 * from literal text.
 */
package com.welvovik.smartled2.activity;

import android.app.Activity;
import android.widget.Toast;

/**
 * 界面基类：提供短提示
 */
public class BasicActivity extends Activity {

	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
