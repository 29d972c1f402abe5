/*
 * Tests the game screens reached from the control screen's game entry. These are the motion pad,
 * which switches the TV into game mode and streams sensor values; the simple key pad with its
 * sensor toggle; and the touch pad, whose coordinates are scaled to the TV's resolution. Each
 * check reads tv.log from a length taken before the action, so only new lines count. Tests that
 * change TV fields through Screens.setTv keep the old values in fields; tearDown restores them and
 * also closes the screens, the sensor service and the app's UDP client.
 */
package syvovio.zk.activity.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.DatagramSocket;
import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import syvovio.zk.R;
import syvovio.zk.Screens;
import syvovio.zk.service.SensorService;

/**
 * The game screens from the bottom bar's game entry, with the TV stand-in (10.251.77.2, 1920*1080)
 * logging the TCP commands and the UDP 7777 datagrams. The phone's screen is 480x950 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h950dp-mdpi")
public class GameActivityTest {

	/**
	 * The old flag, resolution and type of TV .2, set only by tests that change them; null means
	 * there is nothing to restore.
	 */
	private String mFlag, mRslt, mType;
	/**
	 * The service built by hand in the motion test, which sets this back to null after destroying
	 * it.
	 */
	private ServiceController<SensorService> mSensors;

	@After
	public void tearDown() throws Exception {
		Screens.destroyAll();
		if (mSensors != null) mSensors.destroy();
		if (Screens.app().mUDPClient != null) Screens.app().mUDPClient.close();
		if (mFlag != null) Screens.setTv("10.251.77.2", 3, mFlag);
		if (mRslt != null) Screens.setTv("10.251.77.2", 6, mRslt);
		if (mType != null) Screens.setTv("10.251.77.2", 2, mType);
	}

	/** Control screen, the bottom bar's game entry, then the choice button. */
	private static Activity open(int choice) throws Exception {
		// Clicks every bar entry whose type is game, then the choice button on the screen that
		// starts; each next call waits up to 3 s.
		GridView bar = (GridView) Screens.control().findViewById(R.id.mGridView);
		for (int i = 0; i < bar.getCount(); i++) {
			if ("game".equals(((Map<?, ?>) bar.getItemAtPosition(i)).get("type"))) bar.performItemClick(null, i, i);
		}
		Screens.next(3000).findViewById(choice).performClick();
		return Screens.next(3000);
	}

	/** The TV stand-in's log from the given length on, once it holds text. */
	private static String logged(int from, String text) throws Exception {
		// Waits up to 3 s for text but returns the tail either way, so callers must still assert
		// on it.
		Screens.await(() -> {
			try {
				return Screens.log("tv.log").substring(from).contains(text);
			} catch (java.io.IOException e) {
				return false;
			}
		}, 3000);
		return Screens.log("tv.log").substring(from);
	}

	/** Whether the app started (started) or stopped SensorService since the last look. */
	private static boolean sensorService(boolean started) {
		// Drains the queued started or stopped service intents until one names SensorService; the
		// intents read are used up, so a second call sees only later ones.
		for (Intent i; (i = started ? shadowOf(Screens.app()).getNextStartedService()
				: shadowOf(Screens.app()).getNextStoppedService()) != null;) {
			if (i.getComponent().getClassName().equals(SensorService.class.getName())) return true;
		}
		return false;
	}


	@Test
	public void motionPadEntersGameModeSendsPressReleaseAndSensorsThenLeaves() throws Exception {
		SensorManager manager = (SensorManager) Screens.app().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before the pad opens, so the service finds a sensor to listen
		// to.
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(manager).addSensor(acc);
		int from = Screens.log("tv.log").length();
		Activity pad = open(R.id.game_somatosensory);
		assertTrue(pad instanceof Somatosensory);
		assertEquals("已进入游戏模式", ShadowToast.getTextOfLatestToast());
		assertTrue(logged(from, "TCP GAME_CONTROL:ON").contains("TCP GAME_CONTROL:ON"));

		Screens.touch(pad.findViewById(R.id.game_left), MotionEvent.ACTION_DOWN, 10, 10);
		// Pressing game_left sends ACTION=0 with VALUE=20, and releasing it sends ACTION=1 with
		// the same value.
		assertTrue(logged(from, "ACTION=0,VALUE=20").contains("TCP GAMEREMOTE:ACTION=0,VALUE=20"));
		Screens.touch(pad.findViewById(R.id.game_left), MotionEvent.ACTION_UP, 10, 10);
		assertTrue(logged(from, "ACTION=1,VALUE=20").contains("GAMEREMOTE:ACTION=1,VALUE=20"));

		assertTrue(sensorService(true));
		// Robolectric only records the start, so the service is created here to register its
		// listener.
		mSensors = Robolectric.buildService(SensorService.class, new Intent(pad, SensorService.class)).create();
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(acc).setValues(new float[] { 0.5f, 9.75f, -1.25f }).setTimestamp(1).build());
		// Type 1 is the accelerometer's Sensor constant; the three values pass through unchanged.
		assertTrue(logged(from, "UDP7777 SENSOR").contains("10.251.77.2 UDP7777 SENSOR:1/VALUE:X=0.5Y=9.75Z=-1.25"));

		Screens.destroyAll();
		// Closing the pad turns game mode off and stops the service.
		assertTrue(logged(from, "GAME_CONTROL:OFF").contains("GAME_CONTROL:OFF"));
		assertTrue(sensorService(false));
		mSensors.destroy();
		mSensors = null;
		// Destroying the service must leave no sensor listener behind.
		assertTrue(shadowOf(manager).getListeners().isEmpty());
	}

	@Test
	public void gameModeFollowsTheFlagsGameBitElseTheType() throws Exception {
		// With this flag the TV refuses game mode; the old flag is kept for tearDown.
		mFlag = Screens.setTv("10.251.77.2", 3, "11101");
		int from = Screens.log("tv.log").length();
		open(R.id.game_somatosensory);
		assertEquals("该电视不支持游戏模式", ShadowToast.getTextOfLatestToast());
		Screens.destroyAll();
		Screens.setTv("10.251.77.2", 3, "111"); // no game bit: CH_ANDROID4.0 allows it
		int again = Screens.log("tv.log").length();
		open(R.id.game_somatosensory);
		assertEquals("已进入游戏模式", ShadowToast.getTextOfLatestToast());
		assertTrue(logged(again, "GAME_CONTROL:ON").contains("GAME_CONTROL:ON"));
		// The refused attempt logged no GAME_CONTROL:ON between from and again.
		assertFalse(Screens.log("tv.log").substring(from, again).contains("GAME_CONTROL:ON"));
	}

	@Test
	public void simpleKeysSendTheirCodesAndTheSensorButtonToggles() throws Exception {
		Activity pad = open(R.id.game_non_somatosensory);
		int[] keys = { R.id.game_up, R.id.game_down, R.id.game_left, R.id.game_right, R.id.game_ok, R.id.game_back };
		String[] codes = { "18", "19", "20", "21", "22", "24" };
		for (int i = 0; i < keys.length; i++) {
			int at = Screens.log("tv.log").length();
			pad.findViewById(keys[i]).performClick();
			assertTrue(codes[i], logged(at, "TCP " + codes[i]).contains("TCP " + codes[i]));
		}
		Button sensor = (Button) pad.findViewById(R.id.sensor_button);
		sensor.performClick();
		assertTrue(sensorService(true));
		// Each toggle changes the button's text and background resource, and starts or stops the
		// service along with them.
		assertEquals("关闭", sensor.getText().toString());
		assertEquals(R.drawable.game_sensor_open, shadowOf(sensor.getBackground()).getCreatedFromResId());
		sensor.performClick();
		assertTrue(sensorService(false));
		assertEquals("打开", sensor.getText().toString());
		assertEquals(R.drawable.game_sensor_close, shadowOf(sensor.getBackground()).getCreatedFromResId());
	}

	@Test
	public void touchPadScalesToTheTvResolution() throws Exception {
		int from = Screens.log("tv.log").length();
		View pad = open(R.id.game_touch).findViewById(R.id.game_touch);
		// Scaling is linear per axis with 0 mapping to 0: x 105 becomes 200 and 210 becomes 400,
		// while y 400 becomes 300 and 800 becomes 600.
		Screens.touch(pad, MotionEvent.ACTION_DOWN, 105, 400);
		assertTrue(logged(from, "UDP7777 DOWN").contains("UDP7777 DOWN:X0=200Y0=300"));
		Screens.touch(pad, MotionEvent.ACTION_MOVE, 210, 400);
		assertTrue(logged(from, "UDP7777 MOVE").contains("UDP7777 MOVE:X0=400Y0=300"));
		Screens.touch(pad, MotionEvent.ACTION_UP, 210, 800);
		assertTrue(logged(from, "UDP7777 UP").contains("UDP7777 UP:X0=400Y0=600"));
		// ACTION_POINTER_DOWN with index 1 shifted in marks the second pointer going down; the TV
		// gets an MTOUCH carrying both points.
		Screens.touch(pad, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 105, 400, 210, 800);
		assertTrue(logged(from, "MTOUCH").contains("UDP7777 MTOUCH:X0=200Y0=300X1=400Y1=600"));
		// Five pointers in one move give a single MTOUCH with X0 to Y4, each scaled as above.
		Screens.touch(pad, MotionEvent.ACTION_MOVE, 0, 0, 105, 400, 210, 800, 0, 400, 210, 0);
		assertTrue(logged(from, "X4=").contains("MTOUCH:X0=0Y0=0X1=200Y1=300X2=400Y2=600X3=0Y3=300X4=400Y4=0"));
	}

	@Test
	public void touchPadWithoutTheTvResolutionGoesByItsType() throws Exception {
		// With no resolution the type decides; the same touch at (105,400) now yields (400,600),
		// twice the 1920x1080 result.
		mRslt = Screens.setTv("10.251.77.2", 6, "");
		mType = Screens.setTv("10.251.77.2", 2, "CH_UMAX"); // 3840x2160
		int from = Screens.log("tv.log").length();
		Screens.touch(open(R.id.game_touch).findViewById(R.id.game_touch), MotionEvent.ACTION_DOWN, 105, 400);
		assertTrue(logged(from, "UDP7777 DOWN").contains("UDP7777 DOWN:X0=400Y0=600"));
	}

	@Test
	public void touchPadWhoseUdpPortIsTakenDoesNotCrash() throws Exception {
		Screens.control();
		if (Screens.app().mUDPClient != null) Screens.app().mUDPClient.close();
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// An uncaught exception on any thread, including a background sender, lands in crash; the
		// old handler returns in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		try (DatagramSocket taken = new DatagramSocket(7777)) {
			View pad = Screens.start(new Intent(Screens.app(), Touch.class)).findViewById(R.id.game_touch);
			Screens.touch(pad, MotionEvent.ACTION_DOWN, 105, 400);
			// Gives a failing send up to 500 ms to throw before asserting that nothing did.
			Screens.await(() -> crash[0] != null, 500);
			assertNull(crash[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
	}
}
