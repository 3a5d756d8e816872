/*
 * Wraps a native card session behind HCAToken. The constructor opens the session and keeps the
 * returned handle, and every operation passes that handle to a native method. close releases the
 * session and resets the handle to the Long.MIN_VALUE sentinel. Signing hashes the data in Java
 * with MessageDigest and sends only the digest to the card, while decryption and certificate
 * export pass raw bytes to native code and back. Subclass constructors can read card records
 * through getRecord because this constructor has already opened the session.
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HCAPCSCTokenImpl implements HCAToken{
    private static final int HCA_VERSION = 0x01;
    private long slotId;        
    /**
     * Long.MIN_VALUE marks "no open session"; finalize checks it to decide whether close is still
     * needed.
     */
    private long handler=Long.MIN_VALUE;
    private static AresCertificateFactory certFactory=AresCertificateFactory.getInstance();

    public HCAPCSCTokenImpl() throws HCATokenException{
        this.handler=_open();
    }
    public void login(byte[] pin) throws HCATokenException{
        // If the native login fails with error code 0x100, the exception is swallowed and login
        // returns normally; any other code is rethrown unchanged.
        try{
            _login(this.handler,pin);
        } catch(HCATokenException ex){
            if(ex.getErrorCode()!=0x100) {
                throw ex;
            }
        }
    }
    
    /**
     * Uses key 1 with the SHA-1 digest code.
     */
    public byte[] sign(byte[] data) throws HCATokenException {
        return sign(DIGEST_ALG_SHA1,data);
    }

    public byte[] sign(int digestAlg, byte[] data) throws HCATokenException {
        try{
            MessageDigest md=MessageDigest.getInstance(getDigestAlgString(digestAlg));
            // The digest is computed in Java, and the native side only signs the digest bytes.
            // Unknown digest codes map to an empty algorithm name.
            return _sign(this.handler, 1, digestAlg, md.digest(data));
        }catch(NoSuchAlgorithmException ex){
            throw new HCATokenException("No such digest algoritm : "+getDigestAlgString(digestAlg));
        }
    }

    /**
     * Works like the two-argument form, except that the caller chooses the key id passed to the
     * native signer.
     */
    public byte[] sign(int keyId, int digestAlg, byte[] data) throws HCATokenException {
        try{
            MessageDigest md=MessageDigest.getInstance(getDigestAlgString(digestAlg));
            return _sign(this.handler, keyId, digestAlg, md.digest(data));
        }catch(NoSuchAlgorithmException ex){
            throw new HCATokenException("No such digest algoritm : "+getDigestAlgString(digestAlg));
        } 
    }

    /**
     * Delegates with digest code 0; the overload below signs the file with key 1.
     */
    public byte[] sign(File dataFile) throws HCATokenException, IOException {
        return sign(0,dataFile);
    }

    public byte[] sign(int digestAlg, File dataFile) throws HCATokenException, IOException {
        FileInputStream fis=null;
        // The file is hashed in 2048-byte chunks so it is never held in memory whole, and the
        // stream is closed in finally even when hashing or signing throws.
        try{
            MessageDigest md=MessageDigest.getInstance(getDigestAlgString(digestAlg));                    
            byte[] buf=new byte[2048];
            int len=0;
            fis=new FileInputStream(dataFile);
            while((len=fis.read(buf))!=-1){
                md.update(buf, 0, len);
            }            
            return _sign(this.handler, 1, digestAlg, md.digest());                
        }catch(NoSuchAlgorithmException ex){
            throw new HCATokenException("No such digest algoritm : "+getDigestAlgString(digestAlg));
        }finally{
            if(fis!=null){
                fis.close();
            }
        }
    }

    public AresCertificate[] getCertificates() throws HCATokenException {
        throw new UnsupportedOperationException("Method getCertificates() not yet implemented.");
    }

    /**
     * Only indexes 1 and 2 are exported; any other index returns null without calling the card.
     * Native failures and certificate parse failures are both rethrown as HCATokenException, with
     * message prefixes that tell them apart.
     */
    public AresCertificate getCertificate(int idx) throws HCATokenException {
        try{
            if(idx==0x01||idx==0x02){
                return certFactory.generateCertificate(_getCertificate(this.handler, idx));
            }else{
                return null;
            }
        }catch(HCATokenException ex){
            throw new HCATokenException("Export certificate error. Cause:" + ex.getMessage());
        }catch(AresPKIException ex){
            throw new HCATokenException("Parsing certificate error. Cause:" + ex.getMessage());
        }
    }        

    /**
     * Index 0 is exported as the CA certificate; any exception, including a parse error, is
     * rethrown with one message prefix.
     */
    public AresCertificate getCACertificate() throws HCATokenException {
        try{
            return certFactory.generateCertificate(_getCertificate(this.handler,0x00));
        } catch(Exception ex){
            throw new HCATokenException("Export CA certificate error. Cause:" + ex.getMessage());
        }
    }

    /**
     * The default is key 2 with algorithm code 1.
     */
    public byte[] decrypt(byte[] data) throws HCATokenException
    {        
        return decrypt(2, 1, data);
    }
    
    public byte[] decrypt(int keyIndex, byte[] data) throws HCATokenException
    {        
        // Each key is tied to a fixed algorithm code: key 1 uses code 2 and key 2 uses code 1; any
        // other index is rejected before the card is called.
        if(keyIndex==1){
            return decrypt(1, 2, data);
        }else if(keyIndex==2){
            return decrypt(2, 1, data);
        }else{
            throw new HCATokenException("Illegal decryption key selected.");
        }
    }

    public InputStream decrypt(int keyIndex, File file) throws HCATokenException,IOException
    {        
        // Uses the same key-to-algorithm pairing as the byte-array overload above.
        if(keyIndex==1){
            return decrypt(1, 2, file);
        }else if(keyIndex==2){
            return decrypt(2, 1, file);
        }else{
            throw new HCATokenException("Illegal decryption key selected.");
        }
    }
    
    public byte[] decrypt(int keyIndex, int algorithm, byte[] data) throws HCATokenException
    {
        // Both arguments are checked before the native call, so only key indexes 1 and 2 and
        // algorithm codes 1 and 2 reach the card.
        if(keyIndex!=1&&keyIndex!=2){
            throw new HCATokenException("Illegal private key selected.");
        }
        if(algorithm!=2&&algorithm!=1){
            throw new HCATokenException("Illegal algorithm.");
        }
        return this._decryptByKey(this.handler,keyIndex,algorithm,data);
    }

    public InputStream decrypt(File file) throws IOException,HCATokenException
    {        
        return decrypt(2, 1, file);        
    }
    
    /**
     * Reads the whole file into memory in 4096-byte chunks, decrypts it in one native call and
     * returns the result as an in-memory stream; the key index is checked only after the file has
     * been read.
     */
    public InputStream decrypt(int keyIndex, int algorithm, File file) throws IOException,HCATokenException
    {          
        byte[] data=null;
        FileInputStream fis=null;
        try{
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            fis=new FileInputStream(file);            
            int len=0;
            byte[] buf=new byte[4096];
            
            while((len=fis.read(buf))!=-1){
                baos.write(buf, 0, len);
            }                
            if(keyIndex==1) {
                data= this._decryptByKey(this.handler, 1, algorithm, baos.toByteArray());
            } else if(keyIndex==2) {
                data= this._decryptByKey(this.handler, 2, algorithm, baos.toByteArray());
            } else{
                throw new HCATokenException("Illegal private key selected.");
            }
            return new ByteArrayInputStream(data);        
        }catch(IOException ex){
            // The IOException is rethrown as a new one with only the original message, and the
            // file stream is closed in finally.
            throw new IOException(ex.getMessage());
        }finally{
            if(fis!=null){
                fis.close();
            }
        }
    }
    
    public void close() throws HCATokenException{        
        _close(this.handler);
        // Resetting the handle to the sentinel after the native close stops finalize from closing
        // it again.
        this.handler=Long.MIN_VALUE;
    }
    
    protected void finalize() throws Throwable{
        if(this.handler!=Long.MIN_VALUE)  {
            this.close();
        }
        super.finalize();
    }
    
    public String getCardInfo() throws HCATokenException{        
        // Native bytes are turned into text with the platform default charset; getSerialNumber
        // does the same.
        return new String(_getInfo(this.handler));
    }
    
    public byte[] getRecord(int type) throws HCATokenException {
        return _getRecord(this.handler,type);
    }
    
    public int getCardType() throws HCATokenException {
        return _getCardType(this.handler);
    }
   
    /**
     * Maps the interface's digest constants to the names MessageDigest.getInstance looks up; the
     * same name also appears in the error message when lookup fails.
     */
    private static String getDigestAlgString(int digalg){
        switch(digalg){
            case DIGEST_ALG_SHA1  :  return "SHA1";
            case DIGEST_ALG_MD2  :  return "MD2" ;
            case DIGEST_ALG_MD4  :  return "MD4" ;
            case DIGEST_ALG_MD5  :  return "MD5" ;
            case DIGEST_ALG_SHA256  :  return "SHA256";
            case DIGEST_ALG_SHA224 :  return "SHA224";
            default:return "";
        }
    }

    public int getHCAVersion() {
        return HCA_VERSION;
    }
    
    public String getSerialNumber() throws HCATokenException {
        return new String(this._getSN(this.handler));
    }
    
    /**
     * Opens the native session and returns the handle that every other native method takes as its
     * first argument.
     */
    private native long _open() throws HCATokenException;    
    
    private native void _close(long handle) throws HCATokenException;
    
    private native void _login(long handle,byte[] pin) throws HCATokenException;
    
    private native byte[] _sign(long handle,int keyId,int digestAlg,byte[] digest)throws  HCATokenException;
       
    private native byte[] _decryptByKey(long handle,int keyIndex,int algorithm,byte[] data)throws HCATokenException;
    
    private native byte[] _getCertificate(long handle,int idx)throws HCATokenException;
    
    private native byte[] _getInfo(long handle)throws HCATokenException;
       
    private native byte[] _getRecord(long handle,int type)throws HCATokenException;
    
    private native int _getCardType(long handle) throws HCATokenException;

    private native byte[] _getSN(long handle) throws HCATokenException;
}
