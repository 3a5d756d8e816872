/*
 * Reads organization data from three card records when the token is opened and caches it for the
 * getters. Each record comes from the inherited getRecord and is cut at fixed byte ranges from the
 * offset table. The ranges are decoded as Big5, and name, address, telephone number and owner are
 * trimmed. The decrypt overloads that take no key index use key 2 with algorithm code 2 through
 * the parent's three-argument form.
 */
package com.norvolix.pki.token.impl;

import com.norvolix.pki.token.HCAOrganizationToken;
import com.norvolix.pki.token.HCATokenException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class HCAPCSCOrganizationTokenImpl extends HCAPCSCTokenImpl implements HCAOrganizationToken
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
     * Each row is a {start, length} pair inside a record: rows 0 to 2 apply to record 0x01, rows 3
     * to 6 to record 0x02 and row 7 to record 0x03; for example, row 1 reads 60 bytes from byte
     * 10.
     */
    private static final int offset[][]={{0,10},{10,60},{70,2},{0,2},{2,2},{4,89},{93,24},{8,10},{19,11},{30,9}};
    public HCAPCSCOrganizationTokenImpl()throws HCATokenException{   
        byte[] record=this.getRecord(0x01);
        // A field is decoded only when the record reaches its start byte, so a shorter record
        // leaves that field null; no try block wraps this parsing, so an exception from slicing
        // leaves the constructor.
        if(record.length>=offset[0][0]+1){
            this.id=getEncString(record,offset[0][0],offset[0][1]);            
        }
        if(record.length>=offset[1][0]+1){
            this.name=getEncString(record, offset[1][0], offset[1][1]).trim();            
        }
        if(record.length>=offset[2][0]+1){
            this.version=getEncString(record,offset[2][0],offset[2][1]);            
        }
        
        // The same variable is reused for the next record; type and category are the two-byte
        // fields at its start.
        record=this.getRecord(0x02);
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
        
        // Only the owner comes from record 0x03, read as 10 bytes from byte 8.
        record=this.getRecord(0x03);
        if(record.length>=offset[7][0]+1){
            this.owner=getEncString(record, offset[7][0], offset[7][1]).trim();             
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
     * Passes key 2 and algorithm code 2 explicitly, so the parent's checks on both arguments
     * apply.
     */
    public byte[] decrypt(byte[] data) throws HCATokenException
    {        
        return decrypt(0x02, 0x02, data);
    }
    
    public InputStream decrypt(File file) throws IOException,HCATokenException
    {        
        return decrypt(0x02, 0x02, file);
    }

    /**
     * Decodes the slice as Big5 and falls back to the platform default charset if the runtime
     * lacks Big5.
     */
    private static String getEncString(byte[] b,int offset,int length){
        try{
            return new String(b,offset,length,"Big5");        
        }catch(UnsupportedEncodingException ex){
            return new String(b,offset,length);
        }
    } 
}
