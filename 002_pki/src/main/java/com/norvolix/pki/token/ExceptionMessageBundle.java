/*
 * Supplies the reason texts that AresTokenException looks up by error code, as a list-backed
 * resource bundle.
 */
package com.norvolix.pki.token;

import java.util.ListResourceBundle;

public class ExceptionMessageBundle extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Keys must be uppercase hex with no prefix or leading zeros, matching the output of
   * Long.toHexString; code 0x101 looks up "101". A code missing here makes the lookup throw, and
   * the exception then falls back to its plain message.
   */
  static final Object[][] contents =
      {
      {"A0", "PIN is incorrect."},
      {"A1", "PIN is invalid."},
      {"A2", "PIN length is invalid."},
      {"A3", "PIN expired."},
      {"A4", "PIN locked."},

      {"0", "OK"},
      {"1", "CKR_CANCEL"},
      {"2", "CKR_HOST_MEMORY"},
      {"3", "CKR_SLOT_ID_INVALID"},

      {"5", "CKR_GENERAL_ERROR"},
      {"6", "CKR_FUNCTION_FAILED"},

      {"30", "CKR_DEVICE_ERROR"},
      {"31", "CKR_DEVICE_MEMORY"},
      {"32", "CKR_DEVICE_REMOVED"},

      {"B0", "CKR_SESSION_CLOSED"},
      {"B1", "CKR_SESSION_COUNT"},
      {"B3", "CKR_SESSION_HANDLE_INVALID"},
      {"B4", "CKR_SESSION_PARALLEL_NOT_SUPPORTED"},
      {"B5", "CKR_SESSION_READ_ONLY"},
      {"B6", "CKR_SESSION_EXISTS"},

      {"E0", "CKR_TOKEN_NOT_PRESENT"},
      {"E1", "CKR_TOKEN_NOT_RECOGNIZED"},
      {"E2", "CKR_TOKEN_WRITE_PROTECTED"},

      {"100", "CKR_USER_ALREADY_LOGGED_IN"},
      {"101", "CKR_USER_NOT_LOGGED_IN"},
      {"102", "CKR_USER_PIN_NOT_INITIALIZED"},
      {"103", "CKR_USER_TYPE_INVALID"}
  };
}
