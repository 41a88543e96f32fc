package com.lorsalix.emerald.message;

import com.lorsalix.util.Logger;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * Specifiers are grouped by message ID into SpecLists held in spec_map. Within a list they are
 * kept in descending order of field count, with at most one spec per count. SpecList.add and
 * SpecList.remove keep num equal to the total across all lists.
 */
public class EmeraldMessageSpecifierCollection extends EmeraldResource
{
  // ================================================== //
  // constants                                          //
  // ================================================== //

  public static final String version_string =
    "$Id: EmeraldMessageSpecifierCollection.java,v 2.7 2007/06/19 18:00:24 devuser Exp $";

  /** This Comparator compares SpecList's and Object's. */
  public static final SpecListCompare SpecListComparisons =
    new SpecListCompare();

  public static final String CollectionHeaderComment = "";

  // ================================================== //
  // data members                                       //
  // ================================================== //

  /** The number of message specifiers in this collection. */
  protected int num = 0;

  /** Maps SpecList's onto themselves; lookups compare message IDs through SpecListComparisons,
      so a message, a message specifier or a SpecList can be used as the key. */
  protected TreeMap spec_map = new TreeMap(SpecListComparisons);

  /** This EmeraldSpecTypedefCollection contains all the spec typedefs that have been defined. */
  protected EmeraldSpecTypedefCollection typedefs =
    new EmeraldSpecTypedefCollection();

  // ================================================== //
  // EmeraldMessageSpecifierCollection public methods   //
  // ================================================== //

  /** Returns the number of message specifiers in the collection. */
  public synchronized int size()
  {
    return num;
  }

  /** Removes all entries from the collection, returning the number removed. */
  public synchronized int clear()
  {
    int ret_val = num;

    num = 0;

    spec_map.clear();

    // Typedefs are cleared as well but are not included in the returned count.
    typedefs.clear();

    return ret_val;
  }

  /** Returns an iterator that returns all message specifiers in the collection. */
  public Iterator iterator()
  {
    return new SpecIterator();
  }

  /** Returns an iterator that returns all message specifiers for the given message ID. */
  public Iterator iterator( long messageID )
  {
    Iterator ret_val = null;

    SpecList sl = find_spec_list( messageID );

    // An unknown ID yields an empty iterator rather than null.
    if( sl != null )
    {
      ret_val = sl.iterator();
    }
    else
    {
      // No matching specification.
      ret_val = new WrappedIterator( null );
    }

    return ret_val;
  }

  /** Gets the count of message specifiers starting with the given message ID. */
  public synchronized int find_count( long messageID )
  {
    int ret_val = 0;

    SpecList sl = find_spec_list( messageID );

    if( sl != null )
    {
      // The count includes every field-count variant stored for this ID.
      ret_val = sl.size();
    }

    return ret_val;
  }

  /** Retrieves the first found message specifier starting with the given message ID. */
  public EmeraldMessageSpecifier find( long messageID )
  {
    // -1 selects the head of the list, the spec with the most fields.
    return find( messageID, -1 );
  }

  /** Retrieves the message specifier with the indicated message ID and number of fields. */
  public synchronized EmeraldMessageSpecifier find( long messageID, int num_fields )
  {
    EmeraldMessageSpecifier ret_val = null;

    SpecList sl = find_spec_list( messageID );

    if( sl != null )
    {
      ret_val = sl.find( messageID, num_fields );
    }

    return ret_val;
  }

  /** Finds a message specifier matching the given message. */
  public synchronized EmeraldMessageSpecifier find( EmeraldMessage message )
  {
    EmeraldMessageSpecifier ret_val = null;

    SpecList sl = find_spec_list( message );

    if( sl != null )
    {
      // The message's own field count chooses among specs sharing its ID; with no exact count, the
      // result is null.
      ret_val = sl.find( message.messageID, message.numFields() );
    }

    return ret_val;
  }

