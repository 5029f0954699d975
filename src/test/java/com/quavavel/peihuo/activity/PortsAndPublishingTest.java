/*
 * Exercises business ports, publishing and the my-notes list, logged in against `server`. Ports
 * are chosen on three screens: PortsActivity's expandable sea-area list, PortSelectActivity's
 * list, and SwitchPortActivity's list of owned ports. Results are checked on the server, in
 * U.currentPort or in the board title. Publishing goes from the board to PublishActivity, which
 * uses MyPortActivity and MyInfoActivity for port and category. The note is then followed onto the
 * board, edited and deleted from MyActivity. Refusals cover empty input, the 200-character limit
 * and the five-port cap.
 */
package com.quavavel.peihuo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavel.peihuo.AppTest;
import com.quavavel.peihuo.R;
import com.quavavel.peihuo.db.OrmliteDbHelper;
import com.quavavel.peihuo.entity.UserEntity;
import com.quavavel.peihuo.utils.NetUtils;
import com.quavavel.peihuo.utils.U;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Business ports (SwitchPortActivity, PortsActivity, PortSelectActivity), my notes and publishing. */
public class PortsAndPublishingTest extends AppTest {

	/**
	 * The account most tests use; row 0 of its port list is 天津, as publishScreen asserts.
	 */
	private static final String USER = "Truck_13900000001";

