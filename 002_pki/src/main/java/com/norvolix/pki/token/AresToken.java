package com.norvolix.pki.token;

import com.norvolix.pki.AresPKIException;
import com.norvolix.pki.cert.AresCertificate;
import com.norvolix.pki.cert.CertificateException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Operations on one token in one slot: login and PIN, certificate and key objects, and RSA sign
 * and decrypt. Overloads taking a pin receive it explicitly; the rest omit it.
 */
public interface AresToken
{
  /**
   * Signature algorithm codes for signAlg/sigAlg. RSA codes sit below 100, DSA codes are in the
   * 300s and ECDSA codes in the 400s.
   */
  static final int SIGN_ALG_SHA1_RSA_PKCS = 0;
  static final int SIGN_ALG_MD2_RSA_PKCS = 1;
  static final int SIGN_ALG_MD5_RSA_PKCS = 3;
  static final int SIGN_ALG_RIPEMD128_RSA_PKCS = 4;
  static final int SIGN_ALG_RIPEMD160_RSA_PKCS = 5;
  static final int SIGN_ALG_SHA256_RSA_PKCS = 7;
  static final int SIGN_ALG_SHA384_RSA_PKCS = 8;
  static final int SIGN_ALG_SHA512_RSA_PKCS = 9;
  static final int SIGN_ALG_SHA224_RSA_PKCS = 10;

  static final int SIGN_ALG_DSA_SHA1 = 301;
  static final int SIGN_ALG_DSA_RIPEMD160 = 302;

  static final int SIGN_ALG_ECDSA_SHA1 = 401;
  static final int SIGN_ALG_ECDSA_RIPEMD160 = 402;

  /**
   * Decrypt codes for encAlgorithm. Names that share a value are interchangeable: 3 for PKCS_RSA
   * and RSA_PKCS11, 1 for RSA_RAW and RSA_X_509.
   */
  static final int DECRYPT_ALG_PKCS_RSA = 3;
  static final int DECRYPT_ALG_RSA_RAW = 1;
  static final int DECRYPT_ALG_RSA_PKCS1 = 2;
  static final int DECRYPT_ALG_RSA_PKCS11 = 3;
  static final int DECRYPT_ALG_RSA_X_509 = 1;

  /**
   * 
   * @return long
   */
  public long getSlotID();

  /**
   *
   * @throws AresTokenException
   */
  public void close() throws AresTokenException;

  /**
   *
   * @param pin byte[]
   * @throws AresTokenException
   */
  public void login(byte[] pin) throws AresTokenException;

  /**
   *
   * @throws AresTokenException
   */
  public void logout() throws AresTokenException;

  /**
   *
   * @param oldPIN byte[]
   * @param newPIN byte[]
   * @throws AresTokenException
   */
  public void updatePIN(byte[] oldPIN,
                        byte[] newPIN)
    throws AresTokenException;

  /**
   * The call returns an array of long values.
   */
  public long[] generateRSAKeyPair(byte[] pin, byte[] label, byte[] id, int keyLen)
      throws AresTokenException;

  /**
   *
   * @return TokenCertificate[]
   * @throws AresTokenException
   */
  public TokenCertificate[] getCertificates() throws AresTokenException;

  /**
   *
   * @param label byte[]
   * @param id byte[]
   * @return TokenCertificate[]
   * @throws AresTokenException
   */
  public TokenCertificate[] getCertificates(byte[] label,
                                            byte[] id) throws
    AresTokenException;

  /**
   *
   * @param label byte[]
   * @param id byte[]
   * @param cert AresCertificate
   * @return TokenCertificate
   * @throws AresTokenException
   * @throws CertificateException
   */
  public TokenCertificate importCertificate(byte[] label,
                                            byte[] id,
                                            AresCertificate cert) throws
    AresTokenException,
    CertificateException;

  /**
   *
   * @param handle long
   * @return AresCertificate
   * @throws AresTokenException
   * @throws AresPKIException
   */
  public AresCertificate exportCertificate(long handle) throws
    AresTokenException,
    AresPKIException;

  /**
   *
   * @param cert TokenCertificate
   * @return AresCertificate
   * @throws AresTokenException
   * @throws AresPKIException
   */
  public AresCertificate exportCertificate(TokenCertificate cert) throws
    AresTokenException,
    AresPKIException;

  /**
   *
   * @param label byte[]
   * @param id byte[]
   * @return PrivateKey[]
   * @throws AresTokenException
   */
  public PrivateKey[] getPrivateKeys(byte[] label,
                                     byte[] id) throws
    AresTokenException;

  /**
   *
   * @throws AresTokenException
   * @return PrivateKey[]
   */
  public PrivateKey[] getPrivateKeys() throws AresTokenException;

  /**
   * 
   * @param pin byte[]
   * @param cert TokenCertificate
   * @param encAlgorithm int
   * @param data byte[]
   * @throws AresTokenException
   * @return byte[]
   */
  public byte[] RSADecrypt(byte[] pin,
     TokenCertificate cert,
                           int encAlgorithm,
                           byte[] data) throws AresTokenException;

  /**
   *
   * @param pin byte[]
   * @param privateKey PrivateKey
   * @param encAlgorithm int
   * @param data byte[]
   * @throws AresTokenException
   * @return byte[]
   */
  public byte[] RSADecrypt(byte[] pin,
                           PrivateKey privateKey,
                           int encAlgorithm,
                           byte[] data) throws AresTokenException;

  /**
   *
   * @param privateKey PrivateKey
   * @param encAlgorithm int
   * @param data byte[]
   * @throws AresTokenException
   * @return byte[]
   */
  public byte[] RSADecrypt(PrivateKey privateKey,
                           int encAlgorithm,
                           byte[] data) throws AresTokenException;

