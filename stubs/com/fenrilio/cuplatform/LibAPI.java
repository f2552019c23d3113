/*
 * Stand-in for the vendor's native camera SDK, with the camera platform server and its cameras
 * behind it: neither can be had here. It keeps only the static members that the app calls. The
 * platform (account password, devices, pending alarms) is read from stubs/platform.txt, or from
 * the file that the system property cuplatform.platform names, and is read again when that
 * property names another file; renames and password changes are kept in memory.
 */
package com.fenrilio.cuplatform;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LibAPI {
	private static final int FRAME_RATE = 25;
	private static final int[] AUDIO_PARAMS = { 1, 320 };
	private static final int SAMPLE_RATE = 8000;
	private static final List<String> DOME_COMMANDS = Arrays.asList("PL", "PR", "TU", "TD", "ZIN", "ZOUT");
	private static final int[] CAMERA_COLOURS = { 0xff1565c0, 0xff2e7d32, 0xffc62828, 0xff6a1b9a };

	private static String loadedFrom;
	private static String password;
	/** name, GUID, online flag ("1" or "0") of each device */
	private static List<String[]> devices;
	/** devid, raised flag, six readings and alarmtime of each alarm, in file order */
	private static List<String[]> alarms;
	private static int nextAlarm;
	private static int playing = -1;
	private static int frameCount;
	private static long audioSamples;
	private static long audioDue;
	private static DataOutputStream record;

	private static void platform() {
		String path = System.getProperty("cuplatform.platform", "stubs/platform.txt");
		if (path.equals(loadedFrom)) {
			return;
		}
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("platform file " + path, e);
		}
		password = "";
		devices = new ArrayList<String[]>();
		alarms = new ArrayList<String[]>();
		for (String line : lines) {
			String[] f = line.split("\t");
			if (f[0].equals("password")) {
				password = f[1];
			} else if (f[0].equals("device")) {
				devices.add(Arrays.copyOfRange(f, 1, 4));
			} else if (f[0].equals("alarm")) {
				alarms.add(Arrays.copyOfRange(f, 1, 10));
			}
		}
		nextAlarm = 0;
		playing = -1;
		loadedFrom = path;
	}

	public static synchronized String[] GetDeviceList(int[] typeArray) {
		platform();
		String[] list = new String[devices.size() * 2];
		typeArray[0] = devices.size();
		for (int k = 0; k < devices.size(); k++) {
			list[k * 2] = devices.get(k)[0];
			list[k * 2 + 1] = devices.get(k)[1];
			typeArray[k + 1] = devices.get(k)[2].equals("1") ? 1 : 0;
		}
		return list;
	}

	public static synchronized int StartPlay(int index) {
		platform();
		if (index < 0 || index >= devices.size()) {
			return -13;
		}
		if (!devices.get(index)[2].equals("1")) {
			return -12;
		}
		playing = index;
		frameCount = 0;
		audioSamples = 0;
		audioDue = 0;
		return 0;
	}

	public static synchronized int StopPlay() {
		if (playing < 0) {
			return -1;
		}
		playing = -1;
		return 0;
	}

	/** Paints the playing camera's test picture: its colour with a white bar that moves each frame. */
	public static synchronized int getVideoFrame(int[] videoParams, Bitmap bmp) {
		if (playing < 0) {
			return 0;
		}
		int w = videoParams[0], h = videoParams[1];
		int[] pixels = new int[w * h];
		int bar = (frameCount++ * 8) % w;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				pixels[y * w + x] = (x >= bar && x < bar + w / 10) ? 0xffffffff
						: CAMERA_COLOURS[playing % CAMERA_COLOURS.length];
			}
		}
		bmp.setPixels(pixels, 0, w, 0, 0, w, h);
		if (record != null) {
			try {
				record.writeInt(w);
				record.writeInt(h);
				for (int p : pixels) {
					record.writeInt(p);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return FRAME_RATE;
	}

	public static synchronized int GetAudioParam(int[] audioParams) {
		if (playing < 0) {
			return -1;
		}
		audioParams[0] = AUDIO_PARAMS[0];
		audioParams[1] = AUDIO_PARAMS[1];
		return 0;
	}

	/** A 440 Hz tone, handed out no faster than it plays: null until the next frame is due. */
	public static synchronized short[] GetAudioFrame(int buftime) {
		long now = System.currentTimeMillis();
		if (playing < 0 || now < audioDue) {
			return null;
		}
		short[] frame = new short[AUDIO_PARAMS[0] * buftime * AUDIO_PARAMS[1]];
		for (int i = 0; i < frame.length; i++, audioSamples++) {
			frame[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * audioSamples / SAMPLE_RATE));
		}
		audioDue = Math.max(audioDue, now) + 1000L * frame.length / SAMPLE_RATE;
		return frame;
	}

	public static synchronized int DomeControl(int index, int start, int speed, String cmd) {
		return playing >= 0 && index == playing && DOME_COMMANDS.contains(cmd) ? 0 : -1;
	}

	public static synchronized int StartRecord(String path) {
		if (playing < 0) {
			return -1;
		}
		try {
			record = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(Paths.get(path))));
		} catch (IOException e) {
			return -1;
		}
		return 0;
	}

	public static synchronized int StopRecord() {
		if (record == null) {
			return -1;
		}
		try {
			record.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		record = null;
		return 0;
	}

	public static synchronized int ChangeGuidName(int index, String guid, String newName) {
		platform();
		if (index < 0 || index >= devices.size() || !devices.get(index)[1].equals(guid)
				|| newName == null || newName.isEmpty()) {
			return -1;
		}
		devices.get(index)[0] = newName;
		return 0;
	}

	public static synchronized int ChangePassword(String oldPwd, String newPwd) {
		platform();
		if (!password.equals(oldPwd)) {
			return -1;
		}
		password = newPwd;
		return 0;
	}

	/** Hands on the next alarm not yet handed on: ALARM_TRUE (5) when raised, ALARM_FALSE (6) when ended, 0 for none. */
	public static synchronized int GetAlarmInfo(ck_AlarmInfo info) {
		platform();
		if (nextAlarm >= alarms.size()) {
			return 0;
		}
		String[] a = alarms.get(nextAlarm++);
		info.devid = Integer.parseInt(a[0]);
		info.airtemp = Float.parseFloat(a[2]);
		info.airhumi = Float.parseFloat(a[3]);
		info.soilhumi = Float.parseFloat(a[4]);
		info.soiltemp = Float.parseFloat(a[5]);
		info.CO2density = Float.parseFloat(a[6]);
		info.illuminance = Float.parseFloat(a[7]);
		info.alarmtime = Integer.parseInt(a[8]);
		return a[1].equals("1") ? 5 : 6;
	}

	public static synchronized int RequestLogout() {
		StopPlay();
		return 0;
	}

	public static synchronized int DeleteLibInstance() {
		StopPlay();
		return 0;
	}
}
