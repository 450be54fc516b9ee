package com.dalberex.internal.xml;

import java.io.Serializable;

/**
 * Represents the protocol version as returned by the DataSecure server.
 */
public class ProtocolVersion implements Serializable {

    private String versionString;

    private int majorNumber;

    private int minorNumber;

    private int patchNumber;

    /**
     * Instantiates the <code>ProtocolVersion</code> from the
     * specified <code>version</code> string.
     *
     * @param version the DataSecure protocol version as a string,
     * e.g., <code>1.3.1</code>
     * @throws NumberFormatException if version number syntax is
     * bad.
     */
    public ProtocolVersion(String version) {
        // version must be non-null and contain a dot. With no dot, substring gets end -1 and
        // throws StringIndexOutOfBoundsException, not NumberFormatException.
        versionString = version;

        // The form of the string is major.minor.patch.
        // Get everything before the first dot.
        int begin = 0;
        int end = version.indexOf('.');

        String majorString = version.substring(begin, end);
        majorNumber = Integer.parseInt(majorString);

        // Get everything up to the second dot or the end of the string
        begin = end + 1;
        // With only one dot the minor part runs to the end. Example: "1.6" gives 1, 6 and patch 0,
        // and "1.3.1" gives 1, 3, 1.
        end = version.indexOf('.', begin);
        if (end == -1) {
          end = version.length();
        }

        String minorString = version.substring(begin, end);
        minorNumber = Integer.parseInt(minorString);

        if (end == version.length()) {
            // no patch number
            patchNumber = 0;
        } else {
            begin = end + 1;
            String subString = version.substring(begin);
            patchNumber = Integer.parseInt(subString);
        }
    }

    /**
     * Returns the protocol version string used to instantiate this
     * <code>ProtocolVersion</code> object. The string contains
     * the full DataSecure protocol version.
     *
     * @return the protocol version string, e.g., <code>1.3.1</code>
     */
    public String getVersionString() {
        return versionString;
    }

    /**
     * Returns the major number of the DataSecure protocol version.
     *
     * @return the major number of the DataSecure protocol version
     */
    public int getMajorNumber() {
        return majorNumber;
    }

    /**
     * Returns the minor number of the DataSecure protocol version.
     *
     * @return the minor number of the DataSecure protocol version
     */
    public int getMinorNumber() {
        return minorNumber;
    }


}
