/*
 * Drives the single-camera screen cam_show end to end: each test logs in, opens the Office DVR's
 * panes, picks a channel in cam_list, then creates cam_show and checks its picture, status texts,
 * sound or shutdown. show leaves the shared state in goal_value as those screens set it, and plays
 * polls the screen and the captured audio. After each test the screen is closed if it is still
 * open, and every thread named Background must have ended.
 */
package mview.sys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.media.ffmpeg.goal_value;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CamShowTest {
	/**
	 * Collects every PCM buffer that any AudioTrack writes after show has added the listener.
	 */
	private final ByteArrayOutputStream sound = new ByteArrayOutputStream();
	private ActivityController<cam_show> cc;
	private cam_show c;

	/** Logs in (P2P box as asked), picks Office and the channel in cam_list, then starts cam_show as the host does. */
	private void show(int channel, boolean p2p) {
		main_form m = Flow.start();
		if (p2p)
			m.findViewById(R.id.chck_p2p).performClick();
		service_list s = Flow.next(Flow.login(m, "demo", "demo123"), service_list.class);
		((ListView) s.findViewById(R.id.serv_list_view)).performItemClick(null, 0, 0);
		camp2p_show p = Flow.next(s, camp2p_show.class);
		Flow.until("pane 0 plays", () -> goal_value.m_CurrCamConnectStatus[0] == 2);
		Flow.tap(p.m_szShowForm[1]);
		cam_list l = Flow.next(p, cam_list.class);
		((ListView) l.findViewById(R.id.cam_list_view)).performItemClick(null, channel, channel);
		// Checks that the box reached the shared flag: 1 for P2P, 0 for TCP.
		assertEquals(p2p ? 1 : 0, goal_value.g_tcp_p2p_en);
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> sound.writeBytes(data));
		// cam_show is built without an intent, so it can only work from what the earlier screens
		// left behind.
		cc = Robolectric.buildActivity(cam_show.class).setup();
		c = cc.get();
	}

	private void plays() throws Exception {
		ImageView screen = c.findViewById(R.id.show_Form);
		Flow.until("a CH01 frame", () -> {
			if (!(screen.getDrawable() instanceof BitmapDrawable))
				return false;
			Bitmap b = ((BitmapDrawable) screen.getDrawable()).getBitmap();
			// CH01's frames are red or dark red, so either colour at the centre means a decoded
			// frame reached the screen, not just any drawable.
			int colour = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
			return colour == 0xFFFF0000 || colour == 0xFFC00000;
		});
		assertEquals(c.getString(R.string.CH_PLAY_string), ((TextView) c.findViewById(R.id.textViewNetStatus)).getText().toString());
		assertEquals(View.GONE, c.findViewById(R.id.probar).getVisibility());
		assertEquals("CH01", ((TextView) c.findViewById(R.id.cam_ch_text)).getText().toString());
		// 396 bytes is one audio packet's payload; the connect restarts the sound at offset 0, so
		// the first bytes played must be the start of audio.pcm.
		Flow.until("sound", () -> sound.size() >= 396);
		byte[] pcm = Files.readAllBytes(Paths.get("stubs/dvr/demo/Office/CH01/audio.pcm"));
		assertArrayEquals(Arrays.copyOf(pcm, 396), Arrays.copyOf(sound.toByteArray(), 396));
	}

	@After
	public void noReceiveThreadIsLeft() {
		// Closing through the back button lets the screen stop its own thread before the join
		// below.
		if (c != null && !c.isFinishing())
			c.findViewById(R.id.camshow_back_bu).performClick();
		// Drops the audio listener, so a later test's buffer is not fed through this one.
		ShadowAudioTrack.resetTest();
		Flow.join("Background");
		for (Thread t : Thread.getAllStackTraces().keySet())
			assertFalse(t.getName() + " still runs", t.getName().startsWith("Background") && t.isAlive());
	}

	@Test
	public void anOnlineChannelShowsItsFramesAndPlaysItsSoundOverTcp() throws Exception {
		show(0, false);
		plays();
	}

	@Test
	public void theP2pBoxPlaysTheSameChannelOverP2p() throws Exception {
		show(0, true);
		plays();
	}

	@Test
	public void anOfflineChannelTimesOutAndCloses() {
		// Channel 2 has no frames: the connect waits its full 1000 ms and fails, and the screen
		// must then close by itself with no receive thread marked running.
		show(2, false);
		Flow.until("the screen closes", () -> c.isFinishing());
		assertEquals(0, goal_value.g_video_thread_running);
	}

	@Test
	public void backDuringAConnectAbortsIt() {
		show(2, false);
		// A Background thread in TIMED_WAITING is the connect sitting in its timed wait on the
		// offline channel.
		Flow.until("connecting", () -> Thread.getAllStackTraces().keySet().stream().anyMatch(
				t -> t.getName().equals("Background") && t.getState() == Thread.State.TIMED_WAITING));
		long start = System.currentTimeMillis();
		c.findViewById(R.id.camshow_back_bu).performClick();
		Flow.until("the screen closes", () -> c.isFinishing());
		// Closing in under 900 ms, below the 1000 ms connect wait, shows that back cut the wait
		// short instead of letting it run out.
		assertTrue(System.currentTimeMillis() - start < 900);
	}

	@Test
	public void backStopsTheReceiveThreadAndCloses() {
		show(0, false);
		// g_connecting back at 0 means the connect has finished and playback has begun.
		Flow.until("playing", () -> goal_value.g_connecting == 0);
		c.findViewById(R.id.camshow_back_bu).performClick();
		// These are read right after the click, with no looper run, so the stop must complete
		// within the click itself.
		assertEquals(0, goal_value.g_video_thread_running);
		assertEquals(0, c.g_exit_done);
		assertTrue(c.isFinishing());
	}

	@Test
	public void theBackKeyClosesAndTheDestroyedScreenStopsItsThread() {
		show(0, false);
		Flow.until("playing", () -> goal_value.g_connecting == 0);
		c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(c.isFinishing());
		// The lifecycle is driven to destroy so that the destroyed screen stops its thread before
		// the join.
		cc.pause().stop().destroy();
		Flow.join("Background");
		assertEquals(0, goal_value.g_video_thread_running);
	}
}
