package com.brivirix.hd3.domain.model;

import com.brivirix.hd3.domain.exception.EASVersionException;

/**
 * The ActiveSync protocol versions, oldest first, so that compareTo orders them by age.
 */
public enum EASVersion {
    /**
     * compareTo follows the order of declaration, so a new version must go in its place by age,
     * not at the end.
     */
    EAS_2_5("2.5"),
    EAS_12_0("12.0"),
    EAS_12_1("12.1"),
    EAS_14_0("14.0"),
    EAS_14_1("14.1"),
    EAS_16_0("16.0"),
    EAS_16_1("16.1");

    private final String mVersion;

    EASVersion(String version) {
        mVersion = version;
    }

    /**
     * The version that the MS-ASProtocolVersion value names.
     */
    public static EASVersion getInstance(String version) throws EASVersionException {
        if (version != null) {
            for (EASVersion v : values()) {
                // The value is trimmed, so " 14.1" matches, but the comparison is by exact text,
                // so "14.10" matches nothing. Null and unknown values throw.
                if (v.mVersion.equals(version.trim())) {
                    return v;
                }
            }
        }
        throw new EASVersionException("Unsupported protocol version: " + version);
    }

    /**
     * The first of the candidates, in their order, that the server's comma separated list of
     * versions names; null when it names none of them.
     */
    public static EASVersion getVersion(EASVersion[] candidates, String serverVersions) {
        if (serverVersions == null) {
            return null;
        }
        // The candidates form the outer loop, so the caller's order wins. With candidates {16.1,
        // 14.1} and the server's "14.1,16.1", the result is 16.1.
        for (EASVersion candidate : candidates) {
            for (String version : serverVersions.split(",")) {
                if (candidate.mVersion.equals(version.trim())) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * The version as a number, such as 14.1; 0 when it is missing or not a number.
     */
    public static double getProtocolVersionDouble(String version) {
        try {
            return Double.parseDouble(version.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    /** The version as a number, such as 14.1. */
    public double doubleValue() {
        // This never throws, since every mVersion is a decimal literal.
        return Double.parseDouble(mVersion);
    }

    @Override
    public String toString() {
        return mVersion;
    }
}
