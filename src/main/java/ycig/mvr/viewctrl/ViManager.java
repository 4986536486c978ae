/*
 * Starts and stops one live video channel by wiring a YcigView to a RecvTcp receiver. BeginVideo
 * checks its arguments and the server settings held in LvManager. It then has the view log in and
 * open the channel on the command server, and uses the returned media address to connect the
 * receiver. Finally it starts the receiver's read thread and hands the receiver's loop buffer to
 * the view's decoder thread. EndVideo only raises the stop flags that both threads poll.
 */
package ycig.mvr.viewctrl;

import android.util.Log;
import android.view.View;

import java.io.IOException;

public class ViManager
{
	private YcigView 	vv = null;
	private RecvTcp  	recv = null;
	private String		devID = "";
	private int 	  	chanIdx = -1;
	
	public ViManager()
	{
		
	}
	
	/**
	 * Each failed step returns its own code: 1 bad arguments (Index must be 0 to 8), 2 missing
	 * server settings, 3 view not laid out yet, 4 open failed, 5 no media address, 6 media connect
	 * failed, 7 receive thread, 8 decoder thread; 0 means both threads are running.
	 */
	public int BeginVideo(String Keyid,int Index,View customView)
	{
		if( Keyid == "" || customView == null ||  Index < 0 || Index > 8 )
		{
			return 1;
		}
		if( LvManager._sIP == "" || LvManager._sPort==0 || LvManager._sUser == "" || LvManager._sPwd == "" )
		{
			return 2;
		}
		
		// The cast throws ClassCastException unless the view passed in is a YcigView.
		vv = (YcigView)customView;
		if( vv.InitVals() != 0  )
		{
			Log.i("Ycig", "BeginVideo InitVals fail");
			return 3;
			
		}
		MvrResponse respo = vv.OpenVideo(Keyid, Index, LvManager._sIP, LvManager._sPort, LvManager._sUser, LvManager._sPwd);
		if( respo == null )
		{
			return 4;
		}
		if( respo.getMediaMIP() != "" && respo.getMediaPort() != 0 )
		{
			recv = new RecvTcp();
			recv.setSvrCmdIP(LvManager._sIP);
			recv.setSvrCmdPort(LvManager._sPort);
			recv.setSvrCmdUser(LvManager._sUser);
			recv.setSvrCmdPwd(LvManager._sPwd);
			recv.setSvrMediaIP(respo.getMediaMIP());
			recv.setSvrMediaIPPri(respo.getMediaPIP());
			recv.setSvrMediaPort(respo.getMediaPort());
			recv.setTaskID(respo.getTaskID());
			recv.setMvrID(Keyid);
			recv.setChanno(Index);
			
			boolean bMediaConn = false;
			try {
				bMediaConn = recv.CreateTcpToMediaSvr(recv.getSvrMediaIP(), recv.getSvrMediaPort());
			} catch (IOException e) {
				e.printStackTrace();
			}
			if( !bMediaConn ) 
			{
				Log.i("Ycig", "CreateTcpToMediaSvr connect mediasvr  fail");
				return 6;
			}  	
		    //2.创建线程，读取视频数据流到缓冲区
		    if( recv.StartRecv( recv.getTaskID() ) != 0 )
		    {
		        Log.d("Ycig", "BeginVideo StartRecv thread fail");
		        return 7;
		    }	
		    else
		    	Log.d("Ycig", "BeginVideo StartRecv thread ok");
		    
		    //3.启动解码器
		    if( vv.StartVideo( recv.getloopbuf(), Keyid, Index) != 0 )
		    {
		        Log.d("Ycig", "BeginVideo StartVideo thread fail");
		        return 8;
		    }
		    else
		        Log.d("Ycig", "BeginVideo StartVideo thread ok");
		    
		    // These are recorded only after every step succeeds and are used only by EndVideo's
		    // log line.
		    devID = Keyid;
		    chanIdx = Index;
		}
		else
			return 5;
		return 0;
	}
	
	public void EndVideo()
	{
		if( vv != null && recv != null )
		{
			// Neither thread is joined, so EndVideo returns at once and each thread stops at its
			// next flag check.
			recv.bStopRecv = true;
			vv.bStopView = true;
			Log.i("Ycig", "EndVideo ok DevID="+devID+" Chan="+chanIdx);
		}
	}
}
