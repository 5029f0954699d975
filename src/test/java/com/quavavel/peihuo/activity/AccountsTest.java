/*
 * Covers the account flows against the server replacement: registering with the SMS code the
 * server recorded, logging in, resetting and changing the password, saving the profile, logging
 * out, and the form checks. Each flow starts from launch, which reaches the guest MainActivity;
 * loginScreen and logIn go through the 收藏 tab, which sends a guest to LoginActivity. Results are
 * checked on both sides: on the server, its stored passwords, device tokens and online state; in
 * the app, the static U fields and the UserEntity table kept through OrmliteDbHelper.
 */
package com.quavavel.peihuo.activity;

import com.j256.ormlite.dao.Dao;
import com.quavavel.peihuo.AppTest;
import com.quavavel.peihuo.R;
import com.quavavel.peihuo.db.OrmliteDbHelper;
import com.quavavel.peihuo.entity.UserEntity;
import com.quavavel.peihuo.utils.NetUtils;
import com.quavavel.peihuo.utils.U;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountsTest extends AppTest {

	/**
	 * The full login name with its Truck_ prefix. Other tests log in with the bare mobile and then
	 * find Truck_ plus that mobile in U.sys_name and on the server, so both forms name one
	 * account.
	 */
	private static final String USER = "Truck_13900000001";

	private LoginActivity loginScreen() {
		MainActivity main = launch(MainActivity.class);
		click(main, R.id.relativeLayout_footer_tab_collect);
		return follow(main, LoginActivity.class);
	}

	/** The mobile written in groups, as it is often read out: its spaces stay in the user name. */
	@Test
	public void registerWithTheSmsCodeThenLogIn() {
		LoginActivity login = loginScreen();
		click(login, R.id.button_login_reg);
		RegisterActivity reg = follow(login, RegisterActivity.class);
		type(reg, R.id.editText_reg_cellphone, "138 0000 0005");
		click(reg, R.id.button_reg_get);
		waitForToast("获取验证码成功，请查收您的手机");
		// The code the server recorded for this mobile is read back from it, standing in for the
		// SMS the user would receive.
		type(reg, R.id.editText_reg_cellphone_check, server.regCode("138 0000 0005"));
		type(reg, R.id.editText_reg_password1, "abc123");
		type(reg, R.id.editText_reg_password2, "abc123");
		click(reg, R.id.button_reg);
		waitForToast("注册成功");
		assertEquals("abc123", server.password("Truck_138 0000 0005"));

		// The LoginActivity opened earlier is still live under RegisterActivity, so the login is
		// typed there. This newly registered user is expected to land on SwitchPortActivity rather
		// than MainActivity.
		type(login, R.id.editText_login_username, "138 0000 0005");
		type(login, R.id.editText_login_password, "abc123");
		click(login, R.id.button_login);
		follow(login, SwitchPortActivity.class);
		// The server's device token for the account is the app's channel id and user id joined by
		// a comma.
		assertEquals(U.baidu_channel_id + "," + U.baidu_user_id, server.deviceToken("Truck_138 0000 0005"));
	}

	@Test
	public void logInRegistersPushGoesOnlineAndStoresTheUser() throws Exception {
		MainActivity main = launch(MainActivity.class);
		MainActivity next = logIn(main, USER, "123456", MainActivity.class);

		assertEquals(U.baidu_channel_id + "," + U.baidu_user_id, server.deviceToken(USER));
		assertTrue(server.isOnline(USER));
		// After login, USER's current port is 103 and U.myPorts holds two ports, as the server
		// answered.
		assertEquals("103", U.currentPort.getPort_code());
		assertEquals(2, U.myPorts.size());
		// The login must leave exactly one stored user row, carrying the id, name, message-voice
		// flag and last port the server returned.
		Dao<UserEntity, Integer> users = OrmliteDbHelper.getDao(next, UserEntity.class);
		List<UserEntity> stored = users.queryForAll();
		assertEquals(1, stored.size());
		assertEquals(USER, stored.get(0).getUser_name());
		assertEquals("9001", stored.get(0).getUser_id());
		assertEquals("王师傅", stored.get(0).getName());
		assertEquals("1", stored.get(0).getMsg_voice());
		assertEquals("103", stored.get(0).getLast_port());
	}

	@Test
	public void startWithTheStoredUserGoesOnlineOnItsLastPort() throws Exception {
		logIn(launch(MainActivity.class), "13900000002", "123456", MainActivity.class);
		// Marking the user offline and clearing the static state leaves only the UserEntity row,
		// which newProcess keeps. The next launch must log back in and go online from that row.
		server.setOffline("Truck_13900000002");
		newProcess();

		launch(MainActivity.class);
		assertTrue(server.isOnline("Truck_13900000002"));
		assertEquals("Truck_13900000002", U.sys_name);
		assertEquals(1, U.myPorts.size());
		// The current port comes from the stored user's last port, 2 (大连), and the one-port list
		// the server holds for this user.
		assertEquals("2", U.currentPort.getPort_code());
		assertEquals("大连", U.currentPort.getPort_name());
	}

	@Test
	public void resetTheForgottenPasswordThenLogInWithIt() {
		LoginActivity login = loginScreen();
		click(login, R.id.textView_login_resetpass);
		ResetPasswordActivity reset = follow(login, ResetPasswordActivity.class);
		type(reset, R.id.editText_reset_password_account, "13900000001");
		click(reset, R.id.button_reset_password_get);
		waitForToast("验证码已发送，请留意您手机短信");
		type(reset, R.id.editText_reset_password_code, server.pwdCode("13900000001"));
		type(reset, R.id.editText_reset_password_word, "new-pass");
		click(reset, R.id.button_reset_password_reset);
		waitForToast("重置成功");

		type(login, R.id.editText_login_username, "13900000001");
		type(login, R.id.editText_login_password, "new-pass");
		click(login, R.id.button_login);
		follow(login, MainActivity.class);
	}

	/** 消息 → settings → the screen of one of the settings rows. */
	private <T extends android.app.Activity> T fromSettings(MainActivity main, int row, Class<T> cls) {
		// The settings screen is reached from the message tab's settings icon. The tab is built
		// from the intent MainActivity gave it, as the tab host would.
		MessageActivity messages = tab(main, "msg");
		click(messages, R.id.imageView_message_setting);
		SettingActivity settings = follow(messages, SettingActivity.class);
		click(settings, row);
		return follow(settings, cls);
	}

	@Test
	public void changeThePassword() {
		MainActivity main = logIn(launch(MainActivity.class), USER, "123456", MainActivity.class);
		PasswordActivity password = fromSettings(main, R.id.relativeLayout_setting_password, PasswordActivity.class);
		// The current password goes in the first field and the new one in the second; the server
		// must then hold the new one.
		type(password, R.id.editText_password_password1, "123456");
		type(password, R.id.editText_password_password2, "654321");
		click(password, R.id.button_password_update);
		waitForToast("修改成功");
		assertEquals("654321", server.password(USER));
	}

	@Test
	public void saveTheProfileOfAPersonalUser() throws Exception {
		MainActivity main = logIn(launch(MainActivity.class), "Truck_13900000002", "123456", MainActivity.class);
		// checkCustomerData answers 0 before the profile is saved and 1 after, so the test checks
		// that answer as well as the save.
		assertEquals(0, NetUtils.checkCustomerData());
		UserInfoActivity info = fromSettings(main, R.id.relativeLayout_setting_info, UserInfoActivity.class);
		assertEquals("13900000002", ((android.widget.TextView) info.findViewById(R.id.editText_userinfo_acount)).getText().toString());
		type(info, R.id.editText_userinfo_name, "李师傅");
		// Ticking the personal box makes the stored company 个人 instead of a typed company name.
		click(info, R.id.checkBox_userinfo_person);
		type(info, R.id.editText_userinfo_mobilephone, "13900000002");
		click(info, R.id.button_userinfo_save);
		waitForToast("保存成功");

		assertEquals(1, NetUtils.checkCustomerData());
		UserEntity stored = OrmliteDbHelper.getDao(info, UserEntity.class).queryForAll().get(0);
		assertEquals("李师傅", stored.getName());
		assertEquals("个人", stored.getCompany());
	}

	@Test
	public void logOutFromTheMenuForgetsTheUser() throws Exception {
		MainActivity main = logIn(launch(MainActivity.class), USER, "123456", MainActivity.class);
		// clickMenuItem runs the menu handler directly. The started LoginActivity is only checked
		// by name, and logout must already have cleared U.user and emptied the UserEntity table.
		shadowOf(main).clickMenuItem(R.id.action_logout);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNull(U.user);
		assertEquals(0, OrmliteDbHelper.getDao(main, UserEntity.class).countOf());
	}

	@Test
	public void formsRefuseEmptyFieldsUnequalPasswordsWrongPasswordAndWrongCode() {
		// Each refusal is checked by its toast; waitForToast resets the toasts after each match,
		// so a later wait cannot match an earlier toast.
		LoginActivity login = loginScreen();
		click(login, R.id.button_login);
		waitForToast("请填写用户名和密码");
		type(login, R.id.editText_login_username, USER);
		type(login, R.id.editText_login_password, "wrong");
		click(login, R.id.button_login);
		waitForToast("用户名密码错误");

		click(login, R.id.button_login_reg);
		RegisterActivity reg = follow(login, RegisterActivity.class);
		click(reg, R.id.button_reg);
		waitForToast("请完善注册信息");
		type(reg, R.id.editText_reg_cellphone, "13800000006");
		type(reg, R.id.editText_reg_cellphone_check, "123456");
		type(reg, R.id.editText_reg_password1, "abc123");
		type(reg, R.id.editText_reg_password2, "abc124");
		click(reg, R.id.button_reg);
		waitForToast("密码不一致");
		type(reg, R.id.editText_reg_password2, "abc123");
		click(reg, R.id.button_reg);
		// With the passwords now equal, the made-up code reaches the server and is refused there.
		waitForToast("验证码错误或失效");

		click(login, R.id.textView_login_resetpass);
		ResetPasswordActivity reset = follow(login, ResetPasswordActivity.class);
		click(reset, R.id.button_reset_password_reset);
		waitForToast("账号不能为空");
		type(reset, R.id.editText_reset_password_account, "13900000001");
		type(reset, R.id.editText_reset_password_word, "new-pass");
		type(reset, R.id.editText_reset_password_code, "123456");
		click(reset, R.id.button_reset_password_reset);
		waitForToast("验证码错误或失效");
		// The refused reset was for USER's own mobile, and the server must still hold its original
		// password.
		assertEquals("123456", server.password(USER));
	}
}
