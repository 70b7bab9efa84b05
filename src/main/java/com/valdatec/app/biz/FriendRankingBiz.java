/*
 * Fetches a seven-day friend step ranking from the server, stores it locally, and reads it back
 * from the local database with the signed-in user's own step counts adjusted from local per-day
 * records. queryDS posts the request and parses each list entry into a ranking model and a
 * user-info model. It records the server's update time and current server time in the user's
 * UpdateTimeModel, passes the list through modRankingData, then saves all three. queryDB and the
 * methods built on it read stored rows and re-rank them with modRankingInfo. syncFreindRanking
 * reruns the adjustment on stored rows using the saved times and writes them back.
 */
package com.valdatec.app.biz;

import android.content.Context;

import com.valdatec.app.dao.FriendRankingDao;
import com.valdatec.app.dao.UpdateTimeDao;
import com.valdatec.app.dao.UserBaseInfoDao;
import com.valdatec.app.db.model.DaySportDataModel;
import com.valdatec.app.db.model.FriendRankingModel;
import com.valdatec.app.db.model.UpdateTimeModel;
import com.valdatec.app.db.model.UserBaseInfoModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.StringUtils;
import com.valdatec.app.util.TimeUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * <pre>
 *     desc   : 获取计步账户7天好友步数的逻辑
 * </pre>
 */
public class FriendRankingBiz extends BaseBiz {

    /**
     * 查询7天好友步数排行，默认每页1000条记录，则可通过默认页下标和默认页大小，获取所有记录
     */
    public static final int PAGE_INDEX = 1;//默认页下标，下标从1开始
    /**
     * Page 1 with 1000 rows is the fallback for bad paging arguments, and it is the only page
     * queryRankingDB and syncFreindRanking read, so rows past the first 1000 are not seen by them.
     */
    public static final int PAGE_ROWS = 1000;//默认页大小

    //“查询7天好友步数排行”接口，http方法为POST，以表单形式提交；
    //请求字段有：token、timeZone（时区）、pageIndex、pageRows。
    private static final String REQUEST_TIME_ZONE = "timeZone";
    private static final String REQUEST_PAGE_INDEX = "pageIndex";
    private static final String REQUEST_PAGE_ROWS = "pageRows";

    //响应json中，最外层为响应状态码code，数据data，以及消息msg，
    //数据data中有lastUpdateTime、curServerUtcTime和list，list中的每条记录有：
    //ranking（数字）、relative（数字）、uid（字符串）、uname（字符串）、avatar（字符串）、value（数字）、todaySteps（数字）。
    private static final String RESPONSE_RANKING = "ranking";
    private static final String RESPONSE_USER_ID = "uid";
    private static final String RESPONSE_USER_NAME = "uname";
    private static final String RESPONSE_AVATAR = "avatar";
    private static final String RESPONSE_STEPS_VALUE = "value";
    private static final String RESPONSE_TOADY_STEPS_VALUE ="todaySteps" ;//用户今天的步数
    private static final String RESPONSE_RELATION = "relative";
    private static final String RESPONSE_LASTUPDATETIME = "lastUpdateTime";
    private static final String RESPONSE_CURSERVERUTCTIME = "curServerUtcTime";
    private static final String RESPONSE_LIST = "list";

    /**
     * These initializers run after the BaseBiz constructor returns, so they see the mContext it
     * sets; they are never reached when that constructor throws ReLoginException.
     */
    private FriendRankingDao mFriendRankingDao = new FriendRankingDao(mContext);
    private UserBaseInfoDao mUserBaseInfoDao = new UserBaseInfoDao(mContext);
    private UpdateTimeDao mUpdateTimeDao = new UpdateTimeDao(mContext);
    private SportDataBiz mSportDataBiz=new SportDataBiz(mContext);

    public FriendRankingBiz(Context context) throws ReLoginException {
        super(context);
    }

