/*
 * Fetches one user's sport statistics from the server, merges them into locally stored records,
 * and raises the local all-time maximums using pedometer readings. queryDS posts the token and
 * user id and parses the JSON reply. It loads or creates the base-info, personal-info, statistics
 * and sync-time records, overwrites only the fields the reply carries with non-null values, and
 * saves them all. queryDB and getEarliestRecordTime read back what was stored. On the device side,
 * pedometerDataToDaySportDataModel turns daily readings plus the live reading into day models,
 * genPersonalInfoProcessData groups them by week start, and syncPersonalInfo takes that map, finds
 * the best day and week for steps and floors, and merges them into the stored statistics row.
 */
package com.valdatec.app.biz;

import android.content.Context;

import com.valdatec.app.dao.PersonalInfoDao;
import com.valdatec.app.dao.UpdateTimeDao;
import com.valdatec.app.dao.UserBaseInfoDao;
import com.valdatec.app.dao.UserDeviceRelationDao;
import com.valdatec.app.dao.UserSportDataStatisticsDao;
import com.valdatec.app.db.model.DaySportDataModel;
import com.valdatec.app.db.model.PersonalInfoModel;
import com.valdatec.app.db.model.UpdateTimeModel;
import com.valdatec.app.db.model.UserBaseInfoModel;
import com.valdatec.app.db.model.UserDeviceRelationModel;
import com.valdatec.app.db.model.UserSportDataStatisticsModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.pedometerdata.PedometerData;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.TimeUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * Description: 用户运动数据统计信息逻辑
 * 
 */
public class UserSportDataStatisticsBiz extends BaseBiz
{
    /**
     * 请求参数 - 用户ID
     */
    private static final String REQUEST_USER_ID = "fid";
    
    /**
     * 返回参数 - 用户ID
     */
    private static final String RESPONSE_USER_ID = "uid";
    /**
     * 返回参数 - 用户姓名
     */
    private static final String RESPONSE_USER_NAME = "uname";
    /**
     * 返回参数 - 用户头像
     */
    private static final String RESPONSE_AVATAR = "avatar";
    /**
     * 返回参数 - 计步器ID
     */
    private static final String RESPONSE_PEDOMETER_ID = "did";
    /**
     * 返回参数 - 地域
     */
    private static final String RESPONSE_AREA = "area";
    /**
     * 返回参数 - 好友数量
     */
    private static final String RESPONSE_FRIENDS_NUM = "friendsNumber";
    /**
     * 返回参数 - 最早记录运动数据的时间
     */
    private static final String RESPONSE_EARLIEST_RECORD_TIME = "sportStartDate";
    /**
     * 返回参数 - 共同好友集合信息
     */
    private static final String RESPONSE_MUTUAL_FRIENDS = "mutualFriends";
    /**
     * 返回参数 - 使用了多少天
     */
    private static final String RESPONSE_LAST_DAYS = "totalDays";
    /**
     * 返回参数 - 日均走步数
     */
    private static final String RESPONSE_AVG_DAY_STEPS = "averageDailySteps";
    /**
     * 返回参数 - 最多记录一天走步数
     */
    private static final String RESPONSE_MAX_DAY_STEPS = "maxStepsOfDay";
    
    /**
     * Field names inside the nested maxStepsOfDay object; the other nested maximum objects reuse
     * the same date/value or start/over/value names, so each constant is only read inside its own
     * parent object.
     */
    private static final String RESPONSE_MAX_DAY_STEPS_DATE = "date";
    private static final String RESPONSE_MAX_DAY_STEPS_VALUE = "value";
    /**
     * 返回参数 - 最多记录一天爬楼数
     */
    private static final String RESPONSE_MAX_DAY_FLOOR = "maxFloorsOfDay";
    
    private static final String RESPONSE_MAX_DAY_FLOOR_DATE = "date";
    private static final String RESPONSE_MAX_DAY_FLOOR_VALUE = "value";
    /**
     * 返回参数 - 某个星期中走步数最多
     */
    private static final String RESPONSE_MAX_WEEK_STEPS = "maxStepsOfWeek";
    
    /**
     * Keys inside the maxStepsOfWeek object: the week's first day, its last day, and the step
     * total for that week, each stored on the statistics record as sent.
     */
    private static final String RESPONSE_MAX_WEEK_STEPS_START = "start";
    private static final String RESPONSE_MAX_WEEK_STEPS_OVER = "over";
    private static final String RESPONSE_MAX_WEEK_STEPS_VALUE = "value";
    /**
     * 返回参数 - 最后一次同步数据时间
     */
    private static final String RESPONSE_LAST_UPDATE_TIME = "lastUpdateTime";
    /**
     * 返回参数 - 某个星期中爬楼数最多
     */
    private static final String RESPONSE_MAX_WEEK_FLOOR = "maxFloorsOfWeek";
    
