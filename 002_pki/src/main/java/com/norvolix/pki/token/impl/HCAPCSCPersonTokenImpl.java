/*
 * Parses personal data from card record 0x01 in the constructor, using the inherited getRecord,
 * and caches it for the getters. The record is used as returned, without skipping a leading byte.
 * Fixed {start, length} ranges are decoded as Big5, except the seven birth-date digits, which are
 * parsed into a Date.
 */
package com.norvolix.pki.token.impl;

import com.norvolix.pki.token.HCAPersonToken;
import com.norvolix.pki.token.HCATokenException;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.GregorianCalendar;

public class HCAPCSCPersonTokenImpl  extends HCAPCSCTokenImpl implements HCAPersonToken
{
    private String name;
    private String englishName;
    private String sex;
    private String id;
    private String category;
    private Date birthday;
    
    /**
     * Rows in order are name, English name, sex, birth-date digits, ID and category; for example,
     * the English name is 30 bytes from byte 12.
     */
    private static final int offset[][]={
        {0,12},{12,30},{42,1},{43,7},{50,10},{61,1}
    };
    
    public HCAPCSCPersonTokenImpl()throws HCATokenException{   
        byte[] record=this.getRecord(0x01);
        // A field is read only when the record reaches its start byte, otherwise it stays null;
        // with no try block here, an exception from slicing or number parsing leaves the
        // constructor.
        if(record.length>=offset[0][0]+1){
            this.name=getEncString(record, offset[0][0], offset[0][1]).trim();            
        }
        if(record.length>=offset[1][0]+1){
            this.englishName=getEncString(record, offset[1][0], offset[1][1]).trim();            
        }
        if(record.length>=offset[2][0]+1){
            this.sex=getEncString(record, offset[2][0], offset[2][1]);            
        }
        if(record.length>=offset[3][0]+1){
            // birstr : YYYMMDD
            String birstr = new String(record, offset[3][0],offset[3][1]);          
            // The year is the first three digits plus 1911, and the month is lowered by one for
            // Calendar's zero-based months; "0790315" gives 1990, month index 2 (March), day 15.
            birthday = new GregorianCalendar(Integer.parseInt(
                birstr.substring(0,3),10)+1911,Integer.parseInt(birstr.substring(3, 5),10)-1,
                Integer.parseInt(birstr.substring(5),10)).getTime();
        }
        if(record.length>=offset[4][0]+1){
            this.id=getEncString(record, offset[4][0], offset[4][1]);
        }
        if(record.length>=offset[5][0]+1){
            this.category=getEncString(record, offset[5][0], offset[5][1]);
        }        
    }
                
    public String getName() throws HCATokenException {       
        return this.name;
    }

    public String getEnglishName() throws HCATokenException{
        return this.englishName;
    }
    
    public String getSex() throws HCATokenException {
        return this.sex;
    }

    public Date getBirthday() throws HCATokenException {        
        return birthday;
    }

    public String getID() throws HCATokenException {
        return this.id;
    }

    public String getCategory() throws HCATokenException {
        return this.category;
    }
    
    /**
     * Big5 decoding, with the platform default charset used if Big5 is unavailable.
     */
    private static String getEncString(byte[] b,int offset,int length){
        try{
            return new String(b,offset,length,"Big5");        
        }catch(UnsupportedEncodingException ex){
            return new String(b,offset,length);
        }
    }    
}
