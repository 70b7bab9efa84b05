/*
 * Lets the user pick an alarm time, a weekly repeat set and a wake range, then hands the alarm
 * back to V3AlarmActivity as a JSON extra. initVariable seeds the hour and minute from the current
 * user-zone time, or from an "alarmClock" JSON extra when one is present. initView then shows
 * those values and attaches listeners. Pressing a +/- button starts an AddNumber thread that steps
 * the shown hour or minute on the UI thread until release. Repeat and range edits come back
 * through onNewIntent and onResume, and saving rebuilds the start time from the shown text before
 * it is serialized.
 */
package com.valdatec.app.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdatec.app.R;
import com.valdatec.app.db.model.AlarmClockModel;
import com.valdatec.app.ui.support.BaseActivity;
import com.valdatec.app.util.AppPreferencesUtils;
import com.valdatec.app.util.TimeUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * 手环设置闹钟
 *
 */
public class V3AlarmSettingActivity extends BaseActivity implements View.OnClickListener{
    
    /**
     * Set to this activity in initVariable before any preference or service lookup uses it.
     */
    private Context mContext;

    // heads the page
    private ActionBar mActionBar;
    private Menu mMenu;
    private MenuInflater mMenuInflater;
    private RelativeLayout set_alarm_repeat, set_alarm_awaken; //选择闹钟闹钟重复的周期，和闹钟的唤醒模式
    private RelativeLayout add_alarm_hour, add_alarm_minute, subtract_alarm_hour, subtract_alarm_minute;
    private TextView alarm_hour, alarm_minute;
    private TextView mShowWeekRepeat, mShowAwakeRange; //显示闹钟的重复周期, 显示闹钟睡眠范围
  

    /**
     * Holds at most one running AddNumber: ACTION_DOWN adds one only when the list is empty, and
     * ACTION_UP stops it and empties the list.
     */
    private ArrayList<AddNumber> addList;//增加list

    //设置进来的闹钟时间
    private int mInitSetHour = 0;
    /**
     * Only used to seed mSetMinute; the field itself is not read later.
     */
    private int mInitSetMinute = 0;
    //调整后需要设置的闹钟时间
    private int mSetHour = 0;
    /**
     * Working values stepped by AddNumber with wrap-around (hour 0..23, minute 0..59); they are
     * shown through dealTime and read back from the TextViews on save.
     */
    private int mSetMinute = 0;

    /**
     * Result returned only by the save action; home and cancel return 1 with no data.
     */
    public static final int RESULT_CODE = 0x2003;

    /**
     * Counts taps on the hour or minute field: the first tap highlights it and resets the other
     * counter, the next one shows the cursor; the +/- clicks in onClick reset both to 0.
     */
    private int hourClicktimes = 0, minuteClicktimes = 0;//记录是否点击小时，分钟的次数
    /**
     * Day bit mask used by initAlarmWeekRepeat; 0 means no repeat, which getUIAlarmClock maps to
     * alarm status 1 and any other value to status 2.
     */
    private int repeatWeek;//重复周期，需要返回主界面
    private int aWakeRange;//睡眠范围，需要返回主界面

