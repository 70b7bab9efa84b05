/*
 * Sends friend actions to the server as form posts and mirrors the results into the local friend
 * relation, user info and ranking tables. Every request carries the session token. post() parses
 * the reply and requires a status code, and getBizCode() passes any nonzero code through the
 * shared filterBizCodes handling before callers act on it. Methods ending in DS write to the DAOs
 * only on success codes, while the DB methods only read or flag local rows. queryRecentDS() is the
 * only method that inserts relations, so the local list and unread counts reflect server changes
 * only after it has run.
 */
package com.valdatec.app.biz;

import android.content.Context;

import com.valdatec.app.biz.support.SearchedUserInfo;
import com.valdatec.app.dao.FriendRankingDao;
import com.valdatec.app.dao.FriendRelationDao;
import com.valdatec.app.dao.UserBaseInfoDao;
import com.valdatec.app.db.model.FriendRankingModel;
import com.valdatec.app.db.model.FriendRelationModel;
import com.valdatec.app.db.model.UserBaseInfoModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.util.HttpUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * <p>文件描述：好友关系业务（搜索、添加、同意、拒绝、删除、邀请及好友申请列表）<p>
 */
public class FriendBiz extends BaseBiz {

    private static final String HOST = "https://ias1.pedometer-cloud.example";

    /** 请求中搜索关键字的key */
    private static final String REQUEST_KEYWORD = "keyword";
    /** 请求中多个好友uid（逗号分隔）的key */
    private static final String REQUEST_FRIEND_IDS = "fids";

    // 响应data中每条记录的字段
    private static final String RESPONSE_USER_ID = "uid";
    private static final String RESPONSE_USER_NAME = "uname";
    private static final String RESPONSE_AVATAR = "avatar";
    private static final String RESPONSE_STATUS = "status";

    /**
     * The DAOs are built in field initializers, which run after the BaseBiz constructor, so they
     * see whatever mContext that constructor set.
     */
    private FriendRelationDao mFriendRelationDao = new FriendRelationDao(mContext);
    private UserBaseInfoDao mUserBaseInfoDao = new UserBaseInfoDao(mContext);
    private FriendRankingDao mFriendRankingDao = new FriendRankingDao(mContext);

    public FriendBiz(Context context) throws ReLoginException {
        super(context);
    }