  /** Adds a message specifier to the collection. */
  public synchronized void add( EmeraldMessageSpecifier spec )
  {
    // Creates the SpecList on first use of this ID. A spec with the same field count as an
    // existing one replaces it.
    SpecList sl = find_spec_list( spec, true );

    sl.add( spec );
  }

  /** Removes all entries with the given message ID, returning the number removed. */
  public int remove( long messageID )
  {
    // -1 removes every entry for the ID; the emptied SpecList stays in the map.
    return remove( messageID, -1 );
  }

  /** Removes the entry with the indicated message ID and number of fields, returning the
      number removed. A negative number of fields removes all entries for the message ID. */
  public synchronized int remove( long messageID, int num_fields )
  {
    int ret_val = 0;

    SpecList sl = find_spec_list( messageID );

    if( sl != null )
    {
      ret_val = sl.remove( num_fields );
    }

    return ret_val;
  }

  /** Removes the entry that matches the given message specifier, returning the number removed. */
  public synchronized int remove( EmeraldMessageSpecifier spec )
  {
    int ret_val = 0;

    SpecList sl = find_spec_list( spec );

    if( sl != null )
    {
      // Removal matches by ID and field count, so a different object with the same ID and count is
      // removed too.
      ret_val = sl.remove( spec.numFields() );
    }

    return ret_val;
  }

  /** Removes the entry that matches the given message, returning the number removed. */
  public synchronized int remove( EmeraldMessage message )
  {
    int ret_val = 0;

    SpecList sl = find_spec_list( message );

    if( sl != null )
    {
      ret_val = sl.remove( message.numFields() );
    }

    return ret_val;
  }

  /** Parse and add message specifiers from the given file to the collection. Returns the number
      of specifiers that were successfully parsed. */
  public synchronized int parse_file( String fileName )
                      throws IOException
  {
    FileReader reader = new FileReader( fileName );
    try
    {
      return parse( reader );
    }
    finally
    {
      reader.close();
    }
  }

  /** Parse and add message specifiers from the indicated file. */
  public synchronized int parse_file( File file )
                      throws IOException
  {
    FileReader reader = new FileReader( file );
    try
    {
      return parse( reader );
    }
    finally
    {
      reader.close();
    }
  }

  /** Parse and add message specifiers from the given resource to the
      collection. Returns the number of specifiers that were successfully
      parsed. If the resource name ends with the ".gz" extension, it will be
      decompressed on the fly. */
  public synchronized int parse_resource( String resource )
                      throws IOException
  {
    int ret_val = 0;

    // A null or empty name reads nothing and returns 0.
    if( (resource != null ) && !resource.equals("") )
    {
      InputStream input = getClass().getClassLoader().getResourceAsStream(resource);

      try
      {
        // Decompression is chosen by the name's suffix alone, not by the content.
        if( resource.endsWith(".gz") )
        {
          input = new GZIPInputStream(input);
        }

        ret_val = parse( input );
      }
      finally
      {
        if( input != null )
        {
          input.close();
        }
      }
    }

    return ret_val;
  }

  /** Parse and add message specifiers from the given input stream to the collection. Returns the
      number of specifiers that were successfully parsed. */
  public synchronized int parse( InputStream input )
                  throws IOException
  {
    return parse( new InputStreamReader( input ) );
  }

