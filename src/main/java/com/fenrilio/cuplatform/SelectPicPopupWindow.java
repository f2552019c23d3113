/*
 * Shows a three-button menu as its own activity and reports the choice to its caller through
 * setResult. Change-name returns result "1" and change-password returns "2".
 */
package com.fenrilio.cuplatform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * 长按设备时弹出的菜单: "1" 修改名称, "2" 修改密码, 取消时不返回数据
 */
public class SelectPicPopupWindow extends Activity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectpicpopupwindow);
		findViewById(R.id.btn_change_name).setOnClickListener(this);
		findViewById(R.id.btn_change_password).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_change_name) {
			setResult(RESULT_OK, new Intent().putExtra("result", "1"));
		} else if (v.getId() == R.id.btn_change_password) {
			setResult(RESULT_OK, new Intent().putExtra("result", "2"));
		}
		// Cancel sets no result, so the caller gets the default RESULT_CANCELED with no intent.
		// Every button closes the menu.
		finish();
	}
}
