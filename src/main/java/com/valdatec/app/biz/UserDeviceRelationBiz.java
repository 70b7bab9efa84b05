/*
 * Keeps the link between the logged-in account and its step-counting device in step with a remote
 * service, and asks the service who owns devices found by a scan. Each network method gets a token
 * from the base class and posts form fields over HTTP. It then reads a JSON reply whose integer
 * "code" is 0 on success, and sends any other code with its "msg" through filterBizCodes. On
 * success, the two device-binding paths write a relation row and a device-info row through the two
 * DAOs, which share the same Context. The scan path builds a comma list of ids, asks the private
 * binding query, then copies owner names back into the caller's ScanResult objects.
 */
package com.valdatec.app.biz;

import android.content.Context;
import android.text.TextUtils;

import com.valdatec.app.biz.support.PedometerBindingInfo;
import com.valdatec.app.dao.PedometerInfoDao;
import com.valdatec.app.dao.UserDeviceRelationDao;
import com.valdatec.app.db.model.PedometerInfoModel;
import com.valdatec.app.db.model.UserDeviceRelationModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.ui.support.ScanResult;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.StringUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 采集设备与账户之间的关系Biz
 */
public class UserDeviceRelationBiz extends BaseBiz {
    /**
     * Request form keys: "dids" carries the comma-joined id list, "did" a single device id, and
     * "put" the update time of the locally stored relation.
     */
    private static final String REQUEST_PEDOMETER_IDS = "dids";
    private static final String REQUEST_PEDOMETER_ID = "did";
    private static final String REQUEST_PEDOMETER_UPDATE_TIME = "put";

    /**
     * Response JSON keys; RESPONSE_PEDOMETER_ID and RESPONSE_DEVICE_ID both read the same "did"
     * field, so either name reaches the same value.
     */
    private static final String RESPONSE_USER_ID = "uid";
    private static final String RESPONSE_USER_NAME = "uname";
    private static final String RESPONSE_PEDOMETER_ID = "did";
    private static final String RESPONSE_PEDOMETER_INFO = "pInfo";
    private static final String RESPONSE_BINDING_TIME = "bindTime";
    private static final String RESPONSE_DEVICE_ID = "did";
    private static final String RESPONSE_DEVICE_TYPE = "type";
    private static final String RESPONSE_DEVICE_FIRMWARE_VERSION = "firmwareVersion";
    private static final String RESPONSE_DEVICE_BOOTLOADER_VERSION = "bootloadVersion";
    private static final String RESPONSE_DEVICE_POWER = "power";
    

    /**
     * Both DAOs are built once in the constructor and used by every method that reads or writes
     * local rows.
     */
    private UserDeviceRelationDao mUserDeviceRelationDao;
    private PedometerInfoDao mPedometerInfoDao;

    /**
     * super runs first so that mContext is set before the DAOs are built from it; the declared
     * ReLoginException comes from the base constructor.
     */
    public UserDeviceRelationBiz(Context pContext) throws ReLoginException {
        super(pContext);
        mUserDeviceRelationDao = new UserDeviceRelationDao(mContext);
        mPedometerInfoDao = new PedometerInfoDao(mContext);
    }

