/*
 * Serialises a title, a description, an icon style and a list of placemarks into a KML 2.2 XML
 * document written to a Writer. The header, with one shared style whose id is "icon_style", is
 * written first. Each placemark is then built in a StringBuilder and appended to the writer on its
 * own, and the closing tags come last before a flush. Each placemark gets a name, a timestamp, an
 * optional address and phone, its CDATA description from KMLPlacemark.getDescription, the style
 * reference, a longitude,latitude point and every non-null extended data entry. Text fields pass
 * through encode to escape the XML special characters.
 */
package com.htc.android.footprints.kml;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class KMLDocument 
{
	private static final String TAG = "KMLDocument";
    public String name = "My Footprints";
    public String description = "This kml is created by Example Footprints.";
    /**
     * Written unescaped as the href of the shared icon style.
     */
    public String iconStyle;
    /**
     * A null list gives a valid document that has no placemarks.
     */
    public ArrayList<KMLPlacemark> placemarksList; 
   	
    public void writeToKML(Writer writer) throws IOException {
        StringBuilder result = new StringBuilder();
        result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\n");
        result.append("<kml xmlns=\"http://earth.google.com/kml/2.2\">").append("\n");
        result.append("<Document>").append("\n");

        // The name is escaped like the placemark text fields.
        result.append("<name>").append(encode(name)).append("</name>").append("\n");
        // A null description is written as an empty element.
        result.append("<description>").append((description==null) ? "" : description).append("</description>").append("\n");
        
        result.append("<Style id=\"icon_style\">")                    
              .append("<IconStyle>")
              .append("<Icon>")
              .append("<href>").append(iconStyle).append("</href>")
              .append("</Icon>")                                  
              .append("</IconStyle>")                                   
              .append("</Style>").append("\n");
        
        writer.append(result.toString());
        // Clearing the builder after each write keeps at most one placemark's text in memory at a
        // time.
        result.setLength(0);
        
        // The pattern letter Z yields a numeric offset. No time zone is set, so the default zone
        // applies.
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        // The English locale keeps '.' as the decimal separator whatever the device locale. The
        // pattern keeps up to six fraction digits and drops trailing zeros, so 121.500000 becomes
        // "121.5".
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
        DecimalFormat formatter;
        if (numberFormat instanceof DecimalFormat) {
            formatter = (DecimalFormat)numberFormat;
            formatter.applyLocalizedPattern("###.######");
        } else 
            formatter = new DecimalFormat("###.######");
        
        StringBuilder tmpDateStr = new StringBuilder();
        if (placemarksList!=null) {
            for(KMLPlacemark p : placemarksList) {
                result.append("<Placemark>");
                result.append("<name>").append(encode(getUTF8String(p.name))).append("</name>").append("\n");
                result.append("<TimeStamp> <when>");
                
                // 2009-12-08T11:59:27+0000
                tmpDateStr.setLength(0);
                tmpDateStr.append(sdformat.format(new Date(p.when))); // 11:59:27+0000
                tmpDateStr.insert(tmpDateStr.length()-2,":");// 11:59:27+00:00
                
                result.append( tmpDateStr );
                result.append("</when></TimeStamp>").append("\n");

                if (p.address!=null && p.address.length()>0)
                    result.append("<address>").append(encode(getUTF8String(p.address))).append("</address>").append("\n");
               
                if (p.phoneNumber!=null && p.phoneNumber.length()>0)
                    result.append("<phoneNumber>").append(encode(getUTF8String(p.phoneNumber))).append("</phoneNumber>").append("\n");

                // getDescription always includes the CDATA markers, so a description element is
                // written for every placemark, possibly with empty CDATA. It is not passed through
                // encode because its text is escaped inside getDescription.
                if (p.getDescription().length()>0) 
                    result.append("<description>").append(getUTF8String(p.getDescription())).append("</description>").append("\n");

                result.append("<styleUrl>").append(p.style).append("</styleUrl>").append("\n");       
                
                // E6 integers become degrees, e.g. 25033964 * 1E-6 = 25.033964.
                String sLat = formatter.format(p.latitudeE6*1E-6);
                String sLon = formatter.format(p.longitudeE6*1E-6);
                  
                // Exactly 0,0 is taken to mean no location and is written as empty coordinates.
                if (p.latitudeE6==0 && p.longitudeE6==0) {
                    result.append("<Point>").append("<coordinates>").append("</coordinates>").append("</Point>").append("\n");
                } else {
                    // KML expects longitude before latitude.
                    result.append("<Point>").append("<coordinates>").append(sLon+","+sLat).append("</coordinates>").append("</Point>").append("\n");
                }
                result.append("<ExtendedData>");
                // Entries come out in HashMap iteration order, not in insertion order. Keys go
                // into the attribute unescaped, and null values are skipped.
                for(String key : p.extendData.keySet()) {
                    String extData = p.getExtendData(key);
                    if(extData!=null) {
                        result.append("<Data name=\""+key+"\">");
                        result.append("<value>").append(encode(getUTF8String(extData))).append("</value>");
                        result.append("</Data>");
                    }
                }
                result.append("</ExtendedData>").append("\n");
                result.append("</Placemark>").append("\n");
                writer.append(result.toString());
                result.setLength(0);
            } // end for
        }

        result.append("</Document>").append("\n");
        result.append("</kml>").append("\n");
        writer.append(result.toString());
        result.setLength(0);
        // The writer is flushed but not closed, so the caller still owns it.
        writer.flush();
    }

    public void setKMLTitle(String title)
    {
        name = title;
    }

    public void setKMLDescription(String note)
    {
        description = note;
    }

    /**
     * Re-decodes the platform-default encoded bytes as UTF-8; if UTF-8 were unsupported the input
     * is returned unchanged.
     */
    private String getUTF8String(String source)
    {
        try {
            return new String(source.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException  e) {
            return source;
        }
    } 
    
    /**
     * "&" must be replaced first. Otherwise "<" would become "&lt;" and then "&amp;lt;".
     */
    private String encode(String string) {
        // None of these characters is a regex metacharacter, and the replacements contain no '$'
        // or '\', so replaceAll acts as a literal replace here.
        return string.replaceAll("&", "&amp;")
                     .replaceAll("\'", "&apos;")
                     .replaceAll("\"", "&quot;")
                     .replaceAll("<", "&lt;")
                     .replaceAll(">", "&gt;");
    }
}
