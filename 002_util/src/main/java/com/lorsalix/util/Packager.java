/*
 * Builds zip packages described by the component elements of an XML specification, either from
 * main using -D arguments or from code that calls build_package. The spec-file overload parses the
 * document and passes each matching component to the per-component overload. That overload settles
 * the version and revision and picks the output file. It then copies directory and file entries,
 * found through a search path, into the zip, and may add a manifest and a detached signature. The
 * search path is shared state: directories from the search_path property persist across
 * components, while those added by a component's search_path elements are dropped before the next
 * component starts. Most package settings are looked up first in the constructor's properties,
 * then in system properties, and only then in the component's XML attributes; with a revision
 * file, each build's content hash decides whether the revision advances.
 */
package com.lorsalix.util;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates zip packages from the specifications stored in an XML file.
 *
 * Each &lt;component&gt; element of the specification defines one
 * package. Its &lt;directory&gt;, &lt;file&gt; and &lt;search_path&gt;
 * children name the content copied into the package and the directories
 * searched for relative sources. A revision may be given directly or
 * tracked in a revision_file, where the revision is incremented whenever
 * the package content hash changes. If a keystore is given, the package
 * receives a manifest and a detached signature file.
 */
public class Packager extends Logger
{
  /**
   * Passed to PropUtils.StoreProperties as its third argument whenever the revision file is
   * written.
   */
  public static final String version_string =
    "$Id: Packager.java,v 1.7 2009/11/18 22:26:14 jdoe Exp $";

  /**
   * The name to give to the manifest file added to zip updaters.
   */
  public static final String MetaXMLName = ".meta.xml";
  /**
   * The value to apply as the comment for the manifest file added to zip updaters.
   */
  public static final String MetaXMLComment = "package manifest";
  /**
   * Appended to the absolute path of the finished package to name its detached signature, e.g.
   * /out/a.zip gives /out/a.zip.sig.
   */
  public static final String SigFilePostfix = ".sig";
  /**
   * Keystore type getSigner uses when neither the properties nor the component supply
   * keystore_type.
   */
  public static final String DefaultKeystoreType = "JKS";
  /**
   * Width handed to both Utilities.ZeroPad and Utilities.IncrementString, so the revision strings
   * built here share one minimum width.
   */
  public static final int MinimumRevisionWidth = 5;
  /**
   * Revision used when a revision_file is named but cannot be read or holds no revision for this
   * name and version.
   */
  public static final String InitialRevisionString =
    Utilities.ZeroPad(1, MinimumRevisionWidth);
  
  /**
   * Property carrying the specification path; main requires it, and the spec-file build_package
   * overload stores it into the properties before parsing.
   */
  public static final String AppPropertySpec = "spec";
  /**
   * Optional property naming the one component main builds; when absent, every component is built.
   */
  public static final String AppPropertyTarget = "target";

  /**
   * Element and attribute names read from the specification; those fetched through
   * getPropertyAttribute can also be supplied as properties, which then take priority.
   */
  public static final String SpecComponent = "component";
  public static final String SpecName = "name";
  public static final String SpecVersion = "version";
  public static final String SpecRevision = "revision";
  public static final String SpecRevFile = "revision_file";
  public static final String SpecKeystore = "keystore";
  public static final String SpecKeyPass = "keystore_pw";
  public static final String SpecKeyType = "keystore_type";
  public static final String SpecKeyAlias = "key_alias";
  public static final String SpecKeyAliasPw = "key_alias_pw";
  public static final String SpecSignAlg = "sign_algorithm";
  public static final String SpecSigProv = "sign_provider";
  public static final String SpecManifest = "manifest";
  public static final String SpecDupsPolicy = "duplicates_policy";
  public static final String SpecLevel = "level";
  public static final String SpecOutput = "output";
  public static final String SpecSearchPath = "search_path";
  public static final String SpecFile = "file";
  public static final String SpecDir = "directory";
  public static final String SpecSource = "src";
  public static final String SpecDest = "dst";
  public static final String SpecComment = "comment";
 
  /**
   * Ties one filter attribute of a directory element to the kind of entry its pattern applies to
   * and to whether it admits or excludes matches.
   */
  public static final class FilterSpec
  {
    public final String attribute;
    public final String file_type;
    public final boolean is_allow;
    
    public FilterSpec(String attribute, String file_type, boolean is_allow)
    {
      this.attribute = attribute;
      this.file_type = file_type;
      this.is_allow = is_allow;
    }
  }
  
  /**
   * Scanned in this order for each directory element that has a src; every attribute present adds
   * one pattern, allow ones through add_allow_pattern and ignore ones through add_deny_pattern.
   */
  public static final FilterSpec[] SpecFilterList = new FilterSpec[] {
    new FilterSpec("allow", "any", true),
    new FilterSpec("allow_dir", "directory", true),
    new FilterSpec("allow_file", "file", true),
    new FilterSpec("ignore", "any", false),
    new FilterSpec("ignore_dir", "directory", false),
    new FilterSpec("ignore_file", "file", false)
  };

