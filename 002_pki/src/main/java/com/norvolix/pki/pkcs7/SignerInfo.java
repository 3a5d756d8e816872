/*
 * Empty placeholder type with only a no-argument constructor.
 */
package com.norvolix.pki.pkcs7;

public class SignerInfo
{
  public SignerInfo()
  {
  }
}
