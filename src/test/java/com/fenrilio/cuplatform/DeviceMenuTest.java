/*
 * Exercises the long-press device menu end to end. The helper long-presses a live row and runs
 * SelectPicPopupWindow from the intent the list started. It clicks a button and hands the result
 * back to the list, which then shows a rename dialog or opens SettingActivity. It also checks that
 * tapping record and photo rows opens FileListActivity with the device's files. Each test starts
 * with Gate online at row 0 and Shed offline at row 1.
 */
package com.fenrilio.cuplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeviceMenuTest {
	/**
	 * Created per test in platform() and destroyed in leave(), so one test's poll and dialogs
	 * never reach the next.
	 */
	private ActivityController<DeviceListActivity> list;

	@Before
	public void platform() throws Exception {
		Platform.use("password\tadmin", "device\tGate\tG-1\t1", "device\tShed\tG-2\t0");
		list = Platform.startList();
	}

	@After
	public void leave() {
		list.destroy();
	}

	/** Long-presses a device and picks the menu button; the list gets the menu's result. */
	private void menu(int position, int button) {
		DeviceListActivity a = list.get();
		ListView live = (ListView) a.findViewById(R.id.dev_listview);
		// Calls the listener directly with a null view; position doubles as the row id.
		live.getOnItemLongClickListener().onItemLongClick(live, null, position, position);
		Intent popupIntent = shadowOf((Activity) a).getNextStartedActivityForResult().intent;
		SelectPicPopupWindow popup = Robolectric.buildActivity(SelectPicPopupWindow.class, popupIntent).setup().get();
		popup.findViewById(button).performClick();
		assertTrue(popup.isFinishing());
		// Robolectric delivers no result by itself, so the popup's code and intent are fed to the
		// list as onActivityResult would receive them.
		shadowOf((Activity) a).receiveResult(popupIntent, shadowOf(popup).getResultCode(),
				shadowOf(popup).getResultIntent());
	}

	private void rename(String name) {
		// Takes the latest dialog as the rename prompt, types the name and confirms. idle() then
		// runs the posted result and toast.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void renameShowsTheNewNameInAllTabs() {
		DeviceListActivity a = list.get();
		// Remembers the latest dialog so the test can prove a cancel opens no new one.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		menu(1, R.id.btn_cancel);
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
		menu(1, R.id.btn_change_name);
		// The prompt is prefilled with the current name.
		assertEquals("Shed", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		rename("Barn");
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// The new name shows in the same row of all three tabs.
		assertEquals("2 Barn notonline", DeviceListActivityTest.row(a, R.id.dev_listview, 1));
		assertEquals("2 Barn videos", DeviceListActivityTest.row(a, R.id.record_listview, 1));
		assertEquals("2 Barn photos", DeviceListActivityTest.row(a, R.id.photo_listview, 1));

		menu(1, R.id.btn_change_name);
		// An empty name is refused with a failure toast.
		rename("");
		assertEquals("修改失败", ShadowToast.getTextOfLatestToast());
		// the platform keeps the rename: the next poll lists it
		Object before = ((ListView) a.findViewById(R.id.dev_listview)).getAdapter();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		Platform.waitFor(() -> ((ListView) a.findViewById(R.id.dev_listview)).getAdapter() != before);
		assertEquals("2 Barn notonline", DeviceListActivityTest.row(a, R.id.dev_listview, 1));
	}

	/**
	 * Saves a login password in the preferences the settings screen compares against, then opens
	 * that screen through the password menu on row 0.
	 */
	private SettingActivity settings(String savedPwd) {
		SharedPreferences prefs = list.get().getSharedPreferences("MyPrefsFile", Activity.MODE_PRIVATE);
		prefs.edit().putString("config_pwd", savedPwd).commit();
		menu(0, R.id.btn_change_password);
		Intent intent = shadowOf((Activity) list.get()).getNextStartedActivity();
		return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
	}

	/**
	 * Fills the three password fields, clicks the first view whose text is 确定 and returns the
	 * toast that click left.
	 */
	private String sure(SettingActivity s, String old, String pwd, String again) {
		((EditText) s.findViewById(R.id.setting_old_password)).setText(old);
		((EditText) s.findViewById(R.id.setting_new_password)).setText(pwd);
		((EditText) s.findViewById(R.id.setting_sure_password)).setText(again);
		ArrayList<View> buttons = new ArrayList<View>();
		s.getWindow().getDecorView().findViewsWithText(buttons, "确定", View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void passwordChangeChecksInputAndSavesTheNewPassword() {
		SettingActivity s = settings("admin");
		// Each rejection is checked in turn on the same screen: wrong old password, empty new
		// password, then mismatched entries. Only the fourth call succeeds.
		assertEquals("密码输入错误", sure(s, "nimda", "new1", "new1"));
		assertEquals("新密码不能为空", sure(s, "admin", "", ""));
		assertEquals("两次新密码输入不一致", sure(s, "admin", "new1", "new2"));
		assertEquals("密码修改成功", sure(s, "admin", "new1", "new1"));
		assertTrue(s.isFinishing());
		// Success stores the new password under config_pwd.
		assertEquals("new1", s.getSharedPreferences("MyPrefsFile", Activity.MODE_PRIVATE).getString("config_pwd", ""));

		// a login saved before the change: the platform now refuses the old password
		assertEquals("密码修改失败", sure(settings("admin"), "admin", "new2", "new2"));
		// With the saved password matching the platform's, the change goes through.
		assertEquals("密码修改成功", sure(settings("new1"), "new1", "new2", "new2"));
	}

	/**
	 * Opens FileListActivity for a record or photo row and returns its empty view. The view is
	 * tagged with the listed names joined by spaces, so one assertion covers both order and
	 * content.
	 */
	private TextView fileList(int listId, int position) {
		ListView tab = (ListView) list.get().findViewById(listId);
		tab.performItemClick(null, position, position);
		Intent intent = shadowOf((Activity) list.get()).getNextStartedActivity();
		FileListActivity f = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
		ListView files = (ListView) f.findViewById(R.id.file_listview);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < files.getCount(); i++) {
			names.append(files.getItemAtPosition(i)).append(' ');
		}
		TextView empty = (TextView) f.findViewById(R.id.file_empty);
		empty.setTag(names.toString().trim());
		return empty;
	}

	@Test
	public void recordingAndSnapshotTabsListTheDevicesFiles() throws Exception {
		File files = list.get().getFilesDir();
		// Files go under getFilesDir()/camviewer/<kind>/<GUID>. The two recordings are created out
		// of order so the result shows the sort.
		for (String name : new String[] { "record/G-1/20261215-101500.dat", "record/G-1/20261214-090000.dat",
				"picture/G-1/20261215-101501.png" }) {
			File f = new File(files, "camviewer/" + name);
			f.getParentFile().mkdirs();
			f.createNewFile();
		}
		// An existing but empty G-2 folder makes the empty view show.
		new File(files, "camviewer/picture/G-2").mkdirs();
		TextView records = fileList(R.id.record_listview, 0);
		assertEquals("20261214-090000.dat 20261215-101500.dat", records.getTag());
		// With files present the empty view is hidden.
		assertEquals(View.GONE, records.getVisibility());
		assertEquals("20261215-101501.png", fileList(R.id.photo_listview, 0).getTag());

		TextView none = fileList(R.id.photo_listview, 1);
		assertEquals("", none.getTag());
		assertEquals(View.VISIBLE, none.getVisibility());
		assertEquals("没有文件", none.getText().toString());
	}
}