  /**
   * Translates a string into one that most platforms
   * would consider a valid file name.
   */
  public static String condition(String path_candidate)
  {
    // Trims the string, then replaces each run of whitespace, slashes, colons, quotes or dots with
    // a single underscore, e.g. " My App 1.2 " becomes My_App_1_2.
    return path_candidate.trim().replaceAll("[\\s/:'\"\\.]+", "_");
  }

  /**
   * Returns a package file name composed of name, version, and release.
   * All three would be provided from the specification.
   */
  public static String output_name(String name, String version,
                                   String release)
  {
    // Each part is conditioned first, so name My App, version 1.2 and release 00003 give
    // My_App_v1_2_r00003.zip.
    return new StringBuffer(condition(name)).append("_v")
      .append(condition(version)).append("_r")
      .append(condition(release)).append(".zip").toString();
  }

  /**
   * Key under which the revision for one name and version is kept in the revision file, e.g. My
   * App and 1.2 give My_App_1_2_revision.
   */
  public static String revision_property(String name, String version)
  {
    return new StringBuffer(condition(name)).append("_")
      .append(condition(version)).append("_revision").toString();
  }

  /**
   * Key for the content hash that goes with revision_property, e.g. My_App_1_2_revision_hash.
   */
  public static String revision_hash_property(String name, String version)
  {
    return new StringBuffer(revision_property(name, version))
      .append("_hash").toString();
  }

  /**
   * Caller or command-line properties; may be null, in which case every lookup falls through to
   * system properties.
   */
  protected final Properties properties;
  /**
   * Ordered list of File directories tried by find_source, where the first directory holding the
   * relative source wins; it is a raw Vector, so elements are cast to File when read.
   */
  protected final Vector search_path = new Vector();
  /**
   * Number of leading search_path entries that came from the search_path property;
   * revert_search_path trims back to this count.
   */
  protected final int search_path_initial;

  public Packager()
  {
    // Without properties, the search path and every setting come only from system properties and
    // the XML.
    this(null);
  }

  public Packager(Properties properties)
  {
    this.properties = properties;
    
    // Reads search_path through getProperty, so a constructor property beats a system property of
    // the same name.
    this.search_path_initial =
      this.init_search_path(this.getProperty(Packager.SpecSearchPath));
  }

  /**
   * Splits the value on the platform path separator and keeps only existing directories, warning
   * about the rest. The returned size becomes search_path_initial. A null value leaves the path
   * empty and returns 0. An unexpected exception is logged, and the count of directories added so
   * far is returned.
   */
  private int init_search_path(final String initial_path_property)
  {
    if (initial_path_property != null)
    {
      try
      {
        final String[] paths =
          initial_path_property.split(System.getProperty("path.separator"));

        if (paths != null)
        {
          for (int i = 0; i < paths.length; i++)
          {
            final File dir = new File(paths[i]);
            if (dir.isDirectory())
            {
              this.search_path.add(dir);
            }
            else
            {
              logWarning(new StringBuffer("Search path element does not exist ")
                           .append("or is not a directory: ")
                           .append(paths[i]).toString());
            }
          }
        }
      }
      catch (Throwable t)
      {
        logError(new StringBuffer
                 ("Unexpected exception initializing search path: ")
                 .append(initial_path_property).toString());
        logError(t);
      }
    }
    
    return this.search_path.size();
  }

  protected void revert_search_path()
  {
    // Vector.setSize drops entries past the initial count, so directories added by one component's
    // search_path elements do not carry over into the next component.
    this.search_path.setSize(this.search_path_initial);
  }

  /**
   * A relative source is tried against each search path directory in order, and against the
   * working directory only if none matched; an absolute source is accepted only if it exists.
   * Returns null when nothing exists. For example, lib/a.jar with search path /x then /y returns
   * /y/lib/a.jar when only that file exists.
   */
  public File find_source(String source_str)
  {
    final File bare = new File(source_str);
    File source = null;

    if (! bare.isAbsolute())
    {
      final int num = this.search_path.size();

      for (int i = 0; i < num; i++)
      {
        final File dir = (File) this.search_path.get(i);
        final File candidate = new File(dir, source_str);
        
        if (candidate.exists())
        {
          source = candidate;
          break;
        }
      }

      // The bare relative path is the last resort, so search path entries take priority over the
      // working directory.
      if (source == null && bare.exists())
      {
        source = bare;
      }
    }
    else if (bare.exists())
    {
      source = bare;
    }
    
    return source;
  }
    
