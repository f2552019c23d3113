/*
 * Builds a sorted list of file names for one device's snapshots or recordings. onCreate reads the
 * IsPhotos and GUID extras and gathers names from the matching camviewer folder in app-private
 * storage. When external storage is mounted, it also gathers them from the same path under
 * /sdcard. It shows the names in a plain list, and the list's empty view appears when nothing was
 * found.
 */
package com.fenrilio.cuplatform;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 列出 PlayActivity 为某个设备保存的快照或录像文件
 */
public class FileListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filelist);
		Bundle bundle = this.getIntent().getExtras();
		boolean isPhotos = bundle.getBoolean("IsPhotos");
		String strGUID = bundle.getString("GUID");
		String sub = (isPhotos ? "/camviewer/picture/" : "/camviewer/record/") + strGUID;
		ArrayList<String> names = new ArrayList<String>();
		addNames(names, new File(getApplicationContext().getFilesDir(), sub));
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			addNames(names, new File("/sdcard" + sub));
		}
		// Sorting by name puts 20261214-090000.dat before 20261215-101500.dat. A name found under
		// both roots stays twice.
		Collections.sort(names);
		ListView list = (ListView) findViewById(R.id.file_listview);
		list.setEmptyView(findViewById(R.id.file_empty));
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	private void addNames(ArrayList<String> names, File dir) {
		// list() gives null for a missing folder or a plain file, so such a root adds nothing.
		String[] files = dir.list();
		if (files != null) {
			Collections.addAll(names, files);
		}
	}
}
