package com.garnorio.installation;

/**
 * ClientVersions. A supplied version is compatible with this version if
 * the major numbers are equal and this minor number is <= the supplied minor number.
 * Patch numbers are not checked.
 */
public class ClientVersion extends Version {

    /**
     * Constructor
     */
    public ClientVersion(String version) {
        super(version);
    }

    /**
     * Return true if the supplied client version is compatible with this version.
     */
    public boolean isCompatibleWith(String versionString) {
        Version version = new Version(versionString);
        return isCompatibleWith(version);
    }


    /**
     * Return true if the supplied client version is compatible with this version.
     */
    public boolean isCompatibleWith(Version version) {
        // Index 0 is the major number and index 1 is the minor number. Example: a ClientVersion of
        // 5.2 is compatible with 5.3, but not with 5.1 or 6.2.
        if (_version[0].equals(version._version[0]) && _version[1] <= version._version[1]) {
            return true;
        }
        return false;
    }
}