  /** builds the packages in the spec file given. if target is null,
   *  all packages are built. a count of successful packages built
   *  are returned.  failures are logged through the Logger mechanism.
   */
  public int build_package(final String spec_file, final String target)
  {
    int count = 0;

    try
    {
      // Stores the spec path in the properties that parse_spec_file hands to its preprocessor;
      // this is skipped when the instance has no properties.
      if (this.properties != null)
      {
        this.properties.setProperty(Packager.AppPropertySpec, spec_file);
      }
      
      final Node spec_root = this.parse_spec_file(spec_file);
      
      if (spec_root != null)
      {
        int len = 0;
        final NodeList list = spec_root.getChildNodes();

        if (list != null)
        {
          len = list.getLength();
        }

        // Only direct children of the root are examined, so component elements nested deeper are
        // never built.
        for (int i = 0; i < len; i++)
        {
          final Node spec = list.item(i);

          if (spec != null)
          {
            final String node_name = spec.getNodeName();
            final String spec_name =
              XMLSupport.GetAttribute(spec, Packager.SpecName);

            // The per-component build is the last test in this condition, so it runs only for
            // named component elements that match target, or any name when target is null; count
            // rises only when it succeeds.
            if (node_name != null && node_name.equals(Packager.SpecComponent)
                && spec_name != null &&
                (target == null || spec_name.equals(target)) &&
                this.build_package(spec, spec_name, new StringBuffer
                                   (" building \"").append(spec_name)
                                   .append("\" from ").append(spec_file)
                                   .toString()))
            {
              count++;
            }
          }
        }
      }
    }
    catch (Throwable t)
    {
      // An exception ends the loop, but the count of packages already built is still returned.
      logError(new StringBuffer
               ("Unexpected exception thrown building ")
               .append(this.target_log(target))
               .append(" from ").append(spec_file).toString());
      logError(t);
    }

    return count;
  }

