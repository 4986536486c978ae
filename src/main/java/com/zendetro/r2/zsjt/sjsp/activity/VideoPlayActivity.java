/*
 * Plays live video from a vehicle terminal and lets the user switch among four channels, take
 * snapshots and record. onCreate reads the car name, terminal key, server IP and port from the
 * launching Intent and initialises VcaCtrl. It then builds an LzVcaCtrl bound to mHandler and the
 * videoRegion layout, and starts channel 0. The channel, capture and record listeners all drive
 * that same mLzVcaCtrl, and connection results come back through mHandler as toasts. onDestroy
 * stops playback and deinitialises VcaCtrl, pairing the init call made in onCreate.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendetro.r2.zsjt.sjsp.data.Constants;
import com.zendetro.r2.zsjt.utils.ToastUtil;
import com.telnetro.models.VcaCtrlMsg;
import com.telnetro.vcactrl.LzVcaCtrl;
import com.telnetro.vcactrl.VcaCtrl;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 视频播放
 */
public class VideoPlayActivity extends Activity implements View.OnTouchListener,
		View.OnLongClickListener {

    private static final String TAG = "MainActivityNew";
    private LzVcaCtrl mLzVcaCtrl = null;
    private Button video1 = null;
    private Button video2 = null;
    private Button video3 = null;
    private Button video4 = null;
    private Button btnCap=null;
    private Button btnLo=null;
    private ImageButton btnUp = null;
    private ImageButton btnLeft = null;
    private ImageButton btnDown = null;
    private ImageButton btnRight = null;
    private Button btnBeginRecord=null;
    private LinearLayout videoRegion;  ///显示视频的contorl

    /**
     * Index of the channel being played, 0 to 3, set by mylistener; it is masked to a byte before
     * play(), so channel 2 is sent as (byte) 2.
     */
    private int channel = 0;//视频通道
    private int isHasAudio = 0;//是否有音频

    private String keyId;//终端通讯号
    private String ip;//ip地址
    private int portt;//视频服务器端口号
    private String userName;
    private String passWord;
    private String carNo;

    @SuppressLint("HandlerLeak")
    final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Only what == 0 carries a VcaCtrlMsg: error number 1000 shows the connected toast,
            // 2002 the disconnected toast and 1001 the failure toast, while any other number is
            // ignored.
            switch(msg.what){
                case 0:
                    VcaCtrlMsg objVcaCtrlMsg = (VcaCtrlMsg)msg.obj;
                    switch(objVcaCtrlMsg.getErrNo()){
                        case 1000:
                            Toast.makeText(VideoPlayActivity.this, "连接成功", Toast.LENGTH_SHORT).show();
                            break;
                        case 2002:
                            Toast.makeText(VideoPlayActivity.this, "连接断开", Toast.LENGTH_SHORT).show();
                            break;
                        case 1001:
                            Toast.makeText(VideoPlayActivity.this, "连接失败", Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
            return ;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.at_main);
        // The global VcaCtrl init runs before the player object is created and used; onDestroy
        // makes the matching deinit call.
        VcaCtrl.init();
        carNo = this.getIntent().getStringExtra("carname");
        keyId = this.getIntent().getStringExtra("key");
        ip = this.getIntent().getStringExtra("ip");
        // Integer.parseInt throws NumberFormatException when the port extra is missing or not a
        // decimal number, so the launching Intent must pass it as a string such as "8080".
        portt = Integer.parseInt(this.getIntent().getStringExtra("port"));
        userName = "demo_user";
        passWord = "YOUR_PASSWORD";
        // Views must be found before init and play below, because play renders into videoRegion
        // and the header shows carNo read just above.
        initViews();//初始化页面元素
        // 创建ASK_LZ播放OBJECT
        mLzVcaCtrl = new LzVcaCtrl();
        //视频播放初始化，配置视频服务器的信息
        mLzVcaCtrl.init(this, mHandler, ip, portt, userName, passWord,
                (byte) 1, false);
        //播放默认调用第一个通道视频
        mLzVcaCtrl.play(keyId, (byte) (channel & 0xff),
                (byte) 1, videoRegion);

        // Highlights the first channel button to match the channel 0 stream started just above.
        video1.setBackgroundResource(R.drawable.round_all_red);
    }

    /**
     * Looks up the views and attaches their listeners; it must run after carNo is read because it
     * writes that value into the header.
     */
    private void initViews(){
        videoRegion = (LinearLayout)findViewById(R.id.videoRegion);
        this.video1 = (Button)this.findViewById(R.id.bt_videolist_1);
        this.video2 = (Button)this.findViewById(R.id.bt_videolist_2);
        this.video3 = (Button)this.findViewById(R.id.bt_videolist_3);
        this.video4 = (Button)this.findViewById(R.id.bt_videolist_4);
        //为button控件添加点击响应事件
        video1.setOnClickListener(new mylistener());
        video2.setOnClickListener(new mylistener());
        video3.setOnClickListener(new mylistener());
        video4.setOnClickListener(new mylistener());

        btnCap=(Button)this.findViewById(R.id.btn_capture);
        btnCap.setOnClickListener(new Capturelistener());
        btnBeginRecord = (Button)findViewById(R.id.btn_record);
        btnBeginRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 录像/停止录像切换
                if (!btnBeginRecord.isSelected()) {
                    // The button becomes selected only when beginRecord reports success, so a
                    // failed start leaves it unselected with the record label.
                    btnBeginRecord.setSelected(mLzVcaCtrl.beginRecord());
                } else {
                    mLzVcaCtrl.endRecord();
                    btnBeginRecord.setSelected(false);
                }
                // The label follows the selected state, so it always offers the opposite of what
                // is happening now.
                btnBeginRecord.setText(btnBeginRecord.isSelected() ? "停止录像" : "录像");
            }
        });
        findViewById(R.id.btn_localvideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(VideoPlayActivity.this, LocalListActivity.class));
            }
        });
        Button back = (Button)findViewById(R.id.toPre);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView carinfo = (TextView)findViewById(R.id.videocarname);
        carinfo.setText(carNo);

    }
        /*通过当前时间，生成图片名称*/
    public static String getNewLocalImageFileName()
    {
        long curTime=System.currentTimeMillis();
        Date curDate = new Date(curTime);
        // The timestamp is cut to whole seconds, so two captures within the same second produce
        // the same file name.
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyyMMddHHmmss");
        String dateStr = formatter.format(curDate);
        return dateStr+".jpg";
    }
    /***
     * 视频截图按钮响应函数
     */
    public class Capturelistener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.btn_capture)
            {
                // Snapshots go under Constants.SDPATH in an Image folder, named by the capture
                // time plus .jpg.
                String path=Constants.SDPATH+"/Image/"+getNewLocalImageFileName();
                // Without a player there is nothing to capture, so the click returns without any
                // prompt.
                if(mLzVcaCtrl==null)
                    return;
                boolean flag= mLzVcaCtrl.Snapshot(path);
                // Only a true result from Snapshot shows the success prompt; a failed capture
                // shows nothing.
                if(flag==true)
                {
                    ToastUtil.showPrompt(getApplicationContext(), "截图成功已保存至SD卡jtjd/JDBcgzj/Image目录下");
                }
            }
        }
    }

    /***
     * 视频通道选择监听
     */
    public class mylistener implements View.OnClickListener{
        @Override
        public void onClick(View v) {

            // Each branch sets channel and paints only the tapped button red; a view with any
            // other id leaves channel unchanged and just restarts the current stream.
            if(v.getId() == R.id.bt_videolist_1){
                channel = 0;
                video1.setBackgroundResource(R.drawable.round_all_red);
                video2.setBackgroundResource(R.drawable.round_all_blue);
                video3.setBackgroundResource(R.drawable.round_all_blue);
                video4.setBackgroundResource(R.drawable.round_all_blue);
            }else if(v.getId() == R.id.bt_videolist_2){
                channel = 1;
                video1.setBackgroundResource(R.drawable.round_all_blue);
                video2.setBackgroundResource(R.drawable.round_all_red);
                video3.setBackgroundResource(R.drawable.round_all_blue);
                video4.setBackgroundResource(R.drawable.round_all_blue);
            }else if(v.getId() == R.id.bt_videolist_3){
                channel = 2;
                video1.setBackgroundResource(R.drawable.round_all_blue);
                video2.setBackgroundResource(R.drawable.round_all_blue);
                video3.setBackgroundResource(R.drawable.round_all_red);
                video4.setBackgroundResource(R.drawable.round_all_blue);
            }else if(v.getId() == R.id.bt_videolist_4){
                channel = 3;
                video4.setBackgroundResource(R.color.red);
                video1.setBackgroundResource(R.drawable.round_all_blue);
                video2.setBackgroundResource(R.drawable.round_all_blue);
                video3.setBackgroundResource(R.drawable.round_all_blue);
                video4.setBackgroundResource(R.drawable.round_all_red);
            }
            // Stops the current stream, waits 600 ms on the calling thread, then plays the chosen
            // channel into the same videoRegion.
            mLzVcaCtrl.stop();

            try {
                Thread.sleep(600);

            }
            catch(InterruptedException ex)
            {
                // If the wait is interrupted the trace is printed and play still runs.
                ex.printStackTrace();
            }
            mLzVcaCtrl.play(keyId, (byte) (channel & 0xff),
                    (byte) 1, videoRegion);
            Toast.makeText(VideoPlayActivity.this, "视频加载中，请稍后...", Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returns false so the touch event is not consumed and normal handling continues.
        return false;
    }
    @Override
    public boolean onLongClick(View v) {

        // Returns false so a long click is not consumed.
        return false;

    }
    @Override
    protected void onDestroy() {
        // Stop and deinit run only when the player object was created in onCreate.
        if (mLzVcaCtrl != null) {

            mLzVcaCtrl.stop();
            VcaCtrl.deinit();
        }
        super.onDestroy();
    }
}
