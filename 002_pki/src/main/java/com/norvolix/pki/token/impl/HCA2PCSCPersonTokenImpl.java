/*
 * Reads a person card's record 0x01 once at construction and exposes its fields through getters.
 * Name, English name, sex, ID and category are cut out at fixed offsets and decoded as Big5, and
 * the birthday digits are turned into a Date.
 */
package com.norvolix.pki.token.impl;

import com.norvolix.pki.token.HCAPersonToken;
import com.norvolix.pki.token.HCATokenException;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.GregorianCalendar;

public class HCA2PCSCPersonTokenImpl extends HCA2PCSCTokenImpl implements
    HCAPersonToken
{

  private String name;
  private String englishName;
  private String sex;
  private String id;
  private String category;
  private Date birthday;
  /**
   * {start, length} pairs within record 0x01, in order: name, English name, sex, birthday, ID,
   * category. Birthday is row 3 and is parsed last in the constructor, although it sits between
   * sex and ID in the record.
   */
  private static final int[][] offset =
  {
    {0, 40}, {40, 100}, {140, 1}, {141, 7}, {148, 10}, {158, 1}

  };

  public HCA2PCSCPersonTokenImpl() throws HCATokenException
  {
    super();
    byte[] record = this.getRecord(0x01);
    // Each guard checks only that the field's start byte is inside the record. A shorter record
    // leaves later fields null, while a record ending partway into a field throws from the String
    // constructor.
    if (record.length >= offset[0][0] + 1)
    {
      name = getEncString(record, offset[0][0], offset[0][1]).trim();
    }
    if (record.length >= offset[1][0] + 1)
    {
      englishName = getEncString(record, offset[1][0], offset[1][1]).trim();
    }

    if (record.length >= offset[2][0] + 1)
    {
      sex = getEncString(record, offset[2][0], offset[2][1]);
    }

    if (record.length >= offset[4][0] + 1)
    {
      id = getEncString(record, offset[4][0], offset[4][1]);
    }

    if (record.length >= offset[5][0] + 1)
    {
      category = getEncString(record, offset[5][0], offset[5][1]);
    }

    if (record.length >= offset[3][0] + 1)
    {
      // Birthday is stored as a ROC date: 3-digit year, 2-digit month, 2-digit day.
      String birstr = new String(record, offset[3][0], offset[3][1]);
      // The year adds 1911 and the month drops by one because GregorianCalendar months start at 0.
      // For example, year digits 085 give 85 + 1911 = 1996, and month digits 03 give index 2.
      // Non-digit bytes make parseInt throw NumberFormatException out of the constructor. The
      // resulting Date is midnight in the default time zone.
      birthday = (new GregorianCalendar(Integer.parseInt(
          birstr.substring(0, 3), 10) + 1911,
                                        Integer.parseInt(
          birstr.substring(3, 5), 10) - 1, Integer.parseInt(birstr.substring(5),
          10))).getTime();
    }

  }

  public String getName() throws HCATokenException
  {
    return name;
  }

  public String getEnglishName() throws HCATokenException
  {
    return englishName;
  }

  public String getSex() throws HCATokenException
  {
    return sex;
  }

  public Date getBirthday() throws HCATokenException
  {
    return birthday;
  }

  public String getID() throws HCATokenException
  {
    return id;
  }

  public String getCategory() throws HCATokenException
  {
    return category;
  }

  private static String getEncString(byte[] b, int offset, int length)
  {
    try
    {
      return new String(b, offset, length, "Big5");
    }
    catch (UnsupportedEncodingException ex)
    {
      return new String(b, offset, length);
    }
  }

}
