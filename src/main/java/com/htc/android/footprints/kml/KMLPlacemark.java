/*
 * Holds one placemark's data for KMLDocument: a name, an address, a phone number, E6 coordinates,
 * a millisecond timestamp, a plain-text description and a string map of extra values whose keys
 * are named by the EXT_ constants. getDescription builds the HTML balloon text inside CDATA from
 * the stored description and the image and website entries of that map. getOriginalDescription
 * returns the stored text unchanged.
 */
package com.htc.android.footprints.kml;

import java.util.HashMap;

public class KMLPlacemark {
    /**
     * Matches the id of the style KMLDocument writes, so every placemark uses that one icon.
     */
    public final String style = "#icon_style";
    public String name;
    public String address;
    public String phoneNumber;
    
    /**
     * Degrees times one million, e.g. 25.033964 is stored as 25033964.
     */
    public int latitudeE6;
    public int longitudeE6;
    
    /**
     * Passed to new Date, so it holds milliseconds since the epoch.
     */
    public long when;
    
    private String description;
   
    public HashMap<String, String> extendData = new HashMap<String, String>();
    
    public static final String EXT_RATE = "rate";
    public static final String EXT_WEBSITE = "website";
    public static final String EXT_COMMENT = "comment";
    public static final String EXT_FOOTPRINT_ID = "footprintid";
    public static final String EXT_IMAGE = "image";
    public static final String EXT_AUDIO = "audio";
    public static final String EXT_CATEGORY = "category";
    public static final String EXT_CREATE_TIME = "create_time";
    public static final String EXT_ACCURACY = "accuracy";
    public static final String EXT_VERSION = "version";
    
    public KMLPlacemark ()
    {
    }
    
    public void setTextDescription(String description) {
        this.description = description;
    }
    
    public String getOriginalDescription() {
        return this.description;
    }
    
    public String getDescription() {
        // the description must be encoding.
        StringBuilder sb = new StringBuilder();
        sb.append("<![CDATA[");
        // The image path goes unescaped into the src attribute, is shown 192px wide and is
        // followed by a line break.
        String imgPath = extendData.get(EXT_IMAGE);
        if (imgPath!=null && imgPath.length()>0) {
            sb.append("<img src=\""+imgPath+"\" width=\"192px\"/>");
            sb.append("<br/>");
        }
        
        if (description!=null) {
            // The description is escaped before it goes into CDATA, so any markup it holds shows
            // as text.
            sb.append(encode(description));
        }
        
        String webSite = extendData.get(EXT_WEBSITE);
        if (webSite!=null && webSite.length()>0) {
            String url = webSite;
            if (!webSite.startsWith("http")) {
                url = "http://"+webSite;
            }
            sb.append("<br/><a href=\""+url+"\">");
            sb.append(webSite).append("</a>");
        }

        // The result is never empty: with nothing set it is "<![CDATA[]]>".
        sb.append("]]>");
        return sb.toString();
    }

    public void setExtendData(String extName, String value) {
        extendData.put(extName, value);
    }
    
    public String getExtendData(String extName) {
        return extendData.get(extName);
    }
    
    /**
     * Escapes the same five characters in the same order as KMLDocument.encode, with the ampersand
     * first.
     */
    private String encode(String string) {
        return string.replaceAll("&", "&amp;")
                     .replaceAll("\'", "&apos;")
                     .replaceAll("\"", "&quot;")
                     .replaceAll("<", "&lt;")
                     .replaceAll(">", "&gt;");
    }
}
