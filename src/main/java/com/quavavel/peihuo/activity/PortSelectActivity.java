/*
 * Lets the user pick one port from SwitchPortActivity.portSelect. The pick is stored in
 * U.portSelect with is_save set to false, and the screen closes. Leaving with the hardware back
 * key sets U.portSelect to null, while the on-screen back button only closes the screen and leaves
 * U.portSelect as it was.
 */
package com.quavavel.peihuo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.quavavel.peihuo.R;
import com.quavavel.peihuo.adapter.PortSelectAdapter;
import com.quavavel.peihuo.utils.U;

public class PortSelectActivity extends Activity implements IActivityInit,
View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView mlv_portSelect;
	private Button mbtn_back;
	
	private PortSelectAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_port_select);
		findViews();
		initVars();
		setListeners();
	}

	@Override
	public void findViews() {
		mbtn_back = (Button) findViewById(R.id.button_peihuo_port_select_back);
		mlv_portSelect = (ListView) findViewById(R.id.listView_peihuo_port_select);
	}

	@Override
	public void initVars() {
		mAdapter = new PortSelectAdapter(this, SwitchPortActivity.portSelect);
		mlv_portSelect.setAdapter(mAdapter);
	}

	@Override
	public void setListeners() {
		mbtn_back.setOnClickListener(this);
		mlv_portSelect.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_peihuo_port_select_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		U.portSelect = SwitchPortActivity.portSelect.get(position);
		// The flag is set on the element taken from the shared list itself, so it is also visible
		// through SwitchPortActivity.portSelect.
		U.portSelect.setIs_save(false);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Clearing U.portSelect here means any earlier selection is dropped whenever the back key
		// closes this screen.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			U.portSelect = null;
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

}
