/*
 * Drives a hardware security token through native methods reached over a serial port. The static
 * block runs the native _initialize once when the class loads. The constructor opens the port and
 * keeps the returned handle and version, and every later call passes that handle back to native
 * code. The version picks which native login routine runs. For signing, the SHA-1 digest is
 * computed in Java and only the digest goes to the token, while decryption reads the whole input
 * into memory and returns the token's output.
 */
package com.norvolix.pki.token.impl;

import com.norvolix.pki.AresPKIException;
import com.norvolix.pki.cert.AresCertificate;
import com.norvolix.pki.cert.AresCertificateFactory;
import com.norvolix.pki.token.HCAToken;
import com.norvolix.pki.token.HCATokenException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HCASPTokenImpl implements HCAToken{
    
    /**
     * Kept only so the constructor can hand it to _open.
     */
    int serialPort;
    /**
     * Native handle from _open, passed as the first argument of every instance native call.
     */
    long handler;
    
    /**
     * Second element of the _open result; login uses it to choose between _login and _login2.
     */
    private int hcaVersion;
    
    /**
     * Shared by all instances; turns the raw bytes from _getCertificate into AresCertificate
     * objects.
     */
    private static AresCertificateFactory certFactory = AresCertificateFactory.getInstance();

    static {
        try {
            // A failure here becomes ExceptionInInitializerError, so the class fails to load and
            // cannot be used.
            _initialize();
        } catch (HCATokenException ex) {
            throw new ExceptionInInitializerError(ex.getMessage());
        }

    }
    
    public HCASPTokenImpl(int port) throws HCATokenException{
        this.serialPort = port;
        // The native result is read as [0] the handle and [1] the version, which is narrowed to
        // int.
        long[] rtn = _open(serialPort);
        this.handler = rtn[0];
        this.hcaVersion = (int)rtn[1];
    }
    
    public void close() throws HCATokenException{
        _close(handler);
    }
    
    public void login(byte[] pin) throws HCATokenException{
        
        // Any version other than 1 or 2 is rejected before native code is called.
        if(getHCAVersion() == 1){
            try{
                _login(handler, pin);
            }catch(HCATokenException ex){
                // error code 0xC2000003 is tolerated on login
                if(ex.getErrorCode() != 3254779907L){
                    throw ex;
                }
            }
        }
        else if(getHCAVersion() == 2){
            try{
                _login2(handler, pin);
            }catch(HCATokenException ex){
                // The same error code is tolerated as in the version 1 branch, so login returns
                // normally on it.
                if(ex.getErrorCode() != 3254779907L){
                    throw ex;
                }
            }
        }
        else{
            throw new HCATokenException("Login failed. Unkonwn hca version.");
        }
    }

    public byte[] sign(byte[] data) throws HCATokenException{
        
        try{
            // "SHA" gives SHA-1 from the standard JDK providers.
            MessageDigest md = MessageDigest.getInstance("SHA");
            
            // The token gets the 20-byte digest with digest code 1, not the raw data.
            return this._sign(this.handler, 1, md.digest(data));
        
        } catch(NoSuchAlgorithmException ex){
           throw new HCATokenException(ex.getMessage());
        }
    }

    public byte[] sign(int digestAlg, byte[] data) throws HCATokenException {
        throw new UnsupportedOperationException("Method sign() not yet implemented.");
    }
    
    public byte[] sign(File dataFile) throws HCATokenException, IOException{
        
        try{
            MessageDigest md = MessageDigest.getInstance("SHA");
            // Each read passes through the digest, so the loop below only has to drain the file.
            DigestInputStream dis = new DigestInputStream(new FileInputStream(dataFile), md);
            
            try{
                byte[] buffer = new byte[8192];
                while(dis.read(buffer) != -1){}
            }finally{
                // Closing in finally releases the file even when a read fails.
                dis.close();
            }
            
            // The digest is taken only after the stream reaches end of file, so it covers the
            // whole content.
            return this._sign(this.handler, 1, md.digest());
        }catch(NoSuchAlgorithmException ex){
           throw new HCATokenException(ex.getMessage()); 
        }
    }
    
    public byte[] sign(int digestAlg, File dataFile) throws HCATokenException, IOException {
        throw new UnsupportedOperationException("Method sign() not yet implemented.");
    }

    public AresCertificate[] getCertificates() throws HCATokenException{
        throw new UnsupportedOperationException("Method getCertificates() not yet implemented.");
    }

    public AresCertificate getCertificate(int idx) throws HCATokenException{
        
        // certificate slots 1 to 3; slot 0 holds the CA certificate
        try{
            // Index 0 and anything outside 1..3 return null instead of throwing.
            if(idx == 1){
                return certFactory.generateCertificate(this._getCertificate(this.handler, 1));
            }
            else if(idx == 2){
                return certFactory.generateCertificate(this._getCertificate(this.handler, 2));
            }
            else if(idx == 3){
                return certFactory.generateCertificate(this._getCertificate(this.handler, 3));
            }
            else{
                return null;
            }
        }catch(HCATokenException ex){
            // Native and parsing failures get different message prefixes, and only the original
            // message text is kept.
            throw new HCATokenException("Export certificate error. Cause:"+ex.getMessage());
        }catch(AresPKIException ex){
            throw new HCATokenException("Parsing certificate error. Cause:"+ex.getMessage());
        }
    }
    
    public AresCertificate getCACertificate() throws HCATokenException{
        
        try{
            // Any failure, native or parsing, becomes the same message.
            return certFactory.generateCertificate(this._getCertificate(this.handler, 0));
        }catch(Exception ex){
            throw new HCATokenException("Export CA certificate error");
        }
    }

    public byte[] decrypt(byte[] data) throws HCATokenException{
        // The default key index 2 is mapped to algorithm 1 by decrypt(int, byte[]).
        return this.decrypt(2, data);
    }

    public InputStream decrypt(File file) throws HCATokenException, IOException{
        return this.decrypt(2, file);
    }
    
    public byte[] decrypt(int keyIndex, byte[] data) throws HCATokenException{
        
        // The algorithm is fixed by the key: key 1 uses algorithm 2 and key 2 uses algorithm 1.
        if(keyIndex == 1){
            return this.decrypt(1, 2, data);
        }
        else if(keyIndex == 2){
            return this.decrypt(2, 1, data);
        }
        else{
            throw new HCATokenException("Illegal decryption key selected.");
        }
    }
    
    public byte[] decrypt(int keyIndex, int algorithm, byte[] data) throws HCATokenException{
        
        // Both arguments are checked before the native call, which receives only the key index and
        // the data.
        if(!(keyIndex == 1 || keyIndex == 2)){
            throw new HCATokenException("Illegal private key selected.");
        }
        else if(!(algorithm == 2 || algorithm == 1)){
            throw new HCATokenException("Illegal algorithm.");
        }
        return this._decryptByKey(this.handler, keyIndex, data);
    }
    
    public InputStream decrypt(int keyIndex, int algorithm, File file) throws IOException, HCATokenException{
    
        byte[] data = null;
        FileInputStream fis = null;
        
        try{
            // The whole file is buffered in memory, then copied again by toByteArray.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            fis = new FileInputStream(file);
            
            int len = 0;
            byte[] buf = new byte[4096];
            
            while((len = fis.read(buf)) != -1){
                baos.write(buf, 0, len);
            }
            
            // The key is checked here as well as in the three-argument decrypt, so an invalid key
            // fails after the file is read.
            if(keyIndex == 1){
                data = decrypt(1, algorithm, baos.toByteArray());
            }
            else if(keyIndex == 2){
                data = decrypt(2, algorithm, baos.toByteArray());
            }
            else{
                throw new HCATokenException("Illegal private key selected.");
            }
        
            // The caller gets an in-memory stream, so nothing native or file-based stays open.
            return new ByteArrayInputStream(data);
            
        }catch(IOException ex){
            throw new IOException(ex.getMessage());
        }finally{
            // Closes the file on both the normal path and the error path.
            if(fis != null) fis.close();
        }
    }
    
    public InputStream decrypt(int keyIndex, File file) throws IOException, HCATokenException{
        
        byte[] data = null;
        FileInputStream fis = null;
        
        try{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            fis = new FileInputStream(file);
            
            int len = 0;
            byte[] buf = new byte[4096];
            
            while((len = fis.read(buf)) != -1){
                baos.write(buf, 0, len);
            }
            
            if(keyIndex == 1){
                // Uses the same key-to-algorithm pairing as decrypt(int, byte[]).
                data = decrypt(1, 2, baos.toByteArray());
            }
            else if(keyIndex == 2){
                data = decrypt(2, 1, baos.toByteArray());
            }
            else{
                throw new HCATokenException("Illegal private key selected.");
            }
        
            return new ByteArrayInputStream(data);
        }catch(IOException ex){
            throw new IOException(ex.getMessage());
        }finally{
            if(fis != null) fis.close();
        }
    }

    public int getCardType() throws HCATokenException{
        return this._getCardType(this.handler);
    }

    public byte[] getRecord(int type) throws HCATokenException{
        return this._getRecord(this.handler, type);
    }
    
    public int getHCAVersion(){
        return this.hcaVersion;
    }

    public String getSerialNumber() throws HCATokenException{
        // The bytes are decoded with the platform default charset.
        return new String(this._getSN(this.handler));
    }

    //native method 
    private native long[] _open(int serialPort) throws HCATokenException;
    private static native void _initialize() throws HCATokenException;
    private static native void _finalize() throws HCATokenException;
    private native void _close(long handle) throws HCATokenException;
    private native void _login(long handle, byte[] pin) throws HCATokenException;
    private native void _login2(long handle, byte[] pin) throws HCATokenException;
    private native byte[] _sign(long handle, int digestAlg, byte[] digest) throws HCATokenException;

    private native byte[] _decryptByKey(long handle, int keyIndex, byte[] data) throws HCATokenException;
    private native byte[] _getCertificate(long handle, int CertIndex) throws HCATokenException;
    private native byte[] _getInfo(long handle) throws HCATokenException;
    private native byte[] _getRecord(long handle, int recordIndex) throws HCATokenException;
    private native byte[] _getSN(long handle) throws HCATokenException;
    private native int _getCardType(long handle) throws HCATokenException;
}
