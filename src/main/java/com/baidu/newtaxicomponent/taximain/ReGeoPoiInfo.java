package com.baidu.newtaxicomponent.taximain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 逆地理结果中的周边POI：名称和地址
 */
public class ReGeoPoiInfo implements Parcelable {
	private String name;
	private String addr;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(addr);
	}

	public static final Parcelable.Creator<ReGeoPoiInfo> CREATOR = new Parcelable.Creator<ReGeoPoiInfo>() {
		@Override
		public ReGeoPoiInfo createFromParcel(Parcel source) {
			ReGeoPoiInfo info = new ReGeoPoiInfo();
			info.name = source.readString();
			info.addr = source.readString();
			return info;
		}

		@Override
		public ReGeoPoiInfo[] newArray(int size) {
			return new ReGeoPoiInfo[size];
		}
	};
}
