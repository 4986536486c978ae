/*
 * Reassembles video frames from network packets that start with a 12-byte header. putElement
 * parses each packet's header and stores the whole packet in the slot given by its sequence number
 * modulo capacity, so packets land in sequence order even when they arrive out of order.
 * getElement_Frame calls GetNextMPackage to find two stored packets whose header byte 1 equals
 * 233. It joins the payloads from the first of these up to, but not including, the second into one
 * reused frame object, and clears the slots it consumed. The public methods are synchronized on
 * the buffer, so a receiving thread and a consuming thread can share one instance.
 */
package ycig.mvr.viewctrl;

import android.util.Log;

//点阵视频数据组包和数据包缓冲
class LoopBuffer {
    /**
     * Upper bound on an assembled frame's payload; it also sizes framedata.data, which the
     * constructor creates after this field is set.
     */
    private int MAX_FRAME_LEN = 65536;		//最大视频帧长度，保存视频包缓冲的最大帧长
    private int MAX_AUDIOFRAME_LEN = 201;   //最大音频帧长度
    /**
     * Largest packet putElement accepts; each slot holds one byte more than this.
     */
    private final int MAX_RECVBUF_LEN = 1472;  //网络接收数据包最大长度
    /**
     * One row per slot, indexed by sequence number modulo capacity; dataLen at the same index
     * gives how many of the row's bytes are valid.
     */
    private byte[][] dataBuf = null;   //2维数组，保存数据包缓冲数据
    private int capacity = 0;		//最大缓冲区长度
    /**
     * Slot written by the latest putElement; GetNextMPackage treats a search start equal to it as
     * nothing to search.
     */
    private int indexForPut = 0; 	//所有缓冲区位置 写指针
    /**
     * Set to the second marker's slot after each frame, so the packet that closes one frame opens
     * the next.
     */
    private int m_search_index = 0; //需求阵视频帧时GetNextMPackage的开始查找位置
    /**
     * Zero marks a slot as empty or already consumed into a frame.
     */
    private int[] dataLen = null;    //数组保存每个数据包缓冲长度
    /**
     * Single header parser shared by putElement and GetNextMPackage; its fields describe whichever
     * packet was parsed last.
     */
    private rtphead rtphd = null; 	//rtp头
    /**
     * The same object is returned by every getElement_Frame call, and its data is overwritten by
     * the next call.
     */
    private framedata framedt = null; //视频帧
    private framedataA framedtA = null;//音频帧
    private boolean bGetOver = false; //是否结束

    /**
     * 构造函数
     * @param capacty  数据包缓冲的最大长度
     */
    public LoopBuffer(int capacty)
    {
        capacity = capacty;
        // Allocates capacity rows of 1473 bytes up front; for example, capacity 500 takes 736,500
        // bytes.
        dataBuf = new byte[capacity][MAX_RECVBUF_LEN + 1]; //初始化数据缓冲长度

        dataLen = new int[capacity];
        for ( int i = 0; i < dataLen.length; i++ )
        {
            dataLen[i] = 0;
        }

        byte[] bin = new byte[12];
        for ( int j = 0; j < bin.length; j++ )
        {
            bin[j] = 0;
        }

        // Seeds the shared parser from a zeroed 12-byte header so that all its fields start at
        // zero.
        rtphd = new rtphead(bin,12);	//初始化rtp头
        framedt = new framedata();
        framedtA = new framedataA();
        m_search_index = 0;
    }

    //标准结束函数
    public synchronized boolean getbGetOver()
    {
        return bGetOver;
    }

