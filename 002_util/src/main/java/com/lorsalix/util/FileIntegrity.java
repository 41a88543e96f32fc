package com.lorsalix.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/** Provide the capability to PGP-like sign files.
 *  Files produced by this class store the file signature and a chain of signing certificates.
 *  On verification, the certificate chain is verified, and the first certificate in the
 *  chain is used to confirm the file's signature.
 */

public class FileIntegrity {
  public static final String version_string = "$Id: FileIntegrity.java,v 1.10 2009/09/04 16:17:32 devuser Exp $";

  /** Default algorithm for signing files.
   */
  public static final String DefaultAlgorithm     = "SHA1withDSA";

  /** Current signature file format version.
   */
  public static final String CURRENT_VERSION      = "1";

  //  Predefined XML tags used in the signature file.
  //
  /** Signature file root element name.
   */
  private static final String SIG_ROOT_TAG        = "signature";
  /** Version attribute of signature root element.
   */
  private static final String SIG_VER_TAG         = "version";
  /** Algorithm attribute of signature root element.
   */
  private static final String SIG_ALG_TAG         = "algorithm";
  /** Provider attribute of signature root element.
   */
  private static final String SIG_PROV_TAG        = "provider";
  /** Element containing signature block
   */
  private static final String SIG_SIG_TAG         = "sigblock";
  /** Element containing X.509 DER-encoded certificate.
   */
  private static final String SIG_CERT_TAG        = "certificate";

  /** Algorithm used to generate a signature. Also used to verify the signature. 
   */
  private String algorithm                        = null;
  /** Format version of the signature being processed.
   */
  private String version                          = null;
  /** Provider from which the signature algorithm will be obtained. If null defaults providers are used.
   */
  private String provider                         = null;

  /** Key store containing the signer's private key and a certificate chain for the public key.
   */
  private KeyStore privateKeyStore                = null;
  /** Name used to recover the signer's private key.
   */
  private String privateKeyStoreAlias             = null;
  /** Password that can be used to recover private key entry referenced by privateKeyStoreAlias.
   */
  private String privateKeyStoreAliasPw           = null;
  /** Signature initialized for signing. Instance of the algorithm using the private key with 
   *  the keypair available in privateKeyStore under the alias privateKeyStoreAlias.
   */
  private Signature privateSignature              = null;

  /** Key store containing trusted certificates that can be used to verify signatures.
   */
  private KeyStore trustedCertStore               = null;

  /** Signature data.
   */
  private byte[] sigdata                        = null;
  /** Certificate chain used to verify signature.
   */
  private Certificate[] certChain                 = null;

  /** Builder used to create XML DOM documents.
   */
  private DocumentBuilder documentBuilder         = null;

  /** Serializer used to write DOM objects as serialized text.
   */
  private Serializer serializer                   = null;

  /** Prevent instantiation except via factory methods.
   */
  protected FileIntegrity() {
  }

  /**
   * Created lazily and cached. If creation fails the field stays null and the next call tries
   * again, so callers must check for null afterwards.
   */
  private void initDocumentBuilder() {
    if (documentBuilder == null) {
      try {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(false);
        documentBuilder = dbf.newDocumentBuilder();
      } catch (Exception e) {
        Logger.LogError("caught exception generating document builder: " + e.toString());
      }
    }
  }

