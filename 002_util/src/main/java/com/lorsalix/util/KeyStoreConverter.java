package com.lorsalix.util;

import com.lorsalix.util.gui.TextPrompt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * Permits conversion of keys and certificates from one key store to another.
 *
 */

public class KeyStoreConverter {

  public static final String version_string =
    "$Id: KeyStoreConverter.java,v 1.4 2009/01/19 21:04:20 rroe Exp $";

  private static final String ArgSourceFile   = "-infile";
  private static final String ArgSourceType   = "-intype";
  private static final String ArgSourcePass   = "-inpass";
  private static final String ArgImportFile   = "-import";
  private static final String ArgImportType   = "-imptype";
  private static final String ArgImportPass   = "-imppass";
  private static final String ArgDestFile     = "-outfile";
  private static final String ArgDestType     = "-outtype";
  private static final String ArgDestPass     = "-outpass";
  private static final String ArgContinue     = "-continue";
  private static final String ArgNoGUI        = "-nogui";

  /**
   * Compared with equalsIgnoreCase, so "PEM" and "pem" both select the PEM import path.
   */
  private static final String PemType = "pem";


  /**
   * Convert a provided <tt>KeyStore</tt> to a key store of the desired type.
   * <p>
   * All keys have their passwords changed to match the
   * destination key store's password.  Proper operation of this method is
   * dependent on the key stores types being appropriate for their contents.
   * To be certain, test each returned key store using code like
   * <pre>
   *   Enumeration en = dest.aliases();
   *   while (en.hasMoreElements()) {
   *     String alias = (String)(en.nextElement());
   *     Key key = null;
   *     if (!dest.isCertificateEntry(alias))
   *       key = dest.getKey(alias, destPass.toCharArray());
   *   }
   * </pre>
   *
   * @param   source    The source key store.
   * @param   srcPass  The password to the source key store.
   * @param   destType  The type to convert the source key store to.
   * @param   destPass  The password to use for the destination key store.
   * @param   cont      Continue on error rather than abort on error.
   *
   * @return  This method returns to the caller the converted key store or null
   *          if an error occurred.
   */
  public static KeyStore convert(KeyStore source, String srcPass,
    String destType, String destPass, boolean cont) {

    KeyStore dest = null;

    try {

      dest = CryptoService.getKeyStoreInstance(destType);
      // A KeyStore must be loaded before entries can be set. Loading from a null stream creates an
      // empty store.
      dest.load(null, null);

      Logger.LogInformative("initialized new " + destType + " keystore");

      String alias;
      for (Enumeration en = source.aliases(); en.hasMoreElements(); ) {

        alias = (String)(en.nextElement());

        // Certificate entries are copied as-is. Every other alias is treated as a key entry.
        if (source.isCertificateEntry(alias)) {
          try {
            dest.setCertificateEntry(alias, source.getCertificate(alias));
            Logger.LogInformative("  added certificate: " + alias);
          }
          catch (Exception e) {
            Logger.LogError("caught exception adding certificate '"+
              alias + "': " + e.toString());
            // Without cont, the first failure discards the partly filled destination.
            if (!cont) return null;
          }
        }
        else {
          // Every key must open with the source store password. A failure here is handled like
          // any other key failure, so cont lets the conversion go on.
          try {
            Key k = source.getKey(alias, srcPass.toCharArray());
            Certificate[] c = source.getCertificateChain(alias);
            // The key is re-protected with destPass, which is why all keys end up sharing the
            // destination store password.
            dest.setKeyEntry(alias, k, destPass.toCharArray(), c);
            Logger.LogInformative("  added key: " + alias);
          }
          catch (Exception e) {
            Logger.LogError("caught exception adding key '" +
              alias + "': " + e.toString());
            if (!cont) return null;
          }
        }

      }

    }
    catch (Exception e) {
      Logger.LogError("caught exception converting keystore: "+e.toString());
      dest = null;
    }

    return (dest);

  }