    /**
     * Refreshes the current user's device relation from the server and returns 0 on success or the
     * filtered error code; it may save, delete or leave the local rows unchanged depending on the
     * reply.
     */
    public int queryAllRelationDS() throws ReLoginException, NetworkException,
    		NetworkTimeoutException, ServerNotResponseException, BusinessException {

    	// 校验并获取当前登录的token
    	String strToken = getToken();
    	
    	// 获取上一次登录的用户ID
    	String strUserId = AppPreferencesUtils.getLastLoginUserId(mContext);
    	
    	// 从本地获取上一次登录用户与所拥有计步器的关系
    	UserDeviceRelationModel userPedometerRelationModel = mUserDeviceRelationDao.getUserPedometerRelation(strUserId);
        
        // 组装请求参数
        List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
        // The token comes from getToken, which can throw ReLoginException before any request is
        // sent.
        listNameValuePairs.add(new BasicNameValuePair("token", strToken));
        
        // When a local relation exists, its update time is sent under "put"; for a user with no
        // local row the key is left out and an empty model is created so later setters have an
        // object to fill.
        if(userPedometerRelationModel != null) {
        	listNameValuePairs.add(new BasicNameValuePair(REQUEST_PEDOMETER_UPDATE_TIME, userPedometerRelationModel.getUpdateTime()));
        } else {
        	// 如果本本地没有该用户与所拥有计步器的关系时，则创建个空的
        	userPedometerRelationModel = new UserDeviceRelationModel();
        	
        }

        // 向服务器提交请求，并接收响应结果，内容为JSON
        String strResponse = HttpUtils.postFormForString(mContext, "https://ias1.pedometer-service.example/v2/user/getUserDev.do", listNameValuePairs);

        // 判断服务器是否有返回
        if (strResponse == null) {
            // A null body from postFormForString is turned into BusinessException, so callers
            // never see a null reply.
            throw new BusinessException("服务器错误，服务器无返回结果");
        }

        // 把收到的数据转换为JSON
        JsonParser jsonParser = new JsonParser();
        // getAsJsonObject throws Gson's IllegalStateException when the body is valid JSON but not
        // an object, for example a bare array.
        JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
        JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();

        // 获取响应代码
        if (!jsonObjResponse.has("code")
                || jsonObjResponse.get("code").isJsonNull()) {
            // A missing or JSON-null "code" is treated as a protocol mismatch rather than a
            // failure code.
            throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
        }


        // getAsInt also accepts a numeric string such as "0", which Gson parses to the int 0.
        int iBizCode = jsonObjResponse.get("code").getAsInt();

        // 根据服务器返回的代码来判断业务逻辑，0表示成功
        switch (iBizCode) {
            // On success with no "data" node, nothing local changes and 0 is returned.
            case 0:

                // A present "data" object selects between three cases: "pInfo" holds an object, so
                // save; "pInfo" is present but JSON null, so do nothing; "pInfo" is absent, so
                // delete the local relation.
                if (jsonObjResponse.has("data")
                        && !jsonObjResponse.get("data").isJsonNull()) {
                    
                	// 获取data节点
                	JsonObject jsonObjData = jsonObjResponse.get("data").getAsJsonObject();
                	
                	// 获取pInfo节点
                	if(jsonObjData.has(RESPONSE_PEDOMETER_INFO)) {
                		
                		// Only this branch sets the user id on the relation and writes both
                		// models, the relation first and then the device info.
                		if(!jsonObjData.get(RESPONSE_PEDOMETER_INFO).isJsonNull()) {
                			JsonObject jsonObjPedometer = jsonObjData.get(RESPONSE_PEDOMETER_INFO).getAsJsonObject();

                			// 创建采集设备信息的Model
                			PedometerInfoModel pedometerInfoModel = new PedometerInfoModel();

                			// 设置用户ID
                			userPedometerRelationModel.setUserId(strUserId);

                			// 获取pedometerId
                			if(jsonObjPedometer.has(RESPONSE_DEVICE_ID)
                    				&& !jsonObjPedometer.get(RESPONSE_DEVICE_ID).isJsonNull()) {
                				int iPedometerId = jsonObjPedometer.get(RESPONSE_DEVICE_ID).getAsInt();

                				// The device id must be set before the type check below, because
                				// subtype 2 derives its value from getDeviceId; if "did" is
                				// absent, the id already in the local row is used.
                				userPedometerRelationModel.setDeviceId(iPedometerId);
                			}

                			// 获取bindingTime
                			if(jsonObjPedometer.has(RESPONSE_BINDING_TIME)
                    				&& !jsonObjPedometer.get(RESPONSE_BINDING_TIME).isJsonNull()) {
                				String strUpdateTime = jsonObjPedometer.get(RESPONSE_BINDING_TIME).getAsString();

                				// The same binding time is copied to both models, so the relation
                				// and the device info carry one shared update time.
                				userPedometerRelationModel.setUpdateTime(strUpdateTime);
                				pedometerInfoModel.setUpdateTime(strUpdateTime);
                			}
                			// 获取计步器的类型
                			if (jsonObjPedometer.has(RESPONSE_DEVICE_TYPE) && !jsonObjPedometer.get(RESPONSE_DEVICE_TYPE).isJsonNull()) {
                				// 设置持有设备的类型
                				userPedometerRelationModel.setDeviceType(1);

                				// 设置计步器的子类型
                				int iDeviceType = jsonObjPedometer.get(RESPONSE_DEVICE_TYPE).getAsInt();
                				// Any present "type" marks the relation as device type 1; type 2
                				// takes its subtype from PedometerInfoBiz.getType(deviceId), type
                				// 3 fixes it at 5, and other values such as 4 leave the earlier
                				// subtype in place.
                				if (iDeviceType == 2){
                					userPedometerRelationModel.setDeviceSubType(PedometerInfoBiz.getType(userPedometerRelationModel.getDeviceId()));
                				}else if (iDeviceType == 3){
                					userPedometerRelationModel.setDeviceSubType(5);
                				}
                			}

                			// 获取计步器的固件信息
                			if(jsonObjPedometer.has(RESPONSE_DEVICE_FIRMWARE_VERSION)
                    				&& !jsonObjPedometer.get(RESPONSE_DEVICE_FIRMWARE_VERSION).isJsonNull()) {
                				// Firmware, bootloader and power are each optional; a missing or
                				// null field leaves that property of the new PedometerInfoModel at
                				// its default.
                				int iFirmwareVersion = jsonObjPedometer.get(RESPONSE_DEVICE_FIRMWARE_VERSION).getAsInt();

                				pedometerInfoModel.setFirmwareVersion(iFirmwareVersion);
                			}

                			// 获取计步器的bootLoader信息
                			if(jsonObjPedometer.has(RESPONSE_DEVICE_BOOTLOADER_VERSION)
                    				&& !jsonObjPedometer.get(RESPONSE_DEVICE_BOOTLOADER_VERSION).isJsonNull()) {
                				int iBootloaderVersion = jsonObjPedometer.get(RESPONSE_DEVICE_BOOTLOADER_VERSION).getAsInt();

                				pedometerInfoModel.setBootloaderVersion(iBootloaderVersion);
                			}

                			// 获取计步器的电量信息
                			if(jsonObjPedometer.has(RESPONSE_DEVICE_POWER)
                    				&& !jsonObjPedometer.get(RESPONSE_DEVICE_POWER).isJsonNull()) {
                				int iPower = jsonObjPedometer.get(RESPONSE_DEVICE_POWER).getAsInt();

                				pedometerInfoModel.setPower(iPower);
                			}

                			// 保存用户与计步器的关系
                			mUserDeviceRelationDao.saveUserPedometerRelation(userPedometerRelationModel);

                			// 保存采集设备信息
                			mPedometerInfoDao.save(pedometerInfoModel);
                		}
                	}else {
                		// 服务器没有返回pInfo节点，说明原有关系被解除了
                		if(userPedometerRelationModel != null) {
                    		// A "data" object without "pInfo" removes the stored relation for this
                    		// user id.
                    		mUserDeviceRelationDao.deleteUserPedometerRelation(strUserId);
                    	}
                	}
                }

                break;
            // Non-zero codes read "msg" and let filterBizCodes decide the returned code; no local
            // rows are touched.
            default:
                // 获取错误信息
                String strMsg = jsonObjResponse.get("msg").getAsString();

                // 处理错误代码
                iBizCode = filterBizCodes(iBizCode, strMsg);

                break;
        }

        // The result is 0 for success, or whatever filterBizCodes returned for the server code.
        return iBizCode;
    }
    
