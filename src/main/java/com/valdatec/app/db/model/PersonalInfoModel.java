/*
 * Stores the user's personal settings as one row of the PersonalInfo table: account token, phone,
 * password, sex, height, weight, walk and run step sizes, birthday, registration and sport start
 * times, and a log upload flag. CREATE_TABLE defines the schema, toContentValues flattens a bean
 * into values for an insert or update, and parse rebuilds a bean from the cursor's current row by
 * column name. The public int constants give sex codes and sex-specific starting values for
 * height, weight and birthday that callers pass to the setters. The table does not read those
 * constants; only its sex default of 1 equals the SEX_MALE code.
 */
package com.valdatec.app.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.valdatec.app.util.LogUtils;

/**
 * 存储数据 对应设置界面个人信息设定 在数据库保存的个人信息bean类
 */
public class PersonalInfoModel extends AbstractModel<PersonalInfoModel> {

    /**
     * Each column constant must equal the literal name in CREATE_TABLE; SPORT_START_TIME maps to
     * sportstarttime without underscores, so renaming either side alone breaks both
     * toContentValues and parse for that field.
     */
    public static final String TABLE_NAME = "PersonalInfo";
    public static final String UPDATE_TIME = "update_time";
    public static final String TOKEN = "token";
    public static final String PHONE = "phone";
    public static final String PASSWORD = "password";
    public static final String SEX = "sex";
    public static final String HEIGHT = "height";
    public static final String WEIGHT = "weight";
    public static final String WALK_STEP_SIZE = "walk_step_size";
    public static final String RUN_STEP_SIZE = "run_step_size";
    public static final String BIRTHDAY = "birthday";
    public static final String REGISTER_TIME = "register_time";
    public static final String UPLOAD_LOG = "upload_log";
    public static final String SPORT_START_TIME = "sportstarttime";
    /**
     * Projection of all thirteen data columns without _id, in the same order that toContentValues
     * writes them.
     */
    public static final String[] COLUMNS = { UPDATE_TIME, TOKEN, PHONE, PASSWORD, SEX, HEIGHT,
            WEIGHT, WALK_STEP_SIZE, RUN_STEP_SIZE, BIRTHDAY, REGISTER_TIME, UPLOAD_LOG,
            SPORT_START_TIME};

    /** 用户性别-男 */
    public static final int SEX_MALE = 1;

    /** 用户性别-女 */
    public static final int SEX_FEMALE = 0;

    /** 男士默认身高 */
    public static final int HEIGHT_MALE = 170;

    /** 女士默认身高 */
    public static final int HEIGHT_FEMALE = 165;

    /** 男士默认体重 */
    public static final int WEIGHT_MALE = 700;

    /** 女士默认体重 */
    public static final int WEIGHT_FEMALE = 500;

    /** 男士默认出生年份 */
    public static final int BIRTHDAY_MALE = 1970;

    /** 女士默认出生年份 */
    public static final int BIRTHDAY_FEMALE = 1980;
    
    /**
     * create table sql
     */
    public static final String CREATE_TABLE = "CREATE TABLE if not exists " + TABLE_NAME + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "update_time TEXT, "
            + "token TEXT NOT NULL, " 
            + "phone TEXT NOT NULL, "
            + "password TEXT NOT NULL, "
            + "sex INTEGER NOT NULL DEFAULT 1, " 
            + "height INTEGER NOT NULL DEFAULT 0, "
            + "weight INTEGER NOT NULL DEFAULT 0, " 
            + "walk_step_size INTEGER NOT NULL DEFAULT 70, "
            + "run_step_size INTEGER NOT NULL DEFAULT 90, " 
            + "birthday INTEGER NOT NULL DEFAULT 0, "
            + "register_time TEXT NOT NULL, " 
            + "upload_log INTEGER NOT NULL DEFAULT 0, "
            + "sportstarttime TEXT NOT NULL " 
            +");";

    
    /** 更新数据时间 */
    private String mUpdateTime;

    /** 客户端用户的唯一标识 */
    private String mToken;

    /** 用户绑定的手机号 */
    private String mPhone;

    /** 登录密码 */
    private String mPassword;

    /** 用户的性别，区分男女：1.男，0.女 默认为男 */
    private int mSex;