  /**
   * Uses one password for the source store, the destination store and every key.
   */
  public static KeyStore convert(KeyStore source, String pass, String destType, boolean cont) {
    return (convert(source, pass, destType, pass, cont));
  }


   /** Returns the part of a filename before the last '.', or the whole
    * filename if it contains no '.'.
    * @param filename 	The filename to strip.
    * @return 		This method returns to the caller the part of the
    *			filename before the extension, if any, or if no
    *			extension exists, the whole filename.
    */
   private static String getBasename(final String filename) {
      // "keys/store.jks" gives "keys/store". "keystore" has no '.' and is returned whole.
      final int ppos = filename.lastIndexOf('.');
      if (ppos < 0 || ppos < filename.lastIndexOf(File.separatorChar)) return filename;
      else return filename.substring(0, ppos);
   }


   /** Returns the extension for the given key store type.
    * Returns the extension that a typical File for the given key store
    * type would have.  Returns the type, in small letters, if no other
    * value is known.
    * @param type 	What type to return the extension of.
    * @return		What the extension of keystore basefiles of the
    *			given type is typically named.
    */
   private static String getExtensionFromType(final String type) {
      final String etype = type.toLowerCase();
      // "PKCS12" gives "p12". Any other type is just lower-cased, so "JKS" gives "jks".
      if (etype.equals("pkcs12")) return "p12";
      else return etype;
   }


   /**
    * Change the extension of the given file.  Returns the file
    *  basename.newexten
    */
   private static File changeExtension(final File basefilename, final String newexten) {
      // With "p12", "conf/keystore.jks" becomes "conf/keystore.p12" and "keystore" becomes
      // "keystore.p12".
      final String newname = getBasename(basefilename.getPath()) + "." + newexten;
      return new File(newname);
   }


  public static KeyStore load(File f, String type, String pass) {

    KeyStore store = null;
    FileInputStream in = null;
    char[] pw = null;

    try {
      // With no file, the stream stays null and store.load creates an empty key store of the given
      // type.
      if (f != null)
        in = new FileInputStream(f);
      if (pass != null)
        pw = pass.toCharArray();
      store = CryptoService.getKeyStoreInstance(type);
      store.load(in, pw);
    }
    catch (Exception e) {
      // Returns null on any failure, so callers must check the result.
      Logger.LogError(new StringBuilder().append("caught exception loading keystore ").append(f).append(": ").append(e.toString()).toString());
    }finally{
    	if (in != null){
    		try {
    			in.close();
    		} catch (Throwable t){
    			// A failure to close is only logged; the loaded store is still returned.
    			Logger.LogInformative(new StringBuilder().append("caught exception closing stream for ").append(f.getPath()).toString());
    			Logger.LogInformative(t);
    		}
    	}
    }

    return (store);
  }


  public static boolean store(KeyStore key, File f, String pass) {

	boolean result = false;
    FileRewriteStream out = null;
    try {
      out = new FileRewriteStream(f);
      // pass must be non-null. result becomes true only after the store has been written
      // completely.
      key.store(out, pass.toCharArray());
      result = true;
    }
    catch (Exception e) {
      Logger.LogError(new StringBuilder().append("caught exception writing keystore ").append(f.getPath()).append(": ").append(e.toString()).toString());
    }finally{
    	FileUtils.NoThrowClose(out);
    }

    return (result);
  }

  public static boolean import_certs(KeyStore source, KeyStore merged, boolean cont){
	    try {

	        //Add certificate entries of source to merged
	        String alias;
	        for (Enumeration en = source.aliases(); en.hasMoreElements(); ) {

	          alias = (String)(en.nextElement());

	          if (source.isCertificateEntry(alias)) {
	            try {
	              // Only certificate entries are copied; key entries in source are ignored. An
	              // existing certificate under the same alias in merged is replaced.
	              merged.setCertificateEntry(alias, source.getCertificate(alias));
	              Logger.LogInformative("  added certificate: " + alias);
	            }
	            catch (Exception e) {
	              Logger.LogError("caught exception adding certificate '"+
	                alias + "': " + e.toString());
	              if (!cont) return false;
	            }
	          }

	        }

	      }
	      catch (Exception e) {
	        Logger.LogError("caught exception converting keystore: "+e.toString());
	        return(false);
	      }

	      return(true);

  }