    /**
     * 查询当前扫描到的采集设备的绑定情况,
     * 并把查询到的绑定用户名合并到参数中对应的扫描结果里
     * 
     * @param listScanResults 扫描到的采集设备的扫描结果
     * @return 业务状态码
     * @throws BusinessException 出现业务逻辑错误时的异常
     * @throws NetworkException 网络异常
     * @throws NetworkTimeoutException 网络超时异常
     * @throws ReLoginException 需要重新登录时抛出此异常
     * @throws ServerNotResponseException 服务器无响应时的异常
     */
    public int queryScanedUserPedometerRelationDS(List<ScanResult> listScanResults) throws ReLoginException, NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException {

    	// Starts at 0, so an empty or null scan list reports success without any network call.
    	int iBizCode = 0;
    	
    	// 创建存放计步器（即“did”组）的字符串，并且以","划分各个“did”
    	StringBuffer sbPedometerIds;
    	
    	// 扫描到的设备号
    	int iPedometerId;
    	
    	// 采集设备的绑定信息
		ArrayList<PedometerBindingInfo> listBindingInfos;
		
    	// 参数校验：扫描结果
    	if(listScanResults == null || listScanResults.size() == 0) {
    		// Returning early also keeps the private query from receiving an empty id string,
    		// which it rejects.
    		return iBizCode;
    	}
    	// 创建一个字符串对计步器进行首次拼接
    	sbPedometerIds = new StringBuffer();

    	// 遍历所有的扫描结果以获取计步器Id（即“did”组）
    	for(ScanResult scanResult : listScanResults) {
    		
    		// 设置当前设备的ID
    		iPedometerId = scanResult.getPedometerId();
    		
    		// 拼接成一个字符串
    		sbPedometerIds.append(iPedometerId).append(",");
    		
    	}
    	
		// 创建采集设备绑定信息的集合
		listBindingInfos = new ArrayList<PedometerBindingInfo>();
		
    	// 向服务器获取该计步器组的绑定信息
    	iBizCode = queryPedometerBindingInfoDS(sbPedometerIds.toString(), listBindingInfos);
    	
    	// 合并获取到的绑定信息
    	if(listBindingInfos != null) {

        	// 遍历所有的计步器ID,获取绑定信息
        	for(ScanResult scanResult : listScanResults) {

        		// 遍历所有的绑定信息
        		for(PedometerBindingInfo bindingInfo : listBindingInfos) {
        			
        			// 判断两个ID是否相等，将绑定信息合并到扫描结果之中
        			if(scanResult.getPedometerId() == bindingInfo.getPedometerId()){
        				// Every scan result is compared with every binding record; for scans of
        				// ids 12 and 34 the list sent is "12,34,", and a record with did 34 sets
        				// the user name only on the second scan result. A scan with no match keeps
        				// its existing name, and when two records share an id the later one wins.
        				scanResult.setUserName(bindingInfo.getUserName());
        			}
        		}
        	}
    	}
    	
    	// The merge runs even when the code is not 0; in that case the binding list is empty and
    	// no names change.
    	return iBizCode;
    }

