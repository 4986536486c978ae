/*
 * A custom View that opens a video channel over the command protocol, then decodes and paints
 * H.264 frames. OpenVideo runs first on the caller's thread: it logs in, sends an open request and
 * returns the OpenAck holding the media server details. InitVals must run after layout so that
 * viewRect matches the view's size. StartVideo then runs run() on a new thread, which pulls frames
 * from a LoopBuffer filled by the receiver, decodes them through the native methods into a pixel
 * array and calls postInvalidate. onDraw copies that array into an RGB_565 bitmap stretched over
 * viewRect, and setting bStopView from outside ends the thread, which then frees its decoders.
 */
package ycig.mvr.viewctrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class YcigView extends View implements Runnable
{
	public String _mediaIP="";
	public String _mediaIPPri="";
	public int 	  _mediaPort=0;
	public long	  _taskID=0;
	private String PathFileName;
	private String DevID="";
	private int    Channo=-1;
	
	private int h264DecoderIdx = -1;//全局的解码器序号
	private int h264DecoderIdxTmp = -1;//临时的解码器序号，需要时与全局的交换
	
	//需要的常量定义
	private final int FRAME67LEN = 12;//可能是7+F4+I
	private final int FRAME68LEN = 9;//可能只有8+06+83
	private final int MAX_FRAME_LEN = 1024*64;
	private final int MAX_PIC_WIDTH = 704;//解码完成后可用的图片的最大宽度
	private final int MAX_PIC_HEIGHT = 576;//解码完成后可用的图片的最大高度
	
	/**
	 * Scratch space for the in-frame byte shifts in run; the tail being moved must fit in its 64
	 * KiB.
	 */
	private byte[] swapbts = new byte[this.MAX_FRAME_LEN];

	//控制变量
	public  volatile boolean bStopView=true;
	/**
	 * Written by the decoder thread and read by onDraw on the UI thread; a positive value means
	 * the last decode produced a picture.
	 */
	private int			decodeResult = 0;
	private boolean   	bInit = false ;	
			
    private Bitmap 	  	mBitQQ = null;
    private Paint 	    mPaint = null;
    private Bitmap      mSCBitmap = null;
    
    private int 		width = 352;
    private int			height = 288;
    /**
     * Becomes true once a decoder created for the stream's real resolution exists.
     */
    private boolean     bCodecOK = false;
    private int			iWid = 0;
    private int			iHei = 0;
    private byte[] mPixel = null;
    private byte[] mPixelTmp = null;
    private int[]  picWidthHeight = null;
    private boolean  bInitVals = false;
    private ByteBuffer buffer = null;
    private Bitmap VideoBit = null;
    private int      mTrans = 0x0F0F0F0F;
	
    private Rect viewRect = new Rect();
	
    /**
     * Shared with the receiver thread; set by StartVideo and read on every pass of run.
     */
    private LoopBuffer loopbuf = null;  
    
    //底层方法
	private native int DecoderNal(byte[] nalData,int nalLen,byte[] pixelOut,int decoderIdx,int[] picWidthHeight);
	/**
	 * run treats a negative return as failure and any other value as the decoder index passed to
	 * DecoderNal and UninitDecoder.
	 */
	private native int InitDecoder(int picWidth,int picHeight);
	private native int UninitDecoder(int decoderIdx);
    
	
	public YcigView(Context context,AttributeSet attrs )
	{
		super( context, attrs );
		
		// Must run before any native call; a repeat load of the same library by the same class
		// loader is ignored.
		System.loadLibrary("H264Android");
		mPaint = new Paint(); 
		mPaint.setColor(Color.BLUE); 
		this.bStopView = true;	
	}

	/**
	 * Blocking network I/O, so on Android it cannot run on the main thread. Returns the response
	 * of a successful OpenAck, and null for a failed OpenAck, for end of stream or for any
	 * exception.
	 */
	public MvrResponse OpenVideo(String mvrID,int channelNo,String centerIP,
    		int centerPort,String userName,String userPwd)
    {
    	//1 建立tcp连接
        try 
        {
			boolean bLogin = false;
	        Socket socket = new Socket(centerIP,centerPort);
	        // A server that stays silent makes read throw SocketTimeoutException, which is caught
	        // as IOException, so the method returns null.
	        socket.setSoTimeout(20*1000);//中心不应答时20秒后放弃
			OutputStream out = socket.getOutputStream();
	        //发送login请求，建立推送的连接
	        MvrRequest request = new MvrRequest();
	        // The same request object is reused for the Open request after LoginAck, so the user
	        // fields set here go out again.
	        request.Type = RequestType.LoginWithOcx;
	        request.UserName = String.valueOf(userName);
	        request.UserPwd = String.valueOf(userPwd);
	        
	        Protocol prot = new Protocol();
	        byte[] bts = prot.BuildPackage(request);
	        out.write(bts);
			out.flush();
			//3 读取应答数据
			InputStream inputStream = socket.getInputStream();
	    	// offset counts the bytes of an incomplete packet kept at the front of this buffer
	    	// between reads.
	    	byte[] recv = new byte[1024*1024];
	    	int offset = 0;
	    	MvrResponse response = null;
	    	
	    	int tempIndex = 0;
	    	int packLen = 0;
	    	byte[] pack = null;
	    	
	        while(true)
	        {
	        	// New data is appended after the kept bytes, and the scan below starts again from
	        	// index 0.
	        	int recvLen = inputStream.read(recv, offset, recv.length-offset);
                 
                 if (recvLen == -1)
                 {
                      break;
                 }
                 
                 // A packet starts with two consecutive header bytes, so the scan checks each pair
                 // recv[i-1], recv[i].
                 for( int i=1; i<offset+recvLen; i++ )
                 {
                	 if(  recv[i-1] == LvManager.BYTE_PACK_HEADER && recv[i] == LvManager.BYTE_PACK_HEADER )
                	 {
                		 // tempIndex points just past the four-byte length field.
                		 tempIndex = i+LvManager.POS_LEN_DOMAIN+4;
                		 // The length field has not fully arrived: the bytes from the first header
                		 // byte onward move to the front and the next read appends to them.
                		 // Example: 100 bytes held and a header at i=98 give offset 3, with bytes
                		 // 97..99 moved to 0..2.
                		 if( tempIndex >= offset+recvLen )
                		 {
                			 offset = offset+recvLen-i+1;
                			 if( i-1 > 0 )
                				 System.arraycopy(recv, i-1, recv, 0, offset);
                			 break;
                		 }
                		 else
                		 {
                			 // Little-endian 32-bit length: bytes 10 27 00 00 give 0x2710 = 10000.
                			 packLen =(recv[i+LvManager.POS_LEN_DOMAIN]&0xff) + ((recv[i+LvManager.POS_LEN_DOMAIN+1]&0xff)<<8) 
                					 +((recv[i+LvManager.POS_LEN_DOMAIN+2]&0xff)<<16) + ((recv[i+LvManager.POS_LEN_DOMAIN+3]&0xff)<<24);
                			 // A length that could not fit in the buffer marks a false header, and
                			 // scanning goes on at the next byte.
                			 if( packLen < 0 || packLen > recv.length-LvManager.LEN_PACK_HEADER )
                				 continue;
                			 tempIndex = tempIndex+packLen;
                			 // The body is incomplete, so the packet is kept for the next read in
                			 // the same way as above.
                			 if( tempIndex > offset+recvLen )
                			 {
                				 offset = offset+recvLen-i+1;
                    			 if( i-1 > 0 )
                    				 System.arraycopy(recv, i-1, recv, 0, offset);
                    			 break;
                			 }
                			 else
                			 {
                				 // The packet must end with two tail bytes; otherwise the header
                				 // is taken as false and scanning continues.
                				 if( recv[tempIndex-1] == LvManager.BYTE_PACK_TAIL && recv[tempIndex-2] == LvManager.BYTE_PACK_TAIL )
                				 {
                					 pack = new byte[packLen+LvManager.LEN_PACK_HEADER];
                    			 
                					 System.arraycopy(recv, i-1, pack, 0, pack.length);
                    				 response = prot.ParsePackage(pack);
                				 }
                				 else
                					 continue;
                			 }
                		 }
                		 
                		 if( response != null)
                		 {
                			 // The Open request is sent only for the first LoginAck; the bLogin
                			 // flag drops any repeats.
                			 if( response.getResponseType() == ResponseType.LoginAck )
                			 {
                				 if( !bLogin )
                				 {
                					 Log.i("Ycig","接收到Login应答，发送open请求");
                					 bLogin = true;
                					 request.Type = RequestType.Open;
                					 request.MvrID = mvrID;
                					 request.ChannelNo = channelNo;

                					 bts = prot.BuildPackage(request);
                					 out.write(bts);
                					 out.flush();
                				 }
                			 }
                			 else if( response.getResponseType() == ResponseType.OpenAck )
                			 {
                				 // An OpenAck that arrives before login is ignored.
                				 if( bLogin )
                				 {
                					if(response.getIsSuccess())
                					{
                						socket.close();
                						Log.i("Ycig","OpenVideo 成功"+response.getMediaMIP()+"|"+response.getMediaPIP()+"|"
                							+Integer.toString(response.getMediaPort())+"|"+Long.toString(response.getTaskID()));
                						return response;
                					}
                					else
                					{
                						socket.close();
                						Log.i("Ycig","open失败，关闭套接字退出");
                						return null;
                					}
                				 }
                			 }
                			 // Together with the loop's i++, this jumps the scan to the byte after
                			 // the parsed packet.
                			 i += pack.length-1;
                		 }                		 
                	 }
                 }
	        }
		} catch (UnknownHostException e)
		{
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
        return null;
    }
	
	//解析sps的简化函数，主要是为了判断是否有SPS
	//------------------------	
	private int ParseSPS(byte[] inData)//输入为有效的NAL数据
	{
		// The low five bits of byte 4 are the H.264 NAL unit type, and 7 is a sequence parameter
		// set.
		if( (inData[4]&0x1F)==7 )
		{
			// Only bytes 2 and 3 of the start code are checked, so the result is 1 only when 00 01
			// sits just before the SPS byte.
			if( inData[3]==1&&inData[2]==0 )
					return 1;
		}
		return 0;
	}
	
	private int FillBytes(byte[] data)//全部填0
	{
		for( int i=0;i<data.length;i++ )
			data[i] = 0;
		return 0;
	}
	
	/**
	 * Returns 1 until the view has been laid out (getRight() > 0). After one success it always
	 * returns 0 without repeating the work.
	 */
	public int InitVals()
	{
		if( bInitVals == false )
		{
			if( getRight() > 0 )
			{
				viewRect.left = 0;
				viewRect.top = 0;
				// The rectangle is in the view's own coordinates, so the bitmap is drawn over the
				// whole view.
				viewRect.right = getRight()-getLeft();
				viewRect.bottom = getBottom()-getTop();
				Log.i("Ycig","YcigView left:top-right:bottom="+getLeft()+":"+getTop()+"-"
						+getRight()+":"+getBottom()+" viewRect Val="+viewRect.left+":"+viewRect.top
						+":"+viewRect.right+":"+viewRect.bottom);
				
				picWidthHeight = new int[2];
				picWidthHeight[0] = 0;
				picWidthHeight[1] = 0;
				//首次解码用的临时输出缓冲，按最大分辨率、每像素2字节分配
			    mPixelTmp = new byte[MAX_PIC_WIDTH*MAX_PIC_HEIGHT*2];
				
				bInitVals = true;
				return 0;
			}
			else
				return 1;
		}
		return 0;
	}
	
	public  int StartVideo(LoopBuffer loopbufIn,String devID,int chan )
	{
		// Returns 0 whether or not a thread was started.
		if( loopbufIn == null || devID == "" || chan < 0 )
			return 1;
		
	    loopbuf = loopbufIn;
	    DevID = devID;
	    Channo = chan;
		
		// A thread starts only while bStopView is true. A second call during playback just
		// replaces loopbuf, DevID and Channo, and the running thread reads them on its next pass.
		if( bStopView )//启动一个线程去运行解码函数
		{
			bStopView = false;
	        new Thread(this).start();//线程启动
		}
		
		return 0;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Frames are drawn only after the real-size decoder is in use and the last decode
		// succeeded; until then the view is gray.
		if( decodeResult > 0 && bInit && bCodecOK )
		{
			// copyPixelsFromBuffer advances the buffer's position, so it is reset before each
			// copy.
			buffer.rewind();
			VideoBit.copyPixelsFromBuffer( buffer ); 	
			// A null source rectangle draws the whole bitmap, scaled to viewRect.
			canvas.drawBitmap(VideoBit, null,viewRect,null);
		}
		else
			canvas.drawColor(Color.GRAY);
	}
	
	//逐字节复制到NAL缓冲，遇到起始码00000001时停止，返回已复制的字节数
	private int MergeBuffer(byte[] NalBuf,int NalBufUsed,byte[] SockBuf
			,int SockBufUsed,int SockRemain )
	{
		byte Temp;
		int i=0;
		
		// Returns SockRemain when no start code is found. Because mTrans lives across calls, a
		// start code split over two calls is still detected.
		for( i=0; i<SockRemain; i++ )
	    {
			Temp = SockBuf[i+SockBufUsed];
	        NalBuf[i+NalBufUsed] = Temp;
	        // mTrans holds the last four bytes copied and becomes 1 when they are 00 00 00 01.
	        mTrans <<= 8;
	        mTrans |= Temp;
	        if( mTrans == 1 )
	        {
	            // The count includes the final 01 byte of the start code.
	            i++;
	            break;
	        }
	    }
	    return i;
	}
	
	
	//设置线程执行函数
	@Override
	public void run()
	{
		bInit = false;//再次StartVideo时上次线程的解码器已释放，重新找关键帧并初始化
		bCodecOK = false;
		h264DecoderIdx = -1;
		// The first decoder uses the default 352x288; the real size is learned from the first
		// decoded picture.
		h264DecoderIdxTmp = InitDecoder(width, height);
		Log.i("Ycig","初始化 H264解码器 IdxTmp="+h264DecoderIdxTmp+" width="+width+" height="+height+" DevID="+DevID+" Channo="+Channo);
		if( h264DecoderIdxTmp >= 0 )
		{
			while( !this.bStopView )
			{
				LoopBuffer.framedata fdata = loopbuf.getElement_Frame();
				if( fdata == null || fdata.len == 0)
				{
					try
					{
						// setbGetOver(true) is called on each path that consumes or drops a frame
						// before the next getElement_Frame; with no data the thread polls every 3
						// ms.
						loopbuf.setbGetOver(true);
						Thread.sleep(3);
					} catch ( InterruptedException e )
					{
						e.printStackTrace();
					}
					continue;
				}
				
				//判断数据是否正确
				if( fdata.len<=9 )
				{
					Log.i("Ycig","getElement_Frame len<=5 ERROR fdata.len="+fdata.len +" DevID="+DevID+" Channo="+Channo);
					loopbuf.setbGetOver(true);
					continue;
				}
				
				//-----------------------	
				//首先找到关键帧才开始解码，否则会有解码错误
				if( !bInit )
				{
					// While bInit is false, frames not starting with an SPS are dropped, so
					// decoding always begins at a key frame.
					int ISPS = ParseSPS( fdata.data);
					if( ISPS == 0 )//no sps
					{
						Log.i("Ycig","ParseSPS fail,no find I Frame SPS="+fdata.data[4] +" DevID="+DevID+" Channo="+Channo);
						loopbuf.setbGetOver(true);
						continue;
					}
					else//found sps,the first frame piece is I frame
					{
						Log.i("Ycig","find I Frame OK SPS="+fdata.data[4] +" len="+(fdata.len-4)+" DevID="+DevID+" Channo="
								+Channo+" bInit="+bInit+" bCodec="+this.bCodecOK+" IDX="+h264DecoderIdx
								+" IDXTmp="+h264DecoderIdxTmp);
					}
				}
		
	            //============================================================================
	            //SPS帧中偏移25或26处为类型6的数据时，从其中去掉105个字节
	            if( (fdata.data[4] & 0x1F) == 7 && fdata.data[25] == 6 && fdata.len > (21+105) )
	            {
	            	//将偏移126~结尾，通过临时数组，复制到偏移21的位置
	            	System.arraycopy(fdata.data, 21+105, swapbts, 0, fdata.len-FRAME67LEN-FRAME68LEN-105);
	            	// The copy length, len-12-9-105, equals len-126, so everything from offset 126
	            	// to the end moves down to offset 21.
	            	System.arraycopy(swapbts, 0, fdata.data, 21, fdata.len-FRAME67LEN-FRAME68LEN-105);
	            	
	            	// Example: len 1000 moves bytes 126..999 to 21..894, and len becomes 895.
	            	fdata.len -= 105;
	            }
	            if( (fdata.data[4] & 0x1F) == 7 && fdata.data[26] == 6 && fdata.len > (22+105) )
	            {
	            	//将偏移127~结尾，通过临时数组，复制到偏移22的位置
	            	System.arraycopy(fdata.data, 22+105, swapbts, 0, fdata.len-FRAME67LEN-1-FRAME68LEN-105);
	            	System.arraycopy(swapbts, 0, fdata.data, 22, fdata.len-FRAME67LEN-1-FRAME68LEN-105);
	            	
	            	// The check at offset 26 reads the frame after any shift above, so both moves
	            	// can apply to the same frame.
	            	fdata.len -= 105;
	            }
	            //============================================================================
	            if( bInit && this.bCodecOK)
	            {
	            	decodeResult = DecoderNal(fdata.data,fdata.len-4,this.mPixel,h264DecoderIdx,picWidthHeight );
        	    }
	            else
	            {
	            	// Until the switch-over, output goes to the maximum-size mPixelTmp, and
	            	// picWidthHeight receives the decoded size.
	            	decodeResult = DecoderNal(fdata.data,fdata.len-4,this.mPixelTmp,h264DecoderIdxTmp,picWidthHeight );
	            	Log.i("Ycig","DecoderNal 22-02 OK DevID="+DevID+" Channo="+Channo+" picWidth="+picWidthHeight[0]
		               +" picHeight="+picWidthHeight[1]+" IDX="+h264DecoderIdx+" IDXTmp="+h264DecoderIdxTmp);
	            }
				
				if( decodeResult > 0 )
				{
					// This is the second successful decode: the temporary decoder becomes the main
					// one and this picture is not shown. Like the continue further down, this
					// skips the setbGetOver call at the end of the loop.
					if( bCodecOK && !bInit )//切换到按实际分辨率初始化的解码器
					{
						h264DecoderIdx = h264DecoderIdxTmp;
						h264DecoderIdxTmp = -1;
						bInit = true;
						continue;
					}
					
					if( bInit == false )
					{
						if( picWidthHeight[0] > 0 && picWidthHeight[1] > 0 )
						{
							// Two bytes per pixel match RGB_565, so copyPixelsFromBuffer fills
							// VideoBit exactly; for example, 704x576 gives 811008 bytes.
							mPixel = new byte[picWidthHeight[0]*picWidthHeight[1]*2];	 
							for( int i=0;i<mPixel.length;i++ )
								mPixel[i] = 0;
							buffer = ByteBuffer.wrap( mPixel ); 
							VideoBit = Bitmap.createBitmap(picWidthHeight[0], picWidthHeight[1], Bitmap.Config.RGB_565); 
							
							Log.i("Ycig","First Init mPixel OK DevID="+DevID+" Channo="+Channo+" picWidth="+picWidthHeight[0]
					               +" picHeight="+picWidthHeight[1]+" IDX="+h264DecoderIdx+" IDXTmp="+h264DecoderIdxTmp);
							
							// A stream already at 352x288 keeps the decoder made at startup.
							if( this.width == picWidthHeight[0] && this.height == picWidthHeight[1] )	
								this.bCodecOK = true;
							else
							{
								// The decoder is freed and re-created at the decoded size. Because
								// bInit stays false, the SPS check again drops frames, so the new
								// decoder also starts at a key frame.
								UninitDecoder(h264DecoderIdxTmp);
								try {
									Thread.sleep(5);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								h264DecoderIdxTmp = InitDecoder(picWidthHeight[0], picWidthHeight[1]);
								Log.i("Ycig","ReInit Codec OK DevID="+DevID+" Channo="+Channo+" picWidth="+picWidthHeight[0]
						               +" picHeight="+picWidthHeight[1]+" IDX="+h264DecoderIdx+" IDXTmp="+h264DecoderIdxTmp);									
								
								this.bCodecOK = true;
							}	
						}
						continue;
					}
					else
						postInvalidate(); 
				}
				else
					Log.i("Ycig","DecoderNal<=0 ERROR fdataLen="+(fdata.len-4) +" DevID="+DevID+" Channo="+Channo);
                
				// Every frame handled on the normal path, whether it decoded or failed, is
				// released here.
				loopbuf.setbGetOver(true);
			}
			
			// After the switch-over h264DecoderIdxTmp is -1, so normally only one decoder is
			// freed.
			if( h264DecoderIdx >= 0 )
				UninitDecoder(h264DecoderIdx);
			if( h264DecoderIdxTmp >= 0 )
				UninitDecoder(h264DecoderIdxTmp);
			
			Log.i("Ycig","YcigView run thread Closed DevID="+DevID+" Channo="+Channo);
		}
		else
			Log.i("Ycig","初始化 H264解码器 FAIL IdxTmp="+h264DecoderIdxTmp+" width="+width+" height="+height+" DevID="+DevID+" Channo="+Channo);
	}
	
}
