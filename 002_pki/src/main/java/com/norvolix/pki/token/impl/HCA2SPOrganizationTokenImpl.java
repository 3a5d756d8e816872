/*
 * Reads the same organization card fields as the PC/SC variant, using the same offset table, but
 * through a port-based token. Each record it gets starts with a length byte, which is stripped
 * before parsing. All parsing runs inside one try block that prints a warning and continues, so a
 * failure leaves the remaining fields null rather than failing construction. Decryption goes
 * through the superclass with key index 2, and card type 2 is reported as 0.
 */
package com.norvolix.pki.token.impl;

import com.norvolix.pki.token.HCA2OrganizationToken;
import com.norvolix.pki.token.HCATokenException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class HCA2SPOrganizationTokenImpl extends HCA2SPTokenImpl implements HCA2OrganizationToken
{
  private String id;
  private String name;
  private String version;
  private String type;
  private String category;
  private String address;
  private String telno;
  private String owner;
  private String ownerID;
  private String ownerSex;
  /**
   * {start, length} pairs applied to each record after its length byte is removed. Rows 0-1 belong
   * to record 0x01, rows 2-7 to 0x02 and rows 8-12 to 0x03.
   */
  private static final int[][] offset =
  {
    {0, 10}, {10, 60}, //record 0x01
    {0, 2}, {2, 2}, {4, 89}, {4, 89}, {93, 24}, {117, 24}, //record 0x02
    {0 , 8}, {8, 10}, {18, 40}, {58, 1}, {98, 7}, //record 0x03
  };

  public HCA2SPOrganizationTokenImpl(int port) throws HCATokenException
  {
    // The superclass opens the port, and errors there propagate because they are outside the try
    // block.
    super(port);
    try
    {
      // The first byte of each record holds the length of the data that follows.
      byte[] buf = getRecord(0x01);
      // Adding the high and low nibbles gives the unsigned byte value, 0 to 255. For a first byte
      // of 0x46 this is 0x40 + 0x06 = 70, so bytes 1 to 70 are copied. A record shorter than len +
      // 1 makes arraycopy throw, and the catch below reports it.
      int len = (buf[0] & 0xf0) + (buf[0] & 0x0f);
      byte[] record = new byte[len];
      System.arraycopy(buf, 1, record, 0, len);
      // Guards test only the start byte. A record ending partway into a field throws, which stops
      // parsing of every later field.
      if (record.length >= offset[0][0] + 1)
      {
        id = getEncString(record, offset[0][0], offset[0][1]);
      }
      if (record.length >= offset[1][0] + 1)
      {
        name = getEncString(record, offset[1][0], offset[1][1]).trim();
      }

      buf = getRecord(0x02);
      len = (buf[0] & 0xf0) + (buf[0] & 0x0f);
      record = new byte[len];
      System.arraycopy(buf, 1, record, 0, len);
      if (record.length >= offset[2][0] + 1)
      {
        type = getEncString(record, offset[2][0], offset[2][1]);
      }
      if (record.length >= offset[3][0] + 1)
      {
        category = getEncString(record, offset[3][0], offset[3][1]);
      }
      if (record.length >= offset[5][0] + 1)
      {
        address = getEncString(record, offset[5][0], offset[5][1]).trim();
      }
      if (record.length >= offset[6][0] + 1)
      {
        telno = getEncString(record, offset[6][0], offset[6][1]).trim();
      }
      if (record.length >= offset[7][0] + 1)
      {
        owner = getEncString(record, offset[7][0], offset[7][1]).trim();
      }

      buf = getRecord(0x03);
      len = (buf[0] & 0xf0) + (buf[0] & 0x0f);
      record = new byte[len];
      System.arraycopy(buf, 1, record, 0, len);
      if (record.length >= offset[8][0] + 1)
      {
      }
      if (record.length >= offset[9][0] + 1)
      {
        ownerID = getEncString(record, offset[9][0], offset[9][1]);
      }
      if (record.length >= offset[10][0] + 1)
      {
      }
      if (record.length >= offset[11][0] + 1)
      {
        ownerSex = getEncString(record, offset[11][0], offset[11][1]);
      }

      record = this.getRecord(0x04);
    }
    catch (Exception ex)
    {
      // Any parse error, including an empty or null record, is only printed. Callers then get an
      // object whose unread fields are null.
      System.out.println("Warning.Parse card infomation error. Cause :" + ex.getMessage());
    }
  }


  public String getID() throws HCATokenException
  {
    return id;
  }

  public String getName() throws HCATokenException
  {
    return name;
  }

  public String getVersion() throws HCATokenException
  {
    return version;
  }

  public String getCategory() throws HCATokenException
  {
    return category;
  }

  public String getType() throws HCATokenException
  {
    return type;
  }

  public String getAddress() throws HCATokenException
  {
    return address;
  }

  public String getTelephoneNumber() throws HCATokenException
  {
    return telno;
  }

  public String getOwner() throws HCATokenException
  {
    return owner;
  }

  public byte[] decrypt(byte[] data) throws HCATokenException
  {
    // Decrypts with key index 2 through the superclass.
    return super.decrypt(0x02, data);
  }

  public InputStream decrypt(File file) throws IOException, HCATokenException
  {
    return super.decrypt(0x02, file);
  }

  public String getOwnerID()
  {
    return ownerID;
  }

  public String getOwnerSex()
  {
    return ownerSex;
  }

  public int getCardType() throws HCATokenException
  {
    int cardType = super.getCardType();
    // Card type 2 is reported as 0; every other value passes through unchanged.
    if (cardType == 2)
    {
      return 0;
    }
    return cardType;
  }

  private static String getEncString(byte[] b, int offset, int length)
  {
    try
    {
      // Decodes as Big5, falling back to the platform default charset if the runtime lacks Big5.
      return new String(b, offset, length, "Big5");
    }
    catch (UnsupportedEncodingException ex)
    {
      return new String(b, offset, length);
    }
  }


}
