/*
 * Builds the test certificates, CRL and data files by running a shell script once per JVM, and
 * hands them to the tests as files, bytes, AresCertificate objects or JDK X509Certificate objects.
 * Every helper goes through file, so the first call from any test triggers generation.
 */
package com.norvolix.pki.cert.impl;

import static org.junit.Assert.assertEquals;

import com.norvolix.pki.cert.AresCertificate;
import com.norvolix.pki.cert.AresCertificateFactory;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** What src/test/resources/cert-material.sh makes with openssl, made once a run. */
class Material {
    /**
     * Relative to the working directory, so the tests run from the module root.
     */
    private static final File DIR = new File("target/cert-material");
    /**
     * Guarded by the synchronized file method, so parallel callers run the script only once.
     */
    private static boolean made;

    static synchronized File file(String name) throws Exception {
        if (!made) {
            // The script's output goes to the test console, and a nonzero exit fails the calling
            // test.
            assertEquals(0, new ProcessBuilder("bash", "src/test/resources/cert-material.sh",
                    DIR.getPath()).inheritIO().start().waitFor());
            made = true;
        }
        return new File(DIR, name);
    }

    static byte[] bytes(String name) throws Exception {
        return Files.readAllBytes(file(name).toPath());
    }

    static AresCertificate cert(String name) throws Exception {
        return AresCertificateFactory.getInstance().generateCertificate(bytes(name + ".der"));
    }

    static X509Certificate jdk(String name) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(bytes(name + ".der")));
    }
}