    /**
     * <pre>
     *      获取用户7天好友步数排行榜数据
     * </pre>
     *
     * @param iPageIndex 页下标，下标从1开始
     * @param iPageRows  页大小
     * @return 业务状态码
     * @throws ReLoginException
     * @throws NetworkException
     * @throws NetworkTimeoutException
     * @throws ServerNotResponseException
     * @throws BusinessException
     */
    public int queryDS(int iPageIndex, int iPageRows) throws ReLoginException, NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException {
        //参数检查
        if (iPageIndex <= 0) {
            // Only one argument is corrected per call: (0, 20) becomes (1, 20), and (2, -5)
            // becomes (2, 1000), because iPageRows is examined only when iPageIndex was positive.
            LogUtils.e(mContext, "参数iPageIndex必须为正整数，iPageIndex：" + iPageIndex, null);
            iPageIndex = PAGE_INDEX;//页下标，下标从1开始
        } else if (iPageRows <= 0) {
            LogUtils.e(mContext, "参数iPageRows必须为正整数，iPageRows：" + iPageRows, null);
            iPageRows = PAGE_ROWS;//页大小
        }
        //获取token
        String strToken = getToken();
        //获取时区
        int iTimeZone = TimeUtils.getTimeZone();
        //组装键值对
        List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
        listNameValuePairs.add(new BasicNameValuePair("token", strToken));
        listNameValuePairs.add(new BasicNameValuePair(REQUEST_TIME_ZONE, String.valueOf(iTimeZone)));
        listNameValuePairs.add(new BasicNameValuePair(REQUEST_PAGE_INDEX, String.valueOf(iPageIndex)));
        listNameValuePairs.add(new BasicNameValuePair(REQUEST_PAGE_ROWS, String.valueOf(iPageRows)));

        //发送表单形式的HTTP POST请求
        String strResponse = HttpUtils
                .postFormForString(mContext, "https://ias1.pedometer-cloud.example/v2/pedometer/data/7dayStepRanking.do", listNameValuePairs);

        //解析返回结果
        if (strResponse == null) {
            // A missing body is reported as a business error here, apart from the network
            // exceptions the HTTP helper can throw on its own.
            throw new BusinessException("服务器错误，服务器无返回结果");
        }
        JsonParser jsonParser = new JsonParser();
        // With Gson, malformed text throws JsonSyntaxException, and getAsJsonObject throws
        // IllegalStateException when the top level is not an object; neither is caught here.
        JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
        JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();
        // A missing code and a JSON null code are treated the same, since the method's return
        // value depends on this code.
        if (!jsonObjResponse.has("code") || jsonObjResponse.get("code").isJsonNull()) {
            throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
        }
        int iBizCode = jsonObjResponse.get("code").getAsInt();

        //解析data（非必需）
        String mUserId = null;
        UpdateTimeModel mUpdateTimeModel = null;
        // Only code 0 is parsed for data. Any other code skips all storage and is passed with msg
        // to filterBizCodes, whose result becomes the return value.
        switch (iBizCode) {
            case 0:
                if (jsonObjResponse.has("data") && !jsonObjResponse.get("data").isJsonNull()) {
                    JsonObject jsonObjData = jsonObjResponse.get("data").getAsJsonObject();
                    //数据同步-记录lastUpdateTime和curServerUTCTime
                    mUserId = AppPreferencesUtils.getLastLoginUserId(mContext);
                    mUpdateTimeModel = mUpdateTimeDao.get(mUserId);
                    if (mUpdateTimeModel == null) {
                        mUpdateTimeModel = new UpdateTimeModel();
                        mUpdateTimeModel.setUserId(mUserId);
                    }
                    //LastUpdateTime
                    if (jsonObjData.has(RESPONSE_LASTUPDATETIME) && !jsonObjData.get(RESPONSE_LASTUPDATETIME).isJsonNull()) {
                        String iLastUpdateTime = jsonObjData.get(RESPONSE_LASTUPDATETIME).getAsString();
                        mUpdateTimeModel.setSevenRankingUpdateTime(iLastUpdateTime);
                    }
                    //CurUTCTime
                    if (jsonObjData.has(RESPONSE_CURSERVERUTCTIME) && !jsonObjData.get(RESPONSE_CURSERVERUTCTIME).isJsonNull()) {
                        String iCurServerUTCTime = jsonObjData.get(RESPONSE_CURSERVERUTCTIME).getAsString();
                        mUpdateTimeModel.setSevenRankingCurUTCTime(iCurServerUTCTime);
                    }
                    //list（非必需，用户7天好友步数排行记录）
                    if (jsonObjData.has(RESPONSE_LIST) && !jsonObjData.get(RESPONSE_LIST).isJsonNull()) {
                        JsonArray jsonArrList = jsonObjData.get(RESPONSE_LIST).getAsJsonArray();
                        List<FriendRankingModel> listFriendRankingModels = new ArrayList<>();
                        List<UserBaseInfoModel> listUserBaseInfoModels = new ArrayList<>();
                        // Each record yields one ranking model and one user-info model with the
                        // same uid, in server order; the two lists stay index-aligned.
                        for (JsonElement jsonEmtRecord : jsonArrList) {
                            JsonObject jsonObjRecord = jsonEmtRecord.getAsJsonObject();
                            FriendRankingModel friendRankingModel = new FriendRankingModel();
                            UserBaseInfoModel userBaseInfoModel = new UserBaseInfoModel();
                            //ranking（非必需，排行序号）
                            if (jsonObjRecord.has(RESPONSE_RANKING) && !jsonObjRecord.get(RESPONSE_RANKING).isJsonNull()) {
                                int iRanking = jsonObjRecord.get(RESPONSE_RANKING).getAsInt();
                                friendRankingModel.setRanking(iRanking);
                            }
                            //relative（非必需，用户关系标记位）
                            if (jsonObjRecord.has(RESPONSE_RELATION) && !jsonObjRecord.get(RESPONSE_RELATION).isJsonNull()) {
                                int iRelation = jsonObjRecord.get(RESPONSE_RELATION).getAsInt();
                                friendRankingModel.setRelation(iRelation);
                            }
                            //uid(必需，String，用户id)
                            if (!jsonObjRecord.has(RESPONSE_USER_ID) || jsonObjRecord.get(RESPONSE_USER_ID).isJsonNull()) {
                                throw new BusinessException("服务器与客户端的网络协议不兼容，“请求计步器7天好友步数排行”接口响应的list.uid不能为空");
                            }
                            String strUserId = jsonObjRecord.get(RESPONSE_USER_ID).getAsString();
                            friendRankingModel.setUserId(strUserId);
                            userBaseInfoModel.setUserId(strUserId);
                            //uname(非必需，String，用户昵称)
                            if (jsonObjRecord.has(RESPONSE_USER_NAME) && !jsonObjRecord.get(RESPONSE_USER_NAME).isJsonNull()) {
                                String strUserName = jsonObjRecord.get(RESPONSE_USER_NAME).getAsString();
                                userBaseInfoModel.setUserName(strUserName);
                            }
                            //avatar(非必需，String，用户头像)
                            if (jsonObjRecord.has(RESPONSE_AVATAR) && !jsonObjRecord.get(RESPONSE_AVATAR).isJsonNull()) {
                                String strAvatar = jsonObjRecord.get(RESPONSE_AVATAR).getAsString();
                                userBaseInfoModel.setAvatar(strAvatar);
                            }
                            //value(非必需，Integer，用户7天步数)
                            if (jsonObjRecord.has(RESPONSE_STEPS_VALUE) && !jsonObjRecord.get(RESPONSE_STEPS_VALUE).isJsonNull()) {
                                int iSteps = jsonObjRecord.get(RESPONSE_STEPS_VALUE).getAsInt();
                                friendRankingModel.setSteps(iSteps);
                            }

                            //todaySteps (非必需，Integer，今天的步数)
                            if (jsonObjRecord.has(RESPONSE_TOADY_STEPS_VALUE) && !jsonObjRecord.get(RESPONSE_TOADY_STEPS_VALUE).isJsonNull()) {
                                int iTodaySteps = jsonObjRecord.get(RESPONSE_TOADY_STEPS_VALUE).getAsInt();
                                friendRankingModel.setTodaySteps(iTodaySteps);
                            }
                            listFriendRankingModels.add(friendRankingModel);
                            listUserBaseInfoModels.add(userBaseInfoModel);
                        }
                        //根据lastUpdateTime和curServerUTCTime对server的step进行修复
                        listFriendRankingModels=modRankingData(mUpdateTimeModel.getSevenRankingUpdateTime(),
                                mUpdateTimeModel.getPedUploadTime(),
                                mUpdateTimeModel.getSevenRankingCurUTCTime(),listFriendRankingModels);
                        //保存好友资料和七天排行记录，或更新记录
                        mUpdateTimeDao.save(mUpdateTimeModel);
                        mFriendRankingDao.cover(listFriendRankingModels);
                        mUserBaseInfoDao.save(listUserBaseInfoModels);
                        //记录最后一次向server请求排行榜的时间点
                        AppPreferencesUtils.putString(mContext, "friend_ranking_last_request_time", TimeUtils.getCurUtcDateTimeString());
                    }
                }
                break;
            default:
                // msg is read without checking that it is present.
                String strMsg = jsonObjResponse.get("msg").getAsString();
                iBizCode = filterBizCodes(iBizCode, strMsg);
                break;
        }
        // Returns 0 on success, otherwise the code produced by filterBizCodes.
        return iBizCode;
    }