  /**
   * Builds the signature document from the current algorithm, provider, sigdata and certChain.
   * Returns null if any required piece is missing or an exception occurs. Element order matters:
   * loadSignatureFile reads certificates in document order, and verify checks the signature with
   * the first one.
   */
  private Document genSignatureXML() {
    initDocumentBuilder();
    if (documentBuilder == null) {
      Logger.LogError("no XML document builder available");
      return null;
    }

    if (sigdata == null) {
      Logger.LogError("no signature data available");
      return null;
    }
    if (certChain == null) {
      Logger.LogError("no certificate chain available");
      return null;
    }
    try {
      Document document = documentBuilder.newDocument();
      Element root = document.createElement(SIG_ROOT_TAG);
      // The written version is always CURRENT_VERSION. The version field only records what was
      // read from a loaded file.
      root.setAttribute(SIG_VER_TAG, CURRENT_VERSION);
      // Null values are omitted rather than written as empty attributes. On load, an empty or
      // missing attribute leaves the matching field unchanged.
      if (algorithm != null)
        root.setAttribute(SIG_ALG_TAG, algorithm);
      if (provider != null)
        root.setAttribute(SIG_PROV_TAG, provider);
      document.appendChild(root);

      Element sigblock = document.createElement(SIG_SIG_TAG);
      // The raw signature bytes are stored as Base64 text so they can be carried as XML character
      // data.
      byte[] sigEncoded = Base64.encodeBase64(sigdata);
      Text sigText = document.createTextNode(new String(sigEncoded));
      sigblock.appendChild(sigText);
      root.appendChild(sigblock);

      // Writes one certificate element per chain entry, in chain order, each holding the DER
      // encoding in Base64.
      for (int i = 0; i < certChain.length; i++) {
        Element certblock = document.createElement(SIG_CERT_TAG);
        byte[] certEncoded = Base64.encodeBase64(certChain[i].getEncoded());
        Text certText = document.createTextNode(new String(certEncoded));
        certblock.appendChild(certText);
        root.appendChild(certblock);
      }

      return document;
    } catch (Exception e) {
      Logger.LogError("caught exception generating XML signature: " + e.toString());
    }

    return null;
  }

  /**
   * Created once and reused for every write. A failure leaves it null so writeSignatureFile can
   * report it, and a later call can try again.
   */
  private void initSerializer() {
    if (serializer == null) {
      try {
        ClassLoaderExtension.LoadJar("lib/serializer.jar");
        Properties xmlProps =
          OutputPropertiesFactory.getDefaultMethodProperties("xml");
        // Output starts directly with the signature element, and nested elements are indented two
        // spaces per level.
        xmlProps.setProperty("omit-xml-declaration", "yes");
        xmlProps.setProperty("indent", "yes");
        xmlProps.setProperty("{http://xml.apache.org/xalan}indent-amount", "2");
        serializer = SerializerFactory.getSerializer(xmlProps);
      } catch (Exception e) {
        Logger.LogError("caught exception creating serializer: " + e.toString());
        serializer = null;
      }
    }
  }

  /**
   * Returns false without touching the file if either the document or the serializer cannot be
   * produced. The file is created or truncated only once both exist.
   */
  private boolean writeSignatureFile(File file) {
    Document document = genSignatureXML();
    if (document == null) {
      Logger.LogError("failed to generate XML signature representation");
      return false;
    }

    initSerializer();
    if (serializer == null) {
      Logger.LogError("no XML serializer to generate signature file");
      return false;
    }

    try {
      FileWriter writer = new FileWriter(file);
      try {
        // The cached serializer is pointed at a new writer on each call.
        serializer.setWriter(writer);
        serializer.asDOMSerializer().serialize(document);
      } finally {
        writer.close();
      }
      return true;
    } catch (Exception e) {
      Logger.LogError("caught exception generating signature file: " + e.toString());
    }

    return false;
  }

  /**
   * Concatenates only the direct text children of the node. Attributes, comments and text inside
   * nested elements are ignored. An element without text yields an empty string, never null.
   */
  private String getText(Node node) {
    String text = "";
    NodeList nodeList = node.getChildNodes();
    int length = nodeList.getLength();
    for (int i = 0; i < length; i++) {
      Node childNode = nodeList.item(i);
      if (childNode.getNodeType() == Node.TEXT_NODE) {
        text += childNode.getNodeValue();
      }
    }
    return text;
  }

