/*
 * Constants shared by the update classes: the user agent string, the file extensions and metadata
 * entry name of an update package, and the element and attribute names used in update metadata.
 */
package com.lorsalix.util.update;

public
interface
UpdateConstants
{
  String VERSION = "0.5";

  /**
   * Built only from constants, so USER_AGENT is itself a compile-time constant that follows
   * VERSION.
   */
  String USER_AGENT = "ExampleOrg/UPD update utility version "+VERSION;

  String UPDATE_PKG_EXT = ".zip";
  String UPDATE_SIG_EXT = ".sig";
  /**
   * Name of the zip entry that holds a package's metadata, looked up by UpdatePackage.
   */
  String UPDATE_META_FILE = ".meta.xml";

  String UPDATE_ROOT = "update";
  String UPDATE_COMPONENT = "component";
  String UPDATE_STATUS = "status";
  String UPDATE_VERSION = "version";
  String UPDATE_REVISION = "revision";
  String UPDATE_PKG_URL = "pkg_url";
  String UPDATE_SIG_URL = "sig_url";
  String UPDATE_SERVER = "server";
  String UPDATE_NAME = "name";
  String UPDATE_MESSAGE = "message";
  String UPDATE_SIZE = "size";
}
