/*
 * Exercises SignedData2 against two RSA keys and self-signed certificates that openssl creates
 * once per class in a temporary folder. Each test builds a PKCS#7 SignedData with setContent and
 * addSigner, encodes it, parses the DER again and checks verify along with the certificate sets
 * that verify sorts into validated, invalidated and all signers. Certificate sets are compared as
 * sets of ByteBuffers over DER bytes, so order does not matter and equality is by content.
 * Signatures are made outside SignedData2 by sign, so a test can pair a signature with other data
 * or another signer's certificate.
 */
package com.norvolix.pki.pkcs7;

import static org.junit.Assert.*;

import com.norvolix.pki.AresPKIException;
import com.norvolix.pki.cert.AresCertificate;
import com.norvolix.pki.cert.AresCertificateFactory;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignedData2Test
{
  /**
   * Created before makeSigners runs and shared by every test; all key, certificate and content
   * files live in it.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A later test finds these bytes as one literal run inside the encoded DER and swaps in the
   * upper-case text of the same length, so the content has to stay plain text.
   */
  static final byte[] CONTENT = "PKCS#7 content to sign".getBytes();
  // a: SHA256withRSA, keyUsage digitalSignature; b: SHA1withRSA, keyUsage keyEncipherment only.
  static PrivateKey keyA, keyB;
  static AresCertificate certA, certB;

  @BeforeClass
  public static void makeSigners() throws Exception
  {
    // keyA must be set before sign is called, because sign picks its algorithm by comparing the
    // key's identity with keyA.
    keyA = key("a", "digitalSignature");
    keyB = key("b", "keyEncipherment");
    // key wrote a.der and b.der into the folder, so both certificates can only be read after both
    // key calls.
    certA = AresCertificateFactory.getInstance().generateCertificate(Files.readAllBytes(file("a.der").toPath()));
    certB = AresCertificateFactory.getInstance().generateCertificate(Files.readAllBytes(file("b.der").toPath()));
  }

  static File file(String name)
  {
    return new File(tmp.getRoot(), name);
  }

  /** A self-signed RSA key and certificate (name.key, name.der) made by openssl; returns the key. */
  static PrivateKey key(String name, String keyUsage) throws Exception
  {
    // -nodes writes the private key unencrypted, which the Base64 decoding below depends on;
    // -addext sets the keyUsage extension that the key-usage check later tests.
    Process p = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", name + ".key",
      "-outform", "DER", "-out", name + ".der", "-subj", "/CN=Signer " + name, "-days", "2",
      "-addext", "keyUsage=" + keyUsage).directory(tmp.getRoot()).redirectErrorStream(true).start();
    // Output is drained before waitFor so openssl cannot block on a full pipe; stderr is merged
    // into the same stream.
    p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor());
    // Removing the armour lines and all whitespace leaves the bare Base64 of the PKCS#8 key.
    String pem = new String(Files.readAllBytes(file(name + ".key").toPath())).replaceAll("-----[^-]+-----|\\s", "");
    return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
  }

  static byte[] sign(PrivateKey key, byte[] data) throws Exception
  {
    // Chosen by key identity, not type: keyA gets SHA256withRSA and any other key, keyB included,
    // gets SHA1withRSA, so a two-signer document mixes both digests.
    Signature s = Signature.getInstance(key == keyA ? "SHA256withRSA" : "SHA1withRSA");
    s.initSign(key);
    s.update(data);
    return s.sign();
  }

  /**
   * Each element of the getter's set is cast to byte[] and wrapped; ByteBuffer equality and
   * hashing compare content, so two wraps of equal DER count as one.
   */
  static Set<ByteBuffer> certs(Set<?> certs) throws Exception
  {
    Set<ByteBuffer> s = new HashSet<>();
    for (Object c : certs)
      s.add(ByteBuffer.wrap((byte[]) c));
    return s;
  }

  /**
   * Builds the expected side of a comparison from the certificates' own encodings.
   */
  static Set<ByteBuffer> certs(AresCertificate... certs) throws Exception
  {
    Set<ByteBuffer> s = new HashSet<>();
    for (AresCertificate c : certs)
      s.add(ByteBuffer.wrap(c.getEncoded()));
    return s;
  }

  /** Attached SignedData over CONTENT, signed by a and b (b's signature over bData). */
  static byte[] signedByAB(byte[] bData) throws Exception
  {
    SignedData2 sd = new SignedData2();
    sd.setContent(CONTENT);
    sd.addSigner(sign(keyA, CONTENT), certA);
    // Passing bData other than CONTENT makes only b's signature mismatch, giving one valid and one
    // invalid signer.
    sd.addSigner(sign(keyB, bData), certB);
    return sd.encode();
  }

  /**
   * Returns the parsed instance so the caller can inspect the certificate sets that verify filled
   * in.
   */
  static SignedData2 verified(byte[] der, boolean valid) throws Exception
  {
    SignedData2 sd = new SignedData2(der);
    assertEquals(valid, sd.verify());
    return sd;
  }

  @Test
  public void buildsWithOneAndTwoSignersAndAppends() throws Exception
  {
    SignedData2 sd = new SignedData2();
    sd.setContent(CONTENT);
    sd.addSigner(sign(keyA, CONTENT), certA);
    // The same sd is encoded, then gets a second signer and is encoded again, so addSigner must
    // append to an already encoded object.
    assertEquals(certs(certA), certs(verified(sd.encode(), true).getValidateSignerCertificates()));
    sd.addSigner(sign(keyB, CONTENT), certB);
    assertEquals(certs(certA, certB), certs(verified(sd.encode(), true).getSignerCertificates()));
    try
    {
      // Once signers exist, setting the content again is expected to throw IllegalStateException.
      sd.setContent(CONTENT);
      fail();
    }
    catch (IllegalStateException expected)
    {
    }
  }

  @Test
  public void verifyAttachedFindsChangedContentSignatureAndKeyUsage() throws Exception
  {
    byte[] der = signedByAB(CONTENT);
    SignedData2 sd = verified(der, true);
    assertEquals(certs(certA, certB), certs(sd.getValidateSignerCertificates()));
    assertEquals(certs(certA, certB), certs(sd.getSignerCertificates()));

    // ISO-8859-1 maps each byte to one char and back, so the DER survives the round trip except
    // for the replaced run; equal length keeps every DER length field valid.
    String s = new String(der, "ISO-8859-1");
    der = s.replace(new String(CONTENT), new String(CONTENT).toUpperCase()).getBytes("ISO-8859-1");
    assertEquals(certs(certA, certB), certs(verified(der, false).getInvalidateSignerCertificates()));

    sd = verified(signedByAB("other".getBytes()), false);
    assertEquals(certs(certA), certs(sd.getValidateSignerCertificates()));
    assertEquals(certs(certB), certs(sd.getInvalidateSignerCertificates()));

    sd = new SignedData2(signedByAB(CONTENT));
    // Both signatures are correct here; with the key-usage check on, b fails because its
    // certificate only allows keyEncipherment, and verify reports false when any signer fails.
    sd.setCheckKeyUsageEnabled(true);
    assertFalse(sd.verify());
    assertEquals(certs(certA), certs(sd.getValidateSignerCertificates()));
    assertEquals(certs(certB), certs(sd.getInvalidateSignerCertificates()));
  }

  @Test
  public void verifiesDetachedContentFile() throws Exception
  {
    File content = file("content.txt"), other = file("other.txt"), p7 = file("detached.p7");
    Files.write(content.toPath(), CONTENT);
    Files.write(other.toPath(), "other".getBytes());
    SignedData2 sd = new SignedData2();
    // Passing a File makes the encoding detached: the content is signed but not embedded, as
    // extractsAttachedContentOnly confirms with a null getContent.
    sd.setContent(content);
    sd.addSigner(sign(keyA, CONTENT), certA);
    byte[] der = sd.encode();
    Files.write(p7.toPath(), der);

    sd = new SignedData2(p7, content);
    assertTrue(sd.verify());
    assertEquals(certs(certA), certs(sd.getValidateSignerCertificates()));
    // Wrong content makes verify return false, while a file that does not exist makes verify throw
    // AresPKIException.
    assertFalse(new SignedData2(der, other).verify());
    try
    {
      new SignedData2(der, file("missing.txt")).verify();
      fail();
    }
    catch (AresPKIException expected)
    {
    }
  }

  @Test
  public void extractsAttachedContentOnly() throws Exception
  {
    assertArrayEquals(CONTENT, new SignedData2(signedByAB(CONTENT)).getContent());
    SignedData2 sd = new SignedData2();
    sd.setContent(file("content.txt"));
    sd.addSigner(sign(keyA, CONTENT), certA);
    assertNull(new SignedData2(sd.encode()).getContent());
  }

  @Test
  public void encodeRejectsSignatureNotOfTheCertificatesKey() throws Exception
  {
    SignedData2 sd = new SignedData2();
    sd.setContent(CONTENT);
    // keyB's signature cannot verify under certA's public key, and encode is expected to refuse it
    // with this error code instead of producing output.
    sd.addSigner(sign(keyB, CONTENT), certA);
    try
    {
      sd.encode();
      fail();
    }
    catch (AresPKIException e)
    {
      assertEquals(0x90000205L, e.getErrorCode());
    }
  }
}