	/**
	 * 绑定用户与计步器
	 * @param strUserId 需要绑定到用户（非空）
	 * @param iPedometerId 需要绑定到采集设备（必须大于0）
	 * @return 业务状态码
	 * @throws BusinessException 出现业务逻辑错误时的异常
	 * @throws NetworkException 网络异常
	 * @throws NetworkTimeoutException 网络超时异常
	 * @throws ReLoginException 需要重新登录时抛出此异常
	 * @throws ServerNotResponseException 服务器无响应时的异常
	 */
	public int bindUserPedometerDS(String strUserId, int iPedometerId) throws ReLoginException, NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException {
        
		// 参数校验：要绑定的用户ID
    	if(StringUtils.isNull(strUserId)) {
    		// Both checks run before getToken, so invalid arguments fail without touching the
    		// token or the network.
    		throw new BusinessException("本地错误，参数strUserId不能为空");
    	}
    	
    	// 参数校验：要绑定的计步器号
    	if(iPedometerId <= 0) {
    		throw new BusinessException("本地错误，参数iPedometerId必须为正整数，iPedometerId：" + iPedometerId);
    	}
    	
    	// 校验并获取当前登录的Token
    	String strToken = getToken();
    	
    	// 组装请求参数
        List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
        listNameValuePairs.add(new BasicNameValuePair("token", strToken));
        // The user id goes out as "fid" and the device id as "did".
        listNameValuePairs.add(new BasicNameValuePair("fid", strUserId));
        listNameValuePairs.add(new BasicNameValuePair(REQUEST_PEDOMETER_ID, String.valueOf(iPedometerId)));
        
        // 执行绑定
        String strResponse = HttpUtils.postFormForString(mContext, "https://ias1.pedometer-service.example/v2/pedometer/bind.do", listNameValuePairs);

        // 判断服务器是否有返回
        if(strResponse == null)
        {
            // The reply is handled the same way as in queryAllRelationDS: null, a non-object body,
            // or a missing code each stop before any local write.
            throw new BusinessException("服务器错误，服务器无返回结果");
        }

        // 把收到的数据转换为JSON
        JsonParser jsonParser = new JsonParser();
        JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
        JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();

        // 获取响应代码
        if(!jsonObjResponse.has("code") || jsonObjResponse.get("code").isJsonNull())
        {
            throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
        }

        int iBizCode = jsonObjResponse.get("code").getAsInt();

        // 根据服务器返回的代码来判断业务逻辑，0表示成功
        switch(iBizCode)
        {
            // Local rows are written only when the code is 0 and "data" is a non-null object; a
            // success without "data" returns 0 and saves nothing.
            case 0:

                // 判断是否有data节点返回
                if(jsonObjResponse.has("data") && !jsonObjResponse.get("data").isJsonNull())
                {
                	// 获取data节点
                	JsonObject jsonObjData = jsonObjResponse.get("data").getAsJsonObject();
                	
                	// 根据用户Id从本地获取与本地账户的关系
                	UserDeviceRelationModel userPedometerRelationModel = mUserDeviceRelationDao.getUserPedometerRelation(strUserId);
                	
                	// 如果本本地没有该用户与所拥有计步器的关系时，则创建个空的
                	if(userPedometerRelationModel == null) {
                		// An existing relation for this user is reused and updated in place; only
                		// a new model needs its user id set here.
                		userPedometerRelationModel = new UserDeviceRelationModel();
                		
                		// 设置用户ID
                		userPedometerRelationModel.setUserId(strUserId);
                	}
                	
                	
                	// 创建采集设备信息的Model
                	PedometerInfoModel pedometerInfoModel = new PedometerInfoModel();
                	
                	
        			// 获取pedometerId
        			if(jsonObjData.has(RESPONSE_PEDOMETER_ID)
            				&& !jsonObjData.get(RESPONSE_PEDOMETER_ID).isJsonNull()) {
        				int iPedometerId1 = jsonObjData.get(RESPONSE_PEDOMETER_ID).getAsInt();

        				// The id from the reply replaces the stored one, and it is set before the
        				// type mapping so subtype 2 is computed from this id.
        				userPedometerRelationModel.setDeviceId(iPedometerId1);
        			}
        			
        			// 获取bindingTime
        			if(jsonObjData.has(RESPONSE_BINDING_TIME)
            				&& !jsonObjData.get(RESPONSE_BINDING_TIME).isJsonNull()) {
        				String strUpdateTime = jsonObjData.get(RESPONSE_BINDING_TIME).getAsString();

        				userPedometerRelationModel.setUpdateTime(strUpdateTime);
        				// The binding time is shared by the relation and the device info, as in
        				// the refresh path.
        				pedometerInfoModel.setUpdateTime(strUpdateTime);
        			}

        			// 获取计步器的类型
        			if (jsonObjData.has(RESPONSE_DEVICE_TYPE) && !jsonObjData.get(RESPONSE_DEVICE_TYPE).isJsonNull()) {
        				// 设置持有设备的类型
        				userPedometerRelationModel.setDeviceType(1);

        				// 设置计步器的子类型
        				int iDeviceType = jsonObjData.get(RESPONSE_DEVICE_TYPE).getAsInt();
        				if (iDeviceType == 2){
        					// The type mapping matches queryAllRelationDS: 2 derives the subtype
        					// from the device id, 3 gives 5, and any present type sets device type
        					// 1.
        					userPedometerRelationModel.setDeviceSubType(PedometerInfoBiz.getType(userPedometerRelationModel.getDeviceId()));
        				}else if (iDeviceType == 3){
        					userPedometerRelationModel.setDeviceSubType(5);
        				}
        			}

        			// 获取计步器的固件信息
        			if(jsonObjData.has(RESPONSE_DEVICE_FIRMWARE_VERSION)
            				&& !jsonObjData.get(RESPONSE_DEVICE_FIRMWARE_VERSION).isJsonNull()) {
        				int iFirmwareVersion = jsonObjData.get(RESPONSE_DEVICE_FIRMWARE_VERSION).getAsInt();

        				pedometerInfoModel.setFirmwareVersion(iFirmwareVersion);
        			}
        			
        			// 获取计步器的bootLoader信息
        			if(jsonObjData.has(RESPONSE_DEVICE_BOOTLOADER_VERSION)
            				&& !jsonObjData.get(RESPONSE_DEVICE_BOOTLOADER_VERSION).isJsonNull()) {
        				int iBootloaderVersion = jsonObjData.get(RESPONSE_DEVICE_BOOTLOADER_VERSION).getAsInt();

        				pedometerInfoModel.setBootloaderVersion(iBootloaderVersion);
        			}
        			
        			// 获取计步器的电量信息
        			if(jsonObjData.has(RESPONSE_DEVICE_POWER)
            				&& !jsonObjData.get(RESPONSE_DEVICE_POWER).isJsonNull()) {
        				int iPower = jsonObjData.get(RESPONSE_DEVICE_POWER).getAsInt();

        				// After the optional fields, the relation is saved first and then the
        				// device info.
        				pedometerInfoModel.setPower(iPower);
        			}
        			
        			// 保存用户与计步器的关系
        			mUserDeviceRelationDao.saveUserPedometerRelation(userPedometerRelationModel);
        			
        			// 保存采集设备信息
        			mPedometerInfoDao.save(pedometerInfoModel);

                }

                // Non-zero codes fall to the default branch and leave local storage untouched.
                break;
            default:
            	// 获取错误信息
                String strMsg = jsonObjResponse.get("msg").getAsString();

                // 处理错误代码
                iBizCode = filterBizCodes(iBizCode, strMsg);

                break;
        }

        // The result is 0 or the code produced by filterBizCodes.
        return iBizCode;
    }
    
