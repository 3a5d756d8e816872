/*
 * A browser applet whose public methods page script can call to reach smart-card, certificate,
 * CRL, OCSP and timestamp functions in HCAAPI. Most methods decode Base64 or hex text into bytes,
 * clear setErrCode, pass the bytes to the matching HCAAPI call, and Base64-encode any byte result,
 * returning null when HCAAPI returns null. GetErrorCode then reports HCAAPI's code, except after
 * the two file helpers, which record their own result in errorCode. Those helpers only post a
 * request through volatile flags and wait; the checkJavaScriptEvent thread started in init does
 * the file work. Card data is split by byte width using the static size tables, with card version
 * and type cached in m_cardVer and m_cardType.
 */
package com.lanmenex.hca.hcaapi;

import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

public class HCAAPIApplet extends Applet {
	private static final long serialVersionUID = -7797623986655828062L;
	/**
	 * Created in init, so every delegating method requires init to have run first.
	 */
	private HCAAPI hca = null;

	/**
	 * Byte widths of the fields in the GetHCACardInfo record: offsets 0, 1, 8, 22 and 23, for 24
	 * bytes in all.
	 */
	public static int SIZE_CARD_INFO[] = { 1, 7, 14, 1, 1 };
	/**
	 * Field widths of the type-1 basic-data record; the row is card version minus 1. Version 1
	 * gives offsets 0, 12, 42, 43, 50, 61 (62 bytes); version 2 gives 0, 40, 140, 141, 148, 158
	 * (159 bytes).
	 */
	public static int SIZE_HPC[][] = { { 12, 30, 1, 7, 11, 1 }, { 40, 100, 1, 7, 10, 1 } };
	/**
	 * Field widths of the type-0 basic-data record, indexed the same way. Version 1 totals 249
	 * bytes and version 2 totals 289, because only the second field differs (60 against 100).
	 */
	public static int SIZE_HOP[][] = { { 10, 60, 2, 2, 2, 89, 24, 60 }, { 10, 100, 2, 2, 2, 89, 24, 60 } };
	/**
	 * -1 means not yet known; GetCardHCACardVersion and GetHCACardType fill these, and
	 * GetHCABasicData reads them. The cache is shared by all slots, not kept per slotId.
	 */
	int m_cardVer = -1;
	int m_cardType = -1;

	/**
	 * True only after a file helper ran; every other public call resets it, so GetErrorCode falls
	 * back to HCAAPI's code.
	 */
	boolean setErrCode = false;

	int errorCode = 0;

	/**
	 * Volatile so the request flags set by the script thread and cleared by the worker thread are
	 * seen across threads; the path and content fields travel with them.
	 */
	private volatile boolean readfile = false;
	private String readfilename;
	private String readfilecontent;

	private volatile boolean writefile = false;
	private String writefilename;
	private byte[] writefilecontent;

	/**
	 * Polling worker that carries out file read and write requests. It is started once per init
	 * and stopped in destroy.
	 */
	private checkJavaScriptEvent evt = null;

	public void init() {
		super.init();
		hca = new HCAAPI();

		// The null check keeps a repeated init from starting a second worker while the first is
		// still set.
		if (evt == null) {
			evt = new checkJavaScriptEvent(this);
			evt.start();
		}
	}

	public void destroy() {
		super.destroy();
		if(evt != null){
			evt.stop();
		}
		
		// Dropping the reference lets a later init start a new worker.
		evt = null;
	}

	/**
	 * After Util_ReadFileToBase64 or Util_WriteFileFromBase64 this returns their own code, 0 on
	 * success and -1 on failure or time-out; otherwise it returns the code of the last HCAAPI
	 * call.
	 */
	public int GetErrorCode() {
		if (setErrCode)
			return errorCode;

		return hca.getErrorCode();
	}

	public static String GetNativeVersion() {
		return HCAAPI.GetNativeVersion();
	}

	public int InitModule(String modulePath, String moduleName) {
		setErrCode = false;

		return hca.InitModule(modulePath, moduleName);
	}

	public int CloseModule(int moduleHandle) {
		setErrCode = false;

		return hca.CloseModule(moduleHandle);
	}

	public int InitSession(int slotId, int flags, String pin) {
		setErrCode = false;

		return hca.InitSession(slotId, flags, pin);
	}
	
