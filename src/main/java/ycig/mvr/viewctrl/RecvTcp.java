/*
 * Holds the server addresses and session values, connects to the media server over TCP and runs a
 * thread that reads the stream and cuts it into packets for a LoopBuffer. Callers set the fields,
 * then call CreateTcpToMediaSvr, which also allocates the buffers, then StartRecv, which runs run
 * on a new thread. run first sends a request carrying taskID. It then reads into tmpRecvBuf again
 * and again and passes the data to SplitPack, which stores each complete packet's content in the
 * loop buffer and keeps a partial tail for the next read. Setting bStopRecv to true ends the loop,
 * and the thread then closes the stream and the socket.
 */
package ycig.mvr.viewctrl;

import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * 该类主要用于连接Tcp服务器，并维持Tcp会话的打开
 * 并接收对端发送的Tcp数据到一个loopbuffer中
 * */
class RecvTcp implements Runnable
{
    private String svrMediaIP="203.0.113.10";
    private String svrMediaIPPri="192.168.1.133";
    private int svrMediaPort=20011;

    private String svrCmdIP="192.168.1.133";
    private int svrCmdPort=10000;
    private String user="";
    private String pwd="";
    private long taskID=0;
    private String mvrID="";;
    private int channo=0;



    private int timeout = 8000;
    private int MAX_RECVPACK_CNT = 704;			//最多缓存704个包即1M字节
    /**
     * The buffer must hold one read of MAX_ONCE_READDATA plus the tail SplitPack keeps. That tail
     * is at most 1476 bytes (the largest frame of 1477 bytes, minus one), and 1476 + 10240 =
     * 11716, which fits in 12288.
     */
    private int MAX_TMP_READBUF = 12*1024; 		//12k大小
    private int MAX_ONCE_READDATA = 10*1024; 	//一次从socket读取数据的大小

    private Socket sock = null;
    private LoopBuffer loopbuf = null; 			//用于缓存接收的音视频数据，供解码线程获取并处理
    /**
     * True while no receive thread runs. StartRecv clears it before starting run, and setting it
     * to true again ends run's loop; volatile lets the receive thread see a change made by another
     * thread.
     */
    public volatile boolean bStopRecv = true;
    private byte[] tmpRecvBuf = null; 			//用于保存接收的音视频数据
    /**
     * Number of unsplit bytes at the start of tmpRecvBuf; the next read appends after them.
     */
    private int edDataLen_tmpRecvBuf = 0;
    /**
     * Holds at least the largest content SplitPack accepts (1471 bytes) and is reused for every
     * packet it stores.
     */
    private byte[] validPack = null; 			//用于分包

    public LoopBuffer getloopbuf(){
        if (this.loopbuf != null) {
            return this.loopbuf;
        } else {
            return null;
        }
    }

    public String getSvrMediaIP()
    {
        return this.svrMediaIP;
    }
    public String getSvrMediaIPPri()
    {
        return this.svrMediaIPPri;
    }
    public int getSvrMediaPort()
    {
        return this.svrMediaPort;
    }
    public String getSvrCmdIP()
    {
        return this.svrCmdIP;
    }
    public int getSvrCmdPort()
    {
        return this.svrCmdPort;
    }
    public String getSvrCmdUser()
    {
        return this.user;
    }
    public String getSvrCmdPwd()
    {
        return this.pwd;
    }
    public long getTaskID()
    {
        return this.taskID;
    }
    public String getMvrID()
    {
        return this.mvrID;
    }
    public int getChanno()
    {
        return this.channo;
    }
    public void setSvrMediaIP(String ip)
    {
        this.svrMediaIP=ip;
    }
    public void setSvrMediaIPPri(String ip)
    {
        this.svrMediaIPPri=ip;
    }
    public void setSvrMediaPort(int port)
    {
        this.svrMediaPort=port;
    }
    public void setSvrCmdIP(String ip)
    {
        this.svrCmdIP=ip;
    }
    public void setSvrCmdPort(int port)
    {
        this.svrCmdPort=port;
    }
    public void setSvrCmdUser(String usr)
    {
        this.user=usr;
    }
    public void setSvrCmdPwd(String pd)
    {
        this.pwd=pd;
    }
    public void setTaskID(long id)
    {
        this.taskID=id;
    }
    public void setMvrID(String id)
    {
        this.mvrID=id;
    }
    public void setChanno(int no)
    {
        this.channo=no;
    }
    /**
     * 该函数用于连接服务器的指定端口
     * @return true if successful connection
     * */
    public boolean CreateTcpConn(String ip,int port)
    {
        boolean bOpen = false;
        if (port <= 0 || port > 65535)
            return bOpen;
        try {
            // Connects with no timeout and assigns sock. Unlike CreateTcpToMediaSvr, it allocates
            // no buffers, so StartRecv still returns 1 after only this call.
            sock = new Socket(ip, port);
            bOpen = true;
        } catch (UnknownHostException e) {
            Log.i("Ycig", "Tcp socket create fail");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("Ycig", "Tcp socket create fail 2");
        }
        return bOpen;
    }
    /**
     * 该函数用于连接流媒体中心，连接失败时重复尝试
     * @return true if successful connection
     * @throws IOException
     * */
    public boolean CreateTcpToMediaSvr(String ip, int port) throws IOException {
        // Makes up to 26 tries, each connect waiting at most 500 ms with no pause between them, so
        // it gives up after about 13 seconds at worst. Only a successful connect allocates the
        // loop buffer and the receive buffers that StartRecv and run rely on.
        if(port <= 0 || port > 65535)
            return false;
        int icnt=0;
        boolean berr=true;
        do
        {
            sock = new Socket();
            SocketAddress remoteAddr = new InetSocketAddress(ip,
                    port);
            try {
                sock.connect(remoteAddr, 500);
                berr = false;
            } catch (Exception e) {
                sock.close();
            }
            // icnt counts tries: the 26th failure raises it to 26, which is above 25, and ends the
            // loop.
            if (++icnt > 25 || berr == false)
            {
                if (berr == false)
                {
                    Log.i("Ycig", "OpenVideo媒体中心成功,尝试次数"+icnt);
                    //创建loop缓冲区
                    loopbuf = new LoopBuffer(MAX_RECVPACK_CNT);
                    //初始化接收缓冲区
                    tmpRecvBuf = new byte[MAX_TMP_READBUF];
                    edDataLen_tmpRecvBuf = 0;
                    //初始化分包缓冲区
                    validPack = new byte [1473];
                }
                break;
            }
        } while(berr==true);
        if(berr)
        {
            Log.i("Ycig", "OpenVideo媒体中心无响应");
            return false;
        }
        return true;
    }

