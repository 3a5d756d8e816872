package com.norvolix.pki.token;

import java.util.Date;

/**
 * Person card fields. The birthday comes back as a Date; the rest are Strings.
 */
public interface HCAPersonToken extends HCAToken
{
  /**
   * @return String
   * @throws HCATokenException HCATokenException
   */
  public String getName() throws HCATokenException;

  /**
   * @return String
   * @throws HCATokenException HCATokenException
   */
  public String getEnglishName() throws HCATokenException;

  /**
   * @return String
   * @throws HCATokenException HCATokenException
   */
  public String getSex() throws HCATokenException;

  /**
   * @return Date
   * @throws HCATokenException HCATokenException
   */
  public Date getBirthday() throws HCATokenException;

  /**
   * @return String
   * @throws HCATokenException HCATokenException
   */
  public String getID() throws HCATokenException;

  /**
   * @return String
   * @throws HCATokenException HCATokenException
   */
  public String getCategory() throws HCATokenException;
}
