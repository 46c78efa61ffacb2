/*
 * Checks the login screen main_form and the DVR list service_list against the demo account's data
 * folder. A good login lists the account's DVRs, while a wrong or incomplete one stays on the
 * screen; the save box decides what is remembered, and tapping a DVR sets up pane 0 for
 * camp2p_show. The back key and back button on each screen are checked too.
 */
package mview.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.media.ffmpeg.goal_value;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Builds the row's view from the adapter, so the text can be read even though the list has not
	 * laid out its children.
	 */
	private static String title(ListView list, int row) {
		View v = list.getAdapter().getView(row, null, list);
		return ((TextView) v.findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void loginOpensTheServerListWithTheAccountsDvrs() {
		ListView list = Flow.serviceList().findViewById(R.id.serv_list_view);
		assertEquals(2, list.getCount());
		// Rows come in folder-name order; the Chinese name shows that names survive the GB2312
		// encoding used to pass them.
		assertEquals("Office", title(list, 0));
		assertEquals("仓库", title(list, 1));
	}

	@Test
	public void wrongPasswordShowsTheLinkErrorAndStays() {
		// Flow.login has already waited for the login thread and run the looper, so the dialog is
		// up.
		main_form a = Flow.login(Flow.start(), "demo", "wrong");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.Service_Link_Error_string), shadowOf(d).getMessage());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(a.findViewById(R.id.login_bu_id).isEnabled());
		// A failed login gives the button back and hides the progress bar.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.logoBar).getVisibility());
	}

	@Test
	public void anEmptyFieldDoesNothing() {
		main_form a = Flow.start();
		((EditText) a.findViewById(R.id.input_id)).setText("demo");
		// With the password left empty, the click must start nothing: the button stays enabled,
		// the bar stays hidden and nothing is saved.
		a.findViewById(R.id.login_bu_id).performClick();
		assertTrue(a.findViewById(R.id.login_bu_id).isEnabled());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.logoBar).getVisibility());
		assertTrue(a.getSharedPreferences(main_form.save_key_filename, 0).getAll().isEmpty());
	}

	@Test
	public void theSaveBoxRemembersTheLoginForTheNextStart() {
		Flow.login(Flow.start(), "demo", "demo123");
		main_form again = Flow.start();
		// A fresh main_form fills both fields from what the previous login saved.
		assertEquals("demo", ((EditText) again.findViewById(R.id.input_id)).getText().toString());
		assertEquals("demo123", ((EditText) again.findViewById(R.id.input_ps)).getText().toString());
		assertEquals("the saved login stays out of backups", 0, again.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
	}

	@Test
	public void uncheckedSaveBoxStoresNothing() {
		main_form a = Flow.start();
		// The save box starts checked, since the test above saves without touching it; one click
		// clears it before the login.
		a.findViewById(R.id.save_en_bu).performClick();
		Flow.login(a, "demo", "demo123");
		assertTrue(a.getSharedPreferences(main_form.save_key_filename, 0).getAll().isEmpty());
	}

	@Test
	public void tappingADvrOpensTheFourPanesWithPaneZeroOnCameraZero() {
		service_list s = Flow.serviceList();
		ListView list = s.findViewById(R.id.serv_list_view);
		// Row 1 is the second DVR in name order, 仓库.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(camp2p_show.class.getName(), i.getComponent().getClassName());
		// The tap sets the shared state that camp2p_show starts from: DVR index 1, pane 0 on
		// camera 0 with both of its statuses at 1, and pane 1 unused.
		assertEquals(1, goal_value.g_select_serv_index);
		assertEquals(0, goal_value.m_ShowFormCamIndex[0]);
		assertEquals(1, goal_value.m_ShowFormStatus[0]);
		assertEquals(1, goal_value.m_CurrCamConnectStatus[0]);
		assertEquals(0, goal_value.m_ShowFormStatus[1]);
		assertTrue(s.isFinishing());
	}

	@Test
	public void anEmptyPaneOpensTheCameraListOfThatDvr() {
		camp2p_show p = Flow.panes(1);
		Flow.tap(p.m_szShowForm[1]);
		ListView list = Flow.next(p, cam_list.class).findViewById(R.id.cam_list_view);
		// The second DVR has a single camera, 大门.
		assertEquals(1, list.getCount());
		assertEquals("大门", title(list, 0));
	}

	@Test
	public void backKeyOpensHomeAndEndsTheProcess() {
		main_form a = Flow.start();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, i.getAction());
		assertTrue(i.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(a.isFinishing());
		// Besides finishing, the back key starts the home screen and kills the app's own process.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void serverListBackKeyAndButtonReturnToLogin() {
		service_list s = Flow.serviceList();
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// getNextStartedActivity takes the oldest unread start, so each check sees the start made
		// by the step just before it.
		assertEquals(main_form.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		s.findViewById(R.id.back_bu).performClick();
		assertEquals(main_form.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertTrue(s.isFinishing());
	}
}
