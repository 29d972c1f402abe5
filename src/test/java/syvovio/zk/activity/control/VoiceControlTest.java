/*
 * Tests the control screen's voice page against the TV at 10.251.77.2. Holding the microphone
 * opens a voice session over TCP and streams the recorded audio as UDP 7878 packets. Releasing it
 * closes the session with a packet count that must match what arrived. Other cases cover a taken
 * UDP port, TVs that lack voice, the arrow and back keys, the volume popup and the how-to dialog.
 * Every TV field changed with Screens.setTv is put back in finally, and the audio source is
 * cleared after each test.
 */
package syvovio.zk.activity.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syvovio.zk.activity.control.ControlActivityTest.mark;
import static syvovio.zk.activity.control.ControlActivityTest.page;
import static syvovio.zk.activity.control.ControlActivityTest.since;
import static syvovio.zk.activity.control.ControlActivityTest.tab;
import static syvovio.zk.activity.control.ControlActivityTest.tvGot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.net.DatagramSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import syvovio.zk.R;
import syvovio.zk.Screens;
import syvovio.zk.widget.VerticalSeekBar;
import syvovio.zk.widget.VerticalSeekBarLayoutView;

/** The voice page: the microphone (Robolectric's AudioRecord), its keys and the volume slider. */
@RunWith(RobolectricTestRunner.class)
public class VoiceControlTest {

	@After
	public void close() {
		// Without this, the tone source set by one test would feed the microphone in the next.
		ShadowAudioRecord.clearSource();
	}

	private static View voicePage() throws Exception {
		Activity control = Screens.control();
		tab(control, 1);
		return page(control, R.id.control_voice);
	}

