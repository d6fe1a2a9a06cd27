/*
 * Stand-in for the phone vendor's backup framework class com.htc.util.backup.Version: a dotted
 * numeric version, compared part by part.
 */
package com.htc.util.backup;

public class Version {
    private final int[] mParts;

    private Version(int[] parts) {
        mParts = parts;
    }

    /** Non-numeric parts count as 0, so "1.2b" reads as 1.2 and null as 0. */
    public static Version parse(String version) {
        String[] s = version == null ? new String[0] : version.trim().split("\\.");
        int[] parts = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            String digits = s[i].replaceAll("\\D.*", "");
            parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
        return new Version(parts);
    }

    public boolean lessEqualThan(Version other) {
        int n = Math.max(mParts.length, other.mParts.length);
        for (int i = 0; i < n; i++) {
            int a = i < mParts.length ? mParts[i] : 0;
            int b = i < other.mParts.length ? other.mParts[i] : 0;
            if (a != b) return a < b;
        }
        return true;
    }
}