	public int InitSOSession(int slotId, int flags, String soPin) {
		setErrCode = false;

		return hca.InitSOSession(slotId, flags, soPin);
	}

	public int CloseSession(int slotId, int sessionHandle) {
		setErrCode = false;

		return hca.CloseSession(slotId, sessionHandle);
	}
	
	public int UnblockUserPIN(int slotId, int sessionHandle, String soPin) {
		setErrCode = false;

		return hca.UnblockUserPIN(slotId, sessionHandle, soPin);
	}

	public int GetCardHCACardVersion(int slotId) {
		setErrCode = false;

		// The version is cached only when HCAAPI reports error code 0, so a failed read never
		// overwrites a known version.
		int ver = hca.GetCardHCACardVersion(slotId);
		if (hca.getErrorCode() == 0) {
			m_cardVer = ver;
		}
		return ver;
	}

	public int GetKeyObjectHandle(int slotId, int sessionHandle, int keyType, String pkcs11_id, String VALUE) {
		setErrCode = false;

		byte[] RealAttributeValue = null;
		// types 0 and 1 take a single numeric byte, type 2 takes Base64 data
		if (keyType == 0 || keyType == 1) {
			// The decimal text is truncated to one byte, so "300" becomes 44. A non-number throws
			// NumberFormatException, and any keyType other than 0, 1 or 2 passes null.
			RealAttributeValue = new byte[1];
			RealAttributeValue[0] = (byte) Integer.parseInt(VALUE);
		} else if (keyType == 2) {
			RealAttributeValue = Base64Utils.decode(VALUE);
		}

		return hca.GetKeyObjectHandle(slotId, sessionHandle, keyType, pkcs11_id, RealAttributeValue);
	}

	public int DeleteKeyObject(int slotId, int sessionHandle, int keyHandle) {
		setErrCode = false;

		return hca.DeleteKeyObject(slotId, sessionHandle, keyHandle);
	}

	public String GetCertificateFromGPKICard(int slotId, int sessionHandle, int certType, String pkcs11_id) {
		setErrCode = false;

		byte[] Result = hca.GetCertificateFromGPKICard(slotId, sessionHandle, certType, pkcs11_id);
		if (Result == null)
			return null;
		else
			return Base64Utils.encode(Result);
	}

	public String HashFunction(int slotId, int sessionHandle, int hashAlg, String inputData) {
		setErrCode = false;

		byte[] DataToBeHash = Base64Utils.decode(inputData);
		byte[] hashvalue = hca.HashFunction(slotId, sessionHandle, hashAlg, DataToBeHash);
		if (hashvalue == null)
			return null;
		else
			return Base64Utils.encode(hashvalue);
	}

	public String MakeSignature(int slotId, int sessionHandle, int keyHdl, String input, int sgnAlg) {
		setErrCode = false;

		byte[] DataToBeSgn = Base64Utils.decode(input);
		byte[] sgnvalue = hca.MakeSignature(slotId, sessionHandle, keyHdl, DataToBeSgn, sgnAlg);
		if (sgnvalue == null)
			return null;
		else
			return Base64Utils.encode(sgnvalue);
	}

	public String MakeSignatureEx(int slotId, int sessionHandle, int keyHdl, String input, int sgnAlg) {
		setErrCode = false;

		byte[] DataToBeSgn = Base64Utils.decode(input);
		byte[] sgnvalue = hca.MakeSignatureEx(slotId, sessionHandle, keyHdl, DataToBeSgn, sgnAlg);
		if (sgnvalue == null)
			return null;
		else
			return Base64Utils.encode(sgnvalue);
	}

	public int VerifySignature(int slotId, int sessionHandle, int PbkeyHdl, String VerifyData, int Algorithm, String Sig) {
		setErrCode = false;
		byte[] DataToBeSign = Base64Utils.decode(VerifyData);
		byte[] Signature = Base64Utils.decode(Sig);
		return hca.VerifySignature(slotId, sessionHandle, PbkeyHdl, DataToBeSign, Algorithm, Signature);
	}

	public int VerifySignatureByCert(String VerifyData, int Algorithm, String VerifySig, String Cert) {
		setErrCode = false;

		byte[] DataToBeSign = Base64Utils.decode(VerifyData);
		byte[] Signature = Base64Utils.decode(VerifySig);
		byte[] X509Cert = Base64Utils.decode(Cert);
		return hca.VerifySignatureByCert(DataToBeSign, Algorithm, Signature, X509Cert);
	}

