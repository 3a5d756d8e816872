/*
 * Loads PKCS #11 libraries through native calls, one manager per library name, and hands out
 * tokens for their slots. Managers are cached in a shared table, so getInstance returns the same
 * object for a name and reloads the library if it was freed. A shutdown hook frees every cached
 * library when the JVM exits, and getToken picks a token implementation from the loaded library
 * name.
 */
package com.norvolix.pki.token;

import com.norvolix.pki.AresPKI;
import com.norvolix.pki.token.impl.AresTokenImpl;
import com.norvolix.pki.token.impl.GCAHiCOSTokenImpl;
import com.norvolix.pki.token.impl.GCATokenImpl;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

public class AresTokenManager
{
  private static Hashtable TOKEN_FACTORY = null;

  /**
   * These type values index both library name arrays; for example GCA_HiCOS = 4 selects
   * "HiCOSPKCS11" on Windows.
   */
  public static final int GCA = 0;
  public static final int GEM_PLUS = 1;
  public static final int DATA_KEY = 3;
  public static final int ERACOM = 2;
  public static final int GCA_HiCOS = 4;
  private static final String P11_LIBRARY_WINDOWS[] =
      {
      "aetpkss1", "gclib", "cryptoki", "dkck232", "HiCOSPKCS11"};
  /**
   * Unix has no library for the types at indices 1, 3 and 4, so getInstance(int) rejects them.
   */
  private static final String P11_LIBRARY_UNIX[] =
      {
      "aetpkss", null, "cryptoki", null, null};
  private static final String P11_LIBRARY[] = File.separatorChar == '\\' ?
      P11_LIBRARY_WINDOWS : P11_LIBRARY_UNIX;
  /**
   * Guards the native init so that repeated loadLibrary calls on one manager do nothing until
   * freeLibrary resets the flag.
   */
  private boolean loaded = false;

  protected static Logger logger;

  private long[] slotIDs;

  static
  {
    AresPKI.loadLibrary();
    // The hook reads TOKEN_FACTORY only when it runs at shutdown, and by then the table assigned
    // below exists.
    Runtime.getRuntime().addShutdownHook(new Thread()
    {
      public void run()
      {
        Iterator iter = TOKEN_FACTORY.values().iterator();
        while (iter.hasNext())
        {
          AresTokenManager manager = (AresTokenManager) iter.next();
          if (manager != null)
          {
            manager.freeLibrary();
          }
        }
      }
    });
    TOKEN_FACTORY = new Hashtable();

    logger = Logger.getLogger(AresTokenManager.class.getName());
  }

  private String libName = "";

  private AresTokenManager(String libName) throws AresTokenException
  {
    try
    {
      this.libName = libName;
      loadLibrary();
    }
    catch (AresTokenException ex)
    {
      // Error code 5 from the native init is reported as a missing library, with the library
      // named.
      if (ex.getErrorCode() == 5)
      {
        throw new AresTokenException("Library \"" + libName + "\" not found.");
      }
      throw ex;
    }
  }

  private AresTokenManager() throws AresTokenException
  {
    this.libName = P11_LIBRARY[0];
    loadLibrary();
  }

  public boolean isGCA50Card()
  {
    return _isGCA50Card() != 0;
  }

  /**
   * Reads the array cached by the last getSlots call, so getSlots must run first; before that,
   * slotIDs is null.
   */
  public long getSlot(int idx)
  {
    return slotIDs[idx];
  }

  public long[] getSlots()
  {
    long[] slots = _getSlots();
    if (slots == null)
    {
      return null;
    }
    long[] copy = new long[slots.length];
    System.arraycopy(slots, 0, copy, 0, slots.length);
    slotIDs = slots;
    return copy;
  }

  public int getSlotSize()
  {
    long[] slots = getSlots();
    return slots == null ? 0 : getSlots().length;
  }

