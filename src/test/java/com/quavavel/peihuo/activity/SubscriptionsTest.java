/*
 * Tests subscriptions for the 9002 account: saving board search words as subscriptions and listing
 * them per port in SubscribeActivity with unread counts. It also covers opening one to search the
 * board, deleting one, and rebuilding the list with no network. Notes meant to count are published
 * only after nextSecond(), because times are compared in whole seconds. board() sets the board
 * field used by subscribe() and subscriptions(), so each test calls it first.
 */
package com.quavavel.peihuo.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavel.peihuo.AppTest;
import com.quavavel.peihuo.R;
import com.quavavel.peihuo.utils.NetUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 我的订阅 of 13900000002 (business port 大连). */
public class SubscriptionsTest extends AppTest {

	private PeihuoActivity board;

	private PeihuoActivity board() {
		MainActivity main = logIn(launch(MainActivity.class), "Truck_13900000002", "123456", MainActivity.class);
		board = tab(main, "car");
		// Waits only for an adapter to exist; the board may still have no notes.
		waitFor("the board", () -> rows(boardList(board)) != null);
		return board;
	}

	/**
	 * Types the words into the board's search box, saves them as a subscription, confirms the
	 * dialog and waits for the success toast.
	 */
	private void subscribe(String words) {
		type(board, R.id.editText_peihuo_search, words);
		click(board, R.id.textView_peihuo_save);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("添加订阅条件成功");
	}

	/** Notes written from now on come after the subscriptions' last read (times are in seconds). */
	private static void nextSecond() throws InterruptedException {
		// 1100 ms, a little over one second, so a note published next has a seconds-based time
		// strictly after the subscription's.
		Thread.sleep(1100);
	}

	private SubscribeActivity subscriptions() {
		// Opens SubscribeActivity from the board and waits for its loading box to hide before the
		// list is read.
		click(board, R.id.button_peihuo_subscribe);
		SubscribeActivity subscribe = follow(board, SubscribeActivity.class);
		waitFor("the subscriptions", () -> subscribe.findViewById(R.id.layout_subscribe_loadingbox).getVisibility() == View.GONE);
		return subscribe;
	}

	private static ExpandableListView list(SubscribeActivity subscribe) {
		return (ExpandableListView) subscribe.findViewById(R.id.expandableListView_subscribe);
	}

	/** The shown text of a subscription and its unread count ("" when hidden). */
	private static String child(SubscribeActivity subscribe, int group, int child) {
		ExpandableListView list = list(subscribe);
		View view = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
		TextView count = (TextView) view.findViewById(R.id.textView_item_status_subscribe_child_count);
		// For example "回程车 1" when one unread note matches, and "整箱 沈阳" when the count view is
		// hidden.
		return ((TextView) view.findViewById(R.id.textView_item_status_subscribe_child)).getText()
				+ (count.getVisibility() == View.VISIBLE ? " " + count.getText() : "");
	}

	@Test
	public void theListShowsEachSubscriptionsUnreadNotes() throws Exception {
		board();
		subscribe("回程车");
		subscribe("整箱 沈阳");
		nextSecond();
		server.publish("Truck_13900000001", "2", "5", "鞍山回程车明天到大连", null);

		SubscribeActivity subscribe = subscriptions();
		ExpandableListAdapter adapter = list(subscribe).getExpandableListAdapter();
		assertEquals(1, adapter.getGroupCount());
		assertEquals(2, adapter.getChildrenCount(0));
		assertEquals("回程车 1", child(subscribe, 0, 0));
		assertEquals("整箱 沈阳", child(subscribe, 0, 1));
	}

	@Test
	public void openASubscriptionSearchesItsWordsOnItsPort() throws Exception {
		board();
		subscribe("回程车");
		subscribe("沈阳");
		nextSecond();
		server.publish("Truck_13900000001", "2", "5", "鞍山回程车明天到大连", null);
		server.publish("Truck_13900000001", "2", "3", "大连港20尺去沈阳", null);

		SubscribeActivity subscribe = subscriptions();
		ExpandableListView list = list(subscribe);
		list.expandGroup(0);
		// The child's flat position among the expanded rows is the index the item click needs.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
		list.performItemClick(list.getExpandableListAdapter().getChildView(0, 0, false, null, list), flat, 0);
		assertTrue(subscribe.isFinishing());

		returnTo(board);
		assertEquals("回程车", ((TextView) board.findViewById(R.id.editText_peihuo_search)).getText().toString());
		assertEquals("大连", ((TextView) board.findViewById(R.id.textView_peihuo_title)).getText().toString());
		// the badge keeps what is still unread: the other subscription's note
		TextView badge = (TextView) board.findViewById(R.id.textView_peihuo_subscribe_count);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
		ListView notes = boardList(board);
		waitFor("the search", () -> rows(notes).getCount() == 1);
		waitFor("read on the server", () -> "1".equals(NetUtils.GetAllPortSumUnReadCount()));
	}

	@Test
	public void deleteASubscriptionAfterConfirming() {
		board();
		subscribe("回程车");
		SubscribeActivity subscribe = subscriptions();
		ExpandableListView list = list(subscribe);
		list.getExpandableListAdapter().getChildView(0, 0, false, null, list)
				.findViewById(R.id.imageView_item_status_subscribe_child).performClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("您确定要删除此订阅条件吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("删除订阅成功");
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(0, server.subscriptions("Truck_13900000002").size());
	}

	@Test
	public void offlineTheListIsRebuiltFromTheStoredRows() throws Exception {
		board();
		subscribe("回程车");
		subscribe("整箱 沈阳");
		// Each opening is left with its back button, returning to the board.
		click(subscriptions(), R.id.button_back);
		click(subscriptions(), R.id.button_back);

		ConnectivityManager cm = (ConnectivityManager) board.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device appear offline to code that asks
		// ConnectivityManager.
		shadowOf(cm).setActiveNetworkInfo(null);
		SubscribeActivity offline = subscriptions();
		ExpandableListAdapter adapter = list(offline).getExpandableListAdapter();
		assertEquals(1, adapter.getGroupCount());
		assertEquals(2, adapter.getChildrenCount(0));
		assertEquals("整箱 沈阳", child(offline, 0, 1));
	}

	@Test
	public void onlyMatchingNotesSinceTheLastReadAreCounted() throws Exception {
		board();
		subscribe("回程车");
		nextSecond();
		server.publish("Truck_13900000001", "2", "3", "大连港20尺去沈阳", null);
		server.publish("Truck_13900000001", "2", "5", "鞍山回程车明天到大连", null);
		server.publish("Truck_13900000001", "2", "5", "营口回程车", "2026/01/01 08:00:00");
		assertEquals("回程车 1", child(subscriptions(), 0, 0));
	}
}