  /**
   * Builds one component and returns true only when the zip, any signature and any revision file
   * update all succeed. Steps run in a fixed order. Revision and output name are settled, then the
   * zip is opened and the signer loaded before any content. Entries are copied in document order,
   * and the content hash may then advance the revision. The manifest is added, the zip is closed,
   * possibly renamed and signed, and the revision file is written last. log_postfix is appended to
   * every message.
   */
  public boolean build_package(Node spec, String name,
                               String log_postfix)
  {
    File output = null;
    ZipInProgress zip_out = null;

    try
    {
      // reset the default search path with the initially provided set
      // for each component.
      this.revert_search_path();

      String version =
        XMLSupport.GetAttribute(spec, Packager.SpecVersion);
      
      // Version is mandatory and is read only from the XML attribute, never from properties.
      if (version == null)
      {
         logError(new StringBuffer
                 ("Invalid specification, missing required version attribute")
                 .append(log_postfix).toString());


        return false;
      }
        
      // Exactly one of revision and revision_file must be given; both together, or neither, is
      // rejected below.
      String revision =
        XMLSupport.GetAttribute(spec, Packager.SpecRevision);
      String rev_file =
        XMLSupport.GetAttribute(spec, Packager.SpecRevFile);

      String rf_rev = null, rf_hash = null;
      Properties props = null;
      File prop_file = null;
      // Both keys depend only on name and version, so several components can share one revision
      // file as long as those pairs differ.
      final String rev_prop = revision_property(name, version);
      final String hash_prop = revision_hash_property(name, version);
      
      if (rev_file != null)
      {
        if (revision != null)
        {
          logError(new StringBuffer
                   ("Invalid specification, both revision and revision_file ")
                   .append("attributes not allowed together")
                   .append(log_postfix).toString());

          return false;
        }

        prop_file = new File(rev_file);

        // An unreadable or absent revision file is not an error: props stays null, the build
        // starts from the initial revision, and the file is created at the end.
        if (prop_file.canRead())
        {
          props = PropUtils.GetProperties(rev_file);
        }
        
        if (props != null)
        {
          rf_rev = props.getProperty(rev_prop);
          rf_hash = props.getProperty(hash_prop);
          // The stored revision replaces the missing attribute; rf_rev and rf_hash stay null when
          // the file lacks these keys, and that later forces the file to be written.
          revision = rf_rev;
        }
        
        if (revision == null)
        {
          revision = Packager.InitialRevisionString;
        }
      }
      else if (revision == null)
      {
        logError(new StringBuffer
                 ("Invalid specification, missing required revision or ")
                 .append("revision_file attribute")
                 .append(log_postfix).toString());

        return false;
      }

      // Like every setting read through getPropertyAttribute, output may come from properties, and
      // then it applies to every component built in this run.
      String output_str =
        this.getPropertyAttribute(spec, Packager.SpecOutput);
      // The default name uses the revision known now; if the content hash later advances the
      // revision, the finished zip is renamed.
      final String output_def = output_name(name, version, revision);
      boolean def_out_name = true;
      
      if (output_str == null)
      {
        output = new File(output_def);
      }
      else
      {
        output = new File(output_str);

        // An existing directory receives the default name inside it; any other path is used as
        // given, and def_out_name records that no rename may happen.
        if (output.isDirectory())
        {
          output = new File(output, output_def);
        }
        else
        {
          def_out_name = false;
        }
      }
      
      // Even the default name can collide with an existing directory, so this is checked once the
      // name is final.
      if (output.isDirectory())
      {
        logError(new StringBuffer
                 ("Output file names an existing directory: ")
                 .append(output).append(log_postfix).toString());
        
        return false;
      }
      
      logInformative(new StringBuffer("Output file ").append(output.getPath())
                       .append(log_postfix).toString());

      // remove returns true only when an existing file could not be deleted, so a fresh path
      // passes.
      if (this.remove(output, "output", log_postfix))
      {
        return false;
      }

      final String dups_policy =
        this.getPropertyAttribute(spec, Packager.SpecDupsPolicy);
      final String level_str =
        this.getPropertyAttribute(spec, Packager.SpecLevel);
      // Stays -1 when level is absent or not an integer, e.g. "fast"; the value is passed to
      // ZipOutputFile unchanged.
      int level = -1;
      
      if (level_str != null)
      {
        try
        {
          level = Integer.parseInt(level_str);
        }
        catch (NumberFormatException nfe)
        {
          logWarning(new StringBuffer("Invalid Zip compression level: ")
                       .append(level_str).toString());
          logInformative(nfe);
        }
      }

      // From here on zip_out is non-null, so any early return closes it and deletes the partial
      // output in the finally block.
      zip_out = com.lorsalix.util.FileUtils.ZipOutputFile(output, level,
                                                     dups_policy);

      FileIntegrity signer = null;
      final String keystore = 
        this.getPropertyAttribute(spec, Packager.SpecKeystore);

      // A keystore turns on signing; the signer is built before any content is copied, so a
      // keystore problem fails the build early.
      if (keystore != null)
      {
        signer = this.getSigner(spec, keystore, log_postfix);
        
        // getSigner logs its own reason for returning null; every such case ends the build here.
        if (signer == null)
        {
          logError("Invalid specification, unable to load keystore file: " 
                   + keystore + log_postfix);
          
          return false;
        }
      }

      int len = 0;
      final NodeList list = spec.getChildNodes();
      
      if (list != null)
      {
        len = list.getLength();
      }

      // Children are handled in document order, which matters because a search_path element
      // affects only the file and directory elements after it.
      for (int i = 0; i < len; i++)
      {
        final Node entry = list.item(i);

        if (entry != null)
        {
          final String node_name = entry.getNodeName();

          // Any other child element, and any text or comment node, is skipped.
          if (node_name != null &&
              (node_name.equals(Packager.SpecDir) ||
               node_name.equals(Packager.SpecFile) ||
               node_name.equals(Packager.SpecSearchPath)))
          {
            logTrivial(new StringBuffer("Handling ").append(node_name)
                         .append(" node.").toString());

            File source = null;
            final String source_str =
              XMLSupport.GetAttribute(entry, Packager.SpecSource);
            
            File dest = null;
            final String dest_str =
              XMLSupport.GetAttribute(entry, Packager.SpecDest);
            
            final String comment =
              XMLSupport.GetAttribute(entry, Packager.SpecComment);

            // src is resolved through the search path before the element kind is checked, so a
            // missing source fails every element kind the same way.
            if (source_str != null)
            {
              source = this.find_source(source_str);
              
              if (source == null)
              {
                logError(new StringBuffer
                         ("Invalid specification, ").append(node_name)
                         .append(" attribute ").append(Packager.SpecSource)
                         .append(" file not found: ").append(source_str)
                         .append(log_postfix).toString());
                
                return false;
              }
            }

            if (dest_str != null)
            {
              dest = new File(dest_str);

              // dst must be relative because it becomes a path inside the zip.
              if (dest.isAbsolute())
              {
                logError(new StringBuffer
                         ("Invalid specification, ").append(node_name)
                         .append(" attribute ").append(Packager.SpecDest)
                         .append(" absolute path not allowed: ")
                         .append(dest_str).append(log_postfix).toString());
                
                return false;
              }
            }

            if (node_name.equals(Packager.SpecDir))
            {
              // A directory element needs at least one of src and dst; with only dst it creates an
              // empty directory entry.
              if (source == null && dest == null)
              {
                logError(new StringBuffer
                         ("Invalid specification, ").append(node_name)
                         .append(" is missing required ")
                         .append(Packager.SpecSource).append(" or ")
                         .append(Packager.SpecDest).append(" attribute")
                         .append(log_postfix).toString());
                
                return false;
              }
              
              if (source != null && !source.isDirectory())
              {
                logError(new StringBuffer
                         ("Invalid specification, ")
                         .append(node_name).append(" attribute ")
                         .append(Packager.SpecSource)
                         .append(" not a directory: ")
                         .append(source_str).append(log_postfix).toString());
                
                return false;
              }

              // Without dst, the directory is stored under the src string as written rather than
              // the resolved path, e.g. src lib found as /x/lib is stored as lib.
              if (dest == null)
              {
                dest = new File(source_str);
              }

              if (source != null)
              {
                final FilenamePatternFilter filter =
                  new FilenamePatternFilter();
                
                // Filter patterns come only from the element's XML attributes, never from
                // properties.
                for (int f_ix = 0; f_ix < Packager.SpecFilterList.length;
                     f_ix++)
                {
                  final FilterSpec f_spec = Packager.SpecFilterList[f_ix];
                  
                  final String filter_attribute =
                    XMLSupport.GetAttribute(entry, f_spec.attribute);
                  
                  if (filter_attribute != null)
                  {
                    if (f_spec.is_allow)
                    {
                      filter.add_allow_pattern(filter_attribute,
                                               f_spec.file_type);
                    }
                    else
                    {
                      filter.add_deny_pattern(filter_attribute,
                                              f_spec.file_type);
                    }
                  }
                }

                if (! com.lorsalix.util.FileUtils.ZipCopyDirectory
                    (source, dest, comment, filter, zip_out))
                {
                  logError(new StringBuffer
                           ("Unable to copy directory from ").append(source)
                           .append(" to output zip file").append(log_postfix)
                           .toString());
                  
                  return false;
                }
              }
              else if (! com.lorsalix.util.FileUtils.ZipPutDirEntry
                       (zip_out, dest.getPath(), comment))
              {
                // Reached when only dst is given: a bare directory entry named by dst's path is
                // written.
                logError(new StringBuffer
                         ("Unable to create empty directory ").append(dest)
                         .append(" in output zip file").append(log_postfix)
                         .toString());

                return false;
              }
            }
            else if (source == null)
            {
              // Unlike directory elements, file and search_path elements both require src.
              logError(new StringBuffer
                       ("Invalid specification, ").append(node_name)
                       .append(" is missing required ")
                       .append(Packager.SpecSource).append(" attribute")
                       .append(log_postfix).toString());

              return false;
            }
            else if (node_name.equals(Packager.SpecFile))
            {
              // A file element must resolve to something other than a directory.
              if (source.isDirectory())
              {
                logError(new StringBuffer
                         ("Invalid specification, ").append(node_name)
                         .append(" attribute ").append(Packager.SpecSource)
                         .append(" is a directory: ").append(source)
                         .append(log_postfix).toString());

                return false;
              }
              
              // Without dst, the entry name is the src string as written, so a source found
              // through the search path keeps its relative name, e.g. src a/b.txt found as
              // /x/a/b.txt is stored as a/b.txt.
              String alias_name = source_str;

              if (dest != null)
              {
                alias_name = dest.getPath();
              }
                              
              if (! com.lorsalix.util.FileUtils.ZipCopyFile
                  (source, alias_name, comment, zip_out))
              {
                logError(new StringBuffer
                         ("Unable to copy file from ").append(source)
                         .append(" as ").append(alias_name)
                         .append(" to Zip output file").append(log_postfix)
                         .toString());
                
                return false;
              }
            }
            else if (node_name.equals(Packager.SpecSearchPath))
            {
              // The added directory is searched after all earlier ones and stays only until
              // revert_search_path runs for the next component.
              if (source.isDirectory())
              {
                this.search_path.add(source);
              }
              else
              {
                logError(new StringBuffer
                         ("Invalid specification, ")
                         .append(node_name).append(" attribute ")
                         .append(Packager.SpecSource)
                         .append(" not a directory: ")
                         .append(source_str).append(log_postfix).toString());
                
                return false;
              }
            }
          }
        }
      }

      // if the revision file reports a previous revision and the
      // content hash recorded at that time, compare it against the
      // hash of this build and increment the revision if the
      // content has changed.
      final String actual_hash =
        Long.toHexString(zip_out.get_content_hash());
      File rename = null;
      // True only when the revision file supplied both a revision and a hash and the stored hash
      // differs; a first build, or a revision attribute, never advances the revision.
      boolean revision_change = (rf_rev != null && rf_hash != null &&
                                 ! rf_hash.equals(actual_hash));

      if (revision_change)
      {
        revision = Utilities.IncrementString
          (revision, 1L, Packager.MinimumRevisionWidth,
           Packager.InitialRevisionString);
        
        // The increment might leave the string equal to rf_rev; only a real change counts, and
        // that result also decides renaming and rewriting the revision file.
        revision_change = ! revision.equals(rf_rev);
        
        if (revision_change)
        {
          logInformative(new StringBuffer("Old hash: ").append(rf_hash)
                           .append(" old revision: ").append(rf_rev)
                           .append(" new hash: ").append(actual_hash)
                           .append(" new revision: ").append(revision)
                           .toString());

          // if we are keeping the default output name
          // then we have to rename the intermediate filename
          // so that it reflects the new revision value.
          if (def_out_name)
          {
            // The new file stays in the same directory as the intermediate output, with the
            // incremented revision in place of the old one in the name; a stale file of that name
            // is deleted first.
            rename =
              new File (output.getParentFile(),
                        output_name(name, version, revision));
            
            if (this.remove(rename, "output", log_postfix))
            {
              return false;
            }
          }
        }
      }
      
      // A manifest is written by default only when signing; the manifest setting overrides that
      // default in either direction.
      boolean manifest = (signer != null);
      final String manifest_str =
        this.getPropertyAttribute(spec, Packager.SpecManifest);
      
      final String content =
        this.manifest_content(name, version, revision);

      // The zip comment is set to the manifest text whether or not a manifest entry is written,
      // and after any revision change, so it shows the final revision.
      zip_out.setComment(content);
      
      if (manifest_str != null)
      {
        manifest = Utilities.parseBoolean(manifest_str);
      }

      // create_manifest returns true on failure.
      if (manifest && create_manifest(zip_out, content))
      {
        logError(new StringBuffer
                 ("Failed to create manifiest for updater: ")
                 .append(Packager.MetaXMLName)
                 .append(log_postfix).toString());

        return false;
      }
      
      // Closing before the rename and signing completes the file on disk; clearing zip_out stops
      // the finally block from deleting the finished output.
      zip_out.close();
      zip_out = null;

      if (rename != null)
      {
        // If the rename fails, the output keeps its old-revision name and false is returned; the
        // zip is already closed, so it is not deleted.
        if (! output.renameTo(rename))
        {
          logError(new StringBuffer
                   ("Failed to rename output from: ")
                   .append(output.getPath())
                   .append(" to: ").append(rename.getPath())
                   .append(log_postfix).toString());
                   
          return false;
        }

        logInformative(new StringBuffer
                       ("Renamed output from: ").append(output.getPath())
                       .append(" to: ").append(rename.getPath())
                       .append(log_postfix).toString());
        output = rename;
      }

      File sig_file = null;
      
      if (signer != null)
      {
        // The signature sits beside the final, possibly renamed, output, with .sig appended to its
        // absolute path.
        sig_file =
          new File(new StringBuffer(output.getAbsolutePath())
                   .append(Packager.SigFilePostfix).toString());

        if (this.remove(sig_file, "signature", log_postfix))
        {
          return false;
        }
      }
      
      // An empty output is neither signed nor treated as an error; a signing failure deletes the
      // output.
      if (signer != null && sig_file != null && output.length() > 0 &&
          ! signer.sign(output, sig_file))
      {
        logError(new StringBuffer("Signature generation failed, removing output")
                 .append(log_postfix).toString());
        this.remove(output, "output", log_postfix);
        
        return false;
      }
      
      // Only a build driven by revision_file reaches this; both keys are set in the loaded
      // properties, or in new ones.
      if (prop_file != null)
      {
        if (props == null)
        {
          props = new Properties();
        }
        
        props.setProperty(rev_prop, revision);
        props.setProperty(hash_prop, actual_hash);
        
        // The file is written when it lacked an entry for this name and version or when the
        // revision advanced; an unchanged hash leaves it untouched.
        if (rf_rev == null || rf_hash == null || revision_change)
        {
          // A store failure returns false even though the package is already complete on disk.
          if (! PropUtils.StoreProperties(props, rev_file, version_string))
          {
            return false;
          }
        }
      }
    }
    catch (Throwable err)
    {
      // Any exception closes the zip and deletes the output; zip_out is cleared so the finally
      // block does not repeat the close.
      logError(new StringBuffer("Unexpected exception thrown ")
               .append(log_postfix).toString());
      logError(err);

      if (zip_out != null)
      {
        try
        {
          zip_out.close();
        }
        catch (Throwable t)
        {
          Logger.LogWarning(t);
        }

        zip_out = null;
      }

      if (output != null)
      {
        this.remove(output, "output", log_postfix);
      }

      return false;
    }
    finally
    {
      // An early return before the zip was completed closes it and removes the partial output.
      if (zip_out != null)
      {
        try
        {
          zip_out.close();
        }
        catch (Throwable t)
        {
          Logger.LogWarning(t);
        }

        this.remove(output, "output", log_postfix);
      }
    }

    return true;
  }

