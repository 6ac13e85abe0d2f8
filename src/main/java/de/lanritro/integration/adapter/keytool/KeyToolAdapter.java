/*
 * Exposes key and certificate operations driven by XML request documents. Each do-method reads
 * child elements of the input root through getElementValue, fills in defaults, checks the required
 * values, and then either builds new key material or changes an existing keystore. Creation
 * generates an RSA key pair, self-signs an X.509 certificate and wraps both in a
 * password-protected PKCS#12 structure, returning everything base64-encoded inside a Result
 * element. Export, import and delete all load the store through loadKeyStore, from either a file
 * path or base64 data. The status object stored by init is updated by export, import and delete,
 * so init must run before any of them.
 */
package de.lanritro.integration.adapter.keytool;

import com.Ostermiller.util.Base64;

import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12PBEOutputEncryptorBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Holds no per-request state apart from the status handle, and every operation rebuilds its
 * keystore or key pair from the input document it is given.
 */
public class KeyToolAdapter implements Adapter
{
	/**
	 * Encoding and MIME type passed to X4DocumentFactory for every result document built below.
	 */
	public static final String ENCODING = "UTF-8";
	public static final String MIME_TYPE = "text/xml";

	/**
	 * Names of the child elements looked up directly under the request root, plus the wrapper tag
	 * that every successful result uses.
	 */
	public static final String RESULT_TAG = "Result";
	public static final String ELEM_ISSUER_CN = "issuerCN";
	public static final String ELEM_SUBJECT_CN = "subjectCN";
	public static final String ELEM_SUBJECT_ORG = "subjectOrg";
	public static final String ELEM_VALIDITY_DAYS = "validityDays";
	public static final String ELEM_KEY_SIZE = "keySize";
	public static final String ELEM_KEY_STORE_DATA = "keyStoreData";
	public static final String ELEM_KEY_STORE_FILE = "keyStoreFile";
	public static final String ELEM_KEY_STORE_FILE_MUST_EXIST = "keyStoreFileMustExist";
	public static final String ELEM_KEY_STORE_TYPE = "keyStoreType";
	public static final String ELEM_KEY_STORE_ALIAS = "keyStoreAlias";
	public static final String ELEM_KEY_STORE_PW = "keyStorePassword";
	public static final String ELEM_KEY_STORE_OUTPUTFILE = "keyStoreOutputFile";
	public static final String ELEM_KEY_STORE_OUTPUTPW = "keyStoreOutputPassword";
	public static final String ELEM_X509CERT = "X509Cert";

	/**
	 * Messages carried by the IllegalArgumentException thrown when a required element is absent or
	 * empty.
	 */
	public static final String ERROR_MISSING_ALIAS = "please provide <" + ELEM_KEY_STORE_ALIAS + "> element";
	public static final String ERROR_MISSING_PW = "please provide <" + ELEM_KEY_STORE_PW + "> element";
	public static final String ERROR_MISSING_KEYSTORE = "please provide one of <" + ELEM_KEY_STORE_FILE + "> or <"
	+ ELEM_KEY_STORE_DATA + "> elements";
	public static final String ERROR_MISSING_SUBJECT = "please provide <" + ELEM_SUBJECT_CN + "> element";
	public static final String ERROR_MISSING_X509CERT = "please provide <" + ELEM_X509CERT + "> element";

	/**
	 * Defaults are kept as strings because they stand in for missing element text, and the numeric
	 * ones go through Integer.parseInt just as supplied values do.
	 */
	public static final String DEFAULT_VAL_SUBJECT_ORG = "Lanritro";
	public static final String DEFAULT_VAL_VALIDITY_DAYS = "365";
	public static final String DEFAULT_VAL_KEY_SIZE = "2048";

	/**
	 * Set only by init and read by export, import and delete, so calling any of those before init
	 * fails on a null status.
	 */
	private Status status;

	/**
	 * Only the status is kept; actionId is not used.
	 */
	public void init(Status status, long actionId) throws AdapterException
	{
		this.status = status;
	}

	@Override
	public Object getConfigurationBean()
	{
		// The adapter exposes no configuration bean.
		return null;
	}

