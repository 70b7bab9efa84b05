/*
 * Wraps android.util.Log so each message is tagged with the calling class, method and line, and
 * appends INFO, WARN and ERROR messages to a dated file on external storage. Every public v, d, i,
 * w and e overload goes through trace. trace builds the location tag by walking the stack, joins
 * the message with any throwable's stack trace, sends it to logcat at the chosen level and then
 * hands it to writeLog. writeLog writes only when external storage is mounted and a Context is
 * given, choosing a per-account directory from a stored preference.
 */
package com.valdatec.app.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import com.valdatec.app.constant.Configs;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;

/**
 * 日志工具类,写日志的存储方式注意
 */
public final class LogUtils {

    private LogUtils() {

    }

    // 类名
    public static final String TAG =
        LogUtils.class.getName();

    
    /**
     * Maps Log level constants to the one-letter prefix of each file line. Only I, W and E are
     * ever looked up, because writeLog is reached only for INFO and above.
     */
    public static final SparseArray<String> MAP_LOG_LEVELS = 
        new SparseArray<String>();

    static {

        MAP_LOG_LEVELS.put(
            Log.VERBOSE, "V");
        
        MAP_LOG_LEVELS.put(
            Log.DEBUG, "D");

        MAP_LOG_LEVELS.put(
            Log.INFO, "I");

        MAP_LOG_LEVELS.put(
            Log.WARN, "W");

        MAP_LOG_LEVELS.put(
            Log.ERROR, "E");

    }

    // 日志文件扩展名
    public static final String LOG_EXTENSION = ".log";

    /**
     * 输出VERBOSE级别的日志
     * 
     * @param context 上下文
     * @param strMsg 日志信息
     */
    public static void v(Context context, String strMsg) {
        trace(context, Log.VERBOSE, null, strMsg, null);

    }

    /**
     * 输出VERBOSE级别的日志
     * 
     * @param context 上下文
     * @param strTag 标记
     * @param strMsg 日志信息
     */
    public static void v(Context context, String strTag, String strMsg) {
        trace(context, Log.VERBOSE, strTag, strMsg, null);

    }

    /**
     * 输出DEBUG级别的日志
     * 
     * @param context 上下文
     * @param strMsg 日志信息
     */
    public static void d(Context context, String strMsg) {
        trace(context, Log.DEBUG, null, strMsg, null);

    }

    /**
     * 输出DEBUG级别的日志
     * 
     * @param context 上下文
     * @param strTag 标识
     * @param strMsg 日志信息
     */
    public static void d(Context context, String strTag, String strMsg) {
        trace(context, Log.DEBUG, strTag, strMsg, null);
    }

    /**
     * 输出INFO级别的日志
     * 
     * @param context 上下文
     * @param strMsg 日志信息
     */
    public static void i(Context context, String strMsg) {
        trace(context, Log.INFO, null, strMsg, null);

    }

    /**
     * 输出INFO级别的日志
     * 
     * @param context 上下文
     * @param strTag 标识
     * @param strMsg 日志信息
     */
    public static void i(Context context, String strTag, String strMsg) {
        trace(context, Log.INFO, strTag, strMsg, null);
    }

    /**
     * 输出WARN级别的日志
     * 
     * @param context 上下文
     * @param strMsg 日志信息
     */
    public static void w(Context context, String strMsg) {
        trace(context, Log.WARN, null, strMsg, null);

    }

    /**
     * 输出WARN级别的日志
     * 
     * @param context 上下文
     * @param strTag 标识
     * @param strMsg 日志信息
     */
    public static void w(Context context, String strTag, String strMsg) {
        trace(context, Log.WARN, strTag, strMsg, null);
    }

    /**
     * 输出ERROR级别的日志
     * 
     * @param context 上下文
     * @param strMsg 日志信息
     * @param e 异常
     */
    public static void e(Context context, String strMsg, Throwable e) {
        trace(context, Log.ERROR, null, strMsg, e);

    }

    /**
     * 输出ERROR级别的日志
     * 
     * @param context 上下文
     * @param strTag 标识
     * @param strMsg 日志信息
     * @param e 异常
     */
    public static void e(Context context, String strTag, String strMsg,
        Throwable e) {
        trace(context, Log.ERROR, strTag, strMsg, e);

    }

