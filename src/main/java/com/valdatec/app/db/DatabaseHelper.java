/*
 * Opens one SQLite database file per logged-in user, named after the user id plus ".db", and hands
 * the same writable connection to every caller. getDatabase is the entry point: it first drops the
 * cached helper and connection when the stored login user id has changed, then either waits while
 * another thread holds the database lock or builds the helper through getInstance and opens the
 * connection. getInstance reads the login user id and throws ReLoginException when none is stored.
 * onCreate builds all tables with IF NOT EXISTS, and onUpgrade keeps PersonalInfo but drops every
 * other table and recreates it through onCreate.
 */
package com.valdatec.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valdatec.app.exception.ReLoginException;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.LogUtils;
import com.valdatec.app.util.StringUtils;

/** 应用数据库工具类 */

public final class DatabaseHelper extends SQLiteOpenHelper {

    // 上下文对象
    private static Context sContext;
    // 数据库版本号
    private static final int DATABASE_VESION = 17;

    /**
     * One connection per logged-in user, shared by every DAO; this class never closes it, as DAOs
     * made before a change of user may still use it.
     */
    private static SQLiteDatabase sDb;
    /**
     * Built once per user id by getInstance; resetIfUserChanged sets it back to null so that the
     * next getDatabase builds one for the new user.
     */
    private static DatabaseHelper sDbHelper;
    // User id whose file sDbHelper opened.
    private static String sUserId;

    /**
     * Lock held whenever sDbHelper, sDb or sUserId is created or cleared.
     */
    private static Object sObjLock = new Object();

    /**
     * Private, so instances come only from getInstance. The file name is databaseName plus ".db",
     * e.g. user id "1001" opens "1001.db", and version 17 decides whether SQLiteOpenHelper runs
     * onCreate or onUpgrade on open. sContext, the logging context, stays null until the first
     * helper is built here.
     */
    private DatabaseHelper(Context context, String databaseName) {
        super(context, databaseName + ".db", null, DATABASE_VESION);
        sContext = context;
    }

    /**
     * Double-checked creation: the outer test skips the lock once a helper exists, and the inner
     * test stops a thread that waited on the lock from building a second one.
     */
    private static DatabaseHelper getInstance(Context context) throws ReLoginException {
        if (sDbHelper == null) {
            synchronized (sObjLock) {
                if (sDbHelper == null) {
                    // The user id is read when the helper is built. getDatabase drops the helper
                    // when the stored user id changes.
                    String strUserId = AppPreferencesUtils.getLastLoginUserId(context);
                    // Throws with code 1 when StringUtils.isNull reports no stored user id, so the
                    // user must log in again before any DAO can open the database.
                    if (StringUtils.isNull(strUserId)) {
                        throw new ReLoginException("恢复Token时，未找到帐号信息，需要重新登录", 1);
                    }
                    sDbHelper = new DatabaseHelper(context, strUserId);
                    // Records which user the helper belongs to; resetIfUserChanged compares the
                    // stored login id against this value.
                    sUserId = strUserId;
                    LogUtils.i(sContext, "新建DatabaseHelper实例");
                }
            }
        }

        // Returns the cached helper without rereading the user id; a change of user is detected
        // only in resetIfUserChanged.
        return sDbHelper;
    }

    /**
     * Every DAO constructor calls this, so a change of user takes effect for DAOs built
     * afterwards, while older DAOs keep the connection they already hold.
     */
    public static SQLiteDatabase getDatabase(Context context) throws ReLoginException {
        // Must run before the sDb check, otherwise the previous user's cached connection would be
        // returned.
        resetIfUserChanged(context);
        if (sDb != null) {
            // 如果被占用，等待
            while (true) {
                if (!sDb.isDbLockedByOtherThreads()) {
                    break;
                }
                if (sDb.isDbLockedByOtherThreads()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged and polling goes on, so it does not end the
                        // wait.
                        LogUtils.e(sContext, "数据库被占用，请求等待10ms失败", e);
                    }
                }
            }
        }
        // 同步操作
        else {
            // Lock plus a second null check, so that only the first of several threads arriving
            // here opens the connection.
            synchronized (sObjLock) {
                if (sDb == null) {
                    // getWritableDatabase opens or creates the file and first runs onCreate or
                    // onUpgrade when its stored version is missing or lower than 17; getInstance
                    // may throw ReLoginException here.
                    sDb = getInstance(context).getWritableDatabase();
                    LogUtils.i(sContext, "新建SQLiteDatabase实例");
                }
            }
        }

