/*
 * Turns requests into framed XML packets for the server and decodes the server's framed replies.
 * BuildPackage has WriteXML serialize a MvrRequest under a YGProt root. It then wraps that text in
 * a 32-byte header that carries a type code and a length, and follows it with a CRC32 and two tail
 * bytes. ParsePackage reverses the framing: it chooses a parser by the type byte at offset 2,
 * decodes the payload as GB2312 and passes it to ParseLoginAck or ParseOpenAck, which fill a
 * MvrResponse. The codes 3 and 5 that BuildPackage writes are the ones ParsePackage dispatches on,
 * and the class holds only constant names, so no state carries over between calls.
 */
package ycig.mvr.viewctrl;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

class Protocol
{
	/**
	 * Size of the fixed header in front of the XML. ParsePackage uses it together with the 6-byte
	 * trailer (the CRC32 and two tail bytes) to locate the payload, so a valid packet has at least
	 * 38 bytes.
	 */
	private final int LEN_PACK_HEADER=32;
	private final String TAG1_START="YGProt";
	private final String TAG2_RETURN="ReturnInfo";
	private final String TAG2_LOGIN="Login";
    private final String TAG2_OPEN="Open";
	private final String TAG3_ERROR="ERR";
	private final String TAG3_TASK="TaskInfo";
	private final String ATTRIB_TAG3_ERROR_MSG="errmsg";
	private final String TAG3_DVR="Dvr";
    private final String ATTRIB_TAG3_DVR_ID="cfgid";
	private final String ATTRIB_TAG3_DVR_NAME="dvrname";
	private final String ATTRIB_TAG3_DVR_TEAM="team";
	private final String ATTRIB_TAG3_DVR_ONLINE="online";

    private final String ATTRIB_TAG3_TASK_PORT="mTcpport";
    private final String ATTRIB_TAG3_TASK_ID="taskid";
    private final String ATTRIB_TAG3_TASK_MIP="mip";
    private final String ATTRIB_TAG3_TASK_PIP="mippri";
	
