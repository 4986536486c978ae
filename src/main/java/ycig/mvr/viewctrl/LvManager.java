/*
 * Logs in to a server over TCP and keeps the accepted address, port, user and password in public
 * static fields. Connect validates its input, retries the connection and sends a login request
 * built by Protocol. It then reads and reassembles framed replies until a login acknowledgement
 * arrives, returning a numeric code for each outcome. Failures after validation reset the fields
 * this call has set. Frames start with two 0x7F bytes, carry a 32-byte header with a little-endian
 * length at byte 28, and end with two 0x7E bytes.
 */
package ycig.mvr.viewctrl;

import android.text.format.Time;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class LvManager {

	/**
	 * 包头长度
	 */
	public static final int LEN_PACK_HEADER=32;
	/**
	 * 包头标志位
	 */
	public static final byte     BYTE_PACK_HEADER=(byte)0x7F;
	/**
	 * 包尾标志位
	 */
	public static final byte     BYTE_PACK_TAIL=(byte)0x7E;
	/**
	 * 包数据内容长度位置
	 */
	public static final int POS_LEN_DOMAIN=27;
	
	/**
	 * Written only by Connect and DisConnect, without synchronization.
	 */
	public static String _sUser = "";
	public static String _sPwd = "";
	public static String _sIP = "";
	public static int _sPort = 0;
	
	/**
	 * 连接策略中心网络服务
	 * @param IP 服务器地址
	 * @param Port 服务器端口
	 * @param User 用户名
	 * @param Password 密码
	 * @return
	 * 返回值：int 0登录成功 1登录失败 2链接失败 3发送失败 4输入非法 5端口输入范围错误 44接收超时
	 */
	public static int Connect(String IP,int Port,String User,String Password)
	{
		try{
			// Checks run in order: empty fields give 4, a port outside 100 to 65535 gives 5, then
			// a malformed address gives 4.
			if ( "".equals(IP) || "".equals(User) || "".equals(Password) )
			{
				return 4;
			}
			if (Port < 100 || Port > 65535 )
			{
				return 5;
			}
			if ( !CheckIP(IP) )
			{
				return 4;
			}
			_sIP = IP;
			_sPort = Port;
			int icnt = 0;
			boolean berr = true;
			Socket socket ;
			
			// Each attempt uses a new socket with a 500 ms connect timeout; the counter is tested
			// after each attempt, so up to 31 attempts are made before returning 2.
			do
			{
				socket = new Socket();
				SocketAddress remoteAddr = new InetSocketAddress(IP, Port);  //服务器地址
				try
				{
					socket.connect(remoteAddr, 500);
					berr = false;
				}
				catch(Exception e1)
				{
					socket.close();
				}

				icnt = icnt + 1;
				if ( icnt > 30 )
				{
					break;
				}

			}while (berr);
			
			if (berr) //重试次数超过30
			{
				Log.i("Ycig", "Login Fail Cnt=" + icnt);
				_sIP = "";
				_sPort = 0;
				return 2;
			}
			
			OutputStream out = socket.getOutputStream();
			MvrRequest request = new MvrRequest();
			request.Type = RequestType.LoginWithOcx;
			request.UserName = User;
			request.UserPwd = Password;
			_sUser=User;
			_sPwd=Password;
			Protocol prot = new Protocol();
			try
			{
				// Any failure while building or writing the request returns 3 and clears all four
				// static fields.
				byte[] buffer = prot.BuildPackage(request);
				out.write(buffer);
				out.flush();
			}
			catch(Exception ex)
			{
				_sIP = "";
				_sPort = 0;
				_sUser = "";
				_sPwd = "";
				return 3;
			}
			
			
			InputStream inputStream = socket.getInputStream();
			// One 1 MiB buffer gathers reads; offset counts bytes kept from earlier reads that
			// have not yet formed a whole packet.
			byte[] recv=new byte[1048576];
			int offset=0;
			Time tm = new Time();
			tm.setToNow();
			long firsttm = tm.toMillis(false);
			// A read that waits 20 s throws SocketTimeoutException, which the outer catch turns
			// into 44; the elapsed-time check below also returns 44, but only runs when a read
			// returns data.
			socket.setSoTimeout(20*1000);//对端不发数据时read也在20秒后返回
			for(int len=0;(len=inputStream.read(recv,offset,recv.length-offset))!=-1;)
			{
				tm.setToNow();
				if ( (tm.toMillis(false) - firsttm ) >= 20*1000 )
				{
					Log.i("Ycig", "接收登录响应数据超时");
					socket.close();
					_sIP = "";
					_sPort = 0;
					_sUser = "";
					_sPwd = "";
					return 44;
				}

				System.out.println("received" + String.valueOf(len));
				for(int beg=1,tLen=offset+len;beg<tLen;++beg)
				{
					// beg points at the second header byte, so a packet starts at beg-1.
					if(recv[beg-1]!=BYTE_PACK_HEADER || recv[beg]!=BYTE_PACK_HEADER){continue;}
					int dlen_tmp=0;
					// beg+31 is the first byte after the 32-byte header; a packet at 0 has beg 1
					// and header end 32, and with length 10 it ends at 42 with its tail bytes at
					// 40 and 41.
					int tempIndex=beg+POS_LEN_DOMAIN+4;//结束标记位置
					if(tempIndex>=offset+len)
					{
						// Keeps the unfinished packet from its first header byte onward and moves
						// it to the front, so the next read appends to it.
						offset=offset+len-beg+1;
						if((beg-1)>0)//数组覆盖
						System.arraycopy(recv,beg-1,recv,0,offset);
						break;
					}
					dlen_tmp=(recv[beg+POS_LEN_DOMAIN]&0xFF) + ((recv[beg+POS_LEN_DOMAIN+1]&0xFF)<<8) + ((recv[beg+POS_LEN_DOMAIN+2]&0xFF)<<16) + ((recv[beg+POS_LEN_DOMAIN+3]&0xFF)<<24);//4bytes 实际动态内容长度
					// An out-of-range length is taken as a false header match, and scanning
					// resumes at the next byte.
					if(dlen_tmp<0 || dlen_tmp>recv.length-LEN_PACK_HEADER){continue;}

					tempIndex += dlen_tmp;
					if(tempIndex>offset+len)
					{
						offset=offset+len-beg+1;
						if((beg-1)>0)//数组覆盖
						System.arraycopy(recv,beg-1,recv,0,offset);
						break;
					}
					if(recv[tempIndex-1]!=BYTE_PACK_TAIL || recv[tempIndex-2]!=BYTE_PACK_TAIL){continue;}
					
					System.out.println("a valid pack found");
					
					byte[] b=new byte[dlen_tmp+LEN_PACK_HEADER];
					System.arraycopy(recv, beg-1, b, 0, b.length);
					// Responses other than a login acknowledgement are parsed and then skipped.
					MvrResponse response=prot.ParsePackage(b);
					if(response!=null)
					{
						if (response.getResponseType() == ResponseType.LoginAck)
						{
							System.out.println("ack received...");
							socket.close();
							System.out.println("接收到登录返回包，socket退出，并保存preference");
							Log.i("Ycig", "Login Center Server OK " + _sIP + ":" + Integer.toString(_sPort) + " " + _sUser);
							b=null;
							// Success returns 0 and leaves the static fields set; a rejected login
							// returns 1 and clears them.
							if ( response.getIsSuccess() )
							{
								return 0;
							}
							else
							{
								_sIP = "";
								_sPort = 0;
								_sUser = "";
								_sPwd = "";
								return 1;
							}
						}
					}
					// Together with the loop's ++beg, scanning resumes at the first byte after
					// this packet.
					beg+=b.length-1;
					b=null;
				}
			}	
		}
		
		catch (SocketTimeoutException e) {
			DisConnect();
			return 44;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
		// Reached when the stream ends or another exception occurs; reports 2.
		DisConnect();//连接断开或未收到登录应答
		return 2;
	}
	
	public static void DisConnect()
	{
		_sUser = "";
		_sPwd = "";
		_sIP = "";
		_sPort = 0;
	}
	
	private static boolean CheckIP(String strIP)
	{
		boolean bValidIP = false;
		
		try
		{
			String seg1 = strIP.substring(0, strIP.indexOf('.'));
			if (Integer.parseInt(seg1) <= 255)
			{
				String seg2 = strIP.substring(strIP.indexOf('.') + 1);
				if (Integer.parseInt(seg2.substring(0, seg2.indexOf('.'))) <= 255)
				{
					String seg3 = seg2.substring(seg2.indexOf('.') + 1);
					if (Integer.parseInt(seg3.substring(0, seg3.indexOf('.'))) <= 255)
					{
						String seg4 = seg3.substring(seg3.indexOf('.') + 1);
						if (Integer.parseInt(seg4) <= 255)
						{
							bValidIP = true;
						}
					}
				}
			}
		}
		catch (Exception ex)
		{

		}
		
		return bValidIP;
	}
}
