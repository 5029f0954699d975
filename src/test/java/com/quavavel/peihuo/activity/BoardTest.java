/*
 * Exercises the board tab (PeihuoActivity) and the collected tab (CollectActivity) against the
 * server replacement: loading, paging, searching, subscribing, collecting, dialing and
 * pull-to-refresh. Tests seed notes with server.publish and check the server's side through
 * attentions and subscriptions. board() logs in and waits for the first rows, so notes published
 * before it are part of the first load, and notes published after it need a refresh or a new tab.
 * The main field keeps the logged-in MainActivity, so later tabs can be built from its host.
 */
package com.quavavel.peihuo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Binder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;
import com.j256.ormlite.dao.Dao;
import com.quavavel.peihuo.AppTest;
import com.quavavel.peihuo.R;
import com.quavavel.peihuo.db.OrmliteDbHelper;
import com.quavavel.peihuo.entity.CollectEntity;
import com.quavavel.peihuo.entity.PeiHuoEntity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import harborlink.HarborServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The board of a logged-in user (13900000002, business port 大连) and its collected list. */
public class BoardTest extends AppTest {

	private static final String USER = "Truck_13900000002";

	/**
	 * Set by board(), or directly in the guest test, and used afterwards to build the other tabs.
	 */
	private MainActivity main;

	private PeihuoActivity board() {
		main = logIn(launch(MainActivity.class), USER, "123456", MainActivity.class);
		PeihuoActivity board = tab(main, "car");
		// The board loads on the app's threads; a first row means the initial fetch has landed.
		waitFor("the board", () -> rowCount(boardList(board)) > 0);
		return board;
	}

	/** Taps a row, which opens its buttons, and returns the row. */
	private static View open(ListView list, int row) {
		View view = rows(list).getView(row, null, list);
		// The list position counts the header row that UpRefreshListView adds, hence row + 1,
		// while rows() gives the unwrapped adapter row for getView.
		list.performItemClick(view, row + 1, row);
		idle();
		return view;
	}

	private static String later(int minutes) {
		// A publish time the given minutes after now, so the note is newer than the seeded ones.
		// For example, 1 gives now plus 60000 ms, formatted like the board's own times.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis() + minutes * 60000L));
	}

	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void theBoardOfTheUsersPortShowsContacts() {
		PeihuoActivity board = board();
		assertEquals("大连", ((TextView) board.findViewById(R.id.textView_peihuo_title)).getText().toString());
		ListView list = boardList(board);
		// The seeded board of port 2 (大连) holds two notes, newest first.
		assertEquals(2, rows(list).getCount());
		assertTrue(noteTitle(list, 0).endsWith("大窑湾找车去鞍山"));
		assertTrue(noteTitle(list, 1).endsWith("大连港40尺一个去沈阳"));
		View row = rows(list).getView(0, null, list);
		assertEquals("13900000001", ((TextView) row.findViewById(R.id.textView_item_peihuo_tel)).getText().toString());
	}

	@Test
	public void loadMoreBringsTheNextThirty() {
		for (int i = 0; i < 35; i++) {
			// These 35 notes and the 2 seeded ones make 37. The first page shows 30, the footer
			// click loads the other 7, and the oldest seeded note ends up last, at index 36.
			server.publish("Truck_13900000001", "2", "5", "回程车" + i, String.format("2026/12/12 10:%02d:00", i));
		}
		PeihuoActivity board = board();
		ListView list = boardList(board);
		assertEquals(30, rows(list).getCount());
		list.findViewById(R.id.xlistview_footer_content).performClick();
		waitFor("the second page", () -> rows(list).getCount() == 37);
		assertTrue(noteTitle(list, 36).endsWith("大连港40尺一个去沈阳"));
	}

	@Test
	public void searchMatchesEveryWordInTitleOrCategory() {
		PeihuoActivity board = board();
		// Two spaces separate the words. The test expects every word to match the note's title or
		// category, and only one seeded note matches both.
		type(board, R.id.editText_peihuo_search, "整箱  沈阳");
		click(board, R.id.imageView_peihuo_search);
		ListView list = boardList(board);
		waitFor("the search", () -> rows(list).getCount() == 1);
		assertTrue(noteTitle(list, 0).endsWith("大连港40尺一个去沈阳"));
	}

