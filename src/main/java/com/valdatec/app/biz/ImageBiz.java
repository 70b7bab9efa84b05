/*
 * Sends images to the server and fetches them back, keeping avatars as files in the avatar
 * directory and falling back to the bundled default avatar drawable when anything is missing. The
 * two upload methods work the same way: read the caller's stream fully into memory, post it as
 * multipart with the session token, read the JSON "code", and pass nonzero codes through
 * filterBizCodes. Every avatar name, from the server or a caller, goes through isInAvatarDir
 * before a file is built from it. Only the one-argument constructor creates mUserBaseInfoDao, and
 * uploadAvatarDS needs it to record the new avatar name.
 */
package com.valdatec.app.biz;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valdatec.app.R;
import com.valdatec.app.constant.Configs;
import com.valdatec.app.dao.UserBaseInfoDao;
import com.valdatec.app.db.model.UserBaseInfoModel;
import com.valdatec.app.exception.BusinessException;
import com.valdatec.app.exception.NetworkException;
import com.valdatec.app.exception.NetworkTimeoutException;
import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.exception.ServerNotResponseException;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.FileUtils;
import com.valdatec.app.util.HttpUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.StringUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

/**
 * 文件名：ImageBiz.java
 *
 * 功能说明： 图片类业务操作
 */
public class ImageBiz extends BaseBiz {
       
    private static final String RESPONSE_MSG_IMG_SIZE = "size";
    private static final String RESPONSE_MSG_IMG_URL = "bpUrl";
    private static final String RESPONSE_MSG_THUMB_URL = "spUrl";
    
    /**
     * Multipart field name for an avatar upload, and also the form parameter that carries the
     * avatar name in downloadAvatar.
     */
    public static final String REQUEST_AVATAR = "avatar";
    private static final String REQUEST_SEND_PIC_MESSAGE = "pic";

    /**
     * Used only by uploadAvatarDS, to write the returned avatar name into the logged-in user's
     * row.
     */
    private UserBaseInfoDao mUserBaseInfoDao;

    public ImageBiz(Context context) throws ReLoginException {
        super(context);

        mUserBaseInfoDao = new UserBaseInfoDao(mContext);
    }

    /**
     * entryDB is ignored and no DAO is built, so instances made here suit the download and cache
     * methods.
     */
    public ImageBiz(Context context, boolean entryDB) {
        super(context);
    }

