/*
 * Wraps one private SharedPreferences file, named by Constants.SharedPreferences_KEY, behind typed
 * getters and setters for group ids, company ids, video server settings, remote command values and
 * login data. A single instance is shared process-wide. Every setter writes through one cached
 * editor and commits at once, so a value is on disk before the setter returns. Getters fall back
 * to an empty string, 0 or false when a key was never stored. Only the group id list is stored as
 * a Java-serialized object encoded in Base64.
 */
package com.zendetro.r2.zsjt.sjsp.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zendetro.r2.zsjt.utils.Base64Coder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DataPreferences
{

	private SharedPreferences mPref;
	private SharedPreferences.Editor mEditor;

	private final String GROUP_ID = "group_id";
	private final String COMPANY_ID = "company_id";
	private final String COMPANY_CMP = "company_cmp";
	private final String VIDEO_IP = "video_ip";
	private final String VIDEO_PORT = "video_port";
	private final String VIDEO_USER = "video_user";
	private final String VIDEO_PWD = "video_pwd";
	private final String REMOTE_URL = "remote_url"; // 远程指挥URL
	private final String REMOTE_CODE = "remote_code"; // 远程指挥ID
	
	/**
	 * Created lazily: the Context passed to the first getInstance call is the one used, and
	 * contexts passed later are ignored.
	 */
	private static DataPreferences instance = null;

	private DataPreferences(Context context)
	{
		mPref = context.getSharedPreferences(Constants.SharedPreferences_KEY, Context.MODE_PRIVATE);
		// One editor is kept and reused by all setters, and each setter commits right after its
		// put, so no change waits for a later call.
		mEditor = mPref.edit();
	}

	public static DataPreferences getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new DataPreferences(context);
		}
		return instance;
	}

	/**
	 * 供getSharedPreferences获取方法使用
	 */
	public SharedPreferences getDataPre()
	{
		return mPref;
	}

	/********************** 远程指挥URL *************************/
	public void setRemoteUrl(String remoteUrl)
	{
		mEditor.putString(REMOTE_URL, remoteUrl);
		mEditor.commit();
	}

	public String getRemoteUrl()
	{
		return mPref.getString(REMOTE_URL, "");
	}

	/********************** 远程指挥ID *************************/
	public void setRemoteCode(String remoteCode)
	{
		mEditor.putString(REMOTE_CODE, remoteCode);
		mEditor.commit();
	}

	public String getRemoteCode()
	{
		return mPref.getString(REMOTE_CODE, "");
	}
	
	
	/********************** 分组 *************************/
	/**
	 * 读出List
	 */
	public List<String> getGroupId()
	{
		// Returned as is when the object stream cannot be read back as an ArrayList, so unreadable
		// stored data yields an empty list instead of an exception.
		List<String> result = new ArrayList<String>();
		// The Base64 decode runs before the try block, so only failures while reading the object
		// stream are caught below.
		byte[] groupIdBytes = Base64Coder.decode(mPref.getString(GROUP_ID, null));
		ByteArrayInputStream bais = new ByteArrayInputStream(groupIdBytes);
		try
		{
			ObjectInputStream ois = new ObjectInputStream(bais);
			// The stored object must be an ArrayList, which is what setGroupId writes when given
			// one; the element type is not checked here.
			result = (ArrayList<String>) ois.readObject();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 放入List
	 * 
	 * @param value
	 */
	public void setGroupId(List<String> value)
	{
		try
		{
			ByteArrayOutputStream toByte = new ByteArrayOutputStream();
			// The write path mirrors getGroupId in reverse: it serializes the list, Base64-encodes
			// the bytes and stores the text under GROUP_ID. On IOException nothing is stored and
			// the previous value stays.
			ObjectOutputStream oos = new ObjectOutputStream(toByte);
			oos.writeObject(value);
			String groupIdBase64 = new String(Base64Coder.encode(toByte.toByteArray()));
			mEditor.putString(GROUP_ID, groupIdBase64);
			mEditor.commit();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/********************** CompanyId *************************/

	public String getCompanyId()
	{
		return mPref.getString(COMPANY_ID, "");
	}

	public void setCompanyId(String comId)
	{
		mEditor.putString(COMPANY_ID, comId);
		mEditor.commit();
	}

	/********************** CompanyCMP *************************/

	public String getCompanyCMP()
	{
		return mPref.getString(COMPANY_CMP, "");
	}

	public void setCompanyCMP(String com_cmp)
	{
		mEditor.putString(COMPANY_CMP, com_cmp);
		mEditor.commit();
	}

	/********************** VIDEO_IP *************************/

	public String getVideoIp()
	{
		return mPref.getString(VIDEO_IP, "");
	}

	public void setVideoIp(String videoIp)
	{
		mEditor.putString(VIDEO_IP, videoIp);
		mEditor.commit();
	}

	public int getVideoPort()
	{
		// Returns 0 when no port has been stored.
		return mPref.getInt(VIDEO_PORT, 0);
	}

	public void setVideoPort(int videoPort)
	{
		mEditor.putInt(VIDEO_PORT, videoPort);
		mEditor.commit();
	}

	/********************** VIDEO_USER *************************/

	public String getVideoUser()
	{
		return mPref.getString(VIDEO_USER, "");
	}

	public void setVideoUser(String videoUser)
	{
		mEditor.putString(VIDEO_USER, videoUser);
		mEditor.commit();
	}

	/********************** VIDEO_PWD *************************/

	public String getVideoPWD()
	{
		return mPref.getString(VIDEO_PWD, "");
	}

	public void setVideoPWD(String videoPwd)
	{
		mEditor.putString(VIDEO_PWD, videoPwd);
		mEditor.commit();
	}

	/********************** 登录页数据 *************************/

	public String getLoginCom()
	{
		// The login keys are literal strings, not the field constants used above, so a rename must
		// change the getter and the setter together.
		return mPref.getString("loginCom", "");
	}

	public void setLoginCom(String loginCom)
	{
		mEditor.putString("loginCom", loginCom);
		mEditor.commit();
	}

	public String getLoginUser()
	{
		return mPref.getString("loginUser", "");
	}

	public void setLoginUser(String loginUser)
	{
		mEditor.putString("loginUser", loginUser);
		mEditor.commit();
	}

	public String getLoginPwd()
	{
		return mPref.getString("loginPwd", "");
	}

	public void setLoginPwd(String loginPwd)
	{
		mEditor.putString("loginPwd", loginPwd);
		mEditor.commit();
	}

	public void setUserId(String userId)
	{
		mEditor.putString("userId", userId);
		mEditor.commit();
	}

	public String getUserId()
	{
		return mPref.getString("userId", "");
	}

	// 是否是游客
	public void setIsVistor(boolean IsVistor)
	{
		mEditor.putBoolean("IsVistor", IsVistor);
		mEditor.commit();
	}

	public boolean getIsVistor()
	{
		// Defaults to false, so a fresh install reads as not a visitor.
		return mPref.getBoolean("IsVistor", false);
	}

}
