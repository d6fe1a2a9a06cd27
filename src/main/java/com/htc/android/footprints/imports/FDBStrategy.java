/*
 * Imports footprint records from an FDB binary file into the footprint store through the manager
 * inherited from AbstractImportor. doImport reads the record count from the file's last four bytes
 * and the records from offset 8 onward. It maps each little-endian field in turn and advances a
 * running offset. Text fields are length-prefixed UTF-16, and thumbnail and voice blobs are copied
 * out to their own files. The static helpers bound-check regions, map category codes, assemble
 * unsigned 32-bit words and convert Windows FILETIME values to a Date. Errors and cancellation
 * share the inherited isCancel flag, which is tested after each record.
 */
package com.htc.android.footprints.imports;

import android.content.Context;
import android.util.Log;

import com.htc.android.footprints.vo.Footprint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Date;

public class FDBStrategy extends AbstractImportor{
	private static final String TAG = "FDBStrategy";
	public FDBStrategy(Context context) {
		super(context);		
	}

	@Override
	public void doImport(File file)throws Exception {
		FileInputStream inputStream = new FileInputStream(file);
		FileChannel fileChannel = inputStream.getChannel();
		int count=0;
		try {
			// Get Record Count in FDB File						
			MappedByteBuffer mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, fileChannel.size()-4, 4);			
			// The count is a little-endian int in the final four bytes, so a file shorter than
			// four bytes gives a negative map position and lands in the catch below.
			count = mappedByteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
			notifyProgress(0, count);
			long fileSize = fileChannel.size();
			//Get file version
			mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, 8);
			// The version is only logged; nothing below branches on it.
			double fileVersion = mappedByteBuffer.order(ByteOrder.LITTLE_ENDIAN).getDouble();
			Log.d(TAG, "FileVersion="+fileVersion);	
			
			//Read Record one by one
			for (int i=0,index=8;i<count;i++){
				// index is the running byte offset, and each field is mapped at index before index
				// is advanced by that field's width, so the record layout is fixed by the order of
				// these steps.
				Footprint print = new Footprint();
				//category
				mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, index, 4);		
				print.mCategory = FDBStrategy.getCategory(mappedByteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt());			
				Log.d(TAG, "mCategory= "+print.mCategory);
				index +=4;

