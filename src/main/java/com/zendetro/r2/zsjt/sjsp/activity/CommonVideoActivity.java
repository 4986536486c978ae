/*
 * Shows live video from a remote device. onCreate initialises VcaCtrl, reads the car name, key, ip
 * and port from the Intent, and starts an asynchronous BbVcaCtrl.connect whose outcome arrives on
 * mHandler. Only a successful connect (code 1000) creates mBbVcaCtrl, which every playback,
 * recording and snapshot action needs, so each of those actions checks it for null first. The four
 * channel buttons restart playback on channels 1 to 4. onDestroy stops playback, disconnects and
 * deinitialises, in that order.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendetro.r2.zsjt.sjsp.data.Constants;
import com.zendetro.r2.zsjt.utils.ToastUtil;
import com.telnetro.models.VcaCtrlMsg;
import com.telnetro.vcactrl.BbVcaCtrl;
import com.telnetro.vcactrl.VcaCtrl;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CommonVideoActivity extends Activity{
	
	private String keyId;
	private LinearLayout videoRegion;//显示视频的区域
	private Button video1,video2,video3,video4,btnBeginRecord;//选择通道号的按钮
	private ImageButton btnLeft, btnUp,btnDown,btnRight,btn_capture;//方向键设置
	private Button btnLo, btnCap;//语音、截屏按钮
	/**
	 * This holds the channel last chosen by mylistener, from 1 to 4, and it is cast to a byte when
	 * passed to playVideo.
	 */
	private int channel=1;
	private int isHasAudio=0;
	private static final String TAG="CommonVideoActivityNew";
	private String ip;
	private int portt;
	private String userName;
	private String passWord;
	private String carNo;
	private BbVcaCtrl mBbVcaCtrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.at_main);
		VcaCtrl.init();	
		
		carNo = getIntent().getStringExtra("carname");
		keyId = getIntent().getStringExtra("key");
		ip = getIntent().getStringExtra("ip");
		// Integer.parseInt throws NumberFormatException if the "port" extra is missing or not
		// numeric, which ends onCreate before connect is called.
		portt = Integer.parseInt(getIntent().getStringExtra("port"));
		initViews();
		
		userName = "";
		passWord = "";

		// connect returns before the connection exists; its result is delivered later to mHandler
		// as a message with what 0.
		BbVcaCtrl.connect(mHandler, ip, portt, userName, passWord, (byte) 0x01,false);
		
	}
	
	private void initViews(){
		
		videoRegion = (LinearLayout) findViewById(R.id.videoRegion);
		
		video1 = (Button) findViewById(R.id.bt_videolist_1);
		video2 = (Button) findViewById(R.id.bt_videolist_2);
		video3 = (Button) findViewById(R.id.bt_videolist_3);
		video4 = (Button) findViewById(R.id.bt_videolist_4);
		
		video1.setOnClickListener(new mylistener());
		video2.setOnClickListener(new mylistener());
		video3.setOnClickListener(new mylistener());
		video4.setOnClickListener(new mylistener());

		// 截屏
		btnCap = (Button) findViewById(R.id.btn_capture);

		btnCap.setOnClickListener(new Capturelistener());

		// 录像/停止录像切换
		btnBeginRecord = (Button) findViewById(R.id.btn_record);
		btnBeginRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBbVcaCtrl == null) {
					return;
				}
				// The button's selected state mirrors recording. It takes beginRecord's return
				// value, so a failed start leaves the button unselected and its label still reads
				// "录像".
				if (!btnBeginRecord.isSelected()) {
					btnBeginRecord.setSelected(mBbVcaCtrl.beginRecord());
				} else {
					mBbVcaCtrl.endRecord();
					btnBeginRecord.setSelected(false);
				}
				btnBeginRecord.setText(btnBeginRecord.isSelected() ? "停止录像" : "录像");
			}
		});
		findViewById(R.id.btn_localvideo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CommonVideoActivity.this, LocalListActivity.class));
			}
		});
		
		Button back = (Button)findViewById(R.id.toPre);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CommonVideoActivity.this.finish();
			}
		});
		
		TextView carinfo = (TextView)findViewById(R.id.videocarname);
		carinfo.setText(carNo);
	}
	
	public static String getNewLocalImageFileName() {

		// The name is a 14-digit timestamp to the second plus ".jpg", so two snapshots taken
		// within the same second get the same file name.
		long currentTime = System.currentTimeMillis();
		Date curDate = new Date(currentTime);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String dateString = formatter.format(curDate);

		return dateString + ".jpg";
	}
	
	
	/**
	 * The button that was clicked is painted red and the other three blue. Playback is then
	 * stopped and restarted on the new channel with keyId.
	 */
	public class mylistener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.bt_videolist_1) {
				channel = 1;
				video1.setBackgroundResource(R.drawable.round_all_red);
				video2.setBackgroundResource(R.drawable.round_all_blue);
				video3.setBackgroundResource(R.drawable.round_all_blue);
				video4.setBackgroundResource(R.drawable.round_all_blue);
			} else if (v.getId() == R.id.bt_videolist_2) {
				channel = 2;
				video1.setBackgroundResource(R.drawable.round_all_blue);
				video2.setBackgroundResource(R.drawable.round_all_red);
				video3.setBackgroundResource(R.drawable.round_all_blue);
				video4.setBackgroundResource(R.drawable.round_all_blue);
			} else if (v.getId() == R.id.bt_videolist_3) {
				channel = 3;
				video1.setBackgroundResource(R.drawable.round_all_blue);
				video2.setBackgroundResource(R.drawable.round_all_blue);
				video3.setBackgroundResource(R.drawable.round_all_red);
				video4.setBackgroundResource(R.drawable.round_all_blue);
			} else if (v.getId() == R.id.bt_videolist_4) {
				channel = 4;
				video4.setBackgroundResource(R.color.red);
				video1.setBackgroundResource(R.drawable.round_all_blue);
				video2.setBackgroundResource(R.drawable.round_all_blue);
				video3.setBackgroundResource(R.drawable.round_all_blue);
				video4.setBackgroundResource(R.drawable.round_all_red);
			}
			
			// 连接成功前尚无播放控制对象
			if (mBbVcaCtrl != null) {
				mBbVcaCtrl.stopVideo();
				mBbVcaCtrl.playVideo(keyId, (byte) channel);
			}
		}
		
	}
	
	
	public class Capturelistener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_capture) {
				// The file goes under Constants.SDPATH in "/Image/". Nothing is shown when
				// mBbVcaCtrl is still null or when Snapshot returns false.
				String imagePath = Constants.SDPATH+"/Image/"+getNewLocalImageFileName();
				if(null != mBbVcaCtrl){
                  boolean isCaptureSuccced = mBbVcaCtrl.Snapshot(imagePath);
				
                  if(isCaptureSuccced){
                      ToastUtil.showPrompt(getApplicationContext(), "截图成功已保存至SD卡jtjd/JDBcgzj/Image目录下");
                  }
				}
			}
		}		
	}
	
	/**
	 * Only messages with what 0 are handled here; they carry a VcaCtrlMsg whose error number
	 * selects the toast or action. All other messages go to the default Handler.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case 0: {
				VcaCtrlMsg vcaCtrlMsg = (VcaCtrlMsg) msg.obj;
				switch (vcaCtrlMsg.getErrNo()) {
				case 1000:
					// If the activity was destroyed before the connection came up, onDestroy's
					// disconnect ran too early. This branch disconnects again and skips creating a
					// controller for a dead view.
					if (isDestroyed()) { // left while connecting: onDestroy found no connection yet
						BbVcaCtrl.disconnect(ip, portt);
						break;
					}
					mBbVcaCtrl = new BbVcaCtrl(CommonVideoActivity.this, videoRegion, ip, portt);
					
					Toast.makeText(CommonVideoActivity.this, "连接成功",
							Toast.LENGTH_SHORT).show();
					// Simulating a click on the first channel button starts channel 1 and
					// highlights that button, reusing mylistener's logic.
					video1.performClick();
					break;
				case 1001:
					Toast.makeText(CommonVideoActivity.this, "连接失败",
							Toast.LENGTH_SHORT).show();
					break;

				// 媒体服务
				case 1100:
				case 1101:
				case 1102:
					Toast.makeText(CommonVideoActivity.this, "媒体服务异常",
							Toast.LENGTH_SHORT).show();
					break;
				case 2000:
					Toast.makeText(CommonVideoActivity.this, "媒体连接成功",
							Toast.LENGTH_SHORT).show();
					break;
				case 2001:
					
					Toast.makeText(CommonVideoActivity.this, "媒体连接失败",
							Toast.LENGTH_SHORT).show();
					break;
				case 2002:
					
					Toast.makeText(CommonVideoActivity.this, "媒体连接断开",
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
				break;
			
			default:
				super.handleMessage(msg);
				break;	
			}
		}
	};
	
	@Override
    protected void onDestroy() {
    	// Playback is stopped only if a controller exists. disconnect always runs, even if the
    	// connection never succeeded, and it must come before VcaCtrl.deinit.
    	if (mBbVcaCtrl != null) {
            mBbVcaCtrl.stopVideo();
        }
        BbVcaCtrl.disconnect(ip, portt);
        VcaCtrl.deinit();
        super.onDestroy();
   }
}