  /**
   * Fills version, algorithm, provider, sigdata and certChain from the file. Returns false on a
   * parse error, on zero or several sigblock elements, on no certificate element, or on any
   * decoding exception. Fields set before the failure point keep their new values.
   */
  private boolean loadSignatureFile(File file) {
    try {
      FileReader reader = new FileReader(file);
      Document xml = XMLSupport.ParseXMLSource(reader);
      if (xml == null) {
        Logger.LogError("failed to parse signature file " + file.getPath());
        return false;
      }
      
      Element root = xml.getDocumentElement();
      // DOM returns an empty string for a missing attribute. A missing version only produces a
      // warning, and no version value is rejected.
      version = root.getAttribute(SIG_VER_TAG);
      if (version == null || version.equals(""))
        Logger.LogWarning("version not specified in signature file " + file.getPath());
      String algorithm = root.getAttribute(SIG_ALG_TAG);
      // Only a non-empty value replaces the field.
      if (algorithm != null && algorithm.length() > 0)
        this.algorithm = algorithm;
      String provider = root.getAttribute(SIG_PROV_TAG);
      if (provider != null && provider.length() > 0)
        this.provider = provider;

      // getElementsByTagName searches all descendants of the root, not only its direct children.
      NodeList sigblocks = root.getElementsByTagName(SIG_SIG_TAG);
      if (sigblocks == null || sigblocks.getLength() != 1) {
        Logger.LogError("signature file must contain exactly one <sigblock> element");
        return false;
      }
      Element sigblock = (Element) sigblocks.item(0);
      String sigText = getText(sigblock);
      sigdata = Base64.decodeBase64(sigText.getBytes());

      // Certificates are taken in document order, so index 0 becomes the signer certificate that
      // verify uses.
      NodeList certblocks = root.getElementsByTagName(SIG_CERT_TAG);
      if (certblocks == null || certblocks.getLength() < 1) {
        Logger.LogError("signature file must contain at least one <certificate> element");
        return false;
      }
      int numCerts = certblocks.getLength();
      certChain = new Certificate[numCerts];
      for (int i = 0; i < numCerts; i++) {
        Element certblock = (Element) certblocks.item(i);
        String certText = getText(certblock);
        byte[] certEncoded = Base64.decodeBase64(certText.getBytes());
        CertificateFactory cf = CryptoService.getCFInstance("X.509");
        ByteArrayInputStream bis = new ByteArrayInputStream(certEncoded);
        // A malformed certificate throws here and fails the whole load.
        certChain[i] = cf.generateCertificate(bis);
      }

      return true;
    } catch (Exception e) {
      Logger.LogError("caught exception loading signature file " + file.getPath() +
                      ": " + e.toString());
    }

    return false;
  }

  /**
   * Each certificate must pass CryptoService.validateCertificate. The check stops at the first
   * failure and reports that certificate's 1-based position.
   */
  private boolean validateCertificateChain() {
    //  Validate all certificates in the chain.
    //
    if (certChain == null) {
      Logger.LogError("cannot validate certificate chain; chain is empty");
      return false;
    }

    for (int i = 0; i < certChain.length; i++) {
      if (!CryptoService.validateCertificate(certChain[i])) {
        Logger.LogError("certificate " + (i + 1) + " in chain not currently valid");
        return false;
      }
    }

    return true;
  }

  /**
   * Example with the chain [signer, intermediate, root]. At i=0, entry 1 must be allowed to issue
   * certificates, and entry 0 is verified with entry 1's key. At i=1, entry 1 is verified with the
   * root's key, and the root is not checked for CA rights. At i=2, j is clamped to 2, so the root
   * must verify its own signature. A one-certificate chain gets only that self-check plus the
   * trust lookup.
   */
  private boolean verifyCertificateChain() {
    //  Verify that each certificate is signed by the next one in the chain,
    //  and that every intermediate issuer is a certificate authority permitted
    //  to sign certificates. Verify that the last certificate in the chain is
    //  itself in the trusted certificate store.
    //
    if (certChain == null) {
      Logger.LogError("cannot verify certificate chain; chain is empty");
      return false;
    }

    if (trustedCertStore == null) {
      Logger.LogError("cannot verify certificate chain; trusted certificate store not set");
      return false;
    }

    int numCerts = certChain.length;
    for (int i = 0; i < numCerts; i++) {
      Certificate thisCert = certChain[i];
      int j = (i + 1);
      if (j >= numCerts)
        j = (numCerts - 1);
      Certificate nextCert = certChain[j];
      // Only issuers before the last entry go through isCertificateAuthority. The value i is the
      // number of CA certificates between that issuer and the signer.
      if (j != i && j < (numCerts - 1) && !isCertificateAuthority(nextCert, i)) {
        Logger.LogError("certificate " + (j + 1) + " in chain is not permitted to issue certificates");
        return false;
      }
      try {
        if (provider == null)
          thisCert.verify(nextCert.getPublicKey());
        else
          thisCert.verify(nextCert.getPublicKey(), provider);
        Logger.LogTrivial("certificate " + (j + 1) + " verifies certificate " + (i + 1));
      } catch (Exception e) {
        Logger.LogError("caught exception verifying certificate chain: " + e.toString());
        return false;
      }
    }

    try {
      // getCertificateAlias looks for a store entry whose certificate matches the last chain
      // entry. A null alias means the root is not in the trusted store.
      String alias = trustedCertStore.getCertificateAlias(certChain[numCerts - 1]);
      if (alias != null) {
        Logger.LogInformative("certificate chain verified; root certificate is '" +
                              alias + "'");
        return true;
      } else {
        Logger.LogError("root of certificate chain not found in trusted certificate store");
      }
    } catch (Exception e) {
      Logger.LogError("caught exception retrieving root certificate: " + e.toString());
    }

    return false;
  }

