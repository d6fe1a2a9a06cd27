/*
 * Converts footprint records to and from KMZ/KML. The convertKML overloads map each Footprint onto
 * a KMLPlacemark with extended-data entries, and exportKMZForPCSync writes that document as
 * doc.kml into a zip stream, followed by each footprint's picture and audio file. importKMZ goes
 * the other way: it hands doc.kml to parseKML, a pull-parser loop that rebuilds Footprint objects,
 * and copies .jpg and .amr entries into the image and voice directories, which is where parseKML's
 * rebuilt paths point. parserTimeStamp turns KML when values into dates, and getDirectory and
 * getOutputFile name the export file.
 */
package com.htc.android.footprints.kml;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.htc.android.footprints.R;
import com.htc.android.footprints.utils.FootprintConstant;
import com.htc.android.footprints.utils.FootprintUtils;
import com.htc.android.footprints.utils.SettingInfo;
import com.htc.android.footprints.utils.camera.FootprintImageManager;
import com.htc.android.footprints.utils.voice.FootprintVoiceManager;
import com.htc.android.footprints.vo.Footprint;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * All members are static and the class keeps no mutable state, so its methods can be called in any
 * order.
 */
public class KMLUtil {
	private static final String TAG = "KMLUtil";

	/**
	 * Element names that parseKML matches with equals, so case matters. TAG_Data and TAG_VALUE are
	 * the extended-data pair: the first attribute carries the key and the value text carries the
	 * data.
	 */
	private static final String TAG_PLACEMARK = "Placemark";

	private static final String TAG_NAME = "name";

	private static final String TAG_ADDRESS = "address";

	private static final String TAG_WHEN = "when";

	private static final String TAG_PHONENUMBER = "phoneNumber";

	private static final String TAG_COORDINATES = "coordinates";

	private static final String TAG_DESCRIPTION = "description";
	
	private static final String TAG_Data = "Data";
	
	private static final String TAG_VALUE = "value";
	
	private static final String TAG_TimeStamp = "TimeStamp";
	
	/**
	 * Public pattern string; parserTimeStamp builds its own formats and does not read it.
	 */
	public static final String KML_TIME_STAMP ="yyyy-MM-dd'T'hh:mm:ssZ";

	/**
	 * Builds a document whose title and description come from string resources, with one placemark
	 * per footprint in array order. Every placemark carries create_time, footprintid, comment,
	 * accuracy, version and rate entries. Audio, website, category and image are added only when
	 * non-null, so parseKML leaves those fields unset on re-import.
	 */
	public static KMLDocument convertKML(final Activity context, final Footprint[] initialFootprint) {
		KMLDocument kmldoc = new KMLDocument();
		kmldoc.setKMLTitle(context.getResources().getString(R.string.text_kml_title));
		kmldoc.setKMLDescription(context.getResources().getString(R.string.text_kml_description));
		
		ArrayList<KMLPlacemark> placemarkList = new ArrayList<KMLPlacemark>(initialFootprint.length);
		for (Footprint p : initialFootprint) {
			KMLPlacemark placemark = new KMLPlacemark();
			placemark.name = p.mName;
			placemark.address = p.mAddr;
			placemark.when = p.mCreateTime;
			placemark.phoneNumber = p.mTel;
			placemark.latitudeE6 = p.mLatitude;
			placemark.longitudeE6 = p.mLongitude;
			placemark.setTextDescription(p.mComment);	
			//extend data
			placemark.setExtendData("create_time", String.valueOf(p.mCreateTime));
			// The id is the MD5 of the decimal create time, so two footprints created in the same
			// millisecond get the same id.
			placemark.setExtendData("footprintid",FootprintUtils.generateMD5(String.valueOf(placemark.when)));
			// A null comment is written as an empty string, so the comment entry is always
			// present.
			if(p.mComment != null)
				placemark.setExtendData("comment",p.mComment);
			else
				placemark.setExtendData("comment","");
			placemark.setExtendData("accuracy",String.valueOf(p.mAccuracy));		
			placemark.setExtendData("version", String.valueOf(p.mVersion));
			if(p.mAudioFileName != null)
				placemark.setExtendData("audio", p.mAudioFileName);		
			placemark.setExtendData("rate", String.valueOf(p.mRate));
			if(p.mSite != null)
				placemark.setExtendData("website", p.mSite);		
			if(p.mCategory != null)
				placemark.setExtendData("category", p.mCategory);
			if(p.mPicFileName != null)
				placemark.setExtendData("image", p.mPicFileName);
			placemarkList.add(placemark);
		}
		kmldoc.placemarksList = placemarkList;
		return kmldoc;
	}
	
