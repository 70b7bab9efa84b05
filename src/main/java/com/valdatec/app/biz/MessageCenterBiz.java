/*
 * Wraps the message-center server calls and the local message store for the logged-in user.
 * sendTextMsgDS and getMsgDS post a token-bearing form, parse the JSON reply, turn each message
 * into one MessageCommonModel header plus numbered MessageSpecialModel rows, and save both lists
 * through the shared MessageCenterDao. sendMsgStateDS only reports read state and checks the
 * status code. The query and save methods work purely on the local store; several of them keep
 * only messages whose proType is 0, 1 or 2. Every DAO-backed method needs the DAO, which exists
 * only when a last-login user id was stored before construction.
 */
package com.valdatec.app.biz;

import android.content.Context;

import com.valdatec.app.dao.MessageCenterDao;
import com.valdatec.app.db.model.MessageCommonModel;
import com.valdatec.app.db.model.MessageSpecialModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.StringUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * <pre>
 * 功能说明：消息中心业务类，负责消息的发送，获取以及本地查询
 * </pre>
 * 
 */
public class MessageCenterBiz extends BaseBiz {
	/**
	 * Form field names sent to the server: the send text, the three last-time cursors used by
	 * getMsgDS, and the id and sender lists used by sendMsgStateDS.
	 */
	private static final String REQUEST_TYPE = "type";
	private static final String REQUEST_CONTENT = "content";
	private static final String REQUEST_MSG_LAST_TIME = "msgLastTime";
	private static final String REQUEST_GROUP_MSG_LAST_TIME = "groupMsgLastTime";
	private static final String REQUEST_PUSH_MSG_LAST_TIME = "pushLastTime";
	private static final String REQUEST_MSG_SENDER = "sender";
	private static final String REQUEST_MSG_ID = "id";
	/**
	 * JSON keys read from each reply item; the message id comes back under "Id", with a capital I,
	 * while it is sent under "id".
	 */
	private static final String RESPONSE_PROTYPE = "proType";
	private static final String RESPONSE_MSG_ID = "Id";
	private static final String RESPONSE_MSG_TIME = "time";
	private static final String RESPONSE_MSG_WHOLE_LINK = "link";
	private static final String RESPONSE_MSG_TYPE = "type";
	private static final String RESPONSE_MSG_KEYWORD = "kw";
	private static final String RESPONSE_MSG_CONTENT = "content";
	private static final String RESPONSE_MSG_IMG_URL = "bpUrl";
	private static final String RESPONSE_MSG_THUMB_URL = "spUrl";
	private static final String RESPONSE_MSG_IMG_SIZE = "size";
	private static final String RESPONSE_MSG_URL = "url";
	private static final String RESPONSE_MSG_ROWS = "rows";
	private static final String RESPONSE_MSG_SENDER = "sender";
	public static final String TODAY_ENTRY_MESSAGE = "user_today_entry_msg";
	/**
	 * Created only in the constructor and only for a stored user id; it stays null otherwise, so
	 * every DAO-backed method here relies on a user having logged in first.
	 */
	private MessageCenterDao mMsgCenterDao;

	/**
	 * The user id is read from preferences rather than taken as a parameter, so the DAO is tied to
	 * whoever logged in last, not to the strUserId later passed to the methods.
	 */
	public MessageCenterBiz(Context context) throws ReLoginException {
		super(context);
		String strUid = AppPreferencesUtils.getLastLoginUserId(mContext);
		if(!StringUtils.isNull(strUid)) {
			mMsgCenterDao = new MessageCenterDao(context);
		}
	}

