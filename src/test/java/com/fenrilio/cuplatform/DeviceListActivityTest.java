/*
 * Drives DeviceListActivity against small platform files. It checks that the three tabs are built
 * with one row per device and that pull-to-refresh and the timed poll reload them. It also checks
 * that help opens ShowHelpActivity, that back asks before exiting, and that destroy clears the
 * alarm slots and the poll. Each test starts with Gate online and Shed offline.
 */
package com.fenrilio.cuplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

	@Before
	public void platform() throws Exception {
		Platform.use("password\tadmin", "device\tGate\tG-1\t1", "device\tShed\tG-2\t0");
	}

	/**
	 * Summarises one row as count, title and the resource name of its icon, e.g. "2 Gate online"
	 * for the first of two rows. Rows are maps keyed ItemTitle and ItemImage.
	 */
	static String row(DeviceListActivity a, int listId, int position) {
		ListAdapter adapter = ((ListView) a.findViewById(listId)).getAdapter();
		Map<?, ?> item = (Map<?, ?>) adapter.getItem(position);
		return adapter.getCount() + " " + item.get("ItemTitle") + " " + a.getResources().getResourceEntryName((Integer) item.get("ItemImage"));
	}

	@Test
	public void listFillsTheThreeTabsFromThePlatform() {
		ActivityController<DeviceListActivity> c = Platform.startList();
		DeviceListActivity a = c.get();
		// The loading dialog is already up once setup returns.
		assertEquals("加载数据", shadowOf(ShadowProgressDialog.getLatestDialog()).getTitle());
		TabHost tabs = (TabHost) a.findViewById(android.R.id.tabhost);
		assertEquals(3, tabs.getTabWidget().getChildCount());
		tabs.setCurrentTab(2);
		// The selected tab is light grey and an unselected one is a translucent green, so after
		// switching to tab 2 the two colours differ.
		assertEquals(Color.LTGRAY, ((ColorDrawable) tabs.getTabWidget().getChildAt(2).getBackground()).getColor());
		assertEquals(Color.argb(230, 208, 224, 168), ((ColorDrawable) tabs.getTabWidget().getChildAt(0).getBackground()).getColor());
		assertEquals("2 Gate online", row(a, R.id.dev_listview, 0));
		assertEquals("2 Shed notonline", row(a, R.id.dev_listview, 1));
		// The record and photo tabs list offline Shed too, with their own icons instead of the
		// online state.
		assertEquals("2 Shed videos", row(a, R.id.record_listview, 1));
		assertEquals("2 Gate photos", row(a, R.id.photo_listview, 0));
		c.destroy();
	}

	@Test
	public void pullToRefreshAndTimedPollReloadTheTabs() throws Exception {
		ActivityController<DeviceListActivity> c = Platform.startList();
		DeviceListActivity a = c.get();
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) a.findViewById(R.id.id_swipe_ly);
		// Gate left the platform, so every tab now has one row, Shed's
		Platform.use("password\tadmin", "device\tShed\tG-2\t1");
		// the listener that a pull hands the release to; Robolectric runs no view animation to get there
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		swipe.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		// The refresh finishes off the test's call, so the looper is pumped until the list shows
		// the single row. The spinner must have been switched off by then.
		Platform.waitFor(() -> row(a, R.id.dev_listview, 0).equals("1 Shed online"));
		assertFalse(swipe.isRefreshing());
		assertEquals("1 Shed videos", row(a, R.id.record_listview, 0));
		assertEquals("1 Shed photos", row(a, R.id.photo_listview, 0));

		// the timed poll fetches off the main thread: a platform call in progress doesn't stop the screen
		Platform.use("password\tadmin", "device\tGate\tG-1\t1", "device\tBarn\tG-2\t1");
		// The helper thread holds the LibAPI class lock, as a platform call in progress would. It
		// then waits up to three seconds for the main thread to finish idling. blocked becomes
		// true only if idling stalled behind that lock.
		CountDownLatch held = new CountDownLatch(1);
		CountDownLatch idled = new CountDownLatch(1);
		boolean[] blocked = { false };
		Thread busy = new Thread(() -> {
			synchronized (LibAPI.class) {
				held.countDown();
				try {
					blocked[0] = !idled.await(3, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		});
		busy.start();
		held.await();
		// Two minutes of looper time fire the timed poll. This call must return while the lock is
		// still held.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		idled.countDown();
		busy.join();
		assertFalse(blocked[0]);
		// Once the lock is released, the poll's fetch completes and posts the new rows.
		Platform.waitFor(() -> row(a, R.id.dev_listview, 0).equals("2 Gate online"));
		assertEquals("2 Barn online", row(a, R.id.dev_listview, 1));
		c.destroy();
	}

	@Test
	public void helpButtonOpensHelp() {
		ActivityController<DeviceListActivity> c = Platform.startList();
		c.get().findViewById(R.id.btnHelp).performClick();
		assertEquals(ShowHelpActivity.class.getName(),
				shadowOf((Activity) c.get()).getNextStartedActivity().getComponent().getClassName());
		c.destroy();
	}

	@Test
	public void backAsksToExitAndLeavingClearsAlarmSlots() {
		ActivityController<DeviceListActivity> c = Platform.startList();
		c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("确认要退出么？", shadowOf(dialog).getMessage());
		// A non-zero slot is planted so the check after destroy proves the activity resets
		// ArrayAlarmID.
		DeviceListActivity.ArrayAlarmID[0] = 7;
		c.pause().stop().destroy();
		assertEquals(0, DeviceListActivity.ArrayAlarmID[0]);
		// Destroy must also drop the pending poll callback, or it would keep firing after the
		// screen is gone.
		assertFalse(c.get().pollHandler.hasCallbacks(c.get().pollRunnable));
	}
}