  /** Parse and add message specifiers from the given Reader to the collection. Returns the
      number of specifiers that were successfully parsed. */
  public synchronized int parse( Reader input )
                  throws IOException
  {
    int ret_val = 0;

    EmeraldTokenizer tokens = new EmeraldTokenizer( input );

    // The tokenizer receives this collection's typedefs before the first token is read.
    tokens.set_typedefs( typedefs );

    EmeraldMessageSpecifier spec;

    EmeraldSpecTypedef def;
    EmeraldSpecTypedef rep;

    // Parses as many specs as possible; unrecognized tokens are logged and skipped.
    while( tokens.getNextToken() )
    {
      // A spec is tried first, and a typedef only if that fails. If neither matches, the loop
      // moves on to the next token.
      boolean parsed = false;

      // Parse a specification, if possible.
      spec = EmeraldMessageSpecifier.Parse( tokens );
      if( spec != null )
      {
        add( spec );
        // Counts every parsed spec, including ones that replace an existing spec with the same ID
        // and field count. This can therefore exceed the growth in size().
        ret_val ++;
        parsed = true;
      }

      // See if a typedef has been presented.
      if( parsed == false )
      {
        if( ( def = EmeraldSpecTypedef.Parse( tokens ) ) != null )
        {
          if( ( rep = typedefs.put_typedef( def ) ) != null )
          {
            // Redefining a typedef identically is silent; only a differing replacement is warned
            // about.
            if( !def.equals( rep ) )
            {
              logWarning( "Typedef replaced: " + rep );
            }
          }

          parsed = true;
        }
      }

      if( !parsed )
      {
        // Neither a spec nor a typedef; log the tokenizer state.
        logError( "Unrecognized token skipped: " + tokens );
      }
    }

    return ret_val;
  }

  /** Stores the collection to the indicated file (see optional append flag). Returns the number
      of specs written. */
  public synchronized int store_file(
                            String fileName,
                            boolean append )
                          throws IOException
  {
    PrintWriter writer = new PrintWriter(
                    new FileWriter( fileName, append ) );
    try
    {
      return store( writer );
    }
    finally
    {
      writer.close();
    }
  }

  /** Stores the collection to the indicated file (see optional append flag). Returns the number
      of specs written. */
  public synchronized int store_file(
                            File file,
                            boolean append )
                          throws IOException
  {
    PrintWriter writer = new PrintWriter(
                    new FileWriter( file, append ) );
    try
    {
      return store( writer );
    }
    finally
    {
      writer.close();
    }
  }

  /** Stores the collection to the indicated PrintWriter. Returns the number of specs written. */
  public synchronized int store( PrintWriter out )
                          throws IOException
  {
    int ret_val = 0;

    EmeraldTokenizer.IgnoredComment( out, "$Revision: 2.7 $ $Date: 2007/06/19 18:00:24 $" );

    EmeraldTokenizer.IgnoredComment( out, "Generated " + new Date() );

    // Typedefs are written ahead of every spec, so when the output is parsed back the typedefs
    // come first.
    typedefs.store( out );

    EmeraldMessageSpecifier spec;
    // Specs come out in ascending message ID, and within an ID in descending field count.
    for(Iterator iter = iterator(); iter.hasNext(); )
    {
      spec = (EmeraldMessageSpecifier)iter.next();

      out.println( "" );

      spec.store( out );

      ret_val ++;
    }

    // The writer is flushed but not closed here.
    out.flush();

    return ret_val;
  }

  /** Registers all contained templates with the indicated Emerald template registry. If a null
      registry is passed, the global registry is used. Returns the number of templates actually
      registered. */
  public synchronized int register_templates( EmeraldTemplateRegistry registry )
  {
    int ret_val = 0;

    if( registry == null )
    {
      registry = EmeraldTemplateRegistry.GlobalRegistry;
    }

    EmeraldMessageSpecifier spec;
    for(Iterator iter = iterator(); iter.hasNext(); )
    {
      spec = (EmeraldMessageSpecifier)iter.next();

      // Only templates the registry reports as added are counted.
      if( registry.addTemplate( spec.get_template() ) )
      {
        ret_val ++;
      }
    }

    return ret_val;
  }

  /** 
   * Check whether the message data are properly specified or not.
   * @returns  true if the message matches a specification and the specification checks out.
   * @returns  false if the message does not match a specification.
   */
  public boolean checkSpecification( EmeraldMessage message )
    throws EmeraldException
  {
    EmeraldMessageSpecifier spec = find( message );

    boolean ret_val = (spec != null);

    // Only a missing spec yields false. Any EmeraldException from the spec's own check propagates
    // to the caller.
    if (ret_val == true) spec.checkSpecification(message);

    return ret_val;
  }

