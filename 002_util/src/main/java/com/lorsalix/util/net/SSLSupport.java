package com.lorsalix.util.net;

import com.lorsalix.util.CryptoService;
import com.lorsalix.util.FileUtils;
import com.lorsalix.util.Logger;
import com.lorsalix.util.ObjectParsing;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Support for SSL stuff.
 *
 * Class for handling the highly configurable SSL Context stuff.
 *
 * <pre>
 *
 * Input parameters:
 *  These are placed in the input object string. They should be separated by
 *  blank space.
 *
 *  client_auth         Require client authentication (default true)
 *  algorithm           Key store algorithm
 *  file                Key store location
 *  password            Key password
 *  tm_algorithm        Trust Manager algorithm
 *  tm_file             Trust Manager key store location (Java or PEM format)
 *  tm_pw               Trust Manager key store pw (Java format)
 *  tm_type             Trust Manager key store type:  JKS, PKCS12
 *  type                Key store type:  JKS, PKCS12
 *  backlog             Backlog size for the Server Socket
 *  proxy               com.lorsalix.util.net.SocksProxyEnabler object string
 *
 * System properties:
 *  javax.net.ssl.keyStore            Key store location, used if file or password is not given
 *  javax.net.ssl.keyStorePassword    Key store password, used if file or password is not given
 *  javax.net.ssl.trustStore          Trust store location, used if tm_file is not given
 *  javax.net.ssl.trustStorePassword  Trust store password, used if tm_file is not given
 * </pre>
 *
 * @see java.net.ServerSocket
 * @see java.net.Socket
 * 
 */

