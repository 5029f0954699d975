/*
 * Drives the chat and message screens under Robolectric against `server`, logged in as chat id
 * 9002. Each test reaches a ChatActivity in one of two ways: from a board note through talk(), or
 * from a MessageActivity row. It acts on the UI, then checks up to three places: the views'
 * adapters, the local ORMLite message and contact tables, and the server's conversation record.
 * Pushes are simulated by broadcasting an intent whose JSON carries a type plus a tick or ext. The
 * row helpers call the adapter's getView directly, so they read the adapter's current data without
 * any layout pass.
 */
package com.quavavel.peihuo.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.quavavel.peihuo.AppTest;
import com.quavavel.peihuo.R;
import com.quavavel.peihuo.db.OrmliteDbHelper;
import com.quavavel.peihuo.entity.ContactEntity;
import com.quavavel.peihuo.entity.MessageEntity;
import com.quavavel.peihuo.entity.UserEntity;
import com.quavavel.peihuo.utils.U;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import harborlink.HarborServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 13900000002 (chat id 9002) talks with the publisher 王师傅 (9001). */
public class ChatAndMessagesTest extends AppTest {

	/**
	 * Set by logIn() and read by messageList() and the footer-dot assertions, so logIn() must run
	 * before either.
	 */
	private MainActivity main;

	/**
	 * Logs in with the 9002 credentials, expects to land on MainActivity, and keeps the result in
	 * main as well as returning it.
	 */
	private MainActivity logIn() {
		main = logIn(launch(MainActivity.class), "Truck_13900000002", "123456", MainActivity.class);
		return main;
	}

	/** 聊一聊 on the board's newest note (大窑湾找车去鞍山, by 王师傅). */
	private ChatActivity chatFromNote() {
		return talk(tab(logIn(), "car"));
	}

	/**
	 * Waits for at least one note, clicks adapter row 0 to select it, then presses the talk button
	 * inside that same row view. The ChatActivity returned is the one the board started.
	 */
	private static ChatActivity talk(PeihuoActivity board) {
		ListView list = boardList(board);
		waitFor("the board", () -> rowCount(list) > 0);
		View row = rows(list).getView(0, null, list);
		list.performItemClick(row, 1, 0);
		row.findViewById(R.id.linearLayout_item_peihuo_btn_talk).performClick();
		return follow(board, ChatActivity.class);
	}

	/**
	 * All chat helpers read through this list's adapter, so they see rows that are not on screen.
	 */
	private static ListView chatList(ChatActivity chat) {
		return (ListView) chat.findViewById(R.id.listView_chat);
	}

	/**
	 * Builds row `row` of the chat list through its adapter and returns the bubble's text view,
	 * whose colour tells sent from received messages.
	 */
	private static TextView bubbleView(ChatActivity chat, int row) {
		ListView list = chatList(chat);
		return (TextView) rows(list).getView(row, null, list).findViewById(R.id.editText_item_chat);
	}

	private static String bubble(ChatActivity chat, int row) {
		return bubbleView(chat, row).getText().toString();
	}