    public synchronized void setbGetOver(boolean bOver)
    {
        bGetOver = bOver;
    }
    /**
     * 添加一个成员到环型缓冲区，如果buffer已经到达末尾，则移动到开头
     * @param inData  加入buffer的数据byte*指针
     * @param inLen   数据长度
     * @return	int	0正常添加 非0 错误
     */
    public synchronized int putElement(byte[] inData, int inLen)
    {
        // Only packets longer than the 12-byte header and at most 1472 bytes are stored, and only
        // when there are more than 25 slots; anything else returns 1.
        int irt = 0;
        //数据有效性验证
        if ( inData != null && inLen > 12 && inLen <= MAX_RECVBUF_LEN &&
                capacity > 25 )	//数据包缓冲的最大长度必须大于25
        {
            //解析rtp头
            irt = rtphd.AddrtpHeadVal(inData, 12);
            if ( irt != 0 )
            {
                return 1;
            }

            // The sequence number is bytes 2 and 3 read low byte first; bytes 0x05 and 0x01 give
            // 261, which goes to slot 61 when capacity is 100. A later packet with the same
            // remainder overwrites that slot.
            int index = rtphd.getSeq()% capacity;
            indexForPut = index;
            dataLen[index] = inLen;
            // The header is stored too; its 12 bytes are stripped only when a frame is assembled.
            System.arraycopy(inData,0,dataBuf[index],0,inLen);	//取一个包内的所有数据

        }
        else
        {
            return 1;
        }
        return irt;
    }
    /**
     * 根据起始搜索位置，找出从存储器缓冲中找到下一组 有效m位系包 的开始序号和结尾序号
     * @param searchIdx  起始搜索位置
     * @return	int[2] 起始下标和结尾下标，及如果返回-1，-1则没找到
     */
    private int[] GetNextMPackage(int searchIdx)
    {
        //带验证的函数
        int[] iPosIdx = new int[2];
        // Both entries stay -1 unless two markers are found, and a single marker only fills the
        // start.
        iPosIdx[0] = -1;
        iPosIdx[1] = -1;
        int start_index;

        start_index = searchIdx;

        //没数据不用找
        if ( start_index == indexForPut )
        {
            return iPosIdx;
        }

        // Each stored packet is re-parsed through the shared parser, which reads only bytes 1 to
        // 11.
        byte[] btTmp = new byte[MAX_RECVBUF_LEN];
        int iMCnt = 0;
        int i = 0;
        i = start_index;
        do 					//遍历item中所有位置都要遍历完
        {
            if ( (dataLen[i] != 0) && (rtphd != null) )
            {
                System.arraycopy(dataBuf[i],0,btTmp,0,dataLen[i]);		//复制有数据的字节流
                if ( rtphd.AddrtpHeadVal(btTmp,12) != 0 )
                {
                    iPosIdx[0] = -1;
                    iPosIdx[1] = -1;
                    Log.i("Ycig","AddrtpHeadVal ERROR");
                    return iPosIdx;
                }
                // The marker test compares the whole of header byte 1 with 233, not just the low
                // bit that getMbit returns.
                if ( rtphd.getMbit2() == 233 )
                {
                    iMCnt++;
                    if ( iMCnt == 1 )
                    {
                        iPosIdx[0] = i;
                    }

                    if ( iMCnt == 2 )
                    {
                        iPosIdx[1] = i;
                        // Example: with capacity 100, searching from 95 with markers in slots 98
                        // and 3 returns [98, 3]; the end is lower than the start when the scan
                        // wraps.
                        return iPosIdx;
                    }
                }
            }
            // Wraps the scan from capacity back to slot 0; the loop ends on returning to the
            // start, so each slot is visited once.
            if ( ++i >= capacity )
            {
                i = i - capacity;
                //上面第二个参数（结尾）可以大于capacity的特性
            }
        }while( i != start_index );

        return iPosIdx;
    }


    /**
     * 获取一帧数据，同时删除数据引用
     * @return	framedata*
     */
    public synchronized framedata getElement_Frame()
    {
        //如果缓存的对象是空，就返回空
        if ( framedt != null )
        {
            // Reset first, so every path that returns framedt reports zero bytes unless payload
            // was copied.
            framedt.len = 0;
            int[] irt = new int[2];
            if ( capacity == 0 ) {
                framedt.len = 0;

                return framedt;
            }
            else
            {
                int start_index = 0, end_index = 0;		//查找一帧视频的起始位置和结束位置
                boolean first_packet = true;
                start_index = m_search_index;
                //寻找m位标志为233的一组包
                irt = GetNextMPackage(start_index);	//从开始位置寻找下一个视频包
                // Returns null rather than an empty frame when fewer than two markers are stored;
                // m_search_index is unchanged, so the next call rescans from the same place.
                if ( (irt[0] == -1) || (irt[1] == -1) )
                {
                    return null;
                }

                start_index = irt[0];
                // Unwraps the end so the copy loop can count upward; in the example, [98, 3]
                // becomes 98 to 103.
                if ( irt[1] < irt[0] )
                {
                    irt[1] = irt[1] + capacity;
                }
                end_index = irt[1];

                if ( start_index < 0 || start_index >= capacity )
                {
                    framedt.len = 0;
                    return framedt;
                }
                if ( end_index < 0 || end_index >= capacity * 2 )
                {
                    framedt.len = 0;
                    return framedt;
                }

                //从开始查找到结束，拷贝数据给framedt->data
                for ( int i = start_index; i < end_index; i++ )
                {
                    //每次查到末尾要跳到开头
                    int idx = i;
                    // In the example, i runs from 98 to 102 and visits slots 98, 99, 0, 1 and 2;
                    // the second marker's slot is excluded.
                    if ( idx >= capacity )
                    {
                        idx = idx - capacity;
                    }

                    // If the next payload would push the frame past MAX_FRAME_LEN, the frame is
                    // emptied and copying stops; slots not yet reached keep their data while the
                    // search position still moves past them.
                    if ( (framedt.len + dataLen[idx] - 12) > this.MAX_FRAME_LEN )		//最大视频帧长度
                    {
                        framedt.len = 0;
                        Log.i("Ycig", "framedt.len > 128K ERROR");
                        break;
                    }
                    else
                    {
                        if ( first_packet )
                        {
                            // The payload is the packet minus its 12-byte header; zeroing dataLen
                            // marks the slot consumed so later scans skip it.
                            if ( (dataLen[idx] - 12) > 0 )
                            {
                                //拷贝有效数据
                                System.arraycopy(dataBuf[idx],12,framedt.data,framedt.len,dataLen[idx]-12);
                                framedt.len += dataLen[idx] - 12;
                                dataLen[idx] = 0;
                            }
                            first_packet = false;
                        }
                        else	//非首包
                        {
                            // Same copy as for the first packet.
                            if ( (dataLen[idx] - 12) > 0 )
                            {
                                System.arraycopy(dataBuf[idx],12,framedt.data,framedt.len,dataLen[idx]-12);
                                framedt.len += dataLen[idx] - 12;
                                dataLen[idx] = 0;
                            }
                        }
                    }
                }

                //设置下一次的开始查找位置
                if ( irt[1] >= capacity )
                {
                    // Folds the unwrapped end back into range; in the example, 103 becomes 3, so
                    // the next search starts at the second marker.
                    m_search_index = irt[1] - capacity;
                }
                else
                {
                    m_search_index = irt[1];
                }
                // The caller must finish with the first len bytes of data before the next call
                // replaces them.
                return framedt;
            }
        }

        return null;
    }

