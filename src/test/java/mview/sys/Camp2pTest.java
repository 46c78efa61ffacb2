/*
 * Checks the four-pane screen camp2p_show against the Office DVR's frame folders. Pane 0 starts on
 * camera 0, an empty pane opens cam_list and the picked channel plays there, and taps, the connect
 * button and the back key change which panes run and how they are laid out. Panes are told apart
 * by the centre pixel of their bitmaps, because each channel's frames have known centre colours.
 * After each test the back key closes the screen, and every thread named BackgroundCH1 to
 * BackgroundCH4 must have ended.
 */
package mview.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.media.ffmpeg.goal_value;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Camp2pTest {
	/**
	 * Centre colours of CH01's frames (red, dark red) and of CH02's (green, dark green); a feed
	 * cycles through its frames, so either colour of a pair can be showing.
	 */
	private static final int RED = 0xFFFF0000, DARK_RED = 0xFFC00000, GREEN = 0xFF00FF00, DARK_GREEN = 0xFF00C000;
	/**
	 * Centre colour of a pane with no camera.
	 */
	private static final int ADD_GREY = 0xFF505050;
	private camp2p_show p;

	/**
	 * The pane's drawable must be a BitmapDrawable, or the cast fails.
	 */
	private static int colour(video_image pane) {
		Bitmap b = ((BitmapDrawable) pane.getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	private static boolean shows(video_image pane, int a, int b) {
		int c = colour(pane);
		return c == a || c == b;
	}

	private void playingPaneZero(int dvr) {
		p = Flow.panes(dvr);
		Flow.until("pane 0 plays camera 0", () -> shows(p.m_szShowForm[0], RED, DARK_RED));
	}

	/**
	 * Takes the cam_list that a tap on an empty pane started, clicks that row and returns the new
	 * camp2p_show; callers store it in p, so that later taps and the cleanup reach the live
	 * screen.
	 */
	private camp2p_show pick(int channel) {
		cam_list c = Flow.next(p, cam_list.class);
		ListView list = c.findViewById(R.id.cam_list_view);
		list.performItemClick(null, channel, channel);
		return Flow.next(c, camp2p_show.class);
	}

	@After
	public void noReceiveThreadIsLeft() {
		if (p != null && !p.isFinishing())
			p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		for (int i = 1; i <= 4; i++)
			Flow.join("BackgroundCH" + i);
		for (Thread t : Thread.getAllStackTraces().keySet())
			assertFalse(t.getName() + " still runs", t.getName().startsWith("BackgroundCH") && t.isAlive());
	}

	@Test
	public void paneZeroPlaysCameraZeroAndLogsTheLink() {
		playingPaneZero(0);
		// The link log numbers channels from one: camera 0 logs as CH[1].
		String ok = "CH[1]" + p.getString(R.string.LINK_S_P2PLinkSuccess);
		Flow.until("the link message", () -> ok.equals(((TextView) p.findViewById(R.id.link_log)).getText().toString()));
		assertEquals("CH01", ((TextView) p.findViewById(R.id.cam_ch_text)).getText().toString());
		// 2 is the status a playing pane holds.
		assertEquals(2, goal_value.m_CurrCamConnectStatus[0]);
	}

	@Test
	public void aPickedChannelPlaysBesidePaneZeroUntilBackStopsEveryPane() {
		playingPaneZero(0);
		Flow.tap(p.m_szShowForm[1]);
		p = pick(1);
		Flow.until("pane 1 plays CH02", () -> shows(p.m_szShowForm[1], GREEN, DARK_GREEN));
		Flow.until("pane 0 plays on", () -> shows(p.m_szShowForm[0], RED, DARK_RED));
		// Pane 1 now holds camera index 1.
		assertEquals(1, goal_value.m_ShowFormCamIndex[1]);

		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(service_list.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		assertTrue(p.isFinishing());
		// Back must clear the connect status of every pane, not only the active one.
		for (int i = 0; i < 4; i++)
			assertEquals(0, goal_value.m_CurrCamConnectStatus[i]);
		// Pane 0's stream now answers a poll at once with 0 and status 0, which
		// native_GetCamRecvStatus gives only when the feed has ended or been dropped; a feed still
		// open but silent would give 25.
		int[] status = new int[1];
		assertEquals(0, goal_value.ffmpeg.native_GetCamRecvStatus(0, 0, 0, status));
		assertEquals(0, status[0]);
	}

	@Test
	public void theConnectButtonStopsTheActivePane() {
		playingPaneZero(0);
		ImageButton connect = p.findViewById(R.id.connectbu);
		// While a pane plays the button shows the stop icon; after the click it must show play.
		assertEquals(R.drawable.cam_stop, shadowOf(connect.getDrawable()).getCreatedFromResId());
		connect.performClick();
		// Runs what the click posted to the main looper before the checks.
		Flow.idle();
		assertEquals(0, goal_value.m_CurrCamConnectStatus[0]);
		assertEquals(0, goal_value.m_ShowFormStatus[0]);
		assertEquals(ADD_GREY, colour(p.m_szShowForm[0]));
		assertEquals(R.drawable.cam_play, shadowOf(connect.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aDoubleTapShowsOnePaneAloneAndAnotherBringsBackFour() throws Exception {
		playingPaneZero(0);
		LinearLayout top = p.findViewById(R.id.linearLayouttop), bottom = p.findViewById(R.id.linearLayoutbottom);
		Flow.tap(p.m_szShowForm[0]);
		Flow.tap(p.m_szShowForm[0]);
		// Shown alone, one pane is the only child left in the two rows, and its bitmap is remade
		// at the full screen width.
		assertEquals(1, top.getChildCount() + bottom.getChildCount());
		assertEquals(p.g_screen_width, p.m_szBitMap[0].getWidth());
		Flow.until("the big pane plays", () -> shows(p.m_szShowForm[0], RED, DARK_RED));
		// A decode holds its bitmap's lock: the four panes' bitmaps must wait for it.
		Bitmap big = p.m_szBitMap[0];
		boolean[] replacedDuringDecode = new boolean[1];
		// The latch ensures the lock on the big bitmap is already held before the taps ask for
		// four panes again.
		CountDownLatch decoding = new CountDownLatch(1);
		Thread decode = new Thread(() -> {
			synchronized (big) {
				decoding.countDown();
				try {
					// The lock is held for 300 ms while the two taps below switch back to four
					// panes.
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				// Had the swap not waited for the lock, m_szBitMap[0] would already differ from
				// the big bitmap here.
				replacedDuringDecode[0] = p.m_szBitMap[0] != big;
			}
		});
		decode.start();
		decoding.await();
		Flow.tap(p.m_szShowForm[0]);
		Flow.tap(p.m_szShowForm[0]);
		decode.join();
		assertFalse(replacedDuringDecode[0]);
		// Back to four panes: two in each row, with pane bitmaps at half the screen width.
		assertEquals(2, top.getChildCount());
		assertEquals(2, bottom.getChildCount());
		assertEquals(p.g_screen_width / 2, p.m_szBitMap[0].getWidth());
	}

	@Test
	public void anOfflineChannelClosesItsPaneEvenWhenAnotherIsActive() {
		playingPaneZero(0);
		Flow.tap(p.m_szShowForm[1]);
		// Channel 2's folder has no frames, so each status poll of pane 1 waits FRAME_MS (100 ms)
		// and then reports 25, a timeout.
		p = pick(2);
		Flow.tap(p.m_szShowForm[0]);
		// The tap makes pane 0 the active one; the offline pane 1 must still close on its own.
		assertEquals(0, goal_value.m_Curr_ShowFormIndex);
		Flow.until("the offline pane closes", () -> goal_value.m_ShowFormStatus[1] == 0);
		assertEquals(0, goal_value.m_CurrCamConnectStatus[1]);
		assertEquals(ADD_GREY, colour(p.m_szShowForm[1]));
		// Pane 0 must go on playing while pane 1 closes.
		assertEquals(2, goal_value.m_CurrCamConnectStatus[0]);
	}

	@Test
	public void anOfflinePaneClosesWhileAnotherIsShownAlone() {
		playingPaneZero(0);
		Flow.tap(p.m_szShowForm[1]);
		p = pick(2);
		Flow.tap(p.m_szShowForm[0]);
		// The second quick tap shows pane 0 alone, so pane 1 is hidden when it closes.
		Flow.tap(p.m_szShowForm[0]);
		Flow.until("the offline pane closes", () -> goal_value.m_ShowFormStatus[1] == 0);
		assertEquals(0, goal_value.m_CurrCamConnectStatus[1]);
		assertEquals(2, goal_value.m_CurrCamConnectStatus[0]);
	}

	@Test
	public void theCameraListBackKeyAndButtonReturnToThePanes() {
		playingPaneZero(0);
		Flow.tap(p.m_szShowForm[2]);
		cam_list c = Flow.next(p, cam_list.class);
		c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key on cam_list returns to the panes and leaves pane 0 at status 3; the wait
		// below needs it back at 2 and playing.
		assertEquals(3, goal_value.m_CurrCamConnectStatus[0]);
		assertEquals(camp2p_show.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
		// The back button does the same. Each started activity is read only once, so Flow.next
		// below takes this second start.
		c.findViewById(R.id.cam_back_bu).performClick();
		p = Flow.next(c, camp2p_show.class);
		Flow.until("pane 0 plays on", () -> goal_value.m_CurrCamConnectStatus[0] == 2 && shows(p.m_szShowForm[0], RED, DARK_RED));
	}

	@Test
	public void aPaneSendsOneClickThenDoubleClickAndDrawsItsState() throws Exception {
		playingPaneZero(0);
		List<Integer> sent = new ArrayList<>();
		// Replaces the screen's handler, so taps are only recorded, as what * 10 + value; value
		// carries the pane index, 3 here.
		p.mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				sent.add(msg.what * 10 + msg.getData().getInt("value"));
			}
		};
		video_image pane = p.m_szShowForm[3];
		boolean before = pane.m_isActive;
		Flow.tap(pane);
		// Each tap flips m_isActive, so two taps bring it back to where it began.
		assertEquals(!before, pane.m_isActive);
		Flow.tap(pane);
		assertEquals(before, pane.m_isActive);
		// A 900 ms pause puts the third tap outside the double-click window, so it counts as a new
		// single click.
		Thread.sleep(900);
		Flow.tap(pane);
		assertEquals(List.of(video_image.CAM_ONE_CLICK * 10 + 3, video_image.CAM_DOUBLE_CLICK * 10 + 3,
				video_image.CAM_ONE_CLICK * 10 + 3), sent);

		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// The pane's border shows its state: the left edge at mid-height is green when the pane is
		// active and white when it is not.
		pane.m_isActive = true;
		pane.draw(new Canvas(b));
		assertEquals(Color.GREEN, b.getPixel(0, 15));
		pane.m_isActive = false;
		pane.draw(new Canvas(b));
		assertEquals(Color.WHITE, b.getPixel(0, 15));
	}
}
