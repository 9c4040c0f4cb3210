// Stand-in for com.google.firebase.platforminfo.AutoValue_LibraryVersion (firebase-common).
package com.google.firebase.platforminfo;

/**
 * Equality is by identity here, unlike the real class, which compares both fields.
 */
public final class AutoValue_LibraryVersion extends LibraryVersion {
    private final String libraryName;
    private final String version;

    public AutoValue_LibraryVersion(String libraryName, String version) {
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        }
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.libraryName = libraryName;
        this.version = version;
    }
}
