/*
 * Checks that alarm records from the test platform reach PlayActivity's info panel. It writes a
 * platform with one online device and three alarms, opens the list and waits for the toast naming
 * the first alarm. It then opens live view on row 0 and waits for each alarm's channel line before
 * comparing the text views.
 */
package com.fenrilio.cuplatform;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	private static String text(PlayActivity p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	@Test
	public void platformAlarmsReachTheLiveViewInfoPanel() throws Exception {
		// In the asserted text, the fields after the second map in order to air temperature, air
		// humidity, soil humidity, soil temperature, CO2 and light. The last field is epoch
		// seconds.
		Platform.use("password\tadmin", "device\tGate\tG-1\t1",
				"alarm\t4660\t1\t25.5\t60\t30.2\t18.5\t420\t1200\t1765792800",
				"alarm\t4661\t1\t31\t48.5\t22\t24\t620\t3500\t1765796400",
				"alarm\t4660\t0\t25\t60\t30\t18\t400\t1100\t1765800000");
		ActivityController<DeviceListActivity> list = Platform.startList();
		Platform.waitFor(() -> "4660".equals(ShadowToast.getTextOfLatestToast()));
		ActivityController<PlayActivity> play = Platform.openPlay(list.get(), 0);
		PlayActivity p = play.get();
		SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");

		Platform.waitFor(() -> text(p, R.id.textView_channel).contains("0x1234"));
		// 4660 appears in hex as 0x1234. The time is the record's seconds times 1000, formatted as
		// local HH:mm:ss, so the expectation uses the same formatter.
		assertEquals("    0x1234\t\t" + time.format(new Date(1765792800000L)), text(p, R.id.textView_channel));
		// Values come back with one decimal: 60 shows as 60.0%, and 31 later shows as 31.0℃.
		assertEquals("空气温度:25.5℃\n空气湿度:60.0%", text(p, R.id.alarmtextView1));
		assertEquals("土壤湿度:30.2%\n土壤温度:18.5℃", text(p, R.id.alarmtextView2));
		assertEquals("CO2浓度:420.0ppm\n光照度:1200.0lx", text(p, R.id.alarmtextView3));

		Platform.waitFor(() -> text(p, R.id.textView_channel).contains("0x1235"));
		assertEquals("    0x1235\t\t" + time.format(new Date(1765796400000L)), text(p, R.id.textView_channel));
		assertEquals("空气温度:31.0℃\n空气湿度:48.5%", text(p, R.id.alarmtextView1));
		// The live view is closed through its full lifecycle before the list, so nothing posted by
		// it outlives the test.
		play.pause().stop().destroy();
		list.destroy();
	}
}
