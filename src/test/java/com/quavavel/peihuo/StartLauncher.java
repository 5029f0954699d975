package com.quavavel.peihuo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavel.peihuo.activity.MainActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): the server replacement up, the app launched from StartActivity as a
 * phone would, and the screens it reaches printed with their texts. Not part of the test run
 * (its name matches no test pattern).
 */
public class StartLauncher extends AppTest {

	@Test
	public void start() {
		MainActivity main = launch(MainActivity.class);
		print(main);
		// The board is the tab current at launch, built with the intent the host gave it.
		Activity board = tab(main, main.getTabHost().getCurrentTabTag());
		ListView list = boardList(board);
		// The adapter must be set and the loading box hidden, so the rows printed are the loaded
		// ones.
		waitFor("the board", () -> rows(list) != null && board.findViewById(R.id.layout_peihuo_loadingbox)
				.getVisibility() != View.VISIBLE);
		print(board);
	}

	static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts, "");
		for (String text : texts) {
			System.out.println(text);
		}
	}

	/** The visible texts of a view tree; a list shows each of its rows on a line. */
	static void collect(View view, List<String> out, String indent) {
		// A hidden view is skipped with everything under it.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ListView) {
			ListAdapter rows = AppTest.rows((ListView) view);
			for (int i = 0; rows != null && i < rows.getCount(); i++) {
				List<String> cells = new ArrayList<String>();
				// Each row's texts are gathered on their own and joined. For example, row 2 with
				// texts A and B prints "  2. A | B".
				collect(rows.getView(i, null, (ViewGroup) view), cells, "");
				out.add(indent + "  " + (i + 1) + ". " + String.join(" | ", cells));
			}
		} else if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim();
			if (text.length() > 0) {
				out.add(indent + text);
			}
		} else if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out, indent);
			}
		}
	}
}
