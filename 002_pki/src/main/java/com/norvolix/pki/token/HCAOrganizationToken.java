package com.norvolix.pki.token;

/**
 * Organization card fields, each returned as a String. Failures raise HCATokenException, not
 * AresTokenException.
 */
public interface HCAOrganizationToken extends HCAToken
{
  /**
   * @return String
   * @throws HCATokenException HCATokenException
   */
  public String getID() throws HCATokenException;

  /**
   * @return String
   * @throws HCATokenException HCATokenException
   */
  public String getName() throws HCATokenException;

  /**
   * @return String
   * @throws HCATokenException HCATokenException
   */
  public String getVersion() throws HCATokenException;

  /**
   * @return String
   * @throws HCATokenException HCATokenException
   */
  public String getCategory() throws HCATokenException;

  /**
   * @return String
   * @throws HCATokenException HCATokenException
   */
  public String getType() throws HCATokenException;

  /**
   * @return String
   * @throws HCATokenException HCATokenException
   */
  public String getAddress() throws HCATokenException;

  /**
   * @return String
   * @throws HCATokenException HCATokenException
   */
  public String getTelephoneNumber() throws HCATokenException;

  /**
   * @return String
   * @throws HCATokenException HCATokenException
   */
  public String getOwner() throws HCATokenException;
}