  // ================================================== //
  // EmeraldMessageSpecifierCollection protected methods //
  // ================================================== //

  /** Returns the SpecList that starts with the given message ID, if it exists. */
  protected SpecList find_spec_list( long messageID )
  {
    // The temporary SpecList serves only as a lookup key and is never inserted, since add_it is
    // false.
    return find_spec_list( new SpecList( messageID ), false );
  }

  /** Returns the SpecList that starts with the given message ID. If it doesn't already exist, a
      new, empty one will be put in the collection, if add_it is set true. */
  protected SpecList find_spec_list( long messageID, boolean add_it )
  {
    // With add_it true and no match, this temporary SpecList itself becomes the stored key and
    // value.
    return find_spec_list( new SpecList( messageID ), add_it );
  }

  /** Returns the SpecList that matches the given object, if it exists, or null if not found. */
  protected SpecList find_spec_list( Object key )
  {
    return find_spec_list( key, false );
  }

  /** Returns the SpecList that matches the given object. If no matching SpecList already exists,
      it will be added or created, if add_it is set true. */
  protected SpecList find_spec_list( Object key, boolean add_it )
  {
    // The key may be a SpecList, a specifier or a message. SpecListComparisons compares each of
    // them by message ID against the stored SpecLists.
    SpecList ret_val = (SpecList)spec_map.get( key );

    if( ( ret_val == null ) && add_it )
    {
      // Determine how the spec list should be put.
      if( key instanceof SpecList )
      {
        ret_val = (SpecList)key;
      }
      else if( key instanceof EmeraldMessageSpecifier )
      {
        ret_val = new SpecList( ((EmeraldMessageSpecifier)key).template.messageID );
      }
      else if( key instanceof EmeraldMessage )
      {
        ret_val = new SpecList( ((EmeraldMessage)key).messageID );
      }

      // Keys of any other type are never inserted and give null even when add_it is set.
      if( ret_val != null )
      {
        spec_map.put( ret_val, ret_val );
      }
    }

    return ret_val;
  }

  /** Based on an iterator for specs starting with the same message ID, find the spec with the
      indicated number of fields. Relies on the specs being iterated in descending order of
      their number of fields. */
  protected EmeraldMessageSpecifier find_spec( Iterator iter, int num_fields )
  {
    EmeraldMessageSpecifier ret_val = null;

    EmeraldMessageSpecifier spec;
    int nf;

    // This search relies on the descending order. Example: with counts 10, 8, 5 and num_fields 7,
    // entries 10 and 8 are passed over, 5 ends the search, and null is returned. On a match the
    // iterator has just returned that spec, which SpecList.remove depends on.
    while( iter.hasNext() )
    {
      spec = (EmeraldMessageSpecifier)iter.next();

      nf = spec.numFields();

      if( nf == num_fields )
      {
        // Found exact number of fields.
        ret_val = spec;
        break;
      }
      else if( nf <= num_fields )
      {
        // Past the point where a match could be; no entry found.
        break;
      }
    }

    return ret_val;
  }

  // ================================================== //
  // nested classes                                     //
  // ================================================== //

  /** A comparator that compares any message specifier collection object with any other. */
  public static class SpecListCompare implements Comparator
  {
    /**
     * A SpecList on either side is compared by message ID. When the SpecList is the second
     * argument, the result is negated to keep the ordering symmetric. TreeMap.get passes the
     * lookup key first and the stored SpecList second, so lookups by message or specifier take
     * that branch. Two objects that are not SpecLists are ordered by class name alone.
     */
    public int compare( Object obj1, Object obj2 )
    {
      int ret_val;

      if( obj1 instanceof SpecList )
      {
        ret_val = ((SpecList)obj1).compareTo( obj2 );
      }
      else if( obj2 instanceof SpecList )
      {
        ret_val = -1 * ((SpecList)obj2).compareTo( obj1 );
      }
      else
      {
        // Compare class names.
        ret_val = obj1.getClass().getName().compareTo( obj2.getClass().getName() );
      }

      return ret_val;
    }
  }