    /**
     * <p>获取上次更新之后的好友关系变化，保存到本地（状态有变的标记为未读、显示）</p>
     *
     * @return 业务状态码，717需重试
     */
    public int queryRecentDS() throws NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException, ReLoginException {
        List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
        listNameValuePairs.add(new BasicNameValuePair(REQUEST_TOKEN, getToken()));
        // Sending the newest locally stored update time asks the server only for relations changed
        // after it, so repeated calls fetch only what is new.
        listNameValuePairs.add(new BasicNameValuePair(REQUEST_UPDATE_TIME, mFriendRelationDao.getLatestUpdateTime()));

        JsonObject jsonObjResponse = post(HOST + "/v2/friend/getLastFriends.do", listNameValuePairs);
        int iBizCode = getBizCode(jsonObjResponse);

        // Nonzero codes, including 717 after token recovery, leave the local tables untouched and
        // are returned for the caller to handle; a missing or JSON-null data field counts as no
        // changes.
        if (iBizCode == 0 && jsonObjResponse.has(RESPONSE_DATA) && !jsonObjResponse.get(RESPONSE_DATA).isJsonNull()) {
            List<FriendRelationModel> listFriendRelationModels = new ArrayList<FriendRelationModel>();
            List<UserBaseInfoModel> listUserBaseInfoModels = new ArrayList<UserBaseInfoModel>();
            for (JsonElement jsonEmtRecord : jsonObjResponse.get(RESPONSE_DATA).getAsJsonArray()) {
                JsonObject jsonObjRecord = jsonEmtRecord.getAsJsonObject();
                // getUserId throws BusinessException when a record has no uid. This aborts the
                // whole batch before anything is saved, because both saves run after the loop.
                String strUserId = getUserId(jsonObjRecord);

                FriendRelationModel friendRelationModel = new FriendRelationModel();
                friendRelationModel.setUserId(strUserId);
                if (jsonObjRecord.has(RESPONSE_STATUS) && !jsonObjRecord.get(RESPONSE_STATUS).isJsonNull()) {
                    friendRelationModel.setFriendStatus(jsonObjRecord.get(RESPONSE_STATUS).getAsInt());
                }
                if (jsonObjRecord.has(RESPONSE_UPDATE_TIME) && !jsonObjRecord.get(RESPONSE_UPDATE_TIME).isJsonNull()) {
                    friendRelationModel.setUpdateTime(jsonObjRecord.get(RESPONSE_UPDATE_TIME).getAsString());
                }
                // 状态未变（如自己已同意、拒绝或已清空）的记录保留本地的已读和显示标记
                FriendRelationModel localFriendRelationModel = mFriendRelationDao.get(strUserId);
                // Example: a local row and a server record that both hold STATUS_AGREE keep the
                // local read and show flags, so an entry hidden by clearDB stays hidden. If the
                // status differs, both read flags reset to unread and the entry is shown again.
                if (localFriendRelationModel != null && localFriendRelationModel.getFriendStatus() == friendRelationModel.getFriendStatus()) {
                    friendRelationModel.setNetRead(localFriendRelationModel.getNetRead());
                    friendRelationModel.setLocalRead(localFriendRelationModel.getLocalRead());
                    friendRelationModel.setShow(localFriendRelationModel.getShow());
                } else {
                    friendRelationModel.setNetRead(FriendRelationModel.TYPE_NOT_READ);
                    friendRelationModel.setLocalRead(FriendRelationModel.TYPE_NOT_READ);
                    friendRelationModel.setShow(FriendRelationModel.TYPE_SHOW);
                }
                listFriendRelationModels.add(friendRelationModel);

                UserBaseInfoModel userBaseInfoModel = new UserBaseInfoModel();
                userBaseInfoModel.setUserId(strUserId);
                if (jsonObjRecord.has(RESPONSE_USER_NAME) && !jsonObjRecord.get(RESPONSE_USER_NAME).isJsonNull()) {
                    userBaseInfoModel.setUserName(jsonObjRecord.get(RESPONSE_USER_NAME).getAsString());
                }
                if (jsonObjRecord.has(RESPONSE_AVATAR) && !jsonObjRecord.get(RESPONSE_AVATAR).isJsonNull()) {
                    userBaseInfoModel.setAvatar(jsonObjRecord.get(RESPONSE_AVATAR).getAsString());
                }
                listUserBaseInfoModels.add(userBaseInfoModel);
            }
            // Relations and user info are saved in two separate calls; if the second throws, the
            // first has already been written.
            mFriendRelationDao.save(listFriendRelationModels);
            mUserBaseInfoDao.save(listUserBaseInfoModels);
        }
        return iBizCode;
    }

    /**
     * <p>按关键字搜索用户</p>
     *
     * @return 搜索结果，无结果时为空列表
     */
    public List<SearchedUserInfo> queryInfosDS(String strKeyword) throws NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException, ReLoginException {
        List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
        listNameValuePairs.add(new BasicNameValuePair(REQUEST_TOKEN, getToken()));
        listNameValuePairs.add(new BasicNameValuePair(REQUEST_KEYWORD, strKeyword));

        JsonObject jsonObjResponse = post(HOST + "/v2/user/search.do", listNameValuePairs);
        int iBizCode = getBizCode(jsonObjResponse);
        // The retry rebuilds the parameter list, so it sends whatever getToken() returns after the
        // recovery done inside getBizCode.
        if (iBizCode == 717) {
            // Token已恢复，重新搜索
            return queryInfosDS(strKeyword);
        }

        // Any other nonzero code also returns this empty list.
        List<SearchedUserInfo> listSearchedUserInfos = new ArrayList<SearchedUserInfo>();
        if (iBizCode == 0 && jsonObjResponse.has(RESPONSE_DATA) && !jsonObjResponse.get(RESPONSE_DATA).isJsonNull()) {
            for (JsonElement jsonEmtRecord : jsonObjResponse.get(RESPONSE_DATA).getAsJsonArray()) {
                JsonObject jsonObjRecord = jsonEmtRecord.getAsJsonObject();
                SearchedUserInfo searchedUserInfo = new SearchedUserInfo();
                // Search results are only returned, never stored in the local tables.
                searchedUserInfo.setUserId(getUserId(jsonObjRecord));
                if (jsonObjRecord.has(RESPONSE_USER_NAME) && !jsonObjRecord.get(RESPONSE_USER_NAME).isJsonNull()) {
                    searchedUserInfo.setUserName(jsonObjRecord.get(RESPONSE_USER_NAME).getAsString());
                }
                if (jsonObjRecord.has(RESPONSE_AVATAR) && !jsonObjRecord.get(RESPONSE_AVATAR).isJsonNull()) {
                    searchedUserInfo.setAvatar(jsonObjRecord.get(RESPONSE_AVATAR).getAsString());
                }
                if (jsonObjRecord.has(RESPONSE_STATUS) && !jsonObjRecord.get(RESPONSE_STATUS).isJsonNull()) {
                    searchedUserInfo.setFriendStatus(jsonObjRecord.get(RESPONSE_STATUS).getAsInt());
                }
                listSearchedUserInfos.add(searchedUserInfo);
            }
        }
        return listSearchedUserInfos;
    }

