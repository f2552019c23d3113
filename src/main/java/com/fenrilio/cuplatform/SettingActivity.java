/*
 * Lets the user change a stored password: the three fields are bound in onCreate, and the sure
 * handler checks them against the value in the MyPrefsFile preferences before calling
 * LibAPI.ChangePassword. Only a zero result from that call rewrites the stored password and closes
 * the screen; every other outcome shows a toast and leaves the screen open.
 */
package com.fenrilio.cuplatform;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class SettingActivity extends Activity {
	private EditText setting_old_password;
	private EditText setting_new_password;
	private EditText setting_sure_password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		this.setting_old_password = (EditText) this.findViewById(R.id.setting_old_password);
		this.setting_new_password = (EditText) this.findViewById(R.id.setting_new_password);
		this.setting_sure_password = (EditText) this.findViewById(R.id.setting_sure_password);
	}
	
	/**
	 * Click handler whose checks run in order (old password, empty new fields, mismatch), with the
	 * first failing check showing its toast and ending the handler.
	 */
	public void sure (View v) {
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		String pwd = settings.getString("config_pwd", "");
		String old_password = this.setting_old_password.getText().toString().trim();
		String new_password = this.setting_new_password.getText().toString().trim();
		String sure_password = this.setting_sure_password.getText().toString().trim();
		if (!old_password.equals(pwd)) {
			Toast.makeText(getApplicationContext(), "密码输入错误", Toast.LENGTH_SHORT).show();
		} else {
			if (TextUtils.isEmpty(new_password) || TextUtils.isEmpty(sure_password)) {
				Toast.makeText(getApplicationContext(), "新密码不能为空", Toast.LENGTH_SHORT).show();
			} else {
				if (!new_password.equals(sure_password)) {
					Toast.makeText(getApplicationContext(), "两次新密码输入不一致", Toast.LENGTH_SHORT).show();
				} else {
					// A result of 0 counts as success; any other value leaves the stored
					// preferences unchanged.
					int i = LibAPI.ChangePassword(old_password, new_password);
					if (i == 0) {
						SharedPreferences.Editor edit = settings.edit();
						edit.putString("config_pwd", new_password);
						// Also sets config_savePWD to true, so the new password is marked as
						// saved.
						edit.putBoolean("config_savePWD", true);
						edit.commit();
						Toast.makeText(getApplicationContext(), "密码修改成功", Toast.LENGTH_SHORT).show();
						this.finish();
					} else {
						Toast.makeText(getApplicationContext(), "密码修改失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	public void cancel (View v) {
		finish();
	}
}
