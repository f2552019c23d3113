/*
 * Runs the device list as a start-up check and prints it. For each of the three tabs it prints the
 * tab title and every row's title. An online or offline label is added when the row's icon is
 * R.drawable.online or R.drawable.notonline.
 */
package com.fenrilio.cuplatform;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * The start: does the host's part under Robolectric. It launches DeviceListActivity with INSDCARD 0
 * on the platform in stubs/platform.txt, lets the list load and prints each tab's rows.
 * Run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		// This test calls no Platform.use, so it reads whatever file cuplatform.platform already
		// names.
		DeviceListActivity a = Platform.startList().get();
		String[] tabs = { "实时视频", "录像回放", "快照查询" };
		int[] lists = { R.id.dev_listview, R.id.record_listview, R.id.photo_listview };
		for (int t = 0; t < 3; t++) {
			System.out.println(tabs[t]);
			ListAdapter adapter = ((ListView) a.findViewById(lists[t])).getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
				Object image = row.get("ItemImage");
				// Record and photo rows carry other icons, so they print with no state label.
				String state = image.equals(R.drawable.online) ? "  在线 online"
						: image.equals(R.drawable.notonline) ? "  离线 offline" : "";
				System.out.println("\t" + row.get("ItemTitle") + state);
			}
		}
	}
}
