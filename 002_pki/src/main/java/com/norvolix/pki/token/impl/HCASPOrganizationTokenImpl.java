/*
 * Reads organization data from card records 0x01, 0x02 and 0x03 when the token is opened on a
 * port, and caches it for the getters. For each record, the bytes after the first are copied into
 * a new array whose length is worked out from the first byte. Fixed {start, length} ranges of that
 * array are then decoded as Big5. The whole sequence runs in one try block, so the first exception
 * prints a warning and leaves every later field null while the object is still created.
 */
package com.norvolix.pki.token.impl;

import com.norvolix.pki.token.HCAOrganizationToken;
import com.norvolix.pki.token.HCATokenException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class HCASPOrganizationTokenImpl extends HCASPTokenImpl implements HCAOrganizationToken
{
    private String id;
    private String name;
    private String version;
    private String type;
    private String category;
    private String address;
    private String telno;
    private String owner;    
    /**
     * The table layout matches the other organization token: rows 0 to 2 belong to record 0x01,
     * rows 3 to 6 to record 0x02 and row 7 to record 0x03.
     */
    private static final int[][] offset={
        {0,10},{10,60},{70,2},{0,2},{2,2},{4,89},{93,24},{8,10},{19,11},{30,9}           
    };
    public HCASPOrganizationTokenImpl(int port) throws HCATokenException{
        super(port);
        try{
            // Each record goes through the same steps: fetch it, take the length from the first
            // byte, then copy that many bytes starting at index 1.
            byte[] buf     = this.getRecord( 0x01);
            int len        = buf[0] & 0xf0 + (buf[0] & 0xf);
            byte[] record  = new byte[len];
            System.arraycopy(buf,1,record,0,len); //record利用 0-base 記錄(handler.getRecord是 1-base記錄)            
            // A field is filled only when its start byte lies inside the copied record; otherwise
            // it stays null.
            if(record.length>=offset[0][0]+1){
                this.id=getEncString(record,offset[0][0],offset[0][1]);
            }
            if(record.length>=offset[1][0]+1){
                this.name=getEncString(record, offset[1][0], offset[1][1]).trim();            
            }
            if(record.length>=offset[2][0]+1){
                this.version=getEncString(record,offset[2][0],offset[2][1]);            
            }

            // Record 0x02 supplies type, category, address and telephone number; buf and record
            // are reassigned, so nothing from record 0x01 is kept.
            buf     = this.getRecord( 0x02);
            len        = buf[0] & 0xf0 + (buf[0] & 0xf);
            record  = new byte[len];
            System.arraycopy(buf,1,record,0,len); //record利用 0-base 記錄(handler.getRecord是 1-base記錄)            
            if(record.length>=offset[3][0]+1) {
                this.type=getEncString(record,offset[3][0],offset[3][1]);            
            }
            if(record.length>=offset[4][0]+1){
                this.category=getEncString(record,offset[4][0],offset[4][1]);            
            }
            if(record.length>=offset[5][0]+1){
                this.address=getEncString(record,offset[5][0],offset[5][1]).trim();            
            }
            if(record.length>=offset[6][0]+1){
                this.telno=getEncString(record,offset[6][0],offset[6][1]).trim();            
            }
        
            // Only the owner is taken from record 0x03, as 10 bytes from byte 8, trimmed.
            buf     = this.getRecord( 0x03);
            len        = buf[0] & 0xf0 + (buf[0] & 0xf);
            record  = new byte[len];
            System.arraycopy(buf,1,record,0,len); //record利用 0-base 記錄(handler.getRecord是 1-base記錄)            
            if(record.length>=offset[7][0]+1){
                this.owner=getEncString(record, offset[7][0], offset[7][1]).trim();             
            }
        }catch(Exception ex){
            // Catching Exception also catches an HCATokenException from getRecord, so a failed
            // card read does not stop construction; fields parsed before the failure keep their
            // values.
            System.out.println("Warning." + "Parse card infomation error. Cause :" + ex.getMessage());
        }
    }
    public String getID() throws HCATokenException {
        return this.id;
    }
    public String getName() throws HCATokenException {
        return this.name;
    }
    public String getVersion()throws HCATokenException {
        return this.version;
    }
    public String getCategory() throws HCATokenException {
        return this.category;
    }
    public String getType() throws HCATokenException {
        return this.type;
    }
    public String getAddress() throws HCATokenException {        
        return this.address;
    }
    public String getTelephoneNumber() throws HCATokenException {
        return this.telno;
    }
    public String getOwner() throws HCATokenException {
        return this.owner;
    }

    /**
     * Delegates with key index 2 to the inherited two-argument decrypt, while the other
     * organization token passes an explicit algorithm code.
     */
    public byte[] decrypt(byte[] data) throws HCATokenException
    {        
        return decrypt(0x02, data);
    }
    
    public InputStream decrypt(File file) throws IOException,HCATokenException
    {
        return decrypt(0x02, file);
    }

    /**
     * Big5 decoding, with the platform default charset used if Big5 is not supported.
     */
    private static String getEncString(byte[] b,int offset,int length){
        try{
            return new String(b,offset,length,"Big5");        
        }catch(UnsupportedEncodingException ex){
            return new String(b,offset,length);
        }
    }    
}
