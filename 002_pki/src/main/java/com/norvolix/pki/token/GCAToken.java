package com.norvolix.pki.token;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Adds operations bound to the card's fixed signing and decryption certificates, so callers pass
 * no certificate or algorithm. Overloads with a pin receive it explicitly.
 */
public interface GCAToken extends AresToken
{
  /**
   *
   * @param pin byte[]
   * @param data byte[]
   * @throws AresTokenException
   * @return byte[]
   */
  public byte[] signByGCACertificate(byte[] pin,
                                     byte[] data) throws AresTokenException;

  /**
   *
   * @param pin byte[]
   * @param dataFile File
   * @throws AresTokenException
   * @throws IOException
   * @return byte[]
   */
  public byte[] signByGCACertificate(byte[] pin,
                                     File dataFile) throws AresTokenException,
      IOException;

  /**
   *
   * @param pin byte[]
   * @param ins InputStream
   * @throws AresTokenException
   * @throws IOException
   * @return byte[]
   */
  public byte[] signByGCACertificate(byte[] pin,
                                     InputStream ins) throws AresTokenException,
      IOException;

  /**
   *
   * @param data byte[]
   * @throws AresTokenException
   * @return byte[]
   */
  public byte[] signByGCACertificate(byte[] data) throws AresTokenException;

  /**
   *
   * @param dataFile File
   * @throws AresTokenException
   * @throws IOException
   * @return byte[]
   */
  public byte[] signByGCACertificate(File dataFile) throws AresTokenException,
      IOException;

  /**
   *
   * @param ins InputStream
   * @throws AresTokenException
   * @throws IOException
   * @return byte[]
   */
  public byte[] signByGCACertificate(InputStream ins) throws
      AresTokenException, IOException;

  /**
   * 
   * @param pin byte[]
   * @param data byte[]
   * @throws AresTokenException AresTokenException
   * @return byte[]
   */
  public byte[] decryptByGCACertificate(byte[] pin,
                                        byte[] data) throws AresTokenException;

  /**
   * 
   * @param data byte[]
   * @throws AresTokenException AresTokenException
   * @return byte[]
   */
  public byte[] decryptByGCACertificate(byte[] data) throws AresTokenException;

  /**
   * Return signature certificate.
   * @return TokenCertificate
   * @throws AresTokenException AresTokenException
   */
  public TokenCertificate getGCACertificateForSign() throws AresTokenException;

  /**
   * Return encryption certificate.
   * @return TokenCertificate
   * @throws AresTokenException AresTokenException
   */
  public TokenCertificate getGCACertificateForDecrypt() throws
      AresTokenException;

  /**
   * Return CA operator certificate.
   * @return TokenCertificate
   * @throws AresTokenException AresTokenException
   */
  public TokenCertificate getCACertificate() throws AresTokenException;

  /**
   * Return GCA Root CA Certificate.
   * @throws AresTokenException AresTokenException
   * @return TokenCertificate
   */
  public TokenCertificate getRootCACertificate() throws AresTokenException;

  /**
   * Return card ID
   * @return String
   * @throws AresTokenException AresTokenException
   */
  public String getCardID() throws AresTokenException;
}
