/*
 * Describes one device and lets Android pass it between components as a Parcel. Only ConfigID,
 * Name, Team and ChannelSum are written. Type, IsOnline and Online are not parcelled, so a rebuilt
 * object has Type 1, IsOnline false and Online null.
 */
package ycig.mvr.viewctrl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * MVR实体类型
 * 
 */
class MvrEntity implements Parcelable {

	/**
	 * 设备名称 
	 * */
	public String Name;
	/**
	 * 设备编号(唯一) 
	 * */
	public String ConfigID;
	/**
	 * 设备通道数(默认4) 
	 * */
	public int ChannelSum =4;
	/**
	 * 设备类型(默认1) 
	 * */
	public int Type = 1;
	/**
	 * 所属团队 
	 * */
	public String Team;
	/**
	 * 在线状态 
	 * */
	public boolean IsOnline;
	/**
	 * 在线时间 
	 * */
	public String Online;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel values are read back by position, so this order must match createFromParcel
		// exactly.
		dest.writeString(ConfigID);
		dest.writeString(Name);
		dest.writeString(Team);
		dest.writeInt(ChannelSum);
	}
	
	public static final Creator<MvrEntity> CREATOR=new Creator<MvrEntity>() {

		@Override
		public MvrEntity createFromParcel(Parcel source) {
			MvrEntity mvr=new MvrEntity();
			mvr.ConfigID=source.readString();
			mvr.Name=source.readString();
			mvr.Team=source.readString();
			mvr.ChannelSum=source.readInt();
			return mvr;
		}

		@Override
		public MvrEntity[] newArray(int size) {
			return new MvrEntity[size];
		}
		
	};

}
