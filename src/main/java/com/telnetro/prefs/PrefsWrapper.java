/*
 * Wraps the app's default SharedPreferences for string and boolean settings, with a fixed default
 * for each known key. It also holds process-wide static state: the detected video size and type
 * that VideoFrame writes, the local recording and snapshot folders, and reLogin. Getters check the
 * matching default map first, so only listed keys can be read. The folder methods must run before
 * the path getters return anything but null; the file-name and bitrate helpers keep no state.
 */
package com.telnetro.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class PrefsWrapper {
    //用户登录帐号和密码保存的key值
    public static final String LOGIN_ACCOUNT = "login_account";
    public static final String LOGIN_PASSWORD = "login_password";
    public static final String AUDIO_PLAY = "audio_play";
    public static final String AUDIO_UPLOAD = "audio_upload";
    //服务器地址和端口的key值
    public static final String SERVER_ADDR = "net_server_addr";
    public static final String SERVER_PORT = "net_server_port";

    public static final String USE_WIFI = "net_wifi";

    public static final String USE_3G = "net_3g";


    //视频参数质量和帧率的key值
    public static final String VIDEO_QUALITY = "video_quality";

    public static final String VIDEO_FPS = "video_fps";
    //网页版服务器地址和端口的key值
    public static final String WEB_SERVER_ADDR = "web_server_addr";
    public static final String WEB_SERVER_PORT = "web_server_port";

    //语音通道

    public static final String VOICE_UPLOAD = "voice_channel";


    public static final String VIDEO_CHANNEL = "video_channel";

    public static final String LOCAL_VIDEO_FILE_DIR = "lenz/video";
    //将视频录制和图像快照目录区分开
    public static final String LOCAL_IMAGE_FILE_DIR = "lenz/Image";
    /**
     * Both paths stay null until the matching prepare...Folders method stores them.
     */
    public static String localVideoFilePath = null;
    public static String localImageFilePath = null;

    public static final String VIDEO_REC = "video_record";

    public static final int VIDEO_MAX_FPS = 15;

    /**
     * These stay at 352 by 288 until VideoFrame matches a body prefix and overwrites them, for
     * example with 704 by 576 for its first table.
     */
    public static int VIDEO_MAX_WIDTH = 352;

    public static int VIDEO_MAX_HEIGHT = 288;

    public static boolean reLogin = false;
    /**
     * 0 means no size has been chosen yet; VideoFrame sets 1 to 4 on a match and then stops
     * comparing, so setting it back to 0 makes the next frame be checked again.
     */
    public static int geshiType = 0;
    private SharedPreferences prefs;

    /**
     * Holds the defaults and also lists the readable string keys: a key missing here reads as null
     * even if a value is stored for it.
     */
    private static final HashMap<String, String> STRING_PREFS = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
        {
            put(LOGIN_ACCOUNT, "");
            put(LOGIN_PASSWORD, "");
            put(SERVER_ADDR, "203.0.113.10");

            put(SERVER_PORT, "8554");
            put(VIDEO_QUALITY, "2");
            put(VIDEO_FPS, "6");
            put(WEB_SERVER_ADDR, "");
            put(WEB_SERVER_PORT, "");
            put(VOICE_UPLOAD, "0");
        }
    };
    /**
     * Has the same role for boolean keys; only USE_WIFI defaults to true.
     */
    private static final HashMap<String, Boolean> BOOLEAN_PREFS = new HashMap<String, Boolean>() {
        private static final long serialVersionUID = 1L;
        {
            put(USE_WIFI, true);
            put(USE_3G, false);
            put(VIDEO_REC, false);
            put(AUDIO_PLAY, false);
            put(AUDIO_UPLOAD, false);
        }
    };
    /**
     * commit() writes synchronously before returning; its success result is ignored here.
     */
    public void setPreferenceStringValue(String key, String value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }
    public void setPreferenceBooleanValue(String key, boolean value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
    private static String gPrefStringValue(SharedPreferences aPrefs,  String key)
    {
        String result = null;
        if(STRING_PREFS.containsKey(key)){
            result = aPrefs.getString(key,STRING_PREFS.get(key));
        }
        return result;
    }
    private static Boolean gPrefBooleanValue(SharedPreferences aPrefs, String key)
    {
        Boolean result = null;
        if(BOOLEAN_PREFS.containsKey(key)){
            result = aPrefs.getBoolean(key,BOOLEAN_PREFS.get(key));
        }
        return result;
    }
    public String getPreferenceStringValue(String key)
    {
        return gPrefStringValue(prefs,key);
    }
    /**
     * Returns the built-in default without reading storage, or null for an unknown key.
     */
    public String getPreferenceStringDefValue(String key)
    {
        return STRING_PREFS.get(key);
    }
    public Boolean getPreferenceBooleanValue(String key)
    {
        return gPrefBooleanValue(prefs,key);
    }
    public PrefsWrapper(Context aContext)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
    }
    public static String getLocalVideoFilePath()
    {
        return localVideoFilePath;
    }
    public static String getLocalImageFilePath()
    {
        return localImageFilePath;
    }
    /**
     * The name is the current local time, to the second, as 14 digits plus ".h64"; two calls
     * within the same second give the same name.
     */
    public static String getNewLocalVideoFileName()
    {
        long now = System.currentTimeMillis();
        Date curDate = new Date(now);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileName = formatter.format(curDate);
        fileName += ".h64";
        return fileName;
    }
    public static String getNewLocalImageFileName()
    {
        long now = System.currentTimeMillis();
        Date curDate = new Date(now);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileName = formatter.format(curDate);
        fileName += ".jpg";
        return fileName;
    }
    public static String prepareLocalVideoFolders()
    {
        String androidDataDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        String lenzApiDir = androidDataDir + "/" + LOCAL_VIDEO_FILE_DIR + "/";
        // Removes whitespace and the other listed character from anywhere in the path.
        lenzApiDir = lenzApiDir.replaceAll("(\\s| )", "");
        // Collapses repeated slashes; one pass turns "///" into "//", so it loops until none are
        // left.
        while(lenzApiDir.matches(".*\\/\\/.*"))
        {
            lenzApiDir = lenzApiDir.replaceAll("\\/\\/", "/");
        }
        File f = new File(lenzApiDir);
        // mkdirs also creates missing parents; the path is stored and returned whatever mkdirs
        // reports.
        f.mkdirs();
        localVideoFilePath = lenzApiDir;
        return lenzApiDir;
    }
    public static String prepareLocalImageFolders()
    {
        String androidDataDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        String lenzApiDir = androidDataDir + "/" + LOCAL_IMAGE_FILE_DIR + "/";
        lenzApiDir = lenzApiDir.replaceAll("(\\s| )", "");
        while(lenzApiDir.matches(".*\\/\\/.*"))
        {
            lenzApiDir = lenzApiDir.replaceAll("\\/\\/", "/");
        }
        File f = new File(lenzApiDir);
        f.mkdirs();
        localImageFilePath = lenzApiDir;
        return lenzApiDir;
    }
    /**
     * Maps a quality level to a bitrate: 2 gives 192, 3 gives 384, 4 gives 512, and 1 or any other
     * value gives 128.
     */
    public static int getBitrateFromQuality(final int quality)
    {
        int result = 128;
        switch(quality)
        {
            case 2:
                result = 192;
                break;
            case 3:
                result = 384;
                break;
            case 4:
                result = 512;
                break;
        }
        return result;
    }
    public static int Usernums=0;

}
