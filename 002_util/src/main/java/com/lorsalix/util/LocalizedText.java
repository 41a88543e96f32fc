package com.lorsalix.util;

import java.util.Hashtable;
import java.util.ResourceBundle;

/** A class to facilitate lookups for application specific text. */
public class LocalizedText {

    public static final String version_string = "$Id: LocalizedText.java,v 1.5 2007/04/27 16:15:52 jdoe Exp $" ;

    public static LocalizedText DefaultLocalizedText = new LocalizedText() ;

    private Hashtable bundles = new Hashtable() ;
    private Hashtable map = new Hashtable() ;	// Map (class name, key) to lookup result
    private String    bundle_postfix = ".localization" ;

    /** Static get method to return a localized string from a given key.
     * If no class name is given, the calling class is used.  The bundles
     * "<package>.localization" are searched from the most to the least specific
     * package; in each bundle the key is tried first, then "<ClassName>.<key>".
     *
     * If no value is found, "on_failure" is returned if not null, otherwise
     * "!<ClassName>.<key>!" is returned.  Without a default instance,
     * "on_failure" or "!key!" is returned.
     */
    public static String Get(String key) { return Get(key, null, null) ; }
    public static String Get(String key, String on_failure) { return Get(key, on_failure, null) ; }
    public static String Get(String key, String on_failure, String class_name) {
        // Without a default instance no bundle is searched.
        if (DefaultLocalizedText != null) return DefaultLocalizedText.get(key, on_failure, class_name) ;
        else if (on_failure != null) return on_failure ;
        else return new StringBuffer().append("!").append(key).append("!").toString() ;
    }

    /**
     * Synchronized because the bundle and result caches are shared by all callers of this
     * instance.
     */
    public synchronized String get(String key, String on_failure, String class_name_in) {
        String class_name = class_name_in ;
        if (class_name == null) class_name = Utilities.GetCallingClass(LocalizedText.class.getName()) ;
        // Cache key pairs class and key, e.g. "(a.b.C,title)".
        String bundle_key = new StringBuffer().append("(").append(class_name).append(",").append(key).append(")").toString() ;
        String retVal = (String)this.map.get(bundle_key) ;
        if (retVal == null) {
            // For "a.b.C" the search starts at bundle "a.b" with prefix "C"; a name without a dot
            // past the first character serves as both.
            int dot_ix = class_name.lastIndexOf('.') ;
            String bundle_name ;
            String class_prefix ;
            if (dot_ix > 0) {
                bundle_name = class_name.substring(0, dot_ix) ;
                class_prefix = class_name.substring(dot_ix+1) ;
            } else bundle_name = class_prefix = class_name ;
            while (retVal == null && bundle_name != null) {
                // Bundles are tried from most to least specific: "a.b.localization", then
                // "a.localization".
                ResourceBundle bundle = get_bundle(new StringBuffer().append(bundle_name).append(this.bundle_postfix).toString()) ;
                if (bundle != null) {
                    // getString throws when the key is absent; the exception is dropped so the
                    // search goes on.
                    try { retVal = bundle.getString(key) ; } catch (Exception e) {}
                    if (retVal == null) try {
                        retVal = bundle.getString(new StringBuffer().append(class_prefix).append(".").append(key).toString()) ;
                    } catch (Exception e) {}
                }
                dot_ix = bundle_name.lastIndexOf('.') ;
                if (dot_ix > 0) bundle_name = bundle_name.substring(0, dot_ix) ;
                else bundle_name = null ;
            }
            if (retVal == null) {
                if (on_failure != null) retVal = on_failure ;
                else {
                    retVal = new StringBuffer().append("!").append(class_prefix).append(".").append(key).append("!").toString() ;
                    Logger.LogWarning(new StringBuffer().append("LocalizedText: No localized string for: ").append(retVal).toString()) ;
                }
            }
            // Misses are cached too, so the first on_failure is returned for later calls whatever
            // they pass, and the warning is logged once.
            this.map.put(bundle_key, retVal) ;
        }
        return retVal ;
    }

    /** Method to find and return a resource bundle or return null on failure */
    public synchronized ResourceBundle get_bundle(String bundle_name) {
        SavedBundle entry = (SavedBundle)this.bundles.get(bundle_name) ;
        if (entry == null) {
            entry = new SavedBundle() ;
            entry.name = bundle_name  ;
            entry.bundle = null ;
            // A missing bundle is cached as a null entry, so getBundle is tried only once per
            // name.
            try { entry.bundle = ResourceBundle.getBundle(bundle_name) ; }
            catch (Exception e) { }
            this.bundles.put(bundle_name, entry) ;
            Logger.LogInformative(
                new StringBuffer().append("LocalizedText: resource bundle ").append(bundle_name).append(entry.bundle != null ? " exists." : " not found.").toString()) ;
        }
        return entry.bundle ;
    }

    private class SavedBundle {
        String name ;
        ResourceBundle bundle ;
    }

}	// End of LocalizedText class
