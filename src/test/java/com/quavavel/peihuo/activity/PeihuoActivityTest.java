/*
 * Loads the board as a guest on the default port. It checks the title and the three notes newest
 * first, with a phone number masked by asterisks both inside a note's text and in its tel field.
 */
package com.quavavel.peihuo.activity;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavel.peihuo.AppTest;
import com.quavavel.peihuo.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PeihuoActivityTest extends AppTest {

	@Test
	public void guestBoardListsThePortsNotesNewestFirstWithContactsMasked() {
		MainActivity main = launch(MainActivity.class);
		PeihuoActivity board = tab(main, "car");
		ListView list = boardList(board);
		// Exactly three notes exist for this port; the assertions below read them by adapter
		// position.
		waitFor("the notes", () -> rowCount(list) == 3);

		assertEquals("天津", ((TextView) board.findViewById(R.id.textView_peihuo_title)).getText().toString());
		ListAdapter rows = rows(list);
		// endsWith is used because the text view holds more than the note title, which comes last.
		assertTrue(text(rows.getView(0, null, list), R.id.textView_status_peihuo_custom).endsWith("石家庄回程车到天津，明早空车"));
		View second = rows.getView(1, null, list);
		assertTrue(text(second, R.id.textView_status_peihuo_custom).endsWith("新港拼箱求车去廊坊，电话**********1"));
		assertEquals("139********", text(second, R.id.textView_item_peihuo_tel));
		assertTrue(text(rows.getView(2, null, list), R.id.textView_status_peihuo_custom).endsWith("天津新港到北京 20尺两个，今天装货"));
	}

	/**
	 * Reads a TextView's text by id from a row built by the adapter.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