  /** Determine whether a certificate may act as an issuer of other certificates.
   *  @param cert Certificate to examine.
   *  @param pathLength Number of intermediate certificates that follow it in the chain.
   *  @return true if the certificate is a CA certificate allowed to sign certificates.
   */
  private boolean isCertificateAuthority(Certificate cert, int pathLength) {
    // Certificates that are not X.509 carry no CA extensions, so they are always refused.
    if (!(cert instanceof X509Certificate))
      return false;
    X509Certificate x509 = (X509Certificate) cert;
    // getBasicConstraints returns -1 for a certificate that is not a CA, and otherwise its path
    // length limit, which is Integer.MAX_VALUE when unlimited. Example: a pathLength of 1 against
    // a limit of 0 is refused.
    if (x509.getBasicConstraints() < pathLength || x509.getBasicConstraints() < 0)
      return false;
    boolean[] keyUsage = x509.getKeyUsage();
    // Index 5 of the key usage bits is keyCertSign. A certificate without a key usage extension
    // (null) is accepted on its basic constraints alone.
    if (keyUsage != null && (keyUsage.length < 6 || !keyUsage[5]))
      return false;
    return true;
  }

  /** Called to set the private keystore with the signer's private key and certificate chain.
   *  @param keystore Keystore containing the signature private key and certificate chain.
   */
  public void setPrivateKeyStore(KeyStore keystore) {
    privateKeyStore = keystore;
  }

  /** Called to set the private keystore with the signer's private key and certificate chain.
   *  @param keystore Keystore containing the signature private key and certificate chain.
   *  @param alias Alias of the signer's private key and certificate chain.
   *  @param pw Password used to recover the signer's private key.
   */
  public void setPrivateKeyStore(KeyStore keystore, String alias, String pw) {
    privateKeyStore = keystore;
    privateKeyStoreAlias = alias;
    privateKeyStoreAliasPw = pw;
  }


  /** Called to set the trusted keystore with the top-level signing authoirties.
   *  @param keystore Keystore containing trusted certificates.
   */
  public void setTrustedCertStore(KeyStore keystore) {
    trustedCertStore = keystore;
  }

  /** Used by a signer to obtain an appropriate FileIntegrity instance based on the default implementation.
   *  @return Instance suitable for use in signing files. Null if a proper signature algorithm is not
   *          available.
   */
  static public FileIntegrity getSigner() {
    return getSigner(null, null);
  }

  /** Used by a signer to obtain an appropriate FileIntegrity instance based on the default implementation.
   *  @param algorithm Algorithm to use for signing files. Defaults to DefaultAlgorithm if not specified.
   *  @return Instance suitable for use in signing files. Null if a proper signature algorithm is not
   *          available.
   */
  static public FileIntegrity getSigner(String algorithm) {
    return getSigner(algorithm, null);
  }

