/*
 * Carries a native failure either as a plain message and cause or as a numeric error code plus the
 * name of the native function that failed. For coded errors, getMessage and getDescription look up
 * a reason text in one shared resource bundle, keyed by the code's uppercase hex string, and fall
 * back to the bare code when the bundle has no entry. A code of zero means "no code", so both
 * methods then return the ordinary exception message.
 */
package com.norvolix.pki;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class AresPKIException extends Exception{
    /**
     * Loaded once during class initialization; if the bundle cannot be found, getBundle throws
     * MissingResourceException and the class fails to initialize.
     */
    private static ResourceBundle messageBundle =
        ResourceBundle.getBundle("com.norvolix.pki.ExceptionMessageBundle");
    protected long errorCode_ = 0L;
    protected String funcName_ = "";

    public static void main(String[] args)
    {
          new AresPKIException(1L, "test").printStackTrace();
    }


    public AresPKIException() {
    }

    public AresPKIException(String message)
    {
      super(message);
    }

    public AresPKIException(String message, Throwable t)
    {
      super(message, t);
    }

    /**
     * No message is passed to super, so with errorCode 0 getMessage returns null.
     */
    public AresPKIException(long errorCode, String funcName)
    {
      this.errorCode_ = errorCode;
      this.funcName_ = funcName;
    }

    public long getErrorCode()
    {
      return this.errorCode_;
    }

    public String getErrorFuncName()
    {
      return this.funcName_;
    }

    public String getMessage() {
      if (this.errorCode_ != 0L)
      {
        // Example: code 0x1a2b gives "1a2b", uppercased to "1A2B", which is both the bundle key
        // and the text shown; a negative code such as -1 gives the two's-complement form
        // "FFFFFFFFFFFFFFFF".
        String codeString = Long.toHexString(this.errorCode_).toUpperCase();

        try {
          return "Ares PKI native function " + this.funcName_ + " with code: 0x" + codeString + ". Reason: " + getMessageResourceBundle().getString(codeString);
        }
        catch (MissingResourceException e) {
        }
        // Reached when the bundle has no entry for the code.
        return "Ares PKI native function " + this.funcName_ + " with code: 0x" + codeString + ".";
      }

      return super.getMessage();
    }

    public String getDescription()
    {
      if (this.errorCode_ != 0L)
      {
        String codeString = Long.toHexString(this.errorCode_).toUpperCase();

        try {
          return getMessageResourceBundle().getString(codeString) + " (0x" + codeString + ")";
        }
        catch (MissingResourceException e)
        {
        }

        return "(0x" + codeString + ")";
      }

      return super.getMessage();
    }

    public ResourceBundle getMessageResourceBundle()
    {
      return messageBundle;
    }
}
