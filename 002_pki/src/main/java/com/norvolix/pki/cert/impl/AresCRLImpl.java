/*
 * Wraps a DER-encoded CRL held as a byte array and exposes its fields through native decoders,
 * each caching its result in a field on first use. Access to single entries rests on an offset
 * table from _getRevokedCertsOffset, which is fetched once and then shared by the count, index
 * lookup, serial lookup and date-sorted index methods. An entry is produced by copying its slice
 * of the CRL bytes into a new AresCRLEntryImpl. Verification passes the certificate's encoding and
 * the CRL bytes to native code and turns a non-zero result into an exception.
 */
package com.norvolix.pki.cert.impl;

import com.norvolix.pki.AresPKI;
import com.norvolix.pki.AresPKIException;
import com.norvolix.pki.cert.AresCRL;
import com.norvolix.pki.cert.AresCRLEntry;
import com.norvolix.pki.cert.AresCertificate;
import com.norvolix.pki.cert.CRLException;
import com.norvolix.pki.cert.SignatureException;
import com.norvolix.pki.core.ASN1DecodeUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

public class AresCRLImpl extends AresCRL {

    static {
        AresPKI.loadLibrary();
    }

    /**
     * Charset used to turn the native issuer DN bytes into a String.
     */
    final static String NATIVE_CHAR_ENCODING = "UTF-8";

    private byte[] crl = null;

    private byte[] signature = null;

    private byte[] tbsCertList = null;

    private byte[] revokedCertDER = null;

    private int revokedReason = -1;

    private byte[] extensionsDER = null;

    /**
     * Holds (start, length) pairs, one pair per revoked entry: entry i starts at crl offset
     * entryOffsets[2i] and is entryOffsets[2i+1] bytes long. Null means there are no entries.
     */
    private int[] entryOffsets = null;

    private int version;
    private Date thisUpdate;
    private Date nextUpdate;
    private Hashtable revokedCerts;
    /**
     * These two flags record that a native call has already succeeded, so a null result is not
     * requested again.
     */
    private boolean invokeGetRevokedCerts = false;
    private boolean invokeGetRevokedCertsOffset = false;