    /**
	 * 绑定用户与手表
	 * @param watchDid 需要绑定的手表ID（非空）
	 * @return 业务状态码
	 * @throws BusinessException 出现业务逻辑错误时的异常
	 * @throws NetworkException 网络异常
	 * @throws NetworkTimeoutException 网络超时异常
	 * @throws ReLoginException 需要重新登录时抛出此异常
	 * @throws ServerNotResponseException 服务器无响应时的异常
	 */
	public int bindUserWatchDS(String watchDid) throws ReLoginException, NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException {
        
		// 参数校验：要绑定的手表ID
    	if(TextUtils.isEmpty(watchDid)) {
    		// TextUtils.isEmpty rejects both null and "" before the token is fetched.
    		throw new BusinessException("本地错误，参数iPedometerId必须为正整数，iPedometerId：" + watchDid);
    	}
    	
    	// 校验并获取当前登录的Token
    	String strToken = getToken();
    	
    	// 组装请求参数
        List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
        listNameValuePairs.add(new BasicNameValuePair("token", strToken));
        // Only the token and the watch id are sent; unlike the pedometer bind, no user id field is
        // included.
        listNameValuePairs.add(new BasicNameValuePair(REQUEST_PEDOMETER_ID, String.valueOf(watchDid)));
        
        // 执行绑定
        String strResponse = HttpUtils.postFormForString(mContext, "https://ias1.pedometer-service.example/v2/pedometer/bindwatch.do", listNameValuePairs);

        // 判断服务器是否有返回
        if(strResponse == null)
        {
            throw new BusinessException("服务器错误，服务器无返回结果");
        }

        // 把收到的数据转换为JSON
        JsonParser jsonParser = new JsonParser();
        JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
        JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();

        // 获取响应代码
        if(!jsonObjResponse.has("code") || jsonObjResponse.get("code").isJsonNull())
        {
            throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
        }

        int iBizCode = jsonObjResponse.get("code").getAsInt();

        // 根据服务器返回的代码来判断业务逻辑，0表示成功
        switch(iBizCode)
        {
            // Success writes nothing locally, so a later queryAllRelationDS is what brings the new
            // relation into the database.
            case 0:

                break;
            default:
            	// 获取错误信息
                String strMsg = jsonObjResponse.get("msg").getAsString();

                // 处理错误代码
                iBizCode = filterBizCodes(iBizCode, strMsg);

                break;
        }

        // The result is 0 or the code produced by filterBizCodes.
        return iBizCode;
    }
    