  /**
   * Builds a FileIntegrity signer from the keystore file, password, type, alias and alias
   * password, all read through getPropertyAttribute. It returns null after logging when a setting
   * is missing, the file is unreadable, the alias is ambiguous or absent, or an exception occurs.
   * The keystore stream is closed in the finally block.
   */
  protected FileIntegrity getSigner(final Node spec, final String keystore_name,
                                    final String log_postfix)
  {
    FileIntegrity signer = null;
    FileInputStream fis = null;

    try
    {
      final File keystore_file = new File(keystore_name);
      
      if (! keystore_file.canRead())
      {
        logError(new StringBuffer
                 ("Invalid specification, keystore file not found or readable: ")
                 .append(keystore_name).append(log_postfix).toString());

        return null;
      }
      
      final String keystore_pw =
        this.getPropertyAttribute(spec, Packager.SpecKeyPass);
      
      // The keystore password is required; the alias password falls back to it below.
      if (keystore_pw == null)
      {
        logError(new StringBuffer("Invalid specification, missing ")
                 .append("required keystore_pw attribute").append(log_postfix)
                 .toString());
        
        return null;
      }
      
      String keystore_type =
        this.getPropertyAttribute(spec, Packager.SpecKeyType);

      if (keystore_type == null)
      {
        keystore_type = Packager.DefaultKeystoreType;
      }

      // getInstance throws for an unknown type, and load throws on a wrong password or an
      // unreadable format; both reach the catch and yield null.
      final KeyStore keystore = KeyStore.getInstance(keystore_type);
      fis = new FileInputStream(keystore_file);
      keystore.load(fis, keystore_pw.toCharArray());
      
      String key_alias_pw =
        this.getPropertyAttribute(spec, Packager.SpecKeyAliasPw);

      if (key_alias_pw == null)
      {
        key_alias_pw = keystore_pw;
      }

      String alias =
        this.getPropertyAttribute(spec, Packager.SpecKeyAlias);

      if (alias == null)
      {
        // without an explicit alias the keystore must hold exactly one key entry
        for (final Enumeration aliases = keystore.aliases();
             aliases.hasMoreElements(); )
        {
          final String candidate = aliases.nextElement().toString();
          
          // Certificate-only entries are ignored; a second key entry makes the choice ambiguous,
          // and the build fails.
          if (keystore.isKeyEntry(candidate))
          {
            if (alias == null)
            {
              alias = candidate;
            }
            else
            {
              logError(new StringBuffer
                       ("Invalid specification, missing required ")
                       .append("key_alias attribute").append(log_postfix)
                       .toString());

              return null;
            }
          }
        }

        if (alias == null)
        {
          logError(new StringBuffer
                   ("Invalid specification, keystore contains no Key entry aliases: ")
                   .append(keystore_name).append(log_postfix).toString());
        
          return null;
        }
      }

      // getKey returns null for an alias with no key, leaving signer null so the caller reports a
      // keystore failure; a key that is not a PrivateKey throws on the cast and is caught.
      final PrivateKey privateKey = (PrivateKey) keystore.
        getKey(alias, key_alias_pw.toCharArray());
    
      if (privateKey != null)
      {
        final String algorithm =
          this.getPropertyAttribute(spec, Packager.SpecSignAlg);
        final String provider =
          this.getPropertyAttribute(spec, Packager.SpecSigProv);
        // algorithm and provider may be null when neither properties nor XML give them; a null
        // result from FileIntegrity.getSigner is returned unchanged.
        signer = FileIntegrity.getSigner(algorithm, provider);
        
        if (signer != null)
        {
          signer.setPrivateKeyStore(keystore, alias, key_alias_pw);
        }
      }
    }
    catch (Throwable t)
    {
      logError(new StringBuffer("Unexpected exception thrown in getSigner()")
               .append(log_postfix).toString());
      logError(t);
    }
    finally
    {
      if (fis != null)
      {
        try
        {
          fis.close();
        }
        catch (Throwable t)
        {
          logWarning(t);
        }
      }
    }

    return signer;
  }