	// 需要网络，发送文本消息并保存返回的消息
	public int sendTextMsgDS(String strUserId, String type, String content)
			throws NetworkException, NetworkTimeoutException,
			ServerNotResponseException, BusinessException, ReLoginException {
		// Holds the server status code; 0 means success, and any other value is replaced by what
		// filterBizCodes returns.
		int iBizCode;

		// 校验参数
		if (StringUtils.isNull(type) || StringUtils.isNull(content)) {
			throw new BusinessException("本地错误, 参数消息类型，消息内容不能为空");
		}

		// 获取存储在客户端的Token
		String strToken = getToken();

		// The token goes first, then the message type and text; the server reads them as form
		// fields.
		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
		listNameValuePairs.add(new BasicNameValuePair("token", strToken));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_TYPE, type));
		listNameValuePairs
				.add(new BasicNameValuePair(REQUEST_CONTENT, content));

		// 发送数据
		String strResponse = HttpUtils.postFormForString(mContext,
				"https://ias1.example/cc/customer/sendText.do", listNameValuePairs);

		// 服务器与客户端之间网络协议不兼容
		if (strResponse == null) {
			// A null body from postFormForString is treated as a protocol mismatch, not as a
			// network failure.
			throw new BusinessException("服务器与客户端的网络协议不兼容, 服务器无返回结果。");
		}

		JsonParser jsonParser = new JsonParser();
		JsonObject jsonObjResponse = jsonParser.parse(strResponse)
				.getAsJsonObject();

		// A missing or JSON-null "code" is rejected before any parsing of "data", so the success
		// branch can rely on a numeric code.
		if (!jsonObjResponse.has("code")
				|| jsonObjResponse.get("code").isJsonNull()) {
			throw new BusinessException("服务器与客户端的网络协议不兼容, 未收到业务状态码。");
		}

		iBizCode = jsonObjResponse.get("code").getAsInt();
		if(iBizCode == 0) {
			// On success the reply may carry no "data"; then nothing is saved and 0 is still
			// returned.
			if(jsonObjResponse.has("data") && !jsonObjResponse.get("data").isJsonNull()) {
				Iterator<JsonElement> iterator = jsonObjResponse.get("data").getAsJsonArray().iterator();
				// Headers and rows are collected across all items and written only after the loop,
				// so a parse error in any item saves nothing from this reply.
				List<MessageCommonModel> mCommonModelList = new ArrayList<MessageCommonModel>();
				List<MessageSpecialModel> mSpecialModelList = new ArrayList<MessageSpecialModel>();
				while(iterator.hasNext()) {
					JsonObject jsonObjData = iterator.next().getAsJsonObject();
					MessageCommonModel mCommonModel = new MessageCommonModel();
					mCommonModel.setUserId(strUserId);
					// Stays null if the item has no "Id", and every row of that item then inherits
					// a null message id.
					String msgId = null;
					if (jsonObjData.has(RESPONSE_PROTYPE)&& !jsonObjData.get(RESPONSE_PROTYPE).isJsonNull()) {
						int proType = jsonObjData.get(RESPONSE_PROTYPE).getAsInt();
						mCommonModel.setMsgProType(proType);
					}
					if (jsonObjData.has(RESPONSE_MSG_ID)&& !jsonObjData.get(RESPONSE_MSG_ID).isJsonNull()) {
						msgId = jsonObjData.get(RESPONSE_MSG_ID).getAsString();
						mCommonModel.setMsgID(msgId);
					}
					if (jsonObjData.has(RESPONSE_MSG_TIME)&& !jsonObjData.get(RESPONSE_MSG_TIME).isJsonNull()) {
						String msgTime = jsonObjData.get(RESPONSE_MSG_TIME).getAsString();
						mCommonModel.setMsgTime(msgTime);
					}
					if (jsonObjData.has(RESPONSE_MSG_WHOLE_LINK)&& !jsonObjData.get(RESPONSE_MSG_WHOLE_LINK).isJsonNull()) {
						String msgWholeLink = jsonObjData.get(RESPONSE_MSG_WHOLE_LINK).getAsString();
						mCommonModel.setMsgWholeLink(msgWholeLink);
					}
					if (jsonObjData.has(RESPONSE_MSG_SENDER)&& !jsonObjData.get(RESPONSE_MSG_SENDER).isJsonNull()) {
						int msgSender = jsonObjData.get(RESPONSE_MSG_SENDER).getAsInt();
						mCommonModel.setMsgSender(msgSender);
					}
					if (jsonObjData.has(RESPONSE_MSG_ROWS)&& !jsonObjData.get(RESPONSE_MSG_ROWS).isJsonNull()) {
						JsonArray jsonMsgArray = jsonObjData.get(RESPONSE_MSG_ROWS).getAsJsonArray();
						// msgRows records how many rows the item has, so the header knows the row
						// count without loading the rows.
						mCommonModel.setMsgRows(jsonMsgArray.size());
						Iterator<JsonElement> msgIterator = jsonMsgArray.iterator();
						// Rows are numbered from 1 within each item; for an item with three rows
						// they get msgNum 1, 2 and 3, and the numbering restarts for the next
						// item.
						int i = 1;
						while (msgIterator.hasNext()) {
							JsonObject jsonMsgData = msgIterator.next().getAsJsonObject();
							MessageSpecialModel mSpecialModel = new MessageSpecialModel();
							// Each row is linked to its header only through the shared msgId and
							// its msgNum.
							mSpecialModel.setMsgId(msgId);
							mSpecialModel.setMsgNum(i);
							i++;
							if (jsonMsgData.has(RESPONSE_MSG_TYPE)&& !jsonMsgData.get(RESPONSE_MSG_TYPE).isJsonNull()) {
								int msgType = jsonMsgData.get(RESPONSE_MSG_TYPE).getAsInt();
								mSpecialModel.setMsgType(msgType);
							}
							if (jsonMsgData.has(RESPONSE_MSG_KEYWORD)&& !jsonMsgData.get(RESPONSE_MSG_KEYWORD).isJsonNull()) {
								String msgKeyword = jsonMsgData.get(RESPONSE_MSG_KEYWORD).getAsString();
								mSpecialModel.setMsgKeyword(msgKeyword);
							}
							if (jsonMsgData.has(RESPONSE_MSG_CONTENT)&& !jsonMsgData.get(RESPONSE_MSG_CONTENT).isJsonNull()) {
								String msgContent = jsonMsgData.get(RESPONSE_MSG_CONTENT).getAsString();
								mSpecialModel.setMsgContent(msgContent);
							}
							if (jsonMsgData.has(RESPONSE_MSG_IMG_URL)&& !jsonMsgData.get(RESPONSE_MSG_IMG_URL).isJsonNull()) {
								String msgImgUrl = jsonMsgData.get(RESPONSE_MSG_IMG_URL).getAsString();
								mSpecialModel.setMsgImgUrl(msgImgUrl);
							}
							if (jsonMsgData.has(RESPONSE_MSG_THUMB_URL)&& !jsonMsgData.get(RESPONSE_MSG_THUMB_URL).isJsonNull()) {
								String msgThumbUrl = jsonMsgData.get(RESPONSE_MSG_THUMB_URL).getAsString();
								mSpecialModel.setMsgThumbUrl(msgThumbUrl);
							}
							if (jsonMsgData.has(RESPONSE_MSG_IMG_SIZE)&& !jsonMsgData.get(RESPONSE_MSG_IMG_SIZE).isJsonNull()) {
								String msgImgSize = jsonMsgData.get(RESPONSE_MSG_IMG_SIZE).getAsString();
								mSpecialModel.setMsgImgSize(msgImgSize);
							}
							if (jsonMsgData.has(RESPONSE_MSG_URL)&& !jsonMsgData.get(RESPONSE_MSG_URL).isJsonNull()) {
								String msgUrl = jsonMsgData.get(RESPONSE_MSG_URL).getAsString();
								mSpecialModel.setMsgUrl(msgUrl);
							}
							mSpecialModelList.add(mSpecialModel);
						}
					}
					// Every saved header is marked as sent and as unread both on the server and
					// locally, whatever the server reply says.
					mCommonModel.setMsgSendFlag(1);// 发送成功
					mCommonModel.setMsgNetReadFlag(0);// 在网络上都未读
					mCommonModel.setMsgLocalReadFlag(0);// 在本地都未读
					mCommonModelList.add(mCommonModel);
					// 按时间从小到大排序
					Collections.sort(mCommonModelList, new Comparator<MessageCommonModel>() {
								public int compare(MessageCommonModel lhs,
										MessageCommonModel rhs) {
									return lhs.getMsgTime().compareTo(rhs.getMsgTime());
								}
					});
				}
				// Headers are saved before rows; both use the same DAO instance built in the
				// constructor.
				mMsgCenterDao.saveCommonMessage2DB(mCommonModelList);
				mMsgCenterDao.saveSpecialMessage2DB(mSpecialModelList);
			}
		} else {
			// For a non-zero code the reply is expected to carry a "msg" string, which is handed
			// to filterBizCodes together with the code.
			String strMsg = jsonObjResponse.get("msg").getAsString();
			iBizCode = filterBizCodes(iBizCode, strMsg);
		}
		return iBizCode;
	}