    /**
     * <pre>
     *      从数据库获取排行榜用户的基础资料
     * </pre>
     *
     * @param listFriendRankingModels 排行榜记录列表
     * @return map<users>
     */
    public Map<String, UserBaseInfoModel> queryUserInfoDB(List<FriendRankingModel> listFriendRankingModels) {
        Map<String, UserBaseInfoModel> map;
        // A null list is logged and answered with an empty map instead of reaching the DAO.
        if (listFriendRankingModels == null) {
            LogUtils.e(mContext, "参数listFriendRankingModels不能为空", null);
            map = new HashMap<>();
        } else {
            // User ids are collected in list order, duplicates kept, and the lookup is delegated
            // to a single DAO query.
            List<String> listUserIds = new ArrayList<>();
            for (FriendRankingModel friendRankingModel : listFriendRankingModels) {
                String strUserId = friendRankingModel.getUserId();
                listUserIds.add(strUserId);
            }
            map = mUserBaseInfoDao.query(listUserIds);
        }
        return map;
    }

    /**
     * <pre>
     *      从数据库查询用户7天好友步数排行
     * </pre>
     *
     * @param iPageIndex 页下标，下标从1开始
     * @param iPageRows  页大小
     * @return list
     */
    public List<FriendRankingModel> queryDB(int iPageIndex, int iPageRows) {
        //参数检查
        if (iPageIndex <= 0) {
            LogUtils.e(mContext, "参数iPageIndex必须为正整数，iPageIndex：" + iPageIndex, null);
            iPageIndex = PAGE_INDEX;//页下标，下标从1开始
        } else if (iPageRows <= 0) {
            LogUtils.e(mContext, "参数iPageRows必须为正整数，iPageRows：" + iPageRows, null);
            iPageRows = PAGE_ROWS;//页大小
        }
        //查询用户好友7天好友步数排行榜
        List<FriendRankingModel> listRankingModels = mFriendRankingDao.query(iPageIndex, iPageRows);
        // modRankingInfo throws IllegalStateException unless the rows are ordered by steps from
        // high to low, so the DAO query must return them in that order.
        modRankingInfo(listRankingModels);//修复排行榜，使得排行有先后顺序，而不同用户步数相同时排行方法一致
        return listRankingModels;
    }