  /** Maps specifiers (indirectly) from message IDs. */
  public class SpecList implements Comparable
  {
    /** The message ID from which this list maps. Should match that returned by specs.get(0). */
    protected long messageID;

    /** The collection of specifiers that all start with the same message ID. */
    protected Vector specs;

    /**
     * specs stays null until the first add; every method treats null as an empty list.
     */
    public SpecList( long messageID )
    {
      this.messageID = messageID;
      specs = null;
    }

    /**
     * An equal ID returns 0, so a lookup key and a stored SpecList with the same ID match in the
     * map. Other classes are ordered by class name, and null compares as 0.
     */
    public int compareTo( Object obj )
    {
      int ret_val = 0;

      if( obj instanceof SpecList )
      {
        SpecList other = (SpecList)obj;
        if( messageID < other.messageID )
        {
          ret_val = -1;
        }
        else if( messageID > other.messageID )
        {
          ret_val = 1;
        }
      }
      else if( obj instanceof EmeraldMessageSpecifier )
      {
        EmeraldMessageSpecifier other = (EmeraldMessageSpecifier)obj;
        if( messageID < other.template.messageID )
        {
          ret_val = -1;
        }
        else if( messageID > other.template.messageID )
        {
          ret_val = 1;
        }
      }
      else if( obj instanceof EmeraldMessage )
      {
        EmeraldMessage other = (EmeraldMessage)obj;
        if( messageID < other.messageID )
        {
          ret_val = -1;
        }
        else if( messageID > other.messageID )
        {
          ret_val = 1;
        }
      }
      else if( obj != null )
      {
        // Compare by class name.
        ret_val = getClass().getName().compareTo( obj.getClass().getName() );
      }

      return ret_val;
    }

    public int size()
    {
      int ret_val = 0;

      if( specs != null )
      {
        ret_val = specs.size();
      }

      return ret_val;
    }

    public EmeraldMessageSpecifier get_first()
    {
      EmeraldMessageSpecifier ret_val = null;

      if( specs != null && !specs.isEmpty() )
      {
        ret_val = (EmeraldMessageSpecifier)specs.get( 0 );
      }

      return ret_val;
    }

    /** Retrieves the message specifier with the indicated message ID and number of fields. */
    public EmeraldMessageSpecifier find( long messageID, int num_fields )
    {
      EmeraldMessageSpecifier ret_val = null;

      if( specs != null )
      {
        // A negative count returns the head of the list, which is the spec with the most fields.
        if( num_fields < 0 )
        {
          if( !specs.isEmpty() )
          {
            ret_val = (EmeraldMessageSpecifier)specs.get( 0 );
          }
        }
        else
        {
          Iterator iter = specs.iterator();

          ret_val = find_spec( iter, num_fields );
        }
      }

      return ret_val;
    }

    public int clear()
    {
      int ret_val = 0;

      if( specs != null )
      {
        ret_val = specs.size();

        specs.clear();
      }

      return ret_val;
    }

    public synchronized int remove( int num_fields )
    {
      int ret_val = 0;

      if( specs != null )
      {
        if( num_fields < 0 )
        {
          ret_val = clear();
        }
        else
        {
          Iterator iter = specs.iterator();

          if( find_spec( iter, num_fields ) != null )
          {
            // This is valid only because find_spec stops right after next() returns the match, so
            // remove() deletes exactly that spec.
            iter.remove();

            ret_val ++;
          }
        }

        // num here is the enclosing collection's count. SpecList.clear() leaves it alone, so this
        // one decrement covers both branches.
        num -= ret_val;
      }

      return ret_val;
    }