    private String verifiedProvider;
    private String sigAlgName;
    private String sigAlgOID;
    private String sigAlgParams;
    private byte issuerDer[] = null;
    private byte issuerDN[] = null;

    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "EEE MMM dd hh:mm:ss yyyy", Locale.ENGLISH);
    private static final String id_ce_cRLReasons = "2.5.29.21";

    private ArrayList offsetList = new ArrayList();

    /**
     * The CRL array is stored as given, without a copy. Every field is decoded later and on
     * demand.
     */
    public AresCRLImpl(byte crlData[]) throws CRLException {
        crl = null;
        signature = null;
        tbsCertList = null;
        sigAlgOID = null;
        sigAlgName = null;
        thisUpdate = null;
        nextUpdate = null;
        revokedCerts = new Hashtable(11);
        crl = crlData;
    }

    public AresCRLImpl(InputStream in) throws CRLException {
        // The stream is read to its end in 4096-byte chunks and is not closed here. An IOException
        // becomes a CRLException.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte buffer[] = new byte[4096];
        int len = 0;
        try {
            while ((len = in.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
        } catch (IOException ex) {
            throw new CRLException(ex.getMessage());
        }
        crl = baos.toByteArray();

        signature = null;
        tbsCertList = null;
        thisUpdate = null;
        nextUpdate = null;
        revokedCerts = new Hashtable(11);
    }

    public byte[] getSignature() throws CRLException {
        if (signature == null) {
            try {
                signature = _getSignature(crl);
            } catch (AresPKIException ex) {
                throw new CRLException(ex.getMessage());
            }
        }
            
        // Returns a copy, so callers cannot change the cached signature.
        byte b[] = new byte[signature.length];
        System.arraycopy(signature, 0, b, 0, b.length);
        return b;
    }

    public byte[] getSigAlgParams() throws CRLException {
        // Always throws, whatever CRL is held.
        throw new UnsupportedOperationException();
    }

    public AresCRLEntry getRevokedCertificate(BigInteger serialNumber)
            throws CRLException {
        // Instead of decoding each entry, this scans its raw DER and compares the bytes of its
        // serial INTEGER with serialNumber.toByteArray(). For example, serial 255 gives {0x00,
        // 0xFF}, so an entry matches only if its INTEGER has length 2 and content 00 FF.
        try {
            if (invokeGetRevokedCertsOffset == false) {
                entryOffsets = _getRevokedCertsOffset(crl);
                invokeGetRevokedCertsOffset = true;
            }
        } catch (Exception ex) {
            throw new CRLException(ex.getMessage());
        }

        byte[] snBytes = serialNumber.toByteArray();
        boolean found = false;
        int loc = -1;
        int entrylenloc = 0;
        byte lenOctet = 0;
        for (int i = 0; entryOffsets != null && i + 1 < entryOffsets.length
                && found == false; i += 2) {
            // An entry must at least fit a tag, a length octet and the serial's bytes.
            if (entryOffsets[i + 1] < snBytes.length + 2)
                continue;
            int entryStart = entryOffsets[i];
            // Pairs that point outside the CRL bytes are skipped, not reported.
            if (entryStart < 0 || entryStart >= crl.length
                    || entryOffsets[i + 1] > crl.length - entryStart)
                continue;
            int entryEnd = entryStart + entryOffsets[i + 1];
            // skip the entry SEQUENCE tag and its length octets
            entrylenloc = entryStart + 1;
            if (entrylenloc >= entryEnd)
                continue;
            // A set top bit marks a long-form length, whose low 7 bits count the length octets
            // that follow. For 0x82 the index moves past 3 bytes and lands on the first content
            // byte. Since byte is signed, lenOctet < 0 is the same test.
            if ((lenOctet = crl[entrylenloc]) < 0 || (lenOctet & 0x80) == 0x80)
                entrylenloc += (lenOctet & 0x7F) + 1;
            else
                entrylenloc++;
            if (entrylenloc >= entryEnd)
                continue;
            // serial number must be an INTEGER
            if (crl[entrylenloc] != 0x02)
                continue;
            entrylenloc++;
            if (entrylenloc >= entryEnd)
                continue;
            // Same length handling for the serial INTEGER, which leaves entrylenloc at its first
            // content byte. An entry matches only when its INTEGER's length equals the serial's.
            int intLen = lenOctet = crl[entrylenloc];
            if (lenOctet < 0 || (lenOctet & 0x80) == 0x80) {
                intLen = 0;
                // Long-form length octets are read big-endian, so 0x81 0x14 gives intLen 20.
                for (int k = 1; k <= (lenOctet & 0x7F) && entrylenloc + k < entryEnd; k++)
                    intLen = (intLen << 8) | (crl[entrylenloc + k] & 0xFF);
                entrylenloc += (lenOctet & 0x7F) + 1;
            } else
                entrylenloc++;
            if (intLen != snBytes.length)
                continue;
            // Ensures the serial's bytes fit inside this entry before they are compared.
            if (entrylenloc > entryEnd - snBytes.length)
                continue;
            for (int j = 0;; j++) {
                if (j == snBytes.length) {
                    // A pair position becomes an entry index by halving it. The first matching
                    // entry ends the outer loop.
                    loc = i >> 1;
                    found = true;
                    break;
                }
                if (snBytes[j] != crl[entrylenloc + j])
                    break;
            }
        }
        // Returns null when no entry carries this serial.
        return loc < 0 ? null : getRevokedCertificate(loc);
    }

    public String getSigAlgOID() throws CRLException {
        if (sigAlgOID == null) {
            try {
                sigAlgOID = _getSigAlgOID(crl);
            } catch (AresPKIException ex) {
                throw new CRLException(ex.getMessage());
            }
        }
        return sigAlgOID;
    }

    public Date getNextUpdate() throws CRLException {
        if (nextUpdate == null) {
            try {
                // The native value is in seconds and Date takes milliseconds, hence the
                // multiplication by 1000.
                nextUpdate = new Date(_getNextUpdate2(crl) * 1000);
            } catch (AresPKIException ex) {
                throw new CRLException(ex.getMessage());
            }
        }
        return new Date(nextUpdate.getTime());
    }

    public Set getRevokedCertificates() throws CRLException {
        // The native call runs at most once. The set holds whatever revokedCerts contains after
        // that call.
        retrieveRevokedCerts();
        // Returns null rather than an empty set when there are no entries. The new HashSet means
        // callers never hold the table's own view.
        if (revokedCerts == null || revokedCerts.isEmpty()) {
            return null;
        } else {
            HashSet hashset = new HashSet(11);
            Collection collection = revokedCerts.values();
            Object entries[] = collection.toArray();
            for (int i = 0; i < entries.length; i++) {
                hashset.add(entries[i]);
            }
            return hashset;
        }
    }

    public byte[] getEncoded() throws CRLException {
        if (crl == null)
            throw new CRLException("Null CRL to encode");
        byte b[] = new byte[crl.length];
        System.arraycopy(crl, 0, b, 0, b.length);
        return b;
    }

    public String getIssuerDN() throws CRLException {
        if (issuerDN == null) {
            try {
                issuerDN = _getIssuerDN(crl);
            } catch (AresPKIException ex) {
                throw new CRLException(ex.getMessage());
            }
        }
        try {
            // If the charset is unsupported, null is returned instead of an exception.
            return new String(issuerDN, NATIVE_CHAR_ENCODING);
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
    }

    public byte[] getIssuerDer() throws CRLException {
        if (issuerDer == null) {
            try {
                issuerDer = _getIssuerDer(crl);
            } catch (AresPKIException ex) {
                throw new CRLException(ex.getMessage());
            }
        }
        byte b[] = new byte[issuerDer.length];
        System.arraycopy(issuerDer, 0, b, 0, b.length);
        return b;
    }

    public int getVersion() throws CRLException {
        try {
            // The version field is optional in a CRL. When locate finds nothing (0) the result is
            // 1; otherwise the encoded value plus one is returned, so an encoded 1 gives version
            // 2.
            ASN1DecodeUtil asn1 = new ASN1DecodeUtil("CRL", crl);
            int found = asn1.locate("/CRLInfo/version");
            return found == 0 ? 1 : (int)asn1.getI(null) + 1;
        } catch (Exception ex) {
            throw new CRLException(ex.getMessage());
        }
    }

    public Date getThisUpdate() throws CRLException {
        if (thisUpdate == null) {
            try {
                thisUpdate = new Date(_getThisUpdate2(crl) * 1000);
            } catch (AresPKIException ex) {
                throw new CRLException(ex.getMessage());
            }
        }
        return new Date(thisUpdate.getTime());
    }

    public String getSigAlgName() throws CRLException {
        // Returns the OID string itself, not a readable algorithm name.
        return getSigAlgOID();
    }

    private void retrieveRevokedCerts() throws CRLException {
        // If the native call throws, the flag stays false and the next caller retries.
        if (invokeGetRevokedCerts == false) {
            try {
                _getRevokedCerts(crl);
            } catch (AresPKIException ex) {
                throw new CRLException(ex.getMessage());
            }
            invokeGetRevokedCerts = true;
        }
    }

    private void addCRLEntry(byte[] der) {
        AresCRLEntry entry = new AresCRLEntryImpl(der);
        // Entries are keyed by serial number, so an entry with a repeated serial replaces the
        // earlier one.
        revokedCerts.put(entry.getSerialNumber(), entry);
    }

    public byte[] getExtensionsDER() throws CRLException {
        if (extensionsDER == null) {
            try {
                extensionsDER = _getExtensionsDER(crl);
            } catch (AresPKIException ex) {
                throw new CRLException(ex.getMessage());
            }
        }
        // The cached array itself is returned, not a copy.
        return extensionsDER;
    }

    public int getRevokedCertificateSize() throws CRLException {
        try {
            if (invokeGetRevokedCertsOffset == false) {
                entryOffsets = _getRevokedCertsOffset(crl);
                invokeGetRevokedCertsOffset = true;
            }
            // Each entry uses two ints in the table, so the count is half its length.
            return entryOffsets == null ? 0 : entryOffsets.length / 2;
        } catch (AresPKIException ex) {
            throw new CRLException(ex.getMessage());
        }
    }

    public AresCRLEntry getRevokedCertificate(int idx) throws CRLException {
        try {
            if (invokeGetRevokedCertsOffset == false) {
                entryOffsets = _getRevokedCertsOffset(crl);
                invokeGetRevokedCertsOffset = true;
            }
            // Both a bad index and a pair that falls outside the CRL bytes are reported as
            // ArrayIndexOutOfBoundsException, not CRLException.
            if (entryOffsets == null || idx < 0
                    || idx >= entryOffsets.length / 2) {
                throw new ArrayIndexOutOfBoundsException(
                        "Entry index is out of bounds.");
            }
            int pairPos = idx << 1;
            if (entryOffsets[pairPos] < 0 || entryOffsets[pairPos + 1] < 0
                    || entryOffsets[pairPos] > crl.length
                    || entryOffsets[pairPos + 1] > crl.length - entryOffsets[pairPos]) {
                throw new ArrayIndexOutOfBoundsException(
                        "Entry index is out of bounds.");
            } else {
                return getRevokedCertificate(entryOffsets[pairPos],
                        entryOffsets[pairPos + 1]);
            }
        } catch (AresPKIException ex) {
            throw new CRLException(ex.getMessage());
        }
    }

    private AresCRLEntry getRevokedCertificate(int offset, int length)
            throws AresPKIException {
        // Copying the slice means the entry does not share the CRL's array.
        byte[] entryb = new byte[length];
        System.arraycopy(crl, offset, entryb, 0, entryb.length);
        return new AresCRLEntryImpl(entryb);
    }

    public void verify(AresCertificate cert) throws CRLException,
            SignatureException, AresPKIException {
        // Any non-zero native result counts as failure and appears in hex in the message.
        long r = _verify(cert.getEncoded(), crl);
        if (r != 0) {
            throw new AresPKIException("CRL Verify faild.(0x"
                    + Long.toHexString(r) + ")");
        }
    }

    public int[] getSortedRevokedCertsIndex() throws CRLException {

        long[][] revokedDates = null;

        try {
            if (invokeGetRevokedCertsOffset == false) {
                entryOffsets = _getRevokedCertsOffset(crl);
                invokeGetRevokedCertsOffset = true;
            }

            // No entries gives an empty array, and the native date lookup is not called.
            if (entryOffsets == null || entryOffsets.length == 0)
                return new int[0];
            // Each row returned by the native call is read as [entry index, value to sort by].
            // Sorting uses column 1 and then column 0, and only column 0 is returned. For example,
            // rows {0,300}, {1,100}, {2,100} give [1, 2, 0].
            revokedDates = _getRevokedCertsOffsetWithRevokedDate(crl,
                    entryOffsets);

        } catch (Exception ex) {
            throw new CRLException(ex.getMessage());
        }

        Arrays.sort(revokedDates, new RevokedDateComparator());

        int[] sortedIdx = new int[revokedDates.length];
        for (int i = 0; i < revokedDates.length; i++) {
            sortedIdx[i] = (int)revokedDates[i][0]; // index
        }
        return sortedIdx;
    }

    // ///////////////////////////////////////
    // Native methods
    // ///////////////////////////////////////
 
    private native String _getThisUpdate(byte[] der) throws AresPKIException;
    private native String _getNextUpdate(byte[] der) throws AresPKIException;
    private native long _getThisUpdate2(byte[] der) throws AresPKIException;
    private native long _getNextUpdate2(byte[] der) throws AresPKIException;
    private native byte[] _getIssuerDer(byte[] der) throws AresPKIException;
    private native byte[] _getIssuerDN(byte[] der) throws AresPKIException;
    private native String _getSigAlgOID(byte[] der) throws AresPKIException;
    private native String _getSigAlgParams(byte[] der) throws AresPKIException;
    private native String _getSigAlgName(byte[] der) throws AresPKIException;
    private native byte[] _getSignature(byte[] der) throws AresPKIException;
    private native byte[] _getExtensionsDER(byte[] der) throws AresPKIException;
    private native void _getRevokedCerts(byte[] der) throws AresPKIException;
    private native long _verify(byte[] cert, byte[] crl) throws AresPKIException;
    private native long _verifyByFile(byte[] cert, byte[] crl) throws AresPKIException;
    private native int[] _getRevokedCertsOffset(byte[] der) throws AresPKIException;
    private native long[][] _getRevokedCertsOffsetWithRevokedDate(byte[] crl, int[] offsets) throws AresPKIException;
    private native int _getVersion(byte[] der) throws AresPKIException;
    
    // Callback methods
    // ///////////////////////////////////////

    private void setIssuerDer(byte[] issuerDer) {
        // The private setters below are the targets of the native callbacks and only store the
        // values they receive.
        this.issuerDer = issuerDer;
    }

    private void setIssuerDN(byte[] issuerDN) {
        this.issuerDN = issuerDN;
    }

    private void setNextUpdate(long nextUpdate) {
        // The argument is used directly as milliseconds, unlike getNextUpdate, which converts
        // native seconds.
        this.nextUpdate = new Date(nextUpdate);
    }

    private void setSigAlgName(byte[] sigAlgName) {
        // This uses the platform default charset, whereas getIssuerDN decodes with UTF-8.
        this.sigAlgName = new String(sigAlgName);
    }

    private void setSigAlgOID(byte[] sigAlgOID) {
        this.sigAlgOID = new String(sigAlgOID);
    }

    private void setSigAlgParams(byte[] sigAlgParams) {
        this.sigAlgParams = new String(sigAlgParams);
    }

    private void setSignature(byte[] signature) {
        this.signature = signature;
    }
    
    private void setThisUpdate(long thisUpdate) {
        this.thisUpdate = new Date(thisUpdate);
    }

    private void setVersion(int version) {
        this.version = version;
    }

    private class RevokedDateComparator implements Comparator {

        /**
         * Rows are ordered by the difference of column 1, narrowed to int, and ties are broken by
         * column 0 in the same way.
         */
        public int compare(Object o1, Object o2) {
            long[] item1 = (long[])o1;
            long[] item2 = (long[])o2;

            int d = (int)(item1[1] - item2[1]);

            return (d != 0) ? d : (int)(item1[0] - item2[0]);
        }

        public boolean equals(Object obj) {
            // Every instance of this comparator counts as equal to any other, because it holds no
            // state.
            return (obj instanceof RevokedDateComparator);
        }
    }

}