	@Test
	public void saveTheWordsAsASubscription() {
		PeihuoActivity board = board();
		type(board, R.id.editText_peihuo_search, "整箱 沈阳");
		// Saving asks for confirmation first; the server must then keep the words exactly as
		// typed.
		click(board, R.id.textView_peihuo_save);
		confirm();
		waitForToast("添加订阅条件成功");
		assertEquals(1, server.subscriptions(USER).size());
		assertEquals("整箱 沈阳", server.subscriptions(USER).get(0));
	}

	@Test
	public void collectThenUncollect() throws Exception {
		PeihuoActivity board = board();
		Dao<CollectEntity, Integer> collect = OrmliteDbHelper.getDao(board, CollectEntity.class);
		View row = open(boardList(board), 0);
		View button = row.findViewById(R.id.linearLayout_item_peihuo_btn_collect);
		button.performClick();
		waitForToast("收藏成功");
		// The local row is awaited separately, since it may land after the toast.
		waitFor("the local collect row", () -> countOf(collect) == 1);
		assertEquals("1005", collect.queryForAll().get(0).getInfoID());
		assertEquals(1, server.attentions(USER).size());

		// The same button toggles: a second press removes the collect both on the phone and on the
		// server.
		button.performClick();
		waitForToast("取消收藏成功");
		waitFor("no local collect row", () -> countOf(collect) == 0);
		assertEquals(0, server.attentions(USER).size());
	}

	@Test
	public void theCollectedListUncollects() {
		PeihuoActivity board = board();
		open(boardList(board), 1).findViewById(R.id.linearLayout_item_peihuo_btn_collect).performClick();
		waitForToast("收藏成功");

		CollectActivity collected = tab(main, "collect");
		ListView list = (ListView) collected.findViewById(R.id.listView_collect);
		waitFor("the collected note", () -> rowCount(list) == 1);
		View row = rows(list).getView(0, null, list);
		// Position 1 addresses adapter row 0, past the header, and opens that row's buttons.
		list.performItemClick(row, 1, 0);
		row.findViewById(R.id.linearLayout_item_collect_btn_collect).performClick();
		waitForToast("取消收藏成功");
		// The row leaves the list as soon as the toast shows, without a separate wait.
		assertEquals(0, rows(list).getCount());
		assertEquals(0, server.attentions(USER).size());
	}

	/** 收藏 on the board's newest note (1005), stored on the phone too. */
	private PeihuoActivity boardWithACollectedNote() throws Exception {
		PeihuoActivity board = board();
		open(boardList(board), 0).findViewById(R.id.linearLayout_item_peihuo_btn_collect).performClick();
		waitForToast("收藏成功");
		Dao<CollectEntity, Integer> collect = OrmliteDbHelper.getDao(board, CollectEntity.class);
		waitFor("the local collect row", () -> countOf(collect) == 1);
		return board;
	}

	@Test
	public void theCollectedListAsksOnlyForNotesNewerThanTheNewestCollected() throws Exception {
		PeihuoActivity board = boardWithACollectedNote();
		// A note older than the newest collected one is published before the collected tab loads.
		// That tab must not fetch it, so no PeiHuoEntity with its id may be stored.
		String older = server.publish("Truck_13900000001", "2", "5", "早先的回程车", "2026/12/01 08:00:00");
		CollectActivity collected = tab(main, "collect");
		waitFor("the collected note", () -> rowCount((ListView) collected.findViewById(R.id.listView_collect)) == 1);
		assertEquals(0, OrmliteDbHelper.getDao(board, PeiHuoEntity.class).queryForEq("InfoID", older).size());
	}

	@Test
	public void theCollectedListShowsTheStoredNotesWhenTheServerFails() throws Exception {
		boardWithACollectedNote();
		// With the server stopped, the tab must fall back to the collected note stored on the
		// phone and still hide its loading box.
		HarborServer.stop();
		CollectActivity collected = tab(main, "collect");
		waitFor("the stored collected note", () -> rowCount((ListView) collected.findViewById(R.id.listView_collect)) == 1);
		assertEquals(View.GONE, collected.findViewById(R.id.layout_collect_loadingbox).getVisibility());
	}