  public AresToken getToken(long slotID) throws AresTokenException
  {
    AresToken token = null;
    if (libName.equals(P11_LIBRARY[GCA]))
    {
      token = new GCATokenImpl(slotID);
    }
    else if (libName.equals(P11_LIBRARY[GCA_HiCOS]))
    {
      // For the HiCOS library, a temporary token reads the manufacturer ID and is closed in every
      // case before the real implementation is chosen. A fixed manufacturer prefix selects
      // GCATokenImpl, and anything else selects GCAHiCOSTokenImpl.
      token = new AresTokenImpl(slotID);
      String manuId;
      try
      {
        manuId = token.getTokenInfo().getManufacturerID();
      }
      finally
      {
        token.close();
      }
      if (manuId.startsWith("A.E.T. Europe B.V."))
      {
        token = new GCATokenImpl(slotID);
      }
      else
      {
        token = new GCAHiCOSTokenImpl(slotID);
      }
    }
    else
    {
      token = new AresTokenImpl(slotID);
    }
    return token;
  }

  public static AresTokenManager getInstance(int type) throws
      AresTokenException
  {
    try
    {
      // A null entry means the platform has no library for that type; an index past the end of the
      // array lands in the catch below.
      if (P11_LIBRARY[type] == null)
      {
        throw new AresTokenException("No such P11 library.");
      }
      return getInstance(P11_LIBRARY[type]);
    }
    catch (ArrayIndexOutOfBoundsException ex)
    {
      throw new AresTokenException("No such P11 library.");
    }
  }

  public static synchronized AresTokenManager getInstance(String libName) throws
      AresTokenException
  {
    AresTokenManager manager = (AresTokenManager) TOKEN_FACTORY.get(libName);
    if (manager == null)
    {
      manager = new AresTokenManager(libName);
      TOKEN_FACTORY.put(libName, manager);
    }
    // Called even for a cached manager, so a manager released by freeLibrary is loaded again.
    manager.loadLibrary();
    return manager;
  }

  public static AresTokenManager getInstance() throws AresTokenException
  {
    long tokenType = _getPresentTokenTypeList();
    logger.finer(Long.toHexString(tokenType));
    // Bit 0 is checked first; a mask of 0x0201, for example, goes to GCA, and only a failure with
    // error code 0 falls back to HiCOS. With none of bits 0, 9 or 10 set, GCA is the default.
    if ( (tokenType & 0x01) == 0x01)
    {
      try
      {
        return getInstance(GCA);
      }
      catch (AresTokenException ex)
      {
        // GCA card have two type
        if (ex.getErrorCode() == 0L)
        {
          return getInstance(GCA_HiCOS);
        }
        else
        {
          throw ex;
        }
      }
    }
    else if ( (tokenType & 0x0200) == 0x0200 ||
             ( (tokenType & 0x0400) == 0x0400))
    {
      // HiCOS token
      return getInstance(GCA_HiCOS);
    }
    return getInstance(GCA);
  }

  public static void freeLibrary(int type)
  {
    AresTokenManager manager = P11_LIBRARY[type] == null ? null :
        (AresTokenManager) TOKEN_FACTORY.get(P11_LIBRARY[type]);
    if (manager != null)
    {
      manager.freeLibrary();
    }
  }

  private void loadLibrary() throws AresTokenException
  {
    // Turns the base name into a platform file name: "aetpkss" becomes "libaetpkss.so" on Unix,
    // and "aetpkss1" becomes "aetpkss1.dll" on Windows.
    String libFileName = File.separatorChar == '\\' ? this.libName + ".dll" :
        "lib" + this.libName + ".so";
    if (!loaded)
    {
      _initP11(libFileName.getBytes());
      logger.fine("Load " + this.libName);
      loaded = true;
    }
  }

  public void freeLibrary()
  {
    if (loaded)
    {
      _freeP11();
      logger.fine("Unload " + libName);
    }
    loaded = false;
  }

  protected void finalize() throws Throwable
  {
    super.finalize();
    freeLibrary();
    logger.fine("token manager finalize");
  }

  protected native void _initP11(byte[] libPath) throws AresTokenException;

  protected native void _freeP11();

  protected native long[] _getSlots();

  protected native int _isGCA50Card();

  /**
   * Return a bit mask of the kinds of tokens present in the slots.
   * Bit 0 is GCA card; bit 9 and bit 10 are HiCOS cards.
   * @return long
   */
  protected native static long _getPresentTokenTypeList();
}