   //////////////////////////////////////////////////////////////////

  /**
   * Convert a provided key store to the given type.
   * <p>
   * If key store type of inFile and outFile are null, then convert will first attempt to determine
   * the key store type based on the extension.
   *
   * @param inFile	The key store to copy, load, and convert
   * @param inType	The type of the inFile key store.  If null, will be derived from the file extension
   * @param inPass	The password for the inFile key store
   * @param outFile	The path to the where outFile should be stored.  Can be inFile to overwrite the inFile.
   * @param outPass	The password for the outFile key store.
   * @param outType	The Type of the new key store.  If null, will be derived from the file extension
   *
   * @return  This method returns to the caller true if the converted key store
   *          was written, false if an error occurred.
   *
   * @throws IllegalArgumentException if inFile or inPass is null.
   */
  public static boolean convert(File inFile, String inType, String inPass, File outFile, String outType, String outPass, boolean cont) {
	  if (inFile == null) throw new IllegalArgumentException("keystore source file cannot be null");
	  if (inPass == null) throw new IllegalArgumentException("keystore password cannot be null");
	  // inType is derived before the output is resolved. If both outFile and outType are null, the
	  // output overwrites inFile, and its type comes from the same extension.
	  if (inType == null) inType = CryptoService.getKeystoreTypeFromFile(inFile);
	  if (outFile == null) {
		  if (outType == null) {
			  // overwrite inFile
			  outFile = inFile;
		  } else {
			  //Can only get here if outType is set, but not outFile
			  outFile = changeExtension(inFile, getExtensionFromType(outType));
		  }
	  }
	  if (outPass == null) outPass = inPass;
	  // This runs after outFile is resolved, so a type derived here comes from the final output
	  // name.
	  if (outType == null) outType = CryptoService.getKeystoreTypeFromFile(outFile);


	  java.security.KeyStore inKS = load(inFile, inType, inPass);
	  if (inKS == null) return false;

	  // Keys in the input are opened with inPass, the same password as the store.
	  return convert(inKS, inPass, outFile, outType, outPass, cont);
  }

  public static boolean convert(KeyStore inKS, String inPass, File outFile, String outType, String outPass, boolean cont) {
	  boolean result = false;
	  KeyStore outKS = convert(inKS, inPass, outType, outPass, cont);
	  if (outKS != null) result = store(outKS, outFile, outPass);

	  return result;
  }

  public static boolean convert(File inFile, String inPass, File outFile, String outPass, boolean cont){
	  // Both store types are inferred from the file extensions.
	  return convert(inFile, null, inPass, outFile, null, outPass, cont);
  }

  /**
   * The output file takes inFile's name with the extension for outType, and it reuses inPass.
   */
  public static boolean convert(File inFile, String inPass, String outType, boolean cont){
	  return convert(inFile, null, inPass, null, outType, null, cont);
  }

  // Should we try to bring up AWT popups?
  private static boolean TryGUI = true;

