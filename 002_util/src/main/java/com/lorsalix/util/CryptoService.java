package com.lorsalix.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Every get*Instance method here takes a canonical name and asks the installed Providers for the
 * first alias that one of them registers. If none is found, it installs the Bouncy Castle provider
 * once and looks again.
 */
public class 
CryptoService
implements DummyCertificate 
{
   /*** version string ***/
   public static final String version_string =
      "$Id: CryptoService.java,v 1.15 2009/02/26 01:50:49 rdoe Exp $";

   /*** service identifiers ***/
   public static final String CF_SERVICE = "CertificateFactory";
   public static final String CIPHER_SERVICE = "Cipher";
   public static final String KEYAGREEMENT_SERVICE = "KeyAgreement";
   public static final String KEYGENERATOR_SERVICE = "KeyGenerator";
   public static final String KMF_SERVICE = "KeyManagerFactory";
   public static final String KPG_SERVICE = "KeyPairGenerator";
   public static final String KEYSTORE_SERVICE = "KeyStore";
   public static final String MAC_SERVICE = "Mac";
   public static final String MESSAGEDIGEST_SERVICE = "MessageDigest";
   public static final String SSLCONTEXT_SERVICE = "SSLContext";
   public static final String SECURERANDOM_SERVICE = "SecureRandom";
   public static final String SIGNATURE_SERVICE = "Signature";
   public static final String TMF_SERVICE = "TrustManagerFactory";

   /*** certificate factories ***/
   public static final String CF_X509 = "X.509";
   /**
    * Each *_MAPPINGS array lists the aliases to try in order of preference. The canonical name
    * comes first.
    */
   private static final String[] CF_X509_MAPPINGS = { CF_X509 };

   /*** key generator canonical names ***/
   public static final String KEYGENERATOR_HMACMD5 = "HMACMD5";
   private static final String[] KEYGENERATOR_HMACMD5_MAPPINGS = 
        { KEYGENERATOR_HMACMD5 };

   /*** key manager factory canonical names ***/
   public static final String KMF_X509 = "SunX509";
   /**
    * Key manager factories are named differently by different vendors, so later aliases are tried
    * only when no Provider registers the names before them.
    */
   private static final String[] KMF_X509_MAPPINGS = 
        { KMF_X509, "JessieX509", "IbmX509", "NewIbmX509" };

   /*** key store canonical names ***/
   public static final String KEYSTORE_JAVA = "JKS";
   private static final String[] KEYSTORE_JAVA_MAPPINGS = { KEYSTORE_JAVA };
   public static final String KEYSTORE_BKS = "BKS";
   private static final String[] KEYSTORE_BKS_MAPPINGS = { KEYSTORE_BKS };
   public static final String KEYSTORE_PKCS12 = "PKCS12";
   private static final String[] KEYSTORE_PKCS12_MAPPINGS = { KEYSTORE_PKCS12 };

   /*** MAC canonical names ***/
   public static final String MAC_HMACMD5 = "HMAC-MD5";
   private static final String[] MAC_HMACMD5_MAPPINGS = { MAC_HMACMD5 };

   /*** SSL context canonical names ***/
   public static final String SSLCONTEXT_TLS = "TLS";
   /**
    * "SSLv3" is tried only when no installed Provider registers "TLS".
    */
   private static final String[] SSLCONTEXT_TLS_MAPPINGS =
      new String[] { SSLCONTEXT_TLS, "SSLv3" };

   /*** CSPRNG canonical names ***/
   public static final String SECURERANDOM_SHA1PRNG = "SHA1PRNG";
   private static final String[] SECURERANDOM_SHA1PRNG_MAPPINGS = 
        { SECURERANDOM_SHA1PRNG };

   /*** signature canonical names ***/
   public static final String SIGNATURE_SHA1DSA = "SHA1withDSA";
   private static final String[] SIGNATURE_SHA1DSA_MAPPINGS = 
        { SIGNATURE_SHA1DSA };

   /*** trust manager factory canonical names ***/
   public static final String TMF_X509 = "SunX509";
   /**
    * This is a different map key from KMF_X509 even though the string is the same, because the
    * service type is part of the key.
    */
   private static final String[] TMF_X509_MAPPINGS =
           new String[] { TMF_X509, "JessieX509", "IbmX509" };

   /*** map of canonical service names to mappings ***/
   private static Map serviceMap = new HashMap();

   /*** helper method to build service map key ***/
   private static String 
   serviceSpec(String serviceType, String serviceName)
   {
      // Only the name is upper-cased, which makes lookups ignore the case of the name but not of
      // the type. For example, ("Mac", "hmac-md5") gives "Mac.HMAC-MD5".
      return(serviceType + "." + serviceName.toUpperCase());
   }
      
   /*** set up service map entries ***/
   static {
      // Canonical names that are not listed here are still accepted. getProviderName then tries
      // them unchanged as their only alias.
      serviceMap.put(serviceSpec(CF_SERVICE, CF_X509), CF_X509_MAPPINGS);
      serviceMap.put(serviceSpec(KEYGENERATOR_SERVICE, KEYGENERATOR_HMACMD5),
            KEYGENERATOR_HMACMD5_MAPPINGS);
      serviceMap.put(serviceSpec(KMF_SERVICE, KMF_X509), KMF_X509_MAPPINGS);
      serviceMap.put(serviceSpec(KEYSTORE_SERVICE, KEYSTORE_JAVA),
         KEYSTORE_JAVA_MAPPINGS);
      serviceMap.put(serviceSpec(KEYSTORE_SERVICE, KEYSTORE_BKS),
         KEYSTORE_BKS_MAPPINGS);
      serviceMap.put(serviceSpec(KEYSTORE_SERVICE, KEYSTORE_PKCS12),
         KEYSTORE_PKCS12_MAPPINGS);
      serviceMap.put(serviceSpec(MAC_SERVICE, MAC_HMACMD5),
         MAC_HMACMD5_MAPPINGS);
      serviceMap.put(serviceSpec(SSLCONTEXT_SERVICE, SSLCONTEXT_TLS),
         SSLCONTEXT_TLS_MAPPINGS);
      serviceMap.put(serviceSpec(SECURERANDOM_SERVICE, SECURERANDOM_SHA1PRNG),
         SECURERANDOM_SHA1PRNG_MAPPINGS);
      serviceMap.put(serviceSpec(SIGNATURE_SERVICE, SIGNATURE_SHA1DSA),
         SIGNATURE_SHA1DSA_MAPPINGS);
      serviceMap.put(serviceSpec(TMF_SERVICE, TMF_X509), TMF_X509_MAPPINGS);
   }

   /**
    * FindService() -search for a suitable security service
    *
    *   Searches locally installed Providers for a security service matching
    * svcPattern for the requested svcType.  If successful, returns the name
    * of a service for the svcType matching svcPattern; returns null
    * otherwise.
    *
    * @param svcType the type of service to look for
    * @param svcPattern (perl-) pattern of the service to look for
    * @return first matching service, null if none
    **/
   public static String
   FindService(String svcType, String svcPattern)
   {
      // The pattern has to match the whole algorithm name (matches, not find). An invalid pattern
      // throws PatternSyntaxException before any Provider is loaded.
      Pattern svcRegex = Pattern.compile(svcPattern);

      // iterate across all known algorithms of this type looking for suitable ones
      while(true) {
         // The algorithm set is read again on each pass, so names added by a newly loaded Provider
         // are seen.
         Set mdSet = Security.getAlgorithms(svcType);
         Iterator mdIter = mdSet.iterator();
         while(mdIter.hasNext()) {
            String svc = (String)mdIter.next();
            Matcher m = svcRegex.matcher(svc);
            if(m.matches()) {
               return(svc);
            }
         }
   
         // try to load additional providers; give up if none could be added
         if(! loadAdditionalProviders()) {
            return(null);
         }
      }
   }

   /** 
    * loadAdditionalProviders() -attempts to load Provider implementations
    * not already available
    * @return true if additional providers were loaded; false on failure
    * or if there were no additional providers to load.
    **/
   public static boolean
   loadAdditionalProviders()
   {
      try {
         // Returning false when the provider is already present is what keeps the retry loops in
         // FindService and translateService finite.
         if(Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) != null) {
            return(false);
         }
         Provider bcProvider = new BouncyCastleProvider();
         // addProvider returns a position starting at 1, or -1 if a provider with that name is
         // already installed. Anything not positive is treated as failure.
         int position = Security.addProvider(bcProvider);
         if(position > 0) {
            Logger.LogInformative("added provider " + bcProvider.getName() +
               " at position " + position);
            return(true);
         }
         Logger.LogError("unexpected return value " + position + 
            " from Security.addProvider()");
         return(false);
      }
      catch(Throwable t) {
         // Throwable is caught so that a missing Bouncy Castle class on the classpath shows up as
         // false instead of an Error.
         Logger.LogError("caught exception loading security provider: " +
            t.toString());
         return(false);
      }
   }

   /**
    * getProviderName() -finds a provider identifier corresponding to a
    * our canonical name for the requested serviceType.
    * @param serviceType the type of service requested
    * @param canonicalName our canonical service identifier
    * @return the service name associated with canonicalName, or null if the
    * service is not available
    **/
   private static String
   getProviderName(String serviceType, String canonicalName)
   {
      // The name is upper-cased before the map lookup, matching the keys built in the static
      // block.
      String[] mappings =
         (String[])serviceMap.get(serviceSpec(serviceType, 
            canonicalName.toUpperCase()));
      if(mappings == null) {
         mappings = new String[] { canonicalName };
      }
      for(int i = 0; i < mappings.length; i++) {
         // Security.getProviders returns null when no Provider supports the "type.name" filter. So
         // the first alias with at least one supporting Provider wins, in array order.
         if(Security.getProviders(serviceSpec(serviceType, mappings[i])) != null) {
            return(mappings[i]);
         }
      }
      return(null);
   }

   /**
    * translateService() -translate our canonical service name to a provider
    * name
    * @param serviceType canonical name for this service
    * @param canonicalName the canonical name requested
    * @return a service name that will return a service by that name on this
    * platform; will attempt to load additional providers if necessary.
    * Falls back to canonicalName if no mapping is available.
    **/
   protected static String
   translateService(String serviceType, String canonicalName)
   {
      String result = null;
      // This runs at most twice: once before Bouncy Castle is added and once after.
      while((result = getProviderName(serviceType, canonicalName)) == null) {
         if(! loadAdditionalProviders()) {
            // give up
            break;
         }
      }
      if(result == null) {
         // Falling back to the requested name lets the caller's getInstance raise its own
         // exception naming what was requested. A null canonicalName throws NullPointerException
         // in getProviderName instead.
         result = canonicalName;
      }

      return(result);
   }

   /*************************************************************************
    * getCFInstance() -requests an instance of a certificate factory
    *************************************************************************/
   public static CertificateFactory
   getCFInstance(String canonicalType)
   throws CertificateException
   {
      // The wrappers below differ only in the service type and in the checked exception their
      // getInstance throws.
      return(CertificateFactory.getInstance(
         translateService(CF_SERVICE, canonicalType)));
   }

   /*************************************************************************
    * getKeyGeneratorInstance() -requests a KeyGenerator using canonical names
    *************************************************************************/
   public static KeyGenerator
   getKeyGeneratorInstance(String canonicalAlgorithm)
   throws NoSuchAlgorithmException
   {
      return(KeyGenerator.getInstance(
         translateService(KEYGENERATOR_SERVICE, canonicalAlgorithm)));
   }

   /*************************************************************************
    * getKMFInstance() -requests a KeyManagerFactory
    *************************************************************************/
   public static KeyManagerFactory
   getKMFInstance(String canonicalAlgorithm)
   throws NoSuchAlgorithmException
   {
      return(KeyManagerFactory.getInstance(
         translateService(KMF_SERVICE, canonicalAlgorithm)));
   }

   /*************************************************************************
    * getKeyStoreInstance() -requests a KeyStore
    *************************************************************************/
   public static KeyStore
   getKeyStoreInstance(String canonicalType)
   throws KeyStoreException
   {
      return(KeyStore.getInstance(
         translateService(KEYSTORE_SERVICE, canonicalType)));
   }

   /*************************************************************************
    * getMacInstance() -requests an instance of a mac with a given canonical
    * algorithm
    *************************************************************************/
   public static Mac
   getMacInstance(String canonicalAlgorithm)
   throws NoSuchAlgorithmException
   {
      return(Mac.getInstance(translateService(MAC_SERVICE, canonicalAlgorithm)));
   }

   /*************************************************************************
    * getSSLContextInstance() -requests an instance of an SSLContext with a
    * given canonical protocol
    *************************************************************************/
   public static SSLContext
   getSSLContextInstance(String canonicalProtocol)
   throws NoSuchAlgorithmException
   {
      return(SSLContext.getInstance(
         translateService(SSLCONTEXT_SERVICE, canonicalProtocol)));
   }

   /*************************************************************************
    * getSecureRandomInstance() -requests a source of secure random numbers by 
    * canonical name
    *************************************************************************/
   public static SecureRandom
   getSecureRandomInstance(String canonicalAlgorithm)
   throws NoSuchAlgorithmException
   {
      return(SecureRandom.getInstance(
         translateService(SECURERANDOM_SERVICE, canonicalAlgorithm)));
   }

   /***************************************************************************
    * getSignatureInstance() -requests an instance of a Signature using a
    * canonical algorithm name.
    ***************************************************************************/
   public static Signature
   getSignatureInstance(String canonicalAlgorithm)
   throws NoSuchAlgorithmException
   {
      return(Signature.getInstance(
         translateService(SIGNATURE_SERVICE, canonicalAlgorithm)));
   }

   /**
    * getTMFInstance() -request a trust manager factory using a canonical
    * algorithm name
    * @param canonicalAlgorithm a canonical name for the algorithm
    * @return a TrustManagerFactory that uses the requested algorithm
    * @exception NoSuchAlgorithmException if there is no matching algorithm
    **/
   public static TrustManagerFactory
   getTMFInstance(String canonicalAlgorithm)
   throws NoSuchAlgorithmException
   {
      return(TrustManagerFactory.getInstance(
         translateService(TMF_SERVICE, canonicalAlgorithm)));
   }

   /**
    * validateCertificate() -validates a certificate, returning true on
    * success and false otherwise.
    * @param certificate the Certificate to validate
    * @param date the date to use during validation
    * @return true if the certificate is valid, false otherwise
    **/
   public static boolean
   validateCertificate(Certificate certificate, Date date)
   {
      // check certificate type
      if(certificate.getType().equals(CF_X509) == false) {
         // Non-X.509 certificates are rejected before the cast below, which would otherwise throw
         // ClassCastException.
         Logger.LogError("unknown certificate type: " +
            certificate.getType());
         return(false);
      }

      // check the certificate and return true if it passes
      X509Certificate x509 = (X509Certificate)certificate;
      try {
         // Only the validity window is checked against date. No signature or chain is examined
         // here.
         x509.checkValidity(date);
         return(true);
      }
      catch(Exception e) {
         if(e instanceof CertificateNotYetValidException) {
            Logger.LogError("Check system clock; certificate not yet valid " +
            "for " + date);
         }
         else if(e instanceof CertificateExpiredException) {
            Logger.LogError("Certificate expired on " + x509.getNotAfter() +
            " system clock's current time is " + date);
         }
         else {
            Logger.LogError("caught exception validating certificate: " +
            e.toString());
            Logger.LogWarning(e);
         }
         return(false);
      }
   }

   /**
    * validateCertificate() -validates a certificate, returning true on
    * success and false otherwise.  uses the current time.
    * @param certificate the Certificate to validate
    * @return true if the certificate is valid, false otherwise
    **/
   public static boolean
   validateCertificate(Certificate certificate)
   {
      return(validateCertificate(
         certificate, new Date()));
   }

   /**
    * isTrustStoreType() -returns true if the specified KeyStore type
    * can be used to store trusted certificates
    **/
   public static boolean
   isTrustStoreType(String type)
   {
      try {
         // try to create a keystore of the specified type and add
         // a trusted certificate
         KeyStore trustStore = getKeyStoreInstance(type);
         // load(null, null) initializes an empty store. Without it, setCertificateEntry throws
         // KeyStoreException.
         trustStore.load(null, null);
         CertificateFactory cf = getCFInstance(CF_X509);
         // The embedded certificate is only stored, never validated, so its validity dates do not
         // affect the result. Any failure from parsing or from creating the store counts as "not a
         // trust store type".
         Certificate cert =
            cf.generateCertificate(new java.io.ByteArrayInputStream(
               ("-----BEGIN CERTIFICATE-----\nMIIDSTCCAwcCBEj5RWEwCwYHKoZIzjgEAwUAMIGJMQswCQYDVQQGEwJEVTEXMBUG\nA1UECBMORHVtbXkgUHJvdmluY2UxFzAVBgNVBAcTDkR1bW15IExvY2FsaXR5MRsw\nGQYDVQQKExJEdW1teSBPcmdhbml6YXRpb24xEzARBgNVBAsTCkR1bW15IFVuaXQx\nFjAUBgNVBAMTDUR1bW15IFN1YmplY3QwHhcNMDgxMDE4MDIwOTM3WhcNMDkwMTE2\nMDIwOTM3WjCBiTELMAkGA1UEBhMCRFUxFzAVBgNVBAgTDkR1bW15IFByb3ZpbmNl\nMRcwFQYDVQQHEw5EdW1teSBMb2NhbGl0eTEbMBkGA1UEChMSRHVtbXkgT3JnYW5p\nemF0aW9uMRMwEQYDVQQLEwpEdW1teSBVbml0MRYwFAYDVQQDEw1EdW1teSBTdWJq\nZWN0MIIBuDCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdS\nPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/JmYLdrmVCl\npJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith\n1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+GghdabPd7L\nvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj6EwoFhO3\nzwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImo\ng9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYUAAoGBAOhpN8NyZAz+vAK/TjAvgARJ\nu9KQ7bsl9tGkuBU2looxznIlPJc8nnFgJLP/M4HABuD/5AlMydvMK2QWQoFguos9\nV8fMJ4ScrUwpRh5XVhiqrJTyrFLNJ74hshQYqJb1GenS6a08gHekMZRTlKrvRfym\n+lZOjWeb4H7FgZEApMvRMAsGByqGSM44BAMFAAMvADAsAhRIjLzX0cceqRyxrXNM\nlGt0X9yyoQIUcJ7gTxqrY3YvXwgwsRpX0+6Ixvc=\n-----END CERTIFICATE-----\n").getBytes()));
         // A store type that cannot hold trusted certificate entries throws here, which is what
         // the probe relies on.
         trustStore.setCertificateEntry("dummy", cert);
         return(true);
      } catch(Throwable t) {
         // failure
         Logger.LogInformative("KeyStore type '" + type + "' cannot store "
            + "trusted certificates: " + t.toString());
         return(false);
      }
   }

   /**
    * (persistent) list of trust store types to consider, in order of
    * preference
    **/
   private static LinkedList candidateTrustStoreTypes = new LinkedList();

   static {
      // initialize the candidate certificate store type queue with
      // the default KeyStore type
      candidateTrustStoreTypes.addLast(KeyStore.getDefaultType());

      // add additional types
      candidateTrustStoreTypes.addLast(KEYSTORE_BKS);
   }

   /**
    * (persistent, starts null, should never be empty once computed)
    * default trust store type
    **/
   private static String defaultTrustStoreType = null;

   /**
    * getDefaultTrustStoreType() returns null when no trust store type is
    * available
    **/
   public static String
   getDefaultTrustStoreType()
   {
       // The lock covers both the candidate list and the cached result, so the probing runs in
       // only one thread. Candidates are removed as they are tried, which means a failed type is
       // never probed again. The default KeyStore type is tried first, then BKS. Once the list is
       // exhausted without a match, every later call returns null.
       synchronized(candidateTrustStoreTypes) {
           if(defaultTrustStoreType == null) {
               // search for a type that we can use
               String candidateType;
               while(! candidateTrustStoreTypes.isEmpty()) {
                   candidateType = (String)candidateTrustStoreTypes.removeFirst();
                   if(isTrustStoreType(candidateType)) {
                       defaultTrustStoreType = candidateType;
                       Logger.LogInformative(
                           "default trust store type set to '" + 
                           defaultTrustStoreType + "'");
                       break;
                   }
               }
           }

           return(defaultTrustStoreType);
       }
   }

   public static String getKeystoreTypeFromFile(String file_name)
   {
      // The file is not opened. Only its name is used.
      return getKeystoreTypeFromFile(new File(file_name));
   }

   /**
    * Returns the KeyStore type string appropriate for the given keystore
    * file.  If the file is unindentifiable as any kind of keystore, this
    * method returns null.
    *   Note that this method cannot distinquish between certificate files,
    * key files, and other files with a valid certificate file inside them.
    */
   public static String getKeystoreTypeFromFile(File path)
   {
      // Only the extension decides the type. "store.JKS" gives "jks", "certs.p12" gives "pkcs12",
      // and an extension that no Provider accepts as a KeyStore type gives null. A null extension
      // is returned unchanged.
      String extension = FileUtils.GetFileExtension(path);
      if (extension != null)
      {
         extension = extension.toLowerCase();
         // force alternate file extensions into the correct string
         if (extension.equals("p12"))
            extension = "pkcs12";
         // Validate by attempting to create a keystore of given type
         KeyStore ks = null;
         try
         {
            // The lookup goes through translateService, so it may install the Bouncy Castle
            // provider as a side effect.
            ks = getKeyStoreInstance(extension);
         }
         catch (Throwable t)
         {
            Logger.LogTrivial(t);
         }
         if (ks == null)
            extension = null;
      }

      return extension;
   }

   public static KeyStore getTrustedPEMCertificates(String file_name)
   {
      // If no trust store type is available, ks_type is null. Creating the store then fails and is
      // logged, and null is returned.
      return getTrustedPEMCertificates(
         new File(file_name),
         getDefaultTrustStoreType());
   }

   public static KeyStore getTrustedPEMCertificates(
      String file_name,
      String ks_type)
   {
      return getTrustedPEMCertificates(new File(file_name), ks_type);
   }

   public static KeyStore getTrustedPEMCertificates(
      File path,
      String ks_type)
   {
      return getTrustedPEMCertificates(
         path,
         FileUtils.GetBaseName(path),
         ks_type);
   }

   public static KeyStore getTrustedPEMCertificates(
      File path,
      String alias_base,
      String ks_type)
   {
      KeyStore ret_val = null;

      try
      {
         // Create the keystore object
         ret_val = getKeyStoreInstance(ks_type);
         // initialize our trust store
         ret_val.load(null, null);
      }
      catch (Throwable t)
      {
         // ret_val stays null here, so the loading step below is skipped.
         Logger.LogError(
            "Unable to create keystore of type " + ks_type + ": " + t);
         Logger.LogInformative(t);
      }

      if (ret_val != null)
      {
         int num = getTrustedPEMCertificates(path, ret_val, alias_base);
         // A count of 0 covers both an unreadable file and one that holds no certificates. Either
         // way the caller gets null, not an empty store.
         if (num <= 0)
         {
            Logger.LogError(
               "No trusted certificates loaded from file: " + path);
            ret_val = null;
         }
      }

      return ret_val;
   }

   public static int getTrustedPEMCertificates(
      String file_name,
      KeyStore ks)
   {
      File path = new File(file_name);
      return getTrustedPEMCertificates(path, ks, FileUtils.GetBaseName(path));
   }
   
   public static int getTrustedPEMCertificates(
      File path,
      KeyStore ks)
   {
      return getTrustedPEMCertificates(path, ks, FileUtils.GetBaseName(path));
   }
   
   public static int getTrustedPEMCertificates(
      File path,
      KeyStore ks,
      String alias_base)
   {
      InputStream stream = null;
      int ret_val = 0;

      try
      {
         stream = FileUtils.GetPathStream(path);

         if (stream != null)
         {
            // Create X509 certificate factory
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            Collection certs = cf.generateCertificates(stream);
            // The stream is closed as soon as parsing is done. Setting it to null stops the catch
            // block from closing it a second time.
            FileUtils.NoThrowClose(stream);
            stream = null;
            Iterator iter = certs.iterator();
            while (iter.hasNext())
            {
               Object cert = iter.next();
               // Objects that are not Certificates are skipped without being counted, so the alias
               // suffixes stay consecutive.
               if ((cert != null) && (cert instanceof Certificate))
               {
                  String alias = alias_base;
                  if (ret_val > 0)
                  {
                     // The first certificate gets alias_base and later ones get a suffix. With
                     // base "ca", three certificates become "ca", "ca_1" and "ca_2".
                     alias = alias_base + "_" + ret_val;
                  }
                  if (ks.containsAlias(alias))
                  {
                     // An existing entry under the same alias is replaced, not kept alongside the
                     // new one.
                     ks.deleteEntry(alias);
                     Logger.LogWarning("Replacing alias " + alias);
                  }
                  Logger.LogInformative("Adding alias " + alias);
                  ks.setCertificateEntry(alias, (Certificate)cert);
                  ret_val++;
               }
            }
         }
         else
         {
            Logger.LogWarning("Unable to read keystore path " + path);
         }
      }
      catch (Throwable t)
      {
         // Entries added before the failure stay in ks. The returned count includes them.
         Logger.LogError(
            "Unable to load trusted certificates " +
            "from file " + path + ": " + t);
         Logger.LogInformative(t);
         if (stream != null)
            FileUtils.NoThrowClose(stream);
      }

      return ret_val;
   }
}
