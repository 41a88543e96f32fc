/*
 * Stand-in for com.simontuffs.onejar.JarClassLoader, the class loader of the One-JAR launcher
 * that the programs were packaged to run under; no registry serves it with the members this
 * project calls. A URLClassLoader over the jars (or class folders) it is given: loadJar adds one
 * at run time, and fileFor/filesFor/getInputStream/nullJarResource/zipfileFor find what the jars
 * hold. Started by the stand-in launcher Boot.
 */
package com.simontuffs.onejar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class JarClassLoader extends URLClassLoader
{
    /** The jars loaded so far, by absolute file, in load order; class folders are not listed. */
    private final Map<File, ZipFile> jars = new LinkedHashMap<File, ZipFile>();

    public JarClassLoader(String[] paths, ClassLoader parent) throws IOException
    {
        super(new URL[0], parent);
        for (String path : paths)
            loadJar(path);
    }

    /** Adds a jar (or class folder) to the loader; false when there is no such file. */
    public boolean loadJar(String path) throws IOException
    {
        File file = new File(path).getAbsoluteFile();
        if (!file.exists())
            return false;
        if (!jars.containsKey(file)) {
            if (file.isFile())
                jars.put(file, new ZipFile(file));
            addURL(file.toURI().toURL());
        }
        return true;
    }

    /** The entry of that name in the loaded jars, or else (when not fResourceOnly) the file on disk. */
    public File fileFor(String name, boolean fResourceOnly)
    {
        for (ZipFile zip : jars.values()) {
            ZipEntry entry = zip.getEntry(name);
            if (entry != null)
                return new Resource(name, zip, entry);
        }
        File file = new File(name);
        return (!fResourceOnly && file.exists()) ? file : null;
    }

    /** Every entry of the loaded jars whose name (without a directory's trailing "/") matches. */
    public Vector filesFor(String regex)
    {
        Pattern pattern = Pattern.compile(regex);
        Vector found = new Vector();
        Set<String> seen = new HashSet<String>();
        for (ZipFile zip : jars.values()) {
            for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
                ZipEntry entry = en.nextElement();
                String name = Resource.nameOf(entry);
                if (pattern.matcher(name).matches() && seen.add(name))
                    found.add(new Resource(name, zip, entry));
            }
        }
        return found;
    }

    public InputStream getInputStream(File file) throws IOException
    {
        if (!(file instanceof Resource) || ((Resource) file).entry == null)
            throw new FileNotFoundException(file + " is not a resource of the loaded jars");
        Resource resource = (Resource) file;
        return resource.zip.getInputStream(resource.entry);
    }

    /** A resource that the jars do not hold: it does not exist and has nothing to read. */
    public File nullJarResource(String name)
    {
        return new Resource(name, null, null);
    }

    /** The zip file held as a resource by the loaded jars, copied out to a temporary file; null when absent. */
    public ZipFile zipfileFor(String resource)
    {
        InputStream in = getResourceAsStream(resource);
        if (in == null)
            return null;
        try {
            File copy = File.createTempFile("onejar", ".zip");
            copy.deleteOnExit();
            try {
                Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                in.close();
            }
            return new ZipFile(copy);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A jar entry seen as a read-only file; its path is the entry name. */
    static class Resource extends File
    {
        private static final long serialVersionUID = 1L;
        final ZipFile zip;
        final ZipEntry entry;

        Resource(String name, ZipFile zip, ZipEntry entry)
        {
            super(name);
            this.zip = zip;
            this.entry = entry;
        }

        static String nameOf(ZipEntry entry)
        {
            String name = entry.getName();
            return entry.isDirectory() ? name.substring(0, name.length() - 1) : name;
        }

        public boolean exists() { return entry != null; }
        public boolean canRead() { return exists(); }
        public boolean canWrite() { return false; }
        public boolean isDirectory() { return exists() && entry.isDirectory(); }
        public boolean isFile() { return exists() && !entry.isDirectory(); }
        public long length() { return exists() ? entry.getSize() : 0L; }
        public long lastModified() { return exists() ? entry.getTime() : 0L; }

        /** The entries directly beneath a directory entry; null for anything else. */
        public File[] listFiles()
        {
            if (!isDirectory())
                return null;
            String prefix = entry.getName();
            Vector<File> children = new Vector<File>();
            for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
                ZipEntry child = en.nextElement();
                String name = nameOf(child);
                if (name.startsWith(prefix) && name.length() > prefix.length()
                    && name.indexOf('/', prefix.length()) < 0)
                    children.add(new Resource(name, zip, child));
            }
            return children.toArray(new File[0]);
        }

        public String[] list()
        {
            File[] files = listFiles();
            if (files == null)
                return null;
            String[] names = new String[files.length];
            for (int i = 0; i < files.length; i++)
                names[i] = files[i].getName();
            return names;
        }
    }
}
