/*
 * Lists the categories from the local category table for the port given in the "port_code" extra.
 * A tap writes the choice into shared static state on U and closes the screen. The "type" extra
 * decides the target: "publish" sets U.publishCate, and any other value copies the category id and
 * name into U.updatePeihuo. The query result is stored in U.myCategories, so a tapped position
 * indexes the same list the adapter shows.
 */
package com.quavavel.peihuo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.j256.ormlite.dao.Dao;
import com.quavavel.peihuo.R;
import com.quavavel.peihuo.adapter.MyInfoAdapter;
import com.quavavel.peihuo.db.OrmliteDbHelper;
import com.quavavel.peihuo.entity.CategoryEntity;
import com.quavavel.peihuo.utils.U;

import java.sql.SQLException;
import java.util.ArrayList;

public class MyInfoActivity extends Activity implements IActivityInit, View.OnClickListener, AdapterView.OnItemClickListener {

	private Button mbtn_back;
	private ListView mlv_info;
	private MyInfoAdapter mAdapter;
	
	private Dao<CategoryEntity, Integer> mDaoCategory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinfo);
		findViews();
		initVars();
		setListeners();
	}

	@Override
	public void findViews() {
		mbtn_back = (Button) findViewById(R.id.button_my_info_back);
		mlv_info = (ListView) findViewById(R.id.listView_my_info);
	}

	@Override
	public void initVars() {
		try {
			mDaoCategory = OrmliteDbHelper.getDao(this, CategoryEntity.class);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		final String portCode = getIntent().getStringExtra("port_code");
		
		// The entity serves as a match template, and this code sets only its port code.
		CategoryEntity entity = new CategoryEntity();
		// Only codes "2" and "103" match their own categories. Any other code, for example "5", is
		// replaced by the empty port code, so the query returns categories stored with an empty
		// port code.
		if (portCode.equals("2") || portCode.equals("103")) {
			entity.setPort_code(portCode);
		} else {
			entity.setPort_code("");
		}
		try {
			U.myCategories = (ArrayList<CategoryEntity>) mDaoCategory.queryForMatchingArgs(entity);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		mAdapter = new MyInfoAdapter(this, U.myCategories);
		mlv_info.setAdapter(mAdapter);
	}

	@Override
	public void setListeners() {
		mbtn_back.setOnClickListener(this);
		mlv_info.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回按钮
		case R.id.button_my_info_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Both the "type" extra and the "port_code" extra must be present, or equals is called on
		// null.
		if (getIntent().getStringExtra("type").equals("publish")) {
			U.publishCate = U.myCategories.get(position);
		} else {
			U.updatePeihuo.setCategoryID(U.myCategories.get(position).getCategory_id());
			U.updatePeihuo.setCategoryName(U.myCategories.get(position).getCategory_name());
		}
		finish();
	}

}