    private static final String RESPONSE_MAX_WEEK_FLOOR_START = "start";
    private static final String RESPONSE_MAX_WEEK_FLOOR_OVER = "over";
    private static final String RESPONSE_MAX_WEEK_FLOOR_VALUE = "value";
    /**
     * 个人信息数据库操作Dao
     */
    private PersonalInfoDao mPersonalInfoDao = new PersonalInfoDao(mContext);
    /**
     * 用户基本信息数据库操作Dao
     */
    private UserBaseInfoDao mUserBaseInfoDao = new UserBaseInfoDao(mContext);
    /**
     * 用户运动数据统计数据库操作Dao
     */
    private UserSportDataStatisticsDao mUserSportDataStatisticsDao = new UserSportDataStatisticsDao(mContext);
    /**
     * 用户与设备关联操作
     */
    private UserDeviceRelationDao mUserDeviceRelationDao = new UserDeviceRelationDao(mContext);   
    /**
     * 最后一次同步数据时间数据库操作Dao
     */
    private UpdateTimeDao mUpdateTimeDao = new UpdateTimeDao(mContext);
    /**
     * 运动数据逻辑
     */
    private SportDataBiz mSportDataBiz = new SportDataBiz(mContext);
    
    /**
     * 
     * Description: 构造函数
     */
    public UserSportDataStatisticsBiz(Context context) throws ReLoginException
    {
        // Java runs the field initializers above only after this call returns, so every DAO and
        // the SportDataBiz are built with the inherited mContext as it stands once the BaseBiz
        // constructor has run.
        super(context);
    }
    
