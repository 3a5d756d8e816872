package com.norvolix.pki.token;

/**
 * Thrown by the HCA card tokens; the natives throw it with the card's error code.
 */
public class HCATokenException extends AresTokenException
{
  public HCATokenException()
  {
  }

  public HCATokenException(String msg)
  {
    super(msg);
  }

  public HCATokenException(long errorCode, String funcName)
  {
    super(errorCode, funcName);
  }
}