    public Iterator iterator()
    {
      Iterator iter = null;

      if( specs != null )
      {
        iter = specs.iterator();
      }

      return new WrappedIterator( iter );
    }

    /**
     * Keeps specs in descending field count, one per count. Example: with counts 10, 8, 5, adding
     * 7 inserts at index 2, giving 10, 8, 7, 5. Adding 8 replaces the existing 8 and leaves num
     * unchanged.
     */
    public void add( EmeraldMessageSpecifier spec )
    {
      int count;
      int nf;
      int nfe;

      EmeraldMessageSpecifier entry;

      int index = 0;

      // Find the proper insertion point.
      if( specs != null )
      {
        count = specs.size();

        nf = spec.numFields();

        // Find the insertion point, if any.
        for( ; index < count; index ++ )
        {
          entry = (EmeraldMessageSpecifier)specs.get( index );

          nfe = entry.numFields();

          // An equal count means replacement, and index -1 makes the insert below skip.
          if( nf == nfe )
          {
            // Substitute.
            specs.set( index, spec );

            // Don't need to do the add.
            index = -1;

            break;
          }
          else if( nf > nfe )
          {
            // Insert before index.
            break;
          }
        }
      }
      else
      {
        // A new list needs no search; index 0 is its only position.
        specs = new Vector();
      }

      // See if add is needed.
      if( index >= 0 )
      {
        // If the loop ran to the end, index equals count and the spec is appended as the one with
        // the fewest fields.
        specs.add( index, spec );
        num ++;
      }
    }
  }

  /** Wraps an iterator so that a null iterator can be accommodated. */
  public class WrappedIterator implements Iterator
  {
    /** The underlying iterator. */
    Iterator iter;

    /**
     * A null underlying iterator behaves as an empty one: hasNext is false and next throws
     * NoSuchElementException.
     */
    protected WrappedIterator( Iterator iter )
    {
      this.iter = iter;
    }

    public boolean hasNext()
    {
      boolean ret_val = false;

      if( iter != null )
      {
        ret_val = iter.hasNext();
      }

      return ret_val;
    }

    public Object next()
    {
      if( iter == null )
      {
        throw new NoSuchElementException( "No underlying iterator." );
      }

      return iter.next();
    }

    public void remove()
    {
      if( iter == null )
      {
        throw new IllegalStateException( "No underlying iterator." );
      }

      iter.remove();
      num --;
    }
  }

  /** An iterator over all specs in this collection. */
  public class SpecIterator implements Iterator
  {
    /**
     * iter_last keeps the list iterator that produced the last element. set_next may already have
     * moved iter_list on to the next SpecList before remove is called.
     */
    Iterator iter_last;

    Iterator iter_list;
    Iterator iter_map;

    boolean has_next = false;

    public SpecIterator()
    {
      iter_last = null;
      iter_list = null;

      iter_map = spec_map.keySet().iterator();

      set_next();
    }

    /**
     * Advances past SpecLists whose specs are null or empty, so has_next is true only when
     * iter_list has an element ready.
     */
    protected void set_next()
    {
      has_next = false;

      if( iter_list != null )
      {
        has_next = iter_list.hasNext();
      }

      SpecList sl;
      while( has_next == false )
      {
        iter_list = null;

        if( iter_map.hasNext() == false )
        {
          // All done.
          break;
        }

        sl = (SpecList)iter_map.next();

        if( sl.specs != null )
        {
          iter_list = sl.specs.iterator();
          has_next = iter_list.hasNext();
        }
      }
    }

    public boolean hasNext()
    {
      return has_next;
    }

    public Object next()
    {
      // iter_list is null once every SpecList has been exhausted.
      if( iter_list == null )
      {
        throw new NoSuchElementException( "No underlying iterator." );
      }

      iter_last = iter_list;

      Object ret_val = iter_list.next();

      set_next();

      return ret_val;
    }