    /** 发送好友申请 */
    public int addDS(String strFriendId) throws NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException, ReLoginException {
        // Nothing changes locally for a sent request; the relation appears locally only after
        // queryRecentDS() pulls it.
        return postFriendId(HOST + "/v2/friend/add.do", strFriendId);
    }

    /** 同意好友申请，成功（0或1702已是好友）时本地标记为已同意 */
    public int agreeDS(String strFriendId) throws NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException, ReLoginException {
        int iBizCode = postFriendId(HOST + "/v2/friend/agree.do", strFriendId);
        // Treating 1702 like 0 keeps the local row in step when the server already holds the
        // friendship.
        if (iBizCode == 0 || iBizCode == 1702) {
            // updateStatusDB changes only a row that already exists locally, and it leaves the
            // read and show flags as they are.
            updateStatusDB(strFriendId, FriendRelationModel.STATUS_AGREE);
        }
        return iBizCode;
    }

    /** 拒绝好友申请，成功时本地标记为已拒绝 */
    public int refuseDS(String strFriendId) throws NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException, ReLoginException {
        int iBizCode = postFriendId(HOST + "/v2/friend/refuse.do", strFriendId);
        // Only code 0 counts here; any other code leaves the local status unchanged.
        if (iBizCode == 0) {
            updateStatusDB(strFriendId, FriendRelationModel.STATUS_REFUSE);
        }
        return iBizCode;
    }

    /** 删除好友，成功（0或1703已删除）时从本地排行榜移除并标记关系为已删除 */
    public int deleteDS(String strFriendId) throws NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException, ReLoginException {
        int iBizCode = postFriendId(HOST + "/v2/friend/delete.do", strFriendId);
        if (iBizCode == 0 || iBizCode == 1703) {
            // The ranking row is read before it is deleted, so its rank is still known when
            // advanceRanking is called after the row is gone.
            FriendRankingModel friendRankingModel = mFriendRankingDao.get(strFriendId);
            if (friendRankingModel != null) {
                mFriendRankingDao.delete(strFriendId);
                mFriendRankingDao.advanceRanking(friendRankingModel.getRanking());
            }
            updateStatusDB(strFriendId, FriendRelationModel.STATUS_DELETE);
        }
        return iBizCode;
    }

    /** 接受微信好友邀请 */
    public int inviteDS(String strFriendId) throws NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException, ReLoginException {
        // Only returns the code; nothing is written locally.
        return postFriendId(HOST + "/v2/friend/agreeInvite.do", strFriendId);
    }

    /**
     * <p>通知服务器这些好友申请已读</p>
     *
     * @param strFriendIds 逗号分隔的好友uid
     */
    public int setFriendReadFlagDS(String strFriendIds) throws NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException, ReLoginException {
        List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
        listNameValuePairs.add(new BasicNameValuePair(REQUEST_TOKEN, getToken()));
        listNameValuePairs.add(new BasicNameValuePair(REQUEST_FRIEND_IDS, strFriendIds));
        // Only the server is told; local net-read flags are changed separately by
        // resetAsNetRead().
        return getBizCode(post(HOST + "/v2/friend/updateFriendsReadFlag.do", listNameValuePairs));
    }

    /** 本地未读的好友申请数 */
    public int queryLocalNoReadNumDB() {
        return mFriendRelationDao.queryLocalNoReadNum();
    }