	public String PublicKeyEncryption(int slotId, int sessionHandle, int PbkeyHdl, String PlainText, int PbkeyEncTypeID) {
		setErrCode = false;

		byte[] EncData = Base64Utils.decode(PlainText);
		byte[] EncValue = hca.PublicKeyEncryption(slotId, sessionHandle, PbkeyHdl, EncData, PbkeyEncTypeID);
		if (EncValue == null)
			return null;
		else
			return Base64Utils.encode(EncValue);
	}

	public String PublicKeyEncryptionByCert(String PlainBytes, int PbkeyEncTypeID, String X509Cert) {
		setErrCode = false;

		byte[] DataToBeEnc = Base64Utils.decode(PlainBytes);
		byte[] RawX509Cert = Base64Utils.decode(X509Cert);
		byte[] RawEnc = hca.PublicKeyEncryptionByCert(DataToBeEnc, PbkeyEncTypeID, RawX509Cert);
		if (RawEnc == null)
			return null;
		else
			return Base64Utils.encode(RawEnc);

	}

	public String PrivateKeyDecryption(int slotId, int sessionHandle, int hPrikey, String InputDecData, int PrikeyDecAlg) {
		setErrCode = false;

		byte[] InputData = Base64Utils.decode(InputDecData);
		byte[] InputDecValue = hca.PrivateKeyDecryption(slotId, sessionHandle, hPrikey, InputData, PrikeyDecAlg);
		if (InputDecValue == null)
			return null;
		else
			return Base64Utils.encode(InputDecValue);
	}

	public String GenerateSessionKey(int sessionHandle) {
		setErrCode = false;

		byte[] aeskey = hca.GenerateSessionKey(sessionHandle);
		if (aeskey == null)
			return null;
		else
			return Base64Utils.encode(aeskey);
	}
	
	public String SymEncryptionAlg(int slotId, int sessionHandle, int keyHandle, String srctxt, String hexIV, int Alg) {
		setErrCode = false;

		byte[] DataToBeEnc = Base64Utils.decode(srctxt);
		// The IV arrives as hex text, unlike the data, which arrives as Base64.
		byte[] iv = HexUtils.decodeHexString(hexIV);
		byte[] EncryptedValue = hca.SymEncryptionAlg(slotId, sessionHandle, keyHandle, DataToBeEnc, iv, Alg);
		if (EncryptedValue == null)
			return null;
		else
			return Base64Utils.encode(EncryptedValue);
	}
	
	public String SymDecryptionAlg(int slotId, int sessionHandle, int keyHandle, String DecValue, String hexIV, int Alg) {
		setErrCode = false;

		byte[] DataToBeDec = Base64Utils.decode(DecValue);
		byte[] iv = HexUtils.decodeHexString(hexIV);
		byte[] DecryptedValue = hca.SymDecryptionAlg(slotId, sessionHandle, keyHandle, DataToBeDec, iv, Alg);
		if (DecryptedValue == null)
			return null;
		else
			return Base64Utils.encode(DecryptedValue);
	}
	
	public int VerifyCertSignature(String cert, String rootCert) {
		setErrCode = false;

		byte[] cert1 = Base64Utils.decode(cert);
		byte[] cert2 = Base64Utils.decode(rootCert);

		return hca.VerifyCertSignature(cert1, cert2);
	}

	public String GetSerialNumber(String cert0) {
		setErrCode = false;

		byte[] cert = Base64Utils.decode(cert0);
		byte[] serial = hca.GetSerialNumber(cert);
		// The serial comes back as upper-case hex, for example bytes 0x0a 0xff give "0AFF".
		if (serial == null)
			return null;
		else
			return HexUtils.encodeHexString(serial).toUpperCase();
	}

