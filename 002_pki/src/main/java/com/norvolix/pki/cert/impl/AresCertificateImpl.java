/*
 * Wraps one DER-encoded X.509 certificate held in the cert array and answers queries about it. The
 * constructor decodes only the validity dates, using the Java ASN.1 decoder. Most other getters
 * call a native method on the first request and cache the result in a field, so later calls reuse
 * it. Extensions are decoded once into two OID-keyed maps, one for critical and one for
 * non-critical entries. The key-usage, basic-constraints and alternative-name getters read their
 * data from those maps. The static block must load the native library before any of these native
 * calls run.
 */
package com.norvolix.pki.cert.impl;

import com.norvolix.pki.AresPKI;
import com.norvolix.pki.AresPKIException;
import com.norvolix.pki.cert.AresCertificate;
import com.norvolix.pki.cert.CertificateException;
import com.norvolix.pki.cert.CertificateNotValidException;
import com.norvolix.pki.cert.SignatureException;
import com.norvolix.pki.core.ASN1DecodeUtil;
import com.norvolix.pki.core.BOOLEAN;
import com.norvolix.pki.core.DecASN1Value;
import com.norvolix.pki.core.DecodeException;
import com.norvolix.pki.core.Oid;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AresCertificateImpl implements AresCertificate {

    /**
     * Charset used to turn the native byte results for subject DN, issuer DN and common name into
     * Strings.
     */
    static final String NATIVE_CHAR_ENCODING = "UTF-8";
    /**
     * Index into extensions for the map of extensions whose critical flag is absent or false.
     */
    private static final int NON_CRITICAL_EXT = 0;
    /**
     * Index into extensions for the map of extensions marked critical.
     */
    private static final int CRITICAL_EXT = 1;
    private static final String oid_rsa = "1.2.840.113549.1.1.1";
    private static final String oid_dsa = "1.2.840.10040.4.1";
    private static final String oid_id_ce_subjectAltName = "2.5.29.17";
    private static final String oid_id_ce_issuerAltName = "2.5.29.18";
    private static final String oid_id_ce_keyUsage = "2.5.29.15";
    private static final String[] GENERAL_NAME = new String[]{"otherName",
                "rfc822Name", "DNSName", "X400Address",
                "directoryName", "EdiPartyName",
                "uniformResourceIdentifier", "IPAddress", "RegisteredId"
            };
    long[] validDates = null;
    BigInteger serialNumber = null;
    String subjectDN = null;
    byte[] subjectDER = null;
    String issuerDN = null;
    byte[] issuerDER = null;
    byte[] signatureData = null;
    byte[] cert = null;
    String certificateID = null;
    byte[] commonName = null;
    byte[] subjectUniqueID = null;
    byte[] issuerUniqueID = null;
    Date notBefore = null;
    Date notAfter = null;
    /**
     * Cached result of getKeyUsage; it stays null while the certificate has no key-usage
     * extension, so the lookup is repeated on every call in that case.
     */
    boolean[] keyUsage = null;
    /**
     * Two maps indexed by NON_CRITICAL_EXT and CRITICAL_EXT, each from Oid to raw extnValue bytes;
     * null until decodeExtensions first runs.
     */
    Map[] extensions;
    /**
     * Integer.MIN_VALUE marks "not yet computed", because -1, 0 and higher values, and
     * Integer.MAX_VALUE, are all real results.
     */
    int basicConstrant = Integer.MIN_VALUE;

    static {
        // Loads the library behind every native method below; without it the first native call
        // would fail to link.
        AresPKI.loadLibrary();
    }

    /**
     * Constructor for creating the certificate from encoded form.
     * The validity period is decoded immediately.
     */
    public AresCertificateImpl(byte[] cert)
            throws CertificateException {
        // Stores the caller's array without copying it, so changing that array later changes what
        // every getter decodes.
        this.cert = cert;
        try {
            ASN1DecodeUtil asn1 = new ASN1DecodeUtil("Certificate", this.cert);

            // locate returns nonzero when the path exists. The UTCTime form is tried before
            // GeneralizedTime for each date, and a date that is in neither form stays null.
            if (asn1.locate("///validity/notAfter.utcTime")!=0){
                notAfter = parseUTCTime(new String(asn1.getV()));
            } else if (asn1.locate("///validity/notAfter.generalizedTime")!=0){
                notAfter = parseGeneralizedTime(new String(asn1.getV()));
            }
            if (asn1.locate("///validity/notBefore.utcTime")!=0){
                notBefore = parseUTCTime(new String(asn1.getV()));
            } else if (asn1.locate("///validity/notBefore.generalizedTime")!=0){
                notBefore = parseGeneralizedTime(new String(asn1.getV()));
            }

        } catch (ParseException ex) {
            // Parse and decode failures are both rethrown without their cause, as a
            // CertificateException.
            throw new CertificateException(
                    "Parsing validty date error");
        } catch (AresPKIException ex) {
            throw new CertificateException(
                    "Decode certificate error");
        }
    }

    /**
     * Get the subject of this certificate. e.g., the subject
     * could be:<br>
     * C=TW,O=Ares,OU=Test OU,CN=Test User
     */
    public String getSubjectDN() throws CertificateException {
        // Fetched from native code on the first call and cached; the UTF-8 branch cannot fail,
        // since every Java platform supports that charset.
        if (subjectDN == null) {
            try {
                subjectDN = new String(_getSubjectDN(cert), NATIVE_CHAR_ENCODING);
            } catch (UnsupportedEncodingException ex) {

            } catch (AresPKIException ex) {
               throw new CertificateException(ex.getMessage());
            }
        }
        return subjectDN;
    }

    public byte[] getSubjectDER() throws CertificateException {
        if (subjectDER == null) {
            try {
                // Cached after the first native call; the cached array itself is returned, not a
                // copy.
                subjectDER =  _getSubjectDER(cert);
            } catch (AresPKIException ex) {
                throw new CertificateException(ex.getMessage());
            }
        }
        return subjectDER;
    }

    /**
     * Get the Issuer of this certificate. e.g., the Issuer
     * could be:<br>
     * C=TW,O=Ares,OU=Test OU,CN=Test User
     */
    public String getIssuerDN() throws CertificateException {
        if (issuerDN == null) {
            try {
                issuerDN = new String(_getIssuerDN(cert), NATIVE_CHAR_ENCODING);
            } catch (UnsupportedEncodingException e) {

            } catch (AresPKIException e) {
                throw new CertificateException(e.getMessage());
            }
        }
        return issuerDN;
    }

    /**
     * Get the Issuer of this certificate in DER form.
     */
    public byte[] getIssuerDER() throws CertificateException {
        if (issuerDER == null) {
            try {
                issuerDER = _getIssuerDER(cert);
            } catch (AresPKIException e) {
                throw new CertificateException(e.getMessage());
            }
        }
        return issuerDER;
    }

    /**
     * Check to see if certificate is expired or invalid.
     */
    public void checkValidity() throws CertificateNotValidException, CertificateException {
        // Uses the current system time.
        checkValidity(new Date());
    }

    /**
     * Verify the authenticity of this certificate.
     * @param caCert the trusted CA certificate of this certificate.
     */
    public void verify(AresCertificate caCert) throws SignatureException,
    CertificateException {
            // Compares using the CA's DER bytes, so any AresCertificate implementation can act as
            // the issuer.
            verify(caCert.getEncoded());
    }

    public void verify(byte[] caCert) throws SignatureException, CertificateException {
        long verify = 0;
        try {
            // The native check returns 0 for a valid signature; any other value becomes a
            // SignatureException, while native errors become a CertificateException.
            verify = _verifyCertSignature(cert, caCert);
        } catch (AresPKIException ex) {
            throw new CertificateException(ex.getMessage());
        }
        if (verify != 0) {
            throw new SignatureException("Signature invalid.");
        }

    }

    /**
     * Not supported; always returns 0.
     */
    public int getVersion() throws CertificateException {
        return 0;
    }

    /**
     * Get the key usage value of this certificate.
     * There are nine type of key usage:<br>
     * digitalSignature(0),<br>nonRepudiation(1),<br>keyEncipherment(2),
     * <br>dataEncipherment(3),<br>keyAgreement(4),<br>keyCertSign(5),
     * <br>cRLSign(6),<br>encipherOnly(7),<br>decipherOnly(8)<br>
     *
     * If no key usage extension is found, this function returns null.
     */
    public boolean[] getKeyUsage() throws CertificateException{
        // A cached non-null array is returned directly, so every caller shares the same array.
        if (keyUsage != null) {
            return keyUsage;
        }
        try {
            byte[] keyUsageExt = getExtensionValue(oid_id_ce_keyUsage);
            if (keyUsageExt == null) {
                return null;
            } else {
                ASN1DecodeUtil asn1 = new ASN1DecodeUtil("KeyUsage", keyUsageExt);
                byte[] keyUsageBytes = asn1.getV();
                // A one-byte value gets 9 slots so that decipherOnly (8) is always addressable,
                // but only 8 bits are filled and slot 8 stays false. Longer values get 8 slots per
                // byte, for example 2 bytes give 16 slots.
                keyUsage = new boolean[(keyUsageBytes.length == 1) ? 9 :
                    keyUsageBytes.length * 8];
                byte buf = 0;
                for (int i = 0; i < keyUsageBytes.length; i++) {
                    buf = keyUsageBytes[i];
                    for (int j = 0; j < 8; j++) {
                        // Reads bits most-significant first: bit 0x80 of byte i goes to index i*8,
                        // then the shift brings the next bit into that position. For example, a
                        // single byte 0xA0 gives index 0 true, index 1 false, index 2 true.
                        keyUsage[i * 8 + j] = (buf & 0x80) == 128;
                        buf <<= 1;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is only printed, so the caller gets whatever keyUsage holds at that
            // moment, possibly null.
            ex.printStackTrace();
        }
        return keyUsage;
    }

    public byte[] getSignature() throws CertificateException {
        if (signatureData == null) {
            try {
                signatureData = _getSignature(cert);
            } catch (AresPKIException ex) {
                throw new CertificateException(ex.getMessage());
            }
        }
        return signatureData;
    }

    /**
     * Returns the the certificate in DER-encoded form.
     */
    public byte[] getEncoded() throws CertificateException {
        // Returns a copy so callers cannot alter the bytes that hashCode, equals and the decoders
        // depend on.
        byte[] b = new byte[cert.length];
        System.arraycopy(this.cert, 0, b, 0, cert.length);
        return b;
    }

    /**
     * Checks that the certificate is valid at the given date, i.e. the
     * date lies within the validity period given in the certificate.
     */
    public void checkValidity(Date date) throws CertificateNotValidException,
            CertificateException {
        // Both bounds are inclusive: a date exactly equal to notBefore or notAfter passes.
        if (date.before(getNotBefore())) {
            throw new CertificateNotValidException("Date " + date + " is not yet valid.");
        }
        if (date.after(getNotAfter())) {
            throw new CertificateNotValidException("Date " + date + " is expired.");
        }
    }

    public Date getNotBefore() throws CertificateException {
        return this.notBefore;
    }

    public Date getNotAfter() throws CertificateException {
        return this.notAfter;
    }

    /**
     * Returns the serial number of this certificate.
     */
    public BigInteger getSerialNumber() throws CertificateException {
        if (this.serialNumber == null) {
            try {
                // BigInteger reads the native bytes as big-endian two's complement.
                serialNumber = new BigInteger(_getSerialNumber(cert));
            } catch (AresPKIException ex) {
                throw new CertificateException(ex.getMessage());
            }
        }
        return serialNumber;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        try {
            sb.append("[").append("certificateID=").append(getCertificateID()).append(",")
                    .append("commonName=").append(getCommonName()).append(",")
                    .append("issuerDER=").append(getIssuerDER()).append(",")
                    .append("issuerDN=").append(getIssuerDN()).append(",")
                    .append("subjectDER=").append(getSubjectDER()).append(",")
                    .append("subjectDN=").append(getSubjectDN()).append(",")
                    .append("serialNumber=").append(getSerialNumber()).append(",")
                    .append("notBefore=").append(getNotBefore()).append(",")
                    .append("notAfter=").append(getNotAfter()).append(",")
                    .append("keyUsage=").append(getKeyUsage()).append("]");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Not supported; always returns null.
     */
    public byte[] getSigAlgParams() {
        return null;
    }

    /**
     * Not supported; always returns null.
     */
    public byte[] getTBSCertificate() throws CertificateException {
        return null;
    }

    /**
     * Returns the value of basicConstraints extension of this certificate.
     * @return the basic constrants
     *         -1 if this is not a CA certificate or basic constrants does not exists
     *         maximum integer value if there is no limit of this CA certificate
     *         0+ the value of the limit of this CA certificate.
     */
    public int getBasicConstraints() {
        // The DER encoding of BOOLEAN TRUE is the single byte 0xFF, and cA is compared against it.
        byte[] derTrue = new byte[]{(byte) 255};
        if (basicConstrant != Integer.MIN_VALUE) {
            return basicConstrant;
        }
        try {

            byte[] basicCons = getExtensionValue("2.5.29.19");
            if (basicCons == null) {
                basicConstrant = -1;
            } else {
                ASN1DecodeUtil decoder = new ASN1DecodeUtil(
                        "BasicConstraintsSyntax", basicCons);
                byte[] ca = decoder.getV("/CA");
                if (ca != null && Arrays.equals(ca, derTrue)) {
                    int pathLenLocated =  decoder.locate("/pathLnConstraint");
                    // locate returning 0 means pathLnConstraint is absent, which is reported as
                    // unlimited (Integer.MAX_VALUE). Otherwise its integer value is returned, for
                    // example 0 for a CA that may only issue end-entity certificates.
                    basicConstrant = (pathLenLocated == 0) ? Integer.MAX_VALUE
                            : (int) decoder.getI();
                } else {
                    basicConstrant = -1;
                }
            }
        } catch (DecodeException ex) {
            // On a decode failure basicConstrant keeps Integer.MIN_VALUE, so the method returns
            // that value and retries the decode on the next call.
            ex.printStackTrace();
        } catch (CertificateException ex) {
            ex.printStackTrace();
        }
        return basicConstrant;
    }

    /**
     * Not supported; always returns null.
     */
    public String getSigAlgOID() throws CertificateException {
        return null;
    }

    /**
     * Returns the the Issuer Unique Identifier of this certificate. If none
     * is found, then a null will be returned.
     */
    public byte[] getIssuerUniqueID() throws CertificateException {
        if (issuerUniqueID == null) {
            try {
                issuerUniqueID = _getIssuerUniqueID(cert);
            } catch (AresPKIException ex) {
                // Native failures with this one error code are silenced and leave the cached value
                // null, so the method returns null. Any other code is rethrown.
                if(ex.getErrorCode()!=0xB000000CL){
                    throw new CertificateException(ex.getMessage());
                }
            }
        }
        return issuerUniqueID;
    }

    public byte[] getSubjectUniqueID() throws CertificateException {
        if (subjectUniqueID == null) {
            try {
                subjectUniqueID = _getSubjectUniqueID(cert);
            } catch (AresPKIException ex) {
                if(ex.getErrorCode()!=0xB000000CL){
                    throw new CertificateException(ex.getMessage());
                }
            }
        }
        return subjectUniqueID;
    }

    /**
     * Not supported; always returns null.
     */
    public String getSigAlgName() {
        return null;
    }

    public Collection getSubjectAlternativeNames() throws CertificateException {
        ArrayList result = null;
        try {
            byte[] buf = getExtensionValue(oid_id_ce_subjectAltName);
            if (buf == null) {
                // Returns null when the extension is absent, and also when it holds no
                // GeneralName, since result is still null at that point.
                return null;
            }
            ASN1DecodeUtil decoder = new ASN1DecodeUtil("GeneralNames", buf);
            if (decoder.locate("/GeneralName") == 0) {
                return result;
            }
            // Takes the located GeneralName node and collects the raw value bytes of each child,
            // without recording which name type each one was.
            DecASN1Value gnValue = decoder.getR();
            List l = gnValue.getChildren();
            result = new ArrayList(l.size());
            for (int i = 0; i < l.size(); i++) {
                DecASN1Value e = (DecASN1Value) l.get(i);
                result.add(e.getV());
            }
            return result;
        } catch (Exception ex) {
            throw new CertificateException(ex.getMessage());
        }
    }
    public Collection getIssuerAlternativeNames() throws CertificateException {
        ArrayList result = null;
        try {
            byte[] buf = getExtensionValue(oid_id_ce_issuerAltName);
            if (buf == null) {
                return null;
            }
            // Decoded in the same way as getSubjectAlternativeNames, but from the issuerAltName
            // extension.
            ASN1DecodeUtil decoder = new ASN1DecodeUtil("GeneralNames", buf);
            if (decoder.locate("/GeneralName") == 0) {
                return result;
            }
            DecASN1Value gnValue = decoder.getR();
            List l = gnValue.getChildren();
            result = new ArrayList(l.size());
            for (int i = 0; i < l.size(); i++) {
                DecASN1Value e = (DecASN1Value) l.get(i);
                result.add(e.getV());
            }
            return result;
        } catch (Exception ex) {
            throw new CertificateException(ex.getMessage());
        }
    }

    public PublicKey getPublicKey() throws CertificateException {
        PublicKey key = null;
        try {
            // Decodes the certificate again from scratch, because the constructor keeps no
            // decoder.
            ASN1DecodeUtil dec = new ASN1DecodeUtil("Certificate", this.cert);
            Oid pkoid = dec.getOID("/certificateInfo/subjectPublicKeyInfo/algorithm/algorithm");
            if (pkoid.equalsWith(oid_rsa)) {
                ASN1DecodeUtil dec2 = new ASN1DecodeUtil("RSAPublicKey",
                        dec.getV("/certificateInfo/subjectPublicKeyInfo/subjectPublicKey"));
                // For RSA the subjectPublicKey bits are themselves a DER RSAPublicKey, so a second
                // decoder extracts the modulus and exponent.
                key = new RSAPublicKey(dec2.getV("/modulus"), dec2.getV("/publicExponent"));
            } else if (pkoid.equalsWith(oid_dsa)) {
                // For DSA, p, q and g come from the algorithm parameters, while y is the whole
                // subjectPublicKey content, read by dec2 at its root. The x957DSA node is located
                // again before the relative reads of p, ../q and ../g.
                dec.locate("/certificateInfo/subjectPublicKeyInfo/algorithm/x957DSA");
                ASN1DecodeUtil dec2 = new ASN1DecodeUtil(null,
                        dec.getV("/certificateInfo/subjectPublicKeyInfo/subjectPublicKey"));
                dec.locate("/certificateInfo/subjectPublicKeyInfo/algorithm/x957DSA");
                key = new DSAPublicKey(dec.getV("p"), dec.getV("../q"),
                        dec.getV("../g"), dec2.getV("/"));
            } else {
                // Key algorithms other than RSA and DSA are rejected rather than returned as null.
                throw new CertificateException("Unsupported algorithm.");
            }
        } catch (AresPKIException ex) {
            throw new CertificateException(ex.getMessage());
        }
        return key;
    }

    public boolean equals(Object other) {
        if (other instanceof AresCertificate == false) {
            return false;
        }
        try {
            // Equality is by encoded bytes only, and it can hold against any AresCertificate
            // implementation; a failure while encoding counts as not equal.
            return Arrays.equals(getEncoded(), ((AresCertificate)other).getEncoded());
        } catch (Exception ex) {
            return false;
        }
    }

    public int hashCode() {
        // Hashes the same DER bytes that equals compares, so equal certificates produce equal hash
        // codes.
        return Arrays.hashCode(cert);
    }

    /**
     * Decodes the extensions of this certificate once, sorting them into
     * a non-critical and a critical map keyed by extension OID.
     */
    private void decodeExtensions() throws DecodeException {
        // Runs only once per instance; all extension getters call it first.
        if (extensions == null) {
            extensions = new Map[2];
            extensions[NON_CRITICAL_EXT] = new HashMap();
            extensions[CRITICAL_EXT] = new HashMap();
            ASN1DecodeUtil acert = new ASN1DecodeUtil("Certificate", this.cert);
            // locate returns the number of Extension elements found, and the loop reads that many,
            // one at a time, through acert's cursor.
            int count = acert.locate("/certificateInfo/extensions/Extension");
            for (int i=0; i< count; i++ ){
                ASN1DecodeUtil extasn1 = new ASN1DecodeUtil("Extension",acert.getTLV());
                byte[] critical = extasn1.getV("/critical");
                // A missing critical field means the DER default of FALSE, so such an extension
                // goes to the non-critical map.
                if (critical == null || new BOOLEAN(critical).getBooleanValue() == false ){
                    // When an OID repeats within the same map, the later entry replaces the
                    // earlier one.
                    extensions[NON_CRITICAL_EXT].put(extasn1.getOID("/extnId"),
                            extasn1.getV("/extnValue"));
                } else {
                    extensions[CRITICAL_EXT].put(extasn1.getOID("/extnId"),
                            extasn1.getV("/extnValue"));
                }
                // Called after each Extension is read and before the next getTLV; the loop depends
                // on acert advancing here.
                acert.locate(null);
            }
        }
    }


    public Set getCriticalExtensionOIDs() throws CertificateException {
        try {
            decodeExtensions();
        } catch (DecodeException ex) {
            throw new CertificateException("Decode extenions error.");
        }
        // The returned view is read-only, but it stays backed by the internal map.
        return Collections.unmodifiableSet(extensions[CRITICAL_EXT].keySet());
    }

    public Set getNonCriticalExtensionOIDs() throws CertificateException {
        try {
            decodeExtensions();
        } catch (DecodeException ex) {
            throw new CertificateException("Decode extenions error.");
        }
        return Collections.unmodifiableSet(extensions[NON_CRITICAL_EXT]
                .keySet());
    }

    /**
     * Returns the bytes contained in an extension.
     */
    public byte[] getExtensionValue(String oid) throws CertificateException {
        Oid o;
        try {
            decodeExtensions();
        } catch (DecodeException ex) {
            throw new CertificateException("Decode extenions error.");
        }
        try {
            // Map keys are Oid objects, so the string is converted and lookup depends on Oid
            // equality. A malformed OID string is printed and answered with null.
            o = new Oid(oid);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        // The critical map is searched first, so if an OID appears in both maps the critical value
        // is returned.
        byte[] buf = (byte[]) extensions[CRITICAL_EXT].get(o);
        return (buf == null) ? (byte[]) extensions[NON_CRITICAL_EXT].get(o) : buf;
    }

    public boolean hasUnsupportedCriticalExtension() {
        throw new UnsupportedOperationException("method "
                + "hasUnsupportedCriticalExtension is not support");
    }

    public String getCertificateID() throws CertificateException {
        String identityNo = "";
        try {
        CertificateFactory cf = CertificateFactory.getInstance("X509");
            X509Certificate cer = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(this.cert));

            String subject = cer.getSubjectDN().getName();
            String issuer = cer.getIssuerDN().getName();
            byte[] extensionValue = cer.getExtensionValue("2.5.29.9");
            if(extensionValue != null) {
                // The extension's raw DER bytes are turned into text with the platform default
                // charset, and their trailing characters are used as the identifier.
                String extensionText = new String(extensionValue);
                if("OU=工商憑證管理中心, O=行政院, C=TW".equals(issuer)) {
                        // For this issuer the identifier is the last 8 characters of that text.
                        identityNo = extensionText.substring(extensionText.length()-8,extensionText.length());
                }else if("OU=內政部憑證管理中心, O=行政院, C=TW".equals(issuer)) {
                        identityNo = extensionText.substring(extensionText.length()-4,extensionText.length());
                        // For this issuer the ID is the CN value, cut just before ", C=TW",
                        // followed by the last 4 characters. For example, subject "CN=X, C=TW"
                        // with text ending "1234" gives "X1234".
                        identityNo = subject.substring(subject.indexOf("CN=")+3, subject.indexOf(", C=TW")) + identityNo;
                }
            }

        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            // The return in finally discards any exception, so every failure yields "" or whatever
            // identityNo held when it failed. Issuers other than the two listed also give "".
            return identityNo;
        }
    }

    public String getCommonName() {
        if (commonName == null) {
            try {
                // Native failures with this one error code are silent, and other failures are
                // printed; in both cases commonName stays null and the method returns null.
                commonName = _getCommonName(cert);
            } catch (AresPKIException ex) {
                if(ex.getErrorCode()!=0xB000000CL){
                    ex.printStackTrace();
                }
            }
        }


        String cn = null;
        if(commonName!=null){
            try {
                // Decoded again on every call, and interned so that equal names share one String
                // instance.
                cn = new String(commonName,NATIVE_CHAR_ENCODING).intern();
            } catch (UnsupportedEncodingException ex) {
            }
        }
        return cn;
    }

    public byte[][] getIssuerAndSerialNumber() throws CertificateException {
        try {
            // The native result is expected to hold the issuer bytes at index 0 and the serial
            // number bytes at index 1; both are copied into new arrays.
            byte[][] isn = _getIssuerAndSerialNumber(cert);
            byte[][] b = new byte[2][];
            b[0] = new byte[isn[0].length];
            b[1] = new byte[isn[1].length];
            System.arraycopy(isn[0], 0, b[0], 0, isn[0].length);
            System.arraycopy(isn[1], 0, b[1], 0, isn[1].length);

            return b;
        } catch (AresPKIException e) {
            throw new CertificateException(e.getMessage());
        }
    }

    public boolean verifySignature(final int mechanism,
            final byte[] signature,
            final byte[] data) throws SignatureException, CertificateException {
        try {
            // The native call returns 0 when the signature over data verifies against this
            // certificate's key; any other value gives false instead of an exception.
            return _verifySignature(mechanism,signature, data, cert) == 0;
        } catch (AresPKIException e) {
            throw new CertificateException(e.getMessage());
        }
    }
    public boolean verifySignature(final int mechanism,
            final byte[] signature,
            final File dataFile) throws SignatureException, CertificateException {
        try {
            // Passes the file's absolute path, encoded with the platform default charset, to
            // native code instead of the file contents.
            return _verifySignatureEx(mechanism,signature, dataFile.getAbsolutePath().getBytes(), cert) == 0;
        } catch (AresPKIException e) {
            throw new CertificateException(e.getMessage());
        }
    }
    public int getGCARank() {
        try {
            // Any native error is reported as rank 0.
            return _getGCARank(cert);
        } catch (AresPKIException e) {
            return 0;
        }
    }

    /**
     * Zone designators searched for after the fraction point, in this order: Z, then +, then -.
     */
    private static final String[] ZONE_MARKERS = new String[]{"Z", "+", "-"};
    /**
     * Indexed by the number of fraction digits already present (0 to 3), giving the zeros needed
     * to reach exactly three digits.
     */
    private static final String[] FRACTION_PADDING = new String[]{"000", "00", "0", ""};

    private Date parseUTCTime(String s) throws ParseException {
        // The two-digit year is mapped into a century: a first digit of 5 to 9 gives 19xx, and 0
        // to 4 gives 20xx. For example, "99..." becomes "1999...".
        if (s.charAt(0) > '4') {
            return parseGeneralizedTime("19" + s);
        }
        return parseGeneralizedTime("20" + s);
    }

    /**
     * Normalises a GeneralizedTime string into the form yyyyMMddHHmmss.SSS followed by a numeric
     * zone, which SimpleDateFormat's Z pattern accepts.
     */
    private Date parseGeneralizedTime(String s) throws ParseException {
        StringBuffer sb = new StringBuffer(s);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss.SSSZ");

        int p = sb.lastIndexOf(".");
        if (p != -1) {
            int z = -1;
            for (int i = 0; i < ZONE_MARKERS.length && z == -1; i++) {
                z = sb.indexOf(ZONE_MARKERS[i], p + 1);
            }
            if (z == -1) {
                // With no zone after the fraction, zeros are appended. For example, with the dot
                // at index 14 and a 17-character string, 17-1-14 = 2 digits are present, so "0" is
                // added.
                sb.append(FRACTION_PADDING[s.length() - 1 - p]);
            } else {
                // Zeros are inserted before the zone. For example, ".5Z" with the dot at 14 and Z
                // at 16 gets FRACTION_PADDING[1] = "00", giving ".500Z".
                sb.insert(z, FRACTION_PADDING[z - 1 - p]);
            }
        } else {
            // With no fraction, ".000" is placed after the 14 date-time digits, for example 14
            // digits plus "Z" becomes 14 digits, ".000", then "Z".
            sb.insert(14, ".000");
        }

        // Length 18 is 14 digits plus ".SSS", meaning no zone is present, so UTC is assumed.
        if (sb.length() == 18) {
            sb.append("+0000");
        } else if (sb.charAt(sb.length() - 1) == 'Z') {
            // SimpleDateFormat's Z pattern does not accept the letter Z, so it is replaced by the
            // equivalent offset "+0000".
            sb.replace(sb.length() - 1, sb.length(), "+0000");
        }

        return sdf.parse(sb.toString());
    }
    private native String _getNotAfter(byte[] certificate) throws AresPKIException;
    private native String _getNotBefore(byte[] certificate) throws AresPKIException;
    private native byte[] _getSerialNumber(byte[] certificate) throws AresPKIException;
    private native byte[] _getSubjectDN(byte[] certificate) throws AresPKIException;
    private native byte[] _getIssuerDN(byte[] certificate) throws AresPKIException;
    private native byte[] _getSignature(byte[] certificate) throws AresPKIException;
    private native byte[] _getPublicKey(byte[] certificate) throws AresPKIException;
    private native byte[] _getSubjectDER(byte[] certificate) throws AresPKIException;
    private native byte[] _getIssuerDER(byte[] certificate) throws AresPKIException;
    private native byte[] _getSubjectUniqueID(byte[] certificate) throws AresPKIException;
    private native byte[] _getIssuerUniqueID(byte[] certificate) throws AresPKIException;
    private native long _verify(byte[] certificate, byte[] caCert) throws AresPKIException;
    private native byte[] _getCommonName(byte[] certificate) throws AresPKIException;
    private native long[] _getValidityTime(byte[] certificate) throws AresPKIException;
    private native byte[] _getCertID(byte[] certificate) throws AresPKIException;
    private native byte[][] _getIssuerAndSerialNumber(byte[] certificate) throws AresPKIException;
    native int _getGCARank(byte[] certificate) throws AresPKIException;
    private native int _getKeyUsage(byte[] certificate) throws AresPKIException;
    private native byte[] _getKeyUsageBitString(byte[] certificate) throws AresPKIException;
    private native long _verifySignature(final int mechanism,
            final byte[] signature,
            final byte[] data,
            byte[] certificate) throws AresPKIException;
    private native long _verifySignatureEx(final int mechanism,
            final byte[] signature,
            final byte[] filename,
            byte[] certificate) throws AresPKIException;
    private native byte[] _getSubjectAlternativeNames(byte[] certificate) throws AresPKIException;
    private native long _verifyCertSignature(byte[] certificate, byte[] caCert) throws AresPKIException;
    
}
