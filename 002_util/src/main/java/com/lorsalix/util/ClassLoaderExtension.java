/*
 * Reaches optional features of the class loader that loaded this class by looking up methods named
 * fileFor, filesFor, getInputStream, loadJar and nullJarResource through reflection. Every public
 * method first calls GetMyClassLoader, which caches the loader and one Method per feature. Each
 * Supports query reports whether its Method was found, and each action passes its arguments
 * through Method.invoke. An absent Method makes the action return null, or true for LoadJar.
 * Errors are logged through Logger and become null or false, except that GetInputStream rethrows
 * IOException.
 */
package com.lorsalix.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

public class ClassLoaderExtension
  {
    public static final String version_string =
      "$Id: ClassLoaderExtension.java,v 1.2 2009/09/04 20:30:20 devuser Exp $" ;

    /**
     ***   INTERFACE, PUBLIC
     **/

    public static boolean SupportsFileFor()
    {
      // This call must come first because the Method fields stay null until the loader has been
      // examined.
      GetMyClassLoader() ;
      return (FileForMethod != null) ;
    }

    public static File FileFor(String internal_id)
    {
      return FileFor(internal_id,false) ;
    }

    public static File FileFor(String internal_id,boolean fResourceOnly)
    {
      File ret_val = null ;

      GetMyClassLoader() ;
      if (FileForMethod != null){
        try{
          Object[] ff_args = new Object[2] ;
          ff_args[0] = internal_id ;
          // The flag is boxed because invoke takes Objects, and it is unboxed again to match the
          // primitive boolean in FileForArgList.
          ff_args[1] = fResourceOnly ? Boolean.TRUE : Boolean.FALSE ;
          Object ff_return = FileForMethod.invoke(MyClassLoader,ff_args) ;
          // A null or non-File result leaves the answer null, the same as an unsupported loader.
          if (ff_return instanceof File)
            ret_val = (File)ff_return ;
        }catch(Throwable t){
          // selfClass is resolved on the first error and reused afterwards, and the same pattern
          // is used in every catch below.
          Logger.LogError((selfClass == null)
            ? (selfClass = classForName("com.lorsalix.util.ClassLoaderExtension"))
            : selfClass,t) ;
          ret_val = null ;
        }
      }

      return ret_val ;
    }

    public static boolean SupportsFilesFor()
    {
      GetMyClassLoader() ;
      return (FilesForMethod != null) ;
    }

    public static Vector FilesFor(String regex)
    {
      Vector ret_val = null ;

      GetMyClassLoader() ;
      if (FilesForMethod != null){
        try{
          Object[] ff_args = new Object[1] ;
          ff_args[0] = regex ;
          Object ff_return = FilesForMethod.invoke(MyClassLoader,ff_args) ;
          if (ff_return instanceof Vector)
            ret_val = (Vector)ff_return ;
        }catch(Throwable t){
          Logger.LogError((selfClass == null)
            ? (selfClass = classForName("com.lorsalix.util.ClassLoaderExtension"))
            : selfClass,t) ;
          ret_val = null ;
        }
      }

      return ret_val ;
    }

    public static boolean SupportsGetInputStream()
    {
      GetMyClassLoader() ;
      return (GetInStrMethod != null) ;
    }

    public static InputStream GetInputStream(File aFile)
      throws IOException
    {
      InputStream ret_val = null ;

      GetMyClassLoader() ;
      if (GetInStrMethod != null){
        try{
          Object[] args = new Object[1] ;
          args[0] = aFile ;
          Object gis_return = GetInStrMethod.invoke(MyClassLoader,args) ;
          if (gis_return instanceof InputStream)
            ret_val = (InputStream)gis_return ;
        }catch(Throwable t){
          // invoke wraps exceptions thrown by the target in InvocationTargetException, so the
          // wrapper is opened to let a real I/O failure reach the caller as the declared
          // IOException. Every other failure is logged and gives null.
          if (t instanceof IOException)
            throw (IOException)t ;
          if (t instanceof InvocationTargetException){
            Throwable tgt_ex = ((InvocationTargetException)t).getTargetException() ;
            if ((tgt_ex != null) && (tgt_ex instanceof IOException))
              throw (IOException)tgt_ex ;
          }
          Logger.LogError((selfClass == null)
            ? (selfClass = classForName("com.lorsalix.util.ClassLoaderExtension"))
            : selfClass,t) ;
          ret_val = null ;
        }
      }

      return ret_val ;
    }

    public static boolean SupportsLoadJar()
    {
      GetMyClassLoader() ;
      return (JarLoadMethod != null) ;
    }

    public static boolean LoadJar(String jar_url)
    {
      // The result starts true, so a loader without loadJar, or one whose loadJar returns
      // something other than a Boolean, reports success.
      boolean ret_val = true ;

      GetMyClassLoader() ;
      if (JarLoadMethod != null){
        try{
          Object[] irj_args = new Object[1] ;
          irj_args[0] =  jar_url ;
          Object jl_return = JarLoadMethod.invoke(MyClassLoader,irj_args) ;
          if (jl_return instanceof Boolean)
            ret_val = ((Boolean)jl_return).booleanValue() ;
        }catch(Throwable t){
          Logger.LogError((selfClass == null)
            ? (selfClass = classForName("com.lorsalix.util.ClassLoaderExtension"))
            : selfClass,t) ;
          // Any failure during the call, including one thrown inside loadJar, reports false.
          ret_val = false ;
        }
      }

      return ret_val ;
    }

    public static boolean SupportsNullJarResource()
    {
      GetMyClassLoader() ;
      return (NullJarResMethod != null) ;
    }

    public static File NullJarResource(String jar_url)
    {
      File ret_val = null ;

      GetMyClassLoader() ;
      if (NullJarResMethod != null){
        try{
          Object[] irj_args = new Object[1] ;
          irj_args[0] =  jar_url ;
          Object njr_return = NullJarResMethod.invoke(MyClassLoader,irj_args) ;
          // The catch needs no reset because ret_val is only set after a successful File check.
          if (njr_return instanceof File)
            ret_val = (File)njr_return ;
        }catch(Throwable t){
          Logger.LogError((selfClass == null)
            ? (selfClass = classForName("com.lorsalix.util.ClassLoaderExtension"))
            : selfClass,t) ;
        }
      }

      return ret_val ;
    }

    /**
     ***   IMPLEMENTATION, PRIVATE
     **/

    private static synchronized void GetMyClassLoader()
    {
      // The method is synchronized so that concurrent first callers fill the cache once. If
      // getClassLoader returns null, nothing is cached and the check repeats on each call, with
      // every Supports method returning false.
      if (MyClassLoader == null){
        MyClassLoader = ((selfClass == null)
          ? (selfClass = classForName("com.lorsalix.util.ClassLoaderExtension"))
          : selfClass).getClassLoader() ;

        if (MyClassLoader != null){
          // Each lookup is independent, so a loader may offer any subset of the five features, and
          // callers check each stored Method for null.
          FileForMethod = Utilities.GetInstanceMethod(
                                      MyClassLoader,"fileFor",FileForArgList) ;
          FilesForMethod = Utilities.GetInstanceMethod(
                                      MyClassLoader,"filesFor",FilesForArgList) ;
          GetInStrMethod = Utilities.GetInstanceMethod(
                                      MyClassLoader,"getInputStream",GetInStrArgList) ;
          JarLoadMethod = Utilities.GetInstanceMethod(
                                      MyClassLoader,"loadJar",JarLoadArgList) ;
          NullJarResMethod = Utilities.GetInstanceMethod(
                                      MyClassLoader,"nullJarResource",NullJarResArgList) ;
        }
      }
    }

    private static ClassLoader MyClassLoader = null ;

    private static Method FileForMethod = null ;

    /**
     * The second entry is the primitive boolean type, so fileFor must declare boolean, not
     * Boolean, to be found.
     */
    private static Class[] FileForArgList = new Class[]{
      (ClassLoaderExtension.stringClass == null) ? (ClassLoaderExtension.stringClass = classForName("java.lang.String")) : ClassLoaderExtension.stringClass,
      boolean.class
    } ;

    private static Method FilesForMethod = null ;

    private static Class[] FilesForArgList = new Class[]{
      (ClassLoaderExtension.stringClass == null) ? (ClassLoaderExtension.stringClass = classForName("java.lang.String")) : ClassLoaderExtension.stringClass
    } ;

    private static Method GetInStrMethod = null ;

    private static Class[] GetInStrArgList = new Class[]{
      (ClassLoaderExtension.fileClass == null) ? (ClassLoaderExtension.fileClass = classForName("java.io.File")) : ClassLoaderExtension.fileClass
    } ;

    private static Method JarLoadMethod = null ;

    private static Class[] JarLoadArgList = new Class[]{
      (ClassLoaderExtension.stringClass == null) ? (ClassLoaderExtension.stringClass = classForName("java.lang.String")) : ClassLoaderExtension.stringClass
    } ;

    private static Method NullJarResMethod = null ;

    private static Class[] NullJarResArgList = new Class[]{
      (ClassLoaderExtension.stringClass == null) ? (ClassLoaderExtension.stringClass = classForName("java.lang.String")) : ClassLoaderExtension.stringClass
    } ;
    /**
     * These fields have no initializers, so the values assigned while the argument lists above are
     * built are not overwritten.
     */
    static Class stringClass;
    static Class fileClass;
    static Class selfClass;

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that carries
     * the cause, so the helper can be used inside static field initializers.
     */
    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