    /**
     * 
     * Description: 根据用户ID，获取该用户运动数据统计信息
     */
    public int queryDS(String strUserId) throws NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException, ReLoginException
    {
        // 参数检查
        if(StringUtils.isNull(strUserId))
        {
            // A user id that StringUtils.isNull flags is rejected before any token lookup or
            // network call is made.
            throw new BusinessException("本地错误，参数strUserId不能为空");
        }
        
        // The token comes from BaseBiz and is sent as the form field token, next to the queried
        // user's id under the request key fid.
        String strToken = getToken();
        
        String strResponse;
        
        // 构造请求参数
        List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
        listNameValuePairs.add(new BasicNameValuePair("token", strToken));
        listNameValuePairs.add(new BasicNameValuePair(REQUEST_USER_ID, strUserId));
        
        // The reply body comes back as a plain string; a null result is turned into a server error
        // just below.
        strResponse = HttpUtils.postFormForString(mContext, "https://ias1.example/v2/pedometer/data/detail.do", listNameValuePairs);
        
        // Only ParseException from the time conversion is caught and rewrapped here; the
        // BusinessExceptions thrown inside this block and any Gson parsing errors pass straight
        // through to the caller.
        try
        {
            // 没有返回数据，抛异常表示服务器出错
            if(strResponse == null)
            {
                throw new BusinessException("服务器错误，服务器无返回结果");
            }
            
            // 解析json结果
            JsonParser jsonParser = new JsonParser();
            // Gson throws if the body is not valid JSON or its top level is not an object, and
            // that error is not caught here.
            JsonObject jsonObjResponse = jsonParser.parse(strResponse).getAsJsonObject();
            
            int iBizCode;
            
            // 获取业务状态码
            if(jsonObjResponse.has("code") && !jsonObjResponse.get("code").isJsonNull())
            {
                // A code of 0 means success. Any other value goes through filterBizCodes and is
                // returned, so callers must check the returned code as well as catch exceptions.
                iBizCode = jsonObjResponse.get("code").getAsInt();
            }
            // 未获取到业务状态码，说明服务器端与客户端的网络协议不兼容，抛出异常
            else
            {
                throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
            }
            
            // 如果业务状态码表示成功
            if(iBizCode == 0)
            {
                // 如果存在数据
                if(jsonObjResponse.has("data") && !jsonObjResponse.get("data").isJsonNull())
                {
                    // A success reply without a data object saves nothing and still returns 0.
                    // From here on, each field is applied only when it is present and not JSON
                    // null, so fields the reply lacks keep whatever the local record already held.
                    JsonObject jsonObjData = jsonObjResponse.get("data").getAsJsonObject();
                    
                    // 获取基本信息记录
                    UserBaseInfoModel userBaseInfoModel = mUserBaseInfoDao.get(strUserId);
                    // 如果数据库中不存在该用户的基本信息记录，记得保存记录时，拼装新记录
                    if(userBaseInfoModel == null)
                    {
                        userBaseInfoModel = new UserBaseInfoModel();
                        userBaseInfoModel.setUserId(strUserId);
                    }
                    
                    // 获取个人信息记录
                    PersonalInfoModel mPersonalInfoModel = mPersonalInfoDao.get();
                    // 如果数据库中不存在该用户的个人信息记录，记得保存记录时，拼装新记录
                    if(mPersonalInfoModel == null)
                    {
                        // Personal info is one record fetched without a user id. It is saved after
                        // every successful reply, but the sport start time below is the only thing
                        // this method changes on it.
                        mPersonalInfoModel = new PersonalInfoModel();
                    }                    
                    
                    // 获取用户运动数据统计信息记录
                    UserSportDataStatisticsModel userSportDataStatisticsModel = mUserSportDataStatisticsDao.get(strUserId);
                    // 如果数据库中不存在该用户的运动数据统计信息记录，记得保存记录时，拼装新记录
                    if(userSportDataStatisticsModel == null)
                    {
                        userSportDataStatisticsModel = new UserSportDataStatisticsModel();
                        userSportDataStatisticsModel.setUserId(strUserId);
                    }
                    
                 // 获取最后一次同步数据时间记录
                    UpdateTimeModel updateTimeModel = mUpdateTimeDao.get(strUserId);
                    // 如果数据库中不存在该用户的最后一次同步数据时间记录，记得保存记录时，拼装新记录
                    if(updateTimeModel == null)
                    {
                        // Sync time is kept per user; this method writes only its detail update
                        // time.
                        updateTimeModel = new UpdateTimeModel();
                        updateTimeModel.setUserId(strUserId);
                    }
                                 
                    // 最后更新时间
                    if(jsonObjData.has(RESPONSE_LAST_UPDATE_TIME) && !jsonObjData.get(RESPONSE_LAST_UPDATE_TIME).isJsonNull())
                    {
                        // The server's last sync time is stored verbatim on the update-time
                        // record. It is kept apart from the local refresh time that is set just
                        // before the statistics record is saved.
                        String strLastUpdateTime = jsonObjData.get(RESPONSE_LAST_UPDATE_TIME).getAsString();
                        updateTimeModel.setDetailUpdateTime(strLastUpdateTime);
                    }
                    
                    // 用户姓名
                    if(jsonObjData.has(RESPONSE_USER_NAME) && !jsonObjData.get(RESPONSE_USER_NAME).isJsonNull())
                    {
                        // The name and avatar go onto the user's own base-info record, which is
                        // saved once at the end together with the friends' records.
                        String strUserName = jsonObjData.get(RESPONSE_USER_NAME).getAsString();
                            
                        userBaseInfoModel.setUserName(strUserName);
                    }
                    
                    // 用户头像
                    if(jsonObjData.has(RESPONSE_AVATAR) && !jsonObjData.get(RESPONSE_AVATAR).isJsonNull())
                    {
                        String strAvatar = jsonObjData.get(RESPONSE_AVATAR).getAsString();

                        userBaseInfoModel.setAvatar(strAvatar);
                    }
                    
                    // 计步器ID
                    if(jsonObjData.has(RESPONSE_PEDOMETER_ID) && !jsonObjData.get(RESPONSE_PEDOMETER_ID).isJsonNull())
                    {
                        // When a device id is present, the user's pedometer relation is loaded or
                        // created, its subtype and device id are refreshed, and it is saved right
                        // away rather than with the other records.
                        int iPedometerId = jsonObjData.get(RESPONSE_PEDOMETER_ID).getAsInt();
                                                
                        UserDeviceRelationModel userDeviceRelationModel = mUserDeviceRelationDao.getUserPedometerRelation(strUserId);
                        
                        if(userDeviceRelationModel == null)
                        {
                            userDeviceRelationModel = new UserDeviceRelationModel();
                            userDeviceRelationModel.setUserId(strUserId);
                            userDeviceRelationModel.setDeviceType(1);
                            // Type is set only when the relation is new. The subtype and device ID
                            // below follow the current pedometer.
                        }
                        
                        // The subtype is derived from the numeric device id through
                        // PedometerInfoBiz.getType.
                        userDeviceRelationModel.setDeviceSubType(PedometerInfoBiz.getType(iPedometerId));
                        userDeviceRelationModel.setDeviceId(iPedometerId);
                                                
                        mUserDeviceRelationDao.saveUserPedometerRelation(userDeviceRelationModel);
                    }
                    else
                    {
                        // When the reply has no device id, any stored pedometer relation for this
                        // user is removed. This delete, or the save above, happens before the
                        // other records are written, so a later ParseException leaves the relation
                        // change in place while the rest is not saved.
                        mUserDeviceRelationDao.deleteUserPedometerRelation(strUserId);
                    }
                    
                    // 地域
                    if(jsonObjData.has(RESPONSE_AREA) && !jsonObjData.get(RESPONSE_AREA).isJsonNull())
                    {
                        String strArea = jsonObjData.get(RESPONSE_AREA).getAsString();
                                                
                        userSportDataStatisticsModel.setArea(strArea);
                    }
                    
                    // 好友数量
                    if(jsonObjData.has(RESPONSE_FRIENDS_NUM) && !jsonObjData.get(RESPONSE_FRIENDS_NUM).isJsonNull())
                    {
                        // The friend count, like the other plain numbers here, must parse as an
                        // int through getAsInt, or Gson throws and the call aborts.
                        int iFriendsNum = jsonObjData.get(RESPONSE_FRIENDS_NUM).getAsInt();
                        
                        userSportDataStatisticsModel.setFriendsNum(iFriendsNum);
                    }
                    
                    // 最早记录运动数据的时间
                    if(jsonObjData.has(RESPONSE_EARLIEST_RECORD_TIME) && !jsonObjData.get(RESPONSE_EARLIEST_RECORD_TIME).isJsonNull())
                    {
                        String strEarliestRecordTime = jsonObjData.get(RESPONSE_EARLIEST_RECORD_TIME).getAsString();
                        
                        // The start time is converted from the yyyy-MM-dd pattern to the
                        // yyyy-MM-dd kk:mm:ss pattern. A ParseException here jumps to the catch at
                        // the end, so none of the records saved at the end of this branch are
                        // written.
                        String strSportStartTime = TimeUtils.format(strEarliestRecordTime, "yyyy-MM-dd", "yyyy-MM-dd kk:mm:ss");
                        
                        userSportDataStatisticsModel.setSportStartTime(strSportStartTime);
                        // The same converted start time also goes to the personal info record when
                        // the queried user is the logged-in user.
                        if(strUserId.equals(AppPreferencesUtils.getLastLoginUserId(mContext)))
                        {
                            mPersonalInfoModel.setSportStartTime(strSportStartTime);
                        }
                    }
                    
                    // Friend records gathered here are saved in one batch with the other records;
                    // if the reply has no mutual-friends list, this stays empty and the batch save
                    // gets an empty list.
                    List<UserBaseInfoModel> listFriendsBaseInfoModels = new ArrayList<UserBaseInfoModel>();
                    
                    // 共同好友集合信息
                    if(jsonObjData.has(RESPONSE_MUTUAL_FRIENDS) && !jsonObjData.get(RESPONSE_MUTUAL_FRIENDS).isJsonNull())
                    {
                        Iterator<JsonElement> iterator = jsonObjData.get(RESPONSE_MUTUAL_FRIENDS).getAsJsonArray().iterator();
                        JsonObject jsonObjFriendInfo;
                        UserBaseInfoModel friendBaseInfoModel = null;
                        // Friend ids are joined with a trailing comma, e.g. ids 7 and 9 give 7,9,
                        // before the trim below.
                        StringBuffer sbFriendsIds = new StringBuffer();
                        while (iterator.hasNext())
                        {
                            // Each array element must be a JSON object, because getAsJsonObject
                            // throws otherwise and aborts the whole call.
                            jsonObjFriendInfo = iterator.next().getAsJsonObject();
                            
                            if(jsonObjFriendInfo.has(RESPONSE_USER_ID) && !jsonObjFriendInfo.get(RESPONSE_USER_ID).isJsonNull())
                            {
                                // A stored base-info row for the friend is reused, so its fields
                                // survive unless this reply carries new values. Otherwise a new
                                // record holding only the id is built.
                                String strFriendId = jsonObjFriendInfo.get(RESPONSE_USER_ID).getAsString();
                                
                                // 获取基本信息记录
                                friendBaseInfoModel = mUserBaseInfoDao.get(strFriendId);
                                
                                // 如果数据库中不存在该用户的个人信息记录
                                if(friendBaseInfoModel == null)
                                {
                                    friendBaseInfoModel = new UserBaseInfoModel();
                                    friendBaseInfoModel.setUserId(strFriendId);
                                }
                                
                                sbFriendsIds.append(strFriendId);
                                sbFriendsIds.append(",");
                            }
                            
                            if(jsonObjFriendInfo.has(RESPONSE_USER_NAME) && !jsonObjFriendInfo.get(RESPONSE_USER_NAME).isJsonNull())
                            {
                                String strFriendName = jsonObjFriendInfo.get(RESPONSE_USER_NAME).getAsString();
                                if (friendBaseInfoModel != null)
                                {
                                    friendBaseInfoModel.setUserName(strFriendName);
                                }                          
                            }
                            
                            if(jsonObjFriendInfo.has(RESPONSE_AVATAR) && !jsonObjFriendInfo.get(RESPONSE_AVATAR).isJsonNull())
                            {
                                String strAvatar = jsonObjFriendInfo.get(RESPONSE_AVATAR).getAsString();
                                if (friendBaseInfoModel != null)
                                {
                                    friendBaseInfoModel.setAvatar(strAvatar);
                                }
                            }
                            
                            listFriendsBaseInfoModels.add(friendBaseInfoModel);
                        }
                        
                        // The joined ids are checked by counting the parts left after splitting on
                        // commas.
                        String strFriendsIds = sbFriendsIds.toString();
                        // 如果只有自己，则不要此字段
                        if(strFriendsIds.split(",").length > 1)
                        {
                            strFriendsIds = strFriendsIds.substring(0, strFriendsIds.length()-1);
                            
                            userSportDataStatisticsModel.setMutualFriendsIds(strFriendsIds);
                        }
                    }
                    
                    // 累计使用天数
                    if(jsonObjData.has(RESPONSE_LAST_DAYS) && !jsonObjData.get(RESPONSE_LAST_DAYS).isJsonNull())
                    {
                        int iLastDays = jsonObjData.get(RESPONSE_LAST_DAYS).getAsInt();
                        
                        userSportDataStatisticsModel.setLastDays(iLastDays);
                    }
                    
                    // 日均步数
                    if(jsonObjData.has(RESPONSE_AVG_DAY_STEPS) && !jsonObjData.get(RESPONSE_AVG_DAY_STEPS).isJsonNull())
                    {
                        int iAvgDaySteps = jsonObjData.get(RESPONSE_AVG_DAY_STEPS).getAsInt();
                        
                        userSportDataStatisticsModel.setAvgDaySteps(iAvgDaySteps);
                    }
                    
                    // 某天最多步数
                    if(jsonObjData.has(RESPONSE_MAX_DAY_STEPS) && !jsonObjData.get(RESPONSE_MAX_DAY_STEPS).isJsonNull())
                    {
                        JsonObject jsonObjMaxDayStep = jsonObjData.get(RESPONSE_MAX_DAY_STEPS).getAsJsonObject();
                        
                        // The instanceof JsonNull test is the same check as isJsonNull used
                        // elsewhere. Date and value are applied independently, so a reply carrying
                        // only one of them updates just that field.
                        if(jsonObjMaxDayStep.has(RESPONSE_MAX_DAY_STEPS_DATE) && !(jsonObjMaxDayStep.get(RESPONSE_MAX_DAY_STEPS_DATE) instanceof JsonNull))
                        {
                            String strMaxDayStepsDate = jsonObjMaxDayStep.get(RESPONSE_MAX_DAY_STEPS_DATE).getAsString();
                            
                            userSportDataStatisticsModel.setMaxDayStepsDate(strMaxDayStepsDate);
                        }
                        
                        if(jsonObjMaxDayStep.has(RESPONSE_MAX_DAY_STEPS_VALUE) && !(jsonObjMaxDayStep.get(RESPONSE_MAX_DAY_STEPS_VALUE) instanceof JsonNull))
                        {
                            int iMaxDayStepsValues = jsonObjMaxDayStep.get(RESPONSE_MAX_DAY_STEPS_VALUE).getAsInt();
                            
                            userSportDataStatisticsModel.setMaxDayStepsValues(iMaxDayStepsValues);
                        }
                    }
                    
                    // 某一周中最多总步数
                    if(jsonObjData.has(RESPONSE_MAX_WEEK_STEPS) && !jsonObjData.get(RESPONSE_MAX_WEEK_STEPS).isJsonNull())
                    {
                        JsonObject jsonObjMaxWeekStep = jsonObjData.get(RESPONSE_MAX_WEEK_STEPS).getAsJsonObject();
                        
                        // The week's start and end strings are stored exactly as the server sends
                        // them, in whatever form it uses.
                        if(jsonObjMaxWeekStep.has(RESPONSE_MAX_WEEK_STEPS_START) && !(jsonObjMaxWeekStep.get(RESPONSE_MAX_WEEK_STEPS_START) instanceof JsonNull))
                        {
                            String strMaxWeekStepsStart = jsonObjMaxWeekStep.get(RESPONSE_MAX_WEEK_STEPS_START).getAsString();
                            
                            userSportDataStatisticsModel.setMaxWeekStepsStart(strMaxWeekStepsStart);
                        }
                        
                        if(jsonObjMaxWeekStep.has(RESPONSE_MAX_WEEK_STEPS_OVER) && !(jsonObjMaxWeekStep.get(RESPONSE_MAX_WEEK_STEPS_OVER) instanceof JsonNull))
                        {
                            String strMaxWeekStepsOver = jsonObjMaxWeekStep.get(RESPONSE_MAX_WEEK_STEPS_OVER).getAsString();
                            
                            userSportDataStatisticsModel.setMaxWeekStepsOver(strMaxWeekStepsOver);
                        }
                        
                        if(jsonObjMaxWeekStep.has(RESPONSE_MAX_WEEK_STEPS_VALUE) && !(jsonObjMaxWeekStep.get(RESPONSE_MAX_WEEK_STEPS_VALUE) instanceof JsonNull))
                        {
                            int iMaxWeekStepsValues = jsonObjMaxWeekStep.get(RESPONSE_MAX_WEEK_STEPS_VALUE).getAsInt();
                            
                            userSportDataStatisticsModel.setMaxWeekStepsValues(iMaxWeekStepsValues);
                        }
                    }
                    
                    // 某一天最多爬楼数
                    if(jsonObjData.has(RESPONSE_MAX_DAY_FLOOR) && !(jsonObjData.get(RESPONSE_MAX_DAY_FLOOR) instanceof JsonNull))
                    {
                        // getAsJsonObject throws if the floor maximum arrives as anything other
                        // than an object or JSON null, and that aborts the call before anything
                        // below is saved.
                        JsonObject jsonObjMaxDayFloor = jsonObjData.get(RESPONSE_MAX_DAY_FLOOR).getAsJsonObject();
                        
                        if(jsonObjMaxDayFloor.has(RESPONSE_MAX_DAY_FLOOR_DATE) && !(jsonObjMaxDayFloor.get(RESPONSE_MAX_DAY_FLOOR_DATE) instanceof JsonNull))
                        {
                            String strMaxDayFloorDate = jsonObjMaxDayFloor.get(RESPONSE_MAX_DAY_FLOOR_DATE).getAsString();
                            
                            userSportDataStatisticsModel.setMaxDayFloorDate(strMaxDayFloorDate);
                        }
                        
                        if(jsonObjMaxDayFloor.has(RESPONSE_MAX_DAY_FLOOR_VALUE) && !(jsonObjMaxDayFloor.get(RESPONSE_MAX_DAY_FLOOR_VALUE) instanceof JsonNull))
                        {
                            int iMaxDayFloorValues = jsonObjMaxDayFloor.get(RESPONSE_MAX_DAY_FLOOR_VALUE).getAsInt();
                            
                            userSportDataStatisticsModel.setMaxDayFloorValues(iMaxDayFloorValues);
                        }
                    }
                    
                    // 某一周中爬楼数最多
                    if(jsonObjData.has(RESPONSE_MAX_WEEK_FLOOR) && !(jsonObjData.get(RESPONSE_MAX_WEEK_FLOOR) instanceof JsonNull))
                    {
                        JsonObject jsonObjMaxWeekFloor = jsonObjData.get(RESPONSE_MAX_WEEK_FLOOR).getAsJsonObject();
                        
                        if(jsonObjMaxWeekFloor.has(RESPONSE_MAX_WEEK_FLOOR_START) && !(jsonObjMaxWeekFloor.get(RESPONSE_MAX_WEEK_FLOOR_START) instanceof JsonNull))
                        {
                            String strMaxWeekFloorStart = jsonObjMaxWeekFloor.get(RESPONSE_MAX_WEEK_FLOOR_START).getAsString();
                            
                            userSportDataStatisticsModel.setMaxWeekFloorStart(strMaxWeekFloorStart);
                        }
                        
                        if(jsonObjMaxWeekFloor.has(RESPONSE_MAX_WEEK_FLOOR_OVER) && !(jsonObjMaxWeekFloor.get(RESPONSE_MAX_WEEK_FLOOR_OVER) instanceof JsonNull))
                        {
                            String strMaxWeekFloorOver = jsonObjMaxWeekFloor.get(RESPONSE_MAX_WEEK_FLOOR_OVER).getAsString();
                            
                            userSportDataStatisticsModel.setMaxWeekFloorOver(strMaxWeekFloorOver);
                        }
                        
                        if(jsonObjMaxWeekFloor.has(RESPONSE_MAX_WEEK_FLOOR_VALUE) && !(jsonObjMaxWeekFloor.get(RESPONSE_MAX_WEEK_FLOOR_VALUE) instanceof JsonNull))
                        {
                            int iMaxWeekFloorValues = jsonObjMaxWeekFloor.get(RESPONSE_MAX_WEEK_FLOOR_VALUE).getAsInt();
                            
                            userSportDataStatisticsModel.setMaxWeekFloorValues(iMaxWeekFloorValues);
                        }
                    }
                    
                    // 同步到数据库
                    mUserBaseInfoDao.save(userBaseInfoModel);
                    // The records are saved in a fixed order: own base info, friends, personal
                    // info, sync time, and then the statistics record last, so that its update
                    // time is set just before it is written.
                    mUserBaseInfoDao.save(listFriendsBaseInfoModels);
                    mPersonalInfoDao.save(mPersonalInfoModel);
                    mUpdateTimeDao.save(updateTimeModel);
                    
                    String strCurUtcTime = TimeUtils.getCurUtcDateTimeString();
                    // The local refresh time is the current UTC time, not the server's
                    // lastUpdateTime, which went to the update-time record.
                    userSportDataStatisticsModel.setUpdateTime(strCurUtcTime);
                    
                    mUserSportDataStatisticsDao.save(userSportDataStatisticsModel);                    
                }
            }
            // 如果业务状态码表示有错，则返回错误消息
            else
            {
                // On failure, the server's msg text is passed to filterBizCodes together with the
                // code, and the code it returns is what the caller receives.
                String strMsg = jsonObjResponse.get("msg").getAsString();
                
                // 过滤通用错误码
                iBizCode = filterBizCodes(iBizCode, strMsg);
            }
            
            return iBizCode;
        }
        catch (ParseException e)
        {
            throw new BusinessException("本地错误，时间转换异常", e);
        }
    }
    
