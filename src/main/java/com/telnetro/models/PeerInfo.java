/*
 * Describes a peer by its name plus an on/off flag for each channel, and can be passed between
 * Android components as a Parcelable. A name comes either as a string or as GB2312 bytes. The
 * channel flags are filled from one hex character per group of four channels by setChannelStateRaw
 * and setChannelStateRawh. writeToParcel and readFromParcel carry only peerName and chanState, in
 * the same order, so a copy rebuilt from a parcel starts with PrimaryKey at INVALID_PEER_ID.
 * Equality and hash code depend on the name alone.
 */
package com.telnetro.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;

public class PeerInfo implements Parcelable{

	public String peerName;

	public static final int INVALID_PEER_ID = -1;

	public int PrimaryKey = INVALID_PEER_ID;//-1

	public class UnavailableException extends Exception {
		public UnavailableException() {
			super("Unable to find call infos from stack");
		}
	}

	public static int PEER_CHAN_NUM = 4;
	public int[] chanState;

	public static final Parcelable.Creator<PeerInfo> CREATOR = new Parcelable.Creator<PeerInfo>() {
		@Override
		public PeerInfo createFromParcel(Parcel source) {

			return new PeerInfo(source);
		}

		@Override
		public PeerInfo[] newArray(int size) {
			return new PeerInfo[size];
		}

	};

	public PeerInfo(Parcel source) {
		readFromParcel(source);
	}

	public PeerInfo(String peerName) {
		this.peerName = peerName;

		chanState = new int[PEER_CHAN_NUM];
		for (int i = 0; i < PEER_CHAN_NUM; i++) {
			chanState[i] = 0;
		}
	}
	//用GB2312解码pname的前pnameLen字节作为名称
	public PeerInfo(byte[] pname, int pnameLen) {

		try {
			// If the charset is not available, the exception is only printed and peerName stays
			// null.
			peerName = new String(pname, 0, pnameLen, "GB2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		chanState = new int[PEER_CHAN_NUM];
		for (int i = 0; i < PEER_CHAN_NUM; i++) {
			chanState[i] = 0;
		}
	}

	public PeerInfo(byte[] pname, int pnameLen,int pChanNum) {
		try {
			peerName = new String(pname, 0, pnameLen, "GB2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		chanState = new int[pChanNum];
		for (int i = 0; i < pChanNum; i++) {
			chanState[i] = 0;
		}
	}




	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(peerName);
		dest.writeIntArray(chanState);

	}


	public void readFromParcel(Parcel source) {

		peerName = source.readString();
		chanState = source.createIntArray();
	}

	@Override
	public boolean equals(Object o) {
		if( o == this )
		return true;

		if(!(o instanceof PeerInfo))
		return false;

		PeerInfo pi = (PeerInfo) o;

		// Channel states and PrimaryKey play no part, so two peers with the same name are equal;
		// hashCode follows the same rule.
		if(peerName == null ? pi.getPeerName() != null : !peerName.equals(pi.getPeerName()))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return peerName == null ? 0 : peerName.hashCode();
	}

	public void copyFromOther(PeerInfo o) {
		this.peerName = o.peerName;
		// The array is cloned so that later channel updates on either object do not reach the
		// other.
		this.chanState = o.chanState.clone();
	}

	public String getPeerName() {
		return peerName;
	}

	/**
	 * Returns 1 if any channel is 1, and 0 otherwise, including for an empty array.
	 */
	public int getPeerState() {
		for (int i = 0; i < chanState.length; i++) {
			if (chanState[i] == 1)
				return 1;
		}
		return 0;
	}

   

    /**
     * Maps one hex character ('0'-'9', 'a'-'f', 'A'-'F') to four bits, with the highest bit going
     * to channel 0. Example: '5' is 0101, so channels 1 and 3 become 1. Any other character clears
     * all four channels.
     */
    public void setChannelStateRaw(byte chan_state){

       int stateBits=0;

       if(chan_state>=0x30 && chan_state<=0x39){
          stateBits = chan_state-48;
       }
       else if(chan_state>=0x61 && chan_state<=0x66){
          stateBits = chan_state-87; /*a=10*/
       }
       else if(chan_state>=0x41 && chan_state<=0x46){
          stateBits = chan_state-55; /*A=10*/
       }

       for(int chan=0; chan<PEER_CHAN_NUM; chan++){
          int chanMask=1<<(PEER_CHAN_NUM-chan-1);
          if((stateBits & chanMask)!=0){
             chanState[chan] = 1;
          }
          else chanState[chan] = 0;
       }

    }

   

    /* channels 4-7 */
   public void setChannelStateRawh(byte chan_state){

       // A four-channel peer has no upper channels to set.
       if(chanState.length == 4){
          return;
       }

       int stateBits=0;

       if(chan_state>=0x30 && chan_state<=0x39){
          stateBits = chan_state-48;
       }
       else if(chan_state>=0x61 && chan_state<=0x66){
          stateBits = chan_state-87; /*a=10*/
       }
       else if(chan_state>=0x41 && chan_state<=0x46){
          stateBits = chan_state-55; /*A=10*/
       }

       for(int chan=4; chan<8; chan++){
          // chan 4 tests bit 3 and chan 7 tests bit 0, the same highest-bit-first order as the
          // lower channels.
          int chanMask=1<<(PEER_CHAN_NUM-chan+3);
          if((stateBits & chanMask)!=0){
             chanState[chan] = 1;
          }
          else chanState[chan] = 0;
       }

    }
}