    public void remove()
    {
      if( iter_last == null )
      {
        throw new IllegalStateException( "No underlying iterator." );
      }

      // This removes from the SpecList directly, so the collection's num is decremented here as
      // well.
      iter_last.remove();
      num --;
    }
  }

  // ================================================== //
  // static main for Processing from the command-line   //
  // ================================================== //

  public static void main( String argv[] )
  {
    EmeraldMessageSpecifierCollection collection =
      new EmeraldMessageSpecifierCollection();

    // Arguments run in order, so load=, dump and store= act on the collection as it stands at that
    // point. For example, "load=a dump" prints a's specs.
    for( int i=0; i < argv.length; i ++ )
    {
      collection.logTrivial( "Processing command-line argument[" + i + "]: " + argv[ i ] );

      if( argv[ i ].equals( "clear" ) )
      {
        // Clears all specifiers.
        try
        {
          int n = collection.clear();

          System.out.flush();

          collection.logSignificant( "Cleared " + n + " specs." );
        }

        catch( Throwable t )
        {
          collection.logError( "Failed to clear collection." );
          collection.logError( t );
        }
      }
      else if( argv[ i ].equals( "dump" ) )
      {
        // Dumps the collection.
        try
        {
          int n = collection.store( new PrintWriter( System.out ) );

          System.out.flush();

          collection.logSignificant( "Dumped " + n + " specs." );
        }

        catch( Throwable t )
        {
          collection.logError( "Failed to store to stdout." );
          collection.logError( t );
        }
      }
      else if( argv[ i ].startsWith( "load=" ) )
      {
        // Loads all specs from the file.
        String fname = argv[ i ].substring( 5 );
        try
        {
          // The file name is everything after the five-character prefix "load=".
          int n = collection.parse_file( fname );

          collection.logSignificant( "After load of " + fname + " parsed " + n +
                                     " specs, collection size is " + collection.size() );
        }

        catch( Throwable t )
        {
          collection.logError( "Failed to parse " + fname );
          collection.logError( t );
        }
      }
      else if( argv[ i ].startsWith( "store=" ) )
      {
        // Appends the collection to the indicated file.
        String fname = argv[ i ].substring( 6 );
        try
        {
          // Appends to the file rather than overwriting it.
          int n = collection.store_file( fname, true );

          collection.logSignificant( "Appended " + n + " specs to " + fname );
        }

        catch( Throwable t )
        {
          collection.logError( "Failed to store " + fname );
          collection.logError( t );
        }
      }
      else if( argv[ i ].equals( "help" ) )
      {
        collection.logSignificant( "" );
        collection.logSignificant( "Arguments consist of a series of commands that manipulate" );
        collection.logSignificant( "an EMERALD message specifier collection:" );
        collection.logSignificant( "" );
        collection.logSignificant( "  help" );
        collection.logSignificant( "    Prints this help text to stderr." );
        collection.logSignificant( "" );
        collection.logSignificant( "  clear" );
        collection.logSignificant( "    Removes all specifications from the collection." );
        collection.logSignificant( "" );
        collection.logSignificant( "  dump" );
        collection.logSignificant( "    Does a store to stdout." );
        collection.logSignificant( "" );
        collection.logSignificant( "  load=<fname>" );
        collection.logSignificant( "    Loads specifications from the indicated file." );
        collection.logSignificant( "" );
        collection.logSignificant( "  store=<fname>" );
        collection.logSignificant( "    Appends specifications to the indicated file." );
        collection.logSignificant( "" );
      }
      else if( !Logger.CommandLineArgument( argv[ i ] ) )
      {
        // Log unknown arguments.
        collection.logSignificant( "Unknown argument ignored: " + argv[ i ] );
      }
    }

    System.err.flush();
  }
}