  /** Used by a signer to obtain an appropriate FileIntegrity instance based on user specifications.
   *  @param algorithm Signature algorithm desired.
   *  @param provider Provider from which the signature algorithm will be obtained. If null
   *         the default providers are examined.
   *  @return Instance suitable for use in signing files. Null if a proper signature algorithm
   *          is not available.
   */
  static public FileIntegrity getSigner(String algorithm, String provider) {
    if (algorithm == null)
      algorithm = DefaultAlgorithm;

    Signature signature = null;
    try {
      // A named provider goes straight to the JCA lookup. Otherwise CryptoService chooses the
      // instance.
      if (provider != null) {
        signature = Signature.getInstance(algorithm, provider);
      } else {
        signature = CryptoService.getSignatureInstance(algorithm);
      }
    } catch (Throwable t) {
      // Any failure, including errors, is logged and turned into a null return rather than thrown.
      Logger.LogError(t);
    }

    FileIntegrity signer = null;
    if (signature != null) {
      signer = new FileIntegrity();
      signer.algorithm = algorithm;
      signer.provider = provider;
      signer.privateSignature = signature;
    } else {
      String message = "Unable to obtain Signature for algorithm \"" + algorithm + "\"";
      if (provider != null)
        message += " from provider \"" + provider + "\"";
      Logger.LogError(message);
    }

    return signer;
  }

  /** Used by a verifier to obtain an appropriate FileIntegrity instance based on user specifications.
   *  @return Instance suitable for use in verifying files.
   */
  static public FileIntegrity getVerifier() {
      /** Build a FileIntegrity object for verification.
       */
    FileIntegrity verifier = new FileIntegrity();

    // No algorithm or key is set here. verify takes the algorithm and provider from the signature
    // file, and it needs setTrustedCertStore to have been called first.
    return verifier;
  }

  /** Generate a signature for a specified source file.
   *  @param contentFile Name of the source file to sign.
   *  @param signatureFile Name of the file to receive the signature.
   *  @return true if the signature has been generated successfully, false otherwise.
   */
  public boolean sign(File contentFile, File signatureFile) {
    // Requires the three-argument setPrivateKeyStore, because the one-argument form does not set
    // the alias or the password.
    if (privateKeyStoreAlias == null) {
      Logger.LogError("not initialized for signing: private key store alias not set");
      return false;
    }
    if (privateKeyStoreAliasPw == null) {
      Logger.LogError("not initialized for signing: private key store alias password not set");
      return false;
    }

    return sign(contentFile, signatureFile, privateKeyStoreAlias, privateKeyStoreAliasPw.toCharArray());
  }

  /** Generate a signature for a specified source file using specified signing credentials.
   *  @param contentFile Name of the source file to sign.
   *  @param signatureFile Name of the file to receive the signature.
   *  @param alias Alias of the signer's private key and certificate chain.
   *  @param password Password used to recover the signer's private key.
   *  @return true if the signature has been generated successfully, false otherwise.
   */
  public boolean sign(File contentFile, File signatureFile,
                      String alias, char[] password) {
    // Null arguments throw, while missing configuration only logs and returns false.
    if (contentFile == null)
      throw new IllegalArgumentException("contentFile null");
    if (signatureFile == null)
      throw new IllegalArgumentException("signatureFile null");
    if (alias == null)
      throw new IllegalArgumentException("private key alias null");
    if (password == null)
      throw new IllegalArgumentException("private key password null");

    if (algorithm == null) {
      Logger.LogError("not initialized for signing: no signature algorithm specified");
      return false;
    }
    if (privateSignature == null) {
      Logger.LogError("not initialized for signing: no signature object present");
      return false;
    }
    if (privateKeyStore == null) {
      Logger.LogError("not initialized for signing: private key store not set");
      return false;
    }

    try {
      //  Obtain the requested private key and certificate chain from
      //  keystore.
      //
      certChain = null;
      // Both fields are cleared first so that a failed run cannot write data left over from an
      // earlier signature.
      sigdata = null;

      PrivateKey privateKey = (PrivateKey) privateKeyStore.getKey(alias, password);
      if (privateKey == null) {
        Logger.LogError("could not recover private key for '" + alias + "'");
        return false;
      }

      // KeyStore returns the chain with the signer first and the root last, which is the order
      // verifyCertificateChain expects.
      certChain = privateKeyStore.getCertificateChain(alias);
      if (certChain == null) {
        Logger.LogError("cound not retrieve certificate chain for '" + alias + "'");
        return false;
      }

      // initSign resets the reused Signature object, so each call signs only this file's bytes.
      privateSignature.initSign(privateKey);

      FileInputStream cis = new FileInputStream(contentFile);
      byte[] buffer = new byte[4096];
      int length = -1;
      // read returns -1 at end of file. Each positive count feeds exactly that many bytes to the
      // signature.
      while ((length = cis.read(buffer, 0, buffer.length)) > 0) {
        privateSignature.update(buffer, 0, length);
      }
      cis.close();

      sigdata = privateSignature.sign();
      
      if (writeSignatureFile(signatureFile)) {
        return true;
      } else {
        Logger.LogError("failed to write signature file");
      }
    } catch (Exception e) {
      Logger.LogError("caught exception signing " + contentFile.getPath() +
                      ": " + e.toString());
    }

    return false;
  }