	@Test
	public void theBoardShowsTheSubscriptionsUnreadCount() {
		PeihuoActivity board = board();
		type(board, R.id.editText_peihuo_search, "回程车");
		click(board, R.id.textView_peihuo_save);
		confirm();
		waitForToast("添加订阅条件成功");
		// Both notes are newer than the subscription, but only the first contains 回程车. The
		// reopened board must therefore count one unread.
		server.publish("Truck_13900000001", "2", "5", "鞍山回程车，明天到大连", later(1));
		server.publish("Truck_13900000001", "2", "3", "大连港40尺去营口", later(2));

		PeihuoActivity again = tab(main, "car");
		TextView count = (TextView) again.findViewById(R.id.textView_peihuo_subscribe_count);
		waitFor("the unread count", () -> count.getVisibility() == View.VISIBLE);
		assertEquals("1", count.getText().toString());
	}

	/** The phone's telephony service, which Robolectric lacks, records what it is asked to dial. */
	@Test
	public void callTheNotesNumbers() {
		// The proxy answers every call with null except asBinder. For dial it records the number,
		// so the test can check the order: the tel button's number first, the mobile button's
		// second.
		List<String> dialed = new ArrayList<String>();
		ITelephony telephony = (ITelephony) Proxy.newProxyInstance(ITelephony.class.getClassLoader(),
				new Class<?>[] { ITelephony.class }, (proxy, method, args) -> {
					if (method.getName().equals("dial")) {
						dialed.add((String) args[0]);
					}
					// TelephonyManager links to the death of the binder it caches
					return method.getName().equals("asBinder") ? new Binder() : null;
				});
		// Registered under phone before the board is built, so the telephony manager finds this
		// proxy when the buttons dial.
		ShadowServiceManager.addBinderService("phone", ITelephony.class, telephony);

		PeihuoActivity board = board();
		View row = open(boardList(board), 0);
		row.findViewById(R.id.linearLayout_item_peihuo_btn_tel).performClick();
		row.findViewById(R.id.linearLayout_item_peihuo_btn_mobile).performClick();
		idle();
		assertEquals(2, dialed.size());
		assertEquals("13900000001", dialed.get(0));
		assertEquals("0411-55501234", dialed.get(1));
	}

	@Test
	public void aSecondRefreshAddsOnlyNewerNotes() throws Exception {
		PeihuoActivity board = board();
		server.publish("Truck_13900000001", "2", "5", "鞍山回程车，明天到大连", later(1));
		ListView list = boardList(board);
		// The drag from the top triggers the refresh, which adds only the newer note: 2 seeded
		// plus 1 make 3 rows, and the local table then holds three notes for port 2.
		pullDown(list);
		waitFor("the new note", () -> rows(list).getCount() == 3);
		assertTrue(noteTitle(list, 0).endsWith("鞍山回程车，明天到大连"));
		Dao<PeiHuoEntity, Integer> peihuo = OrmliteDbHelper.getDao(board, PeiHuoEntity.class);
		assertEquals(3, peihuo.queryForEq("PortCode", "2").size());
	}

	@Test
	public void subscriptionWordsAreOnlyDigitsLettersChineseAndSpaces() {
		PeihuoActivity board = board();
		// The ! fails the app's own character check, so no subscription reaches the server.
		type(board, R.id.editText_peihuo_search, "沈阳!");
		click(board, R.id.textView_peihuo_save);
		waitForToast("搜索条件只能输入数字,字母,汉字,空格");
		assertEquals(0, server.subscriptions(USER).size());
	}

	@Test
	public void aGuestIsAskedToLogInToCollectOrSubscribe() {
		main = launch(MainActivity.class);
		PeihuoActivity board = tab(main, "car");
		waitFor("the board", () -> rowCount(boardList(board)) > 0);
		// A guest who taps collect is asked to log in, and confirming starts LoginActivity. The
		// save link asks the same, and the server records no collect for the user.
		open(boardList(board), 0).findViewById(R.id.linearLayout_item_peihuo_btn_collect).performClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("未登录", shadowOf(dialog).getTitle().toString());
		confirm();
		assertEquals(LoginActivity.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());

		click(board, R.id.textView_peihuo_save);
		assertEquals("未登录", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
		assertEquals(0, server.attentions("Truck_13900000002").size());
	}
}