    /**
     * <pre>
     * 查询当前用户的排行 返回的是第几页
     * </pre>
     */
    public int querySelfRankingIndexDB() {
        String strUserId = AppPreferencesUtils.getLastLoginUserId(mContext);
        // The page number is computed by the DAO from the stored rows for the last-login user.
        return mFriendRankingDao.queryRankingIndex(strUserId);
    }

    /**
     * <pre>
     * 查询当前用户的排行 返回的是第几名
     * </pre>
     */
    public int querySelfRankingDB() {
        String strUserId = AppPreferencesUtils.getLastLoginUserId(mContext);
        return queryRankingDB(strUserId);
    }

    /**
     * <pre>
     * 根据用户编号查询对应的排名
     * </pre>
     */
    public int queryRankingDB(String strUserId) {
        // Reads only page 1 with 1000 rows, so the ranks are already tie-adjusted by queryDB.
        List<FriendRankingModel> listRankingModels = queryDB(PAGE_INDEX, PAGE_ROWS);//查询用户好友7天好友步数排行榜
        // Stays 0 when strUserId is not among those rows; strUserId must be non-null because
        // equals is called on it.
        int iRanking = 0;
        for (FriendRankingModel model : listRankingModels) {
            if (strUserId.equals(model.getUserId())) {
                iRanking = model.getRanking();
                break;
            }
        }
        return iRanking;
    }

