/*
 * Manages one update target: a directory whose .updates subdirectory holds an XML configuration, a
 * component database, a package cache, an update log and a lock file. The public constructor
 * validates the layout, loads the configuration (optional keystore, truststore, servers,
 * components), rotates keystore passwords when the configuration asks for it, and then merges
 * installed revisions from the database into the Component objects. checkForUpdates fills each
 * Component's update fields from signed packages already in the cache and from the first update
 * server that answers an XML POST. checkAndApplyUpdates then downloads, verifies and installs
 * packages and rewrites the database. A FileChannel lock on the lock file coordinates processes:
 * checks take a shared lock, while installs, update-log writes and configuration rewrites need an
 * exclusive one.
 */
package com.lorsalix.util.update;

import com.lorsalix.util.ClassLoaderExtension;
import com.lorsalix.util.CryptoService;
import com.lorsalix.util.FileRewriteStream;
import com.lorsalix.util.FileUtils;
import com.lorsalix.util.KeyStoreConverter;
import com.lorsalix.util.Logger;
import com.lorsalix.util.Utilities;
import com.lorsalix.util.XMLSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Per-target state lives in instance fields shared by all methods; the lock field records which
 * file lock this object holds, and updateLog and checkUpdateConfig depend on it being exclusive.
 */
public class UpdateTarget
  implements UpdateConstants
{
   public final static String version_string =
      "$Id: UpdateTarget.java,v 1.45 2009/09/04 16:17:36 builder Exp $";

   /***************************************************************************
    * configuration files/directories
    **************************************************************************/

   private final static String UPDATE_DIR = ".updates";
   /**
    * The cache is configDir/cache and the archive nests inside it as configDir/cache/archived;
    * checkForLocalUpdates lists only the cache's direct entries, so archived packages are not
    * rescanned.
    */
   private final static String CACHE_DIR = "cache";
   private final static String ARCHIVE_DIR = "archived";
   private final static String CONFIG_FILE = "config.xml";
   private final static String DB_FILE = "db.xml";
   /**
    * updateComponentDB serializes to db.xml.new first, moves the current db.xml aside using the
    * db.xml.old name, then renames the new file into place.
    */
   private final static String DB_FILE_NEW = "db.xml.new";
   private final static String DB_FILE_OLD = "db.xml.old";
   private final static String UPDATE_LOG = "update.log";
   /**
    * Only the FileChannel lock on this file matters, not its content; lock() creates it on first
    * use and never deletes it.
    */
   private final static String LOCK_FILE = "lockfile";
   
   /**
    * Algorithm and factory names handed to CryptoService when configureSSL builds the SSL context
    * and when genPassword or configureSSL draw random bytes.
    */
   private final static String DEFAULT_SSL_PROTOCOL = "TLS";
   private final static String DEFAULT_KMF_TYPE = "SunX509";
   private final static String DEFAULT_TMF_TYPE = "SunX509";
   private final static String DEFAULT_PRNG_ALGORITHM = "SHA1PRNG";
   /**
    * Twenty random bytes encode to a 28-character Base64 password in genPassword: six full 3-byte
    * groups give 24 characters, and the last 2 bytes give 4 more with one '=' pad.
    */
   private final static int PASSWORD_BYTES = 20;

   /***************************************************************************
    * XML configuration element/attribute names
    **************************************************************************/

   // general update config
   private final static String UC_ROOT_TAG = "target";
   /**
    * The same tag marks component elements in config.xml, db.xml and the server response, and
    * getElementsByTagName finds them at any depth.
    */
   private final static String UC_COMP_TAG = "component";
   private final static String UC_NAME_TAG = "name";
   private final static String UC_VERSION_TAG = "version";
   private final static String UC_REVISION_TAG = "revision";
   private final static String UC_SUBDIR_PATH_TAG = "subdir_path";
   private final static String UC_SUBDIR_PATTERN_TAG = "subdir_pattern";
   /**
    * Read into Component.continue_on_fail and passed to UpdatePackage.install by applyUpdate.
    */
   private final static String UC_CONTINUE_ON_FAIL_TAG = "continue_on_fail";
   /**
    * Both date attributes are written and parsed with dateFormat, so the DB round-trips through
    * the pattern "yyyy-MM-dd HH:mm:ss z".
    */
   private final static String UC_INSTALL_DATE_TAG = "install_date";
   private final static String UC_LAST_UPDATE_TAG = "last_update";
   private final static String UC_SERVER_TAG = "server";
   private final static String UC_URL_TAG = "url";

   // keystore/truststore config
   private final static String UC_KEYSTORE_TAG = "keystore"; 
   /**
    * Value has the form fileType[:storeType], for example 'pem' or 'pkcs12:PKCS12';
    * KeyStoreInfo.parseType splits and checks it.
    */
   private final static String UC_TYPE_TAG = "type";
   private final static String UC_PROVIDER_TAG = "provider";
   private final static String UC_FILE_TAG = "file";
   private final static String UC_PASSWORD_TAG = "password";
   /**
    * When true on a password-based store, checkUpdateConfig replaces the store with a copy under a
    * random password. KeyStoreInfo.genConfig never writes this attribute, so the rewritten
    * configuration does not ask for another change.
    */
   private final static String UC_CHPASS_TAG = "change_password";
   private final static String UC_TRUSTSTORE_TAG = "truststore"; 
   /**
    * Stored as doTimeCheck and passed to UpdatePackage.verifySignature for every package check.
    */
   private final static String UC_TIMECHECK_TAG = "time_check";
   private final static String UC_ENABLED_TAG = "enabled";

   /***************************************************************************
    * server update request configuration
    **************************************************************************/

   // lock type constants, for lock() method
   private final static boolean SHARED = true;
   /**
    * These booleans are fed straight into FileChannel's shared flag. Elsewhere lock(!SHARED, ...)
    * asks for an exclusive lock, unlock(!EXCLUSIVE) means sharedOnly=true, and unlock(EXCLUSIVE)
    * means sharedOnly=false, which releases any lock.
    */
   private final static boolean EXCLUSIVE = false;

   // nowait constant, for lock() and waitForLock parameters
   private final static boolean NOWAIT = false;

   /**
    * The request is <update version="0.5"> with one <component name version revision/> child per
    * known component; see genUpdateRequest.
    */
   private final static String REQ_ROOT_TAG = "update";
   private final static String REQ_VERSION_TAG = "version";
   private final static String REQ_COMP_TAG = "component";
   private final static String REQ_NAME_TAG = "name";
   private final static String REQ_REVISION_TAG = "revision";

   /**
    * Operation and status words for updateLog, giving lines of the form '<date> UPDATE OK
    * <summary>' or '<date> CONFIG FAIL <message>'.
    */
   private final static String LOG_CONFIG = "CONFIG";
   private final static String LOG_INSTALL = "INSTALL";
   private final static String LOG_UPDATE = "UPDATE";
   private final static String LOG_SUCCESS = "OK";
   private final static String LOG_FAILURE = "FAIL";

   /**
    * Matched case-insensitively by isSupportedProtocol; Server rejects any other URL scheme at
    * configuration time.
    */
   private final static String PROTO_HTTP = "http";
   private final static String PROTO_HTTPS = "https";
   /**
    * 1024 * 100 = 102400 bytes; requestUpdateInfoFromServer refuses larger responses, and
    * responses with no Content-Length, before reading any body.
    */
   private final static int MAX_RESPONSE_SIZE = 1024 * 100;

   /**
    * Captured when the class is initialized, before configureSSL can replace the JVM default with
    * whatever hostnameVerifier() returns, so this field keeps the platform's own verifier even if
    * a subclass override has been installed.
    */
   private final static HostnameVerifier PLATFORM_HOSTNAME_VERIFIER =
      HttpsURLConnection.getDefaultHostnameVerifier();

   /***************************************************************************
    * classes
    **************************************************************************/

   /***************************************************************************
    * Local class for storing keystore information
    **************************************************************************/

   private class KeyStoreInfo
   {
      /**
       * Element name of the source, 'keystore' or 'truststore'; used in messages, as genNewPath's
       * fallback base name and as the element name genConfig writes back.
       */
      private String tag = null;
      /**
       * Directory that path is resolved against; loadConfig passes the .updates directory.
       */
      private File dir = null;
      /**
       * File name relative to dir, as written in the configuration; changePassword gives the new
       * info a fresh name so the old file survives until the switchover.
       */
      private String path = null;
      private File file = null;
      /**
       * Raw type string, kept so genConfig writes back exactly what was configured.
       */
      private String type = null;
      private String fileType = null;
      /**
       * KeyStore type actually instantiated; for password stores it always equals fileType
       * ignoring case.
       */
      private String storeType = null;
      private String provider = null;
      /**
       * Stays null for PEM; for other types it is required and is also used by configureSSL to
       * unlock the client keys.
       */
      private String password = null;
      private boolean needsPasswordChange = false;
      /**
       * Defaults to true when the time_check attribute is absent.
       */
      private boolean doTimeCheck = true;
      /**
       * Never null after the element constructor, which turns a failed load into a configuration
       * error.
       */
      private KeyStore keystore = null;

      /**
       * Leaves every field at its default; changePassword fills them in by hand.
       */
      protected KeyStoreInfo()
      {
      }

      /**
       * Reads file, type, provider, password and flags from the element and loads the store at
       * once, so a missing or unreadable file fails loadConfig. parseType must run before
       * usesPassword, which depends on fileType.
       */
      protected KeyStoreInfo(File dir, Element element)
        throws UpdateTargetException
      {
         this();
         this.tag = element.getTagName();
         this.dir = dir;
         this.path = getRequiredConfigAttribute(element, UC_FILE_TAG);
         this.file = new File(this.dir, this.path);
         this.type = getRequiredConfigAttribute(element, UC_TYPE_TAG);
         parseType(this.type);
         this.provider = getOptionalConfigAttribute(element, UC_PROVIDER_TAG);
         // Only non-PEM stores take a password; for PEM the password and change_password
         // attributes are merely warned about and skipped.
         if (usesPassword())
         {
            this.password = getRequiredConfigAttribute(element, UC_PASSWORD_TAG);
            if (element.hasAttribute(UC_CHPASS_TAG))
               this.needsPasswordChange = XMLSupport.GetBoolAttribute(element, UC_CHPASS_TAG);
         }
         else
         {
            ignoreAttribute(element, UC_PASSWORD_TAG);
            ignoreAttribute(element, UC_CHPASS_TAG);
         }
         if (element.hasAttribute(UC_TIMECHECK_TAG))
            this.doTimeCheck = XMLSupport.GetBoolAttribute(element, UC_TIMECHECK_TAG);

         // loadKeyStore logs its own exception and returns null, which is turned here into a
         // thrown configuration error.
         this.keystore = loadKeyStore();

         if (this.keystore == null)
            configError("failed to load " + tag);
      }

      // type is "fileType[:storeType]"
      private void parseType(String type) throws UpdateTargetException
      {
         // The split limit of 2 keeps everything after the first colon: 'pkcs12:PKCS12' gives
         // fileType 'pkcs12' and storeType 'PKCS12', while 'jks' gives storeType ''.
         String[] fields = type.split(":", 2);
         this.fileType = fields[0];
         this.storeType = (fields.length > 1) ? fields[1] : "";
         // For password stores the store type must be empty, in which case it copies the file
         // type, or equal it ignoring case; 'jks:pkcs12' is rejected.
         if (usesPassword())
         {
            if (storeType.equals(""))
               storeType = fileType;
            else if (!fileType.equalsIgnoreCase(storeType))
               configError(tag + ": split store type not valid for file type '" + fileType + "'");
         }
         else
         {
            // For PEM an empty store type falls back to CryptoService's default trust store type,
            // and a null default is a configuration error; 'pem:jks' keeps 'jks'.
            if (storeType.equals(""))
            {
               storeType = CryptoService.getDefaultTrustStoreType();
               if (storeType == null)
                  configError(tag + ": no default store type for file type '"
                    + fileType + "'");
               else
                  Logger.LogInformative(tag + ": using default store type " +
                    "'" + storeType + "'" + " for file type " + "'"
                    + fileType + "'");
            }
         }
      }

      private boolean isPEM()
      {
         if (fileType == null)
            return false;
         return fileType.equalsIgnoreCase("pem");
      }

      private boolean usesPassword()
      {
         if (isPEM())
            return false;
         return true;
      }

      private void ignoreAttribute(Element element, String attr)
      {
         if (element.hasAttribute(attr))
            Logger.LogWarning("attribute '" + attr + "' not applicable to "
               + tag + " of type '" + fileType + "' (ignored)");
      }

      /**
       * PEM certificates are read through CryptoService into a store of storeType. Other types are
       * loaded with the password, through the named provider when one is configured. Any exception
       * is logged and yields null.
       */
      private KeyStore loadKeyStore()
      {
         if (isPEM())
            return CryptoService.getTrustedPEMCertificates(file.getPath(), storeType);
         try
         {
            KeyStore ks;
            if (provider != null)
               ks = KeyStore.getInstance(storeType, provider);
            else
               ks = CryptoService.getKeyStoreInstance(storeType);
            FileInputStream is = new FileInputStream(file);
            try
            {
               ks.load(is, password.toCharArray());
            }
            finally
            {
               // Closing in finally releases the file even when load throws for a wrong password
               // or corrupt data.
               is.close();
            }
            return ks;
         }

         catch (Exception e)
         {
            Logger.LogError("caught exception loading " + tag + " " +
              file.getPath() + ": " + e.toString());
            return null;
         }
      }

      /**
       * Maps a store type to a file extension: 'PKCS12' gives 'p12', 'JKS' gives 'jks'.
       */
      private String getExtension(String ksType)
      {
         String ext = ksType.toLowerCase();
         if (ext.equals("pkcs12"))
            ext = "p12";
         return ext;
      }

      /**
       * Builds the first unused sibling name with a counter: path 'keys.p12' with store type
       * PKCS12 tries 'keys_1.p12'; 'keys_3.jks' continues at 'keys_4.jks'; '.p12' has an empty
       * base, so it falls back to the tag, e.g. 'keystore_1.p12'.
       */
      private String genNewPath()
      {
         String basePath = this.path;
         int lastDot = this.path.lastIndexOf('.');
         if (lastDot >= 0)
            basePath = this.path.substring(0, lastDot);

         long i = 0;
         // A trailing _N is split off and N becomes the counter's start, so successive rotations
         // step the number up instead of piling up suffixes.
         Pattern p = Pattern.compile("^(.*)_(\\d+)$");
         Matcher m = p.matcher(basePath);
         if (m.matches())
         {
            basePath = m.group(1);
            i = Long.parseLong(m.group(2));
         }

         if (basePath.length() <= 0)
            basePath = this.tag;

         // The counter is incremented before each try and stops below Integer.MAX_VALUE, returning
         // null if every name up to that point exists.
         while ((i += 1) < Integer.MAX_VALUE)
         {
            String newPath = basePath + "_" + i + "." +
               getExtension(this.storeType);

            File newFile = new File(this.dir, newPath);
            if (!newFile.exists())
               return newPath;
         }

         return null;
      }

      /**
       * Produces a new KeyStoreInfo with the same settings, a fresh random password and a
       * converted copy of the store; with writeFile it also stores the copy under a new file name.
       * This object is left unchanged, and on any failure null is returned.
       */
      public KeyStoreInfo changePassword(boolean writeFile)
      {
         Logger.LogTrivial("start changePassword()");

         if (!usesPassword())
         {
            Logger.LogError("password not used for type '" + fileType + "'");
            return null;
         }

         Logger.LogTrivial("   initializing new KeyStoreInfo()");

         KeyStoreInfo newKSI = new KeyStoreInfo();
         newKSI.tag = this.tag;
         newKSI.dir = this.dir;
         newKSI.type = this.type;
         newKSI.fileType = this.fileType;
         newKSI.storeType = this.storeType;
         newKSI.provider = this.provider;
         newKSI.password = genPassword();
         newKSI.needsPasswordChange = false;
         newKSI.doTimeCheck = this.doTimeCheck;

         Logger.LogTrivial("   calling KeyStoreConverter.convert()");

         // KeyStoreConverter.convert builds the new store of storeType under the new password; a
         // null result aborts before anything is written.
         newKSI.keystore = KeyStoreConverter.convert(this.keystore, this.password,
           newKSI.storeType, newKSI.password, false);
         if (newKSI.keystore == null)
         {
            Logger.LogError("password change failed for " + newKSI.tag);
            return null;
         }

         // Without writeFile the returned info has no path or file and exists only in memory;
         // updateKeyStoreInfo always passes true.
         if (writeFile)
         {
            Logger.LogTrivial("   generating new keystore filename");

            newKSI.path = genNewPath();
            newKSI.file = new File(newKSI.dir, newKSI.path);

            try
            {
               Logger.LogTrivial("   opening output stream");

               OutputStream os = new FileRewriteStream(newKSI.file);

               Logger.LogTrivial("   storing new keystore");

               // The store is written with the new password; the configuration that names this
               // file is only switched later by checkUpdateConfig.
               newKSI.keystore.store(os, newKSI.password.toCharArray());
               os.close();
            }

            catch (Exception e)
            {
               Logger.LogError("caught exception writing keystore file " +
                 newKSI.file.getPath() + ": " + e.toString());
               return null;
            }
         }

         Logger.LogTrivial("end changePassword()");

         return newKSI;
      }

      /**
       * Writes file, type, optional provider, password (absent for PEM) and time_check;
       * change_password is deliberately not among them.
       */
      public Element genConfig(Document document)
      {
         Element element = document.createElement(this.tag);
         element.setAttribute(UC_FILE_TAG, this.path);
         element.setAttribute(UC_TYPE_TAG, this.type);
         if (this.provider != null)
            element.setAttribute(UC_PROVIDER_TAG, this.provider);
         if (this.password != null)
            element.setAttribute(UC_PASSWORD_TAG, this.password);
         element.setAttribute(UC_TIMECHECK_TAG, "" + this.doTimeCheck);

         return element;
      }
   
   } // end KeyStoreInfo (local class) defs
   
   /***************************************************************************
    * Component (inner class)
    **************************************************************************/

   public class
   Component
   {
      private String name;
      private String version;
      /**
       * Empty or null means not installed (see isInstalled); loadComponentDB and applyUpdate are
       * the only places that set a real revision.
       */
      private String installedRevision;
      private Date installationDate;
      private Date lastUpdateDate;
      /**
       * False for placeholders created from DB entries that the configuration no longer lists;
       * such components are never updated but stay in the DB.
       */
      private boolean isConfigured;
      private String subDirPath;
      private String subDirPattern;
      private boolean continue_on_fail;
      /**
       * Fields from here on are per-check state reset by clearUpdateInfo: cachedRevision is the
       * revision of a verified package on disk, unverifiedRevision is what a server offered, the
       * URLs say where to fetch it, and updateSize is a file length or a server-reported size in
       * bytes.
       */
      private boolean updateAvailable;
      private boolean updateApplied;
      private String cachedRevision;
      private String unverifiedRevision;
      private URL packageURL;
      private URL signatureURL;
      private UpdatePackage updatePackage;
      private long updateSize;

      /**
       * continue_on_fail defaults to true, so a configuration without that attribute asks install
       * to continue past failures.
       */
      protected Component()
      {
         this.name = null;
         this.version = null;
         this.installedRevision = null;
         this.installationDate = null;
         this.lastUpdateDate = null;
         this.isConfigured = false;
         this.subDirPath = null;
         this.subDirPattern = null;
         this.continue_on_fail = true;

         clearUpdateInfo();
      }

      /**
       * Leaves name, version and installation fields alone, so it can run before every check
       * without losing what is installed.
       */
      public void clearUpdateInfo()
      {
         this.updateAvailable = false;
         this.updateApplied = false;
         this.cachedRevision = null;
         this.unverifiedRevision = null;
         this.packageURL = null;
         this.signatureURL = null;
         this.updatePackage = null;
         this.updateSize = 0;
      }

      /**
       * Built from a config <component> element; exactly one of subdir_path and subdir_pattern
       * must be present.
       */
      public Component(Element element)
        throws UpdateTargetException
      {
         this();

         this.name = getRequiredConfigAttribute(element, UC_NAME_TAG);
         this.version = getRequiredConfigAttribute(element, UC_VERSION_TAG);
         // Starts as not installed; loadComponentDB later copies the DB revision only when the DB
         // entry's version matches.
         this.installedRevision = "";

         this.subDirPath = 
           getOptionalConfigAttribute(element, UC_SUBDIR_PATH_TAG);
         this.subDirPattern = 
           getOptionalConfigAttribute(element, UC_SUBDIR_PATTERN_TAG);
         if (this.subDirPath == null && this.subDirPattern == null)
            configError("either <subdir_path> " +
              "or <subdir_pattern> must be specified");
         if (this.subDirPath != null && this.subDirPattern != null)
            configError("only one of <subdir_path> " +
              "and <subdir_pattern> may be specified");

         String continueOnFail = 
           getOptionalConfigAttribute(element, UC_CONTINUE_ON_FAIL_TAG);
         // If Utilities.parseBoolean throws, the error is logged and the default true is kept
         // rather than failing the configuration.
         if (continueOnFail != null)
            try 
            {
               this.continue_on_fail = Utilities.parseBoolean(continueOnFail);
            }
            catch (Throwable t) 
            {
               Logger.LogError(t);
            } 

         this.isConfigured = true;
      }

      /**
       * Writes name, version, whichever subdirectory attribute is set, and continue_on_fail, which
       * is always written explicitly.
       */
      public Element genConfig(Document document)
      {
         Element element = document.createElement(UC_COMP_TAG);

         element.setAttribute(UC_NAME_TAG, getName());
         element.setAttribute(UC_VERSION_TAG, getVersion());

         String subDirPath = getSubDirPath();
         if (subDirPath != null) 
            element.setAttribute(UC_SUBDIR_PATH_TAG, subDirPath);

         String subDirPattern = getSubDirPattern();
         if (subDirPattern != null) 
            element.setAttribute(UC_SUBDIR_PATTERN_TAG, subDirPattern);

         element.setAttribute(UC_CONTINUE_ON_FAIL_TAG, 
           Boolean.toString(continueOnFail()));

         return element;
      }
   
      public String getName()
        { return this.name; }

      public String getVersion()
        { return this.version; }

      public String getInstalledRevision()
        { return this.installedRevision; }
      public Date getInstallationDate() 
        { return this.installationDate; }
      public Date getLastUpdateDate()
        { return this.lastUpdateDate; }

      public boolean isConfigured()
        { return this.isConfigured; }
      public boolean isInstalled()
        { return (installedRevision != null) && (installedRevision.length() > 0); }

      public String getSubDirPath()
        { return this.subDirPath; }
      public String getSubDirPattern()
        { return this.subDirPattern; }
      public boolean continueOnFail()
        { return this.continue_on_fail; }

      public boolean updateAvailable()
        { return this.updateAvailable; }
      public boolean updateApplied()
        { return this.updateApplied; }

      /**
       * Prefers the verified cached revision unless the server offered a greater one, comparing
       * strings with compareTo: cached '5', unverified '7' gives '7'; cached '5' alone gives '5';
       * both null gives null.
       */
      public String getAvailableRevision()
      {
         String result = this.cachedRevision;
         if (result == null)
            result = this.unverifiedRevision;
         else if (this.unverifiedRevision != null && 
                  this.unverifiedRevision.compareTo(this.cachedRevision) > 0)
            result = this.unverifiedRevision;
         return result;
      }

      /**
       * Falls back to the installed revision when nothing is offered, so an uninstalled component
       * with no offer yields ''.
       */
      public String getLatestKnownRevision()
      {
         String latestRevision = getAvailableRevision();
         if (latestRevision == null) 
            latestRevision = getInstalledRevision();
         return latestRevision;
      }

      public URL getPackageURL()
        { return this.packageURL; }
      public URL getSignatureURL()
        { return this.signatureURL; }
      public UpdatePackage getUpdatePackage()
        { return this.updatePackage; }
      public long getUpdateSize()
        { return this.updateSize; }
   }   // end Component inner class defs

   /**************************************************************************
    * Server (inner class)
    *************************************************************************/

   public class
   Server
   {
      private URL url = null;
      private boolean enabled = true;

      public Server()
        {}

      /**
       * URL and enabled flag are parsed in one try, so a malformed URL or enabled value becomes a
       * configuration error; because configError throws, url is set by the protocol check.
       */
      public Server(Element element)
        throws UpdateTargetException
      {
         this();
         String urlString = getRequiredConfigAttribute(element, UC_URL_TAG);
         String enabledString =
            getOptionalConfigAttribute(element, UC_ENABLED_TAG);

         try
         {
            this.url = new URL(urlString);
            if (enabledString != null)
               this.enabled = Utilities.parseBoolean(enabledString);
         }

         catch (Exception e)
         {
            configError("caught exception processing update server specification"
              + ": " + e.toString());
         }

         String protocol = url.getProtocol();
         if (!isSupportedProtocol(protocol))
            configError("server protocol '" + protocol + "' is not supported " +
             "in this version");
      }

      /**
       * The enabled flag is always written, even when true.
       */
      public Element genConfig(Document document)
      {
         Element element = document.createElement(UC_SERVER_TAG);

         element.setAttribute(UC_URL_TAG, this.url.toString());
         element.setAttribute(UC_ENABLED_TAG, Boolean.toString(this.enabled));

         return element;
      }

      public URL getURL()
        { return this.url; }

      public boolean isEnabled()
        { return this.enabled; }
   }

   /***************************************************************************
    * instance variables
    **************************************************************************/

   private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
   private File targetDir = null;
   private File configDir = null;
   private File cacheDir = null;
   private File archiveDir = null;
   private File configFile = null;
   private File dbFile = null;
   private File logFile = null;
   /**
    * Opened lazily by the first updateLog call and kept open for the rest of the object's life.
    */
   private PrintWriter logWriter = null;

   /**
    * Optional client keystore; when present, configureSSL builds key managers from it.
    */
   private KeyStoreInfo keyInfo = null;
   /**
    * Required by loadConfig; its store verifies package signatures and is the SSL trust anchor.
    */
   private KeyStoreInfo trustInfo = null;

   /**
    * Maps component name to Component; iteration order is not defined, so any array built from it
    * comes in arbitrary order.
    */
   private Map components = new HashMap();
   /**
    * Kept in configuration order, which checkUpdateServers tries in turn.
    */
   private Server[] servers = null;

   /**
    * Set once configureSSL succeeds, after which later calls return at once.
    */
   private SSLContext sslContext = null;

   /**
    * File lock this object currently holds, or null; lock and unlock are the only methods that
    * change it.
    */
   private FileLock lock = null;

   /**
    * Both stay -1 until a check or apply completes validly.
    */
   private int available = -1;
   private int applied = -1;

   /***************************************************************************
    * protected methods
    **************************************************************************/

   protected
   UpdateTarget()
   {
      // Every constructor chains here, so ClassLoaderExtension is asked to load lib/serializer.jar
      // before any configuration is read or XML serialized.
      ClassLoaderExtension.LoadJar("lib/serializer.jar");
   }

   /**
    * Appends one timestamped line to update.log, only while this object holds a valid exclusive
    * lock; otherwise the entry is dropped with an error. The PrintWriter is opened with autoflush,
    * so each println reaches the file immediately.
    */
   protected void 
   updateLog(String op, String status, String message)
   {
      if (lock == null || lock.isShared() || !lock.isValid())
      {
         Logger.LogError("target must be locked before writing to the update log");
         return;
      }
      if (logWriter == null)
      {
         try
         {
            logWriter = new PrintWriter(FileRewriteStream.Append(logFile, false), true);
         }
         catch (Exception e)
         {
            Logger.LogError("caught exception opening log file for output: " + 
              e.toString());
            return;
         }
      }
      String line = dateFormat.format(new Date()) + " " +
        op + " " + status + " " + message;
      logWriter.println(line);
   }

   private String getComponentOp(Component component)
   {
      return (component.isInstalled()) ? LOG_UPDATE : LOG_INSTALL;
   }

   /**
    * Builds e.g. 'core ver. 2 rev. 10 -> 11' for an installed component and 'core ver. 2 rev. 11'
    * for a new install, using the available revision as the target.
    */
   private String getComponentSummary(Component component)
   {
      String summary = component.getName() + " ver. " + component.getVersion() 
        + " rev. ";
      if (component.isInstalled())
         summary += component.getInstalledRevision() + " -> ";
      summary += component.getAvailableRevision();
      return summary;
   } 

   private void logComponentSuccess(Component component)
   {
      updateLog(getComponentOp(component), LOG_SUCCESS, 
        getComponentSummary(component));
   }

   private void logComponentFailure(Component component, String error)
   {
      Logger.LogError(error);
      updateLog(getComponentOp(component), LOG_FAILURE, 
        getComponentSummary(component) + ": " + error);
   }

   private void logConfigSuccess(String message)
   {
      updateLog(LOG_CONFIG, LOG_SUCCESS, message);
   }

   private void logConfigFailure(String message)
   {
      updateLog(LOG_CONFIG, LOG_FAILURE, message);
   }

   /**
    * The three prefixes label the source of a failure in thrown messages; dbErrPrefix and
    * configErrPrefix need configFile and dbFile set first.
    */
   private String configErrPrefix()
   {
      return "error in configuration file " + configFile.getPath() + ": ";
   }

   private String serverErrPrefix()
   {
      return "error in server response: ";
   }

   private String dbErrPrefix()
   {
      return "error in DB file " + dbFile.getPath() + ": ";
   }

   /**
    * Always throws, so code after a call only runs when the checked rule held.
    */
   private void configError(String message)
     throws UpdateTargetException
   {
      throw new UpdateTargetException(configErrPrefix() + message);
   }

   private void serverError(String message)
     throws UpdateTargetException
   {
      throw new UpdateTargetException(serverErrPrefix() + message);
   }

   /**
    * DOM getAttribute returns an empty string for a missing attribute, so missing and empty are
    * treated alike.
    */
   private String 
   getRequiredAttribute(Element element, String name, String errPrefix)
     throws UpdateTargetException
   {
      String attr = element.getAttribute(name);
      if (attr.length() < 1) 
         throw new UpdateTargetException(errPrefix + 
           "missing required attribute '" + name + "' in element <" + 
           element.getTagName() + ">");
      return attr;
   }

   private String 
   getRequiredConfigAttribute(Element element, String name)
     throws UpdateTargetException
   {
      return getRequiredAttribute(element, name, configErrPrefix());
   }

   private String 
   getRequiredDBAttribute(Element element, String name)
     throws UpdateTargetException
   {
      return getRequiredAttribute(element, name, dbErrPrefix());
   }

   /**
    * Maps the empty string DOM returns for a missing attribute to null, which callers use as 'not
    * given'.
    */
   private String 
   getOptionalConfigAttribute(Element element, String name)
   {
      String attr = element.getAttribute(name);
      if (attr.length() < 1) 
         return null;
      return attr;
   }

   private String 
   getRequiredResponseAttribute(Element element, String name)
     throws UpdateTargetException
   {
      return getRequiredAttribute(element, name, serverErrPrefix());
   }

   /**
    * A missing or empty attribute yields null; a value that does not match dateFormat throws
    * through configError.
    */
   private Date 
   getDateAttribute(Element element, String name)
     throws UpdateTargetException
   {
      Date date = null;
      String attr = element.getAttribute(name);
      if (attr.length() > 0)
      {
         try
         {
            date = dateFormat.parse(attr);
         }

         catch (Exception e)
         {
            configError("exception parsing date: " + e.toString());
            return null;
         }
      }
      return date;
   }

   private boolean 
   isSupportedProtocol(String protocol)
   {
      if (protocol.equalsIgnoreCase(PROTO_HTTPS))
         return true;
      if (protocol.equalsIgnoreCase(PROTO_HTTP))
         return true;
      return false;
   }

   /**
    * Parses config.xml and fills keyInfo, trustInfo, components and servers in that order;
    * keystores are loaded from disk as part of this. Every rule violation thrown by configError is
    * caught below, logged, and turned into false.
    */
   private boolean
   loadConfig()
   {
      try
      {
         FileReader confReader = new FileReader(configFile);

         Document xml = XMLSupport.ParseXMLSource(confReader);
         // The reader is closed right after parsing, before any keystore files are opened.
         FileUtils.NoThrowClose(confReader);

         if (xml == null)
         {
            Logger.LogError("failed to parse configuration file " +
              configFile.getPath());
            return false;
         }

         NodeList keystoreXML = xml.getElementsByTagName(UC_KEYSTORE_TAG);
         if (keystoreXML != null)
         {
            // At most one keystore; zero means no client certificate is presented over HTTPS.
            if (keystoreXML.getLength() > 1)
               configError("must contain at most one <keystore> element");
            if (keystoreXML.getLength() > 0)
               this.keyInfo = new KeyStoreInfo(this.configDir, (Element) keystoreXML.item(0));
         }
   
         NodeList truststoreXML = xml.getElementsByTagName(UC_TRUSTSTORE_TAG);
         // Exactly one truststore, so trustInfo is never null once loading succeeds.
         if (truststoreXML == null || truststoreXML.getLength() != 1)
            configError("must contain exactly one <truststore> element");
         this.trustInfo = new KeyStoreInfo(this.configDir, (Element) truststoreXML.item(0));

         NodeList componentsXML = xml.getElementsByTagName(UC_COMP_TAG);
         if (componentsXML == null || componentsXML.getLength() < 1)
            configError("must contain at least one <component> element");
   
         // Each name may appear once; a second element with the same name fails the whole load.
         for (int i = 0; i < componentsXML.getLength(); i++)
         {
            Component component = new Component((Element) componentsXML.item(i));
            String name = component.getName();
            if (getComponent(name) != null)
               configError("duplicate component '" + name + "'");
            putComponent(name, component);
         }
   
         NodeList serversXML = xml.getElementsByTagName(UC_SERVER_TAG);
         if (serversXML == null || serversXML.getLength() < 1)
            configError("must contain at least one <server> element");
   
         // Servers keep document order, which is the order checkUpdateServers tries them in.
         int numServers = serversXML.getLength();
         servers = new Server[numServers];
         for (int i = 0; i < numServers; i++)
            servers[i] = new Server((Element) serversXML.item(i));
      }

      catch (Exception e)
      {
         Logger.LogError(e.toString());
         return false;
      }

      return true;
   } // end loadConfig() method defs

   /**
    * Merges db.xml into the configured components. A missing file means nothing installed yet and
    * is not an error; an unreadable document or a bad entry returns false.
    */
   private boolean
   loadComponentDB()
   {
      FileReader dbReader = null;
      try
      {
         dbReader = new FileReader(dbFile);
      }
      catch (FileNotFoundException e)
      {
         // A missing DB counts as a fresh target: loading succeeds and every component stays
         // uninstalled.
         Logger.LogWarning("cannot open component DB: " + e.toString());
         return true;
      }

      Document xml = XMLSupport.ParseXMLSource(dbReader);
      FileUtils.NoThrowClose(dbReader);
      if (xml == null)
      {
         Logger.LogError("failed to read component DB " + dbFile.getPath());
         return false;
      }

      NodeList componentsXML = xml.getElementsByTagName(UC_COMP_TAG);
      if (componentsXML == null || componentsXML.getLength() < 1)
      {
         Logger.LogWarning("component DB is empty");
         return true;
      }

      for (int i = 0; i < componentsXML.getLength(); i++)
      {
         try
         {
            Element componentElement = (Element) componentsXML.item(i);
   
            String name = getRequiredDBAttribute(componentElement, UC_NAME_TAG);
            String version = getRequiredDBAttribute(componentElement, UC_VERSION_TAG);
            String revision = getRequiredDBAttribute(componentElement, UC_REVISION_TAG);
            Date installationDate =
               getDateAttribute(componentElement, UC_INSTALL_DATE_TAG);
            Date lastUpdateDate =
               getDateAttribute(componentElement, UC_LAST_UPDATE_TAG);

            Component component = getComponent(name);
            // An installed but unconfigured component becomes a placeholder with isConfigured
            // false, so its DB entry survives later rewrites without it being updated.
            if (component == null)
            {
               Logger.LogWarning("component '" + name + "' installed but not " +
                 "in configuration");
               component = new Component();
               component.name = name;
               component.version = version;
               component.installedRevision = revision;
               component.installationDate = installationDate;
               component.lastUpdateDate = lastUpdateDate;
               component.isConfigured = false;
               putComponent(name, component);
            }
            else if (!version.equals(component.version))
            {
               // A version mismatch clears the installed revision, so the configured version is
               // treated as a fresh install; the DB dates are not carried over.
               component.installedRevision = "";
               Logger.LogWarning("installed version " + version + " of " +
                 "component '" + name + "' does not match configured version " +
                 component.version + "; assuming version upgrade");
            }
            else
            {
               component.installedRevision = revision;
               component.installationDate = installationDate;
               component.lastUpdateDate = lastUpdateDate;
            }
         }

         catch (Exception e)
         {
            Logger.LogError("caught exception loading component DB: " + 
              e.toString());
            return false;
         }
         
      }

      return true;
   } // end loadComponentDB() method defs

   // generate a random password (returned Base64-encoded)
   private
   String genPassword()
   {
      try
      {
         // Returns null when the PRNG cannot be created, after logging.
         SecureRandom prng = CryptoService.getSecureRandomInstance(DEFAULT_PRNG_ALGORITHM);
         byte[] bytes = new byte[PASSWORD_BYTES];
         prng.nextBytes(bytes);
         byte[] encoded = Base64.encodeBase64(bytes);
         return new String(encoded);
      }
      catch (Exception e)
      {
         Logger.LogError("caught exception generating new password: " + e.toString());
         return null;
      }
   }

   /**
    * Builds a fresh config DOM from the current fields: keystore, truststore, servers, then
    * components. Because the constructor runs checkUpdateConfig before loadComponentDB, DB
    * placeholders are not yet in components when this runs there.
    */
   private Document
   generateConfiguration()
   {
      try
      {
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         dbf.setValidating(false);
         DocumentBuilder db = dbf.newDocumentBuilder();
   
         Document document = db.newDocument();
   
         Element root = document.createElement(UC_ROOT_TAG);
         document.appendChild(root);

         // The header comment stamps the generation time using Date.toString.
         String dateStr = (new Date()).toString();

         String comment = " Update service configuration file.\n" +
           "       Auto-generated on " + dateStr + "\n" +
           "       Manual editing of this file is not recommended. ";

         root.appendChild(document.createComment(comment));
   
         if (keyInfo != null)
         {
            Element ksElement = keyInfo.genConfig(document);
            root.appendChild(ksElement);
         }

         if (trustInfo != null)
         {
            Element tsElement = trustInfo.genConfig(document);
            root.appendChild(tsElement);
         }

         Server[] servers = getServers();
         for (int i = 0; i < servers.length; i++)
         {
            Element serverElement = servers[i].genConfig(document);
            root.appendChild(serverElement);
         }

         // Components come out in the map's arbitrary order.
         Component[] components = getAllComponents();
         for (int i = 0; i < components.length; i++)
         {
            Element compElement = components[i].genConfig(document);
            root.appendChild(compElement);
         }

         return document;
      }

      catch (Exception e)
      {
         Logger.LogError("caught exception generating configuration: " +
           e.toString());
         return null;
      }
   }

   /**
    * Serializes generateConfiguration's document into the given file; false if generation or
    * writing fails, with the writer closed either way.
    */
   private boolean
   outputConfiguration(File file)
   {
      Document config = generateConfiguration();
      Writer writer = null;

      if (config == null)
         return false;

      try
      {
         // No XML declaration and a 2-space indent, giving a hand-readable file.
         Properties xmlProps = OutputPropertiesFactory.getDefaultMethodProperties("xml");
         xmlProps.setProperty("omit-xml-declaration", "yes");
         xmlProps.setProperty("indent", "yes");
         xmlProps.setProperty("{http://xml.apache.org/xalan}indent-amount", "2");
         Serializer serializer = SerializerFactory.getSerializer(xmlProps);
   
         writer = (new FileRewriteStream(file)).getWriter();
         serializer.setWriter(writer);
         serializer.asDOMSerializer().serialize(config);
      }
   
      catch (Exception e)
      {
         Logger.LogError("caught exception writing configuration: " + 
           e.toString());
         return false;
      }

      finally
      {
         FileUtils.NoThrowClose(writer);
      }
       
      return true;
   }

   /**
    * Rotates one store's password into a new file and records the outcome in the update log, which
    * requires the exclusive lock checkUpdateConfig holds; failure throws.
    */
   private KeyStoreInfo updateKeyStoreInfo(KeyStoreInfo ksi)
     throws UpdateTargetException
   {
      KeyStoreInfo newKSI = ksi.changePassword(true);
      if (newKSI == null) 
      {
         String message = "failed to generate new " + ksi.tag;
         logConfigFailure(message);
         throw new UpdateTargetException(message);
      }
      String message = "generated new " + newKSI.tag + " as " + newKSI.path;
      logConfigSuccess(message);
      Logger.LogInformative(message);
      return newKSI;
   }

   /**
    * When either store requests a password change, takes an exclusive lock without waiting, writes
    * the new store files, writes a new config to a temp file, then swaps config files and deletes
    * the old stores. The fields keep the old stores until the new config is in place.
    */
   private void checkUpdateConfig()
     throws UpdateTargetException
   {
      boolean changeKeyInfo = keyInfo != null && keyInfo.needsPasswordChange;
      boolean changeTrustInfo = trustInfo != null && trustInfo.needsPasswordChange;
      if (changeKeyInfo || changeTrustInfo)
      {
         // NOWAIT makes this fail immediately, and the constructor throw, if another process holds
         // the lock.
         if (!lock(EXCLUSIVE, NOWAIT))
            throw new UpdateTargetException
              ("failed to lock target for configuration update");
         try
         {
            // keep in local vars in case new config cannot be generated
            // (atomic switchover)
            //
            KeyStoreInfo oldKeyInfo = keyInfo;
            KeyStoreInfo newKeyInfo = oldKeyInfo;
            if (changeKeyInfo)
               newKeyInfo = updateKeyStoreInfo(oldKeyInfo);

            KeyStoreInfo oldTrustInfo = trustInfo;
            KeyStoreInfo newTrustInfo = oldTrustInfo;
            if (changeTrustInfo)
               newTrustInfo = updateKeyStoreInfo(oldTrustInfo);

            // new keystores generated; update configuration

            // create new configFile at a temp location (so we don't
            // overwrite original configFile)
            // 
            // set class vars to new keystore info so they'll be output
            // in generated config
            //
            this.keyInfo = newKeyInfo;
            this.trustInfo = newTrustInfo;
   
            File newConfigFile = null;
            try
            {
               // The temp file is created beside config.xml with a generated name ending in .new,
               // so the later renameTo stays within one directory.
               newConfigFile = File.createTempFile(configFile.getName(),
                 ".new", configFile.getParentFile());
            }
            catch (Throwable t)
            {
               String message = "failed to create new configuration file: " +
                 t.toString();
               logConfigFailure(message);
               throw new UpdateTargetException(message);
            }

            // outputConfiguration reads keyInfo and trustInfo, which is why the new infos are
            // installed in the fields just for this call.
            boolean generatedConfig = outputConfiguration(newConfigFile);

            // revert class vars back to old/original keystore info
            this.keyInfo = oldKeyInfo;
            // Fields are restored before checking the result, so every failure path below leaves
            // the object describing the old stores.
            this.trustInfo = oldTrustInfo;

            if (!generatedConfig)
            {
               String message = "failed to output new configuration file";
               logConfigFailure(message);
               throw new UpdateTargetException(message + " " + newConfigFile.getPath());
            }
   
            // new config file is intact; now try to switch over
   
            File oldConfigFile = FileUtils.RenameToNewFile(configFile);
            // FileUtils.RenameToNewFile is expected to move config.xml aside; if the original
            // still exists at its name, the switchover is abandoned.
            if (configFile.exists())
            {
               String message = "failed to rename original configuration file";
               logConfigFailure(message);
               throw new UpdateTargetException(message);
            }
            // If the new file cannot take the name, the moved original is renamed back; only if
            // that too fails does the message ask for manual repair.
            if (!newConfigFile.renameTo(configFile))
            {
               String message = "failed to install new configuration file";
               if (!oldConfigFile.renameTo(configFile))
                  message += "; configuration may require manual repair";
               logConfigFailure(message);
               throw new UpdateTargetException(message);
            }
            if (oldConfigFile != null)
               oldConfigFile.delete();

            // remove old keystores if new names generated
            if (oldKeyInfo != null && !(newKeyInfo.file.equals(oldKeyInfo.file)))
               oldKeyInfo.file.delete();
            // trustInfo is always present, so no null check is needed here; a store file is
            // deleted only when a new name was generated.
            if (!(newTrustInfo.file.equals(oldTrustInfo.file)))
               oldTrustInfo.file.delete();

            // new config installed; update class vars
            this.keyInfo = newKeyInfo;
            // From here on the object uses the new stores and passwords.
            this.trustInfo = newTrustInfo;

            String message = "configuration file updated";
            logConfigSuccess(message);
            Logger.LogInformative(message);
         }
         finally
         {
            // unlock(EXCLUSIVE) passes sharedOnly=false, releasing the lock however the block
            // exits.
            unlock(EXCLUSIVE);
         }
      }
   }
   
   /***************************************************************************
    * public methods
    **************************************************************************/

   public 
   UpdateTarget(String targetPath)
     throws FileNotFoundException, UpdateTargetException
   {
      this(new File(targetPath));
   }

   /**
    * Validates that targetDir and its .updates subdirectory exist and that .updates is readable
    * and writable, then derives all file paths, loads the configuration, rotates passwords if
    * requested and merges the DB. Any failure throws, so a constructed object always has a loaded
    * configuration.
    */
   public 
   UpdateTarget(File targetDir)
     throws FileNotFoundException, UpdateTargetException
   {
      this();

      this.targetDir = targetDir;
      if (!targetDir.isDirectory())
         throw new UpdateTargetException(targetDir.getPath() + 
           " is not a valid update target (must be a directory)");

      this.configDir = new File(targetDir, UPDATE_DIR);
   
      if (!this.configDir.isDirectory())
         throw new UpdateTargetException(targetDir.getPath() + 
           " does not contain a subdirectory '" + UPDATE_DIR + 
           "'; cannot update");
      if (!configDir.canRead() || !configDir.canWrite())
         throw new UpdateTargetException(configDir.getPath() + 
           " must be readable and writable; cannot update");

      this.cacheDir = new File(configDir, CACHE_DIR);
      this.archiveDir = new File(cacheDir, ARCHIVE_DIR);
      this.configFile = new File(configDir, CONFIG_FILE);
      this.dbFile = new File(configDir, DB_FILE);
      this.logFile = new File(configDir, UPDATE_LOG);

      if (!loadConfig()) 
         throw new UpdateTargetException("failed to load configuration file " +
           configFile.getPath());

      // Runs before loadComponentDB, so a regenerated configuration contains only configured
      // components and no DB placeholders.
      checkUpdateConfig();

      if (!loadComponentDB())
         throw new UpdateTargetException("failed to load component DB " +
           dbFile.getPath());
   }

   public File getTargetDir()
     { return targetDir; }
   public File getConfigDir()
     { return configDir; }
   public File getCacheDir()
     { return cacheDir; }
   public File getArchiveDir()
     { return archiveDir; }
   public File getConfigFile()
     { return configFile; }

   /**
    * Returns a snapshot array that includes unconfigured placeholders; callers filter with
    * isConfigured.
    */
   public Component[] 
   getAllComponents()
   {
      return (Component[]) components.values().toArray(new Component[0]);
   }

   public Component 
   getComponent(String name)
   {
      return (Component) components.get(name);
   }

   /**
    * Replaces any component with the same name and returns the previous one, or null.
    */
   public Component
   putComponent(String name, Component component)
   {
      return (Component) components.put(name, component);
   }

   public Server[] getServers()
     { return servers; }

   public int numUpdatesAvailable()
     { return available; }
   public int numUpdatesApplied()
     { return applied; }

   /**
    * Acquires a shared or exclusive FileChannel lock on the lock file, waiting or not. A held
    * exclusive lock satisfies either request, a held shared lock satisfies a shared one, and a
    * shared lock is released before an exclusive one is acquired. Returns whether a valid lock is
    * held.
    */
   protected boolean
   lock(boolean shared, boolean waitForLock)
   {
      if (lock != null)
      {
         if (!lock.isShared())
         {
            Logger.LogInformative("already have exclusive lock on target " +
              targetDir.getPath());
            return true;
         }
         else if (shared)
         {
            Logger.LogInformative("already have shared lock on target " +
              targetDir.getPath());
            return true;
         }
         else
         {
            // unlock(true) releases only a shared lock, so this gives up the shared lock before
            // trying for the exclusive one.
            if (!unlock(true))
            {
               Logger.LogError("unable to release existing shared lock on target " +
                 targetDir.getPath());
               return false;
            }
         }
      }

      File lockFile = new File(configDir, LOCK_FILE);
      FileChannel lfc = null;

      try
      {
         if (lockFile.createNewFile())
            Logger.LogInformative("created new lock file " + lockFile.getPath());
         else
            Logger.LogInformative("lock file " + lockFile.getPath() + 
              " already exists (OK)");
         // Shared locks need a channel opened for reading and exclusive locks one opened for
         // writing, so the stream type follows the requested mode.
         lfc = (shared) ? (new FileInputStream(lockFile)).getChannel() :
           (new FileRewriteStream(lockFile)).getChannel();
         // Locks the whole file range; tryLock returns null when another process holds a
         // conflicting lock, which is how NOWAIT fails.
         lock = (waitForLock) ? lfc.lock(0, Long.MAX_VALUE, shared) :
           lfc.tryLock(0, Long.MAX_VALUE, shared);
      }
      catch (Exception e)
      {
         Logger.LogError("caught exception: " + e.toString());
         Logger.LogWarning(e);
      }

      String lockType = (shared) ? "shared" : "exclusive";

      // On failure the channel opened above is closed so no descriptor is left behind.
      if (lock == null || !lock.isValid())
      {
         Logger.LogError("failed to acquire " + lockType + 
           " lock on target " + targetDir.getPath());
         if (lfc != null)
         {
            try { lfc.close(); }
            catch (Exception e)
            {
               Logger.LogError("caught exception closing FileChannel: " +
                 e.toString());
            }
         }
      }
      else
         Logger.LogInformative("acquired " + lockType + 
           " lock on target " + targetDir.getPath());

      return (lock != null && lock.isValid());
   }

   /**
    * Releases the held lock if it is shared, or any lock when sharedOnly is false, closing its
    * channel too. Returns true only if no lock is held afterwards, so unlock(true) with an
    * exclusive lock held returns false and keeps it.
    */
   protected boolean
   unlock(boolean sharedOnly)
   {
      if (lock != null)
      {
         String lockType = (lock.isShared()) ? "shared" : "exclusive";
         if (lock.isShared() || !sharedOnly)
         {
            try
            {
               lock.release();
               lock.channel().close();
               // lock is cleared only after both release and close succeed, which the check below
               // relies on to report the result.
               lock = null;
            }
            catch (Exception e)
            {
               Logger.LogError("caught exception releasing lock: " +
                 e.toString());
            }
            if (lock == null)
               Logger.LogInformative("released " + lockType + 
                 " lock on target " + targetDir.getPath());
            else
               Logger.LogWarning("failed to release " + lockType +
                 " lock on target " + targetDir.getPath());
         }
      }
      return (lock == null);
   }

   /**
    * Resets the per-check fields of every component, placeholders included, so stale offers from
    * an earlier check cannot be counted.
    */
   protected void
   clearUpdateInfo()
   {
      Component[] components = getAllComponents();
      for (int i = 0; i < components.length; i++)
         components[i].clearUpdateInfo();
   }

   /**
    * Scans the direct entries of dir for readable .zip files with a readable .zip.sig beside them
    * and turns each acceptable package into a cached update. Packages that fail verification,
    * belong to unconfigured components or have the wrong version are deleted; ones not newer than
    * the latest known revision are archived.
    */
   private int checkForLocalUpdates(File dir)
   {
      int numUpdates = 0;

      File[] files = dir.listFiles();
      // listFiles returns null when dir does not exist or cannot be read, which is treated as an
      // empty cache.
      if (files == null)
         return 0;

      for (int i = 0; i < files.length; i++)
      {
         File file = files[i];
         if (!file.isFile() || !file.canRead() || !file.getName().endsWith(".zip"))
            continue;
         File sigFile = new File(file.getPath() + ".sig");
         if (!sigFile.isFile() || !sigFile.canRead())
            continue;
         UpdatePackage pkg = UpdatePackage.newInstance(file, sigFile);
         if (pkg == null)
            continue;

         // Signature checks use the truststore and its time_check setting; an unverified pair is
         // deleted, not kept for later.
         if (!pkg.verifySignature(trustInfo.keystore, trustInfo.doTimeCheck))
         {
            Logger.LogInformative("could not verify package " + file.getPath() +
              " using signature file " + sigFile.getPath());
            deleteUpdatePackageFiles(pkg);
            continue;
         }

         Component component = getComponent(pkg.getName());
         if (component == null || !component.isConfigured())
         {
            Logger.LogInformative("found update package " + file.getPath() + 
              " for non-configured component '" + pkg.getName() + "'");
            deleteUpdatePackageFiles(pkg);
            continue;
         }
         if (!pkg.getVersion().equals(component.getVersion()))
         {
            Logger.LogInformative("found update package " + file.getPath() +
              " for non-matching version " + pkg.getVersion() +
              " of configured component '" + component.getName() + 
              "' version " + component.getVersion());
            deleteUpdatePackageFiles(pkg);
            continue;
         }

         // Revisions are compared with String.compareTo against the latest known revision, which
         // includes any package accepted earlier in this scan. With installed '3', packages '4'
         // then '5' are both accepted and the component ends with '5'; if seen as '5' then '4',
         // the '4' is archived.
         if (pkg.getRevision().compareTo(component.getLatestKnownRevision()) <= 0)
         {
            Logger.LogInformative("found update package for installed or obsolete revision " +
              pkg.getRevision() + " of configured component '" + component.getName() +
              "' version " + pkg.getVersion());
            moveUpdatePackageFiles(pkg, archiveDir);
            continue;
         }
         else
         {
            // Clearing first drops any earlier package recorded for this component; the count
            // still includes it, so the return can exceed the number of components.
            component.clearUpdateInfo();
            component.updateAvailable = true;
            component.cachedRevision = pkg.getRevision();
            component.updatePackage = pkg;
            component.updateSize = pkg.getPackageFile().length();
            ++numUpdates;
         }
      }

      return numUpdates;
   }

   /**
    * Supplies the verifier that configureSSL installs as the JVM default; a subclass may override
    * it.
    */
   protected HostnameVerifier hostnameVerifier()
   {
      // accept the connection if the requested hostname matches the
      // server certificate, as checked by the platform's verifier
      return PLATFORM_HOSTNAME_VERIFIER;
   }

   /**
    * Builds one SSL context per object from the optional keystore and the truststore and installs
    * its socket factory and hostnameVerifier() as HttpsURLConnection's JVM-wide defaults. Returns
    * true at once once this has succeeded.
    */
   private boolean 
   configureSSL()
   {
      if (this.sslContext != null)
         return true;
      try
      {
         SSLContext newSSLContext = CryptoService.getSSLContextInstance
           (DEFAULT_SSL_PROTOCOL);
   
         KeyManager[] keyManagers = null;
         // Key managers are built only when a keystore is configured; with null, no client
         // certificate is offered.
         if (this.keyInfo != null)
         {
            KeyManagerFactory kmf = CryptoService.getKMFInstance(DEFAULT_KMF_TYPE);
            kmf.init(this.keyInfo.keystore, this.keyInfo.password.toCharArray());
            keyManagers = kmf.getKeyManagers();
         }
   
         TrustManagerFactory tmf = CryptoService.getTMFInstance(DEFAULT_TMF_TYPE);
         tmf.init(this.trustInfo.keystore);
         TrustManager[] trustManagers = tmf.getTrustManagers();
   
         SecureRandom random = 
           CryptoService.getSecureRandomInstance(DEFAULT_PRNG_ALGORITHM);
         newSSLContext.init(keyManagers, trustManagers, random);
   
         SSLSocketFactory sslSF = newSSLContext.getSocketFactory();
         // These defaults are process-wide and apply to HttpsURLConnections opened afterwards
         // anywhere in the JVM.
         HttpsURLConnection.setDefaultSSLSocketFactory(sslSF);
         HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier());
         this.sslContext = newSSLContext;
      }
      catch (Exception e)
      {
         Logger.LogError("caught exception configuring SSL: " + e.toString());
         return false;
      }
      return (sslContext != null);
   }

   /**
    * Returns an unconnected HttpURLConnection for url, or null. Only HTTPS triggers configureSSL;
    * plain HTTP never needs the stores.
    */
   private HttpURLConnection getHttpConnection(URL url)
   {
      if (url == null)
         return null;
      String protocol = url.getProtocol();
      if (protocol.equalsIgnoreCase(PROTO_HTTPS) && !configureSSL())
      {
         Logger.LogError("SSL not properly configured; cannot use HTTPS");
         return null;
      }
      try
      {
         return (HttpURLConnection) url.openConnection();
      }
      catch (Exception e)
      {
         Logger.LogError("caught exception initializing connection to " +
           url.toString());
         return null;
      }
   }

   /**
    * Serializes an <update version="0.5"> document listing every component with its latest known
    * revision, so a server can skip offers the cache already holds. An uninstalled component with
    * nothing cached is sent with revision ''.
    */
   private String genUpdateRequest()
   {
      String request = null;
      try
      {
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         dbf.setValidating(false);
         DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
         Document document = documentBuilder.newDocument();
         Element root = document.createElement(REQ_ROOT_TAG);
         root.setAttribute(REQ_VERSION_TAG, "0.5");
         document.appendChild(root);
   
         Component[] components = getAllComponents();
         for (int i = 0; i < components.length; i++)
         {
            Element compElement = document.createElement(REQ_COMP_TAG);
            compElement.setAttribute(REQ_NAME_TAG, components[i].getName());
            compElement.setAttribute(REQ_VERSION_TAG, components[i].getVersion());
            compElement.setAttribute(REQ_REVISION_TAG, 
              components[i].getLatestKnownRevision());
            root.appendChild(compElement);
         }

         // Default XML properties keep the XML declaration, unlike the configuration and DB files.
         Properties xmlProps = OutputPropertiesFactory.getDefaultMethodProperties
           ("xml");
         Serializer serializer = SerializerFactory.getSerializer(xmlProps);
         StringWriter sw = new StringWriter();
         serializer.setWriter(sw);
         serializer.asDOMSerializer().serialize(document);
         request = sw.toString();
      }
      catch (Exception e)
      {
         Logger.LogError("caught exception generating update request: " + e.toString());
         return null;
      }
      return request;
   }

   /**
    * POSTs the request to one server and returns the body as a string, or null on any failure. The
    * status must be 200, the Content-Length present and at most MAX_RESPONSE_SIZE, and the full
    * declared length must arrive.
    */
   private String requestUpdateInfoFromServer(String request, Server server)
   {
      String response = null;
      URL url = server.getURL();
      HttpURLConnection connection = null;
      try
      {
         Logger.LogInformative("sending update request to " + url.toString());
         Logger.LogTrivial("request: " + request);
         connection = getHttpConnection(url);
         if (connection == null)
         {
            Logger.LogError("failed to get connection to " + url.toString());
            return null;
         }
         connection.setDoOutput(true);
         connection.setDoInput(true);
         connection.setRequestMethod("POST");
         connection.setRequestProperty("User-Agent", 
           "Acme/Updater update utility version 0.5");
         connection.setRequestProperty("Content-Type", "text/xml");
         // The length is taken from request.length(), the number of chars in the string.
         connection.setRequestProperty("Content-Length", 
           Integer.toString(request.length()));
         OutputStream os = connection.getOutputStream();
         os.write(request.getBytes());
         os.close();
   
         // getResponseCode sends the request if needed and reads the status line; anything other
         // than 200 is rejected.
         int rc = connection.getResponseCode();
         String rmsg = connection.getResponseMessage();
         if (rc != HttpURLConnection.HTTP_OK)
         {
            Logger.LogError("unexpected response '" + rc + 
              " " + rmsg + "' from " + url.toString());
            return null;
         }

         int length = connection.getContentLength();
         if (length < 0)
         {
            Logger.LogError("response from " + url.toString() + 
              " did not specify content length");
            return null;
         }
         if (length > MAX_RESPONSE_SIZE)
         {
            Logger.LogError("content length from " + url.toString() + 
              " too large: " + length + " (limit " + MAX_RESPONSE_SIZE + ")");
            return null;
         }

         // The buffer is sized from the server's declared length, which the checks above bound to
         // 102400 bytes.
         byte[] input = new byte[length];
         InputStream is = connection.getInputStream();
         // the stream may deliver the body in several chunks
         int r = 0;
         int n;
         // Reads until the declared length or end of stream: a 3000-byte body arriving as 1460 and
         // 1540 bytes takes two reads; an early end leaves r short and is reported below.
         while (r < length && (n = is.read(input, r, length - r)) > 0)
            r += n;
         if (r < length)
         {
            Logger.LogError("incomplete response from " + url.toString() +
              " (" + r + " of " + length + " bytes read)");
            return null;
         }
         // Bytes are decoded with the platform default charset.
         response = new String(input);
         Logger.LogInformative("received response");
         Logger.LogTrivial("response: " + response);
      }
      catch (Exception e)
      {
         Logger.LogError("caught exception requesting update from " +
           url.toString() + ": " + e.toString());
         return null;
      }
      finally
      {
         // disconnect runs on every exit path, including the early returns.
         if (connection != null)
            connection.disconnect();
      }
      return response;
   }

   /**
    * Applies one component element of a server response. Status below 0 is an error, 0 means up to
    * date, and anything higher records an offered revision with package and signature URLs and
    * size. Returns false on any error, including an unknown component name.
    */
   private boolean parseComponentResponse(Element element)
   {
      Component component = null;
      try
      {
         String name = getRequiredResponseAttribute(element, UC_NAME_TAG);
         component = getComponent(name);
         if (component == null)
            serverError("unknown component '" + name + "' in server response");

         String statusStr = getRequiredResponseAttribute(element, "status");
         int status = Integer.parseInt(statusStr);
         if (status < 0)
         {
            String message = element.getAttribute("message");
            if (message.length() < 1)
               message = "(no message)";
            serverError("returned update status " + status + " " + message +
              " for component '" + name + "'");
         }

         String version = getRequiredResponseAttribute(element, UC_VERSION_TAG);
         // The server's version must equal the configured version exactly; a mismatch is an error,
         // not a skip.
         if (!version.equals(component.getVersion()))
            serverError("version mismatch for component '" + name + "'");

         if (status == 0)    // this component up to date
            return true;

         String revision = getRequiredResponseAttribute(element, UC_REVISION_TAG);

         String packageStr = getRequiredResponseAttribute(element, "pkg_url");
         URL packageURL = new URL(packageStr);

         String signatureStr = getRequiredResponseAttribute(element, "sig_url");
         URL signatureURL = new URL(signatureStr);

         String sizeStr = getRequiredResponseAttribute(element, "size");
         long updateSize = Long.parseLong(sizeStr);

         // Clearing replaces any package found in the local cache for this component, so the
         // server's offer takes over.
         component.clearUpdateInfo();
         component.updateAvailable = true;
         component.unverifiedRevision = revision;
         component.packageURL = packageURL;
         component.signatureURL = signatureURL;
         component.updateSize = updateSize;
   
      }

      catch (Exception e)
      {
         Logger.LogError("caught exception processing component response: " +
           e.toString());
         return false;
      }

      return true;
   }

   /**
    * Checks the root element's status, then applies every component element in document order. The
    * first component failure returns false; components applied before it keep the data just set.
    */
   private boolean parseUpdateResponse(String updateResponse)
   {
      if (updateResponse == null)
         return false;

      Document document = XMLSupport.ParseXMLString(updateResponse);
      if (document == null)
         return false;

      Element root = document.getDocumentElement();
      try
      {
         String val = getRequiredResponseAttribute(root, "status");
         int status = Integer.parseInt(val);

         if (status < 0)
         {
            String message = root.getAttribute("message");
            if (message.length() < 1)
               message = "(no message)";
            serverError("returned error " + status + " " + message);
         }
      }

      catch (Exception e)
      {
         Logger.LogError("caught exception processing update response: " +
           e.toString());
         return false;
      }

      NodeList nodes = document.getElementsByTagName(UC_COMP_TAG);
      int numNodes = nodes.getLength();
      for (int i = 0; i < numNodes; i++)
      {
         if (!parseComponentResponse((Element) nodes.item(i)))
            return false;
      }

      return true;
   }

   /**
    * Generates the request once and sends it to each enabled server in configuration order,
    * stopping at the first response that parses fully. Returns false when there are no servers or
    * none succeeds.
    */
   private boolean checkUpdateServers()
   {
      Server[] updateServers = getServers();
      if (updateServers == null)
      {
         Logger.LogError("no update servers in configuration; can't continue");
         return false;
      }

      String updateRequest = genUpdateRequest();
      if (updateRequest == null)
         return false;

      for (int i = 0; i < updateServers.length; i++)
      {
         if (!updateServers[i].isEnabled())
         {
            Logger.LogInformative("skipping disabled server URL " +
              updateServers[i].getURL().toString());
            continue;
         }

         String updateResponse = 
           requestUpdateInfoFromServer(updateRequest, updateServers[i]);
         if (parseUpdateResponse(updateResponse))
            return true;
      }

      return false;
   }

   /**
    * Returns the last path segment: '/pkgs/core-11.zip' gives 'core-11.zip', while a path ending
    * in '/' or an empty path gives null.
    */
   private String getFileName(URL url)
   {
      String path = url.getPath();
      Pattern pattern = Pattern.compile("([^/]+)$");
      Matcher matcher = pattern.matcher(path);
      if (matcher.find())
         return matcher.group(1);
      return null;
   }

   /**
    * Returns true only if every present file was removed; the logical AND keeps a false from
    * either removal.
    */
   private boolean deleteUpdatePackageFiles(UpdatePackage updatePackage)
   {
      if (updatePackage == null)
         return false;
      boolean result = true;
      File pkgFile = updatePackage.getPackageFile();
      if (pkgFile != null)
      {
         Logger.LogInformative("removing " + pkgFile.getPath());
         result &= FileUtils.RemoveFile(pkgFile);
      }
      File sigFile = updatePackage.getSignatureFile();
      if (sigFile != null) 
      {
         Logger.LogInformative("removing " + sigFile.getPath());
         result &= FileUtils.RemoveFile(sigFile);
      }
      return result;
   }

   /**
    * An existing destination is deleted first so renameTo is not blocked by it. If the move fails
    * the source is deleted instead; true therefore means the source is gone, moved or not.
    */
   private boolean moveOrDeleteFile(File source, File dest)
   {
      Logger.LogInformative("moving " + source.getPath() + " to " + dest.getPath());
      if (dest.exists())
         dest.delete();
      source.renameTo(dest);
      if (source.exists())
      {
         Logger.LogInformative("move failed; attempting to delete");
         source.delete();
         if (source.exists())
         {
            Logger.LogWarning("failed to move or delete " + source.getPath());
            return false;
         }
      }
      return true;
   }

   /**
    * Creates destDir only when there is a file to move; files that are already gone are skipped
    * without affecting the result.
    */
   private boolean moveUpdatePackageFiles(UpdatePackage updatePackage, File destDir)
   {
      if (updatePackage == null)
         return false;
      boolean result = true;
      File pkgFile = updatePackage.getPackageFile();
      if (pkgFile != null && pkgFile.exists()) 
      {
         File movedPkgFile = new File(destDir, pkgFile.getName());
         destDir.mkdirs();
         if (!moveOrDeleteFile(pkgFile, movedPkgFile))
            result = false;
      }
      File sigFile = updatePackage.getSignatureFile();
      if (sigFile != null && sigFile.exists()) 
      {
         File movedSigFile = new File(destDir, sigFile.getName());
         destDir.mkdirs();
         if (!moveOrDeleteFile(sigFile, movedSigFile))
            result = false;
      }
      return result;
   }

   /**
    * Streams a GET response into file in 4 KiB chunks, with no size limit.
    * HttpURLConnection.getInputStream throws for HTTP error statuses, so those end in the catch
    * and return false.
    */
   private boolean 
   downloadFile(URL url, File file)
   {
      try
      {
         HttpURLConnection connection = getHttpConnection(url);
         if (connection == null)
         {
            Logger.LogError("failed to get connection to " + url.toString());
            return false;
         }
         connection.setDoInput(true);
         connection.setDoOutput(false);
         connection.setRequestMethod("GET");
         connection.setRequestProperty("User-Agent", 
           "Acme/Updater update utility version 0.5");
   
         InputStream is = connection.getInputStream();
         try
         {
            OutputStream os = new FileRewriteStream(file);
            try
            {
               byte[] buffer = new byte[1024 * 4];
               int length = -1;
               // read returns -1 at end of stream, which ends the loop.
               while ((length = is.read(buffer, 0, buffer.length)) > 0)
                  os.write(buffer, 0, length);
            }
            finally
            {
               os.close();
            }
         }
         finally
         {
            is.close();
         }

         Logger.LogInformative("downloaded URL " + url.toString() + 
           " to local file " + file.getPath());
      }

      catch (Exception e)
      {
         Logger.LogError("caught exception downloading " + url.toString() + 
           ": " + e.toString());
         return false;
      }

      return true;
   }

   /**
    * Checks a fetched package's signature, name, version and revision against the component; any
    * mismatch deletes both files and returns false. On success cachedRevision becomes the
    * package's revision.
    */
   private boolean verifyUpdatePackage(Component component, UpdatePackage updatePackage)
   {
      File packageFile = updatePackage.getPackageFile();
      if (!updatePackage.verifySignature(trustInfo.keystore, trustInfo.doTimeCheck))
      {
         Logger.LogError("signature verification failed for " + packageFile.getPath());
         deleteUpdatePackageFiles(updatePackage);
         return false;
      }
      if (!component.getName().equals(updatePackage.getName()))
      {
         Logger.LogError("package file " + packageFile.getPath() + 
           " is not an update for component " + component.getName());
         deleteUpdatePackageFiles(updatePackage);
         return false;
      }
      if (!component.getVersion().equals(updatePackage.getVersion()))
      {
         Logger.LogError("package file " + packageFile.getPath() + 
           " is not the correct version");
         deleteUpdatePackageFiles(updatePackage);
         return false;
      }

      String availableRevision = component.getAvailableRevision();
      String packageRevision = updatePackage.getRevision();
      // A revision different from the one offered is still accepted if newer than the latest
      // known. Offered '11', package '12': a warning, then cachedRevision '12', which
      // getAvailableRevision prefers over '11'. Offered '11', package '10': '10' compares below
      // '11' and is rejected.
      if (!packageRevision.equals(availableRevision))
      {
         if (packageRevision.compareTo(component.getLatestKnownRevision()) <= 0)
         {
            Logger.LogError("package file " + packageFile.getPath() + 
              " contains a revision older than expected");
            deleteUpdatePackageFiles(updatePackage);
            return false;
         }
         Logger.LogWarning("package file " + packageFile.getPath() + 
           " contains a revision newer than expected");
      }

      component.cachedRevision = packageRevision;
      Logger.LogInformative("verified package file " + packageFile.getPath());
      return true;
   }

   /**
    * Ensures the component has a verified package: one already found in the cache is used as is;
    * otherwise the package and its signature are downloaded into the cache under their URL file
    * names and verified. Each failure is written to the update log.
    */
   private boolean fetchUpdatePackage(Component component)
   {
      if (component.getUpdatePackage() != null)
         return true;

      // mkdir creates only the last level, which is enough because the constructor has checked
      // that .updates exists.
      cacheDir.mkdir();
      if (!cacheDir.isDirectory() || !cacheDir.canWrite())
      {
         logComponentFailure(component, "failed to create writable directory " +
           cacheDir.getPath());
         return false;
      }

      // download update package to local cache
      URL url = component.getPackageURL();
      String filename = getFileName(url);
      if (filename == null)
      {
         logComponentFailure(component, "update URL does not contain a valid file name: " +
           url.toString());
         return false;
      }
      File localFile = new File(cacheDir, filename);
      if (!downloadFile(url, localFile)) 
      {
         logComponentFailure(component, "failed to download " + url.toString() + 
           " as " + localFile.getPath());
         return false;
      }

      // download corresponding signature file
      URL sigURL = component.getSignatureURL();
      String sigFilename = getFileName(sigURL);
      if (sigFilename == null)
      {
         logComponentFailure(component, "signature URL does not contain a valid file name: " +
           sigURL.toString());
         return false;
      }
      File localSigFile = new File(cacheDir, sigFilename);
      if (!downloadFile(sigURL, localSigFile)) 
      {
         logComponentFailure(component, "failed to download " + sigURL.toString() + 
           " as " + localSigFile.getPath());
         return false;
      }
      // UpdatePackage.newInstance returns null when the downloaded pair cannot be loaded.
      UpdatePackage updatePackage = UpdatePackage.newInstance(localFile, localSigFile);
      
      if (updatePackage == null)
      {
         logComponentFailure(component, "failed to load update package: " + 
           localFile.getPath());
         return false;
      }
      if (!verifyUpdatePackage(component, updatePackage))
      {
         logComponentFailure(component, "update package verification failed on " + 
           localFile.getPath());
         return false;
      }

      component.updatePackage = updatePackage;
      return true;
   }

   /**
    * Fetches the package, installs it into the component's subdirectory or subdirectory pattern,
    * logs the outcome, updates revision and dates, and archives the files. On failure the update
    * info is left in place, so a cached package can be retried later.
    */
   private boolean applyUpdate(Component component)
   {
      if (!fetchUpdatePackage(component))
         return false;

      // update has been downloaded and verified
      UpdatePackage updatePackage = component.getUpdatePackage();
      String subDirPath = component.getSubDirPath();
      String subDirPattern = component.getSubDirPattern();

      boolean installed = false;

      if (subDirPath != null)
      {
         File installDir = new File(targetDir, subDirPath);
         installed = updatePackage.install(installDir, component.continueOnFail());
      }
      else if (subDirPattern != null)
      {
         String targetPath = FileUtils.NormalizeFileSeparator(targetDir.getPath());
         if (targetPath.length() > 0 && !targetPath.endsWith("/"))
            targetPath += "/";
         String installPattern = targetPath + subDirPattern;
         installed = updatePackage.install(installPattern, component.continueOnFail());
      } 
      else
         Logger.LogError("internal error: installation path for component '" + 
           component.getName() + "' not specified");
         
      if (!installed)
      {
         logComponentFailure(component, "package installation failed for " +
           updatePackage.getPackageFile().getPath());
         return false;
      }
      
      // Logged before installedRevision changes, so the summary still shows the old -> new
      // revisions.
      logComponentSuccess(component);

      Date now = new Date();

      // Only the first install sets the installation date; later updates change only
      // lastUpdateDate.
      if (!component.isInstalled())
         component.installationDate = now;

      // retrieve the available revision before clearing update info
      component.installedRevision = component.getAvailableRevision();
      component.lastUpdateDate = now;

      component.clearUpdateInfo();
      // updateApplied is set after clearUpdateInfo, which would otherwise reset it.
      component.updateApplied = true;

      // archive the update package and signature
      moveUpdatePackageFiles(updatePackage, archiveDir);

      return true;
   }

   /**
    * DB entry with name, version and installed revision; each date is written only when set, using
    * dateFormat.
    */
   private Element generateDbComponentElement(Document document, Component component)
   {
      Element element = document.createElement(UC_COMP_TAG);
   
      String name = component.getName();
      String version = component.getVersion();
      String revision = component.getInstalledRevision();
      Date installationDate = component.getInstallationDate();
      Date lastUpdateDate = component.getLastUpdateDate();
      
      element.setAttribute(UC_NAME_TAG, name);
      element.setAttribute(UC_VERSION_TAG, version);
      element.setAttribute(UC_REVISION_TAG, revision);
      if (installationDate != null)
      {
         String dateStr = dateFormat.format(installationDate);
         element.setAttribute(UC_INSTALL_DATE_TAG, dateStr);
      }
      if (lastUpdateDate != null)
      {
         String dateStr = dateFormat.format(lastUpdateDate);
         element.setAttribute(UC_LAST_UPDATE_TAG, dateStr);
      }

      return element;
   }

   /**
    * Builds the DB document from every installed component, configured or not, under the same root
    * tag the configuration uses. Uninstalled components get no entry.
    */
   private Document
   generateComponentDB()
   {
      Document document = null;
      try
      {
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         dbf.setValidating(false);
         DocumentBuilder db = dbf.newDocumentBuilder();
   
         document = db.newDocument();
   
         Element root = document.createElement(UC_ROOT_TAG);
         document.appendChild(root);
   
         Component[] components = getAllComponents();
         for (int i = 0; i < components.length; i++)
         {
            if (components[i].isInstalled())
            {
               Element compElement = generateDbComponentElement(document, components[i]);
               if (compElement == null)
               {
                  Logger.LogError("failed to generate DB entry for component '" + 
                    components[i].getName() + "'");
                  return null;
               }
               root.appendChild(compElement);
            }
         }
      }

      catch (Exception e)
      {
         Logger.LogError("caught exception generating component DB: " + 
           e.toString());
         return null;
      }

      return document;
   }

   /**
    * Serializes the DB document to os with the same layout as the configuration file; the caller
    * closes the stream.
    */
   private boolean
   writeComponentDB(Document config, OutputStream os)
   {
      try
      {
         Properties xmlProps = OutputPropertiesFactory.getDefaultMethodProperties("xml");
         xmlProps.setProperty("omit-xml-declaration", "yes");
         xmlProps.setProperty("indent", "yes");
         xmlProps.setProperty("{http://xml.apache.org/xalan}indent-amount", "2");
         Serializer serializer = SerializerFactory.getSerializer(xmlProps);
   
         OutputStreamWriter writer = new OutputStreamWriter(os);
         serializer.setWriter(writer);
         serializer.asDOMSerializer().serialize(config);
      }
   
      catch (Exception e)
      {
         Logger.LogError("caught exception serializing configuration: " + 
           e.toString());
         return false;
      }
   
      return true;
   }

   /**
    * Rewrites db.xml without leaving it half-written: the new DB goes to db.xml.new, the current
    * file is moved aside, the new one renamed into place, and the old one deleted. Any failure
    * returns false with an error logged.
    */
   private boolean updateComponentDB()
   {
      Document db = generateComponentDB();
      if (db == null)
      {
         Logger.LogError("failed to generate new component DB");
         return false;
      }

      File newDbFile = new File(configDir, DB_FILE_NEW);
      try
      {
         OutputStream os = new FileRewriteStream(newDbFile);
         if (!writeComponentDB(db, os))
         {
            os.close();
            return false;
         }
         os.close();
      }
      catch (Exception e)
      {
         Logger.LogError("caught exception writing " + newDbFile.getPath() +
           ": " + e.toString());
         return false;
      }

      File oldDbFile = null;
      // With no existing DB there is nothing to move aside, as on the first run.
      if (dbFile.exists()) 
      {
         oldDbFile = FileUtils.RenameToNewFile(dbFile, DB_FILE_OLD, "", null);
         if (dbFile.exists())
         {
            Logger.LogError("failed to rename original component DB file");
            return false;
         }
      }
      // If this rename fails after the original was moved aside, db.xml is missing until the next
      // successful write.
      if (!newDbFile.renameTo(dbFile))
      {
         Logger.LogError("failed to rename " + newDbFile.getPath() + " to " +
           dbFile.getPath());
         return false;
      }
      if (oldDbFile != null)
         oldDbFile.delete();

      Logger.LogInformative("updated component DB: " + dbFile.getPath());
      return true;
   }

   /***************************************************************************
    * static methods
    **************************************************************************/

   protected static boolean
   isCandidateTarget(File targetDir)
   {
      // A directory qualifies when it has a readable, writable .updates subdirectory holding a
      // readable config.xml; this mirrors the constructor's checks plus the config file.
      if (!targetDir.isDirectory())
         return false;
      File updateDir = new File(targetDir, UPDATE_DIR);
      if (!updateDir.isDirectory())
         return false;
      if (!updateDir.canRead() || !updateDir.canWrite())
         return false;
      File configFile = new File(updateDir, CONFIG_FILE);
      if (!configFile.isFile() || !configFile.canRead())
         return false;
      return true;
   }

   /**
    * Walks the whole tree under dir breadth-first and collects every directory that
    * isCandidateTarget accepts, descending into candidates as well.
    */
   protected static Set
   getCandidateTargetSet(File dir)
   {
      LinkedList toVisitList = new LinkedList();
      toVisitList.addLast(dir);

      Set visitedSet = new HashSet();
      Set candidateSet = new HashSet();
      while (!toVisitList.isEmpty())
      {
         File file = (File)toVisitList.removeFirst();
         try
         {
            // Canonical paths mark visited entries, so a link back to an ancestor or a second path
            // to one directory is visited once; entries whose canonical path fails are skipped.
            String canonicalPath = file.getCanonicalPath();
            if (visitedSet.contains(canonicalPath))
               continue;
            visitedSet.add(canonicalPath);
         }
         catch (Exception e)
         {
            Logger.LogWarning("cannot get canonical path for '" +
              file.getPath() + "' (skipped): " + e.toString());
            continue;
         }
         if (isCandidateTarget(file))
            candidateSet.add(file);
         // listFiles returns null for plain files and unreadable directories, which ends the walk
         // there.
         File[] files = file.listFiles();
         if (files != null)
         {
            for (int i = 0; i < files.length; i++)
               toVisitList.addLast(files[i]);
         }
      }
      return candidateSet;
   }

   /**
    * Returns the candidates in the set's arbitrary order.
    */
   public static File[] 
   findCandidateTargets(File dir)
   {
      Set candidateSet = getCandidateTargetSet(dir);
      return (File[]) candidateSet.toArray(new File[0]);
   }

   public static File[]
   findCandidateTargets(String path)
   {
      return findCandidateTargets(new File(path));
   }

   /**
    * Builds an UpdateTarget for each candidate; constructing one may rewrite its configuration and
    * keystores. A candidate that throws anything is logged and left out, so the array holds only
    * targets that loaded.
    */
   public static UpdateTarget[] 
   getAllTargets(File dir)
   {
      Vector targets = new Vector();
      File[] candidateTargets = findCandidateTargets(dir);
      Logger.LogInformative("candidateTargets: " + candidateTargets.length + " in " + dir);
      for (int i = 0; i < candidateTargets.length; i++)
      {
         try {
         UpdateTarget target = new UpdateTarget(candidateTargets[i]);
         targets.addElement(target);
         } catch (Throwable t) {
            Logger.LogError("failed to create target for candidate " +
              candidateTargets[i].getPath() + ": " + t.toString());
         }
      }
      return (UpdateTarget[]) targets.toArray(new UpdateTarget[0]);
   }

   public static UpdateTarget[] 
   getAllTargets(String path)
   {
      return getAllTargets(new File(path));
   }

   /**
    * Check for updates, do not download. Read-only operation protected by 
    * SHARED lock
    *
    * @param waitForLock true to wait for lock, false to return if lock
    *                    is not available
    * @returns number of available updates, -1 if check is not valid
    */

   protected int checkForUpdates(boolean waitForLock, boolean localOnly)
   {
      // Reset first so every early exit reports -1.
      this.available = -1;

      // if an exclusive lock is already held, it is reused
      if (!lock(SHARED, waitForLock)) {
         Logger.LogWarning("cannot lock target for update check");
         return -1; 
      }

      // Clearing before scanning means latest known revisions start from what is installed.
      clearUpdateInfo();
      try
      {
         // check the local cache first
         int localUpdates = checkForLocalUpdates(cacheDir);
         // A local-only check is always valid; otherwise it is valid when a server answered or the
         // cache supplied at least one update.
         boolean isCheckValid = true;

         if(!localOnly) {
            // Servers are asked even when the cache has updates, and a server offer replaces a
            // cached package for the same component.
            isCheckValid = checkUpdateServers() || ( localUpdates > 0 );
         }

         if (isCheckValid)
         {
            this.available = 0;
            Component[] components = getAllComponents();
            for (int i = 0; i < components.length; i++)
            {
               // Counts configured components with an update, e.g. one server offer plus one
               // cached package for another component gives 2; placeholders never count.
               if (components[i].isConfigured() && components[i].updateAvailable())
                  ++(this.available);
            }
         }
      }
      finally 
      {
         // sharedOnly=true releases only the shared lock taken here; an exclusive lock held by
         // checkAndApplyUpdates stays.
         unlock(!EXCLUSIVE);
      }

      return this.available; 
   }

   /**
    * Check for updates, download them, and install atomically 
    * NOTE: involves the syncronization of multiple files, requires EXCLUSIVE
    * lock. 
    *
    * @param waitForLock true to wait for lock, false to return if lock
    *                    is not available
    * @returns >=0 on success (number of updates applied successfully)
    *          -1 on failure
    */

   protected int checkAndApplyUpdates(boolean waitForLock, boolean localOnly) 
   {
      // applied stays -1 unless the check below is valid.
      this.applied = -1;
      int result = -1;

      // Exclusive lock first, so the nested checkForUpdates reuses it and the whole
      // check-apply-write runs under one lock.
      if (!lock(!SHARED, waitForLock))
      {
         Logger.LogWarning("cannot lock target for updating");
         return -1; 
      }

      try
      {
         // Passing waitForLock again is harmless, since lock() returns at once when an exclusive
         // lock is already held.
         int available = checkForUpdates(waitForLock, localOnly);
         if( available >= 0 ) {
            this.applied = 0;
         }
         if (available > 0)
         {
            Component[] components = getAllComponents();
            for (int i = 0; i < components.length; i++)
            {
               // applyUpdate is called for each configured component in map order; a failure only
               // means it is not counted, and the loop goes on.
               if (components[i].isConfigured() && applyUpdate(components[i]))
               {
                  this.applied++;
               }
            }
         } 
         result = this.applied;
         // The DB is rewritten even when nothing was applied; if that fails the whole call reports
         // -1 although updates may already be installed.
         if (!updateComponentDB()) {
            Logger.LogError("failed to update component DB");
            result = -1; 
         }
      }
      finally 
      {
         // sharedOnly=false releases the exclusive lock on every exit path.
         unlock(!SHARED);
      }

      return result;
   }

   // public entry points for checking for and applying updates

   /**
    * Check for updates in the local cache and on the update servers.
    */

   public int checkForUpdates(boolean waitForLock)
   {
      // Public form of the check: asks the cache and the servers.
      return checkForUpdates(waitForLock, false);
   }

   public int checkAndApplyUpdates(boolean waitForLock)
   {
      return checkAndApplyUpdates(waitForLock, false);
   }


   /**
    * Install components that are configured but not yet installed.
    *
    * @param waitForLock true to wait for lock, false to return if lock
    *                    is not available
    * @returns >=0 on success (number of configured components still
    *          not installed)
    *          -1 on failure
    */

   public int installComponents(boolean waitForLock)
   {
      // Uses the cache only (localOnly), so this installs only packages already present in the
      // cache, then counts configured components that remain uninstalled.
      if (checkAndApplyUpdates(waitForLock, true) < 0)
         return -1;
      int uninstalled = 0;
      Component[] components = getAllComponents();
      for (int i = 0; i < components.length; i++)
      {
         Component component = components[i];
         if (component.isConfigured() && !component.isInstalled())
            uninstalled++;
      }
      return uninstalled;
   }

} // end UpdateTarget class defs