    /**
     * 
     * Description: 根据用户ID，从数据库获取该用户运动数据统计信息
     */
    public UserSportDataStatisticsModel queryDB(String strUserId)
    {
        // Reads only the local table and returns null when no statistics row exists for this user.
        return mUserSportDataStatisticsDao.get(strUserId);
    }
    
    /**
     * Description: 获取用户最开始记录运动数据的时间
     * @param strUserId
     * @return String
     */
    public String getEarliestRecordTime(String strUserId) throws BusinessException
    {
        try
        {
            // A stored statistics row wins, and whatever start time it holds is returned as is.
            UserSportDataStatisticsModel userSportDataStatisticsModel = mUserSportDataStatisticsDao.get(strUserId);
            // 如果数据库存在则返回服务器的值
            if(userSportDataStatisticsModel != null)
            {
                return userSportDataStatisticsModel.getSportStartTime();
            }
            // 如果数据库中没有记录
            else
            {                
                // 如果与最后登录帐号相同，则从本地记录的值中获取
                if(strUserId.equals(AppPreferencesUtils.getLastLoginUserId(mContext)))
                {
                    // For the logged-in user with no statistics row, the start time kept in
                    // personal info is converted to the user's time zone. A stored value that
                    // cannot be parsed raises a ParseException, which is rewrapped below.
                    return TimeUtils.getUserZoneDateTimeString(mPersonalInfoDao.getSportStartTime());
                }
                // 如果不相同，则使用当前默认时区的时间
                else
                {
                    // For any other user without a row, the current date in the user's time zone
                    // serves as the start.
                    return TimeUtils.getCurUserZoneDateString();
                }
            }
        }
        catch (ParseException e)
        {
            throw new BusinessException("本地错误，时间转换异常", e);
        }        
    }
    
