/*
 * Presents the entries of an open zip archive as File objects so callers can look them up by path
 * or by regex, list a directory's children, and open entry streams. Each constructor opens the
 * archive and then walks every entry once, wrapping each in a ZipResource that registers itself in
 * the shared resources map and links itself into its parent directory's child list. Lookups only
 * read that map afterwards, and streams are opened through the enclosing archive.
 */
package com.lorsalix.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * ZipFile 'resource' accessor.
 * <p>
 * This family of methods provides bean-like accessor methods for obtaining
 * 'file' like resources and InputStreams from resources contained within a
 * ZipFile.
 */

public class ZipFileResource extends ZipFile {
    static final public String version_string =
        "$Id: ZipFileResource.java,v 1.4 2007/08/02 00:43:25 mwfong Exp $" ;

    /**
     * A subclass of java.io.File for representing ZipEntry's for listing
     * and/or conversion to InputStream's.
     */
    protected class ZipResource extends File {
        private static final long serialVersionUID = 7467435729435145074L;
        /**
         * The archive entry this object stands for; its size, time and directory flag are read
         * from here rather than from the file system.
         */
        ZipEntry entry ;
        String nameStr ;
        /**
         * Children linked in by _initialize; stays null until the first child is added, which is
         * how listFiles tells a childless entry apart.
         */
        Vector dirEntries ;

        ZipResource( String name, ZipEntry zipEntry ) {
            super( name );
            _initialize( name, zipEntry );
        }

        /**
         * Runs during construction, so a ZipResource is usable only after it has entered the outer
         * map and its parent's list.
         */
        private void _initialize( String name, ZipEntry zipEntry ) {
            entry = zipEntry ;
            nameStr = name ;
            resources.put( name, this );
            // For "a/b/c.txt" the parent key is "a/b"; the link is made only if "a/b" is already
            // in the map, so a child enumerated before its directory entry is not listed under it.
            int index = name.lastIndexOf( "/" );
            if ( index > -1 ) {
                String dirEntryPath = name.substring( 0, index );
                ZipResource dirEntry = (ZipResource) resources.get(
                    dirEntryPath );
                if ( dirEntry != null ) {
                    dirEntry.addEntry( this );
                }
            }
        }

        /**
         * Returns the text after the last slash, so "a/b/c.txt" gives "c.txt", while a top-level
         * "readme" is returned whole.
         */
        public String getName() {
            int index = nameStr.lastIndexOf( "/" );
            if ( index != -1 ) {
                return nameStr.substring( index + 1 ) ;
            }
            return nameStr ; 
        }

        public String getPath() {
            return nameStr ;
        }

        public String getAbsolutePath() {
            return nameStr ;
        }

        public boolean canRead() {
            return true ;
        }
        
        public boolean write() {
            return false ; 
        }
        
        public boolean exists() {
            return true ;
        }
        
        /**
         * Every answer comes from the zip entry, not from the disk, where no file with this path
         * need exist.
         */
        public boolean isDirectory() {
            return entry.isDirectory();
        }

        public boolean isFile() {
            return !isDirectory() ;
        }

        public long lastModified() {
            return entry.getTime();
        }

        public long length() {
            return entry.getSize();
        }

        void addEntry( File aFile ) {
            if ( dirEntries == null ) {
                dirEntries = new Vector();
            }
            dirEntries.add( aFile );
        }

        /**
         * Returns null, not an empty array, for plain files and for directories with no linked
         * children.
         */
        public File[] listFiles() {
            if ( dirEntries == null ) {
                return null ;
            }
            return (File[]) dirEntries.toArray( new File[ 0 ] );
        }

        public String[] list() {
            File[] files = listFiles() ;
            if ( files == null ) {
                return null ;
            }
            String[] list = new String[ files.length ];
            for ( int i = 0 ; i < files.length ; i++ ) {
                list[ i ] = files[ i ].getName();
            }
            return list ;
        }

        /**
         * Delegates to the archive that created this object, so the stream is valid only while
         * that archive is open.
         */
        public InputStream getInputStream() throws IOException {
            return ZipFileResource.this.getInputStream( entry );
        }
    } ;
    
    /**
     * Keys are entry paths without a trailing slash; Java runs this initializer after super()
     * returns, so the map exists before _initialize fills it.
     */
    protected  HashMap resources = new HashMap();

    public ZipFileResource( String name ) throws IOException {
        super( name );
        _initialize();
    }

    public ZipFileResource( File file ) throws ZipException, IOException {
        super( file );
        _initialize();
    }

    public ZipFileResource( File file, int mode ) throws IOException {
        super( file, mode );
        _initialize();
    }

    /**
     * Visits entries in the archive's own order, which decides which directories are present when
     * each child registers.
     */
    protected void _initialize() {
        for (
            Enumeration anEnum = entries();
            anEnum.hasMoreElements();
        ) {
            ZipEntry entry = (ZipEntry) anEnum.nextElement();
            registerEntry( entry );
        }
    }

    protected void registerEntry( ZipEntry zipEntry ) {
        String nameStr = zipEntry.getName();
        if ( zipEntry.isDirectory() ) {
            // Drops the trailing slash of a directory name, so "a/b/" is stored as "a/b" and
            // matches the parent key children compute; a directory already registered is skipped.
            nameStr = nameStr.substring( 0, nameStr.length() - 1 );
            if ( resources.get( nameStr ) != null ) {
                return ;
            }
        }
        new ZipResource( nameStr, zipEntry ) ;
    }
    
    /**
     * Exact key lookup; returns null for unknown paths and for a directory path given with its
     * trailing slash.
     */
    public File fileFor( String aString ) {
        return (File) resources.get( aString );
    }
    
    public Vector filesFor( String regexString ) {
        // The whole key must match, so ".*\\.xml" finds "conf/x.xml" but "xml" does not; result
        // order follows HashMap iteration.
        Pattern aPattern = Pattern.compile( regexString );
        Set aSet = resources.entrySet();
        Iterator iter = aSet.iterator();
        Vector aVector = new Vector();
        while ( iter.hasNext() ) {
            Map.Entry entry = (Map.Entry) iter.next();
            Matcher aMatcher = aPattern.matcher( (String) entry.getKey() );
            if ( aMatcher.matches() ) {
                aVector.add( entry.getValue() );
            }
        }
        return aVector ;
    }
    
    /**
     * Accepts only ZipResource objects; any other File, including one for a real disk file, raises
     * ZipException.
     */
    public InputStream getInputStream( File aFile ) throws IOException {
        if ( aFile instanceof ZipResource ) {
            ZipResource zipRsrc = (ZipResource) aFile ;
            return zipRsrc.getInputStream();
        }
        throw new ZipException( aFile + " is not a ZipResource" );
    }

}

// end of file
