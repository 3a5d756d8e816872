/*
 * Carries error codes from native token calls and turns them into readable text by looking up the
 * hex form of the code in a shared resource bundle. Both getMessage and getDescription fall back
 * to the plain message when the code is zero or has no entry in the bundle.
 */
package com.norvolix.pki.token;

import com.norvolix.pki.AresPKIException;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class AresTokenException extends AresPKIException
{
  private static ResourceBundle messageBundle =
      ResourceBundle.getBundle("com.norvolix.pki.token.ExceptionMessageBundle");

  public AresTokenException()
  {
  }

  public AresTokenException(String msg)
  {
    super(msg);
  }

  /**
   * Keeps the raw code and the function name so later message lookups can add the reason text.
   */
  public AresTokenException(long errorCode, String funcName)
  {
    super("Ares PKI native function " + funcName + " with code: 0x" +
          Long.toHexString(errorCode).toUpperCase());
    errorCode_ = errorCode;
    funcName_ = funcName;
  }

  public String getMessage()
  {
    if (errorCode_ != 0)
    {
      // Keys are uppercase hex without a prefix: code 0xA4 becomes "A4", which the bundle maps to
      // "PIN locked.".
      String codeString = Long.toHexString(errorCode_).toUpperCase();
      try
      {
        return "Ares PKI native function " + funcName_ + " with code: 0x" +
            codeString + ". Reason: " +
            getMessageResourceBundle().getString(codeString);
      }
      catch (MissingResourceException ex)
      {
      }
      return super.getMessage();
    }
    return super.getMessage();
  }

  public String getDescription()
  {
    if (errorCode_ != 0)
    {
      String codeString = Long.toHexString(errorCode_).toUpperCase();
      try
      {
        return getMessageResourceBundle().getString(codeString) + " (0x" +
            codeString + ")";
      }
      catch (MissingResourceException ex)
      {
      }

      return super.getMessage();
    }
    return super.getMessage();
  }

  public ResourceBundle getMessageResourceBundle()
  {
    return messageBundle;
  }
}
