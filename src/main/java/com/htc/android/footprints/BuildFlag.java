/*
 * Compile-time boolean constants, each false, for camera, sharing and UCS2 lowercase support.
 */
package com.htc.android.footprints;

public class BuildFlag {
    
    public static final boolean USE_CAMERA = false;
    
    public static final boolean CAN_SHARE = false;
    
    public static final boolean SUPPORT_UCS2_LOWERCASE = false;

}