    /**
     * One assembled frame: len valid payload bytes at the start of a MAX_FRAME_LEN buffer.
     */
    class framedata
    {
        int len;
        byte data[];
        framedata()
        {
            len = 0;
            data = new byte[MAX_FRAME_LEN];
        }
    }
    /**
     * Same shape as framedata, sized by MAX_AUDIOFRAME_LEN.
     */
    class framedataA
    {
        int len;
        byte data[];
        framedataA()
        {
            len = 0;
            data = new byte[MAX_AUDIOFRAME_LEN];
        }
    }

    /**
     * Reads only byte 1, bytes 2 to 3 and bytes 10 to 11 of a header; the remaining fields are
     * always zero.
     */
    class rtphead
    {
        private short ph_16;
        private short ph_ssrcold;

        private byte ph_8_16; //16bit低8位//


        public int getSeq() {
            return ph_seq_i;
        }

        public int getTs() {
            return ph_ts;
        }

        public short getSsrc() {
            return ph_ssrc;
        }

        /**
         * Low bit of header byte 1.
         */
        public byte getMbit() {
            return (byte) (ph_8_16&0x01);
        }

        /**
         * Whole header byte 1, from 0 to 255.
         */
        public int getMbit2() {
            return ph_mbit;
        }
        private short ph_seq;		//序列号
        private int ph_seq_i;		//序列号
        private int ph_ts;			//时间戳
        private short ph_ssrc;		//同步信源标识符
        private int ph_mbit;		//m位

        /**
         * 构造函数
         * 参数1：inBytes 流数据
         * 参数2：inLen 流长度
         */
        public rtphead(byte[] inBytes, int inLen)
        {
            // inLen is the header length, not the array length; any value other than 12 leaves
            // every field zero.
            if ( inLen != 12 )
            {
                ph_16 = 0;
                ph_8_16 = 0;		//一包数据的开始，结束标志
                ph_mbit = 0;
                ph_seq = 0;		//序列号
                ph_seq_i = 0;   //初始没有序列号
                ph_ts  = 0;		//时间戳
                ph_ssrcold = 0;
                ph_ssrc = 0;
            }
            else
            {
                ph_16 = 0;
                ph_8_16 = inBytes[1];
                ph_mbit = (ph_8_16 & 0xFF);

                ph_seq = 0; 	//无符号
                ph_seq_i = (inBytes[2] & 0xFF) | ((inBytes[3] & 0xFF) << 8);
                ph_ts = 0;
                ph_ssrcold = 0;

                // Combines bytes 10 and 11 into a short.
                ph_ssrc = (short) ((inBytes[10] << 8) + inBytes[11]);
            }
        }

        /**
         * 给rtp头赋值
         * 参数1：inBytes 流数据
         * 参数2：inLen 流长度
         * return: int返回0赋值正确 返回其他赋值错误
         */
        public int AddrtpHeadVal(byte[] inBytes, int inLen)
        {
            // Starts as failure; only a length of exactly 12 parses the header and returns 0.
            int iRet = 1;
            //数据有效性验证
            if ( inLen != 12 )
            {
                ph_16 = 0;
                ph_8_16 = 0;		//一包数据的开始，结束标志
                ph_mbit = 0;
                ph_seq = 0;		//序列号
                ph_seq_i = 0;   //初始没有序列号
                ph_ts  = 0;		//时间戳
                ph_ssrcold = 0;
                ph_ssrc = 0;
            }
            else
            {
                iRet = 0;
                ph_16 = 0;
                ph_8_16 = inBytes[1];
                ph_mbit = (ph_8_16 & 0xFF);

                ph_seq = 0; 	//无符号

                ph_seq_i = (inBytes[2] & 0xFF) | ((inBytes[3] & 0xFF) << 8);
                ph_ts = 0;


                ph_ssrcold = 0;

                ph_ssrc = (short) ((inBytes[10] << 8) + inBytes[11]);

            }
            return iRet;
        }
    }

}