    /** 用户的身高，默认情况下为男的170cm，女的为165cm */
    private int mHeight;

    /** 用户的体重，默认情况下为男的70kg，女的为50kg */
    private int mWeight;

    /** 用户的走路步幅 */
    private int mWalkStepSize;
    
    /** 用户的跑步步幅 */
    private int mRunStepSize;

    /** 用户的出生年月，男的默认为1970，女的默认为1980 */
    private int mBirthday;

    /** 用户的注册的时间 */
    private String mRegisterTime;

    /** 用户的日志是否上传，默认不上传 */
    private int mUploadLog;
    
    /** 运动开始时间 */
    private String mSportStartTime;

    /**
     * 获取 mUpdateTime.
     * 
     * @return mUpdateTime
     */
    public String getUpdateTime() {
        return mUpdateTime;
    }

    /**
     * 设置 UpdateTime.
     */
    public void setUpdateTime(String updateTime) {
        mUpdateTime = updateTime;
    }

    /**
     * 获取 mSex.
     * 
     * @return mSex
     */
    public int getSex() {
        return mSex;
    }

    /**
     * 设置 Sex.
     */
    public void setSex(int sex) {
        // Any int is accepted; only SEX_MALE (1) and SEX_FEMALE (0) are defined, and nothing in
        // this class checks the value.
        mSex = sex;
    }

    /**
     * 获取 mHeight.
     * 
     * @return mHeight
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * 设置 Height.
     */
    public void setHeight(int height) {
        // The table default for height is 0, so a sex-specific value such as HEIGHT_MALE is stored
        // only when passed in here.
        mHeight = height;
    }

    /**
     * 获取 Weight.
     * 
     * @return mWeight
     */
    public int getWeight() {
        return mWeight;
    }

    /**
     * 设置 Weight.
     */
    public void setWeight(int weight) {
        mWeight = weight;
    }

    /**
     * 获取 WalkStepSize.
     * 
     * @return mWalkStepSize
     */
    public int getWalkStepSize() {
        return mWalkStepSize;
    }

    /**
     * 设置 WalkStepSize.
     */
    public void setWalkStepSize(int walkStepSize) {
        mWalkStepSize = walkStepSize;
    }

    /**
     * 获取 Run_step_size.
     * 
     * @return mRunStepSize
     */
    public int getRunStepSize() {
        return mRunStepSize;
    }

    /**
     * 设置 Run_step_size.
     */
    public void setRunStepSize(int runStepSize) {
        mRunStepSize = runStepSize;
    }

    /**
     * 获取 Birthday.
     * 
     * @return mBirthday
     */
    public int getBirthday() {
        return mBirthday;
    }

    /**
     * 设置 Birthday.
     */
    public void setBirthday(int birthday) {
        // Held as an int, matching the year-valued BIRTHDAY_MALE and BIRTHDAY_FEMALE constants;
        // the column default is 0.
        mBirthday = birthday;
    }

    /**
     * 获取 mRegisterTime.
     * 
     * @return mRegisterTime
     */
    public String getRegisterTime() {
        return mRegisterTime;
    }

    /**
     * 设置 RegisterTime.
     */
    public void setRegisterTime(String registerTime) {
        mRegisterTime = registerTime;
    }

    /**
     * 获取 Token.
     * 
     * @return mToken
     */
    public String getToken() {
        return mToken;
    }

    /**
     * 设置 Token.
     */
    public void setToken(String token) {
        mToken = token;
    }

    /**
     * 获取 Phone.
     * 
     * @return mPhone
     */
    public String getPhone() {
        return mPhone;
    }

    /**
     * 设置 Phone.
     */
    public void setPhone(String phone) {
        mPhone = phone;
    }

    /**
     * 获取 Password.
     * 
     * @return mPassword
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * 设置 Password.
     */
    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * 获取 UploadLog.
     * 
     * @return mUploadLog
     */
    public int getUploadLog() {
        return mUploadLog;
    }

    /**
     * 设置 UploadLog.
     */
    public void setUploadLog(int uploadLog) {
        // Stored as an int column with default 0; the class treats it as a plain number and does
        // not restrict it to two values.
        mUploadLog = uploadLog;
    }

