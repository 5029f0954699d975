/*
 * Checks MainActivity for a guest. It covers the startup flags set through push registration, the
 * four tab tags with the activity class behind each, and the default car tab. It also covers the
 * login redirect from the collect tab, the about menu item, and the footer message dot driven by a
 * broadcast.
 */
package com.quavavel.peihuo.activity;

import android.content.Intent;
import android.view.View;

import com.quavavel.peihuo.AppTest;
import com.quavavel.peihuo.R;
import com.quavavel.peihuo.utils.U;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

	@Test
	public void guestMainScreen() {
		// setup() runs create, start and resume; idle() then lets posted work, such as the push
		// registration answer, run before U is read.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		assertTrue(U.isRunning);
		// push registration answered through PushReceiver
		assertFalse(U.baidu_user_id == null || U.baidu_user_id.isEmpty());

		ShadowTabHost tabs = shadowOf(main.getTabHost());
		assertEquals(PeihuoActivity.class.getName(), tabActivity(tabs, "car"));
		assertEquals(CollectActivity.class.getName(), tabActivity(tabs, "collect"));
		assertEquals(MyActivity.class.getName(), tabActivity(tabs, "my"));
		assertEquals(MessageActivity.class.getName(), tabActivity(tabs, "msg"));
		assertEquals("car", main.getTabHost().getCurrentTabTag());

		// a guest is sent to log in from 收藏
		ShadowActivity shadow = shadowOf(main);
		main.findViewById(R.id.relativeLayout_footer_tab_collect).performClick();
		// The redirect starts LoginActivity without switching tabs, so car stays current.
		assertEquals(LoginActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertEquals("car", main.getTabHost().getCurrentTabTag());

		shadow.clickMenuItem(R.id.action_info);
		Intent about = shadow.getNextStartedActivity();
		assertNotNull(about);
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

		View dot = main.findViewById(R.id.imageView_footer_tab_msg_new);
		assertEquals(View.GONE, dot.getVisibility());
		// The app's maincast broadcast with action_type new_msg turns the message dot on, and
		// idle() delivers it.
		main.sendBroadcast(new Intent("com.quavavel.peihuo.maincast").putExtra("action_type", "new_msg"));
		idle();
		assertEquals(View.VISIBLE, dot.getVisibility());
	}

	/**
	 * Shadow.extract is needed because ShadowTabHost hands back the real TabSpec. The shadow
	 * exposes the content intent, whose component class name identifies the tab's activity.
	 */
	private static String tabActivity(ShadowTabHost tabs, String tag) {
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(tabs.getSpecByTag(tag));
		return spec.getContentAsIntent().getComponent().getClassName();
	}
}