	public String GetCertIssuerDN(String cert) {
		setErrCode = false;

		byte[] cert_arr = Base64Utils.decode(cert);
		byte[] name = hca.GetCertIssuerDN(cert_arr);
		String sb = null;
		try {
			// The name bytes are read as UTF-8; the fallback uses the platform default charset.
			sb = new String(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			sb = new String(name);
		}
		return sb;
	}

	public String GetCertSubjectDN(String cert) {
		setErrCode = false;

		byte[] cert_arr = Base64Utils.decode(cert);
		byte[] name = hca.GetCertSubjectDN(cert_arr);
		String sb = null;
		try {
			sb = new String(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			sb = new String(name);
		}
		return sb;
	}

	public String GetLDAPTypeCertIssuerDN(String cert) {
		setErrCode = false;

		byte[] cert_arr = Base64Utils.decode(cert);
		byte[] name = hca.GetLDAPTypeCertIssuerDN(cert_arr);
		// The LDAP-form names are read with the platform default charset, not UTF-8.
		return new String(name);
	}

	public String GetLDAPTypeCertSubjectDN(String cert) {
		setErrCode = false;

		byte[] cert_arr = Base64Utils.decode(cert);
		byte[] name = hca.GetLDAPTypeCertSubjectDN(cert_arr);
		return new String(name);
	}

	public String GetRDNFromDN(String dn, String attribute, int occurrence, String charset) throws UnsupportedEncodingException {
		setErrCode = false;

		return hca.GetRDNFromDN(dn, attribute, occurrence, charset);
	}

	public String GetCertNotBefore(String cert) {
		setErrCode = false;

		byte[] cert_arr = Base64Utils.decode(cert);
		return hca.GetCertNotBefore(cert_arr);
	}

	public String GetCertNotAfter(String cert) {
		setErrCode = false;

		byte[] cert_arr = Base64Utils.decode(cert);
		return hca.GetCertNotAfter(cert_arr);
	}

	public String GetCertExtension(String cert) {
		setErrCode = false;

		byte[] cert_arr = Base64Utils.decode(cert);
		byte[] array_Ext = hca.GetCertExtension(cert_arr);
		if (array_Ext == null)
			return null;
		else
			return Base64Utils.encode(array_Ext);
	}

	public String GetCertPublicKey(String cert) {
		setErrCode = false;

		byte[] cert_arr = Base64Utils.decode(cert);
		byte[] array_pub = hca.GetCertPublicKey(cert_arr);
		if (array_pub == null)
			return null;
		else
			return Base64Utils.encode(array_pub);
	}

	public String GetCertKeyUsage(String cert) {
		setErrCode = false;

		byte[] cert_arr = Base64Utils.decode(cert);
		byte[] array_KeyUsage = hca.GetCertKeyUsage(cert_arr);
		if (array_KeyUsage == null)
			return null;
		else
			return Base64Utils.encode(array_KeyUsage);
	}

	public String GetExtension(String cert, String oid) {
		setErrCode = false;

		byte[] cert_arr = Base64Utils.decode(cert);
		byte[] array_ext = hca.GetExtension(cert_arr, oid);
		if (array_ext == null)
			return null;
		else
			return Base64Utils.encode(array_ext);
	}

	public String GetSubjectDirectoryAttributes(String cert, String oid) {
		setErrCode = false;

		byte[] cert_arr = Base64Utils.decode(cert);
		byte[] value = hca.GetSubjectDirectoryAttributes(cert_arr, oid);
		if (value == null)
			return null;
		else
			return Base64Utils.encode(value);
	}

	public String ExtractOIDFromDerCode(String base64DerCode) {
		setErrCode = false;

		byte[] input = Base64Utils.decode(base64DerCode);
		return hca.ExtractOIDFromDerCode(input);
	}

	public int VerifyCRLSignature(String base64bCRLAttrs, String capublickey) {
		setErrCode = false;

		byte[] CRLAttribute = Base64Utils.decode(base64bCRLAttrs);
		byte[] PublicKey = Base64Utils.decode(capublickey);
		return hca.VerifyCRLSignature(CRLAttribute, PublicKey);
	}

	public int SearchCRL_GetCertStatus(String crl, String hexCertSerial) {
		setErrCode = false;

		// A null CRL is sent as an empty byte array rather than decoded.
		byte[] input = (crl == null) ? (new byte[0]) : Base64Utils.decode(crl);
		byte[] CertSerial = HexUtils.decodeHexString(hexCertSerial);
		return hca.SearchCRL_GetCertStatus(input, CertSerial);
	}

	public int SearchCRL_GetRevokedReason(String crl, String hexCertSerial) {
		setErrCode = false;

		byte[] input = (crl == null) ? (new byte[0]) : Base64Utils.decode(crl);
		byte[] CertSerial = HexUtils.decodeHexString(hexCertSerial);
		return hca.SearchCRL_GetRevokedReason(input, CertSerial);
	}

	public String SearchCRL_GetRevokedDate(String crl, String hexCertSerial) {
		setErrCode = false;

		byte[] input = (crl == null) ? (new byte[0]) : Base64Utils.decode(crl);
		byte[] CertSerial = HexUtils.decodeHexString(hexCertSerial);
		return hca.SearchCRL_GetRevokedDate(input, CertSerial);
	}

	public String GetCRLInfo_GetIssuerDN(String dercrl) {
		setErrCode = false;

		byte[] derCRL = Base64Utils.decode(dercrl);
		String sb = null;
		try {
			// If UTF-8 were unsupported, the fallback queries HCAAPI a second time and decodes
			// with the default charset.
			sb = new String(hca.GetCRLInfo_GetIssuerDN(derCRL), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			sb = new String(hca.GetCRLInfo_GetIssuerDN(derCRL));
		}
		return sb;
	}

	public String GetCRLInfo_GetThisUpdate(String dercrl) {
		setErrCode = false;

		byte[] derCRL = Base64Utils.decode(dercrl);
		return hca.GetCRLInfo_GetThisUpdate(derCRL);
	}

	public String GetCRLInfo_GetNextUpdate(String derCRL) {
		setErrCode = false;

		byte[] inputdata = Base64Utils.decode(derCRL);
		return hca.GetCRLInfo_GetNextUpdate(inputdata);
	}

	public String BuildTobesignedOCSPRequest(String serialNumbers, String nonce, String signCert0) {
		setErrCode = false;

		byte [] signCert = Base64Utils.decode(signCert0);
		// Serials are comma-separated hex. StringTokenizer skips empty tokens, so "A1,,B2" yields
		// two entries and the array size from countTokens matches.
		StringTokenizer st = new StringTokenizer(serialNumbers, ",");
		int i = 0;
		byte[][] tobeQueried = new byte[st.countTokens()][];
		while(st.hasMoreTokens()){
			String temp = st.nextToken();
			// One leading "00" pair is dropped: "00A1B2" becomes bytes A1 B2, while "0C" is kept
			// as a single byte 0C.
			if(temp.startsWith("00")){
				temp = temp.substring(2);
			}
			tobeQueried[i++] = HexUtils.decodeHexString(temp);
		}
		byte [] extension = null;
		// With no nonce, an empty extension array is sent.
		if(nonce == null){
			extension = new byte[0];	
		}else{
			extension = HexUtils.decodeHexString(nonce);
		}

		byte[] tobesignedOcspRequest = hca.BuildTobesignedOCSPRequest(tobeQueried, extension, signCert);
		if (tobesignedOcspRequest == null)
			return null;
		else
			return Base64Utils.encode(tobesignedOcspRequest);
	}

	public String TSQuery(String url, String username, String tsquery) {
		setErrCode = false;

		byte[] tsqr = Base64Utils.decode(tsquery);
		byte[] tsp = hca.TSQuery(url, username, tsqr);
		if (tsp == null)
			return null;
		else
			return Base64Utils.encode(tsp);
	}

	public int TSVerify(String tsr, String tt) {
		setErrCode = false;

		byte[] tsresp = Base64Utils.decode(tsr);
		byte[] timebyte = Base64Utils.decode(tt);
		return hca.TSVerify(tsresp, timebyte);
	}

	public String GetTSInfo(String tsResponse, int flag) {
		setErrCode = false;

		byte[] response = Base64Utils.decode(tsResponse);
		byte[] Info = hca.GetTSInfo(response, flag);
		// Flags 3 and 5 return the bytes as text in the default charset; every other flag returns
		// Base64.
		if (flag == 3 || flag == 5) {
			return new String(Info);
		} else {
			if (Info == null)
				return null;
			else
				return Base64Utils.encode(Info);
		}
	}

	public String[] GetCertFromLDAP(String host, String port, String baseDN, String certItem, String filter, String protocol) {
		setErrCode = false;

		Object[] obj = hca.GetCertFromLDAP(host, port, baseDN, certItem, filter, protocol);
		String[] cert = new String[obj.length];

		for (int i = 0; i < obj.length; ++i) {
			// Each element HCAAPI returns is treated as raw certificate bytes and encoded one by
			// one.
			cert[i] = Base64Utils.encode((byte[])obj[i]);
		}
		return cert;
	}

	public int GetHCACardType(int slotId) {
		setErrCode = false;

		// As with the version, the type is cached only on a zero error code.
		int type = hca.GetHCACardType(slotId);
		if (hca.getErrorCode() == 0) {
			m_cardType = type;
		}
		return type;
	}

	public String[] GetHCABasicData(int slotId) throws UnsupportedEncodingException {

		setErrCode = false;

		String[] result = null;
		int pointer = 0;

		// Version and type are read only when not cached. Here they are stored without checking
		// the error code.
		if(m_cardVer == -1){
			m_cardVer =  hca.GetCardHCACardVersion(slotId);
		}

		if(m_cardType == -1){
			m_cardType =  hca.GetHCACardType(slotId);
		}

		// Fields are cut from this buffer at fixed offsets. The pointer always advances by the
		// full field width, even when the text inside stops earlier at a zero byte.
		byte[] bytes = hca.GetHCABasicData(slotId);

		if(m_cardType == 0){
			// The row index needs m_cardVer to be 1 or 2; any other value goes outside the size
			// tables.
			int types = m_cardVer - 1;
			result = new String[SIZE_HOP[0].length];
			// The first field is taken at its full width, with no trimming at a zero byte, so any
			// padding stays in the string.
			result[0] = new String(bytes, pointer, SIZE_HOP[types][0], "MS950");
			pointer += SIZE_HOP[types][0];
			// strlen finds the zero terminator, and min keeps the text inside the field. For
			// example, bytes "AB" then 0 in a 60-byte field give "AB", while a field with no zero
			// gives all 60 bytes.
			result[1] = new String(bytes, pointer, Math.min(strlen(bytes, pointer), SIZE_HOP[types][1]), "MS950");
			pointer += SIZE_HOP[types][1];
			result[2] = new String(bytes, pointer, Math.min(strlen(bytes, pointer), SIZE_HOP[types][2]), "MS950");
			pointer += SIZE_HOP[types][2];
			result[3] = new String(bytes, pointer, Math.min(strlen(bytes, pointer), SIZE_HOP[types][3]), "MS950");
			pointer += SIZE_HOP[types][3];
			result[4] = new String(bytes, pointer, Math.min(strlen(bytes, pointer), SIZE_HOP[types][4]), "MS950");
			pointer += SIZE_HOP[types][4];
			result[5] = new String(bytes, pointer, Math.min(strlen(bytes, pointer), SIZE_HOP[types][5]), "MS950");
			pointer += SIZE_HOP[types][5];
			result[6] = new String(bytes, pointer, Math.min(strlen(bytes, pointer), SIZE_HOP[types][6]), "MS950");
			pointer += SIZE_HOP[types][6];
			result[7] = new String(bytes, pointer, Math.min(strlen(bytes, pointer), SIZE_HOP[types][7]), "MS950");
			pointer += SIZE_HOP[types][7];
		}
		else if (m_cardType == 1){
			int types = m_cardVer - 1;
			result = new String[SIZE_HPC[0].length];
			result[0] = new String(bytes, pointer, Math.min(strlen(bytes, pointer), SIZE_HPC[types][0]), "MS950");
			pointer += SIZE_HPC[types][0];
			result[1] = new String(bytes, pointer, Math.min(strlen(bytes, pointer), SIZE_HPC[types][1]), "MS950");
			pointer += SIZE_HPC[types][1];
			// The one-byte and seven-byte fields here are taken whole, without zero trimming.
			result[2] = new String(bytes, pointer, SIZE_HPC[types][2], "MS950");
			pointer += SIZE_HPC[types][2];
			result[3] = new String(bytes, pointer, SIZE_HPC[types][3], "MS950");
			pointer += SIZE_HPC[types][3];
			result[4] = new String(bytes, pointer, Math.min(strlen(bytes, pointer), SIZE_HPC[types][4]), "MS950");
			pointer += SIZE_HPC[types][4];
			result[5] = new String(bytes, pointer, SIZE_HPC[types][5], "MS950");
		}
		
		return result;
	}

	public String GetHCACardSN(int slotId) {
		setErrCode = false;

		return hca.GetHCACardSN(slotId);
	}

	public String[] GetHCACardInfo(int slotId) {
		setErrCode = false;

		byte[] bytes = hca.GetHCACardInfo(slotId);

		String[] result = null;
		int pointer = 0;
		// With setErrCode just cleared, this checks HCAAPI's code, so the record is parsed only
		// after a successful read; otherwise null is returned.
		if (GetErrorCode() == 0){
			result = new String[SIZE_CARD_INFO.length];
			// Integer.toString of a Java byte is signed, so 0xFF becomes "-1".
			result[0] = Integer.toString(bytes[pointer]);
			pointer += SIZE_CARD_INFO[0];
			// The two text fields are decoded with the platform default charset.
			result[1] = new String(bytes, pointer, SIZE_CARD_INFO[1]);
			pointer += SIZE_CARD_INFO[1];
			result[2] = new String(bytes, pointer, SIZE_CARD_INFO[2]);
			pointer += SIZE_CARD_INFO[2];
			result[3] = Integer.toString(bytes[pointer]);
			pointer += SIZE_CARD_INFO[3];
			result[4] = Integer.toString(bytes[pointer]);
		}
		return result;
	}

	public int GetHCAKeyLength(int slotId) {
		setErrCode = false;

		return hca.GetHCAKeyLength(slotId);
	}

	public int QueryOCSfromSignedOCSPRequest(
			String iValidSerialNumbers,
			String tobesignedRequest, 
			String signatureValue, 
			String signCert, 
			String caCert,
			String certchain,
			String url, 
			String user, 
			int hashAlg)
	{
		setErrCode = false;

		byte [] request = Base64Utils.decode(tobesignedRequest);
		byte [] signature = Base64Utils.decode(signatureValue);
		byte [] cert = Base64Utils.decode(signCert);
		byte [] ca = Base64Utils.decode(caCert);
		byte [] chain = Base64Utils.decode(certchain);
		// Serials are parsed the same way as in BuildTobesignedOCSPRequest: comma-separated hex
		// with one leading "00" removed.
		StringTokenizer st = new StringTokenizer(iValidSerialNumbers, ",");
		int i = 0;
		byte[][] pack = new byte[st.countTokens()][];
		while(st.hasMoreTokens()){
			String temp = st.nextToken();
			if(temp.startsWith("00")){
				temp = temp.substring(2);
			}
			pack[i++] = HexUtils.decodeHexString(temp);
		}
		return hca.QueryOCSfromSignedOCSPRequest(pack, request , signature, cert, ca, chain, url, user, hashAlg);
	}
	
	public int OCSPGetResponseStatus(int ocspResult) {
		setErrCode = false;

		return hca.OCSPGetResponseStatus(ocspResult);
	}

	public int OCSPGetCertStatus(int ocspResult) {
		setErrCode = false;

		return hca.OCSPGetCertStatus(ocspResult);
	}

	public int OCSPGetRevokeReason(int ocspResult) {
		setErrCode = false;

		return hca.OCSPGetRevokeReason(ocspResult);
	}

	
	/**
	 * Stores the path and decoded bytes, raises writefile, and waits for the worker. errorCode
	 * starts at -1, so a time-out reports failure.
	 */
	public int Util_WriteFileFromBase64(String fullpath, String base64data) throws Exception {
		setErrCode = true;
		
		int i = 0;
		writefilename = fullpath;
		writefilecontent = Base64Utils.decode(base64data);
		errorCode = -1;

		writefile = true;
		// The loop sleeps at most six times at 500 ms, about 3 seconds, and ends early once the
		// worker clears writefile.
		while(i++ < 6 && writefile == true){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
		return errorCode;
	}
	
	/**
	 * Runs on the worker thread. It writes writefilecontent to the checked path and leaves
	 * errorCode at -1 on any early return.
	 */
	private void WriteFile() {
		errorCode = -1;
		
		// Returns early only when both path and content are null.
		if(writefilename == null && writefilecontent == null){
			return;
		}
		
		OutputStream os = null;
		ByteArrayInputStream in = null;
		try {
			// fileInFolder throws IOException for a path outside the permitted folder, which lands
			// in the catch below and leaves the -1 code.
			os = new FileOutputStream(fileInFolder(writefilename));
			in = new ByteArrayInputStream(writefilecontent);
			copy(in, os);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			if(os != null){
				try {
					os.close();
				} catch (IOException e) {}
			}
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {}
			}
		}
		
		// The request is cleared and success recorded only after the streams are closed.
		writefile = false;
		writefilecontent = null;
		writefilename = null;
		errorCode = 0;
		return;
	}
	
	/**
	 * Works like Util_WriteFileFromBase64. It returns the file as Base64, or null if the worker
	 * failed or did not finish within about 3 seconds.
	 */
	public String Util_ReadFileToBase64(String fullpath) throws Exception {
		setErrCode = true;
		
		int i = 0;
		readfilename = fullpath;
		// Content is cleared first so a stale result from an earlier read cannot be returned.
		readfilecontent = null;
		errorCode = -1;

		readfile = true;
		while(i++ < 6 && readfile == true){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
		return readfilecontent;
	}
	
	/**
	 * Runs on the worker thread and reads the whole file into memory before encoding it as Base64.
	 */
	private void ReadFile() {
		errorCode = -1;
		readfilecontent = null;
		
		if(readfilename == null){
			return;
		}
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		InputStream is = null;
		try {
			is = new FileInputStream(fileInFolder(readfilename));
			copy(is, os);
			readfilecontent = Base64Utils.encode(os.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {}
			}
		}
		// Content and code are set before the volatile flag is cleared, so a caller that sees
		// readfile false also sees the result.
		errorCode = 0;
		readfile = false;
		readfilename = null;
		return;
	}

	/**
	 * The file at fullpath, when it lies inside the folder that a page's files are kept in: the
	 * system property hcaapi.filefolder, else the temporary folder.
	 */
	private static File fileInFolder(String fullpath) throws IOException {
		// The permitted folder is the hcaapi.filefolder property, or the JVM temp directory when
		// that property is absent. Canonical paths resolve "." and ".." segments before the
		// comparison.
		String folder = new File(System.getProperty("hcaapi.filefolder", System.getProperty("java.io.tmpdir"))).getCanonicalPath();
		File file = new File(fullpath).getCanonicalFile();
		// Adding the separator stops a sibling such as /tmpx/a from matching folder /tmp. It also
		// rejects the folder path itself.
		if (!file.getPath().startsWith(folder + File.separator)) {
			throw new IOException(fullpath + " is outside " + folder);
		}
		return file;
	}

	/**
	 * A background loop that checks the request flags every 500 ms and runs the pending read, then
	 * the pending write, on its own thread.
	 */
	private class checkJavaScriptEvent extends Thread {

		private HCAAPIApplet applet;

		public checkJavaScriptEvent(HCAAPIApplet applet) {
			this.applet = applet;
		}

		public void run() {

			while (true) {
				
				// Exceptions are caught so that one failed request does not end the loop.
				if(applet.readfile){
					try {
						applet.ReadFile();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					
					// The flag is cleared whether or not ReadFile succeeded, so the waiting caller
					// stops waiting.
					applet.readfile = false;
				}
				
				if(applet.writefile){
					try {
						applet.WriteFile();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					
					applet.writefile = false;
				}
				
				try {
					Thread.sleep(500);
				} catch (Exception ex) {
				}
			}
		}
	}
	
	private static final int BUFFER_SIZE = 4096;
	/**
	 * Copies until end of stream and returns the byte count, which is the sum of every read size.
	 * For example, 10000 bytes give 10000. Neither stream is closed; callers close the ones they
	 * passed in.
	 */
	public static int copy(InputStream input, OutputStream output) throws IOException
	{
		input = new BufferedInputStream(input);
		output = new BufferedOutputStream(output);
	    byte[] buffer = new byte[BUFFER_SIZE];
	    int count = 0;
	    int n = 0;
	    while (-1 != (n = input.read(buffer))) {
	        output.write(buffer, 0, n);
	        count += n;
	    }
	    // The buffered wrapper is flushed here because callers close only the underlying stream,
	    // which would otherwise lose the bytes still held in the buffer.
	    output.flush();
	    return count;
	}
	
	/**
	 * Counts the bytes from offset up to the first zero. For example, "AB" then 0 at the offset
	 * gives 2, and with no zero it gives all remaining bytes.
	 */
	private static int strlen(byte[] buf, int offset){
		for(int i = 0;i < (buf.length - offset);i++){
			if(buf[offset + i] == 0)
				return i;
		}
		return buf.length - offset;
	}
}