public class SSLSupport extends com.lorsalix.util.Logger {
// Public Constants--------------------------------------------------------------------------------

public static final String version_string =
   "$Id: SSLSupport.java,v 1.5 2008/10/16 18:58:59 devuser Exp $";

/** Default backlog */
public static final int DefaultBacklog = 50;

public static final String KeyStoreProp         = "javax.net.ssl.keyStore";
public static final String KeyStorePwProp       = "javax.net.ssl.keyStorePassword";
public static final String TrustStoreProp       = "javax.net.ssl.trustStore";
public static final String TrustStorePwProp     = "javax.net.ssl.trustStorePassword";

public static final String KeyStoreAlgorithm    = "algorithm";
public static final String KeyStoreFile         = "file";
public static final String KeyStorePassword     = "password";
public static final String TrustManagerAlgorithm= "tm_algorithm";
public static final String TrustManagerKeyFile  = "tm_file";
public static final String TrustManagerKeyPw    = "tm_pw";
public static final String TrustManagerKeyType  = "tm_type";
public static final String KeyStoreType         = "type";

// Protected Instance Data-------------------------------------------------------------------------

/** Client Authentication enable. */
protected boolean client_auth = true;

/** Security Context. */
protected SSLContext context = null;

/** Default backlog to use. */
protected int default_backlog = DefaultBacklog;

/** Socks proxy, if present. */
protected SocksProxyEnabler proxy = null;

/** SSL Server Socket factory. */
protected ServerSocketFactory server_factory = null;

/** SSL Client Socket factory. */
protected SocketFactory socket_factory = null;

public static final String NL = System.getProperty("line.separator");
public static final DateFormat DF =
                   new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");

// Constructors------------------------------------------------------------------------------------

/**
 * Default constructor.
 *
 * No input parameters.
 */

public SSLSupport() { }

/**
 * Constructs a new object from a string.
 *
 * @param input See class documentation.
 * @exception GeneralSecurityException Thrown if there is an SSL problem.
 * @exception IOException If there is a problem reading a file specified in
 *                        <i>input</i>.
 */

public SSLSupport(String input)
   throws GeneralSecurityException, IOException {

   // The class object is looked up once, cached in sslSupportClass, and passed to ObjectParsing
   // together with the input string.
   this (ObjectParsing.ObjectParsingFromString(sslSupportClass == null ? (sslSupportClass = loadClass("com.lorsalix.util.net.SSLSupport")) :sslSupportClass, input));

}

/**
 * Constructs a new object from a ObjectParsing.
 *
 * @param params See class documentation.
 * @exception GeneralSecurityException Thrown if there is an SSL problem.
 * @exception IOException If there is a problem reading a file specified in
 *                        <i>params</i>.
 */

public SSLSupport(ObjectParsing params)
   throws GeneralSecurityException, IOException {

   this();

   handle_params(params);

}

// Public Instance Methods-------------------------------------------------------------------------

/**
 * Create a new SSL server socket.
 *
 * @param addr Address to listen on.
 * @return The new socket.
 * @exception IOException Thrown if there is a problem creating the socket.
 */

public synchronized ServerSocket createServerSocket(InetSocketAddress addr)
   throws IOException {

   return (createServerSocket(addr, default_backlog));

}

/**
 * Create a new SSL server socket.
 *
 * @param addr Address to listen on.
 * @param backlog Backlog size.
 * @return The new socket.
 * @exception IOException Thrown if there is a problem creating the socket.
 */

public synchronized ServerSocket createServerSocket(InetSocketAddress addr,
                                                    int backlog)
   throws IOException {

   return (createServerSocket(addr.getPort(), backlog, addr.getAddress()));

}

/**
 * Create a new SSL server socket.
 *
 * @param host_string Host specification. Set to null to listen on all local host addresses.
 * @param port Port to listen on. Set to zero for automatic allocation.
 * @return The new socket.
 * @exception IOException Thrown if there is a problem creating the socket.
 * @exception UnknownHostException Thrown if the specified host is not known.
 */

public synchronized ServerSocket createServerSocket(String host_string,
                                                    int port)
   throws IOException, UnknownHostException {

   InetAddress host = null;

   if (host_string != null)
      host = InetAddress.getByName(host_string);

   return (createServerSocket(port, default_backlog, host));

}

/**
 * Create a new SSL server socket.
 *
 * @param port Port to listen on. Set to zero for automatic allocation.
 * @param backlog Backlog size.
 * @param ifAddress Address to bind to on the local host.  Set to null to
 *                  listen on all local host addresses.
 * @return The new socket.
 * @exception IOException Thrown if there is a problem creating the socket.
 */

public synchronized ServerSocket createServerSocket(int port,
                                                    int backlog,
                                                    InetAddress ifAddress)
   throws IOException {

   // The factory is chosen on first use and kept. Setting context later does not change server
   // sockets made after that.
   if (server_factory == null) {

      // Try the configured context, if one is specified.

      if (context != null)
         server_factory = context.getServerSocketFactory();

      // If no factory yet, try the system defaults.

      if (server_factory == null)
         server_factory = SSLServerSocketFactory.getDefault();

   }

   // All set...

   ServerSocket ss = server_factory.createServerSocket(port, backlog, ifAddress);

   // client_auth can be applied only when the factory produced an SSL server socket.
   if (ss instanceof SSLServerSocket) {

      SSLServerSocket ssl_ss = (SSLServerSocket) ss;
      ssl_ss.setNeedClientAuth(client_auth);

   }

   // The socket is wrapped so that its cipher and protocol lists are built only if the message is
   // logged.
   logInformative("New socket server: ", new PrintWrapper(ss));

   return (ss);

}

/**
 * Returns the underlying SSL socket, given a reference to a generic
 * client side socket. A non-SSL socket is logged and closed.
 *
 * @param sock Socket.
 * @return SSL socket, null if error.
 */

public synchronized SSLSocket getSSLSocket(Socket sock) {

   SSLSocket ssl_sock = null;

   if ((sock != null) && (sock instanceof SSLSocket))
      ssl_sock = (SSLSocket) sock;
   else {

      // A null sock also reaches this branch. The exception from close is caught and logged, and
      // null is returned.
      logError("Attempt to use non-SSL socket: " + sock);

      try { sock.close(); }
      catch (Throwable t) { logError(t); }

   }

   return (ssl_sock);

}

/**
 * Create a new SSL client socket.
 *
 * @param addr Remote address.
 * @return The new SSL client socket.
 * @exception IOException Thrown if there is a problem creating the socket.
 */

public synchronized Socket createSocket(InetSocketAddress addr)
   throws IOException {

   return (createSocket(addr.getAddress(), addr.getPort()));

}

/**
 * Create a new SSL client socket.
 *
 * @param host_string Host name or string representation of an IP address.
 * @param port Remote port.
 * @return The new SSL client socket.
 * @exception IOException Thrown if there is a problem creating the socket.
 * @exception UnknownHostException Thrown if the specified host is not known.
 */

public synchronized Socket createSocket(String host_string,
                                        int port)
   throws IOException, UnknownHostException {

   InetAddress host = null;

   if (host_string != null)
      host = InetAddress.getByName(host_string);

   return (createSocket(host, port));

}

/**
 * Create a new SSL client socket.
 *
 * @param host Remote address.
 * @param port Remote port.
 * @return The new SSL client socket.
 * @exception IOException Thrown if there is a problem creating the socket.
 */

public synchronized Socket createSocket(InetAddress host,
                                        int port)
   throws IOException {

   // Ensure proxy exists and is on.

   if (proxy == null)
      proxy = new SocksProxyEnabler();

   // The proxy is switched on before the factory connects and is always switched off in finally,
   // even when the connection or handshake throws.
   proxy.enable();

   // Create the socket.

   SSLSocket sock = null;

   try {

      // Like the server factory, this is fixed on first use.
      if (socket_factory == null) {

         // Try the configured context, if one is specified.

         if (context != null)
            socket_factory = context.getSocketFactory();

         // If no factory yet, try the system defaults.

         if (socket_factory == null)
            socket_factory = SSLSocketFactory.getDefault();

      }

      // The factory must produce SSLSockets. Any other kind fails this cast with a
      // ClassCastException.
      sock = (SSLSocket) socket_factory.createSocket(host, port);

      condition_socket(sock);

      logInformative("Created connection: ", new PrintWrapper(sock));

   }

   catch (IOException e) {
      if (sock != null)
         try { sock.close(); } catch (IOException ce) { }
      throw e;
   }

   finally { proxy.disable(); }

   return (sock);

}

/**
 * Condition socket.
 *
 * @param sock Socket to condition.
 */

protected void condition_socket(SSLSocket sock)
   throws IOException {

   sock.setNeedClientAuth(client_auth);
   // The handshake runs now, so certificate or protocol failures come out of createSocket as
   // IOException, not on first read or write.
   sock.startHandshake();

}

/**
 * An explicit type under key wins. Otherwise the type comes from the file when one is named, and
 * then from KeyStore.getDefaultType().
 */
static public String getKeystoreType( ObjectParsing params , String key , String filename )
{
   String store_type = params.pullString( key , null );

   if ( store_type == null ) {
      if ( filename != null ) {
         store_type = com.lorsalix.util.CryptoService.getKeystoreTypeFromFile( filename );
      }
      if ( store_type == null ) {
         store_type = KeyStore.getDefaultType( );
      }
   }

   return store_type;
}


/**
 * Constructs a new security context based on the given parameters.
 *
 * @param params See class documentation.
 * @exception GeneralSecurityException Thrown if there is an SSL problem.
 * @exception IOException If there is a problem reading a file specified in
 *                        <i>params</i>.
 */

protected synchronized SSLContext get_context(ObjectParsing params)
   throws GeneralSecurityException, IOException {

   String ks_alg      = params.pullString(KeyStoreAlgorithm, KeyManagerFactory.getDefaultAlgorithm());
   // With no tm_algorithm, the trust manager uses the key store algorithm, not
   // TrustManagerFactory's own default.
   String tm_alg      = params.pullString(TrustManagerAlgorithm, ks_alg);
   String file        = params.pullString(KeyStoreFile,         null);
   String pw          = params.pullString(KeyStorePassword,     null);
   String tm_file     = params.pullString(TrustManagerKeyFile,  null);
   String tm_pw       = params.pullString(TrustManagerKeyPw,    null);

   // Fall back to the system properties if the stores are not given.

   if ((file == null) || (pw == null)) {
      file = System.getProperty(KeyStoreProp);
      pw   = System.getProperty(KeyStorePwProp);
   }

   // tm_pw is overwritten here as well, so a tm_pw given without tm_file has no effect.
   if (tm_file == null) {
      tm_file = System.getProperty(TrustStoreProp);
      tm_pw   = System.getProperty(TrustStorePwProp);
   }

   // The store types are resolved after the fallback, so a type is guessed from the file actually
   // used, which may come from a system property.
   String kstype = getKeystoreType( params ,  KeyStoreType , file );
   String tm_kstype = getKeystoreType( params ,  TrustManagerKeyType ,  tm_file );

   return get_context(file, pw, ks_alg, kstype,
                      tm_alg, tm_file, tm_pw, tm_kstype);

}

/**
 * Constructs a new security context based on the given parameters.
 *
 */

protected synchronized SSLContext get_context(String file,
                                              String pw,
                                              String ks_alg,
                                              String kstype,
                                              String tm_alg,
                                              String tm_file,
                                              String tm_pw,
                                              String tm_kstype)
   throws GeneralSecurityException, IOException {


   // A null context is not an error to callers. handle_params stores it, and the socket methods
   // then fall back to the JVM default SSL factories.
   if ((file == null) || (pw == null))
   {
      logError("No key/certificate database and password specified.");
      return (null);
   }


   // log_prefix names the key store file while loading, so messages from a failed load carry it.
   // It is replaced with the store type once the context is built.
   log_prefix = "sysprops:" + file + " ";

   KeyManagerFactory kmf = KeyManagerFactory.getInstance(ks_alg);
   TrustManagerFactory tmf = TrustManagerFactory.getInstance(tm_alg);
   SSLContext ctx_new = SSLContext.getInstance("TLS");

   KeyStore km_store, tm_store;

   km_store = KeyStore.getInstance( kstype );
   // Without tm_file, the key store also serves as the trust store, so its certificate entries
   // decide which peers are trusted.
   tm_store = km_store;

   // A null SecureRandom lets SSLContext.init pick its default source of randomness.
   SecureRandom random = null;
   String tm_actual = file;

   InputStream km_in = FileUtils.GetPathStream(file);
   try { km_store.load(km_in, pw.toCharArray()); }
   finally { if (km_in != null) km_in.close(); }



   if (tm_file != null) {
      tm_actual = tm_file;

      // A trust store password means a Java key store of tm_kstype. Without one, tm_file is read
      // as PEM certificates.
      if (tm_pw != null) {

            tm_store = KeyStore.getInstance( tm_kstype );
            InputStream tm_in = FileUtils.GetPathStream(tm_file);
            try { tm_store.load(tm_in, tm_pw.toCharArray()); }
            finally { if (tm_in != null) tm_in.close(); }
      }
      else
         tm_store = CryptoService.getTrustedPEMCertificates(tm_file, tm_kstype);

   }

   // Ensure TrustedCA entries exist...

   boolean no_trust_entry = true;

   // A failure while listing aliases is only logged. The context is still built from tm_store.
   try {

      Enumeration list = tm_store.aliases();

      while (list.hasMoreElements()) {
         String alias = list.nextElement().toString();
         if (tm_store.isCertificateEntry(alias)) {
            logInformative("Trusted certificate alias found: " + alias);
            no_trust_entry = false;
         }
      }

   }

   catch (Throwable t) {
      logWarning (t);
   }

   // A trust store with no certificate entries is only warned about here, so the context is still
   // created.
   if (no_trust_entry) {
      logWarning ("No trusted certificate entries found in KeyStore: " + tm_actual);
   }


   // The key entries are recovered with the key store password, so they must share that password.
   kmf.init(km_store, pw.toCharArray());
   tmf.init(tm_store);

   ctx_new.init(kmf.getKeyManagers(), tmf.getTrustManagers(), random);
   logInformative(km_store.getType() + " key store loaded from " + file +
                  " ks_alg: " + ks_alg);


   logInformative(tm_store.getType() + " trust store loaded from " + tm_actual +
                  " tm_alg: " + tm_alg);

   log_prefix = kstype + ":" + file + " ";

   return (ctx_new);

}

/**
 * Reads the configuration parameters.
 *
 * @param params See class documentation.
 * @exception GeneralSecurityException Thrown if there is an SSL problem.
 * @exception IOException If there is a problem reading a file specified in
 *                        <i>params</i>.
 */

protected void handle_params(ObjectParsing params)
   throws GeneralSecurityException, IOException {

   // client_auth is read before the context is built. The socket methods read both fields later.
   client_auth     = params.pullBoolean("client_auth", true);
   context         = get_context(params);
   default_backlog = params.pullInt("backlog", DefaultBacklog);
   proxy           = SocksProxyEnabler.GetProxy(params.remove("proxy"));

   // This runs after every parameter has been read, including the removed proxy entry.
   params.log_unrecognized(this);

}

/**
 * Wraps an SSL related object for logging.
 *
 * The object is only formatted when toString is called at log time,
 * using the matching ToString method for its type.
 *
 */
public static class PrintWrapper {
  /**
   * Nothing is formatted until toString is called, so the cost of formatting is paid only when a
   * message is actually written.
   */
  public Object obj;