    private static void trace(Context context, int iLogLevel, String strTag,
        String strMsg, Throwable throwable) {

        String strNativeTag = strTag;

        Thread curThread = Thread.currentThread();

        StringBuffer sbTag = new StringBuffer();
        if (curThread != null) {

            StackTraceElement[] traceElements = curThread.getStackTrace();

            StackTraceElement traceElement = null;
            // Walks from the outermost frame inward and stops at the first frame whose next-inner
            // frame belongs to LogUtils, which is the code that called the public overload. For a
            // stack of trace, d, Foo.bar, the match is Foo.bar because the frame just inside it is
            // d. The comparison uses the fully qualified class name held in TAG.
            for (int i = traceElements.length - 1; i > 0; i--) {
                if (TAG.equals(traceElements[i - 1].getClassName())) {
                    traceElement = traceElements[i];
                    break;
                }
            }

            // When no frame matches, sbTag stays empty, so logcat and the file both get an empty
            // location.
            if (traceElement != null) {
                String strClassName = traceElement.getClassName();
                String strMethodName = traceElement.getMethodName();
                int iMethodLine = traceElement.getLineNumber();

                sbTag.append("[");
                sbTag.append(strClassName);
                sbTag.append(".");
                sbTag.append(strMethodName);
                sbTag.append(" ");
                sbTag.append(iMethodLine);
                sbTag.append("行");
                sbTag.append("]");

            }

        }

        // A caller-supplied tag is used for logcat only; the file line always uses the
        // stack-derived location instead.
        if (StringUtils.isNull(strNativeTag)) {

            strNativeTag = sbTag.toString();

        }

        StringBuffer sbNativeMsg = new StringBuffer();
        if (!StringUtils.isNull(strMsg)) {
            sbNativeMsg.append(strMsg);
        }

        if (throwable != null) {

            // The stack trace follows a CRLF on its own lines, in the same text sent to logcat and
            // to the file.
            sbNativeMsg.append("\r\n");

            StringWriter stringWriter = new StringWriter();

            PrintWriter printWriter = new PrintWriter(stringWriter);

            throwable.printStackTrace(printWriter);

            sbNativeMsg.append(stringWriter.toString());

        }

        String strNativeMsg = sbNativeMsg.toString();

        switch (iLogLevel) {

            case Log.VERBOSE:
                Log.v(strNativeTag, strNativeMsg);
                break;

            case Log.DEBUG:
                Log.d(strNativeTag, strNativeMsg);
                break;

            case Log.INFO:
                Log.i(strNativeTag, strNativeMsg);
                break;

            case Log.WARN:
                Log.w(strNativeTag, strNativeMsg);
                break;

            case Log.ERROR:
                Log.e(strNativeTag, strNativeMsg);
                break;

            // Levels outside the five handled constants are logged as verbose.
            default:
                Log.v(strNativeTag, strNativeMsg);
                break;
        }

        // INFO and above also go to the file; verbose and debug stay in logcat only.
        if (iLogLevel >= Log.INFO) {
            writeLog(context, iLogLevel, sbTag.toString(), strNativeMsg);

        }
    }

    /**
     * 将日志信息写入到文件
     * 
     * @param iLogLevel , 日志等级
     * @param strTag 日志标识
     * @param strMsg 内容
     */
    private static void writeLog(Context context, int iLogLevel, String strTag,
        String strMsg) {

        // Without mounted external storage the message is not persisted, and nothing is reported.
        boolean bSDCardExist =
            Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);

        if (bSDCardExist) {

            StringBuffer sbMsg = new StringBuffer();

            // Each file line reads: level letter, UTC date-time, location tag, message, then CRLF.
            sbMsg.append(MAP_LOG_LEVELS.get(iLogLevel));
            sbMsg.append(" ");
            sbMsg.append(TimeUtils.getCurUtcDateTimeString());
            sbMsg.append(" ");
            sbMsg.append(strTag);
            sbMsg.append(" ");
            sbMsg.append(strMsg);

            sbMsg.append("\r\n");

            StringBuffer sbFileName = new StringBuffer();
            // There is one file per UTC day, named by the current date string from TimeUtils plus
            // .log.
            sbFileName.append(TimeUtils.getCurUtcDateString());
            sbFileName.append(LOG_EXTENSION);

            // A null context, as SecurityUtils passes, skips the file write entirely, since both
            // the account preference and the system info need it.
            if(context != null){

                String strUserAccount = AppPreferencesUtils.getString(
                    context, "last_login_user_account");
                
                String strLogDirName = "";
                // Messages go under a folder named after the last logged-in account, or under
                // Common when none is stored.
                if(StringUtils.isNull(strUserAccount)){
                    strLogDirName = Configs.Dir.LOG_DIR+ File.separator+"Common";
                }else{
                    strLogDirName = Configs.Dir.LOG_DIR+ File.separator+strUserAccount;
                }
                
                
                FileUtils.createDir(strLogDirName);
                File file = new File(strLogDirName,sbFileName.toString());
                
                // The first entry of a new daily file is preceded by the text from
                // SystemInfoUtils.genInfo; later entries are written alone.
                if (!file.exists()) {
                        String strSysInfo =
                            SystemInfoUtils.genInfo(context);

                        strSysInfo += sbMsg.toString();
                        FileUtils.saveFile(
                            strLogDirName,
                            sbFileName.toString(), strSysInfo
                                .getBytes(Charset.defaultCharset()), false);

                } else {
                    FileUtils.saveFile(strLogDirName, sbFileName.toString(),
                        sbMsg.toString().getBytes(Charset.defaultCharset()), false);
                }
            } 

        }

    }

}