	/**
	 * Same mapping as the Activity overload, but the caller supplies title and description;
	 * exportKMZForPCSync passes empty strings when it has no Context.
	 */
	public static KMLDocument convertKML(final String title, final String description ,final Footprint[] initialFootprint) {
		KMLDocument kmldoc = new KMLDocument();
		kmldoc.setKMLTitle(title);
		kmldoc.setKMLDescription(description);
		ArrayList<KMLPlacemark> placemarkList = new ArrayList<KMLPlacemark>(initialFootprint.length);
		for (Footprint p : initialFootprint) {
			KMLPlacemark placemark = new KMLPlacemark();
			placemark.name = p.mName;
			placemark.address = p.mAddr;
			placemark.when = p.mCreateTime;
			placemark.phoneNumber = p.mTel;
			placemark.latitudeE6 = p.mLatitude;
			placemark.longitudeE6 = p.mLongitude;
			placemark.setTextDescription(p.mComment);
			//extend data
			placemark.setExtendData("create_time", String.valueOf(p.mCreateTime));
			placemark.setExtendData("footprintid",FootprintUtils.generateMD5(String.valueOf(placemark.when)));
			if(p.mComment != null)
				placemark.setExtendData("comment",p.mComment);
			else
				placemark.setExtendData("comment","");
			placemark.setExtendData("accuracy",String.valueOf(p.mAccuracy));		
			placemark.setExtendData("version", String.valueOf(p.mVersion));
			if(p.mAudioFileName != null)
				placemark.setExtendData("audio", p.mAudioFileName);		
			placemark.setExtendData("rate", String.valueOf(p.mRate));
			if(p.mSite != null)
				placemark.setExtendData("website", p.mSite);		
			if(p.mCategory != null)
				placemark.setExtendData("category", p.mCategory);
			if(p.mPicFileName != null)
				placemark.setExtendData("image", p.mPicFileName);
			placemarkList.add(placemark);
		}
		kmldoc.placemarksList = placemarkList;
		return kmldoc;
	}
	
	/**
	 * Same mapping, but no title or description is set on the document.
	 */
	public static KMLDocument convertKML(final Footprint[] initialFootprint) {
		KMLDocument kmldoc = new KMLDocument();

		ArrayList<KMLPlacemark> placemarkList = new ArrayList<KMLPlacemark>(initialFootprint.length);
		for (Footprint p : initialFootprint) {
			KMLPlacemark placemark = new KMLPlacemark();
			placemark.name = p.mName;
			placemark.address = p.mAddr;
			placemark.when = p.mCreateTime;
			placemark.phoneNumber = p.mTel;
			placemark.latitudeE6 = p.mLatitude;
			placemark.longitudeE6 = p.mLongitude;
			placemark.setTextDescription(p.mComment);
			//extend data
			placemark.setExtendData("create_time", String.valueOf(p.mCreateTime));
			placemark.setExtendData("footprintid",FootprintUtils.generateMD5(String.valueOf(placemark.when)));
			if(p.mComment != null)
				placemark.setExtendData("comment",p.mComment);
			else
				placemark.setExtendData("comment","");
			placemark.setExtendData("accuracy",String.valueOf(p.mAccuracy));		
			placemark.setExtendData("version", String.valueOf(p.mVersion));
			if(p.mAudioFileName != null)
				placemark.setExtendData("audio", p.mAudioFileName);		
			placemark.setExtendData("rate", String.valueOf(p.mRate));
			if(p.mSite != null)
				placemark.setExtendData("website", p.mSite);		
			if(p.mCategory != null)
				placemark.setExtendData("category", p.mCategory);
			if(p.mPicFileName != null)
				placemark.setExtendData("image", p.mPicFileName);
			placemarkList.add(placemark);
		}
		kmldoc.placemarksList = placemarkList;
		return kmldoc;
	}

