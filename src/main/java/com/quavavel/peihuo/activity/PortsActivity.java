/*
 * Shows ports in an expandable list grouped by sea area, and hands the tapped port back through
 * the static fields of U. initVars fills two parallel lists from the local port table through
 * ORMLite: area titles and the ports of each area. It passes both lists to PortsActivityAdapter.
 * The child click handler reads the tapped port out of the same port list by group and child
 * position. onCreate calls findViews before initVars because initVars attaches the adapter to the
 * list view it found.
 */
package com.quavavel.peihuo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.quavavel.peihuo.R;
import com.quavavel.peihuo.adapter.PortsActivityAdapter;
import com.quavavel.peihuo.db.OrmliteDbHelper;
import com.quavavel.peihuo.entity.PortEntity;
import com.quavavel.peihuo.utils.U;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;

public class PortsActivity extends Activity implements IActivityInit,View.OnClickListener{

	private Context mContext;
	private ExpandableListView metv_port;
	private Button mbtn_back;
	/**
	 * Ports of each group, indexed by the same group position that the list view reports to
	 * onChildClick.
	 */
	private ArrayList<ArrayList<PortEntity>> mPorts;
	private ArrayList<String> mAreas;
	private PortsActivityAdapter mAdapter;
	private Dao<PortEntity, Integer> mDaoPort;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_ports);
		mContext=this;
		findViews();
		initVars();
		setListeners();
	}

	@Override
	public void findViews() {

		mbtn_back=(Button)findViewById(R.id.button_port_back);
		metv_port=(ExpandableListView)findViewById(R.id.expandableListView_ports);
	}

	@Override
	public void initVars() {

		mPorts=new ArrayList<ArrayList<PortEntity>>();
		mAreas=new ArrayList<String>();
		
		try {
			// Auto-commit is turned off on the shared connection and a savepoint is set before the
			// reads, and the commit at the end closes that transaction. If any query throws, the
			// catch skips the commit.
			mDaoPort=OrmliteDbHelper.getDao(this, PortEntity.class);
			mDaoPort.setAutoCommit(OrmliteDbHelper.getConnection(), false);
			Savepoint savePort=OrmliteDbHelper.getConnection().setSavePoint("getArea");
			
			//热门港口
			PortEntity portTemp=new PortEntity();
			// Only is_usual is set on the template, so queryForMatchingArgs returns the ports
			// flagged "yes". When there are none, this group is left out and the sea areas start
			// at group 0.
			portTemp.setIs_usual("yes");
			@SuppressWarnings("unchecked")
			ArrayList<PortEntity> listUsual=(ArrayList<PortEntity>) mDaoPort.queryForMatchingArgs(portTemp);
			if (listUsual!=null&&listUsual.size()>0) {
				mAreas.add("热门港口");
				mPorts.add(listUsual);
			}
			
			//海区
			GenericRawResults<String[]> gResult=mDaoPort.queryRaw("select distinct sea_area from port order by area_id");
			@SuppressWarnings("unchecked")
			ArrayList<String[]> listR=(ArrayList<String[]>) gResult.getResults();
			if (listR!=null&&listR.size()>0) {
				for(int i=0;i<listR.size();i++){
					PortEntity portE=new PortEntity();
					portE.setSea_area(listR.get(i)[0]);
					@SuppressWarnings("unchecked")
					ArrayList<PortEntity> portList=(ArrayList<PortEntity>) mDaoPort.queryForMatchingArgs(portE);
					// 海区只和它的港口一起加入，两个列表按同一位置对应
					if (portList!=null&&portList.size()>0) {
						mAreas.add(listR.get(i)[0]);
						mPorts.add(portList);
					}
				}
			}
			OrmliteDbHelper.getConnection().commit(savePort);
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// Built after the try, so the screen still gets a list after a database error, holding
		// only the groups added before the failure, possibly none.
		mAdapter=new PortsActivityAdapter(mContext, mAreas, mPorts);
		metv_port.setAdapter(mAdapter);
	}

	@Override
	public void setListeners() {

		mbtn_back.setOnClickListener(this);
		
		metv_port.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				// Without a logged-in user the tap rewrites the current port's code and name in
				// place and sets the switch flag in SwitchPortActivity. With a user, the tapped
				// entity itself goes into U.portSelect, marked with is_save false. Both paths
				// close the screen.
				if (U.user==null) {
					SwitchPortActivity.isPeihuoChangeSwitchPort=true;
					U.currentPort.setPort_code(mPorts.get(groupPosition).get(childPosition).getPort_code());
					U.currentPort.setPort_name(mPorts.get(groupPosition).get(childPosition).getPort_name());
					finish();
				}else {
					U.portSelect=mPorts.get(groupPosition).get(childPosition);
					U.portSelect.setIs_save(false);
					finish();
				}
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//返回
		case R.id.button_port_back:
			finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Both button listeners are empty, so either button only dismisses the dialog.
	 */
	public void showDialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
		builder.setMessage("添加成功后如想删除只能联系客服进行删除");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
    	builder.create().show();
	}

}
