/*
 * Wraps an update package zip together with its detached signature file. newInstance builds the
 * object and reads the .meta.xml entry inside the zip, taking name, version and revision from the
 * root element's attributes. If that fails it returns null rather than a half-filled object.
 * Callers can then check the signature against a keystore through FileIntegrity and unpack the zip
 * with ZipInstaller into a directory or a target pattern. Metadata is read once, at creation,
 * while the package file is reopened for each install.
 */
package com.lorsalix.util.update;

import com.lorsalix.util.FileIntegrity;
import com.lorsalix.util.FileUtils;
import com.lorsalix.util.Logger;
import com.lorsalix.util.XMLSupport;
import com.lorsalix.util.xse.ZipInstaller;

import java.io.File;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public
class
UpdatePackage
  implements UpdateConstants
{
  public static final String version_string =
    "$Id: UpdatePackage.java,v 1.7 2008/10/24 21:59:49 dev1 Exp $";

  /**
   * Set once in the constructor; packageFile is read for metadata, verification and install,
   * signatureFile only for verification.
   */
  private File packageFile;
  private File signatureFile;
  /**
   * Filled by loadMetadata; stays null on an object whose metadata was never loaded.
   */
  private String name;
  private String version;
  private String revision;

  private
  boolean
  loadMetadata()
  {
    // Declared outside the try so the finally block can close whatever was opened, including on
    // the early returns below.
    ZipFile zipFile = null;
    InputStreamReader reader = null;
    try
    { // extract the metadata from the package file
      zipFile = new ZipFile(packageFile);
      // The entry name has no directory part, so the metadata must sit at the archive root;
      // without it the file is not treated as an update package.
      ZipEntry metaEntry = zipFile.getEntry(UPDATE_META_FILE);
      if (metaEntry == null)
      { Logger.LogWarning(
	        packageFile.getPath()
		+" is not an update package; no metadata present");
        return false;
      }
      reader =
        new InputStreamReader(zipFile.getInputStream(metaEntry));
      // A null Document is treated as a parse failure; the finally block still closes the reader
      // and the zip.
      Document xml = XMLSupport.ParseXMLSource(reader);
      if (xml == null)
      { Logger.LogError(
                "failed to parse XML metadata in "
	        +packageFile.getPath());
        return false;
      }
      // Both handles are closed once the XML is in memory; the finally block closes them again,
      // which is what covers the early return and exception paths.
      FileUtils.NoThrowClose(reader);
      try
      { zipFile.close(); }
      catch (Throwable t)
      { Logger.LogWarning(
		"caught exception closing zip file: "
		+t.toString()); }
      // parse the metadata, looking for any interesting bits
      Element root = xml.getDocumentElement();
      // Only root-element attributes are read, and their values are stored without any validation
      // here.
      name = root.getAttribute(UPDATE_NAME);
      version = root.getAttribute(UPDATE_VERSION);
      revision = root.getAttribute(UPDATE_REVISION);
      return true;
    }
    catch (Exception e)
    { Logger.LogError(
		"caught exception extracting metadata from "
		+packageFile.getPath()+": "
		+e.toString());
      // Any exception, for example opening a file that is not a zip, is logged and becomes false,
      // so newInstance returns null.
      return false; }
    finally
    { if (reader != null)
        FileUtils.NoThrowClose(reader);
      if (zipFile != null)
      { try
        { zipFile.close(); }
        catch (Throwable t)
        { } }
    }
  }

  /**
   * Leaves the metadata fields null; newInstance is the path that fills them by calling
   * loadMetadata.
   */
  protected
  UpdatePackage(File packageFile, File signatureFile)
  { this.packageFile = packageFile;
    this.signatureFile = signatureFile;
    name = null;
    version = null;
    revision = null; }

  public static
  UpdatePackage
  newInstance(File packageFile, File signatureFile)
  { UpdatePackage updatePackage = new UpdatePackage(packageFile, signatureFile);
    // Example: a zip with no .meta.xml entry makes loadMetadata log a warning and return false, so
    // the caller gets null.
    if (!updatePackage.loadMetadata())
      return null;
    return updatePackage; }

  public
  File
  getPackageFile()
  { return packageFile; }

  public
  File
  getSignatureFile()
  { return signatureFile; }

  public
  String
  getName()
  { return name; }

  public
  String
  getVersion()
  { return version; }

  public
  String
  getRevision()
  { return revision; }

  /**
   * Same as the two-argument form with do_time_check set to true.
   */
  public
  boolean
  verifySignature(KeyStore keystore)
  { return verifySignature(keystore, true); }

  public
  boolean
  verifySignature(KeyStore keystore, boolean do_time_check)
  { FileIntegrity verifier = FileIntegrity.getVerifier();
    verifier.setTrustedCertStore(keystore);
    return verifier.verify(packageFile, signatureFile, do_time_check); }

  /**
   * targetDir takes precedence when both destinations are given; with neither, nothing is unpacked
   * and false is returned. Exceptions, such as the package no longer being a readable zip, are
   * logged and reported as false.
   */
  private
  boolean
  install(File targetDir, String targetPattern, boolean continue_on_fail)
  { try
    { ZipInstaller zipInstaller =
        new ZipInstaller(new ZipFile(packageFile), continue_on_fail);
      if (targetDir != null)
        return zipInstaller.unzip(targetDir);
      else if (targetPattern != null)
        return zipInstaller.unzip(targetPattern);
      else
      { Logger.LogError(
                "can't install "+packageFile.getPath()
		+": destination not specified");
        return false; }
    }
    catch (Exception e)
    { Logger.LogError(
		"caught exception installing "
		+packageFile.getPath()+": "
		+e.toString());
      return false; }
  }

  /**
   * The one-argument forms default continue_on_fail to true.
   */
  public
  boolean
  install(String targetPattern)
  { return install(null, targetPattern, true); }

  public
  boolean
  install(File targetDir)
  { return install(targetDir, null, true); }

  public
  boolean
  install(String targetPattern, boolean continue_on_fail)
  { return install(null, targetPattern, continue_on_fail); }

  public
  boolean
  install(File targetDir, boolean continue_on_fail)
  { return install(targetDir, null, continue_on_fail); }
}
