/*
 * Streams one terminal's live or recorded media over a server connection. The thread sends a
 * control request carrying the phone number and two channel bitmasks, then reads frame bundles
 * until it is interrupted, the connection closes or an error occurs. Video payloads are appended
 * to the channel Render's combine buffer and drawn and saved when a sub-packet ends. Audio
 * payloads are queued for an AudioThread that plays them and, for talk, uploads microphone audio
 * on the same stream. The play and stop methods change the bitmasks from other threads and resend
 * the request.
 */
package com.telnetro.services;

import com.telnetro.models.AudioFrame;
import com.telnetro.models.MediaFrame;
import com.telnetro.models.VcaFrameBundle;
import com.telnetro.models.VideoFile;
import com.telnetro.utils.Log;
import com.telnetro.utils.Util;

import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.av.media.av;

public class BbMediaThread extends MdaThread{
    //是否播放历史视频
    private boolean mPlayHistory;
    /**
     * When it is set and not empty, run's finally removes this thread's phone number from it.
     */
    public ConcurrentHashMap<String, BbMediaThread> mMediaThreadMap;
    /**
     * Set by stopVideo so that run's ending does not show the failure hint.
     */
    private volatile boolean mActiveDisconnect;
    //收到音频数据保存的缓冲队列
    private Vector<AudioFrame> mAudioInFrameVec;
    //处理音频与上传的线程
    private AudioThread mAudioThread;

    /**
     * Keyed "phone_channel", for example "123_2" for channel 2; this class only reads and removes
     * entries.
     */
    public ConcurrentHashMap<String, Render> mRenderMap = new ConcurrentHashMap<String, Render>();

    /**
     * Bit n-1 stands for channel n, so channels 1 and 3 give 0x05; each mask is sent as two hex
     * digits in the control URL.
     */
    private int mVideoChannelId;

    private int mAudioChannelId;

    //媒体类型
    private byte mLoadType;
    //通道ID
    private int mChannelId;
    //终端手机号码
    private String mPhoneNumber;
    //录像文件缓冲对象
    public VideoFile mVideoFile;

    public BbMediaThread(String serverIp, int serverPort, String phoneNumber, byte loadType, int channelId) {
        super(serverIp, serverPort);
        mPhoneNumber = phoneNumber;
        mLoadType = loadType;
        mChannelId = channelId;
        mVideoChannelId = 0;
        mAudioChannelId = 0;
        mPlayHistory = false;
    }

    /**
     * History mode takes the masks as given; mLoadType and mChannelId stay 0, so run looks up the
     * render key "phone_0".
     */
    public BbMediaThread(String serverIp, int serverPort, String phoneNumber, int videoChannelId, int audioChannelId) {
        super(serverIp, serverPort);
        mPhoneNumber = phoneNumber;
        mVideoChannelId = videoChannelId;
        mAudioChannelId = audioChannelId;
        mPlayHistory = true;
    }