  public PrintWrapper( Object obj )
  {
     this.obj = obj;
  }

  @Override
public String toString( )
  {
    String retVal = null;

    // The type checks choose the matching ToString overload. Any other type uses the object's own
    // toString.
    if (obj instanceof SSLServerSocket) {
       retVal = ToString((SSLServerSocket) obj);
    }
    else if (obj instanceof SSLSocket) {
       retVal = ToString((SSLSocket) obj);
    }
    else if (obj instanceof SSLSession) {
       retVal = ToString((SSLSession) obj);
    } else if (obj instanceof Certificate) {
       retVal = ToString((Certificate) obj);
    } else if (obj instanceof PublicKey) {
       retVal = ToString((PublicKey) obj);
    } else if (obj instanceof HandshakeCompletedEvent) {
       retVal = ToString((HandshakeCompletedEvent) obj);
    } else {
       retVal = obj.toString();
    }

    return retVal;
  }
}



/**
 * Convert the given SSL server socket into a string.  Returns a fully formatted string
 * containing the going internal guts.
 *
 * @param ssl_ss SSL server socket object to code.
 * @return String representation.
 */

public static String ToString(SSLServerSocket ssl_ss) {

   String retVal = (ssl_ss.getClass().getName() + "(" +
                    "addr=" + ToString(ssl_ss.getInetAddress()) + ",port=" +
                    ssl_ss.getLocalPort() + ")");

   String[] ecs = ssl_ss.getEnabledCipherSuites();
   String[] scs = ssl_ss.getSupportedCipherSuites();
   String[] ep  = ssl_ss.getEnabledProtocols();
   String[] sp  = ssl_ss.getSupportedProtocols();

   retVal += NL + "  Enabled   Cipher Suites: " + ToString(ecs);
   retVal += NL + "  Supported Cipher Suites: " + ToString(scs);
   retVal += NL + "  Enabled   Protocols:     " + ToString(ep);
   retVal += NL + "  Supported Protocols:     " + ToString(sp);
   retVal += NL + "  Enable Session Creation: " + ssl_ss.getEnableSessionCreation();
   retVal += NL + "  Need Client Auth:        " + ssl_ss.getNeedClientAuth();
   retVal += NL + "  Want Client Auth:        " + ssl_ss.getWantClientAuth();
   retVal += NL + "  Use  Client Mode:        " + ssl_ss.getUseClientMode();

   return (retVal);

}

/**
 * Convert the given SSL socket into a string.  Returns a fully formatted string
 * containing the going internal guts.
 *
 * @param ssl_sock SSL socket object to code.
 * @return String representation.
 */

public static String ToString(SSLSocket ssl_sock) {

   String retVal = (ssl_sock.getClass().getName() + "(" +
                    "addr=" + ToString(ssl_sock.getInetAddress()) + ",port=" +
                    ssl_sock.getPort() + ",localaddr=" +
                    ToString(ssl_sock.getLocalAddress()) + ",localport=" +
                    ssl_sock.getLocalPort() + ")");

   String[] ecs = ssl_sock.getEnabledCipherSuites();
   String[] scs = ssl_sock.getSupportedCipherSuites();
   String[] ep  = ssl_sock.getEnabledProtocols();
   String[] sp  = ssl_sock.getSupportedProtocols();

   retVal += NL + "  Enabled   Cipher Suites: " + ToString(ecs);
   retVal += NL + "  Supported Cipher Suites: " + ToString(scs);
   retVal += NL + "  Enabled Protocols:       " + ToString(ep);
   retVal += NL + "  Supported Protocols:     " + ToString(sp);
   retVal += NL + "  Enable Session Creation: " + ssl_sock.getEnableSessionCreation();
   retVal += NL + "  Need Client Auth:        " + ssl_sock.getNeedClientAuth();
   retVal += NL + "  Want Client Auth:        " + ssl_sock.getWantClientAuth();
   retVal += NL + "  Use  Client Mode:        " + ssl_sock.getUseClientMode();

   return (retVal);

}

/**
 * Convert the given SSL session into a string.  Returns a fully formatted
 * string containing the goings on inside.
 *
 * @param sess SSL session object to code.
 * @return String representation.
 */

public static String ToString(SSLSession sess) {

   String retVal = sess.toString();

   Certificate[] lc = sess.getLocalCertificates();
   Certificate[] pc = null;

   String[] vn = sess.getValueNames();

   // getPeerCertificates throws when the peer was not authenticated. That case is shown as having
   // no peer certificates.
   try {

      pc = sess.getPeerCertificates();
   }

   catch (Throwable t) {
      pc = null;
   }

   retVal += NL + "  Cipher Suite:         " + sess.getCipherSuite();
   retVal += NL + "  Protocol:             " + sess.getProtocol();

   if (lc != null) {

      for (int i = 0; i < lc.length; i += 1)
         retVal += NL + "  Local Certificate[" + i + "]: "+ ToString(lc[i], "  ");

   }

   if (pc != null) {

      for (int i = 0; i < pc.length; i += 1)
         retVal += NL + "  Peer Certificate[" + i + "]:  "+ ToString(pc[i], "  ");

   }

   if (vn != null) {

      for (int i = 0; i < vn.length; i += 1)
         retVal += NL + "  Bound value:          " + vn[i] + "=" +
                   sess.getValue(vn[i]);
   }

   return (retVal);

}

/**
 * Convert the given handshake completed event into a string.  Returns a fully
 * formatted string containing the goings on inside.
 *
 * @param hce Handshake completed event to code.
 * @return String representation.
 */

public static String ToString(HandshakeCompletedEvent hce) {

   return ("HandshakeCompletedEvent:" + NL +
           ToString(hce.getSocket()) + NL +
           ToString(hce.getSession()));

}

/**
 * Convert the given certificate into a string.
 *
 * @param cert_in Certificate object to code.
 * @return String representation.
 */

public static String ToString(Certificate cert_in) {

   return (ToString(cert_in, ""));

}

/**
 * Convert the given certificate into a string.  Returns a fully formatted
 * string containing the goings on inside.
 *
 * @param cert_in Certificate object to code.
 * @param prefix  Prepended to each line if this is displayed via multiple
 *                lines.
 * @return String representation.
 */

public static String ToString(Certificate cert_in, String prefix) {

   String retVal = cert_in.getType();

   // Only X.509 certificates are broken into fields. Other types print through their own toString,
   // replacing the type name.
   if (cert_in instanceof X509Certificate) {

      X509Certificate cert = (X509Certificate) cert_in;

      retVal += NL + prefix + "  Subject:             " + cert.getSubjectDN();
      retVal += NL + prefix + "  Serial Number:       " +
                hexString(cert.getSerialNumber());
      retVal += NL + prefix + "  Valid From:          " + ToString(cert.getNotBefore());
      retVal += NL + prefix + "  Valid To:            " + ToString(cert.getNotAfter());
      retVal += NL + prefix + "  Issuer:              " + cert.getIssuerDN();
      retVal += NL + prefix + "  Signature Algorithm: " +
                cert.getSigAlgName() + ", " + "OID=" + cert.getSigAlgOID();
      retVal += NL + prefix + "  Version:             " + cert.getVersion();
      // The signature prints in 4-byte groups, 8 groups per line. Continuation lines are indented
      // to line up under the value column.
      retVal += NL + prefix + "  Signature:           " +
                ToString(cert.getSignature(), 4, 8,
                prefix + "                        ");
      retVal += NL + prefix + "  Public Key:          " +
                ToString(cert.getPublicKey(), prefix + "  ");

   } else {

      retVal = cert_in.toString();

   }

   return (retVal);

}

/**
 * Convert the given public key into a string.
 *
 * @param pk_in Public key object to code.
 * @return String representation.
 */

public static String ToString(PublicKey pk_in) {

   return (ToString(pk_in, ""));


}

/**
 * Convert the given public key into a string.  Returns a fully formatted
 * string containing the goings on inside.
 *
 * @param pk_in Public key object to code.
 * @param prefix  Prepended to each line if this is displayed via multiple
 *                lines.
 * @return String representation.
 */

public static String ToString(PublicKey pk_in, String prefix) {

   String retVal = pk_in.getClass().getName() + ": " + pk_in.getAlgorithm();

   // Only RSA keys get exponent and modulus lines. Other keys print through their own toString.
   if (pk_in instanceof RSAPublicKey) {

      RSAPublicKey pk = (RSAPublicKey) pk_in;

      retVal += NL + prefix + "  Public Exponent: " + hexString(pk.getPublicExponent());
      retVal += NL + prefix + "  Modulus:         " +
                hexString(pk.getModulus(),
                prefix + "                    ");

   } else {

      retVal = pk_in.toString();

   }

   return (retVal);

}

/**
 * Convert the given date into a string.
 *
 * @param date Date to convert.
 * @return String representation of the date.
 */

public static String ToString(Date date) { synchronized (DF) { return (DF.format(date)); } }

/**
 * Constructs the string representation of an address.
 *
 * @param addr Address.
 * @return String representation.
 */

public static String ToString(InetAddress addr) {

   // The wildcard address prints as "*", as for a server socket bound to all local addresses.
   if (addr.isAnyLocalAddress())
      return ("*");

   return (addr.getHostAddress());

}

/**
 * Construct a hex string representation of a big integer.
 *
 * @param data Big integer to convert.
 * @return String representation.
 */

public static String hexString(BigInteger data) {

   return (hexString(data, ""));

}

/**
 * toByteArray adds a leading zero sign byte when the top bit is set, so the length is often not a
 * multiple of 4. Only a run of zero bytes at the very front, and only within the first length % 4
 * bytes, is dropped, so the rest falls into whole 4-byte groups. Example: a 1024-bit modulus gives
 * 129 bytes, nm4 = 1, the zero is dropped, and 128 bytes print as 32 groups, 8 per line, on 4
 * lines. The value 128 gives [00 80], nm4 = 2, and prints as "[80]".
 */
public static String hexString(BigInteger data, String prefix) {

   byte[] ba = data.toByteArray();
   int nm4   = ba.length % 4;
   int trim  = 0;
   int i     = 0;

   // Drop leading zero bytes that would leave a partial first group.

   for (i = 0; i < nm4; i += 1) {

      // Once a non-zero byte is seen, trim stops matching i, so zero bytes after it are kept.
      if ((trim != i) || (ba[i] != 0))
         continue;

      trim += 1;

   }

   if (trim > 0) {

      byte[] ba_new = new byte[ba.length - trim];

      for (i = 0; i < ba_new.length; i += 1)
         ba_new[i] = ba[i + trim];

      ba = ba_new;

   }

   return (ToString(ba, 4, 8, prefix));

}

/**
 * Construct a hex string representation of an array of bytes.
 *
 * @param data Bytes to convert.
 * @return String representation.
 */

public static String ToString(byte[] data) {

   // Passing data.length as groups per line keeps everything on one line, since there are never
   // more 4-byte groups than bytes.
   return (ToString(data, 4, data.length, ""));

}

/**
 * n is bytes per group and g is groups per line. Example: 10 bytes with n = 4 and g = 2 give
 * "[aabbccdd eeff0011" and then a new line of prefix + "2233]". A null or empty array gives "[]".
 */
public static String ToString(byte[] data, int n, int g, String prefix) {

   String retVal = "[";

   if ((data == null) || (data.length <= 0))
      return (retVal + "]");

   int gc = 0;

   for (int i = 0; i < data.length; i += n) {

      int left = data.length - i;

      if (left > n)
         left = n;

      // gc counts groups on the current line. The group that would be number g + 1 starts a new
      // line, and gc restarts at 1 because that group is already on it.
      if ((gc++ >= g)) {

         retVal += NL + prefix;
         gc = 1;

      } else if (i != 0) {

         retVal += " ";

      }

      for (int ii = 0; ii < left; ii += 1)
         retVal += hexString(data[i + ii]);

   }

   return (retVal + "]");

}

/**
 * Constructs a 2-character hex string representation of a byte.
 *
 * @param data_in Byte to convert.
 * @return String representation.
 */

public static String hexString(byte data_in) {

   int data = data_in;

   // Bytes are signed in Java, so -1 becomes 255 and prints "ff". Single digits are padded, so 5
   // prints "05".
   if (data < 0)
      data += 0x100;

   String retVal = Integer.toString(data, 0x10);

   while (retVal.length() < 2)
      retVal = "0" + retVal;

   return (retVal);

}

/**
 * Constructs a bracketed, space separated string of the quoted entries.
 *
 * @param list List to convert.
 * @return String representation.
 */

public static String ToString(String[] list){

   String retVal = "[";

   // A null or empty array gives "[]".
   if ((list != null) && (list.length > 0)) {

      retVal += quotedString(list[0]);

      for (int i = 1; i < list.length; i += 1)
         retVal += " " + quotedString(list[i]);

   }

   return (retVal + "]");

}

/**
 * Encloses the string in quotes-- single or double-- being careful not to
 * collapse anything. Backquotes if neither may be used.
 *
 * @param s The string to quote.
 * @return The string with chosen quotes around it.
 */

public static String quotedString(String s) {

   char quote;

   // Double quotes are preferred, single quotes are used when s holds a double quote, and
   // backquotes are used when it holds both, even if s also contains a backquote.
   if (s.indexOf('"') < 0)
      quote = '"';
   else if (s.indexOf('\'') < 0)
      quote = '\'';
   else
      quote = '`';

   return (quote + s + quote);

}
/**
 * A missing class is rethrown as NoClassDefFoundError, keeping the ClassNotFoundException as its
 * cause.
 */
static Class loadClass(String className) {
    try {
        return Class.forName(className);
    } catch (final java.lang.ClassNotFoundException ex) {
        throw (java.lang.NoClassDefFoundError) new java.lang.NoClassDefFoundError().initCause(ex);
    }
}
static Class sslSupportClass;

}