  /** Prompt for a password.
   * Prompt for a password, if necessary.
   * @param promptMsg	Part of the prompt for the password.
   * @param defaultPass	What to use as the password if no password is
   * 			given.  Will not use this default if one is given.
   */
  private static String getPassword(final String promptMsg, final String defaultPass) {
    String pass = null;
    final String prompt = "Please enter " + promptMsg + ": ";
    final BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

    while ((pass == null) || (pass.equals(""))) {
      // The GUI is tried first. Any Throwable from it, for example on a host with no display,
      // turns it off for the rest of the run.
      if (TryGUI) {
        try {
          //GUI Prompt
          pass = TextPrompt.Prompt(KeyStoreConverter.class.getSimpleName(), prompt);
          // An empty or cancelled GUI answer selects defaultPass; if that is null or empty,
          // continue re-tests the loop and asks again.
          if ((pass == null) || (pass.equals(""))) pass = defaultPass;
          continue;
        }
        catch (Throwable t) {
        	//Don't try this again.
          TryGUI = false;
        }
      }
      System.out.print(prompt);
      try {
        pass = stdin.readLine();
        // End of input gives defaultPass at once. An empty line selects defaultPass; if that is
        // null or empty, the loop prompts again.
        if (pass == null) return defaultPass;
        if (pass.equals("")) pass = defaultPass;
      }
      catch (IOException e) {
        Logger.LogError("caught exception reading password: "+e.toString());
        // null here means the password could not be read. Callers exit on it.
        return null;
      }
    }
    if (pass.equals("")) pass = null;
    return (pass);
  }



  private static void usage() {

    PrintStream s = System.err;

    s.println("usage:");
    s.println("  "+ArgSourceFile+" <input_keystore_file> (required unless "+ArgImportFile+" specified)");
    s.println("  "+ArgSourcePass+" <input_keystore_password> (default: prompted)");
    s.println("  "+ArgSourceType+" <input_keystore_type> (default: inferred from input file extension)");
    s.println("  "+ArgImportFile+" <trusted_certs_file> (required)");
    s.println("  "+ArgImportPass+" <trusted_certs_password> (default: prompted if needed)");
    s.println("  "+ArgImportType+" <trusted_certs_type> (default: PEM)");
    s.println("  "+ArgDestFile+" <output_keystore_file> (default: derived from input file and output type)");
    s.println("  "+ArgDestPass+" <output_keystore_password> (default: <input_keystore_password>)");
    s.println("  "+ArgDestType+" <output_keystore_type> (default: inferred from output file extension)");
    s.println("  "+ArgContinue+" (continue on key/cert conversion errors)");
    s.println("  "+ArgNoGUI+" Make no attempt to use a GUI for any prompts.  Use the console only.");
    s.println("  NOTE: at least one of "+ArgDestFile+" or "+ArgDestType+" must be specified");
    s.println("        at least one of "+ArgSourceFile+" or "+ArgImportFile+" must be specified");
    s.println("\nExamples:");
    s.println("\nConvert a JKS keystore to a BKS keystore:");
    s.println("  KeyStoreConverter " + ArgSourceFile + " keystore.jks " + ArgDestFile + " keystore.bks");
    s.println("\nConvert a JKS keystore to a PKCS12 keystore, ignoring conversion errors:");
    s.println("  KeyStoreConverter " + ArgSourceFile + " keystore.jks " + ArgDestFile + " keystore.p12 " + ArgContinue);
    System.exit(1);

  }


  private static class ArgIterator{
	  private int next = 0;
	  private int numArgs = 0;
	  private String[] args = null;

	  public ArgIterator(String[] In_Args){
		  args = In_Args;
		  if (args != null) { numArgs = args.length; }
	  }

	  public boolean hasMore(){ return (next < numArgs);}
	  /** Get the next argument and advance.
	   * Get the next argument and advance, or null if there is no argument left.
	   */
	  public String getNext(){
		  if (hasMore()){
			  return args[next++];
		  } else {
			  return null;
		  }
	  }

	  /** Get the next argument and advance, or show the usage message and exit if there is no next argument
	   */
	  public String requireNext(){
		  final String next = getNext();
		  if (next == null){
			  // usage() exits the JVM, so a null is never returned to the caller.
			  usage();
		  }
		  return next;
	  }

  }