	/**
	 * Reads zip entries in stream order and returns the footprints parsed from doc.kml, or an
	 * empty array if the archive has none. Any IOException or XML error is logged, not thrown.
	 * Footprints from a doc.kml that was already parsed are still returned, and media copied
	 * before the failure stays on disk.
	 */
	public static Footprint[] importKMZ(Context context, InputStream in) {		
		Footprint[] fList = new Footprint[0];
		ZipInputStream zis = null;
		FileOutputStream tempFile = null;
		// True whenever no output file is open, so the finally block closes tempFile only when a
		// copy was interrupted.
		boolean isTempFileClosed = true;
		try {
			zis = new ZipInputStream(new BufferedInputStream(in));  
			ZipEntry ze;  
			int count;  
			byte[] buffer = new byte[4096];  
			while ((ze = zis.getNextEntry()) != null) {  
				// Only an entry named exactly doc.kml (case-sensitive, at the archive root) is
				// parsed; if several match, the last one wins.
				if (ze.getName().equals("doc.kml")) {
					// The reader wraps the zip stream directly and so sees only this entry's
					// bytes. continue skips the copy loop, and the next getNextEntry call moves
					// past anything left unread.
					BufferedReader reader = new BufferedReader(new InputStreamReader(zis, "UTF-8"));
					fList = parseKML(context,reader);
					continue;						
				} else if (ze.getName().toLowerCase().endsWith(".jpg")) {
					// keep only the file name so entries cannot escape the target directory
					String filePath = FootprintImageManager.getDirectory() + File.separator + new File(ze.getName()).getName();					
					// An existing file with the same name is overwritten.
					tempFile = new FileOutputStream(filePath);
					isTempFileClosed = false;
				} else if (ze.getName().toLowerCase().endsWith(".amr")) {
					String filePath = FootprintVoiceManager.getDirectory() + File.separator + new File(ze.getName()).getName();
					tempFile = new FileOutputStream(filePath);
					isTempFileClosed = false;
				} else {
					// other entries are skipped
					continue;
				}

				// Copies the current entry in 4 KB chunks; read returns -1 at the end of the
				// entry, which stops the loop.
				while ((count = zis.read(buffer)) > 0) {  
					tempFile.write(buffer, 0, count);  
				}
				tempFile.flush();
				// Forces the bytes to the storage device before closing, so each copied file is
				// complete on disk before the next entry is read.
				tempFile.getFD().sync();
				tempFile.close();
				tempFile = null;
				isTempFileClosed = true;
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (XmlPullParserException e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			try {
				if (zis != null)
					zis.close();
				if (tempFile != null && !isTempFileClosed)
					tempFile.close();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return fList;
	}

	/**
	 * Treats the XML as a flat event stream rather than a tree. A start tag sets curTag or the
	 * Data flags, and the next text event is routed by them. Any end tag other than Placemark
	 * clears curTag, so whitespace between elements is ignored. XML and IO errors propagate to the
	 * caller, and a malformed number throws NumberFormatException.
	 */
	public static Footprint[] parseKML(Context context,final Reader inputReader) throws XmlPullParserException, IOException {
		ArrayList<Footprint> fList = new ArrayList<Footprint>();
		Footprint curFootPrint = null;
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(inputReader);
		boolean inPlacemark = false;
		String curTag = null;
		boolean isRate = false;
		boolean isAudio = false;
		boolean isImage = false;
		boolean isWebSite = false;
		boolean isCategory = false;
		boolean isAccuracy = false;
		boolean isComment = false;
		boolean isCreateTime = false;
		
		// hasExtendTime and hasAccuracy are reset for each Placemark. The is* flags are not; they
		// keep the last Data name until the next Data start tag.
		boolean hasExtendTime = false;
		boolean hasAccuracy = false;
		int eventType = xpp.getEventType();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				String startTagName = xpp.getName();
				// Each Placemark adds its Footprint to the list immediately, so the result keeps
				// document order.
				if (startTagName.equals(TAG_PLACEMARK)) {
					inPlacemark = true;
					curFootPrint = new Footprint();					
					fList.add(curFootPrint);
					hasExtendTime = false;
					hasAccuracy = false;
				} else if (startTagName.equals(TAG_NAME) && inPlacemark) {
					curTag = TAG_NAME;
				} else if (startTagName.equals(TAG_DESCRIPTION) && inPlacemark) {
					curTag = TAG_DESCRIPTION;
				} else if (startTagName.equals(TAG_COORDINATES) && inPlacemark) {
					curTag = TAG_COORDINATES;
				} else if (startTagName.equals(TAG_ADDRESS) && inPlacemark) {
					curTag = TAG_ADDRESS;
				} else if (startTagName.equals(TAG_PHONENUMBER) && inPlacemark) {
					curTag = TAG_PHONENUMBER;
				} else if (startTagName.equals(TAG_TimeStamp) && inPlacemark) {
					curTag = TAG_TimeStamp;
				} else if (startTagName.equals(TAG_WHEN) && inPlacemark) {
					if (TAG_TimeStamp.equals(curTag))
						curTag = TAG_WHEN;
				} else if (startTagName.equals(TAG_Data) && inPlacemark) {
					// The first attribute's value names the entry. Every flag is recomputed here,
					// so at most one is true. An unknown name such as version or footprintid
					// clears them all, and its value text is ignored.
					isRate = xpp.getAttributeValue(0).equals("rate");
					isAudio = xpp.getAttributeValue(0).equals("audio");
					isImage = xpp.getAttributeValue(0).equals("image");
					isWebSite = xpp.getAttributeValue(0).equals("website");
					isComment = xpp.getAttributeValue(0).equals("comment");
					isCategory = xpp.getAttributeValue(0).equals("category");
					isAccuracy = xpp.getAttributeValue(0).equals("accuracy");
					isCreateTime = xpp.getAttributeValue(0).equals("create_time");
				} else if (startTagName.equals(TAG_VALUE) && inPlacemark) {
					curTag = TAG_VALUE;
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				String endTagName = xpp.getName();
				if (endTagName.equals(TAG_PLACEMARK)) {
					inPlacemark = false;
					// A placemark with neither when nor create_time gets the import time as its
					// creation time.
					if (curFootPrint.mCreateTime == 0)
						curFootPrint.mCreateTime = System.currentTimeMillis();
					// Footprints with coordinates but no accuracy entry get accuracy 3; a
					// placemark at exactly 0,0 keeps mAccuracy as constructed.
					if (!hasAccuracy && (curFootPrint.mLatitude != 0 || curFootPrint.mLongitude != 0)) {
						curFootPrint.mAccuracy = 3;
					}
				} else
					curTag = null;
			} else if (eventType == XmlPullParser.TEXT) {
				if (curTag != null && curTag.equals(TAG_NAME)) {
					curFootPrint.mName = xpp.getText();
				} else if (curTag != null && curTag.equals(TAG_DESCRIPTION)) {
					// description text is not imported
				} else if (curTag != null && curTag.equals(TAG_COORDINATES)) {
					// KML coordinates are longitude,latitude[,altitude] in degrees, stored here as
					// integer microdegrees truncated toward zero. For example, 121.5,25.25,0 gives
					// longitude 121500000 and latitude 25250000.
					curFootPrint.mLongitude = (int) (Double.valueOf(xpp.getText().split(",")[0]) * 1E6);
					curFootPrint.mLatitude = (int) (Double.valueOf(xpp.getText().split(",")[1]) * 1E6);
				} else if (curTag != null && curTag.equals(TAG_ADDRESS)) {
					curFootPrint.mAddr = xpp.getText();
				} else if (curTag != null && curTag.equals(TAG_PHONENUMBER)) {				
					curFootPrint.mTel = xpp.getText();
				} else if (curTag != null && curTag.equals(TAG_WHEN)) {
					// A create_time entry wins over when. If when comes after it, when is skipped
					// here; if when comes first, the later create_time overwrites it.
					if (!hasExtendTime) {
						Date time = parserTimeStamp(xpp.getText());
						curFootPrint.mCreateTime = time.getTime();
					}
				} else if (curTag != null && curTag.equals(TAG_VALUE)) {
					if(isRate)
						curFootPrint.mRate = Integer.parseInt(xpp.getText());
					else if(isAudio){
						// Only the file name of the stored path is kept, and the full path is
						// rebuilt under the local voice directory, where importKMZ copies the .amr
						// entries. An empty name leaves mAudioPath unset.
						curFootPrint.mAudioFileName = new File(xpp.getText()).getName();
						if(curFootPrint.mAudioFileName.length() > 0)
							curFootPrint.mAudioPath = FootprintVoiceManager.getDirectory() +
							File.separator+ curFootPrint.mAudioFileName;
					}
					else if(isImage){
						// Pictures follow the same rule under the image directory, matching where
						// importKMZ copies .jpg entries.
						curFootPrint.mPicFileName = new File(xpp.getText()).getName();
						if(curFootPrint.mPicFileName.length() > 0)
							curFootPrint.mPicPath = FootprintImageManager.getDirectory() +
							File.separator + curFootPrint.mPicFileName;
					}
					else if(isWebSite)
						curFootPrint.mSite = xpp.getText();
					else if(isComment)
						curFootPrint.mComment = xpp.getText();
					else if(isCategory)
						curFootPrint.mCategory = xpp.getText();
					else if(isAccuracy){
						curFootPrint.mAccuracy = Integer.parseInt(xpp.getText()) ;
						hasAccuracy = true;
					}
					else if(isCreateTime){
						curFootPrint.mCreateTime = Long.parseLong(xpp.getText());
						hasExtendTime = true;						
					}
						
				}
			}
			eventType = xpp.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
		return fList.toArray(new Footprint[fList.size()]);
	}

	/**
	 * Writes nothing unless FootprintImageManager reports storage available. The zip always starts
	 * with doc.kml, followed by each footprint's picture and then its audio, each stored by bare
	 * file name at the archive root, which matches what importKMZ expects. Errors are logged, not
	 * thrown, and closing the zip stream also closes fo.
	 */
	public static void exportKMZForPCSync(Context context, Footprint[] footprints, FileOutputStream fo) {
		try {
			if (FootprintImageManager.hasStorage(true)) {
				KMLDocument kmldoc = convertKML(context == null ? "" : context.getString(R.string.text_kml_title),
						context == null ? "" : context.getString(R.string.text_kml_description), footprints);
				int len = footprints.length;
				ZipOutputStream out = null;
				try {
					out = new ZipOutputStream(fo);
					out.putNextEntry(new ZipEntry("doc.kml"));
					OutputStreamWriter cout = new OutputStreamWriter(out, "UTF-8");
					kmldoc.writeToKML(cout);
					final int bufferSize = 8192; 
					byte[] tmpData = new byte[bufferSize]; 

					for (int i = 0; i < footprints.length; i++) {
						Footprint f = footprints[i];
						// A path whose file is missing is skipped silently. If a file's name is
						// already in the archive, putNextEntry throws ZipException, which is
						// logged; that file is left out and the loop goes on.
						if (f.mPicPath != null) {
							File file = new File(f.mPicPath);
							if (file.exists()) {
								FileInputStream fis = null;
								try {
									out.putNextEntry(new ZipEntry(file.getName()));
									fis = new FileInputStream(file);  
									BufferedInputStream bis = new BufferedInputStream(fis, bufferSize); 
									int c; 
									while ((c = bis.read(tmpData)) != -1) { 
										out.write(tmpData, 0, c); 
									}
									out.flush();
									bis.close(); 
								} catch (Exception ex) {
									Log.w(TAG,ex.getMessage(),ex);
								} finally {
									if(fis != null){
										try {
											fis.close();
										} catch (IOException e) {
											Log.w(TAG,e.getMessage(),e);
										}
									}
								}
							}
						}
						// Audio follows the same steps; ZipException is an IOException, so a
						// duplicate name is caught here too.
						if (f.mAudioPath != null) {
							File file = new File(f.mAudioPath);
							if (file.exists()) {
								FileInputStream fis = null;
								try {
									out.putNextEntry(new ZipEntry(file.getName()));
									fis = new FileInputStream(file);  
									BufferedInputStream bis = new BufferedInputStream(fis, bufferSize);  
									int c; 
									while ((c = bis.read(tmpData)) != -1) { 
										out.write(tmpData, 0, c); 
									}
									out.flush();
									bis.close(); 
								} catch (IOException err) {
									err.printStackTrace();
								} finally {
									if(fis != null){
										try {
											fis.close();
										} catch (IOException e) {
											Log.w(TAG,e.getMessage(),e);
										}
									}
								}
							}
						}
					}
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
				} finally {
					if (out != null)
						try {
							out.flush();
							out.close();

						} catch (IOException e) {
							Log.e(TAG, e.getMessage(), e);
						}
				}
				fo.flush();
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Chooses external or internal storage from SettingInfo.isUseExternalStorage on each call, so
	 * changing the setting moves where later exports go.
	 */
	public static String getDirectory() {
		return (SettingInfo.isUseExternalStorage? FootprintConstant.EXTERNAL_STORAGE:
			FootprintConstant.INTERNAL_STORAGE) + File.separator + "Footprints_Data";
	}

	public static String getOutputFile(String fileName) {
		// Strips every character except ASCII letters, digits, underscore, hyphen and dot, so "My
		// trip #1" becomes "Mytrip1". The cleaned name and the directory then go to
		// getFileNameWithIndex, and .kmz is appended.
		String indexedName = FootprintUtils.getFileNameWithIndex(getDirectory(), fileName.replaceAll("[^\\w\\-\\.]", ""));
		return getDirectory() + File.separator + indexedName + ".kmz";
	}
	
	/**
	 * Never returns null: a string that no branch can parse yields the current time. The
	 * trailing-Z check runs first, so a UTC stamp is not mistaken for a date-only or offset form.
	 */
	public static Date parserTimeStamp(String time){
		Date result = null;
		try{
			// The trailing Z is matched as a literal and stands for UTC.
			if(time.endsWith("Z")){
				SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				sd.setTimeZone(TimeZone.getTimeZone("UTC"));
				result = sd.parse(time);
			}
			else if(time.length() == 10 && time.contains("-")){
				SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
				result = sd.parse(time);
			}
			else{
				SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
				StringBuilder timeBuffer = new StringBuilder(time);
				// Drops the colon of the zone offset ("+08:00" becomes "+0800"), then parses with
				// a numeric-zone pattern. Any ParseException is only logged, so a string this
				// branch cannot read also falls through to the current time.
				timeBuffer.deleteCharAt(timeBuffer.length()- 3);
				result = sd.parse(timeBuffer.toString());
			}
		}catch(ParseException e){
			Log.w(TAG,e.getMessage(),e);
		}
		if(result == null)
			result = new Date();
		return result;
	}

	/**
	 * Callback pair: onProgress receives an integer progress value and onFail a Throwable; no
	 * method in this class calls it.
	 */
	public interface OnProgressListener {
		void onProgress(int value);

		void onFail(Throwable e);
	}
}