    /** 本地显示的好友申请（别人加自己、已同意、被同意） */
    public List<FriendRelationModel> queryRecentDB() {
        // Refused and deleted relations are not in this status list, so they drop out once
        // refuseDS or deleteDS has updated them locally.
        return mFriendRelationDao.query(Arrays.asList(FriendRelationModel.STATUS_BE_ADDED,
                FriendRelationModel.STATUS_AGREE, FriendRelationModel.STATUS_BE_AGREED));
    }

    /** 好友申请对应用户的基础资料，key为uid */
    public Map<String, UserBaseInfoModel> queryUserInfoDB(List<FriendRelationModel> listFriendRelationModels) {
        // Collects uids in list order; duplicate uids collapse to one entry in the returned map.
        List<String> listUserIds = new ArrayList<String>();
        for (FriendRelationModel friendRelationModel : listFriendRelationModels) {
            listUserIds.add(friendRelationModel.getUserId());
        }
        return mUserBaseInfoDao.query(listUserIds);
    }

    /** 服务器未读（尚未通知服务器已读）的好友申请 */
    public List<FriendRelationModel> queryNetNoReadList() {
        return mFriendRelationDao.queryNetNoReadList();
    }

    public void resetAsLocalRead() {
        mFriendRelationDao.resetLocalAsRead();
    }

    public void resetAsNetRead() {
        mFriendRelationDao.resetNetAsRead();
    }

    /** 清空好友申请列表（全部设为不显示） */
    public void clearDB() {
        mFriendRelationDao.resetAsHide();
    }

    /** 更新本地已有好友关系的状态 */
    private void updateStatusDB(String strFriendId, int iFriendStatus) {
        // A relation that is missing locally is skipped, so server actions on users never pulled
        // by queryRecentDS leave no local trace.
        FriendRelationModel friendRelationModel = mFriendRelationDao.get(strFriendId);
        if (friendRelationModel != null) {
            friendRelationModel.setFriendStatus(iFriendStatus);
            mFriendRelationDao.save(friendRelationModel);
        }
    }

    /** 以token和fid请求，返回业务状态码 */
    private int postFriendId(String strUrl, String strFriendId) throws NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException, ReLoginException {
        List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
        listNameValuePairs.add(new BasicNameValuePair(REQUEST_TOKEN, getToken()));
        listNameValuePairs.add(new BasicNameValuePair(REQUEST_FRIEND_ID, strFriendId));
        return getBizCode(post(strUrl, listNameValuePairs));
    }

    /** 请求服务器并解析出带业务状态码的响应 */
    private JsonObject post(String strUrl, List<NameValuePair> listNameValuePairs) throws NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException {
        // A null body becomes BusinessException; the other declared checked exceptions come from
        // HttpUtils.
        String strResponse = HttpUtils.postFormForString(mContext, strUrl, listNameValuePairs);
        if (strResponse == null) {
            throw new BusinessException("服务器错误，服务器无返回结果");
        }
        // A body that is not a JSON object makes Gson throw an unchecked exception, which is not
        // converted to BusinessException.
        JsonObject jsonObjResponse = new JsonParser().parse(strResponse).getAsJsonObject();
        // Checking the code here lets getBizCode read it without further checks.
        if (!jsonObjResponse.has(RESPONSE_CODE) || jsonObjResponse.get(RESPONSE_CODE).isJsonNull()) {
            throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
        }
        return jsonObjResponse;
    }

    /** 业务状态码，非0时经通用错误码处理（-1恢复Token后为717） */
    private int getBizCode(JsonObject jsonObjResponse) throws NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException, ReLoginException {
        int iBizCode = jsonObjResponse.get(RESPONSE_CODE).getAsInt();
        if (iBizCode != 0) {
            // Only nonzero codes go through filterBizCodes, together with the server's message
            // text; its returned code is the one callers compare against.
            iBizCode = filterBizCodes(iBizCode, jsonObjResponse.get(RESPONSE_MSG).getAsString());
        }
        return iBizCode;
    }

    /** 记录中的uid（必需） */
    private static String getUserId(JsonObject jsonObjRecord) throws BusinessException {
        // A missing uid is treated as a protocol error and thrown rather than defaulted, so no
        // record is stored under an absent id.
        if (!jsonObjRecord.has(RESPONSE_USER_ID) || jsonObjRecord.get(RESPONSE_USER_ID).isJsonNull()) {
            throw new BusinessException("服务器与客户端的网络协议不兼容，响应记录的uid不能为空");
        }
        return jsonObjRecord.get(RESPONSE_USER_ID).getAsString();
    }
}
