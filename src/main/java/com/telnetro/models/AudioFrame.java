/*
 * Reads one audio frame from a byte stream: a 12-byte little-endian header (body length, sample
 * rate, timestamp) followed by a body padded to a multiple of 8 bytes. loadFromStream fills the
 * header fields and keeps at most the first 32 body bytes in m_data. It skips the rest of the body
 * and the padding, so the stream is left at the start of the next frame. getFrameData then hands
 * out that buffer, and m_nAFrameLen tells how many of its bytes are valid.
 */
package com.telnetro.models;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*************************************************
 *                     音频帧
 *************************************************/
public class AudioFrame extends MediaFrame{

    public AudioFrame(int mType) {
        super(mType);
    }

    //--------------//

    public static final int MIN_AUDIO_FRAME_BODY_LEN = 8;
    public static final int MAX_ADPCM_FRAME_SIZE = 88;
    /**
     * Capacity of m_data and the most body bytes loadFromStream keeps from one frame.
     */
    public static final int MAX_AMR_FRAME_SIZE   = 32;
    /**
     * Upper bound for the header's length field; a larger value makes loadFromStream return -1
     * without reading the body.
     */
    public static final int MAX_AUDIO_FRAME_BODY_LEN = 160;
    public static final int PCM_FRAME_SIZE       = 320;
    public static final int PCM_FRAME_SIZE2      = 160;

    	//----------------------------//
    //----AudioFrame specific----//
    //----------------------------//

	public short  m_nAFrameLen; //帧数据长度
	public short  m_nASamRate;  //音频采样率
	public long   m_lAPts;      //时间戳

    public short  m_adpcmValprev;
    public char   m_adpcmIndex;
    public byte[] m_adpcmHeader;
  
    public byte[] m_data;   //数据

    public int loadFromStream(BufferedInputStream iStream) throws IOException{

        int ret = -1; /*assume error*/
        int readLen = 0;
        int n;

        ByteBuffer headBuf = ByteBuffer.allocate(12);
        byte[] headBufRaw = headBuf.array();
        // read may deliver fewer bytes than asked for, so loop until all 12 arrive or the stream
        // ends; a short header leaves ret at -1.
        while (readLen < 12 && (n = iStream.read(headBufRaw, readLen, 12 - readLen)) > 0)
            readLen += n;

        if (readLen == 12){

            // ByteBuffer reads big-endian by default, so the order must be switched before the
            // first getShort.
            headBuf.order(ByteOrder.LITTLE_ENDIAN);

            m_nAFrameLen  = headBuf.getShort();

            if (m_nAFrameLen <= 0 || m_nAFrameLen > MAX_AUDIO_FRAME_BODY_LEN)
                return -1; //invalid header, error

            m_nASamRate = headBuf.getShort();
            m_lAPts      = headBuf.getLong();

            int bufReadLen = 0;
            int bufSkipLen = 0;
            int frameLeftLen = 0;

            // Always 32 bytes long whatever the frame length, so only the first m_nAFrameLen bytes
            // hold frame data.
            m_data = new byte[MAX_AMR_FRAME_SIZE];

            if (m_nAFrameLen <= MAX_AMR_FRAME_SIZE){
                bufReadLen = m_nAFrameLen;
                frameLeftLen = m_nAFrameLen % 8;
                if (frameLeftLen != 0){
                    // Example: length 20 reads 20 bytes and skips 4 (20 % 8 = 4), consuming 24
                    // bytes.
                    bufSkipLen = 8 - frameLeftLen; /*将数据对齐到64bit的倍数*/
                }
            }
            else{
                bufReadLen = MAX_AMR_FRAME_SIZE; /*32 bytes max*/
                // Example: length 100 keeps 32 bytes and skips 68 plus 4 bytes of padding (100 % 8
                // = 4), consuming 104 bytes in all.
                bufSkipLen = m_nAFrameLen - MAX_AMR_FRAME_SIZE;

                frameLeftLen = m_nAFrameLen % 8;
                if (frameLeftLen != 0){
                    bufSkipLen += 8 - frameLeftLen; /*将数据对齐到64bit的倍数*/
                }
                m_nAFrameLen = MAX_AMR_FRAME_SIZE; /*keep only the first 32 bytes of frame data*/
            }

            readLen = 0;
            while (readLen < bufReadLen && (n = iStream.read(m_data, readLen, bufReadLen - readLen)) > 0)
                readLen += n;

            // A body cut short by the end of the stream returns -1, and the skip step is not
            // reached.
            if ( readLen != bufReadLen){
               return -1; //bad frame data, error
            }
            else{
                if(bufSkipLen != 0)
                    new DataInputStream(iStream).skipBytes(bufSkipLen);

                ret = 0; /*read ok*/
            }
        }

        return ret;
    }

    public byte[] getFrameData(){
        return m_data;
    }
    
}