	/**
	 * A single-pointer event at (10,10) whose down time equals its event time.
	 */
	private static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
	}

	@Test
	public void holdingTheMicSendsOpenTheAudioItsCountAndClose() throws Exception {
		// the microphone: a 440 Hz tone, at the pace of real recording
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// The sample index is kept across reads, so the sine keeps its phase from one buffer
			// to the next.
			int n;
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					// At 16000 samples of 2 bytes a second, 32 bytes last 1 ms, so an 8000-byte
					// read takes 250 ms, as it would on a device.
					Thread.sleep(size / 32);
				} catch (InterruptedException e) {
				}
				// Writes 16-bit samples low byte first; an odd last byte is left unwritten, while
				// the full size is still returned.
				for (int i = 0; i + 1 < size; i += 2, n++) {
					short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 16000));
					data[offset + i] = (byte) s;
					data[offset + i + 1] = (byte) (s >> 8);
				}
				return size;
			}
		});
		View voice = voicePage().findViewById(R.id.control_voice);
		int mark = mark();
		touch(voice, MotionEvent.ACTION_DOWN);
		assertTrue(tvGot(mark, "10.251.77.2 TCP voice:open\n"));
		assertTrue(tvGot(mark, "UDP7878 8000 bytes"));
		// Keeps the mic held for 600 ms; the condition is never true, so this is a plain wait.
		Screens.await(() -> false, 600);
		touch(voice, MotionEvent.ACTION_UP);
		assertTrue(tvGot(mark, "10.251.77.2 TCP voice:close\n"));
		assertTrue(tvGot(mark, "UDP7878 VoicePacketNum:"));
		Matcher count = Pattern.compile("VoicePacketNum:(\\d+)").matcher(since(mark));
		assertTrue(count.find());
		// Splitting with limit -1 keeps trailing empty pieces, so the pieces minus one give how
		// many 8000-byte packets the TV logged.
		int packets = since(mark).split("10.251.77.2 UDP7878 8000 bytes", -1).length - 1;
		// The VoicePacketNum the app sends at close must equal the number of packets that arrived.
		assertEquals(packets, Integer.parseInt(count.group(1)));
		assertTrue(packets >= 2);
	}

	@Test
	public void aMicWhoseUdpPortIsTakenStopsRecordingAndSaysSo() throws Exception {
		View voice = voicePage().findViewById(R.id.control_voice);
		// Holding UDP 7878 here makes the app's voice send fail; the socket is freed when the
		// block ends.
		try (DatagramSocket taken = new DatagramSocket(7878)) {
			touch(voice, MotionEvent.ACTION_DOWN);
			assertTrue(Screens.await(() -> "录音失败".equals(ShadowToast.getTextOfLatestToast()), 3000));
			// The private static record field is read by reflection to check that recording was
			// stopped rather than left running.
			AudioRecord record = ReflectionHelpers.getStaticField(VoiceControl.class, "record");
			assertEquals(AudioRecord.RECORDSTATE_STOPPED, record.getRecordingState());
			touch(voice, MotionEvent.ACTION_UP);
		}
	}

	@Test
	public void aTvWithoutVoiceByFlagOrByTypeGivesTheToast() throws Exception {
		String old = Screens.setTv("10.251.77.2", 3, "01111");
		try {
			View voice = voicePage().findViewById(R.id.control_voice);
			int mark = mark();
			touch(voice, MotionEvent.ACTION_DOWN);
			assertEquals("该电视不支持语音功能", ShadowToast.getTextOfLatestToast());
			touch(voice, MotionEvent.ACTION_UP);
			assertFalse(since(mark).contains("voice:open"));
			// Closes the screens and calls preConnect(null), so the second case starts from a new
			// control screen.
			Screens.destroyAll();
			Screens.app().preConnect(null);

			// a short flag: the TV's type decides (CH_LCD has no voice)
			Screens.setTv("10.251.77.2", 3, "1");
			String type = Screens.setTv("10.251.77.2", 2, "CH_LCD");
			try {
				voice = voicePage().findViewById(R.id.control_voice);
				// Clears the first case's toast, so the assertion can only pass on a toast from
				// this touch.
				ShadowToast.reset();
				touch(voice, MotionEvent.ACTION_DOWN);
				assertEquals("该电视不支持语音功能", ShadowToast.getTextOfLatestToast());
			} finally {
				Screens.setTv("10.251.77.2", 2, type);
			}
		} finally {
			Screens.setTv("10.251.77.2", 3, old);
		}
	}

	@Test
	public void keysAndTheVolumeSliderShowingAndSettingTheTvVolume() throws Exception {
		View page = voicePage();
		int[] ids = { R.id.control_up, R.id.control_down, R.id.control_left, R.id.control_right, R.id.control_ok,
				R.id.voice_back };
		// Key codes in the same order as ids; the TV log must show each one as its own TCP line.
		String[] codes = { "18", "19", "20", "21", "22", "24" };
		for (int i = 0; i < ids.length; i++) {
			int mark = mark();
			page.findViewById(ids[i]).performClick();
			assertTrue(codes[i], tvGot(mark, "10.251.77.2 TCP " + codes[i] + "\n"));
		}

		int mark = mark();
		page.findViewById(R.id.control_adjust_sound).performClick();
		assertTrue(tvGot(mark, "10.251.77.2 TCP TV_CONTROL:GET_VOLUME\n"));
		PopupWindow pop = shadowOf(Screens.app()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		VerticalSeekBar bar = ((VerticalSeekBarLayoutView) pop.getContentView()).bar;
		// 30 is the volume the TV answered to GET_VOLUME.
		assertEquals(30, bar.getProgress());
		try {
			// The bar has no size until it is laid out; at 40x400, a touch at y=100, a quarter of
			// the way down from the top, sets progress 75.
			bar.layout(0, 0, 40, 400);
			long t = SystemClock.uptimeMillis();
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 100, 0));
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 20, 100, 0));
			assertEquals(75, bar.getProgress());
			assertTrue(tvGot(mark, "10.251.77.2 TCP TV_CONTROL:SET_VOLUME=75\n"));
			// Only the touched value goes to the TV; the starting 30 is not sent back.
			assertFalse(since(mark).contains("SET_VOLUME=30"));
			// A second click on the same button hides the popup.
			page.findViewById(R.id.control_adjust_sound).performClick();
			assertFalse(pop.isShowing());
		} finally {
			// Puts field 7 back to 30, the volume the slider started at.
			Screens.setTv("10.251.77.2", 7, "30");
		}
	}

	@Test
	public void theHowToShowsOnEachVisitUntilDontShowAgain() throws Exception {
		// Setting isPrompt true in CHZK_base makes the how-to appear when the voice tab opens.
		Screens.app().getSharedPreferences("CHZK_base", Context.MODE_PRIVATE).edit().putBoolean("isPrompt", true).commit();
		Activity control = Screens.control();
		tab(control, 1);
		AlertDialog howTo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("按住话筒说话，松开后发送", shadowOf(howTo).getMessage());
		// The negative button leaves the prompt on, so the next visit shows a new dialog.
		howTo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		tab(control, 0);
		tab(control, 1);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != howTo && again.isShowing());
		// The positive button ends the prompt: after another visit, the latest dialog is still
		// this one.
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tab(control, 0);
		tab(control, 1);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == again);
	}
}