	/** Taps a port of an area in PortsActivity (group 0 is 热门港口 when usual ports are stored). */
	private static void pickPort(PortsActivity ports, String area, String name) {
		// Searches each group for the area name, expands the group, then matches children by their
		// text.
		ExpandableListView list = (ExpandableListView) ports.findViewById(R.id.expandableListView_ports);
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			if (list.getExpandableListAdapter().getGroup(g).equals(area)) {
				list.expandGroup(g);
				for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
					View child = list.getExpandableListAdapter().getChildView(g, c, false, null, list);
					if (((TextView) child.findViewById(R.id.textView_item_port_child)).getText().toString().equals(name)) {
						// Item clicks on an ExpandableListView are indexed over expanded groups
						// and children together, so the packed child position is turned into a
						// flat position first.
						int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
						list.performItemClick(child, flat, c);
						// Lets the screen's reaction to the pick run, such as PortsActivity
						// finishing itself, before returning.
						idle();
						return;
					}
				}
			}
		}
		// Names the port and area when no child matched, rather than failing later on the board.
		throw new AssertionError("no port " + name + " in " + area);
	}

	/**
	 * Clicks the given button, follows the SwitchPortActivity it starts, and waits for its loading
	 * box to hide before the list is used.
	 */
	private static SwitchPortActivity switchPorts(Activity from, int button) {
		click(from, button);
		SwitchPortActivity switchPort = follow(from, SwitchPortActivity.class);
		waitFor("the ports", () -> switchPort.findViewById(R.id.layout_switch_port_loadingbox).getVisibility() == View.GONE);
		return switchPort;
	}

	/**
	 * Opens the car tab and waits for at least one note, so the board has loaded before its
	 * buttons are pressed.
	 */
	private static PeihuoActivity board(MainActivity main) {
		PeihuoActivity board = tab(main, "car");
		waitFor("the board", () -> rowCount(boardList(board)) > 0);
		return board;
	}

	/**
	 * A login with no business port lands on SwitchPortActivity. Picking 宁波 under 长三角 finishes
	 * PortsActivity, and saving stores port code 9 on the server and makes it U.currentPort before
	 * MainActivity opens.
	 */
	@Test
	public void aUserWithNoPortAddsOneAndLandsOnTheMainScreen() {
		SwitchPortActivity switchPort = logIn(launch(MainActivity.class), "Truck_13900000003", "123456",
				SwitchPortActivity.class);
		waitFor("the ports", () -> switchPort.findViewById(R.id.layout_switch_port_loadingbox).getVisibility() == View.GONE);
		click(switchPort, R.id.button_peihuo_switch_port_add);
		PortsActivity ports = follow(switchPort, PortsActivity.class);
		pickPort(ports, "长三角", "宁波");
		assertTrue(ports.isFinishing());
		returnTo(switchPort);
		click(switchPort, R.id.button_peihuo_switch_port_save);
		waitForToast("保存成功");
		follow(switchPort, MainActivity.class);

		assertEquals(Arrays.asList("9"), server.ports("Truck_13900000003"));
		assertEquals("9", U.currentPort.getPort_code());
		assertEquals("宁波", U.currentPort.getPort_name());
	}

	/**
	 * PortSelectActivity offers 6 ports; picking row 0 and saving leaves the server with the ports
	 * 103, 2 and 5.
	 */
	@Test
	public void addAPortThroughPortSelectAndSave() {
		MainActivity main = logIn(launch(MainActivity.class), USER, "123456", MainActivity.class);
		SwitchPortActivity switchPort = switchPorts(board(main), R.id.button_peihuo_ports);
		click(switchPort, R.id.button_peihuo_switch_port_add);
		PortSelectActivity select = follow(switchPort, PortSelectActivity.class);
		ListView list = (ListView) select.findViewById(R.id.listView_peihuo_port_select);
		// 营口 is the first port the customer does not have
		assertEquals(6, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		returnTo(switchPort);
		click(switchPort, R.id.button_peihuo_switch_port_save);
		waitForToast("保存成功");
		assertEquals(Arrays.asList("103", "2", "5"), server.ports(USER));
	}

	@Test
	public void switchTheCurrentPort() throws Exception {
		MainActivity main = logIn(launch(MainActivity.class), USER, "123456", MainActivity.class);
		PeihuoActivity board = board(main);
		SwitchPortActivity switchPort = switchPorts(board, R.id.button_peihuo_ports);
		ListView ports = (ListView) switchPort.findViewById(R.id.listView_peihuo_switch_port);
		ports.performItemClick(ports.getAdapter().getView(1, null, ports), 1, 1);
		assertTrue(switchPort.isFinishing());
		assertEquals("2", OrmliteDbHelper.getDao(board, UserEntity.class).queryForAll().get(0).getLast_port());

		returnTo(board);
		assertEquals("大连", ((TextView) board.findViewById(R.id.textView_peihuo_title)).getText().toString());
		waitFor("大连's notes", () -> rows(boardList(board)).getCount() == 2 && noteTitle(boardList(board), 0).endsWith("大窑湾找车去鞍山"));
	}

	@Test
	public void aGuestPicksAPortFromAllSeaAreas() {
		PeihuoActivity board = board(launch(MainActivity.class));
		click(board, R.id.button_peihuo_ports);
		PortsActivity ports = follow(board, PortsActivity.class);
		pickPort(ports, "环渤海", "大连");
		returnTo(board);
		assertEquals("大连", ((TextView) board.findViewById(R.id.textView_peihuo_title)).getText().toString());
		waitFor("大连's notes", () -> rows(boardList(board)).getCount() == 2 && noteTitle(boardList(board), 1).endsWith("大连港40尺一个去沈阳"));
	}

	/** Publishes from the board: port and category chosen, text typed. */
	private PublishActivity publishScreen(PeihuoActivity board) {
		click(board, R.id.button_peihuo_publish);
		PublishActivity publish = follow(board, PublishActivity.class);
		click(publish, R.id.textView_publish_port);
		MyPortActivity myPort = follow(publish, MyPortActivity.class);
		ListView portList = (ListView) myPort.findViewById(R.id.listView_my_port);
		// Row 0 of MyPortActivity is 天津 for this account, as the assertion below checks.
		portList.performItemClick(portList.getAdapter().getView(0, null, portList), 0, 0);
		returnTo(publish);
		assertEquals("天津", ((TextView) publish.findViewById(R.id.textView_publish_port)).getText().toString());
		return publish;
	}

	/**
	 * Opens MyInfoActivity from the publish form, picks category row `row` and returns to the
	 * form. The categories offered follow the port chosen before.
	 */
	private static void pickCategory(PublishActivity publish, int row) {
		click(publish, R.id.textView_publish_info);
		MyInfoActivity info = follow(publish, MyInfoActivity.class);
		ListView categories = (ListView) info.findViewById(R.id.listView_my_info);
		categories.performItemClick(categories.getAdapter().getView(row, null, categories), row, row);
		returnTo(publish);
	}

	/**
	 * Publishes a note under 东疆, checks the title the server keeps for note 1006, and sees the
	 * note at the top of the board. The note is then edited from MyActivity (row 0 of four) to 新港
	 * with new text. Finally it is deleted, leaving three notes and no title on the server.
	 */
	@Test
	public void publishEditAndDeleteANote() {
		MainActivity main = logIn(launch(MainActivity.class), USER, "123456", MainActivity.class);
		PeihuoActivity board = board(main);
		PublishActivity publish = publishScreen(board);
		// 天津 (103) has categories of its own: 新港, 东疆
		pickCategory(publish, 1);
		assertEquals("东疆", ((TextView) publish.findViewById(R.id.textView_publish_info)).getText().toString());
		type(publish, R.id.editText_publish_content, "东疆港区两个40尺去保定");
		click(publish, R.id.button_publish);
		waitForToast("发布成功");
		// A successful publish finishes the form.
		assertTrue(publish.isFinishing());
		assertEquals("东疆港区两个40尺去保定", server.title("1006"));

		returnTo(board);
		waitFor("the note on the board", () -> noteTitle(boardList(board), 0).equals("东疆港区两个40尺去保定"));

		MyActivity my = tab(main, "my");
		ListView mine = (ListView) my.findViewById(R.id.listView_my);
		assertEquals(4, rows(mine).getCount());
		View row = rows(mine).getView(0, null, mine);
		// The edit control of row 0 opens PublishActivity in edit mode, titled 修改信息.
		row.findViewById(R.id.linearLayout_item_my_updage).performClick();
		PublishActivity edit = follow(my, PublishActivity.class);
		assertEquals("修改信息", ((TextView) edit.findViewById(R.id.textView_publish_title)).getText().toString());
		// the new text is typed before the category is picked, and stays
		type(edit, R.id.editText_publish_content, "新港两个40尺去保定");
		pickCategory(edit, 0);
		click(edit, R.id.button_publish);
		waitForToast("修改成功");
		assertEquals("新港两个40尺去保定", server.title("1006"));

		returnTo(my);
		row = rows(mine).getView(0, null, mine);
		row.findViewById(R.id.linearLayout_item_my_delete).performClick();
		idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForToast("删除成功");
		assertNull(server.title("1006"));
		assertEquals(3, rows(mine).getCount());
	}

	@Test
	public void refusals() {
		MainActivity main = logIn(launch(MainActivity.class), USER, "123456", MainActivity.class);
		PeihuoActivity board = board(main);

		// nothing chosen, then more than 200 characters
		click(board, R.id.button_peihuo_publish);
		PublishActivity publish = follow(board, PublishActivity.class);
		type(publish, R.id.editText_publish_content, "两个40尺");
		click(publish, R.id.button_publish);
		waitForToast("请选择并填写信息内容");
		// 201 characters is one over the 200-character limit.
		char[] longText = new char[201];
		Arrays.fill(longText, '货');
		type(publish, R.id.editText_publish_content, new String(longText));
		waitForToast("不能超过200个字");
		assertEquals("两个40尺", ((TextView) publish.findViewById(R.id.editText_publish_content)).getText().toString());

		// a sixth port
		assertEquals(1, NetUtils.saveCustomerPort("103,2,5,6,8"));
		SwitchPortActivity switchPort = switchPorts(board, R.id.button_peihuo_ports);
		click(switchPort, R.id.button_peihuo_switch_port_add);
		waitForToast("最多只能有5个业务港口");
		assertEquals(-2, NetUtils.saveCustomerPort("103,2,5,6,8,9"));
	}

	@Test
	public void anIncompleteProfileLeadsToTheProfileBeforePublishing() {
		MainActivity main = logIn(launch(MainActivity.class), "Truck_13900000002", "123456", MainActivity.class);
		MyActivity my = tab(main, "my");
		click(my, R.id.button_my_publish);
		waitFor("the dialog", () -> "您的个人资料不完整。为了便于他人主动联系您，请先完善您的资料。"
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(UserInfoActivity.class.getName(), shadowOf(my).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aUserWithNoPortMayLogOutInstead() throws Exception {
		SwitchPortActivity switchPort = logIn(launch(MainActivity.class), "Truck_13900000003", "123456",
				SwitchPortActivity.class);
		waitFor("the ports", () -> switchPort.findViewById(R.id.layout_switch_port_loadingbox).getVisibility() == View.GONE);
		click(switchPort, R.id.button_peihuo_switch_port_back);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		follow(switchPort, LoginActivity.class);
		waitFor("the user forgotten", () -> U.user == null);
		assertEquals(0, OrmliteDbHelper.getDao(switchPort, UserEntity.class).countOf());
	}
}
