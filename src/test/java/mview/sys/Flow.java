package mview.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;

/** Drives the app as a user does, from its launcher activity. */
final class Flow {
	static main_form start() {
		return Robolectric.buildActivity(main_form.class).setup().get();
	}

	/** Types user and password, presses Login and waits for the login thread. */
	static main_form login(main_form a, String user, String password) {
		((EditText) a.findViewById(R.id.input_id)).setText(user);
		((EditText) a.findViewById(R.id.input_ps)).setText(password);
		a.findViewById(R.id.login_bu_id).performClick();
		join("loginbak");
		idle();
		return a;
	}

	/** Starts the activity that {@code from} asked for, as the system would. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	static service_list serviceList() {
		return next(login(start(), "demo", "demo123"), service_list.class);
	}

	/** Service list, then a tap on that DVR: the four panes. */
	static camp2p_show panes(int dvr) {
		service_list s = serviceList();
		android.widget.ListView list = s.findViewById(R.id.serv_list_view);
		list.performItemClick(null, dvr, dvr);
		return next(s, camp2p_show.class);
	}

	/** A finger down on the view, then the main looper runs what it sent. */
	static void tap(android.view.View v) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle();
	}

	/** Runs the main looper until the condition holds, 10 s at most. */
	static void until(String what, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the threads of that name to end. */
	static void join(String name) {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals(name))
				try {
					t.join(10000);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
	}
}
