package com.garnorio.installation;

import java.util.Arrays;

/**
 * Wrapper for version numbers. Each number is a four tuple that represents a revision. An example is 2.3.4.1. This
 * class provides a way to compare versions of a number.
 */
public class Version {
    public final static int MAJOR = 1;

    protected final static int MAJOR_INDEX = 0;

    public final static int MINOR = 2;

    protected final static int MINOR_INDEX = 1;

    public final static int REVISION = 3;

    protected final static int REVISION_INDEX = 2;

    public final static int SUB_REVISION = 4;

    protected final static int SUB_REVISION_INDEX = 3;

    private final static int LEN = 4;

    Integer[] _version = null;

    public Version(String version) {
        String[] versionArray = Misc.toStringArray(version, "[.pb]");
        _version = convert(versionArray);
    }

    private Integer[] convert(String[] version) {
        int len = version.length;
        Integer[] newVersion = new Integer[LEN];
        for (int i = 0; i < LEN; i++) {
            if (i < len) {
                newVersion[i] = Integer.parseInt(version[i]);
            } else {
                newVersion[i] = 0;
            }
        }
        return newVersion;
    }

    // If we have overriden the equals method we must also override this
    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + Arrays.hashCode(_version);
        return result;
    }

    /**
     * Compares this Version with another for equality. The obj may be a String or Version object
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj.getClass().equals(String.class)) {
            obj = new Version((String) obj);
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Version other = (Version) obj;
        if (!Arrays.equals(_version, other._version)) {
            return false;
        }
        return true;
    }

    /**
     * Compares this Version with another for which is a newer release
     *
     * @param compareTo
     *            the String to compare to
     * @return true if calling object is newer than String version
     */
    public boolean isNewerThan(String compareTo) {
        Version compareToVersion = new Version(compareTo);
        return isNewerThan(compareToVersion);
    }

    /**
     * Compares this Version with another for which is a newer release
     *
     * @param compareTo
     *            the version to compare to
     * @return true if calling object is newer than version
     */
    public boolean isNewerThan(Version compareTo) {
        for (int i = 0; i < LEN; i++) {
            if (_version[i].equals(compareTo._version[i])) {
                continue;
            }
            if (_version[i] > compareTo._version[i]) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Compares this Version with another
     *
     * @return <0 if this Version is older than the given version, >0 if it is newer, 0 if both are equal; the
     *         magnitude is the 1-based position of the first differing component
     */
    public int compareTo(String compareTo) {
        Version compareToVersion = new Version(compareTo);
        return compareTo(compareToVersion);
    }

    /**
     * Compares this Version with another
     *
     * @return <0 if this Version is older than the given version, >0 if it is newer, 0 if both are equal; the
     *         magnitude is the 1-based position of the first differing component
     */
    public int compareTo(Version compareTo) {
        for (int i = 0; i < LEN; i++) {
            if (_version[i].equals(compareTo._version[i])) {
                continue;
            }
            return (_version[i] < compareTo._version[i]) ? -(i + 1) : (i + 1);
        }
        return 0;
    }

    @Override
    public String toString() {
        String version = "";
        String dot = "";
        for (int i = 0; i < LEN; i++) {
            version += dot + _version[i];
            dot = ".";
        }
        return version;
    }
}
