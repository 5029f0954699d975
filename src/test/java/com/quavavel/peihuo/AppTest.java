package com.quavavel.peihuo;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.quavavel.peihuo.activity.CollectActivity;
import com.quavavel.peihuo.activity.LoginActivity;
import com.quavavel.peihuo.activity.MainActivity;
import com.quavavel.peihuo.activity.PeihuoActivity;
import com.quavavel.peihuo.activity.PublishActivity;
import com.quavavel.peihuo.activity.StartActivity;
import com.quavavel.peihuo.activity.SubscribeActivity;
import com.quavavel.peihuo.activity.SwitchPortActivity;
import com.quavavel.peihuo.db.OrmliteDbHelper;
import com.quavavel.peihuo.entity.PortEntity;
import com.quavavel.peihuo.net.HttpClientHelper;
import com.quavavel.peihuo.refreshlistview.UpRefreshListView;
import com.quavavel.peihuo.utils.ExpressionUtils;
import com.quavavel.peihuo.utils.U;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import harborlink.HarborServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the server replacement: each test starts from the data
 * file's state and a new process (the app's static state cleared).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * The harbour server replacement, started and reset before each test.
	 */
	protected HarborServer server;

	/** The controllers of the activities a test has built, to take them through their lifecycle. */
	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

	@Before
	public void startServer() throws Exception {
		// Start, then reset to the data file's state, so writes from an earlier test are gone
		// before the app is launched.
		server = HarborServer.start();
		server.reset();
		// The map is static, so without clearing it the activities of earlier tests would stay in
		// it and stay reachable.
		controllers.clear();
		newProcess();
	}

	/** Lets the app's threads still at work land their answers in this test, not the next. */
	@After
	public void settle() throws Exception {
		// Runs for 300 ms of real time in rounds of 20 ms of looper time plus a 20 ms sleep, so
		// background threads can post to the looper and have their posts run.
		long end = System.currentTimeMillis() + 300;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	/** The app's static state as in a new process; the app's files stay. */
	protected static void newProcess() throws Exception {
		// The static non-final fields of these classes are cleared by reflection, as if the
		// classes had just been loaded.
		for (Class<?> c : new Class<?>[] { U.class, OrmliteDbHelper.class, HttpClientHelper.class,
				ExpressionUtils.class, UpRefreshListView.class, PeihuoActivity.class, CollectActivity.class,
				PublishActivity.class, SubscribeActivity.class, SwitchPortActivity.class }) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
					f.setAccessible(true);
					Class<?> t = f.getType();
					// Only boolean and int fields get a non-null value. A static field of any
					// other primitive type would make set throw IllegalArgumentException.
					f.set(null, t == boolean.class ? Boolean.FALSE : t == int.class ? Integer.valueOf(0) : null);
				}
			}
		}
		// Set after the loop, which left them null, so each process starts with a port object and
		// these string values.
		U.currentPort = new PortEntity();
		U.tick = "0";
		SubscribeActivity.SaveTitle = "";
		UpRefreshListView.lastTime = "";
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets the main looper run, with the app's own threads and timers, until the condition holds;
	 * the looper's clock goes on with the real one, so delayed posts run too.
	 */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// The condition gets 20 s of real time. Each round advances the looper 20 ms and sleeps 20
		// ms so app threads make progress.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			// The condition is checked before the deadline, so one that holds on the last round
			// still passes.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the activity that from starts, and builds it as the system would. */
	protected static <T extends Activity> T follow(Activity from, Class<T> cls) {
		// peek leaves the intent queued; getNextStartedActivity then takes it off, so the next
		// follow from the same activity sees the next start.
		waitFor(cls.getSimpleName() + " to be started", () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("started " + next.getComponent().getClassName(),
				next.getComponent().getClassName().equals(cls.getName()));
		return build(cls, next);
	}

	private static <T extends Activity> T build(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start, postCreate, resume and visible.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		// returnTo and close find controllers here only. An activity not built through build makes
		// them throw NullPointerException.
		controllers.put(controller.get(), controller);
		idle();
		return controller.get();
	}

	/** Back on an activity from the one it started: it is paused and resumed. */
	protected static void returnTo(Activity activity) {
		controllers.get(activity).pause().resume();
		idle();
	}

	/** The activity is closed for good: paused, stopped and destroyed. */
	protected static void close(Activity activity) {
		controllers.get(activity).pause().stop().destroy();
		idle();
	}

	/** Launches the app from StartActivity and follows it to the screen it opens. */
	protected static <T extends Activity> T launch(Class<T> cls) {
		// StartActivity is built with a null intent, as the launcher entry.
		return follow(build(StartActivity.class, null), cls);
	}

	/** Waits until a toast says text; the toasts shown so far are then forgotten. */
	protected static void waitForToast(String text) {
		waitFor("toast " + text, () -> ShadowToast.showedToast(text));
		// Reset, so a later wait for the same text needs a new toast.
		ShadowToast.reset();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** From the guest's main screen: 收藏 leads to LoginActivity, which logs in and opens next. */
	protected static <T extends Activity> T logIn(MainActivity main, String user, String password, Class<T> next) {
		click(main, R.id.relativeLayout_footer_tab_collect);
		LoginActivity login = follow(main, LoginActivity.class);
		type(login, R.id.editText_login_username, user);
		type(login, R.id.editText_login_password, password);
		click(login, R.id.button_login);
		return follow(login, next);
	}

	/** Builds a tab of the main screen with the intent MainActivity gave it (the host's part). */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T tab(MainActivity main, String tag) {
		ShadowTabHost tabs = shadowOf(main.getTabHost());
		// The shadow of the spec holds the intent that MainActivity set as the tab's content.
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(tabs.getSpecByTag(tag));
		Intent intent = spec.getContentAsIntent();
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return build(cls, intent);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The notes of PeihuoActivity. */
	protected static ListView boardList(Activity board) {
		return (ListView) board.findViewById(R.id.listView_peihuo);
	}

	/** The text of a note on the board, without its category. */
	protected static String noteTitle(ListView list, int row) {
		// A new row view from the adapter, built with no view to reuse, not the row shown on
		// screen.
		View view = rows(list).getView(row, null, list);
		return ((TextView) view.findViewById(R.id.textView_status_peihuo_custom)).getText().toString().trim();
	}

	/** A finger pulling the list down from its top. */
	protected static void pullDown(ListView list) {
		long t = SystemClock.uptimeMillis();
		// A 300 px drag downward over 30 ms from y=100, ending with the finger lifted at y=400.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 250, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	protected static long countOf(Dao<?, Integer> dao) {
		try {
			return dao.countOf();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The adapter of a list, without UpRefreshListView's header and footer. */
	protected static ListAdapter rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// Once a header or footer is added, the list's adapter is the wrapping
		// HeaderViewListAdapter, whose positions count the header too.
		if (adapter instanceof HeaderViewListAdapter) {
			return ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter;
	}

	/** The rows of a list, 0 while it has no adapter yet. */
	protected static int rowCount(ListView list) {
		// Null before the app sets an adapter.
		return rows(list) == null ? 0 : rows(list).getCount();
	}
}
