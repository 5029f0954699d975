/*
 * Checks a server for a newer app version on a background thread, offers an update dialog,
 * downloads the APK on a second thread while showing progress, and then opens the system package
 * installer. The worker threads never touch views directly. They post `what` codes 0–4 to
 * `mHandler`, and `handleMessage` acts on them on the UI thread. `mUpdateInfo` is filled by the
 * check thread and later read by the dialog and the download task. The `keepDownloading` flag is
 * shared between the cancel button and the download loop.
 */
package com.quavavel.peihuo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.quavavel.peihuo.R;
import com.quavavel.peihuo.utils.NetUtils;
import com.quavavel.peihuo.utils.U;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * 关于界面
 */
public class AboutActivity extends Activity implements IActivityInit,
		OnClickListener, Callback {

	/**
	 * 进度条
	 */
	private ProgressBar mpb_notify;
	/**
	 * 通知数字形式的进度
	 */
	private TextView mtv_notify_progress;
	/**
	 * cancel
	 */
	private Button mbtn_cancel;
	private Button mbtn_back;
	private Button mbtn_update;
	/**
	 * 进度条的进度
	 */
	private int mProgress;
	/**
	 * Created in `initVars` with this activity as its `Callback`: 0 means a newer version, 1 no
	 * update, 2 download finished, 3 progress changed, 4 failure.
	 */
	private Handler mHandler;
	/**
	 * 版本号和更新地址 如[1.0,www.baidu.com]这种格式,其中第一个代表版本号，第二个代表网址
	 */
	private ArrayList<String> mUpdateInfo;
	/**
	 * 标记是否在更新
	 */
	volatile boolean keepDownloading = true;
	/**
	 * Built on the first confirmed update and then reused, wrapping `layout`.
	 */
	private AlertDialog downloadDialog;
	private LayoutInflater mInflater;
	/**
	 * Inflated without a parent because it becomes the content of `downloadDialog`; it holds the
	 * progress bar, the percentage text and the cancel button.
	 */
	RelativeLayout layout;
	/**
	 * notification通知管理器
	 */
	NotificationManager manager;

	/**
	 * 更新下载的任务，每次更新开启一个新线程运行它
	 */
	private Runnable updateTask = new Runnable() {

		@Override
		public void run() {
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				// Element 1 of the check result is the download address, so this task only runs
				// after a check has filled `mUpdateInfo`.
				URL url = new URL(mUpdateInfo.get(1));
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				// The length is -1 when the server sends none; the guard below then leaves
				// `mProgress` unchanged.
				int length = conn.getContentLength();
				is = conn.getInputStream();
				/**
				 * 如果不存在文件夹，就创建它
				 */
				File file = new File(U.file_path_update);
				if (!file.exists()) {
					file.mkdir();
				}
				// A fixed file name is overwritten by each download; case 2 of `handleMessage`
				// reads the same path.
				String apkPath = U.file_path_update + "TCH.apk";
				File apkFile = new File(apkPath);

				fos = new FileOutputStream(apkFile);

				int count = 0;
				byte[] buf = new byte[1024];
				// The loop ends when cancel clears the flag or when the read reports end of
				// stream.
				while (keepDownloading) {
					int numread = is.read(buf);
					// `Math.max` keeps the -1 end-of-stream result out of the byte count.
					count += Math.max(numread, 0);
					if (length > 0) {
						// The float cast avoids integer division; for example, 512000 of 1024000
						// bytes gives 0.5 × 100 = 50.
						mProgress = (int) (((float) count / length) * 100);
					}

					// 更新进度
					mHandler.sendEmptyMessage(3);
					// Progress is posted before this check, so the final percentage shows before
					// message 2 starts the install.
					if (numread <= 0) {
						// 下载完成，通知安装

						mHandler.sendEmptyMessage(2);
						break;
					}
					fos.write(buf, 0, numread);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(4);
			} catch (IOException e) {
				e.printStackTrace();
				// 下载失败，关闭进度框并提示
				mHandler.sendEmptyMessage(4);
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		findViews();
		initVars();
		setListeners();
	}

	/**
	 * Once `U.hasUpdate` is true (case 2 sets it before launching the installer), returning here
	 * closes the activity.
	 */
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		if (U.hasUpdate) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@SuppressLint("InflateParams")
	@Override
	public void findViews() {
		mbtn_back = (Button) findViewById(R.id.button_about_back);
		mbtn_update = (Button) findViewById(R.id.button_system_update);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = (RelativeLayout) mInflater.inflate(
				R.layout.item_notify_progress, null);

		mpb_notify = (ProgressBar) layout.findViewById(R.id.progressBar_notify);
		mtv_notify_progress = (TextView) layout
				.findViewById(R.id.textView_notify_progress);
		mbtn_cancel = (Button) layout.findViewById(R.id.button_notify_cancel);

	}

	@Override
	public void initVars() {
		mHandler = new Handler(this);
	}

	@Override
	public void setListeners() {
		mbtn_back.setOnClickListener(this);
		mbtn_update.setOnClickListener(this);
		// The cancel button comes from the inflated dialog layout, not from the activity's own
		// view.
		mbtn_cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_about_back:
			finish();
			break;
		case R.id.button_system_update:
			/**
			 * 开启子线程，检测更新
			 */
			new Thread(new Runnable() {

				@Override
				public void run() {
					// 得到服务器上最新版本的版本号以及更新地址
					mUpdateInfo = NetUtils.updateApp();

					// 结果有效才继续操作
					if (mUpdateInfo != null && mUpdateInfo.size() > 0) {
						// 版本号有效才继续操作
						if (!TextUtils.isEmpty(mUpdateInfo.get(0))) {
							// 转型
							double versionService = Double
									.parseDouble(mUpdateInfo.get(0));
							// The server version is compared with a fixed 2.0, so "2.1" sends 0
							// and "2.0" sends 1; an empty version string sends no message.
							if (versionService > Double
									.parseDouble("2.0")) {
								mHandler.sendEmptyMessage(0);
							} else {
								mHandler.sendEmptyMessage(1);
							}
						}
					} else {
						mHandler.sendEmptyMessage(4);
					}
				}
			}).start();
			break;
		case R.id.button_notify_cancel:
			// The download thread stops at its next flag check; the dialog is hidden right away.
			keepDownloading = false;
			downloadDialog.dismiss();
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Element 2 of the check result is shown as the dialog text.
		case 0:
			// 说明服务器上的版本号大于本地
			// 弹出通知对话框
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle("版本更新")
					.setMessage(mUpdateInfo.get(2))
					.setPositiveButton("更新",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 开启下载进度条界面，开始下载

									// 进度框只建一次，再次更新时重新显示它
									if (downloadDialog == null) {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												AboutActivity.this);
										builder.setView(layout);
										downloadDialog = builder.create();
									}
									downloadDialog.show();
									// 开启线程下载
									keepDownloading = true;
									// The flag is reset first because an earlier cancel leaves it
									// false.
									new Thread(updateTask).start();
								}
							}).setNegativeButton("取消", null);

			AlertDialog dialog = builder.create();
			dialog.show();
			break;
		case 1:
			U.sysOut(this, "无版本更新");
			break;
		case 2:
			U.hasUpdate = true;
			// 下载完成,通知安装
			File apkfile = new File(U.file_path_update + "TCH.apk");
			if (!apkfile.exists()) {
				return false;
			}
			// 通过Intent安装APK文件
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + apkfile.toString()),
					"application/vnd.android.package-archive");
			startActivity(intent);

			break;
		case 3:
			// 更新进度
			mpb_notify.setProgress(mProgress);
			// For example, a progress of 50 shows "50%".
			mtv_notify_progress.setText(new StringBuilder()
					.append(mProgress).append("%").toString());
			break;
		case 4:
			// Failure 4 can come from the check thread before any download dialog exists.
			if (downloadDialog != null) {
				downloadDialog.dismiss();
			}
			U.sysOut(this, "更新失败，请检查网络设置");
			break;
		}
		return false;
	}
}
