/*
 * Wraps the app's remote calls as synchronous static methods: account login, registration and
 * passwords; chat history, sending, polling and online state; push device registration; port and
 * category lists; publishing cargo info; attention marks and port subscriptions. Each method fills
 * a HashMap of parameters, sends it with GET or POST through HttpClientHelper's singleton using
 * UTF-8, and turns the JSON or plain-text reply into a status code, an entity, a list or null. A
 * successful login fills U.sys_name, U.sys_id, U.sys_mobile and U.user, and many later calls read
 * these, so login has to succeed first. getMsg moves U.tick forward and stores it through
 * OrmliteDbHelper, and GetInfoAndAttention overwrites U.attendTime. Exceptions are printed and
 * swallowed, so callers only ever see default or partial results.
 */
package com.quavavel.peihuo.utils;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.quavavel.peihuo.activity.PeihuoActivity;
import com.quavavel.peihuo.db.OrmliteDbHelper;
import com.quavavel.peihuo.entity.CategoryEntity;
import com.quavavel.peihuo.entity.CollectEntity;
import com.quavavel.peihuo.entity.ContactEntity;
import com.quavavel.peihuo.entity.MessageEntity;
import com.quavavel.peihuo.entity.PeiHuoEntity;
import com.quavavel.peihuo.entity.PortEntity;
import com.quavavel.peihuo.entity.SubscribeChildEntity;
import com.quavavel.peihuo.entity.SubscribeGroupEntity;
import com.quavavel.peihuo.entity.UserEntity;
import com.quavavel.peihuo.net.HttpClientHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetUtils {
	/**
	 * Charset passed to every HttpClientHelper call in this class, for both the request encoding
	 * and the reply.
	 */
	private final static String ENCODER = "UTF-8";
	/**
	 * Endpoint paths below are relative; each method adds its own host prefix, so the same style
	 * of path can go to different hosts (account, chat, push or cargo service).
	 */
	private final static String urlLogin = "Phone/Login2";
	private final static String urlRegMobile = "Phone/RegMobile";
	private final static String urlModifypwd = "phone/modifypwd";
	private final static String urlGetRecentBuddy = "chat/getrecentbuddy.ashx";
	private static final String urlGetMsgHistory = "chat/getchatHist.ashx";
	private static final String urlPostMsg = "chat/postMsg.ashx";
	private static final String urlGetMsg = "chat/getMsg.ashx";
	private static final String urlSetOnlineStatus = "chat/setonline.ashx";
	private static final String urlSetReadMsg = "chat/setReadMsg.ashx";
	private static final String urlRegistDevice = "regdevice.ashx";
	private static final String urlGetAllSystemPort = "GetAllSystemPort";
	private static final String urlGetAllInfoCategory = "GetAllInfoCategory";
	private static final String urlGetCustomerPortList = "GetCustomerPortList";
	private static final String urlSaveCustomerPort = "SaveCustomerPort";
	private static final String urlGetPortListToSelect = "GetPortListToSelect";
	private static final String urlCheckCustomerData = "CheckCustomerData";
	private static final String urlPublishInfo = "PublishInfo";
	private static final String urlGetCustomerData = "GetCustomerData";
	private static final String urlUpdatePublishInfo = "UpdatePublishInfo";
	private static final String urlDeletePublishInfo = "DeletePublishInfo";
	private static final String urlSendRegCode = "Phone/SendRegCode";
	private static final String urlResetPwd = "Phone/ResetPwd";
	private static final String urlSendPwdCode = "Phone/SendPwdCode";
	private static final String urlGetCustomerByChatID = "GetCustomerByChatID";
	private static final String urlSaveCustomerData = "SaveCustomerData";
	/**
	 * Unlike the other constants this is a complete request URL with its query already built in;
	 * updateApp uses it as is, with no extra parameters.
	 */
	private final static String urlUpdate = "http://www.harborlink.example/MobileHtml5/Service.aspx?cmd=GetVersion&Platform=TuoChe";
	private static final String urlGetInfoAndAttention = "GetInfoAndAttention";
	private static final String urlGetUsualPort = "GetUsualPort";
	private static final String urlAddAttention = "AddAttention";
	private static final String urlDeleteAttention = "DeleteAttention";
	private static final String urlGetPortSaveList = "GetPortSaveList";
	private static final String urlAddPortSave = "AddPortSave";
	private static final String urlGetAllPortSumUnReadCount = "GetAllPortSumUnReadCount";
	private static final String urlReadSingleSaveAll = "ReadSingleSaveAll";
	private static final String urlDeletePortSave = "DeletePortSave";
	/**
	 * Returns the "status" field of the JSON reply; only status 1 fills the session fields in U,
	 * and any other value leaves them as they were.
	 */
	public static int login(String user,String password){
		// 9 is returned unchanged when the reply is empty or when sending or parsing throws, which
		// lets callers tell that case apart from a status the server sent.
		int status = 9;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("user", user);
		map.put("password", password);
		try {
			String result = HttpClientHelper.getInstance().doPost(
					"http://www.harborlink.example/" + urlLogin, map, ENCODER);
			if (!TextUtils.isEmpty(result)) {
				JSONObject jsonObject = new JSONObject(result);
				status = jsonObject.getInt("status");
				if (status == 1) {
					// The name stored in sys_name comes from the reply's "msg" field, not from the
					// user argument; later calls send it as the "user" or "customer" parameter.
					U.sys_name = jsonObject.getString("msg");
					U.sys_id = jsonObject.getString("chatId");
					U.sys_mobile = jsonObject.getString("mobile");
					// Replaces any earlier U.user with a fresh entity, so fields that other calls
					// set on the old object (such as the tick) are not carried over.
					U.user= new UserEntity();
					U.user.setUser_name(U.sys_name);
					U.user.setUser_id(U.sys_id);
					U.user.setSys_mobile(U.sys_mobile);
					// Keeps the plain password given by the caller on the session user; the server
					// reply does not carry it.
					U.user.setPassword(password);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
	/**
	 * The account name is built from the mobile number, e.g. mobile "12345" gives username
	 * "Truck_12345"; "source" is always sent as "4".
	 */
	public static int regMobile(String mobile,String password,String code){
		int status = 9;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", "Truck_" + mobile);
		map.put("mobile", mobile);
		map.put("password", password);
		map.put("code", code);
		map.put("source", "4");
		try {
			String result = HttpClientHelper.getInstance().doPost("http://www.harborlink.example/" + urlRegMobile, map, ENCODER);
			if (!TextUtils.isEmpty(result)) {
				// This endpoint answers with a bare integer, not JSON; a body that isn't a number
				// throws NumberFormatException, which the catch turns into the default 9.
				status = Integer.parseInt(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
	/**
	 * Identifies the account by U.sys_name set at login; the reply is parsed as a bare integer, as
	 * in regMobile.
	 */
	public static int modifypwd(String oldWord,String newWord){
		int status = 9;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("user", U.sys_name);
		map.put("oldpwd", oldWord);
		map.put("newpwd", newWord);
		try {
			String result = HttpClientHelper.getInstance().doPost("http://www.harborlink.example/" + urlModifypwd, map, ENCODER);
			if (!TextUtils.isEmpty(result)) {
				status = Integer.parseInt(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
	/**
	 * Asks the chat host for at most 50 recent partners, starting at offset 0. Here status 0 means
	 * success, unlike the cargo calls below where it is 1.
	 */
	public static String[] getRecentBuddy() {
		String[] buddys = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", U.sys_id);
		params.put("offset", "0");
		params.put("count", "50");
		try {
			String result = HttpClientHelper.getInstance().doGet("http://im.harborlink.example/" + urlGetRecentBuddy, params, ENCODER);
			if (!TextUtils.isEmpty(result)) {
				JSONObject jsonObject = new JSONObject(result);
				int status = jsonObject.getInt("status");
				if (status == 0) {
					JSONArray jsonArray = jsonObject.getJSONArray("buddys");
					// An empty "buddys" array leaves buddys null, so callers get null both for
					// failure and for no partners, never a zero-length array.
					if (jsonArray != null && jsonArray.length() > 0) {
						buddys = new String[jsonArray.length()];
						for (int i = 0; i < jsonArray.length(); i++) {
							buddys[i] = jsonArray.getString(i);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buddys;
	}

	/**
	 * offset and count are passed through as strings for paging. Returns null on failure, an empty
	 * list when status is 0 but there are no messages, and otherwise one MessageEntity per item.
	 */
	public static ArrayList<MessageEntity> getMsgHistory(String buddy, String offset, String count) {
		ArrayList<MessageEntity> msgList = null;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", U.sys_id);
		map.put("bid", buddy);
		map.put("offset", offset);
		map.put("count", count);
		try {
			String result = HttpClientHelper.getInstance().doGet("http://im.harborlink.example/" + urlGetMsgHistory, map, ENCODER);
			if (!TextUtils.isEmpty(result)) {
				JSONObject jsonObject = new JSONObject(result);
				int status = jsonObject.getInt("status");
				if (status == 0) {
					// The list is created before the array is read, so if a later step throws, the
					// empty or partly filled list is still returned instead of null.
					msgList = new ArrayList<MessageEntity>();
					// A JSON null comes back from get as JSONObject.NULL, whose toString is
					// "null"; checking the text first avoids getJSONArray throwing on a null or
					// empty "msg".
					if (jsonObject.get("msg") != null
							&& (!jsonObject.get("msg").toString().equals("null") && !jsonObject.get("msg").toString().equals("[]"))) {
						JSONArray arrayChat = jsonObject.getJSONArray("msg");
						if (arrayChat != null && arrayChat.length() > 0) {
							for (int i = 0; i < arrayChat.length(); i++) {
								MessageEntity entity = new MessageEntity();
								JSONObject msgChat = arrayChat.getJSONObject(i);
								entity.setMsg_id(msgChat.getLong("id"));
								entity.setFrom(msgChat.getString("from"));
								entity.setTo(msgChat.getString("to"));
								// user_id always names the other party: if the message was sent
								// from sys_id, the partner is "to"; otherwise it is "from". For
								// from=A, to=B with sys_id=A, user_id becomes B.
								if (msgChat.getString("from").equals(U.sys_id)) {
									entity.setUser_id(msgChat.getString("to"));
								} else {
									entity.setUser_id(msgChat.getString("from"));
								}
								entity.setContent(msgChat.getString("text"));
								// The numeric time is stored as its decimal text, e.g. 1700
								// becomes "1700".
								entity.setTime("" + msgChat.getLong("time"));
								entity.setRemark(msgChat.getString("remark"));
								entity.setSys_id(U.sys_id);
								// History items are stored with is_read "0", while items fetched
								// by getMsg get "1".
								entity.setIs_read("0");
								msgList.add(entity);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return msgList;
	}

	/**
	 * Sends one message and returns the server's new message id as text on status 0, or null
	 * otherwise. fromname comes from U.user, so login must have set it.
	 */
	public static String postMsg(MessageEntity msg) {
		String msg_id=null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("from", msg.getFrom());
		params.put("to", msg.getTo());
		params.put("fromname", U.user.getName());
		params.put("toname", msg.getUser_name());
		params.put("Text", msg.getContent());
		params.put("remark", msg.getRemark());
		params.put("arrive", "1");
		// This call sits outside any try, so only JSON parsing errors are caught here; anything
		// doPost throws reaches the caller.
		String result = HttpClientHelper.getInstance().doPost("http://im.harborlink.example/" + urlPostMsg, params, ENCODER);
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int status = jsonObject.getInt("status");
				if (status == 0) {
					msg_id=""+jsonObject.getLong("id");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return msg_id;

	}

	/**
	 * Polls the chat host for messages newer than U.tick for U.user's id. Status 10 returns null;
	 * 11 tries to go online and fetch again; 0 moves the tick forward and returns the messages;
	 * any other status or an error returns null.
	 */
	public static ArrayList<MessageEntity> getMsg(Context context, String tick) {
		ArrayList<MessageEntity> msgList = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", U.user.getUser_id());
		params.put("tick", U.tick);
		try {
			String result = HttpClientHelper.getInstance().doGet("http://im.harborlink.example/" + urlGetMsg, params, ENCODER);
			if (!TextUtils.isEmpty(result)) {
				JSONObject jsonObject = new JSONObject(result);
				int status = jsonObject.getInt("status");
				if(status==10){
					return null;
				}else if(status==11){
					// not online: go online and fetch again
					int online_status=NetUtils.setOnlineStatus(U.sys_id, "1");
					// Only a go-online status of 0 leads to a second fetch; any other result
					// leaves msgList null.
					if(online_status==0){
						// The nested call repeats the whole exchange, including another go-online
						// attempt if the server again answers 11.
						msgList=getMsg(context, U.tick);
					}
				}else if(status==0){
					// The new tick is stored in U and written to the database before the messages
					// are parsed, so it is saved even if parsing the chat items fails afterwards.
					U.tick=jsonObject.getString("tick");
					try {
						U.user.setTick(U.tick);
						Dao<UserEntity, Integer> daoUser = OrmliteDbHelper.getDao(context, UserEntity.class);
						daoUser.update(U.user);
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
					msgList = new ArrayList<MessageEntity>();
					if (jsonObject.get("chat") != null && (!jsonObject.get("chat").toString().equals("null"))&& !jsonObject.get("chat").toString().equals("[]")) {
						JSONArray arrayChat = jsonObject.getJSONArray("chat");
						if (arrayChat != null && arrayChat.length()> 0) {
							for (int i = 0; i < arrayChat.length(); i++) {
								MessageEntity entity = new MessageEntity();
								JSONObject msgChat = arrayChat.getJSONObject(i);
								entity.setMsg_id(msgChat.getLong("id"));
								entity.setFrom(msgChat.getString("from"));
								// Polled items are always incoming: the sender is the partner and
								// "to" is set to the own sys_id rather than read from the reply.
								entity.setUser_id(msgChat.getString("from"));
								entity.setTo(U.sys_id);
								entity.setContent(msgChat.getString("text"));
								entity.setTime("" + msgChat.getLong("time"));
								entity.setRemark(msgChat.getString("remark"));
								entity.setSys_id(U.sys_id);
								entity.setIs_read("1");
								msgList.add(entity);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return msgList;
	}

	/**
	 * Sends uid and status code as given and returns the reply's "status"; getMsg treats 0 as
	 * success and asks for status "1" to go online.
	 */
	public static int setOnlineStatus(String uid, String statusId) {
		int status = 9;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("status", statusId);
		try {
			String result = HttpClientHelper.getInstance().doGet("http://im.harborlink.example/" + urlSetOnlineStatus, params, ENCODER);
			if (!TextUtils.isEmpty(result)) {
				JSONObject jsonObject = new JSONObject(result);
				status = jsonObject.getInt("status");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Reports maxMsgId for U.user's id and returns the chat host's status; 9 if there is no reply
	 * or it can't be parsed.
	 */
	public static int setReadMsg(String maxMsgId) {
		int status = 9;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", U.user.getUser_id());
		map.put("maxmsgid", maxMsgId);
		try {
			String result = HttpClientHelper.getInstance().doGet("http://im.harborlink.example/" + urlSetReadMsg, map, ENCODER);
			if (!TextUtils.isEmpty(result)) {
				JSONObject jsonObject = new JSONObject(result);
				status = jsonObject.getInt("status");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Does nothing and returns 9 when U.baidu_user_id is empty; otherwise registers this device
	 * with the push host.
	 */
	public static int registDevice() {
		int status = 9;
		if (!TextUtils.isEmpty(U.baidu_user_id)) {
			HashMap<String, String> map = new HashMap<String, String>();
			// The token joins channel id and user id with a comma, e.g. channel "c1" and user "u1"
			// give "c1,u1".
			map.put("devicetoken", U.baidu_channel_id + "," + U.baidu_user_id);
			map.put("devicetype", "1");
			map.put("appid", "YOUR_PUSH_APP_ID");
			map.put("uid", U.sys_id);
			map.put("username", U.sys_name);
			try {
				String result = HttpClientHelper.getInstance().doGet(
						"http://push.harborlink.example/" + urlRegistDevice, map, ENCODER);
				if (!TextUtils.isEmpty(result)) {
					JSONObject jsonObject = new JSONObject(result);
					status = jsonObject.getInt("status");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return status;
	}
	/**
	 * Posts an empty parameter map. Status 0 gives an empty list, status 1 gives all ports
	 * flattened from their sea areas, and any other status or an error gives null.
	 */
	public static ArrayList<PortEntity> getSysPorts() {
		ArrayList<PortEntity> ports = null;
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			String result = HttpClientHelper.getInstance().doPost(
					"http://cargo.harborlink.example/Mobile/" + urlGetAllSystemPort, map, ENCODER);
			if (!TextUtils.isEmpty(result)) {
				JSONObject jsonObject = new JSONObject(result);
				int status = jsonObject.getInt("Status");
				if (status == 0) {
					ports = new ArrayList<PortEntity>();
				}
				if (status == 1) {
					ports = new ArrayList<PortEntity>();
					JSONArray portList = jsonObject
							.getJSONArray("SeaAreaPortList");
					if (portList != null && portList.length() > 0) {
						// i indexes the sea area and j the port inside it, so each port records
						// its area's name and its position in the reply as area_id.
						for (int i = 0; i < portList.length(); i++) {
							JSONObject jsonArea = portList.getJSONObject(i);
							String area = jsonArea.getString("SeaArea");
							JSONArray jsonPorts = jsonArea
									.getJSONArray("PortList");
							if (jsonPorts != null && jsonPorts.length() > 0) {
								for (int j = 0; j < jsonPorts.length(); j++) {
									PortEntity entity = new PortEntity();
									entity.setSea_area(area);
									entity.setPort_code(jsonPorts
											.getJSONObject(j)
											.getString("PortCode"));
									String name = jsonPorts.getJSONObject(j)
											.getString("PortName");
									// Names that don't start with 营口 are cut at the first "(",
									// e.g. "Port(North)" becomes "Port"; 营口 names keep their
									// bracket part.
									if (!name.startsWith("营口")) {
										if (name.contains("(")) {
											int position = name.indexOf("(");
											name = name.substring(0, position);
										}
									}
									entity.setPort_name(name);
									entity.setArea_id(i);
									ports.add(entity);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ports;
	}

	/**
	 * The request carries no parameters. Status 0 gives an empty list, status 1 the full list,
	 * anything else null; doPost sits outside the try, so only parsing errors are caught.
	 */
	public static ArrayList<CategoryEntity> getCategories(String portCode) {
		ArrayList<CategoryEntity> categories = null;
		HashMap<String, String> map = new HashMap<String, String>();
		String result = HttpClientHelper.getInstance().doPost(
				"http://cargo.harborlink.example/Mobile/" + urlGetAllInfoCategory, map, ENCODER);
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int status = jsonObject.getInt("Status");
				if (status == 0) {
					categories = new ArrayList<CategoryEntity>();
				}
				if (status == 1) {
					categories = new ArrayList<CategoryEntity>();
					JSONArray categoryList = jsonObject
							.getJSONArray("CategoryList");
					if (categoryList != null && categoryList.length() > 0) {
						for (int i = 0; i < categoryList.length(); i++) {
							JSONObject jsonCategory = categoryList
									.getJSONObject(i);
							CategoryEntity entity = new CategoryEntity();
							entity.setCategory_id(jsonCategory
									.getString("CategoryID"));
							entity.setCategory_name(jsonCategory
									.getString("CategoryName"));
							entity.setPort_code(jsonCategory
									.getString("PortCode"));
							categories.add(entity);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return categories;
	}

	/**
	 * Loads the ports saved for U.sys_name. Here the empty-list status is -1, not 0 as in
	 * getSysPorts; status 1 gives the list and other values give null.
	 */
	public static ArrayList<PortEntity> getCustomerPortList() {
		ArrayList<PortEntity> ports = null;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("customer", U.sys_name);
		try {
			String result = HttpClientHelper.getInstance().doPost(
					"http://cargo.harborlink.example/Mobile/" + urlGetCustomerPortList, map, ENCODER);
			if (!TextUtils.isEmpty(result)) {
				JSONObject jsonObject = new JSONObject(result);
				int status = jsonObject.getInt("Status");
				if (status == -1) {
					ports = new ArrayList<PortEntity>();
				}
				if (status == 1) {
					ports = new ArrayList<PortEntity>();
					JSONArray portList = jsonObject.getJSONArray("PortList");
					if (portList != null && portList.length() > 0) {
						for (int i = 0; i < portList.length(); i++) {
							JSONObject jsonPort = portList.getJSONObject(i);
							PortEntity entity = new PortEntity();
							entity.setPort_code(jsonPort
									.getString("PortCode"));
							entity.setPort_name(jsonPort
									.getString("PortName"));
							// Every name starting with 营口 is replaced by the single fixed name, so
							// all its variants display the same way.
							if(entity.getPort_name().startsWith("营口")){
								entity.setPort_name("营口(鲅鱼圈)");
							}
							ports.add(entity);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ports;
	}

	/**
	 * Sends portCodes unchanged as "portCodeString"; the separator format is up to the caller.
	 * Returns the reply's "Status", or 9 on failure.
	 */
	public static int saveCustomerPort(String portCodes) {
		int status = 9;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("customer", U.sys_name);
		map.put("portCodeString", portCodes);
		try {
			String result = HttpClientHelper.getInstance().doPost(
					"http://cargo.harborlink.example/Mobile/" + urlSaveCustomerPort, map, ENCODER);
			if (!TextUtils.isEmpty(result)) {
				JSONObject jsonObject = new JSONObject(result);
				status = jsonObject.getInt("Status");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Same status rules as getSysPorts (0 gives empty, 1 gives filled, others null), but reads a
	 * flat "PortList" and keeps port names exactly as sent.
	 */
	public static ArrayList<PortEntity> getPortListToSelect(String portCodes) {
		ArrayList<PortEntity> ports = null;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("portCodeString", portCodes);
		try {
			String result = HttpClientHelper.getInstance().doPost(
					"http://cargo.harborlink.example/Mobile/" + urlGetPortListToSelect, map, ENCODER);
			if (!TextUtils.isEmpty(result)) {
				JSONObject jsonObject = new JSONObject(result);
				int status = jsonObject.getInt("Status");
				if (status == 0) {
					ports = new ArrayList<PortEntity>();
				}
				if (status == 1) {
					ports = new ArrayList<PortEntity>();
					JSONArray portList = jsonObject.getJSONArray("PortList");
					if (portList != null && portList.length() > 0) {
						for (int i = 0; i < portList.length(); i++) {
							JSONObject jsonPort = portList.getJSONObject(i);
							PortEntity entity = new PortEntity();
							entity.setPort_code(jsonPort
									.getString("PortCode"));
							entity.setPort_name(jsonPort
									.getString("PortName"));
							ports.add(entity);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ports;
	}

	/**
	 * Returns the raw "Status" the cargo service gives for U.sys_name, or 9 when there is no
	 * usable reply.
	 */
	public static int checkCustomerData() {
		int status = 9;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("customer", U.sys_name);
		try {
			String result = HttpClientHelper.getInstance().doPost(
					"http://cargo.harborlink.example/Mobile/" + urlCheckCustomerData, map, ENCODER);
			if (!TextUtils.isEmpty(result)) {
				JSONObject jsonObject = new JSONObject(result);
				status = jsonObject.getInt("Status");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
	/**
	 * Reads U.publishCate, U.publishport and U.publishContent, so all three must be set before the
	 * call. Returns the new InfoID on status 1, otherwise null.
	 */
	public static String publishInfo() {
		String infoID = null;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("customer", U.sys_name);
		map.put("categoryID", U.publishCate.getCategory_id());
		map.put("portCode", U.publishport.getPort_code());
		map.put("info", U.publishContent);
		try {
			String result = HttpClientHelper.getInstance().doPost(
					"http://cargo.harborlink.example/Mobile/" + urlPublishInfo, map, ENCODER);
			if (!TextUtils.isEmpty(result)) {
				JSONObject jsonObject = new JSONObject(result);
				int status = jsonObject.getInt("Status");
				if (status == 1) {
					infoID = jsonObject.getString("InfoID");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return infoID;
	}
	
	/**
	 * Builds a separate UserEntity from the cargo profile and doesn't touch U.user; user_name and
	 * user_id are copied from the session, not read from the reply. Returns null unless status is
	 * 1.
	 */
	public static UserEntity getCustomerData(){
		UserEntity user = null;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("customer", U.sys_name);
		try {
			String result = HttpClientHelper.getInstance().doPost(
					"http://cargo.harborlink.example/Mobile/" + urlGetCustomerData, map, ENCODER);
			if (!TextUtils.isEmpty(result)) {
				JSONObject jsonObject = new JSONObject(result);
				int status = jsonObject.getInt("Status");
				if (status == 1) {
					user = new UserEntity();
					user.setUser_name(U.sys_name);
					user.setCompany(jsonObject.getString("Company"));
					user.setName(jsonObject.getString("Contact"));
					user.setMobile_phone(jsonObject.getString("Mobile"));
					user.setPhone(jsonObject.getString("Telephone"));
					user.setQq(jsonObject.getString("QQ"));
					user.setUser_id(U.sys_id);
					user.setAuthed(jsonObject.getString("Authen"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user;
		
	}

	/**
	 * The info id and category both come from U.updatePeihuo, which must be set first; only the
	 * text is replaced by the argument.
	 */
	public static int updatePublishInfo(String info){
		int status = 9;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("customer", U.sys_name);
		map.put("infoID", U.updatePeihuo.getInfoID());
		map.put("categoryID", U.updatePeihuo.getCategoryID());
		map.put("info", info);
		try {
			String result = HttpClientHelper.getInstance().doPost(
					"http://cargo.harborlink.example/Mobile/" + urlUpdatePublishInfo, map, ENCODER);
			if (!TextUtils.isEmpty(result)) {
				JSONObject jsonObject = new JSONObject(result);
				status = jsonObject.getInt("Status");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
	/**
	 * Deletes the given info id on behalf of U.sys_name and returns the raw "Status", or 9 on
	 * failure.
	 */
	public static int deletePublishInfo(String infoId){
		int status = 9;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("customer", U.sys_name);
		map.put("infoID", infoId);
		try {
			String result = HttpClientHelper.getInstance().doPost(
					"http://cargo.harborlink.example/Mobile/" + urlDeletePublishInfo, map, ENCODER);
			if (!TextUtils.isEmpty(result)) {
				JSONObject jsonObject = new JSONObject(result);
				status = jsonObject.getInt("Status");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
	/**
	 * Sends the same request shape as sendRegCode to a different endpoint; the reply is a bare
	 * integer, and a non-numeric body gives 9.
	 */
	public static int sendPwdCode(String mobile){
		int status = 9;
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("key", "YOUR_SMS_API_KEY");
		map.put("mobile", mobile);
		try {
			String result = HttpClientHelper.getInstance().doPost("http://www.harborlink.example/"+urlSendPwdCode, map, ENCODER);
			if(!TextUtils.isEmpty(result)){
				status = Integer.parseInt(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
	/**
	 * Like sendPwdCode but for registration; its result is what regMobile's code check relies on.
	 */
	public static int sendRegCode(String mobile){
		int status = 9;
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("key", "YOUR_SMS_API_KEY");
		map.put("mobile", mobile);
		try {
			String result = HttpClientHelper.getInstance().doPost("http://www.harborlink.example/"+urlSendRegCode, map, ENCODER);
			if(!TextUtils.isEmpty(result)){
				status = Integer.parseInt(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
	/**
	 * Sends mobile, new password and code; the bare-integer reply is parsed like the other account
	 * endpoints.
	 */
	public static int resetPwd(String mobile,String password,String code){
		int status = 9;
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("mobile", mobile);
		map.put("password", password);
		map.put("code", code);
		try {
			String result = HttpClientHelper.getInstance().doPost("http://www.harborlink.example/"+urlResetPwd, map, ENCODER);
			if(!TextUtils.isEmpty(result)){
				status = Integer.parseInt(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
	/**
	 * ids are sent unchanged as "chatIDString". Returns null unless status is 1; on status 1 an
	 * empty "CustomerList" gives an empty list.
	 */
	public static ArrayList<ContactEntity> getCustomerByChatID(String ids){
		ArrayList<ContactEntity> contacts = null;
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("chatIDString", ids);
		try {
			String result = HttpClientHelper.getInstance().doPost("http://cargo.harborlink.example/Mobile/"+urlGetCustomerByChatID, map, ENCODER);
			if(!TextUtils.isEmpty(result)){
				JSONObject jsonObject = new JSONObject(result);
				if(jsonObject.getInt("Status") == 1){
					contacts = new ArrayList<ContactEntity>();
					JSONArray array = jsonObject.getJSONArray("CustomerList");
					if(array != null && array.length()> 0){
						for(int i= 0;i<array.length();i++){
							JSONObject jsonContact = array.getJSONObject(i);
							ContactEntity entity = new ContactEntity();
							entity.setAuthen(jsonContact.getString("Authen"));
							entity.setChatID(jsonContact.getString("ChatID"));
							entity.setCompany(jsonContact.getString("Company"));
							entity.setContact(jsonContact.getString("Contact"));
							entity.setCustomer(jsonContact.getString("Customer"));
							entity.setMobile(jsonContact.getString("Mobile"));
							entity.setQq(jsonContact.getString("QQ"));
							entity.setTelephone(jsonContact.getString("Telephone"));
							// Each contact is tagged with the current sys_id so it is linked to
							// the account that loaded it.
							entity.setSys_id(U.sys_id);
							contacts.add(entity);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contacts;
	}
	/**
	 * Saves profile fields for U.sys_name. doPost sits outside the try, so only JSON errors are
	 * caught; an empty reply leaves 9.
	 */
	public static int saveCustomerData(String contact,String company,String mobile,String telephone,String qq){
		int status = 9;
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("customer", U.sys_name);
		map.put("contact", contact);
		map.put("company", company);
		map.put("mobile", mobile);
		map.put("telephone", telephone);
		map.put("QQ", qq);
		String result = HttpClientHelper.getInstance().doPost("http://cargo.harborlink.example/Mobile/"+urlSaveCustomerData, map, ENCODER);
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				status = jsonObject.getInt("Status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return status;
	}
	/**
	 * Returns [version, url, intro] in that fixed order, so callers read by index; null when the
	 * reply is empty, unparsable or has an empty Version.
	 */
	public static ArrayList<String> updateApp() {
		ArrayList<String> updateInfo = null;
		String result = HttpClientHelper.getInstance().doGet(urlUpdate, ENCODER);
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				String version=jsonObject.getString("Version");
				String url=jsonObject.getString("URL");
				String intro=jsonObject.getString("Intro");
				if(!TextUtils.isEmpty(version)){
					updateInfo = new ArrayList<String>();
					updateInfo.add(version);
					updateInfo.add(url);
					updateInfo.add(intro);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return updateInfo;
	}
	// response format: "name,code#name,code#..."
	public static ArrayList<PortEntity> getUsualPort() {
		// Unlike the JSON methods, the null check here is on the reply object alone: null gives
		// null, an empty string gives an empty list. Segments without a comma are skipped, e.g.
		// "A,1#B#C,3" gives A/1 and C/3.
		ArrayList<PortEntity> ports = null;
		HashMap<String, String> map = new HashMap<String, String>();
		String result = HttpClientHelper.getInstance().doPost("http://cargo.harborlink.example/Mobile/" + urlGetUsualPort, map, ENCODER);
		if (result != null) {
			ports = new ArrayList<PortEntity>();
			if (!result.equals("")) {
				String[] port = result.split("#");
				if (port != null && port.length > 0) {
					for (String s : port) {
						String[] s1 = s.split(",");
						if (s1.length < 2) {
							continue;
						}
						PortEntity entity = new PortEntity();
						entity.setPort_name(s1[0]);
						entity.setPort_code(s1[1]);
						ports.add(entity);
					}
				}
			}
		}
		return ports;
	}
	// returns [status] or, on success, [status, info list, attention list]
	public static ArrayList<Object> GetInfoAndAttention(String portCode,String portName,String dataTime,String attenTime) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("customer", U.sys_name);
		params.put("portCode", portCode);
		params.put("dataTime", dataTime);
		params.put("attenTime", attenTime);
		// The list is created up front, so an empty reply gives an empty list rather than null.
		// Parsing may stop after the status or after the info list, so callers should check the
		// size before reading by index.
		ArrayList<Object> infoAndAttention = new ArrayList<Object>();
		String result = HttpClientHelper.getInstance().doPost("http://cargo.harborlink.example/Mobile/" + urlGetInfoAndAttention, params, ENCODER);
		if (!TextUtils.isEmpty(result)) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(result);
			
			int Status = jsonObject.getInt("Status");// 请求状态 1-成功
			infoAndAttention.add(Status);
			if (Status == 1) {
				JSONArray jsonArray = jsonObject.getJSONArray("InfoList");// 发布信息列表
				ArrayList<PeiHuoEntity> List_peihuo=new ArrayList<PeiHuoEntity>();
				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObjectFirst = jsonArray.getJSONObject(i);
						PeiHuoEntity peiHuoEntity=new PeiHuoEntity();
						peiHuoEntity.setInfoID(jsonObjectFirst.getString("InfoID")); //信息ID
						peiHuoEntity.setCreateTime(jsonObjectFirst.getString("CreateTime"));//创建时间
						peiHuoEntity.setCategoryID(jsonObjectFirst.getString("CategoryID"));//分类ID
						peiHuoEntity.setCategoryName(jsonObjectFirst.getString("CategoryName"));//分类名称
						// The title is passed through PeihuoActivity.reMoveLine before it is
						// stored; every other field is copied as sent.
						peiHuoEntity.setTitle(PeihuoActivity.reMoveLine(jsonObjectFirst.getString("Title")));// 标题
						peiHuoEntity.setCustomer(jsonObjectFirst.getString("Customer"));// 客户名称
						peiHuoEntity.setContact(jsonObjectFirst.getString("Contact"));//联系人名称
						peiHuoEntity.setCompany(jsonObjectFirst.getString("Company"));// 客户公司
						peiHuoEntity.setMobile(jsonObjectFirst.getString("Mobile"));// 客户手机
						peiHuoEntity.setTelephone(jsonObjectFirst.getString("Telephone"));// 客户电话
						peiHuoEntity.setQQ(jsonObjectFirst.getString("QQ")); // 客户QQ号
						peiHuoEntity.setAuthen(jsonObjectFirst.getString("Authen"));// 认证标志
						peiHuoEntity.setChatID(jsonObjectFirst.getString("ChatID"));// 商户im3账号
						// Port code and name come from the arguments, not the reply, so every item
						// is tagged with the port that was asked for.
						peiHuoEntity.setPortCode(portCode);
						peiHuoEntity.setPortName(portName);
						// Each new item starts with unfold "0" and isCollect "2"; the attention
						// ids read below are returned as a separate list, not merged into these
						// items.
						peiHuoEntity.setUnfold("0");
						peiHuoEntity.setIsCollect("2");
						List_peihuo.add(peiHuoEntity);
					}
				}
				infoAndAttention.add(List_peihuo);
				String AttentionID= jsonObject.getString("AttentionID");// 关注列表
				// U.attendTime is overwritten on every successful reply with the time the server
				// reports.
				U.attendTime=jsonObject.getString("AttentionTime");//最近一次关注的时间
				ArrayList<CollectEntity> List_collect=new ArrayList<CollectEntity>();
				if(!AttentionID.equals("")){
					// AttentionID is a comma-separated id list, e.g. "5,9" gives two CollectEntity
					// objects; an empty string gives an empty list.
					String[] AttentionIDArray=AttentionID.split(",");
					for(int i=0;i<AttentionIDArray.length;i++){
						CollectEntity collectEntity=new CollectEntity();
						collectEntity.setInfoID(AttentionIDArray[i]);
						collectEntity.setPortCode(portCode);
						collectEntity.setSystem_id(U.sys_id);
						collectEntity.setUnfold("0");
						List_collect.add(collectEntity);
					}
				}
				infoAndAttention.add(List_collect);
			}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return infoAndAttention;
	}
	/**
	 * Unlike most calls the customer is given by the caller rather than read from U.sys_name.
	 * Returns the raw "Status", or 9 on failure.
	 */
	public static int AddAttention(String customer,String infoID) {
		int Status = 9;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("customer", customer);
		map.put("infoID", infoID);
		try {
			String result = HttpClientHelper.getInstance().doPost("http://cargo.harborlink.example/Mobile/" + urlAddAttention, map, ENCODER);
			if (!TextUtils.isEmpty(result)) {
				JSONObject jsonObject = new JSONObject(result);
				Status = jsonObject.getInt("Status");// 请求状态
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Status;
	}
	/**
	 * Mirrors AddAttention with the same parameters and return rules, against the delete endpoint.
	 */
	public static int DeleteAttention(String customer,String infoID) {
		int Status = 9;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("customer", customer);
		map.put("infoID", infoID);
		try {
			String result = HttpClientHelper.getInstance().doPost("http://cargo.harborlink.example/Mobile/" + urlDeleteAttention, map, ENCODER);
			if (!TextUtils.isEmpty(result)) {
				JSONObject jsonObject = new JSONObject(result);
				Status = jsonObject.getInt("Status");// 请求状态
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Status;
	}
	/**
	 * Saves a port and keyword pair for U.sys_name and returns the raw "Status", or 9 on failure.
	 */
	public static int AddPortSave(String portCode,String keyWord) {
		int Status = 9;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("customer", U.sys_name);
		map.put("portCode", portCode);
		map.put("keyWord", keyWord);
		try {
			String result = HttpClientHelper.getInstance().doPost("http://cargo.harborlink.example/Mobile/" + urlAddPortSave, map, ENCODER);
			if (!TextUtils.isEmpty(result)) {
				JSONObject jsonObject = new JSONObject(result);
				Status = jsonObject.getInt("Status");// 请求状态
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Status;
	}
	public static String GetAllPortSumUnReadCount(){
		// The reply text is returned without parsing; "0" remains only if doPost throws, and
		// otherwise whatever doPost returns replaces it.
		String result="0";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("customer", U.sys_name);
		try {
			 result = HttpClientHelper.getInstance().doPost("http://cargo.harborlink.example/Mobile/" + urlGetAllPortSumUnReadCount, map, ENCODER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	// returns [status] or, on success, [status, group list, child lists]
	public static ArrayList<Object> GetPortSaveList(){
		// Result is [status] or [status, groups, children], where children.get(i) holds the
		// entries of groups.get(i); the two lists are filled in step so indexes match. If parsing
		// fails, the list holds only what was added before the error.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("customer", U.sys_name);
		ArrayList<Object> portSaveList=new ArrayList<Object>();
		try {
			String result = HttpClientHelper.getInstance().doPost("http://cargo.harborlink.example/Mobile/" + urlGetPortSaveList,map, ENCODER);
			// There is no empty check before parsing; a reply that doesn't parse as JSON goes to
			// the catch, and an empty list is returned.
			JSONObject jsonObject = new JSONObject(result);
			int Status = jsonObject.getInt("Status");// 请求状态 1-成功
			portSaveList.add(Status);
			if(Status==1){
				JSONArray jsonArray = jsonObject.getJSONArray("PortSaveList");// 港口订阅列表
				ArrayList<SubscribeGroupEntity>    List_Group=new ArrayList<SubscribeGroupEntity>();
				ArrayList<ArrayList<SubscribeChildEntity>> List_Child=new ArrayList<ArrayList<SubscribeChildEntity>>();
				for(int i=0;i<jsonArray.length();i++){
					JSONObject jsonObjectSecond = jsonArray.getJSONObject(i);
					SubscribeGroupEntity sGroupEntity=new SubscribeGroupEntity();
					sGroupEntity.setPortCode(jsonObjectSecond.getString("PortCode"));
					sGroupEntity.setPortName(jsonObjectSecond.getString("PortName"));
					// Only an exact "营口" is renamed here, while getCustomerPortList renames any
					// name starting with it.
					if(sGroupEntity.getPortName().equals("营口")){
						sGroupEntity.setPortName("营口(鲅鱼圈)");
					}
					sGroupEntity.setUnReadInfoCount("0");
					sGroupEntity.setSystem_id(U.sys_id);
					// group is marked "1" once any child has unread info
					boolean isFlag=true;
					JSONArray jsonArraySecond=jsonObjectSecond.getJSONArray("SaveList");
					ArrayList<SubscribeChildEntity> List_Child_child=new ArrayList<SubscribeChildEntity>();
					for(int j=0;j<jsonArraySecond.length();j++){
						JSONObject jsonObjectThird=jsonArraySecond.getJSONObject(j);
						SubscribeChildEntity      sChildEntity=new SubscribeChildEntity ();
						sChildEntity.setSaveID(jsonObjectThird.getString("SaveID"));
						sChildEntity.setSaveTitle(jsonObjectThird.getString("SaveTitle"));
						sChildEntity.setCategoryID(jsonObjectThird.getString("CategoryID"));
						sChildEntity.setCategoryName(jsonObjectThird.getString("CategoryName"));
						sChildEntity.setUnReadInfoCount(jsonObjectThird.getInt("UnReadInfoCount"));
						// Once a child with unread items is seen the flag stops further updates,
						// so the group stays "1". For counts 0, 3, 0 the group goes "0", then "1",
						// and stays "1".
						if(isFlag){
							if(sChildEntity.getUnReadInfoCount()==0){
								sGroupEntity.setUnReadInfoCount("0");
							}else{
								sGroupEntity.setUnReadInfoCount("1");
								isFlag=false;
							}
						}
						// Children take port code and name from their group after the rename
						// above, so they show the same port name.
						sChildEntity.setPortCode(sGroupEntity.getPortCode());
						sChildEntity.setPortName(sGroupEntity.getPortName());
						sChildEntity.setSystem_id(U.sys_id);
						List_Child_child.add(sChildEntity);
					}
					List_Child.add(List_Child_child);
					List_Group.add(sGroupEntity);
				}
				portSaveList.add(List_Group);
				portSaveList.add(List_Child);
			    // Returning here yields the same list object the fall-through return would; on any
			    // other status the list holds just the status.
			    return portSaveList;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return portSaveList;
	}
	/**
	 * Marks every item under one saved entry as read for U.sys_name. There is no empty check, so a
	 * reply that doesn't parse goes to the catch and 9 is returned.
	 */
	public static int ReadSingleSaveAll(String saveID) {
		int Status = 9;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("customer", U.sys_name);
		map.put("saveID", saveID);
		try {
			String result = HttpClientHelper.getInstance().doPost("http://cargo.harborlink.example/Mobile/" + urlReadSingleSaveAll,map, ENCODER);
			JSONObject jsonObject = new JSONObject(result);
			Status = jsonObject.getInt("Status");// 请求状态
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Status;
	}
	/**
	 * Removes one saved entry for U.sys_name and follows the same parsing and fallback rules as
	 * ReadSingleSaveAll.
	 */
	public static int DeletePortSave(String saveID) {
		int Status = 9;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("customer", U.sys_name);
		map.put("saveID", saveID);
		try {
			String result = HttpClientHelper.getInstance().doPost("http://cargo.harborlink.example/Mobile/" + urlDeletePortSave, map, ENCODER);
			JSONObject jsonObject = new JSONObject(result);
			Status = jsonObject.getInt("Status");// 请求状态
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Status;
	}

}
