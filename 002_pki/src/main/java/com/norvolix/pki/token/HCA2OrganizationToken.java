package com.norvolix.pki.token;

/**
 * Adds owner ID and owner sex to the organization token.
 */
public interface HCA2OrganizationToken extends HCAOrganizationToken
{
  /**
   * @return String
   * @throws HCATokenException HCATokenException
   */
  public String getOwnerID() throws HCATokenException;

  /**
   * @return String
   * @throws HCATokenException HCATokenException
   */
  public String getOwnerSex() throws HCATokenException;
}
