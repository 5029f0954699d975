/*
 * Shows the port list U.myPorts. A tap stores the chosen port in U.publishport and closes the
 * screen; the back button closes it without changing U.publishport.
 */
package com.quavavel.peihuo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.quavavel.peihuo.R;
import com.quavavel.peihuo.adapter.PortSelectAdapter;
import com.quavavel.peihuo.utils.U;

public class MyPortActivity extends Activity implements IActivityInit,
		AdapterView.OnItemClickListener, View.OnClickListener {

	private ListView mlv_myPort;
	private Button mbtn_back;
	private PortSelectAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_port);
		findViews();
		initVars();
		setListeners();
	}

	@Override
	public void findViews() {
		mlv_myPort = (ListView) findViewById(R.id.listView_my_port);
		mbtn_back = (Button) findViewById(R.id.button_my_port_back);
	}

	@Override
	public void initVars() {
		mAdapter = new PortSelectAdapter(this, U.myPorts);
		mlv_myPort.setAdapter(mAdapter);
	}

	@Override
	public void setListeners() {
		mlv_myPort.setOnItemClickListener(this);
		mbtn_back.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes U.myPorts directly, which is the same list the adapter was built
		// from, so that list must not change while this screen is shown.
		U.publishport = U.myPorts.get(position);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_my_port_back:
			finish();
			break;
		default:
			break;
		}
	}

}