	@Override
	public void cleanup() throws AdapterException
	{
	}

	/**
	 * Returns the default when the element is missing or its text is empty, so an empty element
	 * counts as absent; whitespace-only text is not trimmed and is returned as given.
	 */
	public String getElementValue(Element root, String elementName, String defaultValue)
	{
		Element element = root.element(elementName);
		if (element == null)
			return defaultValue;
		else
		{
			String value = element.getStringValue();
			return value == null || "".equals(value) ? defaultValue : value;
		}
	}

	/**
	 * Produces an RSA key pair of the requested modulus size, for example 2048 bits by default,
	 * and seeds the generator from a SHA1PRNG SecureRandom instance.
	 */
	public KeyPair generateKeyPair(int keySize) throws NoSuchAlgorithmException
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		generator.initialize(keySize, random);
		return generator.generateKeyPair();
	}

	/**
	 * Packages one private key and its certificate into a PKCS#12 PDU: the key in a shrouded bag
	 * encrypted with triple-DES PBE, the certificate in an encrypted-data section, and the whole
	 * PDU covered by a MAC. The same password is used for all three.
	 */
	@SuppressWarnings("deprecation")
	public PKCS12PfxPdu buildPKCS12KeyStore(KeyPair keyPair, X509Certificate cert, String keyStorePassword,
		String friendlyName) throws IOException, NoSuchAlgorithmException, PKCSException
	{
		JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();

		// create key bag
		PKCS12SafeBagBuilder keyBagBuilder = new JcaPKCS12SafeBagBuilder(keyPair.getPrivate(),
			new BcPKCS12PBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC,
				new CBCBlockCipher(new DESedeEngine())).build(keyStorePassword.toCharArray()));
		// Both bags get the same localKeyId, the subject key identifier derived from the public
		// key, which is how PKCS#12 readers pair the key with its certificate.
		keyBagBuilder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId,
			extUtils.createSubjectKeyIdentifier(keyPair.getPublic()));
		// The friendly name becomes the entry alias that most keystore readers show; the caller
		// passes "org - CN", for example "Org - server1".
		keyBagBuilder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName,
			new DERBMPString(friendlyName));

		// create cert bag
		PKCS12SafeBagBuilder certBagBuilder = new JcaPKCS12SafeBagBuilder(cert);
		certBagBuilder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId,
			extUtils.createSubjectKeyIdentifier(keyPair.getPublic()));
		certBagBuilder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName,
			new DERBMPString(friendlyName));

		// generate keystore
		PKCS12PfxPduBuilder pfxPduBuilder = new PKCS12PfxPduBuilder();
		// Only the certificate bag goes into the password-encrypted content section, which is
		// sealed with 40-bit RC2 PBE.
		PKCS12SafeBag[] certs = new PKCS12SafeBag[1];
		certs[0] = certBagBuilder.build();
		pfxPduBuilder.addEncryptedData(
			new BcPKCS12PBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd40BitRC2_CBC,
				new CBCBlockCipher(new RC2Engine())).build(keyStorePassword.toCharArray()), certs);
		// The key bag is added as plain data because its contents are already encrypted by the
		// shrouding encryptor built above.
		pfxPduBuilder.addData(keyBagBuilder.build());
		// The MAC is computed last over the finished content sections with the keystore password,
		// so a wrong password is caught when the file is read.
		return pfxPduBuilder.build(new BcPKCS12MacCalculatorBuilder(), keyStorePassword.toCharArray());
	}

	/**
	 * Signs the certificate with the key pair's own private key, so it is self-signed in the key
	 * sense even when issuerCN differs from subjectCN; both names share subjectOrg as their O
	 * value.
	 */
	public X509Certificate createSelfSignedCertificate(KeyPair keyPair, String issuerCN, String subjectCN,
		String subjectOrg, int validityDays) throws OperatorCreationException, CertificateException
	{
		Provider bcProvider = new BouncyCastleProvider();

		// Both names are built as CN followed by O, for example CN=server1, O=Org.
		X500Name subject = createName(subjectCN, subjectOrg);
		X500Name issuer = createName(issuerCN, subjectOrg);

		// get current date
		Date now = new Date();

		// create end date based of the specified validity in days
		Calendar calendar = Calendar.getInstance();
		// Validity starts at the current instant and ends validityDays calendar days later, for
		// example 365 days by default; a negative value would put the end date before the start.
		calendar.setTime(now);
		calendar.add(Calendar.DATE, validityDays);
		Date endDate = calendar.getTime();

		// the certificate serial number is the timestamp of the generation date/time
		BigInteger certSerialNumber = new BigInteger(Long.toString(now.getTime()));

		// The signature algorithm
		ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256WithRSA").build(keyPair.getPrivate());

		// create and sign certificate
		JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(issuer, certSerialNumber, now,
			endDate, subject, keyPair.getPublic());
		// The Bouncy Castle certificate holder is converted into a standard java.security
		// X509Certificate through the BC provider, which lets callers use getEncoded and the
		// principal accessors.
		return new JcaX509CertificateConverter().setProvider(bcProvider).getCertificate(certBuilder.build(contentSigner));
	}

	/**
	 * RDNs are added in the order CN then O, and that order carries into the encoded name and into
	 * the principal strings shown in the result XML.
	 */
	private X500Name createName(String cnString, String orgString)
	{
		return new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, cnString).addRDN(BCStyle.O, orgString).build();
	}

	/**
	 * Builds a new key pair, a certificate and a PKCS#12 store from the request, and returns
	 * certificate details, the base64 private key and the base64 PKCS#12 bytes inside one Result
	 * element.
	 */
	public X4Document doCreateSelfSignedCertificate(X4Document input)
		throws NoSuchAlgorithmException, OperatorCreationException, CertificateException, IOException,
		DocumentException, PKCSException {
			Element root = input.getAsDocument().getRootElement();

		// The issuer CN falls back to the subject CN, so a request without issuerCN yields
		// matching subject and issuer names.
		String subjectCN = getElementValue(root, ELEM_SUBJECT_CN, null);
		String issuerCN = getElementValue(root, ELEM_ISSUER_CN, subjectCN);
		String subjectOrg = getElementValue(root, ELEM_SUBJECT_ORG, DEFAULT_VAL_SUBJECT_ORG);
		// Numeric values are parsed before the required-element checks run, so a non-numeric
		// validityDays or keySize throws NumberFormatException even when subjectCN is also
		// missing.
		int validityDays = Integer.parseInt(getElementValue(root, ELEM_VALIDITY_DAYS, DEFAULT_VAL_VALIDITY_DAYS));
		int keySize = Integer.parseInt(getElementValue(root, ELEM_KEY_SIZE, DEFAULT_VAL_KEY_SIZE));
		String keyStorePassword = getElementValue(root, ELEM_KEY_STORE_PW, null);

		if (subjectCN == null)
			throw new IllegalArgumentException(ERROR_MISSING_SUBJECT);

		if (keyStorePassword == null)
			throw new IllegalArgumentException(ERROR_MISSING_PW);

		// Order matters here: the certificate needs the key pair, and the PKCS#12 builder needs
		// both.
		KeyPair keyPair = generateKeyPair(keySize);
		X509Certificate cert = createSelfSignedCertificate(keyPair, issuerCN, subjectCN, subjectOrg, validityDays);
		PKCS12PfxPdu pfx = buildPKCS12KeyStore(keyPair, cert, keyStorePassword, subjectOrg + " - " + subjectCN);
		
		StringBuilder sb = new StringBuilder();
		sb.append("<" + RESULT_TAG + ">");

		sb.append(getCertDetailsAsXML(cert));

		sb.append("<PrivateKey>");
		// getEncoded on a JCA RSA private key returns the PKCS#8 DER form, which is base64-encoded
		// here without any password protection of its own.
		sb.append(Base64.encodeToString(keyPair.getPrivate().getEncoded()));
		sb.append("</PrivateKey>");

		sb.append("<PKCS12>");
		// The PDU is written as its DER-encoded ASN.1 structure, which matches the byte layout of
		// a .p12 file.
		sb.append(Base64.encodeToString(pfx.toASN1Structure().getEncoded()));
		sb.append("</PKCS12>");

		sb.append("</" + RESULT_TAG + ">");

		return X4DocumentFactory.createX4Document(sb.toString(), ENCODING, MIME_TYPE);
	}

	/**
	 * Shared by create and export, so both return the same X509Cert element layout: base64 DER
	 * data, decimal serial, escaped subject and issuer, validity bounds, and a SHA-1 hex
	 * fingerprint of the DER bytes.
	 */
	private static String getCertDetailsAsXML(X509Certificate cert) throws CertificateEncodingException
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<" + ELEM_X509CERT + ">");
		sb.append("<data>");
		sb.append(Base64.encodeToString(cert.getEncoded()));
		sb.append("</data>");
		sb.append("<serial_no>");
		sb.append(cert.getSerialNumber());
		sb.append("</serial_no>");
		sb.append("<subject>");
		// Principal strings such as CN=a&b, O=Org can contain markup characters, so they are
		// escaped before being put into hand-built XML.
		sb.append(escapeXml(cert.getSubjectX500Principal().toString()));
		sb.append("</subject>");
		sb.append("<issuer>");
		sb.append(escapeXml(cert.getIssuerX500Principal().toString()));
		sb.append("</issuer>");
		sb.append("<validFrom>");
		// Dates are converted to the JVM's default time zone and printed as local date-times with
		// no offset, so the same certificate gives different text on hosts in other zones.
		sb.append(cert.getNotBefore().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().format(DateTimeFormatter.ISO_DATE_TIME));
		sb.append("</validFrom>");
		sb.append("<validTo>");
		sb.append(cert.getNotAfter().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().format(DateTimeFormatter.ISO_DATE_TIME));
		sb.append("</validTo>");
		sb.append("<fingerprint>");
		sb.append(DigestUtils.shaHex(cert.getEncoded()));
		sb.append("</fingerprint>");
		sb.append("</" + ELEM_X509CERT + ">");
		return sb.toString();
	}

	private static String escapeXml(String s)
	{
		// Ampersand is replaced first; otherwise the ampersands in the entities added for angle
		// brackets would be escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Looks up the certificate under the given alias and returns its details, or returns null
	 * after setting status 0 when the alias has no certificate.
	 */
	public X4Document doExportCertificate(X4Document input)
		throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, DocumentException
	{
		Element root = input.getAsDocument().getRootElement();

		// Store type defaults to JKS, and a file must exist by default, so a mistyped path fails
		// with FileNotFoundException instead of silently loading an empty store.
		String keyStoreType = getElementValue(root, ELEM_KEY_STORE_TYPE, "JKS");
		String keyStoreFile = getElementValue(root, ELEM_KEY_STORE_FILE, null);
		boolean keyStoreFileMustExist = Boolean
			.parseBoolean(getElementValue(root, ELEM_KEY_STORE_FILE_MUST_EXIST, "true"));
		String keyStoreData = getElementValue(root, ELEM_KEY_STORE_DATA, null);
		String keyStorePassword = getElementValue(root, ELEM_KEY_STORE_PW, null);
		String keyStoreAlias = getElementValue(root, ELEM_KEY_STORE_ALIAS, null);

		if (keyStoreAlias == null)
			throw new IllegalArgumentException(ERROR_MISSING_ALIAS);

		if (keyStorePassword == null)
			throw new IllegalArgumentException(ERROR_MISSING_PW);

		KeyStore store = loadKeyStore(keyStoreType, keyStorePassword, keyStoreData, keyStoreFile,
			keyStoreFileMustExist);
		// getCertificate returns either the certificate of a trusted-certificate entry or the
		// first certificate in a key entry's chain, so aliases of both kinds can be exported.
		X509Certificate cert = (X509Certificate) store.getCertificate(keyStoreAlias);

		if (cert == null) {
			status.setStatus(0);
			return null;
		}
		
		// Status is set to OK only after a certificate is found, just before the result is built.
		status.setOk();
		
		StringBuilder sb = new StringBuilder();
		sb.append("<" + RESULT_TAG + ">");
		sb.append(getCertDetailsAsXML(cert));
		sb.append("</" + RESULT_TAG + ">");

		return X4DocumentFactory.createX4Document(sb.toString(), ENCODING, MIME_TYPE);
	}

	/**
	 * Adds or replaces a trusted certificate entry under the alias, then saves the store either to
	 * a file, returning null, or as base64 KeyStore data in the result.
	 */
	public X4Document doImportCertificate(X4Document input)
		throws DocumentException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		Element root = input.getAsDocument().getRootElement();

		String keyStoreType = getElementValue(root, ELEM_KEY_STORE_TYPE, "JKS");
		String keyStoreFile = getElementValue(root, ELEM_KEY_STORE_FILE, null);
		// Unlike export and delete, a missing file is allowed by default, so importing into a path
		// that does not exist yet starts from an empty store and writes it there.
		boolean keyStoreFileMustExist = Boolean
			.parseBoolean(getElementValue(root, ELEM_KEY_STORE_FILE_MUST_EXIST, "false"));
		String keyStoreData = getElementValue(root, ELEM_KEY_STORE_DATA, null);
		String keyStorePassword = getElementValue(root, ELEM_KEY_STORE_PW, null);
		String keyStoreAlias = getElementValue(root, ELEM_KEY_STORE_ALIAS, null);
		// The output file defaults to the input file and the output password to the input
		// password, so a file-based request overwrites its own store; only data-based requests
		// without an output file return the store in the result.
		String keyStoreOutputFile = getElementValue(root, ELEM_KEY_STORE_OUTPUTFILE, keyStoreFile);
		String keyStoreOutputPW = getElementValue(root, ELEM_KEY_STORE_OUTPUTPW, keyStorePassword);
		String x509Cert = getElementValue(root, ELEM_X509CERT, null);

		if (x509Cert == null)
			throw new IllegalArgumentException(ERROR_MISSING_X509CERT);

		if (keyStoreAlias == null)
			throw new IllegalArgumentException(ERROR_MISSING_ALIAS);

		if (keyStorePassword == null)
			throw new IllegalArgumentException(ERROR_MISSING_PW);

		KeyStore store = loadKeyStore(keyStoreType, keyStorePassword, keyStoreData, keyStoreFile,
			keyStoreFileMustExist);

		// The certificate is given as base64 DER or PEM bytes and parsed with the standard X.509
		// factory; parsing runs after the store loads, so a bad store password is reported before
		// a bad certificate.
		Certificate cert = CertificateFactory.getInstance("X.509")
			.generateCertificate(new ByteArrayInputStream(com.Ostermiller.util.Base64.decodeToBytes(x509Cert)));

		// setCertificateEntry overwrites an existing trusted-certificate entry with the same alias
		// and throws KeyStoreException if the alias holds a key entry.
		store.setCertificateEntry(keyStoreAlias, cert);
		status.setOk();
		
		// store
		if (keyStoreOutputFile != null)
		{
			// save to file
			FileOutputStream os = new FileOutputStream(keyStoreOutputFile);
			// The store is written with the output password, which lets this call re-key a store,
			// for example loading with one password and saving with another.
			store.store(os, keyStoreOutputPW.toCharArray());
			os.close();
			return null;
		}
		else
		{
			// save to stream
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			store.store(os, keyStoreOutputPW.toCharArray());
			os.close();

			StringBuilder sb = new StringBuilder();
			sb.append("<" + RESULT_TAG + ">");
			sb.append("<KeyStore>");
			sb.append(Base64.encodeToString(os.toByteArray()));
			sb.append("</KeyStore>");
			sb.append("</" + RESULT_TAG + ">");

			return X4DocumentFactory.createX4Document(sb.toString(), ENCODING, MIME_TYPE);
		}
	}

	/**
	 * Removes the entry under the alias and saves the store the same way as import; an unknown
	 * alias sets status 0, returns null and writes nothing.
	 */
	public X4Document doDeleteCertificate(X4Document input)
		throws DocumentException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		Element root = input.getAsDocument().getRootElement();

		String keyStoreType = getElementValue(root, ELEM_KEY_STORE_TYPE, "JKS");
		String keyStoreFile = getElementValue(root, ELEM_KEY_STORE_FILE, null);
		boolean keyStoreFileMustExist = Boolean
			.parseBoolean(getElementValue(root, ELEM_KEY_STORE_FILE_MUST_EXIST, "true"));
		String keyStoreData = getElementValue(root, ELEM_KEY_STORE_DATA, null);
		String keyStorePassword = getElementValue(root, ELEM_KEY_STORE_PW, null);
		String keyStoreAlias = getElementValue(root, ELEM_KEY_STORE_ALIAS, null);
		String keyStoreOutputFile = getElementValue(root, ELEM_KEY_STORE_OUTPUTFILE, keyStoreFile);
		String keyStoreOutputPW = getElementValue(root, ELEM_KEY_STORE_OUTPUTPW, keyStorePassword);

		if (keyStoreAlias == null)
			throw new IllegalArgumentException(ERROR_MISSING_ALIAS);

		if (keyStorePassword == null)
			throw new IllegalArgumentException(ERROR_MISSING_PW);

		KeyStore store = loadKeyStore(keyStoreType, keyStorePassword, keyStoreData, keyStoreFile,
			keyStoreFileMustExist);
		// The existence check goes through getCertificate, so an alias that holds only a secret
		// key, with no certificate, is treated as absent and is not deleted.
		Certificate cert = store.getCertificate(keyStoreAlias);

		if (cert == null)
		{
			status.setStatus(0);
			return null;
		}
		else
		{
			// deleteEntry removes the whole entry, including the private key when the alias names
			// a key entry.
			store.deleteEntry(keyStoreAlias);
			status.setOk();

			// store
			if (keyStoreOutputFile != null)
			{
				// save to file
				FileOutputStream os = new FileOutputStream(keyStoreOutputFile);
				store.store(os, keyStoreOutputPW.toCharArray());
				os.close();
				return null;
			}
			else
			{
				// save to stream
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				store.store(os, keyStoreOutputPW.toCharArray());
				os.close();

				StringBuilder sb = new StringBuilder();
				sb.append("<" + RESULT_TAG + ">");
				sb.append("<KeyStore>");
				sb.append(Base64.encodeToString(os.toByteArray()));
				sb.append("</KeyStore>");
				sb.append("</" + RESULT_TAG + ">");

				return X4DocumentFactory.createX4Document(sb.toString(), ENCODING, MIME_TYPE);
			}
		}
	}

	/**
	 * Creates a store of the given type and loads it from a file when a file path is given,
	 * otherwise from base64 data; when both are given, the data is ignored.
	 */
	public KeyStore loadKeyStore(String keyStoreType, String keyStorePassword, String keyStoreData, String keyStoreFile,
		boolean keyStoreFileMustExist)
		throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException
	{
		KeyStore store = KeyStore.getInstance(keyStoreType);

		InputStream is=null;
		
		if (keyStoreFile != null)
		{
			File keyStoreFileHandle = new File(keyStoreFile);
			
			// A missing file that is not required leaves the stream null, and KeyStore.load with a
			// null stream initialises a new empty store.
			if (keyStoreFileHandle.exists())
				is = new FileInputStream(keyStoreFile);
			else
			if (keyStoreFileMustExist)
				throw new FileNotFoundException(keyStoreFile);				
		}
		else
		if (keyStoreData != null)
			is = new ByteArrayInputStream(com.Ostermiller.util.Base64.decodeToBytes(keyStoreData));
		else
			throw new IllegalArgumentException(ERROR_MISSING_KEYSTORE);

		// The password must be non-null here; every caller checks it before calling, and a wrong
		// password makes load throw IOException.
		store.load(is, keyStorePassword.toCharArray());

		// The stream is closed only after a successful load; it stays null for a newly created
		// empty store.
		if (is != null)
			is.close();

		return store;
	}

}
