/*
 * Copies the native libraries bundled as classpath resources into a fresh temporary directory,
 * loads them, and then exposes native methods as the class's API. The static initializer does all
 * of this once per class load: installJNI copies every library before loading any, and then
 * GetNativeVersion is checked against Version. Loading stops if any copy fails, and the class then
 * refuses to initialize. Each instance calls native init when it is built and native freeRes when
 * it is finalized. The static accessFlag is shared between the initializer and the copy and load
 * helpers.
 */
package com.lanmenex.hca.hcaapi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.AccessControlException;
import java.util.StringTokenizer;
import java.util.Vector;

public class HCAAPI
{
    /**
     * Starts at 0. Java code in this class only reads it, through getErrorCode.
     */
    private int ErrorCode = 0;

    /**
     * Libraries are loaded in array order. On Windows HCAPKCS11 comes before HCAAPIJNI; on other
     * systems the JNI library comes first.
     */
    private static String  windlls[] = {"HCAPKCS11", "HCAAPIJNI"};
    private static String  linuxlibs[] = {"libHCAAPIJNI", "libHCAPKCS11"};
    private static String  winSuf = ".dll";
    private static String  linuxSuf = ".so";
    /**
     * Starts true. It is cleared when the temporary directory or a library copy fails, and it
     * gates both the loading loop and the check in the static initializer.
     */
    private static boolean accessFlag = true;
    /**
     * Each copied file is appended here before its bytes are written, including a file whose copy
     * later fails.
     */
    private static Vector tempJNIFiles = new Vector();

    /**
     * Four comma-separated integers compared field by field with the native library's version
     * string.
     */
    public static final String Version = "1,0,12,410";

    static {
        installJNI(true); 
        // accessFlag is cleared when the temporary directory cannot be created or a library cannot
        // be copied into it; a failed load does not clear it.
        if (!accessFlag) {
            throw new RuntimeException("Init JNI error");
        }         
        // This is the first native call, so it runs only after installJNI has loaded the
        // libraries.
        String nativeVersion = GetNativeVersion();
        // Fields are compared left to right, and the first field where native is larger accepts
        // the pair. Example: class 1,0,12,410 against native 1,0,13,0 gives 1=1, 0=0, 12<13, so
        // the loop breaks and the pair is accepted. Against 1,0,12,400 the last field gives
        // 410>400, so it throws. A non-numeric field makes Integer.parseInt throw
        // NumberFormatException.
        if (!nativeVersion.equals(Version)) {
            StringTokenizer v1 = new StringTokenizer(Version, ",");
            StringTokenizer v2 = new StringTokenizer(nativeVersion, ","); 
            if (v1.countTokens() != 4) {
                throw new RuntimeException("HCAAPI Java class version incorrect: " + Version);
            }
            if (v2.countTokens() != 4) {
                throw new RuntimeException("HCAAPI Java class lib version incorrect: " + nativeVersion);
            }
            for (int i = 0; i < 4; i++) {
                int v1int = Integer.parseInt(v1.nextToken());
                int v2int = Integer.parseInt(v2.nextToken());
                if (v1int > v2int) {
                    throw new RuntimeException("HCAAPI Java class/dll not match: class version: " + 
                                                Version + ", lib version: " + nativeVersion);
                } else if (v1int < v2int) {
                    break;
                }
            }
        }        
    }
    
    public HCAAPI()
    {
        // Paired with freeRes in finalize, so every constructed object triggers one init and at
        // most one freeRes.
        init();    
    }
    /**
     * super is Object, whose finalize does nothing, so freeRes always runs when the collector
     * finalizes the object.
     */
    protected void finalize() throws Throwable
    {   
        super.finalize();
        freeRes();
    }

    public int getErrorCode() 
    { 
        return ErrorCode; 
    }  
    private native void init();

    public native static String GetNativeVersion();

    public native int InitModule(String modulePath, String moduleName);
    