  /** Verify a signed file against a specified signature.
   *  @param contentFile Source file to verify
   *  @param signatureFile Name of source file signature.
   *  @return true if the signature matches the source file and all signing certificates
   *          are currently valid, false otherwise.
   */
  public boolean verify(File contentFile, File signatureFile) {
    //  Default operation should require signer certificate to be valid at
    //  the time of verification.
    //
    return verify(contentFile, signatureFile, true);
  }

  /** Verify a signed file against a specified signature.
   *  @param contentFile Source file to verify
   *  @param signatureFile Name of source file signature.
   *  @param do_time_check true if the signer certificate is to be checked for
   *         current validity, false otherwise.
   *  @return true if the signature matches the source file and all signing certificates
   *          are currently valid _if_ do_time_check is true, false otherwise.
   */
  public boolean verify(File contentFile, File signatureFile, boolean do_time_check) {
    if (contentFile == null)
      throw new IllegalArgumentException("contentFile null");
    if (signatureFile == null)
      throw new IllegalArgumentException("signatureFile null");

    if (trustedCertStore == null) {
      Logger.LogError("not initialized for verification: trusted certificate store not set");
      return false;
    }

    // Algorithm, provider, signature and chain are cleared so that values from an earlier sign or
    // verify are never used when the file lacks them.
    algorithm = null;
    provider = null;
    sigdata = null;
    certChain = null;
    if (!loadSignatureFile(signatureFile)) {
      Logger.LogError("failed to load signature file: " + signatureFile.getPath());
      return false;
    }
    
    if (algorithm == null) {
      Logger.LogError("cannot verify: no signature algorithm specified");
      return false;
    }
    if (sigdata == null) {
        Logger.LogError("cannot verify: no signature data");
        return false;
    }
    if (certChain == null || certChain.length < 1) {
      Logger.LogError("cannot verify: no certificate chain");
      return false;
    }

    try {
      // The time check runs before the chain check. With do_time_check false, expired or
      // not-yet-valid certificates can still pass.
      if (do_time_check) {
        if (!validateCertificateChain())
          return false;
      }
      if (!verifyCertificateChain())
        return false;

      // A fresh Signature object is created for each call, whereas signing reuses
      // privateSignature.
      Signature signature = null;
      if (provider == null)
        signature = CryptoService.getSignatureInstance(algorithm);
      else
        signature = Signature.getInstance(algorithm, provider);
      // The signature is checked with the first certificate's public key. JCA initVerify also
      // rejects a certificate whose critical key usage excludes digital signatures.
      signature.initVerify(certChain[0]);
      
      FileInputStream cis = new FileInputStream(contentFile);
      byte[] buffer = new byte[4096];
      int length = -1;
      while ((length = cis.read(buffer, 0, buffer.length)) > 0) {
        signature.update(buffer, 0, length);
      }
      cis.close();

      if (signature.verify(sigdata)) {
        Logger.LogInformative("signature for " + contentFile.getPath() + " verified");
        return true;
      } else {
        Logger.LogError("signature verification failed for " + contentFile.getPath());
      }
    } catch (Exception e) {
      Logger.LogError("caught exception verifying " + contentFile.getPath() +
                      ": " + e.toString());
    }

    return false;
  }
}