    /**
     * 通过网络上传头像图片，数据服务
     * @param   inputStream 图片文件的输入流
     * @return  业务返回码
     * @throws  ReLoginException
     * @throws  NetworkException
     * @throws  NetworkTimeoutException
     * @throws  BusinessException
     * @throws  ServerNotResponseException
     */
    public int uploadAvatarDS(InputStream inputStream) throws ReLoginException, NetworkException,
            NetworkTimeoutException, BusinessException, ServerNotResponseException {

        if(inputStream == null) {
            throw new BusinessException("本地错误，参数inputStream不能为空");
        }

        int iBizCode;
        // The token is fetched before the stream is read, and it is sent as the first multipart
        // field.
        String strToken = getToken();

        ByteArrayOutputStream btArrOut = new ByteArrayOutputStream();

        try {
            // 获取文件内容
            byte[] btArrBuffer = new byte[512];
            // Copies in 512-byte chunks until read returns -1, so the whole image is held in
            // memory; the same bytes are posted and later written to disk.
            int iLength;
            try {
                while((iLength = inputStream.read(btArrBuffer)) != -1) {
                    btArrOut.write(btArrBuffer, 0, iLength);
                }
            } catch (IOException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                throw new BusinessException("本地错误，读取图片文件失败");
            }

            List<FormBodyPart> listFormBodyParts = new ArrayList<FormBodyPart>();
            // The token goes as UTF-8 text; the image goes as raw bytes with an empty file name
            // under the "avatar" field.
            listFormBodyParts.add(new FormBodyPart("token", new StringBody(strToken, Charset.forName("UTF-8"))));
            listFormBodyParts.add(new FormBodyPart(REQUEST_AVATAR, new ByteArrayBody(btArrOut.toByteArray(), "")));

            String strResponse = HttpUtils.postMultiForString(mContext, "http://ias1.example/v2/user/uploadAvatar.do", listFormBodyParts);

            if(strResponse == null) {
                throw new BusinessException("服务器错误，服务器无返回结果");
            }

            // A response that parses but is not a JSON object makes getAsJsonObject throw an
            // unchecked exception, which is not caught here.
            JsonParser jsonParser = new JsonParser();
            JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
            JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();
            if (jsonObjResponse.has("code") && !jsonObjResponse.get("code").isJsonNull()) {
                iBizCode = jsonObjResponse.get("code").getAsInt();
                // Zero is returned as success even when "data" is absent or null; in that case
                // nothing is saved locally.
                if (iBizCode == 0) {
                    // 提交成功
                    if(jsonObjResponse.has("data") && !jsonObjResponse.get("data").isJsonNull()) {
                        // "data" holds the name under which the server stored the avatar, and it
                        // becomes both the local file name and the database value.
                        String strAvatar = jsonObjResponse.get("data").getAsString();
                        // 保存头像
                        String strUserId = AppPreferencesUtils.getLastLoginUserId(mContext);
                        // Rejects names such as "../x.jpg" that would resolve outside the avatar
                        // directory; this happens before any write.
                        if (!isInAvatarDir(strAvatar)) {
                            throw new BusinessException("服务器错误，头像名称无效");
                        }
                        // Saving the bytes just uploaded lets getAvatarCache and isAvatarCached
                        // find the new avatar without downloading it.
                        FileUtils.saveFile(Configs.Dir.AVATAR_DIR, strAvatar, btArrOut.toByteArray(), true);
                        // 名称可能同时在保存（PersonalInfoBiz.updateDS），读改写整行在同一把锁内完成
                        synchronized (UserBaseInfoDao.class) {
                            UserBaseInfoModel userBaseInfoModel = mUserBaseInfoDao.get(strUserId);
                            // With no row for the last logged-in user the file is still saved, but
                            // no name is recorded.
                            if(userBaseInfoModel != null) {
                                // 保存头像图片到数据库（仅保存头像名称）
                                userBaseInfoModel.setAvatar(strAvatar);
                                mUserBaseInfoDao.save(userBaseInfoModel);
                            }
                        }
                    }
                } else {
                    // 提交失败
                    String strMsg = jsonObjResponse.get("msg").getAsString();
                    // The server's "msg" is read without a presence check, and the code returned
                    // to the caller is whatever filterBizCodes makes of the pair.
                    iBizCode = filterBizCodes(iBizCode, strMsg);
                }
            } else {
                throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
            }
        } catch (UnsupportedEncodingException e) {
            // Raised by the StringBody constructor when building the token part.
            throw new BusinessException("本地错误，有未支持编码的字符");
        } finally{
            // 关闭读取流
            try {
                if (btArrOut != null) {
                    btArrOut.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                LogUtils.e(mContext, e.getMessage(), e);
            }
        }

        return iBizCode;
    }
    
    /**
     * 判断头像文件是否存在
     *
     * @param   strAvatar   头像图片名
     * @return              头像名为空或文件存在时为true
     */
     public boolean isAvatarCached(String strAvatar) {
        // Starts as true, so a null or empty name counts as cached; callers show the default
        // avatar for it anyway.
        boolean blAvatarCached = true;
        if (!StringUtils.isNull(strAvatar)) {
            File file = new File(Configs.Dir.AVATAR_DIR + File.separator + strAvatar);
            // A name that escapes the directory is reported as not cached even if such a file
            // exists.
            if(!isInAvatarDir(strAvatar) || !file.exists()) {
                blAvatarCached = false;
            }
        }
        return blAvatarCached;
    }

    /**
     * 从网络下载头像并保存到文件系统，失败时使用默认头像
     *
     * @param   strAvatar   头像图片名
     * @return              头像图片
     */
    public Bitmap getAvatarDS(String strAvatar) {
        Bitmap bitAvatar;
        Resources resources = mContext.getResources();

        try {
            // 若没有头像，直接设置为默认头像
            if(StringUtils.isNull(strAvatar)) {
                bitAvatar = BitmapFactory.decodeResource(resources, R.drawable.avatar_default);
            } else {
                // Posts the name to the avatar endpoint; see downloadAvatar.
                byte[] btAvatars = downloadAvatar(strAvatar);

                // An empty or missing body gives the default avatar and nothing is written to
                // disk.
                if(btAvatars == null || btAvatars.length == 0) {
                    bitAvatar = BitmapFactory.decodeResource(resources, R.drawable.avatar_default);
                } else {
                    // 将图片保存到文件系统中
                    if (isInAvatarDir(strAvatar)) {
                        FileUtils.saveFile(Configs.Dir.AVATAR_DIR, strAvatar, btAvatars, true);
                    }
                    // decodeByteArray returns null for bytes that are not an image, which the next
                    // check turns into the default.
                    bitAvatar = BitmapFactory.decodeByteArray(btAvatars, 0, btAvatars.length);

                    if(bitAvatar == null) {
                        bitAvatar = BitmapFactory.decodeResource(resources, R.drawable.avatar_default);
                    }
                }
            }
        } catch (NetworkException e) {
            LogUtils.e(mContext, "下载头像失败，使用默认头像", e);
            bitAvatar = BitmapFactory.decodeResource(resources, R.drawable.avatar_default);
        } catch (NetworkTimeoutException e) {
            LogUtils.e(mContext, "下载头像超时，使用默认头像", e);
            bitAvatar = BitmapFactory.decodeResource(resources, R.drawable.avatar_default);
        } catch (ServerNotResponseException e) {
            LogUtils.e(mContext, "服务器不响应，使用默认头像", e);
            bitAvatar = BitmapFactory.decodeResource(resources, R.drawable.avatar_default);
        } catch (BusinessException e) {
            LogUtils.e(mContext, "业务错误，使用默认头像", e);
            bitAvatar = BitmapFactory.decodeResource(resources, R.drawable.avatar_default);
        }

        return bitAvatar;
    }
    
    /**
     * 从文件系统获取头像
     *
     * @param   strAvatar   头像图片名
     * @return              头像图片，无缓存时为默认头像
     */
    public Bitmap getAvatarCache(String strAvatar) {
        Bitmap bitAvatar;
        Resources resources = mContext.getResources();

        // 若没有头像，直接设置为默认头像
        if(StringUtils.isNull(strAvatar)) {
            bitAvatar = BitmapFactory.decodeResource(resources, R.drawable.avatar_default);
        } else {
            File file = new File(Configs.Dir.AVATAR_DIR + File.separator + strAvatar);
            // Missing, escaping or unreadable files all end in the default avatar; no network call
            // is made.
            if(isInAvatarDir(strAvatar) && file.exists()) {
                byte[] btAvatar = FileUtils.readFile(file);
                if(btAvatar != null) {
                    bitAvatar = BitmapFactory.decodeByteArray(btAvatar, 0, btAvatar.length);

                    if(bitAvatar == null) {
                        bitAvatar = BitmapFactory.decodeResource(resources, R.drawable.avatar_default);
                    }
                } else {
                    bitAvatar = BitmapFactory.decodeResource(resources, R.drawable.avatar_default);
                }
            } else {
                bitAvatar = BitmapFactory.decodeResource(resources, R.drawable.avatar_default);
            }
        }

        return bitAvatar;
    }
    
    /**
     * Resolves both the directory and the candidate path canonically, so ".." segments and
     * symbolic links are resolved before the comparison.
     */
    private static boolean isInAvatarDir(String strAvatar) {
        try {
            String strBase = new File(Configs.Dir.AVATAR_DIR + File.separator).getCanonicalPath();
            // The trailing separator keeps a sibling such as "/d/avatar2/x" from matching base
            // "/d/avatar"; with it, the base becomes "/d/avatar/" and the prefix test fails.
            if (!strBase.endsWith(File.separator)) {
                strBase += File.separator;
            }
            String strPath = new File(Configs.Dir.AVATAR_DIR + File.separator + strAvatar).getCanonicalPath();
            // Example: with base "/d/avatar/", the name "a.png" resolves to "/d/avatar/a.png" and
            // passes, while "../a.png" resolves to "/d/a.png" and fails.
            return strPath.startsWith(strBase);
        } catch (IOException e) {
            // Any failure to resolve a path counts as outside the directory, so callers skip the
            // file.
            return false;
        }
    }

    /**
     * Posts to the given URL with no form parameters and decodes the body; decodeByteArray gives
     * null for non-image bytes.
     */
    public Bitmap get(String strImageUrl) throws NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException {
        byte[] btImages = downloadImage(strImageUrl, null);

        return BitmapFactory.decodeByteArray(btImages, 0, btImages.length);
    }
    
    /**
     * 下载头像
     *
     * @param   strAvatar   头像图片名
     * @return              图片文件
     * @throws  NetworkException
     * @throws  NetworkTimeoutException
     * @throws  ServerNotResponseException
     */
    private byte[] downloadAvatar(String strAvatar) throws NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException{
        // The single form parameter is avatar=<name>; the server chooses the image from it.
        List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
        listNameValuePairs.add(new BasicNameValuePair(REQUEST_AVATAR, strAvatar));

        byte[] btImages = downloadImage("http://avatar.example/getAvatar.do", listNameValuePairs);

        return btImages;
    }

    /**
     * Thin wrapper over HttpUtils.postFormForBytes; network, timeout and no-response failures
     * reach the caller as the declared exceptions.
     */
    private byte[] downloadImage(String strImageUrl, List<NameValuePair> listNameValuePairs) throws NetworkException, NetworkTimeoutException, ServerNotResponseException, BusinessException{
        byte[] btImages = HttpUtils.postFormForBytes(mContext, strImageUrl, listNameValuePairs);
        return btImages;
    }

    /**
     * 通过网络发送图片消息
     *
     * @param   inputStream 图片文件的输入流
     * @return  业务返回码
     */
    public int sendPictureMsgDS(InputStream inputStream) throws ReLoginException, NetworkException,
            NetworkTimeoutException, BusinessException, ServerNotResponseException {

        if(inputStream == null) {
            throw new BusinessException("本地错误，参数inputStream不能为空");
        }

        int iBizCode;
        String strToken = getToken();

        ByteArrayOutputStream btArrOut = new ByteArrayOutputStream();

        try {
            // 获取文件内容
            byte[] btArrBuffer = new byte[512];
            int iLength;
            try {
                while((iLength = inputStream.read(btArrBuffer)) != -1) {
                    btArrOut.write(btArrBuffer, 0, iLength);
                }
            } catch (IOException e) {
                LogUtils.e(mContext, e.getMessage(), e);
                throw new BusinessException("本地错误，读取图片文件失败");
            }

            List<FormBodyPart> listFormBodyParts = new ArrayList<FormBodyPart>();
            listFormBodyParts.add(new FormBodyPart("token", new StringBody(strToken, Charset.forName("UTF-8"))));
            // Same multipart layout as the avatar upload, but the image travels under the "pic"
            // field.
            listFormBodyParts.add(new FormBodyPart(REQUEST_SEND_PIC_MESSAGE, new ByteArrayBody(btArrOut.toByteArray(), "")));

            String strResponse = HttpUtils.postMultiForString(mContext, "http://ias1.example/cc/customer/sendPic.do", listFormBodyParts);

            if(strResponse == null) {
                throw new BusinessException("服务器错误，服务器无返回结果");
            }

            JsonParser jsonParser = new JsonParser();
            JsonElement jsonEmtResponse = jsonParser.parse(strResponse);
            JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();
            if (jsonObjResponse.has("code") && !jsonObjResponse.get("code").isJsonNull()) {
                iBizCode = jsonObjResponse.get("code").getAsInt();
                // Nothing is stored locally for a picture message; success is only the returned
                // zero.
                if (iBizCode == 0) {
                    // 提交成功
                } else {
                    // 提交失败
                    String strMsg = jsonObjResponse.get("msg").getAsString();
                    // As in uploadAvatarDS, the caller receives the filtered code rather than the
                    // server's raw code.
                    iBizCode = filterBizCodes(iBizCode, strMsg);
                }
            } else {
                throw new BusinessException("服务器与客户端的网络协议不兼容，未收到业务状态码");
            }
        } catch (UnsupportedEncodingException e) {
            throw new BusinessException("本地错误，有未支持编码的字符");
        } finally{
            // 关闭读取流
            try {
                // Closes both streams on every path, including the early BusinessException thrown
                // for a read failure.
                if (btArrOut != null) {
                    btArrOut.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                LogUtils.e(mContext, e.getMessage(), e);
            }
        }

        return iBizCode;
    }
}