	/**
	 * Wraps getDao's checked exception so the helpers can be called inside waitFor lambdas and
	 * tests without a throws clause.
	 */
	private static Dao<MessageEntity, Integer> messagesDao() {
		try {
			return OrmliteDbHelper.getDao(RuntimeEnvironment.getApplication(), MessageEntity.class);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The stored messages not read yet. */
	private static int unread() {
		try {
			// Counts rows whose is_read column equals "1", which this helper treats as unread; the
			// history test waits for this count to reach 0 once the chat is open.
			return messagesDao().queryForEq("is_read", "1").size();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The server's id of the first stored message. */
	private static long firstMsgId() {
		try {
			// get(0) on an empty table fails and is wrapped like any other error, so callers wait
			// for a non-zero count before calling this.
			return messagesDao().queryForAll().get(0).getMsg_id();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Simulates a push by broadcasting the push-service message action with the JSON in
	 * message_string. The tests send type 1 with a tick for new messages, and type 2 with ext for
	 * the subscription badge.
	 */
	private static void push(String message) {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.baidu.android.pushservice.action.MESSAGE").putExtra("message_string", message));
	}

	private MessageActivity messageList() {
		MessageActivity messages = tab(main, "msg");
		// The loading box going GONE marks the first load as done; rows read before that may be
		// missing.
		waitFor("the messages", () -> messages.findViewById(R.id.layout_message_loadingbox).getVisibility() == View.GONE);
		return messages;
	}

	/** The rows of the message list: contact, last message, and "*" when it has unread ones. */
	private static String row(MessageActivity messages, int i) {
		// Builds row i through the adapter and joins name and last message with a space. It
		// appends " *" only when the new-message image is VISIBLE, so a contact with unread text
		// reads "name text *".
		ListView list = (ListView) messages.findViewById(R.id.listView_message);
		View row = list.getAdapter().getView(i, null, list);
		return ((TextView) row.findViewById(R.id.textView_item_message_name)).getText() + " "
				+ ((TextView) row.findViewById(R.id.textView_item_message_lastmessage)).getText()
				+ (row.findViewById(R.id.imageView_item_message_new_msg).getVisibility() == View.VISIBLE ? " *" : "");
	}

	/**
	 * Sending from a chat opened on a note shows the bubble at once. The stored row gets msg id 1
	 * from the server, and the server records the text in the 9001–9002 conversation.
	 */
	@Test
	public void chatFromANoteSendsAndStoresTheServersId() throws Exception {
		ChatActivity chat = chatFromNote();
		assertEquals("王师傅", ((TextView) chat.findViewById(R.id.textView_chat_title)).getText().toString());
		assertEquals("拖车：【大窑湾】大窑湾找车去鞍山", ((TextView) chat.findViewById(R.id.textView_chat_topic)).getText().toString());
		type(chat, R.id.editText_chat_message, "还有车吗？");
		click(chat, R.id.button_chat_send);
		assertEquals("还有车吗？", bubble(chat, 0));
		// Own messages are drawn in 0xff000000; the pushed-message test expects 0xff333333 for
		// received ones.
		assertEquals(0xff000000, bubbleView(chat, 0).getCurrentTextColor());
		// The row is stored only after the send finishes, so the test waits before reading its id.
		waitFor("the message stored", () -> countOf(messagesDao()) == 1);
		assertEquals(1, firstMsgId());
		assertEquals("[还有车吗？]", server.conversation("9001", "9002").toString());
	}

	/**
	 * 9003 writes first so that a second contact exists. Chatting twice on the 9001 note must then
	 * leave exactly one ContactEntity for 9001. The message list, opened before the chats, must
	 * afterwards show one row per contact.
	 */
	@Test
	public void chatTwiceOnANewContactsNoteStoresTheContactOnce() throws Exception {
		server.send("9003", "9002", "营口有货吗", "");
		logIn();
		MessageActivity messages = messageList();
		PeihuoActivity board = tab(main, "car");
		ChatActivity chat = talk(board);
		type(chat, R.id.editText_chat_message, "还有车吗？");
		click(chat, R.id.button_chat_send);
		// Two rows: the message downloaded from 9003 and the one just sent.
		waitFor("the message stored", () -> countOf(messagesDao()) == 2);
		chat.finish();
		returnTo(board);
		// Opening the chat again on the same note goes through contact creation a second time,
		// which must not add a duplicate.
		talk(board).finish();
		returnTo(board);
		assertEquals(1, OrmliteDbHelper.getDao(board, ContactEntity.class).queryForEq("chatID", "9001").size());

		returnTo(messages);
		ListView list = (ListView) messages.findViewById(R.id.listView_message);
		assertEquals(2, list.getAdapter().getCount());
		List<String> rows = Arrays.asList(row(messages, 0), row(messages, 1));
		// Sorting makes the assertion independent of the list's row order.
		Collections.sort(rows);
		assertEquals("[王师傅 还有车吗？, 赵师傅 营口有货吗]", rows.toString());
	}

	/**
	 * History is downloaded when the message list loads. A refresh then brings a second message
	 * and stars the row. Opening the chat shows both messages and marks every stored message read,
	 * so the star is gone on return.
	 */
	@Test
	public void theMessageListDownloadsHistoryMarksUnreadAndTheChatClearsIt() {
		server.send("9001", "9002", "大窑湾的货还在", "拖车：【大窑湾】大窑湾找车去鞍山");
		logIn();
		MessageActivity messages = messageList();
		assertEquals("王师傅 大窑湾的货还在", row(messages, 0));

		server.send("9001", "9002", "明早八点装货", "拖车：【大窑湾】大窑湾找车去鞍山");
		click(messages, R.id.imageView_message_refresh);
		waitFor("the new message", () -> row(messages, 0).equals("王师傅 明早八点装货 *"));

		ListView list = (ListView) messages.findViewById(R.id.listView_message);
		// Clicking row 0 opens that contact's conversation, built from the stored history.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ChatActivity chat = follow(messages, ChatActivity.class);
		assertEquals(2, rows(chatList(chat)).getCount());
		waitFor("read", () -> unread() == 0);
		returnTo(messages);
		assertEquals("王师傅 明早八点装货", row(messages, 0));
	}

	/**
	 * On refresh, a message from an unknown sender (9003) adds a starred row and stores one
	 * contact for 9003. It also vibrates for 500 ms and shows the footer message dot on
	 * MainActivity.
	 */
	@Test
	public void refreshStoresNewMessagesAddsTheSenderVibratesAndShowsTheDot() throws Exception {
		logIn();
		MessageActivity messages = messageList();
		server.send("9003", "9002", "营口有货吗", "");
		click(messages, R.id.imageView_message_refresh);
		// The list has no adapter until a first row exists, so a non-null adapter marks the
		// refresh as finished.
		waitFor("the new contact", () -> ((ListView) messages.findViewById(R.id.listView_message)).getAdapter() != null);
		assertEquals("赵师傅 营口有货吗 *", row(messages, 0));
		assertEquals(1, OrmliteDbHelper.getDao(messages, ContactEntity.class).queryForEq("chatID", "9003").size());
		Vibrator vibrator = (Vibrator) messages.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(500, shadowOf(vibrator).getMilliseconds());
		assertEquals(View.VISIBLE, main.findViewById(R.id.imageView_footer_tab_msg_new).getVisibility());
	}

	/**
	 * A type 1 push whose tick is the server's message id fetches that message, shows the footer
	 * dot and keeps the tick in U.tick. A type 2 push puts its ext value into the board's
	 * subscription badge.
	 */
	@Test
	public void pushMessagesFetchNewMessagesAndSetTheBadge() {
		PeihuoActivity board = tab(logIn(), "car");
		long id = server.send("9001", "9002", "货已到港", "");
		push("{\"type\":1,\"tick\":" + id + "}");
		waitFor("the pushed message", () -> countOf(messagesDao()) == 1);
		waitFor("the dot", () -> main.findViewById(R.id.imageView_footer_tab_msg_new).getVisibility() == View.VISIBLE);
		// U.tick holds the tick as a string; rules() shows that a push whose tick is not newer
		// fetches nothing.
		assertEquals(String.valueOf(id), U.tick);

		push("{\"type\":2,\"ext\":\"3\"}");
		// The type 2 push has no stored row to wait for, so idle() lets the broadcast run before
		// the badge is read.
		idle();
		TextView badge = (TextView) board.findViewById(R.id.textView_peihuo_subscribe_count);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", badge.getText().toString());
	}

	/**
	 * The threads alive before the chat are recorded so that only threads started later are
	 * examined. After close, none of them may still have a ChatActivity frame on its stack; inner
	 * classes share the name prefix and count too.
	 */
	@Test
	public void aMessagePushedIntoTheOpenChatIsShownAndTheChatLeavesNoThreadBehind() {
		Set<Thread> earlier = Thread.getAllStackTraces().keySet();
		ChatActivity chat = chatFromNote();
		long id = server.send("9001", "9002", "还有一车", "拖车：【大窑湾】大窑湾找车去鞍山");
		push("{\"type\":1,\"tick\":" + id + "}");
		waitFor("the pushed message in the chat", () -> rowCount(chatList(chat)) == 1);
		assertEquals("还有一车", bubble(chat, 0));
		// Received text colour, unlike 0xff000000 for sent messages.
		assertEquals(0xff333333, bubbleView(chat, 0).getCurrentTextColor());

		close(chat);
		waitFor("the chat's threads to end", () -> Thread.getAllStackTraces().entrySet().stream()
				.filter(thread -> !earlier.contains(thread.getKey())).flatMap(thread -> Arrays.stream(thread.getValue()))
				.noneMatch(e -> e.getClassName().startsWith(ChatActivity.class.getName())));
	}

	/**
	 * Sends 25 alternating messages: even numbers from 9001, odd ones from 9002. The chat opens
	 * with the latest 20, so row 0 is message 6 (25 − 20 + 1). Pulling down loads the 5 older
	 * ones, giving message 1 at row 0 and message 25 at row 24. A further pull finds no history
	 * and toasts.
	 */
	@Test
	public void pullOlderHistoryInAChat() {
		for (int i = 1; i <= 25; i++) {
			server.send(i % 2 == 0 ? "9001" : "9002", i % 2 == 0 ? "9002" : "9001", "第" + i + "条", "");
		}
		logIn();
		MessageActivity messages = messageList();
		ListView list = (ListView) messages.findViewById(R.id.listView_message);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ChatActivity chat = follow(messages, ChatActivity.class);
		assertEquals(20, rows(chatList(chat)).getCount());
		assertEquals("第6条", bubble(chat, 0));

		// The list is put on its first row and allowed to settle before the pull, as for a user
		// scrolled to the top.
		chatList(chat).setSelection(0);
		idle();
		pullDown(chatList(chat));
		waitFor("the older messages", () -> rows(chatList(chat)).getCount() == 25);
		assertEquals("第1条", bubble(chat, 0));
		assertEquals("第25条", bubble(chat, 24));
		pullDown(chatList(chat));
		waitForToast("无历史消息");
	}

	/**
	 * With the server stopped, the send fails: the message is stored with msg id -1 and its row
	 * shows the error icon. After a restart, clicking the icon resends. The server receives the
	 * message, the stored id becomes 1 and the icon hides.
	 */
	@Test
	public void resendAMessageWhoseSendFailed() throws Exception {
		ChatActivity chat = chatFromNote();
		HarborServer.stop();
		type(chat, R.id.editText_chat_message, "在吗");
		click(chat, R.id.button_chat_send);
		waitFor("the failed message", () -> countOf(messagesDao()) == 1);
		assertEquals(-1, firstMsgId());
		ListView list = chatList(chat);
		View row = rows(list).getView(0, null, list);
		// This view is taken from a row built before the resend and checked again afterwards, so
		// the resend must update this same view object.
		View error = row.findViewById(R.id.imageView_item_chat_send_error);
		assertEquals(View.VISIBLE, error.getVisibility());

		// Reassigns server to the instance start() returns, so the later conversation() calls
		// query the running server.
		server = HarborServer.start();
		error.performClick();
		waitFor("the message sent", () -> server.conversation("9001", "9002").size() == 1);
		waitFor("its id stored", () -> firstMsgId() == 1);
		assertEquals(View.GONE, error.getVisibility());
	}

	/**
	 * With the input focused and the caret after "好", item 0 of each expression page inserts its
	 * code at the caret. The result is "好[微笑][惊讶]", with one ImageSpan per code.
	 */
	@Test
	public void insertExpressionsFromBothPages() {
		ChatActivity chat = chatFromNote();
		// the input has the focus, as on a phone; Robolectric keeps an activity's focus apart
		shadowOf(chat).setCurrentFocus(chat.findViewById(R.id.editText_chat_message));
		click(chat, R.id.button_chat_expression);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_chat_expression).getVisibility());
		EditText input = (EditText) chat.findViewById(R.id.editText_chat_message);
		type(chat, R.id.editText_chat_message, "好");
		// Puts the caret after the typed character so that the codes go after it.
		input.setSelection(1);
		GridView first = (GridView) chat.findViewById(R.id.gridView_item_expression1);
		GridView second = (GridView) chat.findViewById(R.id.gridView_item_expression2);
		first.performItemClick(first.getAdapter().getView(0, null, first), 0, 0);
		second.performItemClick(second.getAdapter().getView(0, null, second), 0, 0);
		assertEquals("好[微笑][惊讶]", input.getText().toString());
		assertEquals(2, ((Spanned) input.getText()).getSpans(0, input.length(), ImageSpan.class).length);
	}

	/**
	 * A long press on a received bubble opens a dialog; its copy item puts the bubble's exact text
	 * on the clipboard.
	 */
	@Test
	public void longPressCopiesAMessage() {
		server.send("9001", "9002", "电话13900000001", "");
		logIn();
		MessageActivity messages = messageList();
		ListView list = (ListView) messages.findViewById(R.id.listView_message);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ChatActivity chat = follow(messages, ChatActivity.class);
		View bubble = rows(chatList(chat)).getView(0, null, chatList(chat)).findViewById(R.id.editText_item_chat);
		bubble.performLongClick();
		Dialog copy = ShadowDialog.getLatestDialog();
		assertTrue(copy.isShowing());
		copy.findViewById(R.id.linearLayout_dialog_copy).performClick();
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("电话13900000001", clipboard.getText().toString());
	}

	/**
	 * Vibration is on by default. With the message table emptied first, the download item restores
	 * the one message. Unchecking vibration and leaving by the back button stores msg_voice "0" on
	 * the user row.
	 */
	@Test
	public void settingsSaveTheVibrationFlagAndDownloadHistory() throws Exception {
		server.send("9001", "9002", "货已到港", "");
		logIn();
		MessageActivity messages = messageList();
		// Empties the stored messages so the count after download reflects only what the download
		// itself stored.
		OrmliteDbHelper.getDao(messages, MessageEntity.class).deleteBuilder().delete();
		click(messages, R.id.imageView_message_setting);
		SettingActivity settings = follow(messages, SettingActivity.class);
		CheckBox vibrate = (CheckBox) settings.findViewById(R.id.checkBox_settting_msg_vibrator);
		assertTrue(vibrate.isChecked());

		click(settings, R.id.relativeLayout_setting_msg_download);
		waitForToast("下载完成");
		assertEquals(1, countOf(messagesDao()));

		vibrate.performClick();
		click(settings, R.id.button_setting_back);
		assertEquals("0", OrmliteDbHelper.getDao(settings, UserEntity.class).queryForAll().get(0).getMsg_voice());
	}

	/**
	 * Checks three rules. A refresh with nothing new toasts. A refresh while the server counts the
	 * user offline sets them online again and still fetches. A push whose tick equals U.tick
	 * fetches nothing.
	 */
	@Test
	public void rules() throws Exception {
		logIn();
		MessageActivity messages = messageList();
		click(messages, R.id.imageView_message_refresh);
		waitForToast("无新消息");

		// not online: set online, then asked again
		long id = server.send("9001", "9002", "货已到港", "");
		server.setOffline("Truck_13900000002");
		click(messages, R.id.imageView_message_refresh);
		waitFor("the message", () -> countOf(messagesDao()) == 1);
		assertTrue(server.isOnline("Truck_13900000002"));

		// a push whose tick is not newer than U.tick fetches nothing
		server.send("9001", "9002", "再问一句", "");
		push("{\"type\":1,\"tick\":" + id + "}");
		// settle() runs pending work, so any fetch started by the push would have stored its row
		// before the count is read.
		settle();
		assertEquals(1, countOf(messagesDao()));
	}
}