    /**
     * @return the sportStartTime
     */
    public String getSportStartTime() {
        return mSportStartTime;
    }

    /**
     * @param sportStartTime the mSportStartTime to set
     */
    public void setSportStartTime(String sportStartTime) {
        this.mSportStartTime = sportStartTime;
    }

    /**
     * All thirteen columns are written each time. token, phone, password, register_time and
     * sportstarttime are NOT NULL with no default, so inserting a bean where any of those Strings
     * is still null is rejected. Unset int fields are put as 0, so the column defaults never apply
     * here. A fresh bean stores walk and run step sizes of 0, not 70 and 90. It also stores sex 0,
     * the SEX_FEMALE code, rather than the column default 1.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(UPDATE_TIME, mUpdateTime);
        values.put(TOKEN, mToken);
        values.put(PHONE, mPhone);
        values.put(PASSWORD, mPassword);
        values.put(SEX, mSex);
        values.put(HEIGHT, mHeight);
        values.put(WEIGHT, mWeight);
        values.put(WALK_STEP_SIZE, mWalkStepSize);
        values.put(RUN_STEP_SIZE, mRunStepSize);
        values.put(BIRTHDAY, mBirthday);
        values.put(REGISTER_TIME, mRegisterTime);
        values.put(UPLOAD_LOG, mUploadLog);
        values.put(SPORT_START_TIME, mSportStartTime);
        return values;
    }

    /**
     * Reads only the cursor's current row, so the caller must position it first; a null cursor is
     * logged and yields null. Each column is looked up by name, and one absent from the projection
     * leaves its field at null or 0. For example, a cursor projected on {phone, sex} gives mPhone
     * and mSex set while mToken stays null and mHeight stays 0.
     */
    public static PersonalInfoModel parse(Cursor cursor) {

        if (cursor == null) {
            LogUtils.e(null, "参数cursor不能为空", null);
            return null;
        }
        PersonalInfoModel model = new PersonalInfoModel();
        int index;
        index = cursor.getColumnIndex(UPDATE_TIME);
        if (index != -1) {
            model.setUpdateTime(cursor.getString(index));
        }
        index = cursor.getColumnIndex(TOKEN);
        if (index != -1) {
            model.setToken(cursor.getString(index));
        }
        index = cursor.getColumnIndex(PHONE);
        if (index != -1) {
            model.setPhone(cursor.getString(index));
        }
        index = cursor.getColumnIndex(PASSWORD);
        if (index != -1) {
            model.setPassword(cursor.getString(index));
        }
        index = cursor.getColumnIndex(SEX);
        if (index != -1) {
            // Copies the stored code unchanged; it is not mapped to SEX_MALE or SEX_FEMALE or
            // checked against them.
            model.setSex(cursor.getInt(index));
        }
        index = cursor.getColumnIndex(HEIGHT);
        if (index != -1) {
            model.setHeight(cursor.getInt(index));
        }
        index = cursor.getColumnIndex(WEIGHT);
        if (index != -1) {
            model.setWeight(cursor.getInt(index));
        }
        index = cursor.getColumnIndex(WALK_STEP_SIZE);
        if (index != -1) {
            model.setWalkStepSize(cursor.getInt(index));
        }
        index = cursor.getColumnIndex(RUN_STEP_SIZE);
        if (index != -1) {
            model.setRunStepSize(cursor.getInt(index));
        }
        index = cursor.getColumnIndex(BIRTHDAY);
        if (index != -1) {
            model.setBirthday(cursor.getInt(index));
        }
        index = cursor.getColumnIndex(REGISTER_TIME);
        if (index != -1) {
            model.setRegisterTime(cursor.getString(index));
        }
        index = cursor.getColumnIndex(UPLOAD_LOG);
        if (index != -1) {
            model.setUploadLog(cursor.getInt(index));
        }
        // sportstarttime is read back as the same String the caller stored, like update_time and
        // register_time; no date parsing happens here.
        index = cursor.getColumnIndex(SPORT_START_TIME);
        if (index != -1) {
            model.setSportStartTime(cursor.getString(index));
        }
        // The returned bean carries no _id, so updating this row later needs a selection built
        // from other columns or known separately.
        return model;
    }
}