    public native int CloseModule(int moduleHandle);
    
    
    public native int InitSession(int slotId, int flags, String pin); 
    public native int InitSOSession(int slotId, int flags,String SOPin);
    public native int CloseSession(int slotId, int sessionHandle );
    public native int UnblockUserPIN(int slotId, int sessionHandle, String SOPin);

    
    public native int GetCardHCACardVersion( int slotId);
    public native int GetKeyObjectHandle(int slotId, int sessionHandle, int keyType, String KeyLable, byte[] attributeValue);
    public native int DeleteKeyObject( int slotId, int sessionHandle, int lKeyObjectHandle);
    public native byte[] GetCertificateFromGPKICard(int slotId, int sessionHandle, int certType, String pkcs11_id);
    public native byte[] HashFunction(int slotId, int sessionHandle, int iHashAlg, byte[] bytData);
    public native byte[] MakeSignature(int slotId, int sessionHandle, int lKeyObjectHandle, byte[] bytData, int iHashAlg);
    public native byte[] MakeSignatureEx(int slotId, int sessionHandle, int lKeyObjectHandle, byte[] bytData, int iHashAlg);
    public native int VerifySignature(int slotId, int sessionHandle, int lKeyObjectHandle, byte[] bytData, int iHashAlg, byte[] bytSignature);
    public native int VerifySignatureByCert(byte[] bytData, int iHashAlg, byte[] bytSignature, byte[] bytCertificate);
    public native byte[] PublicKeyEncryption(int slotId, int sessionHandle, int lKeyObjectHandle, byte[] bytData, int iAlgSymbol);
    public native byte[] PublicKeyEncryptionByCert(byte[] bytData, int iAlgSymbol, byte[] bytCertificate);
    public native byte[] PrivateKeyDecryption(int slotId, int sessionHandle, int lKeyObjectHandle, byte[] bytData, int iAlgSymbol);

    public native byte[] GenerateSessionKey(int hSession);
    public native byte[] SymEncryptionAlg(int slotId, int sessionHandle, int keyHandle, byte[] bytData, byte[] bytIV, int iAlgSymbol);
    public native byte[] SymDecryptionAlg(int slotId, int sessionHandle, int keyHandle, byte[] bytData, byte[] bytIV, int iAlgSymbol);



    public native int VerifyCertSignature( byte[] bytCertificate , byte[] bytCACertificate );
    public native byte[] GetSerialNumber( byte[] bytCertificate );
    public native byte[] GetCertIssuerDN( byte[] bytCertificate );
    public native byte[] GetCertSubjectDN( byte[] bytCertificate );
    public native byte[] GetLDAPTypeCertIssuerDN( byte[] bytFormattedCertificate );
    public native byte[] GetLDAPTypeCertSubjectDN( byte[] bytFormattedCertificate );	
    public native String GetRDNFromDN( String sDN, String sItemDrQuery, int nNumber, String sItemChar );
    public native String GetCertNotBefore( byte[] bytCertificate );
    public native String GetCertNotAfter( byte[] bytCertificate );
    public native  byte[] GetCertExtension( byte[] bytFormattedCertificate );	
    public native byte[] GetCertPublicKey( byte[] bytFormattedCertificate );	
    public native byte[] GetCertKeyUsage( byte[] bytFormattedCertificate );
    public native byte[] GetExtension( byte[] bytFormattedCertificate, String sOID);
    public native byte[] GetSubjectDirectoryAttributes( byte[] bytFormattedCertificate, String sOID );
    public native String ExtractOIDFromDerCode( byte[] bytDerFormaction);	
    public native int VerifyCRLSignature( byte[] bytCRL, byte[] bytCAPublicKey);
    public native int SearchCRL_GetCertStatus( byte[] bytCRL, byte[] bytCertSerial);
    public native int SearchCRL_GetRevokedReason( byte[] bytCRL, byte[] bytCertSerial);
    public native String SearchCRL_GetRevokedDate( byte[] bytCRL, byte[] bytCertSerial);
    public native byte[] GetCRLInfo_GetIssuerDN( byte[] bytCRL );
    public native String GetCRLInfo_GetThisUpdate( byte[] bytCRL );
    public native String GetCRLInfo_GetNextUpdate( byte[] bytCRL );
    public native byte[] BuildTobesignedOCSPRequest( Object[] oSerialNumbers, byte[] bytNonce, byte[] bytSignCert);
    public native byte[] TSQuery(String sUrl, String sUsername, byte[] bytDataToBeStamped);	
    public native int TSVerify( byte[] bytTimeStampResponse, byte[] bytDataToBeVerified);
    public native byte[] GetTSInfo( byte[] bytTSResponse, int iFlag);	
    public native Object[] GetCertFromLDAP(String sName, String sPort, String sBaseDN, String sCertItem, String sFilter, String sProtocol);
    public native int QueryOCSfromSignedOCSPRequest(Object[] oSerialNumbers, byte[] bytRequest, byte[] bytSignatureValue, byte[] bytSignCert, byte[] bytCACertificate, byte[] bytCertChain, String sUrl, String sUser, int iHashAlg);
    public native int OCSPGetResponseStatus(int iOcspResult);
    public native int OCSPGetCertStatus(int iOcspResult);
    public native int OCSPGetRevokeReason(int iOcspResult);