    /**
     * Created fresh in initVariable and filled by initAlarmClock, then by the JSON extra, then by
     * getUIAlarmClock at save time.
     */
    private AlarmClockModel mAlarmClockModel;//需要更新的闹钟数据
    private String mUserId;//用户id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v3_alarm_setting);
        initVariable();
        initView();
    }

    /**
     * mUserId must be read before initAlarmClock runs, because that method copies it into the
     * model.
     */
    public void initVariable() {
        mContext = this;
        //获取用户Id
        mUserId = AppPreferencesUtils.getLastLoginUserId(mContext);
        // Hour and minute are cut by fixed position, so the string is expected as "yyyy-MM-dd
        // HH:mm:ss"; for "2020-01-01 07:05:30" this gives 7 and 5.
        String curTime = TimeUtils.getCurUserZoneDateTimeString();
        mInitSetHour = Integer.parseInt(curTime.substring(11, 13));
        mInitSetMinute = Integer.parseInt(curTime.substring(14, 16));
        mSetHour = mInitSetHour;
        mSetMinute = mInitSetMinute;
        repeatWeek = 0;
        aWakeRange = 0;
        // Defaults (status 1, weeks 0, range 0, start tomorrow at the current HH:mm) are applied
        // first and are only partly overwritten when an existing alarm is passed in.
        mAlarmClockModel = new AlarmClockModel();
        //初始化闹钟
        initAlarmClock(curTime);

        //已有闹钟信息，需要保持不变
        String alarmClockModelInfo = getIntent().getStringExtra("alarmClock");
        // An existing alarm replaces the shown time, repeat and range, but start, weeks and range
        // reach the model only on save; user id, status, edit flag and position are copied
        // directly.
        if (alarmClockModelInfo != null) {
            JsonParser jsonParser = new JsonParser();
            JsonElement jsonEmtResponse = jsonParser.parse(alarmClockModelInfo);
            JsonObject jsonObjResponse = jsonEmtResponse.getAsJsonObject();
            //闹钟的起始时间
            mInitSetHour = Integer.parseInt(jsonObjResponse.get("start").getAsString().substring(11, 13));
            // "start" is cut at the same offsets as the current time, so it must use the same
            // layout.
            mInitSetMinute = Integer.parseInt(jsonObjResponse.get("start").getAsString().substring(14, 16));
            mSetHour = mInitSetHour;
            mSetMinute = mInitSetMinute;

            //闹钟的重复周期
            repeatWeek = jsonObjResponse.get("weeks").getAsInt();
            //闹钟的睡眠范围
            aWakeRange = jsonObjResponse.get("range").getAsInt();

            // Any missing key here makes get(...) return null and the call throw, so the extra
            // must carry all seven keys written by getAlarmClockInfoJson.
            mAlarmClockModel.setUserId(jsonObjResponse.get("user_id").getAsString());
            mAlarmClockModel.setAlarmStatus(jsonObjResponse.get("status").getAsInt());
            mAlarmClockModel.setAlarmEdit(jsonObjResponse.get("edit_alarm").getAsInt());
            mAlarmClockModel.setAlarmPosition(jsonObjResponse.get("position").getAsInt());
        }

    }

    /**
     * Must run after initVariable, since it displays mSetHour, mSetMinute, repeatWeek and
     * aWakeRange.
     */
    private void initView() {
        //设置标题栏
        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setTitle("设置闹钟");
        set_alarm_repeat = (RelativeLayout)findViewById(R.id.set_alarm_repeat);
        set_alarm_awaken = (RelativeLayout)findViewById(R.id.set_alarm_awaken);
        add_alarm_hour = (RelativeLayout)findViewById(R.id.add_alarm_hour);
        add_alarm_minute = (RelativeLayout)findViewById(R.id.add_alarm_minute);
        subtract_alarm_hour = (RelativeLayout)findViewById(R.id.subtract_alarm_hour);
        subtract_alarm_minute = (RelativeLayout)findViewById(R.id.subtract_alarm_minute);
        alarm_hour = (TextView)findViewById(R.id.alarm_hour);
        alarm_minute = (TextView)findViewById(R.id.alarm_minute);
        mShowWeekRepeat = (TextView) findViewById(R.id.show_repeat_weak);
        mShowAwakeRange = (TextView) findViewById(R.id.show_awake_range);

        set_alarm_repeat.setOnClickListener(this);
        set_alarm_awaken.setOnClickListener(this);
        add_alarm_hour.setOnClickListener(this);
        add_alarm_minute.setOnClickListener(this);
        subtract_alarm_hour.setOnClickListener(this);
        subtract_alarm_minute.setOnClickListener(this);

        // Created here, before the touch listeners are attached, so setTimeButtonActive never sees
        // it null.
        addList = new ArrayList<>();

        // dealTime pads to two digits, so 7 shows as "07"; getUIAlarmClock later splices this text
        // directly into the time string.
        alarm_hour.setText(dealTime(mSetHour));
        alarm_minute.setText(dealTime(mSetMinute));
        alarm_hour.setCursorVisible(false);
        alarm_minute.setCursorVisible(false);
        alarm_hour.setHighlightColor(Color.rgb(36, 126, 160));
        alarm_minute.setHighlightColor(Color.rgb(36, 126, 160));
        // Reflects the values from the JSON extra, or the zero defaults, which show as the
        // no-repeat label and "off".
        mShowWeekRepeat.setText(initAlarmWeekRepeat(repeatWeek));
        mShowAwakeRange.setText(initAwakeRange(aWakeRange));

        // A single listener instance serves all four +/- buttons and dispatches on the view id.
        AlarmTimeOnTouchListener mAlarmTimeOnTouchListener = new AlarmTimeOnTouchListener();
        add_alarm_minute.setOnTouchListener(mAlarmTimeOnTouchListener);

        add_alarm_hour.setOnTouchListener(mAlarmTimeOnTouchListener);

        subtract_alarm_hour.setOnTouchListener(mAlarmTimeOnTouchListener);

        subtract_alarm_minute.setOnTouchListener(mAlarmTimeOnTouchListener);
    }

    /**
     * 初始化闹钟
     * @param initTime
     */
    public void initAlarmClock(String initTime) {
        //初始化闹钟（开始时间指向明天）
        mAlarmClockModel.setAlarmStartTime(initTime);
        // Positions 0..10 hold the date and 11..16 hold HH:mm in the "yyyy-MM-dd HH:mm:ss" layout.
        String curDate = initTime.substring(0, 10);
        String curTimeHHMM = initTime.substring(11, 16);
        try {
            // Parses only the date, so this is midnight of today, which modDay moves forward by
            // one day before formatting.
            String modTimeStr = TimeUtils.format(TimeUtils.modDay(TimeUtils.parseMillis(curDate, "yyyy-MM-dd"), 1), "yyyy-MM-dd kk:mm:ss");
            // Swaps the time part of the next-day string for the current HH:mm, e.g. now
            // "2020-01-01 07:05" gives a start on 2020-01-02 at 07:05. If parsing fails, the start
            // stays at initTime, which was set on the first line.
            mAlarmClockModel.setAlarmStartTime(modTimeStr.replaceFirst(modTimeStr.substring(11, 16), curTimeHHMM));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Defaults for a new alarm: status 1 and repeat and range both 0, the value the existing
        // comment marks as off.
        mAlarmClockModel.setUserId(mUserId);
        mAlarmClockModel.setAlarmStatus(1);
        mAlarmClockModel.setAwakeWeeks(0);
        mAlarmClockModel.setAwakeRange(0); //0 关闭
    }

    /**
     * 获取页面对应的闹钟
     */
    public void getUIAlarmClock() {
        // Result depends only on the shown TextView text and the two fields, not on mSetHour or
        // mSetMinute.
        String curTime = TimeUtils.getCurUserZoneDateTimeString();
        // Keeps "yyyy-MM-dd HH:mm:" and zeroes the seconds so both times compare at whole minutes.
        curTime = curTime.substring(0, 17) + "00";//秒数置为00
        String setStrHour = alarm_hour.getText().toString().trim();
        String setStrMinute = alarm_minute.getText().toString().trim();
        // Builds today's date with the chosen time, e.g. "2020-01-01 " + "07" + ":" + "30" +
        // ":00".
        String setTime = curTime.substring(0, 11) + setStrHour + ":" + setStrMinute + ":00";//设置的时间yyyy-MM-dd HH:mm:ss
        // Per the branch comments, a positive gap means the chosen time is still ahead today; zero
        // or negative means it has already passed.
        long gapMinute = TimeUtils.calMinutes(curTime, setTime);

        // Example: at 08:00 a chosen 09:15 fires today, while a chosen 07:00, or exactly 08:00,
        // moves to 07:00 tomorrow.
        if (gapMinute > 0) {
            mAlarmClockModel.setAlarmStartTime(setTime);//现在时间比闹钟时间小，表示就今天闹一下
        } else if (gapMinute <= 0) {
            String modTimeStr;
            try {
                // On ParseException the start time keeps whatever was set before: the
                // initAlarmClock default, or the value from an earlier save.
                modTimeStr = TimeUtils.format(TimeUtils.modDay(TimeUtils.parseMillis(setTime, "yyyy-MM-dd HH:mm:ss"), 1), "yyyy-MM-dd kk:mm:ss");
                mAlarmClockModel.setAlarmStartTime(modTimeStr);//现在时间比闹钟时间大，表示明天再闹
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Status follows the repeat mask: 1 for a single alarm, 2 once any day bit is set.
        if(repeatWeek == 0) {
            mAlarmClockModel.setAlarmStatus(1);
        } else {
            mAlarmClockModel.setAlarmStatus(2);
        }
        mAlarmClockModel.setAwakeWeeks(repeatWeek);
        mAlarmClockModel.setAwakeRange(aWakeRange); //0 关闭
    }

    /**
     * 将闹钟数据转换为jsonString
     * @return jsonString
     */
    public String getAlarmClockInfoJson() {
        // Every value is stored as a string, so numbers such as status and weeks are serialized as
        // JSON strings; the JSON parsing in initVariable still reads them with getAsInt and
        // getAsString.
        HashMap<String, String> map = new HashMap<>();
        map.put("user_id", mAlarmClockModel.getUserId());
        map.put("status", String.valueOf(mAlarmClockModel.getAlarmStatus()));
        map.put("start", mAlarmClockModel.getAlarmStartTime());
        map.put("range", String.valueOf(mAlarmClockModel.getAwakeRange()));
        map.put("weeks", String.valueOf(mAlarmClockModel.getAwakeWeeks()));
        map.put("edit_alarm", String.valueOf(mAlarmClockModel.getAlarmEdit()));
        map.put("position", String.valueOf(mAlarmClockModel.getAlarmPosition()));
        Gson gson = new Gson();
        return gson.toJson(map);
    }

    /**
     * Returns true for every item, including ones not matched below, after letting the superclass
     * see the event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        Intent save_Intent;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home and cancel both close with result 1 and no data, so the caller gets no
                // alarm.
                this.setResult(1);
                this.finish();
                this.overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out); //从左到右
                break;
            case R.id.set_alarm_cancel:
                this.setResult(1);
                finish();
                this.overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out); //从左到右
                break;
            case R.id.set_alarm_save:
                // Must run before serializing, since it writes the start time, status, weeks and
                // range into the model.
                getUIAlarmClock();
                save_Intent = new Intent(this, V3AlarmActivity.class);
                save_Intent.putExtra("alarmClock", getAlarmClockInfoJson());
                setResult(RESULT_CODE, save_Intent);
                finish();
                this.overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out); //从左到右
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 监听返回事件，回退正常返回主界面
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled;
        Intent back_Intent;
        // Only the first back press is handled here; repeated key events and other keys go to the
        // superclass. Instead of finishing, it restarts V3AlarmActivity with CLEAR_TOP.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            back_Intent = new Intent(this, V3AlarmActivity.class);
            back_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(back_Intent);
            this.overridePendingTransition(R.anim.rank_alpha_in, R.anim.slide_right_out);
            isHandled = true;
        } else {
            isHandled = super.onKeyDown(keyCode, event);
        }
        return isHandled;
    }

    /**
     * Drives press-and-hold stepping: DOWN hides the soft keyboard and starts one AddNumber for
     * the pressed view; UP clears focus from both fields and stops it.
     */
    @SuppressWarnings("deprecation")
    private void setTimeButtonActive(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // The size check keeps a second DOWN, before any UP, from starting a second thread
                // for another button.
                if(addList.size() == 0) {
                    AddNumber mAddNumber = new AddNumber(v);
                    mAddNumber.isPress = true;
                    mAddNumber.start();
                    addList.add(mAddNumber);
                }
                break;
            case MotionEvent.ACTION_UP:
                alarm_hour.clearFocus();
                alarm_minute.clearFocus();

                // Clearing isPress lets the thread leave its loop after its current sleep; the
                // list is emptied either way so the next press can start again.
                if(addList.size() != 0) {
                    AddNumber buffer = addList.get(0);
                    buffer.isPress = false;
                }
                addList.clear();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        mMenuInflater = getMenuInflater();
        mMenuInflater.inflate(R.menu.set_alarm, mMenu);
        return true;
    }

    //将小时与分钟由int型转为string型
    private String dealTime(int time) {
        // Pads single digits with a leading zero: 5 gives "05", 12 stays "12".
        String res = time + "";
        if(time < 10) {
            res = 0 + "" + time;
        }
        return res;
    }

    /**
     * 点击事件处理
     * @param v
     */
    public void onClick(View v) {
        Intent repeat_Intent, awake_Intent;
        switch(v.getId()) {
            // The +/- buttons get their click after the touch listener returns false; they only
            // reset the field look, hide the cursors and zero both tap counters, because stepping
            // is done by AddNumber.
            case R.id.add_alarm_hour:
                alarm_hour.setBackgroundResource(R.drawable.bg_edittext_normal);
                alarm_hour.setCursorVisible(false);
                alarm_minute.setCursorVisible(false);
                hourClicktimes = 0;
                minuteClicktimes = 0;
                break;
            case R.id.subtract_alarm_hour:
                alarm_hour.setBackgroundResource(R.drawable.bg_edittext_normal);
                alarm_hour.setCursorVisible(false);
                alarm_minute.setCursorVisible(false);
                hourClicktimes = 0;
                minuteClicktimes = 0;
                break;
            case R.id.add_alarm_minute:
                alarm_minute.setBackgroundResource(R.drawable.bg_edittext_normal);
                alarm_hour.setCursorVisible(false);
                alarm_minute.setCursorVisible(false);
                hourClicktimes = 0;
                minuteClicktimes = 0;
                break;
            case R.id.subtract_alarm_minute:
                alarm_minute.setBackgroundResource(R.drawable.bg_edittext_normal);
                alarm_hour.setCursorVisible(false);
                alarm_minute.setCursorVisible(false);
                hourClicktimes = 0;
                minuteClicktimes = 0;
                break;
            // Passes the current mask to the cycle screen; the chosen value is expected back as a
            // "weekRepeat" extra read in onResume.
            case R.id.set_alarm_repeat:
                repeat_Intent = new Intent(this, SetAlarmCycleActivity.class);
                repeat_Intent.putExtra("weekRepeat", repeatWeek);
                repeat_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(repeat_Intent);
                this.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out); //从左到右
                break;
            case R.id.set_alarm_awaken:
                awake_Intent = new Intent(this, SetAlarmAwakeActivity.class);
                awake_Intent.putExtra("awakeRange", aWakeRange);
                awake_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(awake_Intent);
                this.overridePendingTransition(R.anim.slide_right_in, R.anim.rank_alpha_out); //从左到右
                break;
        }
    }

    /**
     * 重新可见时，重新显示相关信息
     */
    @Override
    protected void onResume() {

        // -1 marks an extra as absent, as on the first launch, so the values from initVariable are
        // kept; otherwise the new value is stored and shown.
        int tempAwakeRange = getIntent().getIntExtra("awakeRange", -1);
        int tempRepeatWeek = getIntent().getIntExtra("weekRepeat", -1);

        if (tempAwakeRange != -1) {
            aWakeRange = tempAwakeRange;
            mShowAwakeRange.setText(initAwakeRange(aWakeRange));
        }

        if (tempRepeatWeek != -1) {
            repeatWeek = tempRepeatWeek;
            mShowWeekRepeat.setText(initAlarmWeekRepeat(repeatWeek));
        }

        // Reads getIntent(), which onNewIntent replaces when this activity is brought back, so the
        // extras are the most recent ones.
        super.onResume();
    }

    /**
     * 再次启动已存在的activity时，更新intent，使onResume中可以获取最新的intent
     *
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Without this, getIntent() in onResume would keep returning the launch intent and ignore
        // the returned repeat and range.
        setIntent(intent);//updates the intent
    }


    /**
     * Only 10, 20 and 30 get a minute label; 0 and any other value show the off label.
     */
    private String initAwakeRange(int range) {
        return range == 10 ? "10分钟" : range == 20 ? "20分钟" : range == 30 ? "30分钟" : "关闭";
    }

    /**
     * 显示重复的星期
     * @param data
     * @return
     */
    public static String initAlarmWeekRepeat(int data) {
        String repeatText;
        // Keeps the low seven bits, one per day.
        int weekMask = data & 0x7F;

        // 0x7F is all seven bits and gives the daily label; 0x3E is bits 1..5, the Monday..Friday
        // entries below, and gives the workday label.
        if(weekMask == 0x7F) {
            repeatText = "每日";//每日
        }else if(weekMask == 0x3E) {
            repeatText = "工作日";//工作日
        }else if(weekMask == 0x00){
            repeatText = "闹钟";
        }else {
            StringBuffer buffer = new StringBuffer();
            // Turns the mask into its binary digits read as a decimal number and zero-pads them to
            // eight characters, e.g. 0x05 gives "101", then "00000101". Index 7 is bit 0.
            String sData = Integer.toBinaryString(weekMask);
            // Reading "101" back as a number keeps the zero-padding right-aligned, so each
            // character still matches its bit.
            char[] repeatDatas = String.format(Locale.US, "%08d", Long.parseLong(sData)).toCharArray();
            if(repeatDatas[7] == '1')
                buffer.append("周日");
            if(repeatDatas[6] == '1')
                buffer.append(",周一");
            if(repeatDatas[5] == '1')
                buffer.append(",周二");
            if(repeatDatas[4] == '1')
                buffer.append(",周三");
            if(repeatDatas[3] == '1')
                buffer.append(",周四");
            if(repeatDatas[2] == '1')
                buffer.append(",周五");
            if(repeatDatas[1] == '1')
                buffer.append(",周六");
            // Removes the leading comma when Sunday is unset; for 0x05 the result is "周日,周二", and
            // for 0x06 it is "周一,周二".
            repeatText = buffer.toString().startsWith(",") ? buffer.toString().substring(1) : buffer.toString();
        }
        return repeatText;
    }

    /**
     * 对应点击时长控制不同的线程控制
     */
    class AddNumber extends Thread {
        /**
         * Set true by setTimeButtonActive before start() and false on ACTION_UP, which ends the
         * loop.
         */
        private boolean isPress = false;
        /**
         * Delay between steps: it starts at 400 ms and drops by 30 after each step while above 100
         * (400, 370, ..., 130, 100), then stays at 100, so holding speeds up.
         */
        long sleeptime = 400;
        private View mView;

        public AddNumber(View view){
            mView = view;
        }

        @Override
        public void run() {
            super.run();
            // The first step is posted before the first sleep, so one press always moves the value
            // at least once.
            while (isPress) {
                // Fields and TextViews are changed only inside runOnUiThread, so this worker
                // thread never touches the views itself.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        switch(mView.getId()){
                            case R.id.add_alarm_hour:
                                // Hours wrap, so 23 + 1 becomes 0 and 0 - 1 becomes 23; the minute
                                // cases wrap the same way at 59 and 0.
                                if(mSetHour < 23) {
                                    mSetHour++;
                                }else {
                                    mSetHour = 0;
                                }
                                alarm_hour.setText(dealTime(mSetHour));
                                break;
                            case R.id.subtract_alarm_hour:
                                if(mSetHour > 0) {
                                    mSetHour--;
                                }else {
                                    mSetHour = 23;
                                }
                                alarm_hour.setText(dealTime(mSetHour));
                                break;
                            case R.id.add_alarm_minute:
                                if(mSetMinute < 59) {
                                    mSetMinute++;
                                }else {
                                    mSetMinute = 0;
                                }
                                alarm_minute.setText(dealTime(mSetMinute));
                                break;
                            case R.id.subtract_alarm_minute:
                                if(mSetMinute > 0) {
                                    mSetMinute--;
                                }else {
                                    mSetMinute = 59;
                                }
                                alarm_minute.setText(dealTime(mSetMinute));
                                break;
                            default:
                                break;
                        }
                    }
                });

                // An interrupt is only printed; the loop then goes on, still governed by isPress.
                try {
                    Thread.sleep(sleeptime);
                    if(sleeptime > 100) {
                        sleeptime -= 30;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 监听不同按钮的事件
     *
     */
    class AlarmTimeOnTouchListener implements View.OnTouchListener {
        /**
         * Hour and minute field taps manage highlight and cursor by tap count; the four +/-
         * buttons go to setTimeButtonActive.
         */
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId()) {
                case R.id.add_alarm_hour:
                    setTimeButtonActive(v, event);
                    break;
                case R.id.alarm_hour:
                    // First tap on the hour field highlights it, clears the minute highlight and
                    // refills an empty minute field from mSetMinute; a second tap shows the cursor
                    // instead.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (hourClicktimes == 0) {
                            hourClicktimes++;
                            minuteClicktimes = 0;//重置为0（即未点击）
                            alarm_minute.setCursorVisible(false);
                            alarm_hour.setBackgroundResource(R.drawable.bg_edittext_focused);
                            alarm_minute.setBackgroundResource(R.drawable.bg_edittext_normal);

                            if (alarm_minute.getText().toString().equals(""))
                                alarm_minute.setText(dealTime(mSetMinute));

                        } else {
                            alarm_hour.setCursorVisible(true);
                            alarm_minute.setCursorVisible(false);
                            alarm_hour.setBackgroundResource(R.drawable.bg_edittext_normal);
                        }
                    }
                    // Select-all on focus is enabled on release, so the next focus selects the
                    // whole hour text.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        alarm_hour.setSelectAllOnFocus(true);

                    }
                    break;
                case R.id.subtract_alarm_hour:
                    setTimeButtonActive(v, event);
                    break;
                case R.id.add_alarm_minute:
                    setTimeButtonActive(v, event);
                    break;
                case R.id.alarm_minute:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if(minuteClicktimes == 0) {
                            minuteClicktimes++;
                            hourClicktimes = 0;//重置为0
                            alarm_hour.setCursorVisible(false);
                            alarm_minute.setBackgroundResource(R.drawable.bg_edittext);
                            alarm_hour.setBackgroundResource(R.drawable.bg_edittext_normal);

                            if (alarm_hour.getText().toString().equals(""))
                                alarm_hour.setText(dealTime(mSetHour));

                        }else {
                            alarm_minute.setCursorVisible(true);
                            alarm_hour.setCursorVisible(false);
                            alarm_minute.setBackgroundResource(R.drawable.bg_edittext_normal);
                        }
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        alarm_minute.setSelectAllOnFocus(true);

                    }
                    break;
                case R.id.subtract_alarm_minute:
                    setTimeButtonActive(v, event);
                    break;
                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so the views' click handling in onClick
            // still runs.
            return false;
        }
    }
}