    public void run() {
        try {
            Render render = null;
            String key;

            mActiveDisconnect = false;
            int rc = 0;
            // The render is looked up once, before connecting, and is used only for hints; frames
            // find their own render for each bundle.
            key = mPhoneNumber+"_"+mChannelId;
            if(mRenderMap!=null)
            {
                render = mRenderMap.get(key);
            }
            if (initSockAndStream() < 0) {
                if(render!=null)
                    render.hint("请求视频失败");
                // Returning here still runs the finally block, which closes the socket and stops
                // audio.
                return;
            }
            if(render!=null)
                render.hint("正在请求视频...");
            if (mPlayHistory) { //发送历史视频播放指令
                mediaControl();
            }else{//发送监控指令
                play(mLoadType, mChannelId);
            }
            vcaSocket.setSoTimeout(VCA_READ_TIMEOUT);//读超时设置为10s
            while (!isInterrupted()) {
                // NR_READY_FOR_PROCESS means a whole bundle is ready; zero or a negative value
                // ends the thread, and any other positive value just reads again.
                rc = readAndParseVcaFrame();
                if(rc==NR_READY_FOR_PROCESS)
                {
                    if((rc = processVcaFrameBundle()) < 0)
                    {
                        Log.e("debug", "BbMediaThread, encontering error while process frame :"+rc);
                        return;
                    }
                }
                else if(rc<=0)
                {
                    Log.e("debug", "BbMediaThread, sock close or encontering error:"+rc);
                    if(render!=null && mActiveDisconnect==false)
                        render.hint("请求视频失败");
                    return;
                }
            } // while
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeSockAndStream();
            if (mMediaThreadMap != null && mMediaThreadMap.size() > 0)
                mMediaThreadMap.remove(mPhoneNumber);
            // Listening and talking end with the connection.
            AudioThread audioThread = mAudioThread;
            if (audioThread != null) {
                audioThread.stopAudioTrack();
                audioThread.stopAudioRecord();
            }
        }
    }
    public int processVcaFrameBundle()
    {
        int nRet = 0;
        // The bundle is marked processed before dispatch, whatever the handler returns.
        if(currFrameBundle==null)
        {
            return 0;
        }
        currFrameBundle.setFrameBundleState(VcaFrameBundle.FS_PROCESSED);
        if ( currFrameBundle.isMediaFrameBundle()) {
            nRet = processVcaMediaFrameBundle();
        } else {
            nRet = processVcaSignalFrameBundle();
        }
        return nRet;
    }
    public int processVcaMediaFrameBundle()
    {
        int nRet = -1;
        // An empty body is skipped with 0 and is not treated as an error.
        int frameLength = currFrameBundle.getFrameBundleBodyLen();
        if(frameLength<=0)
        {
            return 0;
        }
        ByteBuffer frameBuf = ByteBuffer.wrap(currFrameBundle.getFrameBundleBody());
        // Every read below is a single byte or a byte array, so the order set here changes no
        // parsed value.
        frameBuf.order(null);
        try {
            // The body header is 26 bytes: two format bytes, a 2-byte sequence, a 6-byte BCD
            // number, the channel, a type/sub-packet byte, 12 time bytes and a 2-byte payload
            // length (1+1+2+6+1+1+12+2); the payload follows.
            int fmt1 = frameBuf.get()&0xff;
            int fmt2 = frameBuf.get()&0xff;
            byte[] snArray = new byte[2];
            frameBuf.get(snArray);
            byte[] phoneNum = new byte[6];
            frameBuf.get(phoneNum);
            //第五步解析终端ID
            String phoneNumber = Util.bcd2Str(phoneNum);
            //第六步解析通道ID
            byte channelId = frameBuf.get();
            byte typeAndSubPacket = frameBuf.get();
            byte type = Util.byteHigh(typeAndSubPacket);
            byte subPacket = Util.byteLow(typeAndSubPacket);
            byte[] timestamp = new byte[12];//时间戳
            frameBuf.get(timestamp);
            //第十步解析负载数据长度
            byte[] lenArray = new byte[2];
            lenArray[0] = frameBuf.get();
            lenArray[1] = frameBuf.get();
            short len = Util.byte2Short(lenArray);
            // A negative length is made positive, so -88 becomes 88; -32768 stays negative as a
            // short, and the audio branch then ignores the bundle.
            if(len<0)
            {
                len = (short)-len;
            }
            String key = phoneNumber+"_"+channelId;
            // Without any render, every bundle is dropped, audio included.
            if(mRenderMap==null || mRenderMap.size()==0)
                return 0;
            Render render = mRenderMap.get(key);
            if(type<=2)//视频流
            {
                if(render==null)
                    return 0;
                byte[] cbuf = frameBuf.array();
                // While no decoder is open, the resolution is probed from the whole body, header
                // included, and read as "width|height": "352|288" gives init(352, 288); a bad
                // number throws and returns ER_WRONG_FRAME.
                if(render.mAvHandle == 0 && cbuf!=null && cbuf.length>10)
                {
                    String resolution = av.av_dsp_resolution(cbuf, cbuf.length);
                    if(resolution==null || resolution.equals(""))
                    {
                        Log.i("debug", "get resolution failed");
                        return 0;
                    }
                    Log.i("debug", resolution);
                    String[] dims = resolution.split("\\|");
                    int width = Integer.valueOf(dims[0]);
                    int height = Integer.valueOf(dims[1]);
                    render.init(width, height);
                }
                // Copies the payload but never past 64 KiB: with 65000 bytes buffered and 1000
                // remaining, only 536 are copied and the rest is lost.
                int remain = 65536 - render.mVideoCombineBufSize;
                remain = frameBuf.remaining()<remain?frameBuf.remaining():remain;
                frameBuf.get(render.mVideoCombineBuf, render.mVideoCombineBufSize, remain);
                render.mVideoCombineBufSize += remain;
                // Sub-packets 0 and 2 close a picture; any other value keeps adding to the buffer.
                if(subPacket==0||subPacket==2)
                {
                    render.drawPic();
                    render.saveVideo();
                    render.mVideoCombineBufSize = 0;
                }
            }
            else if(type==3) //音频流
            {
                // A length beyond the remaining bytes throws and returns ER_WRONG_FRAME; while no
                // audio queue exists, the frame is dropped.
                if(len>0)
                {
                    AudioFrame audioFrame = new AudioFrame(MediaFrame.AUDIO_FRAME_ADPCM);
                    audioFrame.m_nAFrameLen = len;
                    audioFrame.m_data = new byte[len];
                    frameBuf.get(audioFrame.m_data, 0, len);
                    if(mAudioInFrameVec!=null)
                        mAudioInFrameVec.addElement(audioFrame);
                }
            }
            else
            {
                return 0;
            }
            nRet = 0;
        } catch(Exception e) {
            e.printStackTrace();
            return ER_WRONG_FRAME;
        }
        return nRet;
    }
    /**
     * Signal bundles are accepted and ignored.
     */
    public int processVcaSignalFrameBundle()
    {
        int nRet = 0;
        return nRet;
    }
    /**
     * loadType 0 adds a video bit and 1 or 2 an audio bit; any other value only resends the
     * request. Channel ids start at 1: for 0, 1 << -1 is taken as 1 << 31, which gives a negative
     * mask.
     */
    public void play(byte loadType, int channelId) {
        switch (loadType) {
            case 0:
                mVideoChannelId |= (1 << (channelId - 1));
                break;
            case 1:
            case 2:
                mAudioChannelId |= (1 << (channelId - 1));
                break;
        }
        mediaControl();
        // The AudioThread is created once, with the channel of the first audio request; later
        // audio channels reuse it.
        if ((mAudioChannelId > 0) && (mAudioThread == null)) {
            mAudioInFrameVec = new Vector<AudioFrame>();
            mAudioThread = new AudioThread(mAudioInFrameVec, vcaOS, mPhoneNumber, channelId);
            mAudioThread.startAudioTrack();
            // 对讲时同时上传本地录音
            if (loadType == 1) {
                mAudioThread.startAudioRecord();
            }
        }
    }
    public void stopVideo(int channelId)
    {
        try {
            mActiveDisconnect = true;
            mVideoChannelId &= (~(1 << (channelId - 1)));
            mediaControl();
            // The number's other channels share this connection, so only the last one ends it.
            // Must be called from another thread, because join() on itself would never return. The
            // decoder is closed after run() has ended, or, while other channels go on, once the
            // stopped channel's last frames have had 600 ms.
            boolean last = (mVideoChannelId == 0) && (mAudioChannelId == 0);
            try {
                if (last)
                    interrupt();
                sleep(600);
                if (last)
                    join();
            } catch ( InterruptedException e ) {
                e.printStackTrace();
            }

            // Render cleanup runs on every call, whether or not this was the last channel: the
            // decoder is closed only when its handle is positive, then the render is released and
            // removed.
            String key = mPhoneNumber+"_"+channelId;
            if(mRenderMap!=null)
            {
                Render render = mRenderMap.get(key);
                if(render!=null)
                {
                    if(render.mAvHandle>0)
                    {
                        av.av_dsp_close_decoder(render.mAvHandle);
                        render.mAvHandle = 0;
                    }
                    render.unInit();
                    mRenderMap.remove(key);
                }
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }
    /**
     * Stops playback only; a recording started by play with loadType 1 ends through closeTalk or
     * when run ends.
     */
    public void stopAudio(int channelId) {
        mAudioChannelId &= (~(1 << (channelId - 1)));
        mediaControl();
        if ((mAudioChannelId == 0) && (mAudioThread != null)) {
            mAudioThread.stopAudioTrack();
            mAudioThread = null;
        }
    }
    public void closeTalk(int channelId) {
        mAudioChannelId &= (~(1 << (channelId - 1)));
        mediaControl();
        if ((mAudioChannelId == 0) && (mAudioThread != null)) {
            mAudioThread.stopAudioTrack();
            mAudioThread.stopAudioRecord();
            mAudioThread = null;
        }
    }
    /**
     * Sends a request with both masks at 00, but does not interrupt the thread or stop audio.
     */
    public void stopHistoryVideo() {
        mVideoChannelId = 0;
        mAudioChannelId = 0;
        mediaControl();
    }
    /**
     * Nothing is sent when makeBaseFrameBundle returns null. Number "123" with video mask 1 and
     * audio 0 gives ".../123.01.00.lenz"; the URL bytes use the default charset, follow a 2-byte
     * length, and only bytes up to the buffer position are sent.
     */
    public void mediaControl() {
        ByteBuffer bb = makeBaseFrameBundle(100, 512);
        if (bb != null) {
            String url = "";
            if (mPlayHistory) {
                url = String.format("http://%s:%d/%s.%02x.%02x.lenz_His", serverAddr, serverPort, mPhoneNumber, mVideoChannelId, mAudioChannelId);
            } else {
                url = String.format("http://%s:%d/%s.%02x.%02x.lenz", serverAddr, serverPort, mPhoneNumber, mVideoChannelId, mAudioChannelId);
            }
            android.util.Log.d("debug",url);
            byte[] urlBytes = url.getBytes();
            bb.putShort((short) (urlBytes.length));
            bb.put(urlBytes);
            sendData(bb.array(), bb.position());
        }
    }
    /**
     * Also closes the recording file and clears the field, so a second call skips it.
     */
    @Override
    public synchronized void closeSockAndStream() {
        super.closeSockAndStream();

        if (mVideoFile != null) {
            mVideoFile.closeWriteStream();
            mVideoFile = null;
        }
    }
}