    /**
     * 实现在本地数据库中查询用户与计步器的关系
     * 
     * @param strUserId 用户ID(为空时返回null)
     * 
     * @return 查询到的结果
     */
    public UserDeviceRelationModel queryUserPedometerRelationDB(String strUserId) {
    	
    	// The lookup is local only; an id that StringUtils.isNull reports as missing returns null
    	// without querying the DAO.
    	if(StringUtils.isNull(strUserId)) {
    		return null;
    	}
    	
    	// The DAO result is returned as it is, so a user with no stored row also yields null.
    	return mUserDeviceRelationDao.getUserPedometerRelation(strUserId);
    }
    
    
    /**
     * 查询当前扫描到的采集设备的绑定情况,
     * 包括计步器ID，计步器的绑定用户ID号，用户名，绑定时间
     * @param strPedometerIds 扫描到的采集设备的“did”组(非空)
     * @param listBindingInfos 采集设备绑定用户的信息(非空)
     * @return 业务状态码
     * @throws BusinessException 出现业务逻辑错误时的异常
     * @throws NetworkException 网络异常
     * @throws NetworkTimeoutException 网络超时异常
     * @throws ReLoginException 需要重新登录时抛出此异常
     * @throws ServerNotResponseException 服务器无响应时的异常
	 */
    private int queryPedometerBindingInfoDS(String strPedometerIds, List<PedometerBindingInfo> listBindingInfos) throws ReLoginException, NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException {

    	// Holds each record's device id while it is copied into its PedometerBindingInfo.
    	int iPedometer;

		// 参数校验：所扫描到的设备号
    	if(StringUtils.isNull(strPedometerIds)) {
    		// Both arguments are checked before getToken, so bad input throws BusinessException
    		// without a network call.
    		throw new BusinessException("本地错误，参数strPedometerIds不能为空");
    	}
    	
		// 参数校验：绑定用户的信息
    	if(listBindingInfos == null) {
    		throw new BusinessException("本地错误，参数listBindingInfos不能为空");
    	}
    	
    	// 判断是否有扫描到设备
        if(" ".equals(strPedometerIds)){
        	throw new BusinessException("本地错误，参数strPedometerIds不能为空字符");
        }
 
    	// 校验并获取当前登录的token
    	String strToken = getToken();
    	
    	// 组装请求参数
        List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
        listNameValuePairs.add(new BasicNameValuePair("token", strToken));
        // The ids go out as one field, for example "12,34," from the scan method, and are not
        // split on the client.
        listNameValuePairs.add(new BasicNameValuePair(REQUEST_PEDOMETER_IDS, strPedometerIds));


        // 向服务器提交请求，并接收响应结果，内容为JSON
        String strResponse = HttpUtils.postFormForString(mContext, "https://ias1.pedometer-service.example/v2/pedometer/getBinding.do", listNameValuePairs);

        // 判断服务器是否有返回
        if(strResponse == null){
            throw new BusinessException("服务器错误，服务器无返回结果");
        }

        // 把收到的数据转换为JSON
        JsonParser jsonParser = new JsonParser();
        JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
        JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();

        // 获取响应代码
        if(!jsonObjResponse.has("code") || jsonObjResponse.get("code").isJsonNull()){
            throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
        }


        int iBizCode = jsonObjResponse.get("code").getAsInt();

        // 根据服务器返回的代码来判断业务逻辑，0表示成功
        switch(iBizCode){
        case 0:

            // Here "data" is read as an array of binding records; getAsJsonArray throws
            // IllegalStateException if the server sends an object instead.
            if(jsonObjResponse.has("data") && !jsonObjResponse.get("data").isJsonNull()){
                // 原始的data节点不是一个对象,而是一个数组，所以得到的是一个jsonArray
                JsonArray jsonArrData = jsonObjResponse.get("data").getAsJsonArray();

                for(JsonElement jsonEleRecord : jsonArrData){
                	
                	// Each array element must be a JSON object, or getAsJsonObject throws.
                	JsonObject jsonObjRecord = jsonEleRecord.getAsJsonObject();
                	
                	// 创建PedometerBindingInfo，用于保存相应的信息
                	PedometerBindingInfo bindInfo = new PedometerBindingInfo();

                	// 获取用户ID
                	if(jsonObjRecord.has(RESPONSE_USER_ID)
                			&& !jsonObjRecord.get(RESPONSE_USER_ID).isJsonNull()){
                		// The user id is the only required field in a record.
                		String strUserId = jsonObjRecord.get(RESPONSE_USER_ID).getAsString();

                		bindInfo.setUserId(strUserId);
                	}else {
                		// A record without a uid stops the loop with BusinessException; records
                		// parsed before it stay in the caller's list.
                		throw new BusinessException("服务器与客户端的网络协议不兼容，“获取计步器绑定关系”接口响应的uid不能为空");
                	}
                	
                	// 获取用户名
                	if(jsonObjRecord.has(RESPONSE_USER_NAME)
                			&& !jsonObjRecord.get(RESPONSE_USER_NAME).isJsonNull()){
                		// The user name is optional; when it is absent, the matching scan result
                		// later receives whatever getUserName returns for an unset name.
                		String strUserName = jsonObjRecord.get(RESPONSE_USER_NAME).getAsString();

                		bindInfo.setUserName(strUserName);
                	}
                	
                	// 获取采集设备的ID
                	if(jsonObjRecord.has(RESPONSE_PEDOMETER_ID)
                			&& !jsonObjRecord.get(RESPONSE_PEDOMETER_ID).isJsonNull()) {
                		iPedometer = jsonObjRecord.get(RESPONSE_PEDOMETER_ID).getAsInt();
                		// A record without "did" keeps the default id of its PedometerBindingInfo
                		// and can only match a scan result whose id equals that default.
                		bindInfo.setPedometerId(iPedometer);
                	}
                	
                	// 获取采集设备的绑定时间
                	if(jsonObjRecord.has(RESPONSE_BINDING_TIME)
                			&& !jsonObjRecord.get(RESPONSE_BINDING_TIME).isJsonNull()) {
                		String strBindingTime = jsonObjRecord.get(RESPONSE_BINDING_TIME).getAsString();
                		// The binding time is stored as the raw string from the reply, with no
                		// parsing.
                		bindInfo.setBindingTime(strBindingTime);
                	}
            		
            		// Records are appended in array order, so the caller's merge sees them in the
            		// server's order.
            		listBindingInfos.add(bindInfo);

                }
            }
            break;
        default:
            // 获取错误信息
            String strMsg = jsonObjResponse.get("msg").getAsString();
            // 处理错误代码
            iBizCode = filterBizCodes(iBizCode, strMsg);
            // Failure codes add nothing to the list and return the filterBizCodes result.
            break;
    	}

        // The caller reads both this code and the filled list; the list can be empty even when the
        // code is 0.
        return iBizCode;
    }
    
}