  /**
   * Produces, e.g., <component name='core' version='1.2' revision='00003' /> for name core,
   * version 1.2 and revision 00003; the same text serves as both the zip comment and the manifest
   * entry.
   */
  protected String manifest_content(final String name, final String version,
                                    final String revision)
  {
    return new StringBuffer("<component name='")
      .append(name).append("' version='")
      .append(version).append("' revision='")
      .append(revision).append("' />").toString();
  }

  /**
   * Returns true on failure and false on success, like remove. An existing .meta.xml entry, for
   * example one copied from a source directory, counts as failure; exceptions are logged as
   * warnings and also count as failure.
   */
  protected boolean create_manifest(final ZipInProgress zip_out, final String content)
  {
    // assume that there is an error until shown otherwise
    boolean ret_val = true;

    try
    {
      if (zip_out.contains(Packager.MetaXMLName) == null)
      {
        final String content_nl = new StringBuffer(content).append("\n").toString();
        // getBytes uses the platform default charset, and the entry size is that byte count,
        // including the trailing newline.
        final byte[] data = content_nl.getBytes();
        final FileBasedZipEntry entry =
            new FileBasedZipEntry(Packager.MetaXMLName, false, data.length);
        
        if (Packager.MetaXMLComment != null)
        {
          entry.setComment(Packager.MetaXMLComment);
        }
        
        zip_out.putNextEntry(entry);
        zip_out.write(data, 0, data.length);
        zip_out.closeEntry();
        
        ret_val = false;
      }
      else
      {
        logError("Manifest file already exists: " + Packager.MetaXMLName);
      }
    }
    catch (Throwable t)
    {
      logWarning(t);
    }

    return ret_val;
  }
  
