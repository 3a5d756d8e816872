package com.norvolix.pki;

import java.io.IOException;
import java.net.URL;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/**
 * Static entry point to the AresPKIJNI native library; all native calls go through its static
 * methods.
 */
public class AresPKI {
    private static boolean isLoadLibrary = false;
    private static AresPKI self = null;

    private AresPKI(){

    }

    public static void loadLibrary() {
        if(self == null) {
            self = new AresPKI();
        }

        // The flag makes repeated calls load only once; freeLibrary clears it so a later call
        // loads again.
        if(! isLoadLibrary) {
            _loadLibrary();
            isLoadLibrary = true;
            System.out.println("loadLibrary done.");
        }
    }
    public static void freeLibrary() {
        // Runs the native free even when no load has happened.
        _freeLibrary();
        isLoadLibrary = false;
        System.out.println("freeLibrary ok");
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        System.out.println("AresPKI finalizing...");

        this.freeLibrary();

        System.out.flush();
    }

    private static native void _loadLibrary();
    private static native void _freeLibrary();

    ////////// Version Info Part //////
    private static native int _getNativeVersion();
    private static native int _getNativeCoreVersion();

    static {
        // Static blocks run in source order, so the library must be loaded here before the block
        // below calls _getNativeVersion.
        System.loadLibrary("AresPKIJNI");
        System.out.println("Load native library AresPKIJNI successful");
    }

    private static int nativeVersion;
    private static String nativeVersionInfo;

    /*
     * Decodes the packed native version (major.minor.patch-build, one byte each);
     * -1 means no version is available.
     */
    static {
        try {
            // If the native symbol is absent, nativeVersion stays 0 and nativeVersionInfo stays
            // null. A packed value of 0x01020304 gives "1.2.3-b4".
            nativeVersion = _getNativeVersion();

            if(nativeVersion == -1)
                nativeVersionInfo = null;
            else
                nativeVersionInfo = (nativeVersion>>24 & 0xff)+"."
                    + (nativeVersion>>16 & 0xff)+"."
                    + (nativeVersion>>8 & 0xff)+"-b"
                    + (nativeVersion & 0xff);
        }catch(UnsatisfiedLinkError e) {
            // Do nothing
        }
    }
    public static int getNativeVersion() {
        return nativeVersion;
    }
    public static String getNativeVersionInfo() {
        return nativeVersionInfo;
    }
    /*
     * Reads the "Version" attribute from the manifest of the jar this class was loaded from.
     */
    public static String getVersion() {
        // Returns null unless the class came from a file: URL ending in .jar, and also when that
        // jar cannot be read. The URL is turned into a path the platform opens.
        URL url = AresPKI.class.getProtectionDomain().getCodeSource().getLocation();
        java.util.regex.Matcher matcher =
            java.util.regex.Pattern.compile("file:/.*\\.jar", Pattern.CASE_INSENSITIVE).matcher(url.toString());

        String v= null;
        if(matcher.matches()) {
            try (JarFile jarFile = new JarFile(new java.io.File(url.toURI()))) {
                v = jarFile.getManifest().getMainAttributes().getValue("Version");
            }catch(IOException | java.net.URISyntaxException ecx) {
                // Do nothing.
            }
        }
        return v;
    }
}