  /**
   * 
   * @param cert TokenCertificate
   * @param encAlgorithm int
   * @param data byte[]
   * @return byte[]
   * @throws AresTokenException
   */
  public byte[] RSADecrypt(TokenCertificate cert,
                           int encAlgorithm,
                           byte[] data) throws AresTokenException;

  /**
   *
   * @param pin byte[]
   * @param cert TokenCertificate
   * @param signAlg int
   * @param data byte[]
   * @throws AresTokenException
   * @return byte[]
   */
  public byte[] RSASign(byte[] pin,
                        TokenCertificate cert,
                        int signAlg,
                        byte[] data) throws AresTokenException;

  /**
   *
   * @param pin byte[]
   * @param prvKey PrivateKey
   * @param signAlg int
   * @param data byte[]
   * @throws AresTokenException
   * @return byte[]
   */
  public byte[] RSASign(byte[] pin,
                        PrivateKey prvKey,
                        int signAlg,
                        byte[] data) throws AresTokenException;

  /**
   * Sign dat file.
   * @param pin byte[] Token password
   * @param cert TokenCertificate Token signature certificate
   * @param sigAlg int Signature algorithm
   * @param dataFile File Data file to be signed
   * @return byte[] Signature of data.
   * @throws AresTokenException AresTokenException
   * @throws IOException IOException
   */
  public byte[] RSASign(byte[] pin,
                        TokenCertificate cert,
                        int sigAlg,
                        File dataFile) throws AresTokenException, IOException;

  /**
   * Sign dat input stream.
   * @param pin byte[]
   * @param cert TokenCertificate
   * @param sigAlg int
   * @param in InputStream
   * @return byte[]
   * @throws AresTokenException AresTokenException
   * @throws IOException
   */
  public byte[] RSASign(byte[] pin,
                        TokenCertificate cert,
                        int sigAlg,
                        InputStream in) throws AresTokenException, IOException;

  /**
   * Sign dat file.
   * @param pin byte[] Token password
   * @param prvKey PrivateKey Private key to sign the data
   * @param sigAlg int Signature algorithm
   * @param dataFile File Data file to be signed
   * @return byte[] Signature of data.
   * @throws AresTokenException AresTokenException
   * @throws IOException IOException
   */
  public byte[] RSASign(byte[] pin,
                        PrivateKey prvKey,
                        int sigAlg,
                        File dataFile) throws AresTokenException, IOException;

  /**
   * Sign dat input stream.
   * @param pin byte[] Token password
   * @param prvKey PrivateKey Private key to sign the data
   * @param sigAlg int sigAlg
   * @param in InputStream
   * @return byte[] signature of data.
   * @throws AresTokenException AresTokenException
   * @throws IOException IOException
   */
  public byte[] RSASign(byte[] pin,
                        PrivateKey prvKey,
                        int sigAlg,
                        InputStream in) throws AresTokenException, IOException;

  /**
   *
   * @param cert TokenCertificate
   * @param signAlg int
   * @param data byte[]
   * @throws AresTokenException
   * @return byte[]
   */
  public byte[] RSASign(TokenCertificate cert,
                        int signAlg,
                        byte[] data) throws AresTokenException;

  /**
   *
   * @param prvKey PrivateKey
   * @param signAlg int
   * @param data byte[]
   * @throws AresTokenException
   * @return byte[]
   */
  public byte[] RSASign(PrivateKey prvKey,
                        int signAlg,
                        byte[] data) throws AresTokenException;

  /**
   * Sign dat file.
   * @param cert TokenCertificate Token signature certificate
   * @param sigAlg int Signature algorithm
   * @param dataFile File Data file to be signed
   * @throws AresTokenException AresTokenException
   * @throws IOException IOException
   * @return byte[] Signature of data.
   */
  public byte[] RSASign(TokenCertificate cert,
                        int sigAlg,
                        File dataFile) throws AresTokenException, IOException;

  /**
   * Sign dat input stream.
   * @param cert TokenCertificate
   * @param sigAlg int
   * @param in InputStream
   * @throws AresTokenException AresTokenException
   * @throws IOException
   * @return byte[]
   */
  public byte[] RSASign(TokenCertificate cert, int sigAlg, InputStream in) throws
    AresTokenException, IOException;

  /**
   * Sign dat file.
   * @param prvKey PrivateKey Private key to sign the data
   * @param sigAlg int Signature algorithm
   * @param dataFile File Data file to be signed
   * @throws AresTokenException AresTokenException
   * @throws IOException IOException
   * @return byte[] Signature of data.
   */
  public byte[] RSASign(PrivateKey prvKey,
                        int sigAlg,
                        File dataFile) throws AresTokenException, IOException;

  /**
   * Sign dat input stream.
   * @param prvKey PrivateKey Private key to sign the data
   * @param sigAlg int sigAlg
   * @param in InputStream
   * @throws AresTokenException AresTokenException
   * @throws IOException IOException
   * @return byte[] signature of data.
   */
  public byte[] RSASign(PrivateKey prvKey, int sigAlg, InputStream in) throws
    AresTokenException, IOException;

  /**
   * 
   * @param label byte[]
   * @param id byte[]
   * @return TokenObject[]
   * @throws AresTokenException
   */
  public TokenObject[] getTokenObjects(byte[] label,
                                       byte[] id) throws
    AresTokenException;

  /**
   *
   * @param obj TokenObject
   * @throws AresTokenException
   */
  public void addTokenObject(TokenObject obj) throws AresTokenException;

  /**
   *
   * @param obj TokenObject
   * @throws AresTokenException
   */
  public void removeTokenObject(TokenObject obj) throws AresTokenException;

  /**
   * 
   * @return TokenInfo
   */
  public TokenInfo getTokenInfo() throws AresTokenException;
}
