/*
 * Holds one saved place record (contact text, category, rating, creation time, microdegree
 * coordinates, audio and picture references) and passes it between components as a Parcelable.
 * Identity rests on the id alone: equals and hashCode use only mID. The parcel constructor reads
 * fields in exactly the order writeToParcel writes them, so the two must be edited together.
 */
package com.htc.android.footprints.vo;

import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.maps.GeoPoint;
import com.htc.android.footprints.utils.voice.FootprintVoiceManager;

import java.io.File;

public class Footprint implements Parcelable{
	/**
	 * -1 marks a record with no id yet, so two such records compare equal.
	 */
	private int mID = -1;

	public String mName ;
	public String mTel ;
	public String mAddr ;
	public String mComment ;
	public String mCategory;
	public long mCreateTime ;
	public int mLatitude ;
	public int mLongitude ;
	public String mSite ;
	public int mRate ;
	public long mDrawableID;
	public int mVersion;
	public String mAudioPath;
	public String mPicPath;
	public int mAccuracy;
	
	public String mPicFileName;
	public String mAudioFileName;	
	public float mVoiceSampleLength = 0;
	public String mShortDate;
	
	public static final int LOCATION_SOURCE_NO = 0;
	public static final int LOCATION_SOURCE_NETWORK = 1;
	public static final int LOCATION_SOURCE_GPS = 2;
	public static final int LOCATION_SOURCE_MAP = 3;
	
	public Footprint(){
		mRate = 3;
		mCategory = "favorite";
	}
	
	/**
	 * Reads each value in the same order and type that writeToParcel writes it; any mismatch
	 * shifts every later field.
	 */
	private Footprint(Parcel in){
		mID = in.readInt();
		mName = in.readString();
		mTel = in.readString();
		mAddr= in.readString();
		mComment = in.readString();  
		mCategory  = in.readString();
		mCreateTime = in.readLong();
		mLatitude = in.readInt();
		mLongitude = in.readInt();
		mSite = in.readString(); 
		mRate = in.readInt();
		mDrawableID = in.readLong();
	    mVersion = in.readInt();
	    mAudioPath = in.readString();
	    mPicPath = in.readString();
	    mRate = in.readInt();
	    mPicFileName = in.readString();
		mAudioFileName = in.readString();
		mVoiceSampleLength = in.readFloat();
		mAccuracy = in.readInt();
		mShortDate = in.readString();
	}
	public int getID() {
		return mID;
	}
	public void setID(int id) {
		this.mID = id;
	}
	
	/**
	 * Null or empty input clears both fields to "". Otherwise the name is kept as given, and the
	 * path is the voice directory, a separator, then that name.
	 */
	public void setAudio(String audioPath) {
		if (TextUtils.isEmpty(audioPath))
		{
			mAudioPath = "";
			mAudioFileName = "";
		}
		else
		{
			mAudioPath = FootprintVoiceManager.getDirectory() + File.separator + audioPath;
			mAudioFileName = audioPath;
		}
	}
	/**
	 * Unlike setAudio, the argument is a full path and the file name is its last segment, so
	 * "/x/y/p.jpg" sets "p.jpg". Null or empty clears both fields to "".
	 */
	public void setPic(String picPath) {
		if (TextUtils.isEmpty(picPath))
		{
			mPicPath = "";
			mPicFileName = "";
		}
		else
		{
			mPicPath = picPath;
			mPicFileName = new File(picPath).getName();
		}
	}
	
	/**
	 * Compares ids only, ignoring every other field; the argument must be a Footprint.
	 */
	public boolean equals(Object o){
		Footprint fp = (Footprint)o;
		return (mID == fp.getID());
	}

	public int hashCode() {
		return mID;
	}
	public int describeContents() {
		return 0;
	}

	/**
	 * GeoPoint takes integer microdegrees, so an mLatitude of 25033000 means 25.033 degrees.
	 */
	public GeoPoint getPoint(){
		return new GeoPoint(mLatitude, mLongitude);
	}
	
	/**
	 * provider must be non-null. The literal "map" yields LOCATION_SOURCE_MAP, and any unmatched
	 * name yields LOCATION_SOURCE_NO.
	 */
	public void setAccuracyByProvider(String provider){
		if (provider.equals(LocationManager.NETWORK_PROVIDER))
			mAccuracy = LOCATION_SOURCE_NETWORK;
		else if (provider.equals(LocationManager.GPS_PROVIDER))
			mAccuracy = LOCATION_SOURCE_GPS;
		else if (provider.equals("map"))
			mAccuracy = LOCATION_SOURCE_MAP;
		else
			mAccuracy = LOCATION_SOURCE_NO;
	}
	
	/**
	 * The four known codes pass through unchanged, and any other value, such as 7, yields
	 * LOCATION_SOURCE_NO (0).
	 */
	public int getLocationSource(){
		int type = 0;
		switch(mAccuracy){
		case LOCATION_SOURCE_GPS:
			type = LOCATION_SOURCE_GPS;
			break;
		case LOCATION_SOURCE_NETWORK:
			type = LOCATION_SOURCE_NETWORK;
			break;
		case LOCATION_SOURCE_MAP:
			type = LOCATION_SOURCE_MAP;
			break;
		case LOCATION_SOURCE_NO:
			type = LOCATION_SOURCE_NO;
			break;
		default:
			type = LOCATION_SOURCE_NO;
		}
		return type;		
	}
	
	public static final Parcelable.Creator<Footprint> CREATOR = new Parcelable.Creator<Footprint>() {
        public Footprint createFromParcel(Parcel in) {
            return new Footprint(in);
        }

        public Footprint[] newArray(int size) {
            return new Footprint[size];
        }
    };
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mID);
		dest.writeString(mName);
		dest.writeString(mTel);
		dest.writeString(mAddr);
		dest.writeString(mComment);  
		dest.writeString(mCategory);
		dest.writeLong(mCreateTime);
		dest.writeInt(mLatitude);
		dest.writeInt(mLongitude);
		dest.writeString(mSite); 
		dest.writeInt(mRate);
		dest.writeLong(mDrawableID);
	    dest.writeInt(mVersion);
	    dest.writeString(mAudioPath);
	    dest.writeString(mPicPath);
	    dest.writeInt(mRate);
	    dest.writeString(mPicFileName);
	    dest.writeString(mAudioFileName);
	    dest.writeFloat(mVoiceSampleLength);
	    dest.writeInt(mAccuracy);
	    // A null short date is written as "", and the field itself becomes "", so an unpacked copy
	    // never holds null here.
	    if (mShortDate == null)
	    	mShortDate = "";
	    dest.writeString(mShortDate);
	}
	/**
	 * Copies every field except mID, so the target keeps its own identity for equals and hashCode.
	 */
	public void copyFrom(Footprint src){
		mName = src.mName;
		mTel = src.mTel;
		mAddr= src.mAddr;
		mComment = src.mComment;
		mCategory  = src.mCategory;
		mCreateTime = src.mCreateTime;
		mLatitude = src.mLatitude;
		mLongitude = src.mLongitude;
		mSite = src.mSite;
		mRate = src.mRate;
		mDrawableID = src.mDrawableID;
		mVersion = src.mVersion; 
		mAudioPath = src.mAudioPath; 
		mPicPath = src.mPicPath; 
		mAccuracy = src.mAccuracy;
		mPicFileName = src.mPicFileName;
		mAudioFileName = src.mAudioFileName;
		mVoiceSampleLength = src.mVoiceSampleLength;
		mShortDate = src.mShortDate;
	}
}