    /**
     * 向已打开Tcp连接的服务器发送数据
     * 本函数成功调用前需确保sock是打开的，sendData有合法的长度
     * @param
     *         sendData 是要发送的数据串
     * @param
     *         sendLen 是数据的长度
     * @return 返回发送的数据长度
     * @throws IOException
     * */
    public int SendData(byte[] sendData, int sendLen) throws IOException
    {
        // Returns 0 without sending when there is no socket or no data. The 65535 limit checks the
        // array length, not sendLen.
        if (sock == null || sendData == null || sendLen < 0) {
            return 0;
        }
        if (sendData.length > 65535) {
            throw new java.io.IOException("sendData too long");
        }
        OutputStream out = sock.getOutputStream();
        out.write(sendData, 0, sendLen);
        out.flush();

        return sendLen;
    }
    //关闭socket
    public void CloseSocket(){
        if(sock != null){
            try {
                sock.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // With sock cleared, SendData returns 0 and a run started afterwards returns at once.
            sock = null;
        }
    }
    //启动接收目标端数据的启动函数
    public int StartRecv(long taskid){
        // A null loop buffer means CreateTcpToMediaSvr has not succeeded. A thread starts only
        // while bStopRecv is true, so repeated calls start at most one thread while it runs.
        if (loopbuf == null) {
            return 1;
        }
        if (bStopRecv) {
            bStopRecv = false;
            new Thread(this).start();
        }
        return 0;
    }

        /*
         *流传输服务器分包函数
         * */
    public int SplitPack(byte[] recvBuf, int recvLen) {
        int iOffset = 0;
        // At least 8 bytes must remain so that the markers and the length bytes can be read.
        while (iOffset < recvLen - 7) {
            // The cast to short makes lengths with the top bit set negative, so the check rejects
            // them. Only lengths 1 to 1471 pass, and anything else moves the scan forward by one
            // byte.
            int iPackContentLen = (short) ((recvBuf[iOffset + 3] << 8) | (recvBuf[iOffset + 2] & 0xff) );
            if (iPackContentLen >= 1472 || iPackContentLen <= 0) {
                iOffset++;
                Log.i("Ycig", "iPackContentLen>=1472 ERROR " + iPackContentLen);
                continue;
            }
            int iPackLen = iPackContentLen + 6;
            //判定包头:7F7F
            if (recvBuf[iOffset] == 0x7F && recvBuf[iOffset + 1] == 0x7F && iOffset + iPackLen <= recvLen) {
                //收整包
                if (iPackContentLen <= 1472 && loopbuf != null && iPackContentLen > 12) {
                    // Only content longer than 12 bytes is stored, copied from after the 6-byte
                    // frame prefix. Shorter complete frames are stepped over.
                    System.arraycopy(recvBuf, iOffset + 6, validPack, 0, iPackContentLen);
                    if (loopbuf.putElement(validPack, iPackContentLen) != 0) {
                        Log.i("Ycig", "putElement return ERROR");
                    }
                }
                iOffset += iPackLen;
            }
            //判定包尾:7E7E
            else if (recvBuf[iOffset] == 0x7E && recvBuf[iOffset + 1] == 0x7E && iOffset +  iPackLen <= recvLen) {
                iOffset += iPackLen;
            }
            //判断包Login回应："IE"
            else if (recvBuf[iOffset] == 0x49 && recvBuf[iOffset + 1] == 0x45 && iOffset + iPackLen <= recvLen) {
                iOffset += iPackLen;
                Log.i("Ycig", "OpenVideo Login answer ok");
            }
            //不匹配包头，向后推进一个字节
            else if ((iOffset +  iPackLen) <= recvLen ) {
                // A complete frame with unknown marker bytes moves the scan forward by one byte to
                // find the next marker.
                iOffset++;
                Log.i("Ycig", "不匹配包头包尾  ERROR");
            }
            //未接收完全一帧数据
            else {
                //尚未接收到一个包大小，内存移动，等待下一次继续接收
                int unSplitLen = recvLen - iOffset;
                if (unSplitLen > 0) {
                    System.arraycopy(recvBuf, iOffset, recvBuf, 0, unSplitLen);
                    Arrays.fill(recvBuf, unSplitLen, recvBuf.length, (byte)0);
                } else {
                    Arrays.fill(recvBuf, 0, recvBuf.length, (byte)0);
                    unSplitLen = 0;
                }
                return unSplitLen;
            }
        }
        //尚未接收到一个包大小，内存移动，等待下一次继续接收
        int unSplitLen = recvLen - iOffset;
        if (unSplitLen > 0) {
            System.arraycopy(recvBuf, iOffset, recvBuf, 0, unSplitLen);
            Arrays.fill(recvBuf, unSplitLen, recvBuf.length, (byte)0);
        } else {
            Arrays.fill(recvBuf, 0, recvBuf.length, (byte)0);
            unSplitLen = 0;
        }
        return unSplitLen;
    }
    /**
     * Before its loop, sends the request carrying taskID. Until bStopRecv is set or the peer
     * closes, it reads only when the loop buffer's flag is set, and it sleeps 5 ms on every turn.
     */
    @Override
    public void run ()
    {
        InputStream in = null;
        if (sock == null)
            return;
        try {
            in = sock.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("Ycig", "getInputStream err");
        }

        //Login命令
        byte [] sendB = new byte[32];
        // Bytes 0-1 and 6-11 are fixed, byte 2 is the number of digits in taskID plus 6, and the
        // digits start at 12. For taskID 12345, byte 2 is 11 and 17 bytes are sent; a long has at
        // most 20 characters, so 12 + 20 fills the array exactly.
        Arrays.fill(sendB, (byte)0);
        sendB[0] = (byte) 0x49;
        sendB[1] = (byte) 0x44;
        String strTaskID = Long.toString(taskID);
        byte [] tb = strTaskID.getBytes();
        sendB[2] = (byte) (tb.length + 6);
        sendB[6] = (byte) 0x54;
        sendB[7] = (byte) 0x61;
        sendB[8] = (byte) 0x73;
        sendB[9] = (byte) 0x6B;
        sendB[10] = (byte) 0x49;
        sendB[11] = (byte) 0x44;
        System.arraycopy(tb, 0, sendB, 12, tb.length);
        try {
            // sendB[2] + 6 equals the 12-byte prefix plus the digits.
            if (SendData(sendB, sendB[2] + 6) <= 0) {
                return;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }

        try {
            while(!bStopRecv) {
                if (sock.isConnected()) {
                    //如果缓冲区不满，则将数据读入接收缓冲区
                    if (loopbuf.getbGetOver()) {
                        // Appends after the tail SplitPack kept, so a frame split across two reads
                        // is joined.
                        int len = in.read(tmpRecvBuf, edDataLen_tmpRecvBuf, MAX_ONCE_READDATA);
                        if(len != -1){
                            // The return value becomes the tail length for the next read.
                            edDataLen_tmpRecvBuf = SplitPack(tmpRecvBuf, edDataLen_tmpRecvBuf + len);
                        } else {
                            break;//对端已关闭连接
                        }
                        // After a read, the next read waits until the flag is set again.
                        loopbuf.setbGetOver(false);
                    }
                } else {
                    Log.i("Ycig", "Recv Tcp shut,ready to reconnect");
                    Toast.makeText(null, "TCP连接已断开，请退出后重新播放", 30).show();
                }
                Thread.sleep(5);
            }
            //断开连接
            in.close();
            // Reached only when bStopRecv was set or the peer closed the stream.
            sock.close();
            sock = null;
            Log.i("Ycig", "RecvTcp run Closed DevID=" + mvrID + " Chan="+ channo);
        } catch(SocketException e) {
            // A SocketException, such as a read on a socket that CloseSocket has closed, ends the
            // thread without closing the stream.
            Log.d("Ycig", "svr socket closed");
        } catch (IOException e) {
            // Any other I/O error ends the whole process through System.exit(0).
            e.printStackTrace();
            Log.d("Ycig", "inputStream read io err");
            System.exit(0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
