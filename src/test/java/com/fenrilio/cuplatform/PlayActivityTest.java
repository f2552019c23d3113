/*
 * Tests PlayActivity, the live view opened from the device list, with two shadows. CanvasSurface
 * hands out a Canvas over a shared 320×256 bitmap so drawn frames can be read back. CountingTrack
 * counts the audio samples written. Each test writes a platform with Gate online, Shed offline and
 * Pond online, opens live view on Gate and fires the surface callbacks itself. leave() tears down
 * the surface before the activity.
 */
package com.fenrilio.cuplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioTrack;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PlayActivityTest.CanvasSurface.class, PlayActivityTest.CountingTrack.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayActivityTest {

	/** A surface whose holder gives a Canvas over a bitmap, as a real surface gives one. */
	@Implements(SurfaceView.class)
	public static class CanvasSurface extends ShadowSurfaceView {
		/**
		 * Static so the test can reset and inspect it. Every lockCanvas returns a new Canvas over
		 * this one bitmap.
		 */
		static Bitmap screen;
		final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				return new Canvas(screen);
			}
		};

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/** A track that counts the samples written to it, where Robolectric's takes none. */
	@Implements(AudioTrack.class)
	public static class CountingTrack extends ShadowAudioTrack {
		/**
		 * volatile so a count updated by the writing thread is seen by the test thread polling it.
		 */
		static volatile int written;

		@Implementation
		protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
				boolean isBlocking) {
			// Reports every sample as accepted, so the caller sees complete writes.
			written += sizeInShorts;
			return sizeInShorts;
		}
	}

	private ActivityController<DeviceListActivity> list;
	private ActivityController<PlayActivity> play;
	// Set by surfaceUp, so leavePlay reports a destroyed surface only when one was created.
	private boolean surface;

	@Before
	public void platform() throws Exception {
		Platform.use("password\tadmin", "device\tGate\tG-1\t1", "device\tShed\tG-2\t0", "device\tPond\tG-3\t1");
		CountingTrack.written = 0;
		// A fresh blank bitmap per test; a zero pixel means nothing was drawn there yet.
		CanvasSurface.screen = Bitmap.createBitmap(320, 256, Bitmap.Config.ARGB_8888);
		list = Platform.startList();
	}

	@After
	public void leave() {
		if (play != null) {
			leavePlay();
		}
		list.destroy();
	}

	/** Leaves the live view as the system does: the surface goes before the activity. */
	private void leavePlay() {
		play.pause().stop();
		if (surface) {
			// surfaceDestroyed goes to every callback the activity registered, between stop and
			// destroy.
			holder().getCallbacks().forEach(cb -> cb.surfaceDestroyed(holder()));
		}
		play.destroy();
		play = null;
	}

	private PlayActivity open() {
		play = Platform.openPlay(list.get(), 0);
		return play.get();
	}

	private CanvasSurface.FakeSurfaceHolder holder() {
		return ((CanvasSurface) Shadow.extract(play.get().findViewById(R.id.SurfaceViewID))).holder;
	}

	/** The surface comes up and the first frames are drawn on it. */
	private void surfaceUp() {
		surface = true;
		holder().getCallbacks().forEach(cb -> cb.surfaceCreated(holder()));
		// Pixel (300, 250) lies near the bottom-right corner, so a non-zero value there means a
		// frame covering that corner reached the canvas.
		Platform.waitFor(() -> CanvasSurface.screen.getPixel(300, 250) != 0);
	}

	private String info() {
		return ((TextView) play.get().findViewById(R.id.alarmtextView1)).getText().toString();
	}

	private static int look(View v) {
		// Identifies a button's look by the drawable resource its background was made from.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void tapOpensOnlineCamerasOnly() throws Exception {
		DeviceListActivity a = list.get();
		Platform.tap(a, 1);
		// Row 1 is Shed, offline, so a tap starts nothing.
		assertNull(shadowOf((Activity) a).getNextStartedActivity());

		Platform.tap(a, 2);
		Intent started = Platform.started(a);
		assertEquals(PlayActivity.class.getName(), started.getComponent().getClassName());
		// Row 2 is Pond: the intent carries its index, GUID, name and the list's INSDCARD value.
		assertEquals(2, started.getIntExtra("INDEX", -1));
		assertEquals("G-3", started.getStringExtra("GUID"));
		assertEquals("Pond", started.getStringExtra("name"));
		assertEquals(0, started.getIntExtra("INSDCARD", -1));

		// the camera went offline on the platform after the list was loaded
		Platform.use("password\tadmin", "device\tGate\tG-1\t1", "device\tShed\tG-2\t0", "device\tPond\tG-3\t0");
		Platform.tap(a, 2);
		// Pond is now offline on the platform, so the list toasts this message and starts no
		// activity.
		Platform.waitFor(() -> "无法接收到应答命令".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf((Activity) a).getNextStartedActivity());
	}

	@Test
	public void liveViewDrawsFramesPlaysAudioAndStopsOnLeaving() throws Exception {
		PlayActivity p = open();
		assertEquals("Gate", ((TextView) p.findViewById(R.id.cameraname)).getText().toString());
		surfaceUp();
		int pixel = CanvasSurface.screen.getPixel(300, 250);
		// Checks the colour of the drawn frame, not only that something was drawn.
		assertTrue(Color.blue(pixel) > Color.red(pixel));
		// Waits for two blocks of 8×320 samples. The total must stay a whole multiple of 8×320, so
		// writes come in blocks of that size.
		Platform.waitFor(() -> CountingTrack.written >= 2 * 8 * 320);
		assertEquals(0, CountingTrack.written % (8 * 320));

		// the user leaves the app and comes back: the surface is made anew and both streams go on
		play.pause().stop();
		holder().getCallbacks().forEach(cb -> cb.surfaceDestroyed(holder()));
		// Clearing the screen and the count lets the waits below prove that frames and audio
		// resumed, rather than seeing leftovers.
		CanvasSurface.screen.eraseColor(0);
		CountingTrack.written = 0;
		play.restart().start().resume();
		surfaceUp();
		Platform.waitFor(() -> CountingTrack.written > 0);

		leavePlay();
		// Once the activity has been left, a direct getVideoFrame call returns 0.
		assertEquals(0, LibAPI.getVideoFrame(new int[] { 4, 4 }, Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565)));
	}

	@Test
	public void panTiltZoomSendsCommandsAndLocksOtherDirections() {
		PlayActivity p = open();
		// Each pair is a button to hold and a button for another direction that must be disabled
		// meanwhile. The pairs mix the regular and _f buttons so both sets are covered.
		int[][] presses = { { R.id.leftbtn, R.id.rightbtn }, { R.id.rightbtn_f, R.id.upbtn }, { R.id.upbtn, R.id.downbtn_f },
				{ R.id.downbtn_f, R.id.leftbtn_f } };
		String[] texts = { "云台向左", "云台向右", "云台向上", "云台向下" };
		for (int i = 0; i < presses.length; i++) {
			View button = p.findViewById(presses[i][0]);
			View other = p.findViewById(presses[i][1]);
			// Down shows the direction's label at once. Up clears it and re-enables the others
			// after the stop completes, hence the wait.
			button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			assertEquals(texts[i], info());
			assertFalse(other.isEnabled());
			button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
			Platform.waitFor(() -> other.isEnabled());
			assertEquals("", info());
		}
		// Zoom acts on a click rather than a touch.
		p.findViewById(R.id.zoominbtn).performClick();
		assertEquals("ZIN", info());
		p.findViewById(R.id.zoomoutbtn_f).performClick();
		assertEquals("ZOUT", info());

		// the stream is lost: commands are refused and a failed stop keeps the others locked
		LibAPI.StopPlay();
		// After StopPlay the press is refused with 操作无效. Because the stop on release also fails,
		// leftbtn stays disabled.
		View up = p.findViewById(R.id.upbtn);
		up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals("操作无效", info());
		up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		Platform.waitFor(() -> "".equals(info()));
		assertFalse(p.findViewById(R.id.leftbtn).isEnabled());
	}

	@Test
	public void photoSavesTheDecodedFrameAsPng() throws Exception {
		PlayActivity p = open();
		File dir = new File(p.getFilesDir(), "camviewer/picture/G-1");
		p.findViewById(R.id.takephotobtn).performClick();
		// With no surface yet, the photo click creates no folder.
		assertFalse(dir.exists());

		surfaceUp();
		// a file stands where the camera's picture folder goes, so the photo can't be written
		dir.getParentFile().mkdirs();
		// A plain file at the folder's path blocks creating it, so saving fails with 拍照失败.
		dir.createNewFile();
		p.findViewById(R.id.takephotobtn_f).performClick();
		assertEquals("拍照失败", ShadowToast.getTextOfLatestToast());

		dir.delete();
		p.findViewById(R.id.takephotobtn_f).performClick();
		assertEquals("拍照成功", ShadowToast.getTextOfLatestToast());
		File[] shots = dir.listFiles();
		assertEquals(1, shots.length);
		assertTrue(shots[0].getName().endsWith(".png"));
		byte[] png = Files.readAllBytes(shots[0].toPath());
		// The PNG keeps the full 320-pixel frame width.
		assertEquals(320, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
	}

	@Test
	public void recordButtonStartsAndStopsRecording() throws Exception {
		PlayActivity p = open();
		View record = p.findViewById(R.id.recordbtn);
		View recordF = p.findViewById(R.id.recordbtn_f);
		surfaceUp();
		// a file stands where the camera's record folder goes, so the recording can't open
		File dir = new File(p.getFilesDir(), "camviewer/record/G-1");
		dir.getParentFile().mkdirs();
		dir.createNewFile();
		record.performClick();
		assertEquals("录像失败", info());
		// A failed start leaves the button in its idle look a2_7.
		assertEquals(R.drawable.a2_7, look(record));

		dir.delete();
		record.performClick();
		assertEquals("录像中", info());
		// While recording, both record buttons switch to their recording drawables.
		assertEquals(R.drawable.recording, look(record));
		assertEquals(R.drawable.recording_f, look(recordF));
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".dat"));
		// The .dat file exists from the start and grows as frames arrive.
		Platform.waitFor(() -> files[0].length() > 0);

		// The _f button stops the recording too, and both buttons return to their idle looks.
		recordF.performClick();
		assertEquals("录像结束", info());
		assertEquals(R.drawable.a2_7, look(record));
		assertEquals(R.drawable.record_yt, look(recordF));
	}

	@Test
	public void audioButtonAndSurfaceTapToggleTheTrack() throws Exception {
		PlayActivity p = open();
		View audio = p.findViewById(R.id.btn_openAudio);
		surfaceUp();
		// track is private, so it is read by reflection after audio has started and the field has
		// been set.
		Field trackField = PlayActivity.class.getDeclaredField("track");
		trackField.setAccessible(true);
		Platform.waitFor(() -> CountingTrack.written > 0);
		AudioTrack track = (AudioTrack) trackField.get(p);

		// A tap on the surface turns audio on, the same as the button; the button then toggles
		// between playing and paused.
		p.findViewById(R.id.SurfaceViewID).performClick();
		assertEquals(R.drawable.microphone_on, look(audio));
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		audio.performClick();
		assertEquals(R.drawable.microphone_off, look(audio));
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
		audio.performClick();
		assertEquals(R.drawable.microphone_on, look(audio));
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
	}

	@Test
	public void landscapeShowsTheFullScreenBarAndPortraitRestoresPanels() {
		PlayActivity p = open();
		// Panels hidden in landscape and restored in portrait.
		int[] panels = { R.id.ytline, R.id.TopPanelLine, R.id.CamNameLine, R.id.widget_layout_info };
		Configuration config = new Configuration(p.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The test keeps reading p, so the activity must handle the change without being
		// recreated.
		play.configurationChange(config);
		assertEquals(View.VISIBLE, p.findViewById(R.id.fullscreenbar).getVisibility());
		for (int id : panels) {
			assertEquals(View.GONE, p.findViewById(id).getVisibility());
		}
		config = new Configuration(config);
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		play.configurationChange(config);
		assertEquals(View.GONE, p.findViewById(R.id.fullscreenbar).getVisibility());
		for (int id : panels) {
			assertEquals(View.VISIBLE, p.findViewById(id).getVisibility());
		}
	}
}