    /**
     * <pre>
     *      修复步数相同的用户的排序情况
     * </pre>
     */
    private static void modRankingInfo(List<FriendRankingModel> listModels) {
        // Starting from Integer.MAX_VALUE lets the first row pass the order check. Equal non-zero
        // steps share the earlier rank, and the next distinct value takes its position number.
        // Example: steps 900, 900, 500, 0, 0 get ranks 1, 1, 3, 4, 5, because rows with 0 steps
        // never share a rank.
        int iPrevValue = Integer.MAX_VALUE;
        int iPrevRanking = 1;
        int iRanking = 1;
        for (FriendRankingModel model : listModels) {
            int iValue = model.getSteps();
            // A row with more steps than the row before means the list is not in descending order,
            // and the method stops with an exception; rows before it have already been renumbered.
            if (iValue > iPrevValue) {
                throw new IllegalStateException("排名次序未按步数数值倒序排列");
            } else if (iValue == iPrevValue && iValue != 0) {
                model.setRanking(iPrevRanking);//如果新权重值与旧权重值相同，则标记为同排名
            } else {
                model.setRanking(iRanking);//新名次从1开始
            }
            iPrevValue = iValue;
            iPrevRanking = model.getRanking();
            iRanking++;
        }
    }

    /**
     * 根据UpdateTime记录时间对排行榜数据进行修正，处理server的step延迟的问题
     *
     * @param lastUpdateTime       服务器排行榜的最后更新时间
     * @param lastUploadTime       本地计步数据的最后上传时间
     * @param serverLastCurUTCTime 服务器返回的当前UTC时间
     * @param listModels           排行榜记录
     * @return 重新排序并编号后的排行榜记录
     */
    public List<FriendRankingModel> modRankingData(String lastUpdateTime,String lastUploadTime, String serverLastCurUTCTime, List<FriendRankingModel> listModels) {
        String strUserId = AppPreferencesUtils.getLastLoginUserId(mContext);
        // Stays false when either time is null, so a missing time falls into the branch for server
        // data that is not later.
        Boolean isServerDataLater = false;
        String strToday = TimeUtils.getCurUserZoneDateTimeStringRemainMills();
        try {
            if (lastUpdateTime != null&&lastUploadTime!=null) {
                // Both times are compared with the pattern yyyy-MM-dd HH:mm:ss; TimeUtils decides
                // how a parse failure is reported, and anything thrown lands in the catch below.
                isServerDataLater=TimeUtils.isLater(lastUpdateTime, lastUploadTime,"yyyy-MM-dd HH:mm:ss");
            }

            Boolean isToday = false;
            if (serverLastCurUTCTime == null) {
               isToday=false;
            } else {
                isToday = TimeUtils.isToday(serverLastCurUTCTime);
            }

            // The cases are as follows. When the server's current time is not today, every other
            // user's today count is cleared and the signed-in user's totals are rebuilt from local
            // days, whether or not the server data is later. When it is today and the server data
            // is not later, only the signed-in user's today count is swapped for the local one.
            // When it is today and the server data is later, nothing changes before sorting.
            if (!isServerDataLater) {//服务器的更新时间不晚于本地的上传时间
                if (!isToday) {//服务器的上一次数据更新不在今天
                    // When the server's current day is not today, the server's today counts belong
                    // to an earlier day, so every other user's count is set to 0.
                    for (FriendRankingModel model : listModels) {
                        if (!strUserId.equals(model.getUserId())) {
                            model.setTodaySteps(0);
                            continue;
                        }
                        int index = listModels.indexOf(model);//寻找到当前登录的用户的数据

                        int totalStep = 0;
                        int todayStep = 0;
                        //根据本地的七天统计数据，重新累加计数
                        long todayMills = TimeUtils.parseMillis(strToday, "yyyy-MM-dd HH:mm:ss");
                        // Counts back over i = 0..6 days from today, with i = 0 being today, and
                        // skips days without a local record. Example: today 3000, yesterday
                        // missing, two days ago 5000 gives a total of 8000 and a today count of
                        // 3000.
                        for (int i = 0; i < 7; i++) {
                            String queryDay = TimeUtils.format(TimeUtils.modDay(todayMills, -i), "yyyy-MM-dd kk:mm:ss");
                            DaySportDataModel daymodel = mSportDataBiz.getDayDB(strUserId, queryDay);
                            if (daymodel == null)//本地不存在该日期计步记录，直接跳过计算。
                                continue;
                            if (i == 0)
                                todayStep = daymodel.getSteps();
                            totalStep += daymodel.getSteps();
                        }
                        model.setSteps(totalStep);
                        model.setTodaySteps(todayStep);
                    }
                } else {
                    //用本地今天的步数替换服务器记录中今天的步数
                    for (FriendRankingModel model : listModels) {
                        if (strUserId.equals(model.getUserId())) {
                            int index = listModels.indexOf(model);//寻找到当前登录的用户的数据
                            int totalStep = model.getSteps();
                            int todayStep = model.getTodaySteps();
                            // When there is no local record for today, the server's figures for
                            // this user are kept unchanged.
                            DaySportDataModel daymodel = mSportDataBiz.getDayDB(strUserId, strToday);
                            if (daymodel != null) {
                                int localDayStep = daymodel.getSteps();
                                // The server's today count is replaced by the local one. Example:
                                // server total 40000, server today 2000, local today 3500 gives a
                                // new total of 41500.
                                model.setSteps(totalStep - todayStep + localDayStep);
                                model.setTodaySteps(localDayStep);
                            }
                        }
                    }
                }


            } else {//服务器的更新时间晚于本地的上传时间


                if (!isToday) {//服务器的上一次数据更新不在今天
                    for (FriendRankingModel model : listModels) {
                        if (!strUserId.equals(model.getUserId())) {
                            model.setTodaySteps(0);
                            continue;
                        }
                        int index = listModels.indexOf(model);//寻找到当前登录的用户的数据

                        int totalStep = 0;
                        int todayStep = 0;
                        //根据本地的七天统计数据，重新累加计数
                        long todayMills = TimeUtils.parseMillis(strToday, "yyyy-MM-dd HH:mm:ss");
                        for (int i = 0; i < 7; i++) {
                            String queryDay = TimeUtils.format(TimeUtils.modDay(todayMills, -i), "yyyy-MM-dd kk:mm:ss");
                            DaySportDataModel daymodel = mSportDataBiz.getDayDB(strUserId, queryDay);
                            if (daymodel == null)//本地不存在该日期计步记录，直接跳过计算。
                                continue;

                            if (i == 0)
                                todayStep = daymodel.getSteps();
                            totalStep += daymodel.getSteps();
                        }
                        model.setSteps(totalStep);
                        model.setTodaySteps(todayStep);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        //对七天排行数据重新按步数从高到低排序
        Collections.sort(listModels, new Comparator<FriendRankingModel>() {
            @Override
            public int compare(FriendRankingModel lhs, FriendRankingModel rhs) {
                int value = 0;
                if (lhs.getSteps() < rhs.getSteps()) {
                    value = 1;
                } else if (lhs.getSteps() == rhs.getSteps()) {
                    value = 0;
                } else {
                    value = -1;
                }
                return value;
            }
        });

        /**
         * 重新对排行榜数据进行编号
         */
        for (int j = 0; j < listModels.size(); j++) {
            listModels.get(j).setRanking(j + 1);
        }
        return listModels;
    }

    /**
     * 对计步的实时数据进行修复
     * @param strUserId --当前登录的用户Id
     */
    public void syncFreindRanking(String strUserId){

        //找出Update更新的记录
        UpdateTimeModel mUpdateTimeModel = mUpdateTimeDao.get(strUserId);
        String lastUpdateTime = mUpdateTimeModel.getSevenRankingUpdateTime();
        String lastPedUploadTime=mUpdateTimeModel.getPedUploadTime();
        String serverCurUTCTime = mUpdateTimeModel.getSevenRankingCurUTCTime();
        //从本地数据库中取出前1000条排行榜数据
        List<FriendRankingModel> listModels=queryDB(1,1000);

        listModels=modRankingData(lastUpdateTime,lastPedUploadTime,serverCurUTCTime,listModels);
        // modRankingData leaves the list sorted by steps from high to low, which satisfies
        // modRankingInfo's order check; it replaces the 1..n numbering with shared ranks so that
        // stored rows match what queryDB returns.
        modRankingInfo(listModels);
        // The adjusted and re-ranked rows are written back through cover, the same call queryDS
        // uses for fresh server data.
        mFriendRankingDao.cover(listModels);

    }
    /**
     * 如果userId为当前用户的好友，返回true，否则返回false
     *
     * @param userId userId
     * @return 是否为好友
     */
    public boolean queryUserIdIsFriend(String userId) throws com.valdatec.app.exception.BusinessException {
        boolean isFriend = false;
        // An id that StringUtils.isNull rejects raises a BusinessException; any other id is
        // answered by the ranking DAO's friend lookup.
        if (StringUtils.isNull(userId)) {
            throw new BusinessException("本地错误,参数userId不能为空");
        } else {
            isFriend= mFriendRankingDao.queryFriend(userId);
        }
        return isFriend;
    }
}