				//create time in UTC milliseconds
				byte[] b = new byte[4];
				mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, index, 4);
				mappedByteBuffer.order(ByteOrder.LITTLE_ENDIAN).get(b);
				// The FILETIME is stored low dword first; readDWORD keeps both halves unsigned, so
				// combining them in getFileTime does not sign-extend.
				long dwLowDateTime = FDBStrategy.readDWORD(b);
				index +=4;
                mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, index, 4);
                mappedByteBuffer.order(ByteOrder.LITTLE_ENDIAN).get(b);
                long dwHighDateTime = FDBStrategy.readDWORD(b);
				index +=4;
				print.mCreateTime = FDBStrategy.getFileTime(dwHighDateTime, dwLowDateTime).getTime();
				index += 8; //skip 8 bytes, not used
				
				// rate
				mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, index, 4);
				mappedByteBuffer.order(ByteOrder.LITTLE_ENDIAN).get(b);
				// The rate is an unsigned dword narrowed to int, so values above 2147483647 become
				// negative.
				print.mRate = (int)FDBStrategy.readDWORD(b);
				index += 4;
				
				//parse location
				
				mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, index, 8);
				double latitude=mappedByteBuffer.order(ByteOrder.LITTLE_ENDIAN).getDouble();
				// Degrees become microdegrees truncated toward zero, e.g. 25.0339 becomes
				// 25033900.
				print.mLatitude = (int)(latitude * 1000000);
				Log.d(TAG,"mLatitude"+print.mLatitude);
				index += 8;
				
				mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, index, 8);
				double longitude=mappedByteBuffer.order(ByteOrder.LITTLE_ENDIAN).getDouble();
				print.mLongitude = (int)(longitude * 1000000);
				Log.d(TAG,"mLongitude"+print.mLongitude);
				index += 8;
				// Accuracy is 2 when the first pair is usable, and then the second pair is
				// skipped. Otherwise it is 1 if the second pair has any positive value, else 0.
				// Either branch advances index by 32 bytes in total.
				if(print.mLatitude<=0&&print.mLongitude<=0){ //first pair unusable, read the second pair
					mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, index, 8);
					latitude=mappedByteBuffer.order(ByteOrder.LITTLE_ENDIAN).getDouble();
					print.mLatitude = (int)(latitude * 1000000);
					Log.d(TAG,"mLatitude"+print.mLatitude);
					index += 8;
					
					mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, index, 8);
					longitude=mappedByteBuffer.order(ByteOrder.LITTLE_ENDIAN).getDouble();
					print.mLongitude = (int)(longitude * 1000000);
					Log.d(TAG,"mLongitude"+print.mLongitude);
					index += 8;
					Log.d(TAG,"offset"+index);
					if(print.mLatitude<=0&&print.mLongitude<=0){
						print.mAccuracy = 0;
					}else{
						print.mAccuracy = 1;
					}					
				}else{
					print.mAccuracy =2;
					index += 16;//skip second coordinate pair
				}
				//Name
				mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, index, 4);
				// Each text field is an int count of UTF-16 code units followed by 2*count
				// little-endian bytes.
				int size =mappedByteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
				Log.d(TAG,"nameLen"+size);
				index +=4;
				// The check runs before the array is allocated, so a negative or oversized count
				// throws instead of mapping past the end; 2L keeps the product from overflowing
				// int before the comparison.
				checkRegion(fileSize, index, 2L*size);
				char[] name = new char[size];
				mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, index, 2*size);				
				mappedByteBuffer.order(ByteOrder.LITTLE_ENDIAN).asCharBuffer().get(name);
				// trim also strips leading and trailing control characters such as NUL padding.
				print.mName = new String(name).trim();
				Log.d(TAG,"name"+print.mName);
				index +=2*size;
				//Phone
				mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, index, 4);
				size =mappedByteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
				Log.d(TAG,"phoneLen"+size);
				index +=4;
				checkRegion(fileSize, index, 2L*size);
				char[] phone = new char[size];
				mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, index, 2*size);				
				mappedByteBuffer.order(ByteOrder.LITTLE_ENDIAN).asCharBuffer().get(phone);
				print.mTel = new String(phone).trim();
				Log.d(TAG,"phone"+print.mTel);
				index +=2*size;
				//Address
				mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, index, 4);
				size =mappedByteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
				Log.d(TAG,"addressLen"+size);
				index +=4;
				checkRegion(fileSize, index, 2L*size);
				char[] address = new char[size];
				mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, index, 2*size);				
				mappedByteBuffer.order(ByteOrder.LITTLE_ENDIAN).asCharBuffer().get(address);
				print.mAddr = new String(address).trim();
				Log.d(TAG,"address "+print.mAddr);
				index +=2*size;
				//Note
				mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, index, 4);
				size =mappedByteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
				Log.d(TAG,"noteLen "+size);
				index +=4;
				checkRegion(fileSize, index, 2L*size);
				char[] note = new char[size];
				mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, index, 2*size);
				mappedByteBuffer.order(ByteOrder.LITTLE_ENDIAN).asCharBuffer().get(note);
				print.mComment = new String(note).trim();
				Log.d(TAG,"note  "+print.mComment);
				index +=2*size;
				// Duplicates are judged once the text fields are known and before the media, so
				// blobs of unsaved records are skipped, never written.
				boolean needSave =  checkDuplicate(print);
				//Thumbnail	
				mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, index, 4);
				size =mappedByteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
				Log.d(TAG,"thumbnailPathLen "+size);
				index +=4;
				// Only a positive path length means a thumbnail follows: the path string
				// (skipped), a dword byte length, then the raw image bytes.
				if(size >0 ){					
					checkRegion(fileSize, index, 2L*size);
					index +=size*2;//skip string
					//Get Image Len
					mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, index, 4);
					mappedByteBuffer.order(ByteOrder.LITTLE_ENDIAN).get(b);
					int imageLen = (int)FDBStrategy.readDWORD(b);
					Log.d(TAG,"thumbnailDataLen "+imageLen);
					checkRegion(fileSize, index + 4L, imageLen);
					index +=4;	
					if(needSave){
						// The image is written to the photo directory under a
						// millisecond-timestamp name with a .jpg extension. A failure here reaches
						// the outer catch and ends the whole import.
						ByteBuffer byteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, index, imageLen).order(ByteOrder.LITTLE_ENDIAN);
						String photoName = String.valueOf(System.currentTimeMillis());
						File photoFile = new File(getPhotoDir()+File.separator+photoName+".jpg");
						FileOutputStream fos = new FileOutputStream(photoFile);
						try{
							fos.getChannel().write(byteBuffer);
							fos.flush();
							fos.getFD().sync();
						}finally{
							try{
								fos.close();
							}catch(Exception e){
								Log.e(TAG, e.toString());
							}
						}
						// The picture fields are set only after the write and sync completed.
						print.mPicFileName = photoFile.getName();
						print.mPicPath = photoFile.getAbsolutePath();
					}
					index += imageLen;
				}	
				//Voice
				mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, index, 4);
				size =mappedByteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
				Log.d(TAG,"voicePathLen "+size);
				index +=4;
				// Unlike the thumbnail test, any nonzero length enters here; a negative one is
				// rejected by checkRegion.
				if(size !=0 ){					
					checkRegion(fileSize, index, 2L*size);
					index +=size*2;//skip string
					//Get Voice Len
					mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, index, 4);
					mappedByteBuffer.order(ByteOrder.LITTLE_ENDIAN).get(b);
					int voiceLen = (int)FDBStrategy.readDWORD(b);
					Log.d(TAG,"voiceDataLen  "+voiceLen);
					checkRegion(fileSize, index + 4L, voiceLen);
					index +=4;
					if(needSave){
						ByteBuffer byteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, index, voiceLen).order(ByteOrder.LITTLE_ENDIAN);
						String voiceName = String.valueOf(System.currentTimeMillis());
						File voiceFile = new File(getVoiceDir()+File.separator+voiceName+".wma");
						FileOutputStream voicefos;
						// Voice write errors are only printed, so the record is still saved, but
						// without audio fields, since those are assigned only after a successful
						// write.
						try {
							voicefos = new FileOutputStream(voiceFile);
						
							try{
								voicefos.getChannel().write(byteBuffer);
								voicefos.flush();
								voicefos.getFD().sync();
								print.mAudioFileName = voiceFile.getName();
								print.mAudioPath = voiceFile.getAbsolutePath();
							} catch (IOException e) {
								e.printStackTrace();
							}finally{
								try {
									voicefos.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
					index += voiceLen;
				}				
				
				// The flag is tested once per record after it is fully parsed, so a cancel stops
				// before that record is stored or counted in progress.
				if(!isCancel){					
					if (needSave){ 
					   // A footprint the manager already holds is updated in place; otherwise it
					   // is added.
					   if(mManager.isExistFootprint(print)){   	
						 mManager.modifyFootprintbyImport(print);
					   }else{
						 mManager.addFootprint(print);					  
				        }
				    }
				    notifyProgress(i+1, count);
				}else{
					break;
				}
			}
		}catch (Exception e) {
			// Any read or write failure joins the cancel path: the method throws "cancel" after
			// the channel and stream are closed, having logged the real cause.
			isCancel=true;
			Log.e(TAG,e.getMessage(),e);
		} finally{	
			try{
				fileChannel.close();
			}catch(Exception e){
				Log.e(TAG, e.toString());
			}
			try{
				inputStream.close();
			}catch(Exception e){
				Log.e(TAG, e.toString());
			}
		}
		// Both cancellation and errors surface to the caller as the same exception.
		if(isCancel){
			isCancel = false;//reset flag
			throw new Exception("cancel");
		}
	}	
	private static void checkRegion(long fileSize, long index, long length) throws IOException {
		// With fileSize 100, index 90 and length 20 the region would end at 110, past the file, so
		// it throws.
		if (length < 0 || index < 0 || index + length > fileSize) {
			throw new IOException("Invalid record length " + length + " at offset " + index);
		}
	}

	/**
	 * Fills chars with UTF-16 units read by absolute position from index, leaving the buffer's own
	 * position untouched. It returns the offset just past the last char read, e.g. 3 chars from 10
	 * returns 16.
	 */
	private static int getChar(char[] chars, ByteBuffer byteBuffer, int index) {
		for (int i=0,len=chars.length;i<len;i++){
			chars[i]=byteBuffer.getChar(index);
			index+=2;
		}
		return index;
	}
	
	/**
	 * Maps the stored category code 0 to 4 to its name.
	 */
	private static String getCategory(int i){
		String s;
		switch(i){
		case 0: s="favorite";break;
		case 1: s="shopping";break;
		case 2: s="dining";break;
		case 3: s="leisure";break;
		case 4: s="other";break;
		// Any other code, including negatives, maps to "all".
		default:Log.w(TAG,"ALL\u201d category is not used now.");s="all";
		}
		return s;
	}
	
	/**
	 * Assembles four little-endian bytes into an unsigned 32-bit value held in a long, e.g.
	 * {0x01,0x00,0x00,0x80} gives 2147483649 rather than a negative int.
	 */
	public static long readDWORD(byte[] b){
		long l;
		l = b[0] & 0xFF;
		l |= ((long)(b[1] & 0xFF) << 8);
		l |= ((long)(b[2] & 0xFF) << 16);
		l |= ((long)(b[3] & 0xFF) << 24);
		
		return l;
	}
	
	/**
	 * Converts a FILETIME, a count of 100-nanosecond ticks since 1601, into a Java Date.
	 */
	public static Date getFileTime(long dwHighDateTime, long dwLowDateTime) {
        // Date of windows file time is Jan . 1 1601
        // Date of java time is Jan . 1 1970
        // Windows file time unit is in 100 nanosecond
        // java timer unit is in 1 millisecond
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 1601);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.DATE,1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The calendar uses the default time zone, so the epoch is 1601-01-01 local midnight. In
        // UTC the offset is 11644473600000 ms, and a FILETIME of 116444736000000000 yields 0, the
        // Java epoch.
        long offset = 0 - cal.getTimeInMillis(); // get the windows file offset time

        // convert the windows file time to milli second.
        dwHighDateTime = dwHighDateTime << 32;
        // Shifting the high dword by 32 and adding the unsigned low dword restores the 64-bit tick
        // count.
        long msTime = dwHighDateTime + dwLowDateTime;
        // 10000 ticks of 100 ns make one millisecond; the remainder is truncated.
        msTime = msTime / 10000;
        msTime = msTime - offset;
        return new Date(msTime);

    }
}
