/*
 * Chooses and builds the HCAToken implementation for a reader through one lazily created instance.
 * getInstance must be called first, and that construction runs the native _initial once, after the
 * static block has loaded the native library. For PC/SC, getToken asks the native probes whether
 * an HCA or HCA2 card is present, builds a generic token to read the card type, and swaps in the
 * person or organization class. For a serial port it opens a generic token, reads version and
 * type, closes it, then builds the class that matches both.
 */
package com.norvolix.pki.token;

import com.norvolix.pki.AresPKI;
import com.norvolix.pki.token.impl.HCA2PCSCOrganizationTokenImpl;
import com.norvolix.pki.token.impl.HCA2PCSCPersonTokenImpl;
import com.norvolix.pki.token.impl.HCA2PCSCTokenImpl;
import com.norvolix.pki.token.impl.HCA2SPOrganizationTokenImpl;
import com.norvolix.pki.token.impl.HCA2SPPersonTokenImpl;
import com.norvolix.pki.token.impl.HCA2SPTokenImpl;
import com.norvolix.pki.token.impl.HCAPCSCOrganizationTokenImpl;
import com.norvolix.pki.token.impl.HCAPCSCPersonTokenImpl;
import com.norvolix.pki.token.impl.HCAPCSCTokenImpl;
import com.norvolix.pki.token.impl.HCASPOrganizationTokenImpl;
import com.norvolix.pki.token.impl.HCASPPersonTokenImpl;
import com.norvolix.pki.token.impl.HCASPTokenImpl;

import java.util.logging.Logger;

public class HCATokenManager {
    private static HCATokenManager TOKEN_FACTORY = null;

    public static final int PCSC_READER = 0;

    public static final int COMM_PORT_1_READER = 1;

    public static final int COMM_PORT_2_READER = 2;

    public static final int COMM_PORT_3_READER = 3;

    public static final int COMM_PORT_4_READER = 4;

    /**
     * Guards the native _initial call so it runs once; it is set only after _initial returns, so a
     * failing call leaves it false and the next construction tries again.
     */
    private static boolean loaded = false;

    /**
     * Named after AresTokenManager rather than this class, so its records go under that logger
     * name.
     */
    protected Logger logger = Logger.getLogger(AresTokenManager.class.getName());

    static {
        // Runs at class initialization, ahead of the constructor's call to the native _initial and
        // any probe in getToken.
        AresPKI.loadLibrary();
    }

    private HCATokenManager() throws HCATokenException {

        if (!loaded) {
            _initial();
            loaded = true;
        }
    }

    /**
     * For PC/SC, HCA is checked before HCA2, so a card reporting both is handled as HCA. If the
     * card type matches no branch there, the generic probe instance is returned; on a serial port,
     * whose probe is closed, a new generic instance is.
     */
    public HCAToken getToken(int readerID) throws HCATokenException {
        HCAToken t = null;

        switch (readerID) {
            case PCSC_READER:
                // The message is built before finer checks the level, so both native probes run
                // here even with logging off, and again in the tests below.
                logger.finer("is hca ? " + (_isHCA() == 1));
                logger.finer("is hca2 ? " + (_isHCA2() == 1));
                if (_isHCA() == 1) {
                    // Built only to read the card type and then replaced; getCardType may be
                    // called twice on it.
                    t = new HCAPCSCTokenImpl();
                    if (t.getCardType() == HCAToken.CARD_TYPE_PERSON) {
                        t = new HCAPCSCPersonTokenImpl();
                    } else if (t.getCardType() == HCAToken.CARD_TYPE_ORGANIZATION) {
                        t = new HCAPCSCOrganizationTokenImpl();
                    }
                } else if (_isHCA2() == 1) {
                    t = new HCA2PCSCTokenImpl();
                    logger.finer("card type:" + t.getCardType());
                    if (t.getCardType() == HCAToken.CARD_TYPE_PERSON) {
                        t = new HCA2PCSCPersonTokenImpl();
                    } else if (t.getCardType() == HCAToken.CARD_TYPE_ORGANIZATION) {
                        t = new HCA2PCSCOrganizationTokenImpl();
                    } else if (t.getCardType() == 2) {
                        // card type 2 is handled like an organization card
                        t = new HCA2PCSCOrganizationTokenImpl();
                    }
                } else {
                    throw new HCATokenException("Unable to find HCA Card.");
                }
                break;
            default:

                t = new HCASPTokenImpl(readerID);
                int hcaversion;
                int hcatype;
                // The finally closes the serial probe whether or not a read throws, before another
                // instance is built for the same readerID; a read failure still propagates.
                try {
                    hcaversion = t.getHCAVersion();
                    hcatype = t.getCardType();
                } finally {
                    t.close();
                }

                logger.fine("hca version=" + hcaversion);
                logger.fine("hca type=" + hcatype);

                // Version and type pick the class: version 2 with type 0 gives
                // HCA2SPOrganizationTokenImpl(readerID), while version 1 with type 2 falls back to
                // the generic HCASPTokenImpl.
                if (hcaversion == 1) {
                    if (hcatype == HCAToken.CARD_TYPE_PERSON) {
                        t = new HCASPPersonTokenImpl(readerID);
                    } else if (hcatype == HCAToken.CARD_TYPE_ORGANIZATION) {
                        t = new HCASPOrganizationTokenImpl(readerID);
                    } else {
                        t = new HCASPTokenImpl(readerID);
                    }
                } else if (hcaversion == 2) {
                    if (hcatype == HCAToken.CARD_TYPE_PERSON) {
                        t = new HCA2SPPersonTokenImpl(readerID);
                    } else if (hcatype == HCAToken.CARD_TYPE_ORGANIZATION) {
                        t = new HCA2SPOrganizationTokenImpl(readerID);
                    } else if (hcatype == 2) {
                        // card type 2 is handled like an organization card
                        t = new HCA2SPOrganizationTokenImpl(readerID);
                    } else {
                        t = new HCA2SPTokenImpl(readerID);
                    }
                } else {
                    throw new HCATokenException("Unable to find HCA Card.");
                }
                break;
        }
        return t;
    }

    /**
     * Synchronized so only one instance is ever created; if the constructor throws, the field
     * stays null and the next call retries.
     */
    public static synchronized HCATokenManager getInstance() throws HCATokenException {
        if (TOKEN_FACTORY == null) {
            TOKEN_FACTORY = new HCATokenManager();
        }
        return TOKEN_FACTORY;
    }

    /**
     * getToken treats only a return of exactly 1 as a match.
     */
    private native int _isHCA();
    private native int _isHCA2();
    private native void _initial();
}