  /**
   * Returns true only when the file existed and is still present after delete, so true means
   * failure; a missing file returns false.
   */
  protected boolean remove(final File file, final String what,
                           final String log_postfix)
  {
    boolean ret_val = false;
    
    if (file.exists())
    {
      file.delete();
      
      if (file.exists())
      {
        logError
          (new StringBuffer("Unable to remove existing ")
           .append(what).append(" file: ").append(file)
           .append(log_postfix).toString());
        
        ret_val = true;
      }
    }

    return ret_val;
  }

  /**
   * For example, null gives all packages, and core gives "core" package.
   */
  protected String target_log(final String target)
  {
    String ret_val = "all packages";

    if (target != null)
    {
      ret_val = new StringBuffer("\"").append(target).append("\" package")
        .toString();
    }
    
    return ret_val;
  }

  /**
   * Returns the root node of the parsed spec, or null after a warning, which makes the caller
   * build nothing; the instance properties are handed to parse_setup.
   */
  public Node parse_spec_file(final String spec_file)
  {
    Node spec = null;
    final XMLPreprocessor xml_pp = new XMLFileGenerator();

    xml_pp.parse_setup(null, this.properties);

    if (xml_pp.parse(spec_file))
    {
      spec = xml_pp.getRootNode();
    }
    else
    {
      logWarning(new StringBuffer
                 ("Unable to parse specification file: ").append(spec_file)
                 .toString());
    }

    return spec;
  }