    public native int GetHCACardType(int slotId);
    public native byte[] GetHCABasicData(int slotId);
    public native String GetHCACardSN(int slotId);
	
    public native byte[] GetHCACardInfo(int slotId);
	public native int GetHCAKeyLength(int slotId);

    private native void freeRes();

    /**
     * Any os.name containing "win" after lowercasing selects the .dll list. For example, "Windows
     * 10" matches, and every other name uses the .so list.
     */
    private static void installJNI(boolean cleanAfter) 
    {        
        String[] libs = null;
        String suf = null;
        
        String osname = System.getProperty("os.name").toLowerCase();
        if (osname.indexOf("win") != -1) {
            libs = windlls;
            suf = winSuf;
        } else {
            libs = linuxlibs;
            suf = linuxSuf;
        } 
                   
        String path = System.getProperty("java.io.tmpdir");
        System.out.println("java.io.tmpdir="+path);
        File libDir;
        try {
            // A uniquely named directory with the prefix "HCAAPI" keeps concurrent JVMs from
            // overwriting each other's copies. Either exception clears accessFlag and returns
            // before any library is copied.
            libDir = Files.createTempDirectory(new File(path).toPath(), "HCAAPI").toFile();
        } catch (AccessControlException e) {
            e.printStackTrace();
            accessFlag = false;
            return;
        } catch (IOException e) {
            e.printStackTrace();
            accessFlag = false;
            return;
        }
        // deleteOnExit deletes in reverse order of registration. The library files are registered
        // after the directory, so they are removed first and the directory is empty when its turn
        // comes.
        libDir.deleteOnExit();
        path = libDir.getPath();
        // This loop does not stop on a failed copy, so it attempts every library.
        for (int i = 0; i < libs.length; i++) {
            copyJNI(path, libs[i], suf);
        }
        // No library is loaded unless every copy left accessFlag set. If one failed, the static
        // initializer throws "Init JNI error".
        for (int i = 0; accessFlag && i < libs.length; i++) {
            loadJNI(path, libs[i], suf);
        }
    }
    
    private static void copyJNI(String path, String lib, String suf) 
    {
        try { 
            System.out.println(File.separator+lib+suf);
            // The leading "/" resolves the name from the classpath root rather than from this
            // class's package.
            URL res = HCAAPI.class.getResource("/"+lib+suf);
            System.out.println(res);
            File copyFile = new File(path+File.separator+lib+suf);
            // Registered for deletion before writing, so a partially written file is still removed
            // at exit.
            tempJNIFiles.add(copyFile);
            copyFile.deleteOnExit();
            // Try-with-resources closes both streams even if a read or write throws. Bytes move in
            // chunks of up to 8192 until read returns -1.
            try (InputStream resStream = res.openStream();
                 FileOutputStream resCopy = new FileOutputStream(copyFile)) {
                byte[] buffer = new byte[8192];
                for (int count = resStream.read(buffer); count != -1; count = resStream.read(buffer)) {
                    resCopy.write(buffer, 0, count);   
                }             
            }
        } catch (AccessControlException e) {
            // A security denial is only printed. accessFlag stays set, so loading is still
            // attempted.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // Clearing the flag here blocks every load in installJNI.
            accessFlag = false;
        }
    }
    
    private static void loadJNI(String path, String lib, String suf) 
    {
        try { 
            File libFile = new File(path+File.separator+lib+suf);
            // System.load takes a file path rather than a library name, so the copy in the
            // temporary directory is used instead of a search of java.library.path. A link failure
            // is an Error, which is not caught here and propagates out of class initialization.
            System.load(libFile.getPath());    
        } catch (AccessControlException e) {
            e.printStackTrace();
        }         
    }
}
