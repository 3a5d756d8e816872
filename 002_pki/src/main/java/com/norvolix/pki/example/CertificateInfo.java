/*
 * Command-line example that decodes a certificate with AresCertificateFactory and prints its
 * names, serial, validity, key usage and basic constraints. Given a second file, it parses that
 * file as a CRL and looks up the certificate's serial in it, printing the revocation date and
 * reason when the serial is found. readDER turns either file into DER bytes first, whether the
 * file is raw DER or PEM text.
 */
package com.norvolix.pki.example;

import com.norvolix.pki.cert.AresCRL;
import com.norvolix.pki.cert.AresCRLEntry;
import com.norvolix.pki.cert.AresCertificate;
import com.norvolix.pki.cert.AresCertificateFactory;
import com.norvolix.pki.cert.impl.AresCRLImpl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Example: prints what AresCertificateFactory decodes from a certificate file and, given a CRL
 * file too, whether the certificate is on it. Both files may be DER or PEM.
 * Usage: CertificateInfo certificate-file [crl-file]
 */
public class CertificateInfo {
    /**
     * Position i names bit i of the array that getKeyUsage returns.
     */
    private static final String[] KEY_USAGE = {"digitalSignature", "nonRepudiation",
        "keyEncipherment", "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign",
        "encipherOnly", "decipherOnly"};
    /**
     * Indexed by CRL reason code; entry 7 is empty, so a reason of 7 prints as "7 ()".
     */
    private static final String[] REASON = {"unspecified", "keyCompromise", "cACompromise",
        "affiliationChanged", "superseded", "cessationOfOperation", "certificateHold", "",
        "removeFromCRL", "privilegeWithdrawn", "aACompromise"};

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: CertificateInfo certificate-file [crl-file]");
            // Exits with status 2 when no certificate file is given.
            System.exit(2);
        }
        AresCertificate cert =
            AresCertificateFactory.getInstance().generateCertificate(readDER(args[0]));
        System.out.println("Subject:           " + cert.getSubjectDN());
        System.out.println("Issuer:            " + cert.getIssuerDN());
        // Serial printed in lowercase hex with no leading zeros, e.g. 4097 prints as 1001.
        System.out.println("Serial number:     " + cert.getSerialNumber().toString(16));
        System.out.println("Not before:        " + cert.getNotBefore());
        System.out.println("Not after:         " + cert.getNotAfter());

        StringBuffer usage = new StringBuffer();
        boolean[] ku = cert.getKeyUsage();
        // Bounded by both arrays, so set bits past the nine named ones are not printed.
        for (int i = 0; ku != null && i < ku.length && i < KEY_USAGE.length; i++) {
            if (ku[i]) {
                usage.append(usage.length() > 0 ? ", " : "").append(KEY_USAGE[i]);
            }
        }
        System.out.println("Key usage:         " + (ku == null ? "(none)" : usage));

        int bc = cert.getBasicConstraints();
        // A negative value prints as an end entity, Integer.MAX_VALUE as a CA without a limit, and
        // any other value as the path length.
        System.out.println("Basic constraints: " + (bc < 0 ? "end entity"
                : bc == Integer.MAX_VALUE ? "CA, no path length limit" : "CA, path length " + bc));

        if (args.length > 1) {
            AresCRL crl = new AresCRLImpl(readDER(args[1]));
            System.out.println("CRL issuer:        " + crl.getIssuerDN() + ", updated "
                    + crl.getThisUpdate());
            // A null result means the serial is not listed on this CRL.
            AresCRLEntry entry = crl.getRevokedCertificate(cert.getSerialNumber());
            if (entry == null) {
                System.out.println("Revoked:           no");
            } else {
                int reason = entry.getRevokedReason();
                System.out.println("Revoked:           on " + entry.getRevocationDate() + ", reason "
                        + reason + (reason < REASON.length ? " (" + REASON[reason] + ")" : ""));
            }
        }
    }

    /**
     * The DER bytes of a DER or PEM file.
     */
    private static byte[] readDER(String file) throws IOException {
        byte[] data = Files.readAllBytes(Paths.get(file));
        // ISO-8859-1 maps each byte to one char, so a search for the PEM markers works on any
        // binary input.
        String text = new String(data, "ISO-8859-1");
        int begin = text.indexOf("-----BEGIN");
        // Without a BEGIN marker, the file's bytes are returned unchanged as DER.
        if (begin < 0) {
            return data;
        }
        // Skips the rest of the BEGIN line, up to and including its newline, so that only the
        // Base64 body lies between start and the END marker.
        int start = text.indexOf('\n', begin) + 1;
        // The MIME decoder skips the line breaks inside the Base64 body.
        return Base64.getMimeDecoder().decode(text.substring(start, text.indexOf("-----END", start)));
    }
}