        // Either the cached connection once no other thread holds its lock, or the one just
        // opened.
        return sDb;
    }

    /**
     * Resets only when a helper was already built for some user, the stored login id is non-empty,
     * and it differs from sUserId. Example: helper built for "A" and stored id now "B": all three
     * statics become null, and the next getDatabase opens "B.db". An empty stored id leaves the
     * old user's connection in place.
     */
    private static void resetIfUserChanged(Context context) {
        String strUserId = AppPreferencesUtils.getLastLoginUserId(context);
        if (sUserId != null && !StringUtils.isNull(strUserId) && !strUserId.equals(sUserId)) {
            synchronized (sObjLock) {
                // Checked again under the lock, as another thread may already have done the reset.
                if (sDbHelper != null && !strUserId.equals(sUserId)) {
                    sDbHelper = null;
                    sDb = null;
                    sUserId = null;
                }
            }
        }
    }

    /** 创建数据库 */
    @Override
    public void onCreate(SQLiteDatabase sqldb) {

        // SQLiteOpenHelper calls this for a new file. Every statement uses IF NOT EXISTS, so
        // onUpgrade can call this method again while PersonalInfo still exists.
        LogUtils.i(sContext, "创建数据库");

        // 创建【个人信息表】
        sqldb.execSQL("CREATE TABLE if not exists "
            + "PersonalInfo"
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "update_time TEXT, "
            // 令牌
            + "token TEXT NOT NULL, "
            // 电话号码
            + "phone TEXT NOT NULL, "
            // 用户密码
            + "password TEXT NOT NULL, "
            // 性别信息
            + "sex INTEGER NOT NULL DEFAULT 1, "
            // 身高
            + "height INTEGER NOT NULL DEFAULT 0, "
            // 体重
            + "weight INTEGER NOT NULL DEFAULT 0, "
            // 走的步幅
            + "walk_step_size INTEGER NOT NULL DEFAULT 70, "
            // 跑的步幅
            + "run_step_size INTEGER NOT NULL DEFAULT 90, "
            // 生日
            + "birthday INTEGER NOT NULL DEFAULT 0, "
            // 注册时间
            + "register_time TEXT NOT NULL, "
            // 上传日志
            + "upload_log INTEGER NOT NULL DEFAULT 0, "
            // 运动开始时间
            + "sportstarttime TEXT NOT NULL " + ");");
        // PersonalInfo is the one table onUpgrade keeps, so a new column for it needs an ALTER
        // step in onUpgrade as well as in the CREATE above.
        LogUtils.i(sContext, "创建【个人信息表】");

        // 创建【用户设备关系表】
        sqldb.execSQL("CREATE TABLE if not exists "
            + "UserDeviceRelation"
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "update_time TEXT, "
            + "user_id TEXT NOT NULL, "
            // 设备类型
            + "device_type INTEGER NOT NULL DEFAULT 0, "
            // 设备子类型
            + "device_sub_type INTEGER NOT NULL DEFAULT 0, "
            + "device_id INTEGER NOT NULL DEFAULT 0" + ");");
        // UserDeviceRelation has no unique constraint, so one row per user and type depends on
        // UserDeviceRelationDao reading before it writes; the 0 defaults of device_type and
        // device_sub_type are the same value that DAO treats as no filter.
        LogUtils.i(sContext, "创建【用户设备关系表】");

        // 创建【计步器配置表】
        sqldb.execSQL("CREATE TABLE IF NOT EXISTS "
            + "PedometerConfig"
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "update_time TEXT, "
            // 持拿方式
            + "hand_mode INTEGER NOT NULL DEFAULT 0, "
            + "display_menu INTEGER NOT NULL DEFAULT 783" + ");");
        LogUtils.i(sContext, "创建【计步器配置表】");

        // 创建【计步器信息表】
        sqldb.execSQL("CREATE TABLE IF NOT EXISTS "
            + "PedometerInfo"
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "update_time TEXT, "
            // 计步器软件版本信息
            + "firmware_version INTEGER NOT NULL, "
            // 计步器BootLoader版本信息
            + "bootloader_version INTEGER NOT NULL, "
            // 计步器电量
            + "power INTEGER NOT NULL DEFAULT 0" + ");");
        LogUtils.i(sContext, "创建【计步器信息表】");

        // 创建【半小时运动数据表】
        sqldb.execSQL("CREATE TABLE IF NOT EXISTS "
            + "HalfHourSportData"
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "update_time TEXT, "
            + "user_id TEXT NOT NULL, "
            // 半小时开始时间
            + "start_time TEXT NOT NULL, "
            // 步数
            + "steps INTEGER NOT NULL DEFAULT 0, "
            // 距离
            + "distance INTEGER NOT NULL DEFAULT 0, "
            // 楼层
            + "floor INTEGER NOT NULL DEFAULT 0, "
            // 热量
            + "calorie INTEGER NOT NULL DEFAULT 0, "
            // 活跃时间
            + "activity INTEGER NOT NULL DEFAULT 0" + ");");
        LogUtils.i(sContext, "创建【半小时运动数据表】");

        // 创建【天运动数据表】
        sqldb.execSQL("CREATE TABLE IF NOT EXISTS "
            + "DaySportData"
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "

            + "update_time TEXT, "
            // 用户id
            + "user_id TEXT NOT NULL, "
            // 开始时间
            + "start_time TEXT NOT NULL, "
            // 步数
            + "steps INTEGER NOT NULL DEFAULT 0, "
            // 距离
            + "distance INTEGER NOT NULL DEFAULT 0, "
            // 楼层
            + "floor INTEGER NOT NULL DEFAULT 0, "
            // 热量
            + "calorie INTEGER NOT NULL DEFAULT 0, "
            // 活跃时间
            + "activity INTEGER NOT NULL DEFAULT 0, "
            // 总活跃时间
            + "total_active_time INTEGER NOT NULL DEFAULT 0, "
            // 最大活跃时间
            + "max_active_time INTEGER NOT NULL DEFAULT 0, "
            // 步数目标生效时间
            + "steps_goal_update_time TEXT, "
            // 步数目标
            + "steps_goal INTEGER NOT NULL DEFAULT 0, "
            // 睡眠目标生效时间
            + "sleep_goal_update_time TEXT, "
            // 睡眠目标
            + "sleep_goal INTEGER NOT NULL DEFAULT 0, "
            // 睡眠更新时间
            + "sleep_update_time TEXT, "
            // 睡眠时间
            + "sleep_time INTEGER NOT NULL DEFAULT 0, "
            // 睡眠质量
            + "sleep_quality INTEGER NOT NULL DEFAULT 0" + ");");
        LogUtils.i(sContext, "创建【天运动数据表】");

        // 创建【用户基本信息表】
        sqldb.execSQL("CREATE TABLE IF NOT EXISTS "
            + "UserBaseInfo"
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "update_time TEXT, "

            + "user_id TEXT NOT NULL, "
            // 昵称
            + "user_name TEXT, "
            // 头像
            + "avatar TEXT" + ");");
        LogUtils.i(sContext, "创建【用户基本信息表】");

        // 创建【好友排名表】
        sqldb.execSQL("CREATE TABLE IF NOT EXISTS "
            + "FriendRanking"
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "user_id TEXT NOT NULL, "
            + "relation INTEGER NOT NULL DEFAULT 0, "
            + "ranking INTEGER NOT NULL, "
            + "steps INTEGER NOT NULL DEFAULT 0, "
            + "today_steps INTEGER NOT NULL DEFAULT 0" + ");");
        LogUtils.i(sContext, "创建【好友排名表】");

        // 创建【新的好友消息表】
        sqldb.execSQL("CREATE TABLE IF NOT EXISTS "
            + "FriendRelation"
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "

            + "update_time TEXT, "
            + "user_id TEXT NOT NULL, "
            // 好友关系
            + "friend_status INTEGER NOT NULL, "
            // 网络消息读标志
            + "net_read INTEGER NOT NULL DEFAULT 0, "
            // 本地消息读标志
            + "local_read INTEGER NOT NULL DEFAULT 0, "
            // 显示状态
            + "show INTEGER NOT NULL DEFAULT 1" + "); ");

        LogUtils.i(sContext, "创建【新的好友消息表】");

        // 创建【用户运动数据统计表】
        sqldb.execSQL("CREATE TABLE IF NOT EXISTS "
            + "UserSportDataStatistics"
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "update_time TEXT, "
            + "user_id TEXT NOT NULL, "
            + "sport_start_time TEXT NOT NULL, "
            + "last_days INTEGER NOT NULL DEFAULT 0, "
            + "avg_day_steps INTEGER NOT NULL DEFAULT 0, "
            + "area TEXT, "
            + "friends_num INTEGER NOT NULL DEFAULT 0, "
            + "mutual_friends_ids TEXT, "
            + "max_day_steps_date TEXT, "
            + "max_day_steps_value INTEGER NOT NULL DEFAULT 0, "
            + "max_week_steps_start TEXT, "
            + "max_week_steps_over TEXT, "
            + "max_week_steps_value INTEGER NOT NULL DEFAULT 0, "
            + "max_day_floor_date TEXT, "
            + "max_day_floor_value INTEGER NOT NULL DEFAULT 0, "
            + "max_week_floor_start TEXT, "
            + "max_week_floor_over TEXT, "
            + "max_week_floor_value INTEGER NOT NULL DEFAULT 0" + "); ");

        // UserSportDataStatistics likewise has no unique user_id; UserSportDataStatisticsDao keeps
        // one row per user by reading before writing.
        LogUtils.i(sContext, "创建【用户运动数据统计表】");

        // 创建【更新时间统计表】
        sqldb.execSQL("CREATE TABLE IF NOT EXISTS "
            + "NewUpdateTime"
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "

            + "user_id TEXT NOT NULL, "
            // 七日排行榜更新时间
            + "sevendayranking_updatetime TEXT, "
            // 七日排行榜记录时间
            + "sevendayranking_curtime TEXT, "
            // 活跃时间更新时间
            + "activetime_updatetime TEXT, "
            // 详单更新时间
            + "detail_update_time TEXT, "
            + "ped_last_upload_time TEXT " + "); ");

        LogUtils.i(sContext, "创建【更新时间统计表】");

        // 创建【Common消息统计表】
        sqldb.execSQL("CREATE TABLE IF NOT EXISTS "
            + "client_server_msg"
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "

            + "user_id TEXT NOT NULL, "
            // 消息子类型
            + "msg_protype INTEGER NOT NULL DEFAULT 0, "
            // 消息ID
            + "msg_id TEXT NOT NULL, "
            // 消息时间
            + "msg_time TEXT NOT NULL, "
            + "msg_whole_link TEXT, "
            // 消息发起方
            + "msg_sender INTEGER NOT NULL DEFAULT 0, "
            + "msg_rows INTEGER NOT NULL DEFAULT 0, "
            // 消息发送状态
            + "msg_send_flag INTEGER NOT NULL DEFAULT 0, "
            // 消息网络读
            + "msg_net_read_flag INTEGER NOT NULL DEFAULT 0, "
            // 消息本地读
            + "msg_local_read_flag INTEGER NOT NULL DEFAULT 0); ");
        LogUtils.i(sContext, "创建【Common消息统计表】");

        // 创建【Special消息统计表】
        sqldb.execSQL("CREATE TABLE IF NOT EXISTS "
            + "msg_center_special_msg"
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "

            // 消息ID
            + "msg_id TEXT NOT NULL, "
            // 消息类型
            + "msg_type INTEGER NOT NULL DEFAULT 0, "
            // 推送消息条数
            + "msg_num INTEGER NOT NULL DEFAULT 1, "
            // 关键字
            + "msg_keyword TEXT, "
            // 文本内容
            + "msg_content TEXT, "
            // 图片URL
            + "msg_img_url TEXT, "
            // 缩略图URL
            + "msg_thumb_url TEXT, "
            // 图片本地存放路径
            + "msg_img_path TEXT, "
            // 缩略图本地存放路径
            + "msg_thumb_path TEXT, "
            // 图片规格大小
            + "msg_img_size TEXT, "
            // 图文消息链接
            + "msg_url TEXT " + "); ");
        LogUtils.i(sContext, "创建【Special消息统计表】");

        // 用户闹钟统计表
        sqldb.execSQL("CREATE TABLE IF NOT EXISTS "
            + "AlarmClockInfo"
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "user_id TEXT NOT NULL, "
            + "status INTEGER NOT NULL DEFAULT 0, "
            // 闹钟开始时间
            + "start  TEXT NOT NULL, "
            // 闹钟周期
            + "range  INTEGER NOT NULL DEFAULT 0, "
            // 每周哪些天循环
            + "weeks  INTEGER NOT NULL DEFAULT 0" + ");");
        LogUtils.i(sContext, "创建【闹钟信息统计表】");

        // 版本信息表
        sqldb.execSQL("CREATE TABLE if not exists "
            + "AppVersionInfo"
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "

            + "user_id TEXT NOT NULL, "
            // 版本号
            + "app_version TEXT, "
            // 版本描述
            + "app_desc TEXT, "
            // 更新URL
            + "app_download_url TEXT, "
            // 读标志
            + "app_read_flag INTEGER NOT NULL DEFAULT 0" + ");");
        // Fifteen tables in all; each one that onUpgrade drops must also be created here, or it is
        // gone after an upgrade.
        LogUtils.i(sContext, "创建【版本信息表】");

    }

    /** 升级数据库 */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper calls this from getWritableDatabase when the file's stored version is
        // below 17.
        if (oldVersion < newVersion) {
            LogUtils.i(sContext, "更新数据库");
            // Only files at version 11 or earlier get the column, added as nullable TEXT unlike
            // the NOT NULL column in onCreate, and the table's rows are kept. Example: upgrading
            // from 10 runs this ALTER, while upgrading from 14 skips it.
            if (oldVersion <= 11) {
                db.execSQL("ALTER TABLE " + "PersonalInfo" + " ADD " + "sportstarttime TEXT; ");
            }
            LogUtils.i(sContext, "删除【个人信息表】");

            // 删除【用户设备关系表】
            db.execSQL("DROP TABLE IF EXISTS '" + "UserDeviceRelation" + "'");
            LogUtils.i(sContext, "删除【用户设备关系表】");

            // 删除【计步器配置表】
            db.execSQL("DROP TABLE IF EXISTS '" + "PedometerConfig" + "'");
            LogUtils.i(sContext, "删除【计步器配置表】");

            // 删除【计步器信息表】
            db.execSQL("DROP TABLE IF EXISTS '" + "PedometerInfo" + "'");
            LogUtils.i(sContext, "删除【计步器信息表】");

            // 删除【半小时运动数据表】
            db.execSQL("DROP TABLE IF EXISTS '" + "HalfHourSportData" + "'");
            LogUtils.i(sContext, "删除【半小时运动数据表】");

            // 删除【天运动数据表】
            db.execSQL("DROP TABLE IF EXISTS '" + "DaySportData" + "'");
            LogUtils.i(sContext, "删除【天运动数据表】");

            // 删除【用户基本信息表】
            db.execSQL("DROP TABLE IF EXISTS '" + "UserBaseInfo" + "'");
            LogUtils.i(sContext, "删除【用户基本信息表】");

            // 删除【好友排名表】
            db.execSQL("DROP TABLE IF EXISTS '" + "FriendRanking" + "'");
            LogUtils.i(sContext, "删除【好友排名表】");

            // 删除【新的好友消息表】
            db.execSQL("DROP TABLE IF EXISTS '" + "FriendRelation" + "'");
            LogUtils.i(sContext, "删除【新的好友消息表】");

            // 删除【用户运动数据统计表】
            db.execSQL("DROP TABLE IF EXISTS '" + "UserSportDataStatistics" + "'");
            LogUtils.i(sContext, "删除【用户运动数据统计表】");

            // 删除【更新时间统计表】
            db.execSQL("DROP TABLE IF EXISTS '" + "NewUpdateTime" + "'");
            LogUtils.i(sContext, "删除【更新时间统计表】");

            // 删除【Common消息统计表】
            db.execSQL("DROP TABLE IF EXISTS '" + "client_server_msg" + "'");
            LogUtils.i(sContext, "删除【Common消息统计表】");

            // 删除【Special消息统计表】
            db.execSQL("DROP TABLE IF EXISTS '" + "msg_center_special_msg" + "'");
            LogUtils.i(sContext, "删除【Special消息统计表】");

            // 删除【闹钟信息统计表】
            db.execSQL("DROP TABLE IF EXISTS '" + "AlarmClockInfo" + "'");
            LogUtils.i(sContext, "删除【闹钟信息统计表】");

            // 删除【版本信息表】
            db.execSQL("DROP TABLE IF EXISTS '" + "AppVersionInfo" + "'");
            LogUtils.i(sContext, "删除【版本信息表】");

            // Recreates the dropped tables; PersonalInfo is left as it is because of IF NOT
            // EXISTS.
            onCreate(db);

        }
    }
}