  /**
   * Properties and system properties take priority over the node's attribute, so one -D value
   * applies to every component.
   */
  public String getPropertyAttribute(final Node node, final String name)
  {
    String value = this.getProperty(name);
    
    if (value == null)
    {
      value = XMLSupport.GetAttribute(node, name);
    }
    
    return value;
  }

  /** tries to retrieve the value given initially from the properties.
   *  if this fails, then it is requested from the system properties.
   */
  public String getProperty(final String name)
  {
    String value = null;
    
    try
    {
      if (this.properties != null)
      {
        value = this.properties.getProperty(name);
      }
      
      if (value == null)
      {
        value = System.getProperty(name);
      }
    }
    catch (Throwable t)
    {
      // A lookup failure, such as a security exception from System.getProperty, is logged and null
      // is returned.
      this.logError(new StringBuffer
                    ("Unexpected exception thrown for property \"")
                    .append(name).append("\": ").toString(), t);
      logError(t);
    }
    
    return value;
  }

  /**
   * Takes command line arguments in the form of properties
   * typically provided to the application in the form:
   * -Dname=value
   * Such properties are collected into a Properties object
   * used to construct the Packager.
   *
   * @param argv of property declarations.
   */
  public static void main (String [] argv)
  {
    final Properties my_props = new Properties();

    // Every argument must be -Dname=value; anything else, including -help, prints help and exits
    // without building.
    for (int i = 0; i < argv.length; i++)
    {
      // For example, -Dspec=pkg.xml gives eq_ix 6, name spec and value pkg.xml; an argument with
      // no = gives -1 and fails the test.
      final int eq_ix = argv[i].indexOf('=');
      
      if (argv[i].startsWith("-D") && eq_ix > 0)
      {
        final String name = argv[i].substring(2, eq_ix);
        final String value = argv[i].substring(eq_ix + 1);
        
        my_props.setProperty(name, value);
      }
      else
      {
        if (! argv[i].equalsIgnoreCase("-help") &&
            ! argv[i].equalsIgnoreCase("-h") &&
            ! argv[i].equals("-?"))
        {
          System.err.println("");
          System.err.println(new StringBuffer
                             ("Unrecognized command-line argument: ")
                             .append(argv[i]).toString());
        }

        Packager.CommandLineHelp();
        return;
      }
    }

    // The properties gathered from argv are consulted before system properties.
    final Packager packager = new Packager(my_props);

    final String spec_file =
      packager.getProperty(Packager.AppPropertySpec);
    final String target =
      packager.getProperty(Packager.AppPropertyTarget);
    
    // spec is required; target may be absent, in which case every component is built.
    if (spec_file == null)
    {
      System.err.println("");
      System.err.println
        ("Missing required command-line property: " + Packager.AppPropertySpec);
      Packager.CommandLineHelp();
      return;
    }

    final int num = packager.build_package(spec_file, target);

    // Zero packages built, including when the spec could not be parsed, is reported as an error
    // message only; main returns normally either way.
    if (num > 0)
    {
      System.err.println(new StringBuffer().append(num).append(" package(s) built for ")
                           .append(spec_file).toString());
    }
    else
    {
      System.err.println
        (new StringBuffer("Error: No packages built for ")
         .append(spec_file).toString());
    }

    System.err.flush();
  }

  /**
   * Prints usage to standard error; called for unrecognized arguments, help flags and a missing
   * spec.
   */
  private static void CommandLineHelp()
  {
    System.err.println("");
    System.err.println("The Packager application creates packages from specifications.");
    System.err.println("The command-line arguments are of the form:");
    System.err.println("  -D<name>=<value>");
    System.err.println("");
    System.err.println("The only <name> required as ab argument is \"spec\"");
    System.err.println("to identify the package specification file.  See the Javadoc class");
    System.err.println("documentation for further details on the Packager application.");
    System.err.flush();
  }
}
