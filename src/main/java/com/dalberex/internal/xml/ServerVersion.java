package com.dalberex.internal.xml;

import java.io.Serializable;

/**
 * The server version object currently wraps the version String
 * and provides convenience methods for accessing the version numbers.
 */
public class ServerVersion implements Serializable
{
    private String versionString;
    private int majorNumber;
    private int minorNumber;
    private int patchNumber;
    private int buildNumber;

    /**
     * Parses the specified version string into a ServerVersion.
     */
    public ServerVersion(String version) {

        // Expected form is major.minor.patch-build, optionally followed by a space and more text.
        // Example: "6.1.0-45 x" gives 6, 1, 0 and build 45.
        versionString = version;

        // The form of the string is major.minor.patch-build date string.
        // get everything before the first dot
        int begin = 0;
        int end = version.indexOf('.');

        String majorString = version.substring(begin, end);
        majorNumber = Integer.parseInt(majorString);

        // get everything up to the second dot, or up to the end
        // of the string if there is no second dot
        begin = end + 1;
        end = version.indexOf('.', begin);
        if (end == -1) {
          end = version.length();
        }

        String minorString = version.substring(begin, end);
        minorNumber = Integer.parseInt(minorString);
        // only major and minor parts: patch and build stay 0
        if (end == version.length()) {
          return;
        }

        // get everything up until the patch/build seperator
        // (patchbuild is separated by a '-', and then they
        // are separated by a space).
        begin = end + 1;
        // Without a '-' the patch part runs to the end and there is no build number.
        end = version.indexOf('-', begin);
        if (end == -1) {
          end = version.length();
        }
        String patchbuild = version.substring(begin, end);

        patchNumber = Integer.parseInt(patchbuild);

        if (end == version.length()) {
            // no build number
            buildNumber = 0;
        } else {
            begin = end + 1;
            // The build digits end at the first space after the '-', or at the end of the string
            // if there is none.
            end = version.indexOf(' ', begin);
            String buildString;
            if (end == -1) {
                buildString = version.substring(begin);
            } else {
                buildString = version.substring(begin, end);
            }
            buildNumber = Integer.parseInt(buildString);
        }
    }

    public String getVersionString() {
        return versionString;
    }
    public int getMajorNumber() {
        return majorNumber;
    }
    public int getMinorNumber() {
        return minorNumber;
    }
}
