/*
 * Base for frames that carry media, holding a type code given to the constructor; the default 0
 * equals VIDEO_FRAME, and AudioFrame passes its own code in.
 */
package com.telnetro.models;

/*************************************************
 *        媒体帧
 *************************************************/
public class MediaFrame extends VcaFrame {

	//---------------//
	//----帧分类----//
	//---------------//
	public static int VIDEO_FRAME     = 0x00;
	public static int AUDIO_FRAME_AMR    = 0x01;
	public static int AUDIO_FRAME_ADPCM  = 0x02;
	
	//---------------//
	//----*Frame----//
	//---------------//
	public int mediaType = 0;

	public MediaFrame(){
		
	}

	public MediaFrame(int mType){
		mediaType = mType;
	}

}
