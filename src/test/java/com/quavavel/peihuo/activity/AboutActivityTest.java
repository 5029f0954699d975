/*
 * Drives the about screen's update check against the server replacement. The info item of
 * MainActivity's menu opens AboutActivity, and its update button asks the server for a release. An
 * offer dialog then leads to a download, whose progress dialog and installer intent are checked.
 * Each test calls about() first. The downloaded file is compared byte for byte with what
 * server.updateFile() serves, so the whole download is checked, not just its start.
 */
package com.quavavel.peihuo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavavel.peihuo.AppTest;
import com.quavavel.peihuo.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutActivityTest extends AppTest {

	/**
	 * AboutActivity is reached here only through MainActivity's options menu; follow waits for the
	 * started intent and builds the activity from it.
	 */
	private AboutActivity about() {
		MainActivity main = launch(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.action_info);
		return follow(main, AboutActivity.class);
	}

	@Test
	public void aNewerVersionIsDownloadedWithProgressAndHandedToTheInstaller() throws Exception {
		AboutActivity about = about();
		click(about, R.id.button_system_update);
		waitFor("the new version", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本更新", shadowOf(offer).getTitle().toString());
		assertEquals("新版本：聊天可以复制消息，修复若干问题", shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// The download runs on the app's threads, so the test waits for the installer intent,
		// which is started only once the file is written.
		waitFor("the installer", () -> shadowOf(about).peekNextStartedActivity() != null);
		Intent install = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals("TCH.apk", apk.getName());
		assertArrayEquals(server.updateFile(), Files.readAllBytes(apk.toPath()));
		// By now the latest dialog is the progress dialog, not the offer, and it must show a full
		// 100.
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("100%", ((TextView) progress.findViewById(R.id.textView_notify_progress)).getText().toString());
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progressBar_notify)).getProgress());
	}

	/** 更新 → the offer's 更新: the download starts with its progress dialog, which is returned. */
	private static AlertDialog confirmTheUpdate(AboutActivity about) {
		// Reset so that getLatestAlertDialog stays null until the new offer appears; otherwise the
		// wait below would return at once on an earlier dialog.
		ShadowAlertDialog.reset();
		click(about, R.id.button_system_update);
		waitFor("the new version", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aCancelledDownloadCanBeStartedAgain() throws Exception {
		AboutActivity about = about();
		confirmTheUpdate(about).findViewById(R.id.button_notify_cancel).performClick();
		// settle lets the cancelled download's thread finish here. Clearing the started activities
		// drops any installer intent it still sent, so the intent awaited next comes from the
		// second download.
		settle();
		shadowOf(about).clearNextStartedActivities();

		AlertDialog progress = confirmTheUpdate(about);
		assertTrue(progress.isShowing());
		waitFor("the installer", () -> shadowOf(about).peekNextStartedActivity() != null);
		File apk = new File(shadowOf(about).getNextStartedActivity().getData().getPath());
		assertArrayEquals(server.updateFile(), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void theSameVersionOrNoVersionIsAnswered() {
		AboutActivity about = about();
		// The test expects a release of version 2.0 to be answered with the no-update toast, and
		// an empty release with the failure toast.
		server.release("2.0", "当前版本");
		click(about, R.id.button_system_update);
		waitForToast("无版本更新");
		server.release("", "");
		click(about, R.id.button_system_update);
		waitForToast("更新失败，请检查网络设置");
	}
}