//	需要网络，获取消息
	public int getMsgDS(String strUserId,
						String msgLastTime,
						String groupMsgLastTime,
						String pushLastTime)
			throws NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException, ReLoginException
	{
		// Same response handling as sendTextMsgDS, but the request carries three last-time cursors
		// instead of message content.
		int iBizCode;
		// 获取存储在客户端的Token
		String strToken = getToken();

		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
		listNameValuePairs.add(new BasicNameValuePair("token", strToken));
		// The three cursors are sent as given and are not validated here; queryMsgLastTime returns
		// them in this same order.
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_MSG_LAST_TIME, msgLastTime));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_GROUP_MSG_LAST_TIME, groupMsgLastTime));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_PUSH_MSG_LAST_TIME, pushLastTime));

		// 发送数据
		String strResponse = HttpUtils.postFormForString(mContext,
				"https://ias1.example/cc/customer/getMsg.do", listNameValuePairs);

		// 服务器与客户端之间网络协议不兼容
		if (strResponse == null) {
			throw new BusinessException("服务器与客户端的网络协议不兼容, 服务器无返回结果。");
		}

		JsonParser jsonParser = new JsonParser();
		JsonObject jsonObjResponse = jsonParser.parse(strResponse).getAsJsonObject();

		if (!jsonObjResponse.has("code")|| jsonObjResponse.get("code").isJsonNull()) {
			throw new BusinessException("服务器与客户端的网络协议不兼容, 未收到业务状态码。");
		}

		iBizCode = jsonObjResponse.get("code").getAsInt();
		if (iBizCode == 0) {
			// Unlike sendTextMsgDS there is no presence check on "data" here, so a success code is
			// expected to come with a data array.
			Iterator<JsonElement> iterator = jsonObjResponse.get("data").getAsJsonArray().iterator();
			List<MessageCommonModel> mCommonModelList = new ArrayList<MessageCommonModel>();
			List<MessageSpecialModel> mSpecialModelList = new ArrayList<MessageSpecialModel>();
			while (iterator.hasNext()) {
				JsonObject jsonObjData = iterator.next().getAsJsonObject();
				MessageCommonModel mCommonModel = new MessageCommonModel();
				mCommonModel.setUserId(strUserId);
				// A null id here means the rows of this item are saved with no link to a header
				// id.
				String msgId = null;
				if (jsonObjData.has(RESPONSE_PROTYPE)&& !jsonObjData.get(RESPONSE_PROTYPE).isJsonNull()) {
					int proType = jsonObjData.get(RESPONSE_PROTYPE).getAsInt();
					mCommonModel.setMsgProType(proType);
				}
				if (jsonObjData.has(RESPONSE_MSG_ID)&& !jsonObjData.get(RESPONSE_MSG_ID).isJsonNull()) {
					msgId = jsonObjData.get(RESPONSE_MSG_ID).getAsString();
					mCommonModel.setMsgID(msgId);
				}
				if (jsonObjData.has(RESPONSE_MSG_TIME)&& !jsonObjData.get(RESPONSE_MSG_TIME).isJsonNull()) {
					String msgTime = jsonObjData.get(RESPONSE_MSG_TIME).getAsString();
					mCommonModel.setMsgTime(msgTime);
				}
				if (jsonObjData.has(RESPONSE_MSG_WHOLE_LINK) && !jsonObjData.get(RESPONSE_MSG_WHOLE_LINK).isJsonNull()) {
					String msgWholeLink = jsonObjData.get(RESPONSE_MSG_WHOLE_LINK).getAsString();
					mCommonModel.setMsgWholeLink(msgWholeLink);
				}
				if (jsonObjData.has(RESPONSE_MSG_SENDER)&& !jsonObjData.get(RESPONSE_MSG_SENDER).isJsonNull()) {
					int msgSender = jsonObjData.get(RESPONSE_MSG_SENDER).getAsInt();
					mCommonModel.setMsgSender(msgSender);
				}
				if (jsonObjData.has(RESPONSE_MSG_ROWS)&& !jsonObjData.get(RESPONSE_MSG_ROWS).isJsonNull()) {
					JsonArray jsonMsgArray = jsonObjData.get(RESPONSE_MSG_ROWS).getAsJsonArray();
					mCommonModel.setMsgRows(jsonMsgArray.size());
					Iterator<JsonElement> msgIterator = jsonMsgArray.iterator();
					// Row numbers start at 1 within each message and run in array order, matching
					// the numbering used when sending.
					int i = 1;
					while (msgIterator.hasNext()) {
						JsonObject jsonMsgData = msgIterator.next().getAsJsonObject();
						MessageSpecialModel mSpecialModel = new MessageSpecialModel();
						mSpecialModel.setMsgId(msgId);
						mSpecialModel.setMsgNum(i);
						i++;
						if (jsonMsgData.has(RESPONSE_MSG_TYPE)&& !jsonMsgData.get(RESPONSE_MSG_TYPE).isJsonNull()) {
							int msgType = jsonMsgData.get(RESPONSE_MSG_TYPE).getAsInt();
							mSpecialModel.setMsgType(msgType);
						}
						if (jsonMsgData.has(RESPONSE_MSG_KEYWORD)&& !jsonMsgData.get(RESPONSE_MSG_KEYWORD).isJsonNull()) {
							String msgKeyword = jsonMsgData.get(RESPONSE_MSG_KEYWORD).getAsString();
							mSpecialModel.setMsgKeyword(msgKeyword);
						}
						if (jsonMsgData.has(RESPONSE_MSG_CONTENT)&& !jsonMsgData.get(RESPONSE_MSG_CONTENT).isJsonNull()) {
							String msgContent = jsonMsgData.get(RESPONSE_MSG_CONTENT).getAsString();
							mSpecialModel.setMsgContent(msgContent);
						}
						if (jsonMsgData.has(RESPONSE_MSG_IMG_URL)&& !jsonMsgData.get(RESPONSE_MSG_IMG_URL).isJsonNull()) {
							String msgImgUrl = jsonMsgData.get(RESPONSE_MSG_IMG_URL).getAsString();
							mSpecialModel.setMsgImgUrl(msgImgUrl);
						}
						if (jsonMsgData.has(RESPONSE_MSG_THUMB_URL)&& !jsonMsgData.get(RESPONSE_MSG_THUMB_URL).isJsonNull()) {
							String msgThumbUrl = jsonMsgData.get(RESPONSE_MSG_THUMB_URL).getAsString();
							mSpecialModel.setMsgThumbUrl(msgThumbUrl);
						}
						if (jsonMsgData.has(RESPONSE_MSG_IMG_SIZE)&& !jsonMsgData.get(RESPONSE_MSG_IMG_SIZE).isJsonNull()) {
							String msgImgSize = jsonMsgData.get(RESPONSE_MSG_IMG_SIZE).getAsString();
							mSpecialModel.setMsgImgSize(msgImgSize);
						}
						if (jsonMsgData.has(RESPONSE_MSG_URL)&& !jsonMsgData.get(RESPONSE_MSG_URL).isJsonNull()) {
							String msgUrl = jsonMsgData.get(RESPONSE_MSG_URL).getAsString();
							mSpecialModel.setMsgUrl(msgUrl);
						}
						mSpecialModelList.add(mSpecialModel);
					}
				}
				// Fetched messages get the same sent and unread flags as sent ones, so both paths
				// store headers alike.
				mCommonModel.setMsgSendFlag(1);// 发送成功
				mCommonModel.setMsgNetReadFlag(0);// 在网络上都未读
				mCommonModel.setMsgLocalReadFlag(0);// 在本地都未读
				mCommonModelList.add(mCommonModel);
				// 按时间从小到大排序
				Collections.sort(mCommonModelList, new Comparator<MessageCommonModel>() {
					public int compare(MessageCommonModel lhs,
									   MessageCommonModel rhs) {
						return lhs.getMsgTime().compareTo(rhs.getMsgTime());
					}
				});
			}
			// Headers and rows are written in one pass after all items are parsed.
			mMsgCenterDao.saveCommonMessage2DB(mCommonModelList);
			mMsgCenterDao.saveSpecialMessage2DB(mSpecialModelList);
		} else {
			String strMsg = jsonObjResponse.get("msg").getAsString();
			iBizCode = filterBizCodes(iBizCode, strMsg);
		}

		return iBizCode;
	}


	// 需要网络，发送消息是否已读的状态
	public int sendMsgStateDS(String msgIDList,
                              String msgSenderList)
			throws NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException, ReLoginException
	{
		// Returns 0 on success; only the status code is read from this reply, and nothing is
		// stored locally.
		int iBizCode;
		// 校验参数
		if (StringUtils.isNull(msgIDList) || StringUtils.isNull(msgSenderList)) {
			// Both lists must be non-empty before a request is made.
			throw new BusinessException("本地错误, 参数消息类型，消息内容不能为空");
		}

		// 获取存储在客户端的Token
		String strToken = getToken();

		List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
		listNameValuePairs.add(new BasicNameValuePair("token", strToken));
		// The ids and senders are sent as two single strings, in whatever joined form the caller
		// built them.
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_MSG_ID, msgIDList));
		listNameValuePairs.add(new BasicNameValuePair(REQUEST_MSG_SENDER, msgSenderList));

		// 发送数据
		String strResponse = HttpUtils.postFormForString(mContext,
				"https://ias1.example/cc/customer/updateMsgState.do", listNameValuePairs);

		// 服务器与客户端之间网络协议不兼容
		if (strResponse == null) {
			throw new BusinessException("服务器与客户端的网络协议不兼容, 服务器无返回结果。");
		}

		JsonParser jsonParser = new JsonParser();
		// The reply is parsed in two steps here, but the checks that follow match the other two
		// requests.
		JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
		JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();

		if (!jsonObjResponse.has("code")|| jsonObjResponse.get("code").isJsonNull()) {
			throw new BusinessException("服务器与客户端的网络协议不兼容, 未收到业务状态码。");
		}

		iBizCode = jsonObjResponse.get("code").getAsInt();
		if (iBizCode != 0) {
			String strMsg = jsonObjResponse.get("msg").getAsString();
			iBizCode = filterBizCodes(iBizCode, strMsg);
		}

		return iBizCode;
	}

	/**
	 * Loads messages for a user from the local store by order position and removes every header
	 * whose proType is not 0, 1 or 2.
	 */
	public List<MessageCommonModel> queryDB(String strUserId,int mOrderId) throws BusinessException{
		if(StringUtils.isNull(strUserId)) {
			throw new BusinessException("本地错误, 参数strUserId不能为空");
		}
		// Zero is accepted; only negative positions are rejected.
		if(mOrderId < 0) {
			throw new BusinessException("本地错误, 参数mOrder不能为负");
		}
		List<MessageCommonModel> modellist = mMsgCenterDao.getNewMessageCommonModels(strUserId, mOrderId);
		// 只保留类型为0、1、2的消息
		for(int i=0;i<modellist.size();i++){
			MessageCommonModel model = modellist.get(i);
			if(model.getMsgProType() == 0
				|| model.getMsgProType() == 1
					|| model.getMsgProType() == 2){
				continue;
			}else {
				modellist.remove(i);
				i--;
			}
		}
		return  modellist;
	}

	/**
	 * Returns the stored rows of one message, as saved from the rows array with their msgNum
	 * values.
	 */
	public  List<MessageSpecialModel> queryDB(String msgId) throws BusinessException{
		if(StringUtils.isNull(msgId)) {
			throw new BusinessException("本地错误，参数msgId不能为空");
		}
		List<MessageSpecialModel> modellist = mMsgCenterDao.getMessageSpecialModels(msgId);
		return  modellist;
	}

	/**
	 * Loads the latest stored headers for the user and applies the same 0, 1, 2 proType filter as
	 * queryDB.
	 */
	public List<MessageCommonModel> queryLastMessageCommonModelDB(String strUserId) throws BusinessException{
		if(StringUtils.isNull(strUserId)) {
			throw new BusinessException("本地错误，参数mUserId不能为空");
		}
		List<MessageCommonModel> modelList = mMsgCenterDao.getLastModels(strUserId);
		// 只保留类型为0、1、2的消息
		for(int i=0; i<modelList.size(); i++){
			MessageCommonModel model = modelList.get(i);
			if(model.getMsgProType() == 0
					|| model.getMsgProType() == 1
					|| model.getMsgProType() == 2){
				continue;
			}else {
				modelList.remove(i);
				i--;
			}
		}
		return  modelList;
	}


	/**
	 * Loads headers stored before the given first order id, for paging back through history, with
	 * the same proType filter.
	 */
	public List<MessageCommonModel> queryEarlyMessageCommonModelDB(String strUserId, int msgFirstOrderId) throws BusinessException {
		if(StringUtils.isNull(strUserId)) {
			throw new BusinessException("本地错误，参数mUserId不能为空");
		}
		// Zero is allowed as a starting position; only negative values are rejected.
		if(msgFirstOrderId <0) {
			throw new BusinessException("本地错误，存储位置ID不能为负");
		}
		List<MessageCommonModel> modelList = mMsgCenterDao.getEarlyMessageCommonModels(strUserId, msgFirstOrderId);
		// 只保留类型为0、1、2的消息
		for(int i=0; i<modelList.size(); i++){
			MessageCommonModel model = modelList.get(i);
			if(model.getMsgProType() == 0
					|| model.getMsgProType() == 1
					|| model.getMsgProType() == 2){
				continue;
			}else {
				modelList.remove(i);
				i--;
			}
		}
		return modelList;
	}

	/**
	 * Returns three stored last-time values, one per DAO category passed in, in the order
	 * msgLastTime, groupMsgLastTime, pushLastTime expected by getMsgDS.
	 */
	public String[] queryMsgLastTime(String strUserId) throws BusinessException {
		if(StringUtils.isNull(strUserId)) {
			throw new BusinessException("本地错误，参数mUserId不能为空");
		}
		String mmMsgLastTime = mMsgCenterDao.getMsgLastTime(strUserId, 2);
		String groupMsgLastTime = mMsgCenterDao.getMsgLastTime(strUserId, 3);
		String pushMsgLastTime = mMsgCenterDao.getMsgLastTime(strUserId, 4);
		// Values are whatever the DAO returns for each category and are not checked for null here.
		String[] msgLastTimes = {mmMsgLastTime, groupMsgLastTime, pushMsgLastTime};
		return msgLastTimes;
	}

	/**
	 * True only when a header with this user id and message id is already stored, which lets a
	 * caller skip messages it already holds.
	 */
	public boolean queryMessageCommon(String mUserId, String msgId) throws BusinessException {
		if(StringUtils.isNull(mUserId)) {
			throw new BusinessException("本地错误，参数mUserId不能为空");
		}
		if(StringUtils.isNull(msgId)) {
			throw new BusinessException("本地错误，参数msgId不能为空");
		}
		MessageCommonModel model = mMsgCenterDao.get(mUserId, msgId);
		return  (model != null) ? true:false;
	}

	/**
	 * Stores one header and returns the DAO's success flag.
	 */
	public boolean saveMessageCommonModel(MessageCommonModel model) throws BusinessException {
		if(model==null) {
			throw new BusinessException("本地错误，参数model不能为空");
		}
		return  mMsgCenterDao.save(model);
	}

	/**
	 * Uses the DAO's update path, not saveCommonMessage2DB, so it is meant for headers that are
	 * already stored, such as after read flags change.
	 */
	public boolean saveMessageCommonModelList(List<MessageCommonModel> modelList) throws BusinessException {
		if(modelList==null) {
			throw new BusinessException("本地错误，参数modelList不能为空");
		}
		return mMsgCenterDao.updateCommonMessage2DB(modelList);
	}

	/**
	 * Stores one row; it goes through the same save name as the header overload.
	 */
	public boolean saveMessageSpecialModel(MessageSpecialModel model) throws  BusinessException {
		if(model==null) {
			throw new BusinessException("本地错误，参数model不能为空");
		}
		return mMsgCenterDao.save(model);
	}


	/**
	 * 获取在网络上依然未读的消息列表
	 */
	public List<MessageCommonModel> queryNetUnReadMsg(String userId) throws BusinessException {
		// Returns stored headers whose server read flag still says unread, which a caller can
		// gather ids from for sendMsgStateDS.
		if (StringUtils.isNull(userId)) {
			throw new BusinessException("本地错误,参数userId不能为空");
		}
		return mMsgCenterDao.getAllNetUnReadMsg(userId);
	}

	/**
	 * 获取在本地手机仍未读的消息列表
	 * @return 在本地未读的消息列表
	 * @throws BusinessException
     */
	public List<MessageCommonModel> queryLocalUnReadMsg(String userId) throws BusinessException {
		// Returns stored headers that are still unread on this device, judged by the local read
		// flag rather than the server flag.
		if (StringUtils.isNull(userId)) {
			throw new BusinessException("本地错误,参数userId不能为空");
		}
		return mMsgCenterDao.getAllLocalUnReadMsg(userId);
	}
}
