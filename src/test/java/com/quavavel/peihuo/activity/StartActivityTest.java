/*
 * Checks what startup stores and which port it makes current in three cases: a guest with the
 * server up, a second start without the server, and a stored login whose last port is no longer
 * one of its business ports. newProcess() stands between the two starts within a test.
 */
package com.quavavel.peihuo.activity;

import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.quavavel.peihuo.AppTest;
import com.quavavel.peihuo.R;
import com.quavavel.peihuo.db.OrmliteDbHelper;
import com.quavavel.peihuo.entity.CategoryEntity;
import com.quavavel.peihuo.entity.PortEntity;
import com.quavavel.peihuo.utils.NetUtils;
import com.quavavel.peihuo.utils.U;

import org.junit.Test;

import java.util.List;

import harborlink.HarborServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartActivityTest extends AppTest {

	@Test
	public void guestStartStoresPortsCategoriesAndUsualPortsThenOpensMain() throws Exception {
		MainActivity main = launch(MainActivity.class);

		Dao<PortEntity, Integer> ports = OrmliteDbHelper.getDao(main, PortEntity.class);
		// With the server up, startup stores eight ports, two of them flagged is_usual "yes", plus
		// nine categories.
		assertEquals(8, ports.countOf());
		List<PortEntity> usual = ports.queryForEq("is_usual", "yes");
		assertEquals(2, usual.size());
		assertEquals(9, OrmliteDbHelper.getDao(main, CategoryEntity.class).countOf());
		// the first usual port the server names
		assertEquals("103", U.currentPort.getPort_code());
		assertEquals("天津", U.currentPort.getPort_name());
	}

	@Test
	public void withoutServerTheUsualPortsFlaggedOnAnEarlierStartAreUsed() throws Exception {
		launch(MainActivity.class);
		// The second launch runs with the server stopped, so its port has to come from the rows
		// stored by the first launch.
		newProcess();
		HarborServer.stop();

		launch(MainActivity.class);
		// 大连 is the first stored port flagged usual; 营口 the first stored port
		assertEquals("2", U.currentPort.getPort_code());
		assertEquals("大连", U.currentPort.getPort_name());
	}

	@Test
	public void aStoredLoginWhoseLastPortWasDroppedStartsOnTheFirstBusinessPort() throws Exception {
		// The login leaves last port 103. The server's business ports are then set to 2 only, so
		// on the next start 103 is no longer among them and 2 is chosen.
		logIn(launch(MainActivity.class), "Truck_13900000001", "123456", MainActivity.class);
		// last port 天津 (103); the business ports are then changed elsewhere to 大连 (2) only
		NetUtils.saveCustomerPort("2");
		newProcess();

		MainActivity main = launch(MainActivity.class);
		assertEquals("2", U.currentPort.getPort_code());
		PeihuoActivity board = tab(main, "car");
		assertEquals("大连", ((TextView) board.findViewById(R.id.textView_peihuo_title)).getText().toString());
		ListView list = boardList(board);
		waitFor("the board", () -> rowCount(list) == 2);
		assertTrue(noteTitle(list, 0).endsWith("大窑湾找车去鞍山"));
	}
}