	Protocol()
	{
		
	}
	/**
	 * Result layout: bytes 0-1 are 127, byte 2 is the type code, bytes 28-31 are the little-endian
	 * length, the XML starts at byte 32, and after it come a little-endian CRC32 and two 126
	 * bytes. A 100-byte payload gives a length field of 106 and an array of 138 bytes.
	 */
	public byte[] BuildPackage(MvrRequest request)
	{
		String strRequest;		
		strRequest=WriteXML(request);
		System.out.println(request.Type);
		int decl=strRequest.indexOf('>')+1;//只把XML声明的单引号换成双引号，值里的单引号保留
		strRequest=strRequest.substring(0,decl).replace('\'', '"')+strRequest.substring(decl);
		// A carriage return after every '>' changes the byte count, so this must run before
		// getBytes and before the lengths are computed.
		strRequest=strRequest.replaceAll(">", ">\r");
		byte[] messageData=strRequest.getBytes();
		byte[] messageDataToSend=new byte[(LEN_PACK_HEADER+6+messageData.length)];
		int i=0;
		
		messageDataToSend[i]=127;i++;
		messageDataToSend[i]=127;i++;
		switch(request.Type)
		{
		case Login:
		case LoginWithOcx:
			messageDataToSend[i]=3;i++;
			break;
        case Open:
            messageDataToSend[i]=5;i++;
            break;
		default:
			break;
		}
		// Bytes 3-7 and 8-27 stay zero. After the type byte at offset 2, this puts the length
		// field at 28-31, which ends exactly at LEN_PACK_HEADER.
		i+=5;
		i+=8;i+=8;i+=4;
		// Counts the payload plus the 6 trailer bytes, not the header.
		int contentLength=6+messageData.length;
		messageDataToSend[i]=(byte)contentLength;i++;
		messageDataToSend[i]=(byte)(contentLength>>8);i++;
		messageDataToSend[i]=(byte)(contentLength>>16);i++;
		messageDataToSend[i]=(byte)(contentLength>>24);i++;
		//transfer data
		System.arraycopy(messageData, 0, messageDataToSend, i, messageData.length);		
		i+=messageData.length;
		CRC32 crc=new CRC32();
		// The checksum covers only the XML bytes, not the header or the length.
		crc.update(messageData);
		long crcValue=crc.getValue();		
		messageDataToSend[i]=(byte)(crcValue);i++;
		messageDataToSend[i]=(byte)(crcValue>>8);i++;
		messageDataToSend[i]=(byte)(crcValue>>16);i++;
		messageDataToSend[i]=(byte)(crcValue>>24);i++;
		messageDataToSend[i]=126;i++;
		messageDataToSend[i]=126;i++;		
		return messageDataToSend;
	}
	/**
	 * Returns null for null or too-short input, for type bytes other than 3 and 5, or if GB2312 is
	 * unavailable. The payload is everything between the header and the last 6 bytes, so the
	 * length field at offset 28 is not read.
	 */
	public MvrResponse ParsePackage(byte[] data)
	{	
		MvrResponse mvrResponse=null;
		if(data==null || data.length<LEN_PACK_HEADER+6)
			return mvrResponse;
		switch(data[2])
		{
		case 3:			
			try
			{
				String strContent=new String(data,LEN_PACK_HEADER,data.length-LEN_PACK_HEADER-6,"GB2312");
				mvrResponse=ParseLoginAck(strContent);
				mvrResponse.setResponseType(ResponseType.LoginAck);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			break;
        case 5:
            try
            {
                String strContent=new String(data,LEN_PACK_HEADER,data.length-LEN_PACK_HEADER-6,"GB2312");
                System.out.println(strContent);
                mvrResponse=ParseOpenAck(strContent);
                mvrResponse.setResponseType(ResponseType.OpenAck);
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            break;
		default:
			break;
		}
		return mvrResponse;
	}
    /**
     * Copies the TaskInfo attributes into the response and marks success, while an ERR element
     * returns at once with its errmsg. If mTcpport or taskid is missing or not numeric, parseInt
     * or parseLong throws, and the catch turns that into a failed response with a fixed message.
     */
    private MvrResponse ParseOpenAck(String xmlStr)
    {
        MvrResponse mvrResponse=new MvrResponse();
        XmlPullParserFactory factory;
        XmlPullParser pullParser;
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            pullParser=factory.newPullParser();
            pullParser.setInput(new StringReader(xmlStr));
            int iEvt=pullParser.getEventType();
            while (iEvt!=XmlPullParser.END_DOCUMENT)
            {
                switch(iEvt)
                {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String elementname=pullParser.getName();
                        if(elementname.equalsIgnoreCase(TAG2_RETURN)) {}
                        else if(elementname.equalsIgnoreCase(TAG3_TASK))
                        {
                            mvrResponse.setMediaPort(Integer.parseInt(pullParser.getAttributeValue(null,
                                    ATTRIB_TAG3_TASK_PORT)));
                            mvrResponse.setMediaMIP(pullParser.getAttributeValue(null,ATTRIB_TAG3_TASK_MIP));
                            mvrResponse.setMediaPIP(pullParser.getAttributeValue(null,ATTRIB_TAG3_TASK_PIP));
                            mvrResponse.setTaskID(Long.parseLong(pullParser.getAttributeValue(null,ATTRIB_TAG3_TASK_ID)));
                            mvrResponse.setIsSuccess(true);
                        }
                        else if(elementname.equalsIgnoreCase(TAG3_ERROR))
                        {
                            mvrResponse.setIsSuccess(false);
                            mvrResponse.setErrorInfo(pullParser.getAttributeValue(null,ATTRIB_TAG3_ERROR_MSG));
                            return mvrResponse;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                iEvt=pullParser.next();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            mvrResponse.setIsSuccess(false);
            mvrResponse.setErrorInfo("返回数据包处理异常");
        }
        return mvrResponse;
    }
	/**
	 * Builds one MvrEntity per Dvr element and copies cfgid, dvrname, team and online as strings.
	 * ReturnInfo, Login and unknown elements add nothing.
	 */
	private MvrResponse ParseLoginAck(String xmlStr)
	{		
		MvrResponse mvrResponse=new MvrResponse();
		XmlPullParserFactory factory;
		XmlPullParser pullParser;
		List<MvrEntity> mvrList=new ArrayList<MvrEntity>();
		try
		{
			factory=XmlPullParserFactory.newInstance();			
			factory.setNamespaceAware(true);
			pullParser=factory.newPullParser();
			pullParser.setInput(new StringReader(xmlStr));
			int iEvt=pullParser.getEventType();
			parseLoop:
			while (iEvt!=XmlPullParser.END_DOCUMENT)
			{
				switch(iEvt)
				{
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String elementname=pullParser.getName();
					if(elementname.equalsIgnoreCase(TAG2_RETURN)){}
                    else if(elementname.equalsIgnoreCase(TAG2_LOGIN)){}
					else if(elementname.equalsIgnoreCase(TAG3_DVR))
					{
						MvrEntity mvrEntity=new MvrEntity();
						mvrEntity.ConfigID=pullParser.getAttributeValue(null, ATTRIB_TAG3_DVR_ID);
						mvrEntity.Name=pullParser.getAttributeValue(null, ATTRIB_TAG3_DVR_NAME);
						mvrEntity.Team=pullParser.getAttributeValue(null, ATTRIB_TAG3_DVR_TEAM);
						mvrEntity.Online=pullParser.getAttributeValue(null, ATTRIB_TAG3_DVR_ONLINE);
						mvrList.add(mvrEntity);
					}
					else if(elementname.equalsIgnoreCase(TAG3_ERROR))
					{
						mvrResponse.setIsSuccess(false);						
						mvrResponse.setErrorInfo(pullParser.getAttributeValue(null,ATTRIB_TAG3_ERROR_MSG));
						// stop parsing at the first error element
						break parseLoop;
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				iEvt=pullParser.next();
			}
		} 
		catch (Exception e)
		{			
			// Dvr entries read before the failure stay in mvrList.
			e.printStackTrace();
			mvrResponse.setIsSuccess(false);
			mvrResponse.setErrorInfo("返回数据包处理异常");
		}		
		
		// With no Dvr read, the fixed message is set only when the response already reports
		// success, so an ERR text or exception text is kept.
		if(mvrList.isEmpty())
		{
			if(mvrResponse.getIsSuccess())
			{
				mvrResponse.setIsSuccess(true);
				mvrResponse.setErrorInfo("您无任何设备归属");
			}
		}
		else
		{
			// A non-empty list always wins: success is set even if an ERR element or an exception
			// followed some Dvr entries.
			mvrResponse.setIsSuccess(true);			
					
			MvrEntity[] ma=new MvrEntity[mvrList.size()];
			ma=mvrList.toArray(ma);
			System.out.println(Integer.toString(ma.length));
			mvrResponse.setMvrs(ma);
		}		
		return mvrResponse;
	}
	/**
	 * Writes a standalone gb2312 document. Login and LoginWithOcx produce Login/UsrPwd with usr,
	 * pwd and type 0 or 1, and Open produces Open/Dvr with cfgid and chnno. Any other type leaves
	 * the root empty, and a serializer exception returns null.
	 */
	private String WriteXML(MvrRequest request)
	{		
		String strXML=null;		
		StringWriter writer = new StringWriter();				
		try
		{
			XmlPullParserFactory factory=XmlPullParserFactory.newInstance();			
			XmlSerializer xmlSerializer=factory.newSerializer();
			xmlSerializer.setOutput(writer);			
			xmlSerializer.startDocument("gb2312", true);
			xmlSerializer.startTag(null,TAG1_START);			
			switch(request.Type)
			{
			case Login:
			case LoginWithOcx:
				xmlSerializer.startTag(null, TAG2_LOGIN);
				xmlSerializer.startTag(null,"UsrPwd");
				xmlSerializer.attribute(null, "usr", request.UserName);
				xmlSerializer.attribute(null, "pwd", request.UserPwd);
				if(request.Type==RequestType.Login)
					xmlSerializer.attribute(null, "type", "0");
				else
					xmlSerializer.attribute(null, "type", "1");				
				xmlSerializer.endTag(null,"UsrPwd");
				xmlSerializer.endTag(null, TAG2_LOGIN);
				break;
            case Open:
                xmlSerializer.startTag(null, TAG2_OPEN);
                xmlSerializer.startTag(null,"Dvr");
                xmlSerializer.attribute(null, ATTRIB_TAG3_DVR_ID, request.MvrID);
                xmlSerializer.attribute(null,"chnno", Integer.toString(request.ChannelNo));
                xmlSerializer.endTag(null,"Dvr");
                xmlSerializer.endTag(null, TAG2_OPEN);
                break;
			default:
				break;
			}
			xmlSerializer.endTag(null, TAG1_START);			
			xmlSerializer.endDocument();			
			strXML=writer.toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return strXML;
	}	
}