    //处理本地的最大值
    public void syncPersonalInfo(Map<String,List<DaySportDataModel>> mMap,String strUserId) {

         // An empty map does nothing and writes no record. Keys are week-start strings, each
         // mapped to that week's day models, as built by genPersonalInfoProcessData.
         if (mMap.size() != 0) {
             Iterator<String> mInterator = mMap.keySet().iterator();
             // The running maxima start at 0 with empty dates. Because the comparisons below use
             // >=, a later entry with an equal value takes over the date; e.g. two days of 5000
             // steps leave the second day's date.
             int dayMaxStep = 0,dayMaxFloor = 0,weekMaxStep = 0,weekMaxFloor = 0;
             String strdayMaxStepDate="",strdayMaxFloorDate="",strweekMaxStepStartDate="",strweekMaxStepEndDate="",strweekMaxFloorStartDate="",strweekMaxFloorEndDate="";
             while (mInterator.hasNext()) {
                 String mKey = mInterator.next();
                 List<DaySportDataModel> weeklist = mMap.get(mKey);
                 // Each week's totals are the plain sum of its day models, e.g. days of 3000, 4000
                 // and 2500 steps give 9500.
                 int weekStep=0,weekFloor=0;
                 for (int i=0;i<weeklist.size();i++) {
                     DaySportDataModel model=weeklist.get(i);
                     int dayStep = model.getSteps();
                     int dayFloor = model.getFloor();
                     weekStep = weekStep + dayStep;
                     weekFloor = weekFloor + dayFloor;
                     // Day maxima are tracked across all weeks, not per week, so dayMaxStep ends
                     // as the single best day in the whole map.
                     if (dayStep>=dayMaxStep) {
                         dayMaxStep =dayStep;
                         strdayMaxStepDate = model.getStartTime();
                     }
                     if (dayFloor>=dayMaxFloor) {
                         dayMaxFloor= dayFloor;
                         strdayMaxFloorDate = model.getStartTime();
                     }
                 }
                 // A week's end date is the key parsed as yyyy-MM-dd HH:mm:ss, moved 6 days by
                 // modDay and formatted as a date only. If parsing fails, the error is only
                 // printed and the end date keeps its earlier value.
                 if (weekStep>=weekMaxStep) {
                     weekMaxStep=weekStep;
                     strweekMaxStepStartDate=mKey;
                     long mkeyMills= 0L;
                    try {
                        mkeyMills = TimeUtils.parseMillis(mKey,"yyyy-MM-dd HH:mm:ss");
                        // modDay is the same day-stepping helper used for padding below, here
                        // applied with 6 to reach the seventh day counted from the key.
                        long endMills=TimeUtils.modDay(mkeyMills,6);
                        strweekMaxStepEndDate = TimeUtils.format(endMills,"yyyy-MM-dd");
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
            
                 }
                // The floor week follows the same rule as the step week but is tracked on its own,
                // so the best step week and the best floor week can differ.
                if(weekFloor>=weekMaxFloor){
                    weekMaxFloor=weekFloor;
                    strweekMaxFloorStartDate=mKey;
                    long mkeyMills= 0L;
                    try {
                        mkeyMills = TimeUtils.parseMillis(mKey,"yyyy-MM-dd HH:mm:ss");
                        long endMills=TimeUtils.modDay(mkeyMills,6);
                        strweekMaxFloorEndDate = TimeUtils.format(endMills,"yyyy-MM-dd");
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                 
           }
             // The maxima computed above are merged into this user's stored statistics row.
             UserSportDataStatisticsModel mUserSportDataStatisticsModel=queryDB(strUserId);
             if(mUserSportDataStatisticsModel==null){
                 // Without a stored row, every maximum and its dates are taken from the local data
                 // as they are.
                 mUserSportDataStatisticsModel=new UserSportDataStatisticsModel();
                 mUserSportDataStatisticsModel.setMaxDayStepsValues(dayMaxStep);
                 mUserSportDataStatisticsModel.setMaxDayStepsDate(strdayMaxStepDate);
                 mUserSportDataStatisticsModel.setMaxDayFloorValues(dayMaxFloor);
                 mUserSportDataStatisticsModel.setMaxDayFloorDate(strdayMaxFloorDate);
                 mUserSportDataStatisticsModel.setMaxWeekStepsValues(weekMaxStep);
                 mUserSportDataStatisticsModel.setMaxWeekStepsStart(strweekMaxStepStartDate);
                 mUserSportDataStatisticsModel.setMaxWeekStepsOver(strweekMaxStepEndDate);
                 mUserSportDataStatisticsModel.setMaxWeekFloorValues(weekMaxFloor);
                 mUserSportDataStatisticsModel.setMaxWeekFloorStart(strweekMaxFloorStartDate);
                 mUserSportDataStatisticsModel.setMaxWeekFloorOver(strweekMaxFloorEndDate);
             }else{
                 
                 // With a stored row, each maximum is replaced together with its dates only when
                 // the local value is strictly larger; e.g. a stored 12000 and a local 12000 keep
                 // the stored date.
                 if(dayMaxStep>mUserSportDataStatisticsModel.getMaxDayStepsValues()){
                     mUserSportDataStatisticsModel.setMaxDayStepsValues(dayMaxStep);
                     mUserSportDataStatisticsModel.setMaxDayStepsDate(strdayMaxStepDate);
                 }
                 
                 if(dayMaxFloor>mUserSportDataStatisticsModel.getMaxDayFloorValues()){
                     mUserSportDataStatisticsModel.setMaxDayFloorValues(dayMaxFloor);
                     mUserSportDataStatisticsModel.setMaxDayFloorDate(strdayMaxFloorDate);
                 }
                 
                 if(weekMaxStep>mUserSportDataStatisticsModel.getMaxWeekStepsValues()){
                     mUserSportDataStatisticsModel.setMaxWeekStepsValues(weekMaxStep);
                     mUserSportDataStatisticsModel.setMaxWeekStepsStart(strweekMaxStepStartDate);
                     mUserSportDataStatisticsModel.setMaxWeekStepsOver(strweekMaxStepEndDate);
                 }
                 
                 if(weekMaxFloor>mUserSportDataStatisticsModel.getMaxWeekFloorValues()){
                     mUserSportDataStatisticsModel.setMaxWeekFloorValues(weekMaxFloor);
                     mUserSportDataStatisticsModel.setMaxWeekFloorStart(strweekMaxFloorStartDate);
                     mUserSportDataStatisticsModel.setMaxWeekFloorOver(strweekMaxFloorEndDate);
                 }

             }
             // The row is written back whether or not any value changed.
             mUserSportDataStatisticsDao.save(mUserSportDataStatisticsModel);
         
         }

     }

    /**
     * Builds the week map for syncPersonalInfo. It converts the readings, returns null if that
     * yields no models, adds days already stored for this user from the week's first day up to the
     * first reading, and then groups every model under its week's first day. Any exception during
     * that work is printed, and the map built so far is returned.
     */
    public Map<String,List<DaySportDataModel>> genPersonalInfoProcessData(List<PedometerData> dayDataList,PedometerData realData,String strUserId) {
       
        List<DaySportDataModel> mDaySportDataModelList=pedometerDataToDaySportDataModel(dayDataList,realData);
        Map<String,List<DaySportDataModel>> mMap=new HashMap<String,List<DaySportDataModel>>();
        if (mDaySportDataModelList.size()==0) {
            mMap=null;
        }else{
            try {
                // The first converted model decides which week is padded: it is the first daily
                // reading, or the live reading when the list has none.
                String unLoadDayDate=mDaySportDataModelList.get(0).getStartTime();
                // getFirstDayInWeek gives the week-start string that is used both here and as the
                // map key below.
                String firstDate=TimeUtils.getFirstDayInWeek(unLoadDayDate);
                // When the first reading already falls on the week's first day, no stored days are
                // added.
                if (!(firstDate.equals(unLoadDayDate))) {
                    //查询数据库里面的数据
                    long firstDateMills = TimeUtils.parseMillis(firstDate,"yyyy-MM-dd HH:mm:ss");
                    // One day is queried per loop step. With a gap of 2, firstDate shifted by 0
                    // and by 1 day with modDay is looked up through getDayDB, and days with no
                    // stored row are skipped.
                    int gap=TimeUtils.calDays(firstDate, unLoadDayDate);
                    for (int i=0; i < gap; i++) {
                        long queryDateMills=TimeUtils.modDay(firstDateMills,i);
                        String queryDate=TimeUtils.format(queryDateMills,"yyyy-MM-dd kk:mm:ss");
                        DaySportDataModel mDaySportDataModel=mSportDataBiz.getDayDB(strUserId, queryDate);
                        if (mDaySportDataModel!=null) {
                            // Padded days are appended after the live reading, so each week list
                            // keeps this append order rather than date order; the totals and
                            // maxima in syncPersonalInfo do not depend on that order.
                            mDaySportDataModelList.add(mDaySportDataModel);
                                                   
                        }
                        
                    }
                }
                
                for (int i = 0; i < mDaySportDataModelList.size(); i++) {

                    DaySportDataModel model = mDaySportDataModelList.get(i);
                    String strDate = model.getStartTime();
                    // Each model is grouped by the first day of its own week, so readings that
                    // span several weeks produce several map entries.
                    String strFirstDate = TimeUtils.getFirstDayInWeek(strDate);

                    // Models whose start falls in the same week share one list. The cast below
                    // works because every list put into this map is an ArrayList.
                    if (!(mMap.containsKey(strFirstDate))) {
                        ArrayList<DaySportDataModel> weeklist = new ArrayList<DaySportDataModel>();
                        weeklist.add(model);
                        mMap.put(strFirstDate, weeklist);
                    } else {
                        ArrayList<DaySportDataModel> weeklist = (ArrayList<DaySportDataModel>) mMap.get(strFirstDate);
                        weeklist.add(model);
                        mMap.put(strFirstDate, weeklist);
                    }
                }
                
            } catch (Exception e) {
                // Because the exception is only printed, callers can receive a partly grouped map
                // instead of an error.
                e.printStackTrace();
            }
            
        }

        return mMap;
    }

    /**
     * Maps each daily reading to a day model with its start formatted as yyyy-MM-dd kk:mm:ss plus
     * its steps and floors, then appends the live reading last. The result therefore always has at
     * least one entry, and realData must not be null.
     */
    public List<DaySportDataModel> pedometerDataToDaySportDataModel(List<PedometerData> dayDataList, PedometerData realData) {

        List<DaySportDataModel> mDaySportDataModelList = new ArrayList<DaySportDataModel>();
        for (int i = 0; i < dayDataList.size(); i++) {

            PedometerData mDayData = dayDataList.get(i);
            DaySportDataModel mDaySportDataModel = new DaySportDataModel();
            mDaySportDataModel.setStartTime(TimeUtils.format(mDayData.getStart().getTime(),"yyyy-MM-dd kk:mm:ss"));
            mDaySportDataModel.setSteps(mDayData.getStep());
            mDaySportDataModel.setFloor(mDayData.getFloor());
            mDaySportDataModelList.add(mDaySportDataModel);

        }
        // 把实时数据放在最后
        DaySportDataModel mRealSportDataModel = new DaySportDataModel();
        // The live reading uses the same format as the daily ones, so genPersonalInfoProcessData
        // groups it by week like any other day.
        mRealSportDataModel.setStartTime(TimeUtils.format(realData.getStart().getTime(),"yyyy-MM-dd kk:mm:ss"));
        mRealSportDataModel.setSteps(realData.getStep());
        mRealSportDataModel.setFloor(realData.getFloor());

        mDaySportDataModelList.add(mRealSportDataModel);
    
    
        return mDaySportDataModelList;
    }   
}