  public static void main(String[] args) {

    File srcFile = null;
    String srcType = null;
    String srcPass = null;
    File impFile = null;
    String impType = PemType;
    String impPass = null;
    File destFile = null;
    String destType = null;
    String destPass = null;
    boolean cont = false;

    //
    // parse arguments
    //

    for (ArgIterator ai = new ArgIterator(args); ai.hasMore(); ){
    	final String arg = ai.getNext();
    	// Each option except -continue and -nogui takes the next argument as its value. A repeated
    	// option keeps the last value, and an unknown one exits through usage().
    	if      (arg.equals(ArgSourceFile)) srcFile = new File(ai.requireNext());
    	else if (arg.equals(ArgSourceType)) srcType = ai.requireNext();
    	else if (arg.equals(ArgSourcePass)) srcPass = ai.requireNext();
    	else if (arg.equals(ArgImportFile)) impFile = new File(ai.requireNext());
    	else if (arg.equals(ArgImportType)) impType = ai.requireNext();
    	else if (arg.equals(ArgImportPass)) impPass = ai.requireNext();
    	else if (arg.equals(ArgDestFile))   destFile = new File(ai.requireNext());
    	else if (arg.equals(ArgDestType))   destType = ai.requireNext();
    	else if (arg.equals(ArgDestPass))   destPass = ai.requireNext();
    	else if (arg.equals(ArgContinue))   cont = true;
    	else if (arg.equals(ArgNoGUI))      TryGUI = false;
    	else usage();
    }


    // These checks mirror the two NOTE lines printed by usage().
    if ((srcFile == null) && (impFile == null)) usage();
    if ((destFile == null) && (destType == null)) usage();

    try {

      //
      // load source key store
      //

      if (srcFile != null) {

        if (srcType == null)
          srcType = CryptoService.getKeystoreTypeFromFile(srcFile);
        if (srcPass == null)
          srcPass = getPassword("password for source keystore", null);
        // Reached only when the password could not be read; the console prompt otherwise repeats
        // until it gets a non-empty answer.
        if (srcPass == null)
          System.exit(1);

      }

      // With no source file, this type is used to load an empty store that receives only the
      // imported certificates.
      if (srcType == null)
        srcType = KeyStore.getDefaultType();

      KeyStore srcKs = load(srcFile, srcType, srcPass);


      //
      // load import key store
      //

      if (impFile != null) {

        if (impType.equalsIgnoreCase(PemType)) {
          // PEM certificates are added straight into the source store, so they appear in the
          // converted output. A count below 1 counts as failure.
          int num = CryptoService.getTrustedPEMCertificates(impFile, srcKs);
          if (num < 1) {
            System.err.println("import failed");
            if (!cont)
              System.exit(1);
          }
        }
        else {

          if (impPass == null)
            impPass = getPassword("password for import keystore", null);
          if (impPass == null)
            System.exit(1);

          KeyStore impKs = load(impFile, impType, impPass);
          // Certificates from the import store are merged into srcKs before conversion.
          if (!import_certs(impKs, srcKs, cont)) {
            System.err.println("import failed");
            if (!cont)
              System.exit(1);
          }
        }

      }


      //
      // store new key store
      //

      if (destFile == null) {
          if (destType == null) {
              // overwrite the source file
        	  destFile = srcFile;
          } else {
              //Can only get here if destType is set, but not destFile
        	  destFile = changeExtension(srcFile != null ? srcFile : impFile, getExtensionFromType(destType));
          }
      }


      if (destPass == null)
        destPass = getPassword("password for destination keystore (<Enter> to use source password)", srcPass);
      if (destPass == null)
        System.exit(1);

      if (destType == null)
        destType = CryptoService.getKeystoreTypeFromFile(destFile);

      if (destType == null)
        destType = KeyStore.getDefaultType();


      //
      // convert & write, checking for success
      //

      if (!convert(srcKs, srcPass, destFile, destType, destPass, cont)) {
        // Exit status 1 covers usage and conversion failures. Status 2 means an unexpected
        // Throwable.
        System.err.println("conversion failed");
        System.exit(1);
      }

    }
    catch (Throwable t) {
      t.printStackTrace();
      System.exit(2);
    }

    System.exit(0);

  }

}
