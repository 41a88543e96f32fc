package com.lorsalix.emerald.message;

import com.lorsalix.util.Logger;
import com.lorsalix.util.LoggerDisplay;
import com.lorsalix.util.Utilities;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* The "EmeraldTokenizer" class is a wrapper for the Java-provided "StreamTokenizer" used for parsing tokens specific to EMERALD messages.

Following are the tokens commonly used in EMERALD Message Specifications:

  - Comments: Everything following a comment character ("#") until the next end-of-line
  - String Quote: Generally, either single- or double-quotes may be used around a string (e.g. where a constant string is expected in the specification, etc.)
  - Alpha-Numerics: Sequences of adjacent letters/numerics interspersed with any of the following characters: "-_+."
  - Single-Characters: All other parsed characters must be explicitly quoted; e.g. "=", "-", ",", etc.

*/


public class EmeraldTokenizer implements EmeraldMessageFieldTypes, EmeraldTokenizerConstants
{
    public static final String version_string =
        "$Id: EmeraldTokenizer.java,v 2.6 2007/10/12 22:07:56 jdoe Exp $";


    public static final char
        CommentCharacter = '#';
    public static final String
        CommentCharacterString  = Character.toString( CommentCharacter ),
        IgnoreCommentCharacterString = CommentCharacterString+CommentCharacterString;
    public static final String
        RegexPrefix = "regex";

    public static final String
        WordChars                     =  "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+-._";


    public class SavedStreamToken
    {
        @Override
        public String toString( )
        {
            String result = null;

            try
            {
                result = ToString( ttype, sval, false );
            }

            catch ( Throwable t )
            {
                Logger.LogWarning( t );

                result = "ttype="+ttype+" sval="+sval+" nval="+nval;
            }

            return result;
        }


        public int set( )
        {
            tokens.nval = nval;
            tokens.sval = sval;
            tokens.ttype = ttype;

            return ttype;
        }

 
        public SavedStreamToken( )
        {
            this( null );
        }


        public SavedStreamToken( SavedStreamToken next )
        {
            this.next = next;

            nval = tokens.nval;
            sval = tokens.sval;
            ttype = tokens.ttype;
        }        
        
        public SavedStreamToken  next;
        public double            nval;
        public String            sval;
        public int               ttype;
    }

    
    public static class Commentary
    {
        public void add( Vector more )
        {
            if ( more != null )
            {
                if ( comment_lines != null )
                {
                    comment_lines.addAll( more );
                }

                else
                {
                    comment_lines = more;
                }
            }
        }


        public void store( PrintWriter out )
        {
            store( out, 0 );
        }


        public void store( PrintWriter out, int indent )
        {
            if ( comment_lines != null )
            {
                try
                {
                    Iterator iter = comment_lines.iterator( );
                    
                    while ( iter.hasNext( ) )
                    {
                        EmeraldTokenizer.Comment( out, (String)iter.next( ), indent );
                    }
                }

                catch ( Throwable t )
                {
                    Logger.LogWarning( t );
                }
            }
        }

 
        protected Vector  comment_lines = null;
    }


    public static final Pattern
        AlphaNumeric = Pattern.compile( "[0-9A-Za-z\\-\\+\\._]*" ),
        DoubleQuote = Pattern.compile( "\"" );
    
    public static String TokenString( String token )
    {
        String result = token;
        Matcher matcher = AlphaNumeric.matcher( token );
        
        if ( ! matcher.matches( ) )
        {
            if ( token.indexOf( '"' ) < 0 )
            {
                result = '"'+token+'"';
            }
            
            else if ( token.indexOf( '\'' ) < 0 )
            {
                result = "'"+token+"'";
            }
            
            else // Has both single- and double-quotes; replace double-quotes with '\\"' escapes sequences:
            {
                matcher = DoubleQuote.matcher( token );
                result = '"'+matcher.replaceAll( "\\\\\"" )+'"';
            }
        }

        return result;
    }

    
    public static void Comment( PrintWriter out, String message )
    {
        Comment( out, message, 0 );
    }


    public static void Comment( PrintWriter out, String message, int indent )
    {
        if ( message != null )
        {
            out.println( Indent(indent)+CommentCharacterString+" "+message );
        }
    }


    public static void IgnoredComment( PrintWriter out, String message )
    {
        IgnoredComment( out, message, 0 );
    }


    public static void IgnoredComment( PrintWriter out, String message, int indent )
    {
        if ( message != null )
        {
            out.println( Indent(indent)+IgnoreCommentCharacterString+" "+message );
        }
    }


    public static String Indent( int indent )
    {
        String
            result = "";

        for ( int i=0 ; i < indent ; i++ )
        {
            result += "  ";
        }

        return result;
    }

    
    public EmeraldTokenizer( Reader input )
        throws IOException
    {
        tokens = new StreamTokenizer( input );
        typedefs = null;
        
        tokens.resetSyntax( );
        
        tokens.whitespaceChars( '\u0000', ' ' );
        
        tokens.quoteChar( '"' );
        tokens.quoteChar( '\'' );
        
        tokens.eolIsSignificant( true );
        
        int i,len;
                    
        len = WordChars.length( );
    
        for ( i=0 ; i < len ; i++ )
        {
            int wc = WordChars.charAt( i );
            tokens.wordChars( wc, wc );
        }
    }

    
    public void pushBack( )
    {
        pushBack( new SavedStreamToken( ) );
    }

    
    public void pushBack( SavedStreamToken list )
    {
        if ( list != null )
        {
            if ( pushbacks != null )
            {
                SavedStreamToken
                    cur;
                
                for ( cur=list ; cur.next != null ; cur=cur.next )
                {
                }
                
                cur.next = pushbacks;
            }
            
            pushbacks = list;
        }
    }

    
    public int nextToken( ) throws IOException
    {
        int
            result;
        
        if ( pushbacks != null )
        {
            result = pushbacks.set( );
            pushbacks = pushbacks.next;
        }
        
        else
        {
            result = tokens.nextToken( );
        }

        while ( result == CommentCharacter ||
                result == '\n' )
        {
            if ( result == CommentCharacter )
            {
                String
                    comment = null;

                try
                {
                    result = tokens.nextToken( );

                    if ( (result != CommentCharacter) && (result != '\n') && (result != StreamTokenizer.TT_EOF) )
                    {
                        comment = ToString( tokens );
                        result = tokens.nextToken( );
                    }
                    
                    while ( (result != '\n') && (result != StreamTokenizer.TT_EOF) )
                    {
                        if ( comment != null )
                        {
                            if ( isWord( result ) || isQuoted( result ) )
                            {
                                comment += " "+ToString( tokens );
                            }
                            
                            else
                            {
                                comment += ToString( tokens );
                            }
                        }
                        
                        result = tokens.nextToken( );
                    }
                }

                finally
                {
                    if ( comment != null )
                    {
                        if ( comments == null )
                        {
                            comments = new Vector( );
                        }
                        
                        comments.add( comment );
                    }
                }
            }
            
            else
            {
                result = tokens.nextToken( );
            }
        }
        
        return result;
    }

    
    public Commentary get_comments( )
    {
        return get_comments( null );
    }


    public Commentary get_comments( Commentary have_some )
    {
        Commentary
            result = have_some;

        if ( result == null )
        {
            result = new Commentary( );
        }

        result.add( comments );

        comments = null;

        return result;
    }


    public int token_type( )
    {
        return tokens.ttype;
    }

    
    public boolean getNextToken( ) throws IOException
    {
        return nextToken( ) != StreamTokenizer.TT_EOF;
    }

    
    public boolean matches( String token )
    {
        boolean
            result = false;
        
        if ( isString( ) )
        {
            result = token.equals( tokens.sval );
        }
        
        return result;
    }

    
    public boolean matchesIgnoreCase( String token )
    {
        boolean
            result = false;
        
        if ( isString( ) )
        {
            result = token.equalsIgnoreCase( tokens.sval );
        }
        
        return result;
    }

    
    public int findMatch( String[] list )
    {
        int
            result = -1;
        
        if ( isString( ) )
        {
            result = Utilities.FindInList( list, tokens.sval, false );
        }
        
        return result;
    }

    
    public int findMatchIgnoreCase( String[] list )
    {
        int
            result = -1;
        
        if ( isString( ) )
        {
            result = Utilities.FindInList( list, tokens.sval, true );
        }
        
        return result;
    }

    
    public String getFieldTypeStr( ) throws IOException
    {
        String
            result = getString( "field type" );
        
        if ( result.startsWith( "eType" ) )
        {
            String
                new_str = result.substring( 5 );
            
            if ( new_str.startsWith( "eType" ) )
            {
                throw exception_expected( "field type" );
            }
            
            result = new_str;
        }
        
        return result;
    }

    
    public String nextFieldTypeStr( ) throws IOException
    {
        nextToken( );
        
        return getFieldTypeStr( );
    }
    
    
    public byte parseFieldType( String fieldType )
    {
        byte
            result = -1;
        
        if ( fieldType != null )
        {
            result = EmeraldMessageField.TypeFromString( fieldType );
            
            if ( result < 0 )
            {
                if ( fieldType.equalsIgnoreCase( PTok_Schar ) )
                {
                    result = eTypeChar;
                }
                
                else if ( fieldType.equalsIgnoreCase( PTok_ScharArray ) )
                {
                    result = eTypeCharArray;
                }
            }
        }

        return result;
    }

    
    public void set_typedefs( EmeraldSpecTypedefCollection collection )
    {
        typedefs = collection;
    }

    
    public EmeraldSpecTypedef findTypedef( String type_name )
    {
        EmeraldSpecTypedef
            result = null;
        
        if ( typedefs != null )
        {
            result = typedefs.get_typedef( type_name );
        }
        
        return result;
    }

    
    public Hashtable parseNameValueUntil( int term_type )
        throws IOException
    {
        return parseNameValueUntil( term_type, null );
    }
    
    
    public Hashtable parseNameValueUntil( int term_type, String[] list )
        throws IOException
    {
        return parseNameValueUntil( term_type, list, false );
    }
    
    
    public Hashtable parseNameValueUntil( int term_type, String[] list, boolean ignore_case )
        throws IOException
    {
        Hashtable
            result = null;
        
        while ( nextToken( ) != term_type )
        {
            String
                value,
                name = getString( );
            
            if ( list != null )
            {
                int
                    index = Utilities.FindInList( list, name, ignore_case );
                
                if ( index < 0 )
                {
                    throw exception_expected( list );
                }
                
                name = list[ index ];
            }
            
            if ( nextToken( ) != '=' )
            {
                throw exception_expected( "\"=\"" );
            }
            
            value = nextString( );
            
            if ( result == null )
            {
                result = new Hashtable( );
            }
            
            result.put( name, value );
        }
        
        return result;
    }
    
    
    public String getString( ) throws IOException
    {
        return getString( "string token" );
    }


    public String getString( String what ) throws IOException
    {
        String
            result;
            
        if ( ! isString( ) )
        {
            throw exception_expected( what );
        }
        
        result = tokens.sval;
            
        return result;
    }

    
    public String nextString( ) throws IOException
    {
        nextToken( );
        
        return getString( );
    }


    public String nextString( String what ) throws IOException
    {
        nextToken( );
        
        return getString( what );
    }


    public Pattern nextRegex( String what )
        throws IOException
    {
        nextToken( );

        return getRegex( what, new SavedStreamToken() );
    }


    public Pattern getRegex( String what )
        throws IOException
    {
        return getRegex( what, null );
    }

        
    protected Pattern getRegex( String what, SavedStreamToken saved )
        throws IOException
    {
        Pattern
            result = null;

        if ( isWord( ) && RegexPrefix.equals( tokens.sval ) )
        {
            int
                ttype = nextToken( );

            if ( ttype == ':' )
            {
                saved = null;

                if ( isQuoted( nextToken() ) )
                {
                    try
                    {
                        result = Pattern.compile( tokens.sval );
                    }

                    catch ( Throwable t )
                    {
                        throw exception_expected( t, what+" regex string" );
                    }
                }

                else
                {
                    throw exception_expected( what+" regex string" );
                }
            }

            else if ( saved != null )
            {
                saved.next = new SavedStreamToken( );
            }

            else
            {
                saved = new SavedStreamToken( );
            }
        }

        if ( saved != null )
        {
            pushBack( saved );
        }
        
        return result;
    }

    
    public String[] getStrings( char delim, int count )
        throws IOException
    {
        return getStrings( delim, count, "list of "+count+" strings delimited by "+delim );
    }

    
    public String[] getStrings( char   delim,
                                int    count,
                                String what )
        throws IOException
    {
        // Assume that the value is a single token of delimited values, otherwise collect the parts from successive tokens:

        String[]
            result;

        String
            value = getString( what );

        result = value.split( Character.toString(delim) );

        if ( (result == null) || (result.length != count) )
        {
            result = new String[ count ];

            result[0] = value;

            for ( int i=1 ; i < count ; i++ )
            {
                int
                    ttype = nextToken( );

                if ( ttype != delim )
                {
                    throw exception_expected( what );
                }
                
                nextToken( );

                result[i] = ToString( tokens, true );
            }
        }

        return result;
    }

    
    public long getLong( ) throws IOException
    {
        return getLong( "integer value" );
    }
        
    
    public long getLong( String what )
        throws IOException
    {
        String
            value = getString( what );
            
        long
            result = 0;
            
        try
        {
            result = Utilities.ParseLong( value );
        }
            
        catch ( Throwable t )
        {
            throw exception_expected( t, what );
        }
            
        return result;
    }

    
    public long getLong( long min_val, long max_val ) throws IOException
    {
        String
            what;
            
        what = "integer value, "+min_val+" to "+max_val;
            
        long
            result = getLong( what );
            
        if ( (result < min_val) || (result > max_val) )
        {
            throw exception_expected( what );
        }
            
        return result;
    }
        

    public long nextLong( ) throws IOException
    {
        nextToken( );
        
        return getLong( );
    }


    public long nextLong( long min_val, long max_val ) throws IOException
    {
        nextToken( );
        
        return getLong( min_val, max_val );
    }


    public int nextInt( ) throws IOException
    {
        return nextInt( Integer.MIN_VALUE, Integer.MAX_VALUE );
    }
    

    public int nextInt( int min ) throws IOException
    {
        return nextInt( min, Integer.MAX_VALUE );
    }

    
    public int nextInt( int min, int max ) throws IOException
    {
        nextToken( );
        
        return (int)getLong( min, max );
    }
    

    public double getDouble( ) throws IOException
    {
        return getDouble( "floating-point value" );
    }
        
    
    public double getDouble( String what )
        throws IOException
    {
        String
            value = getString( what );
            
        double
            result = 0.0;
            
        try
        {
            result = Double.parseDouble( value );
        }
            
        catch ( Throwable t )
        {
            throw exception_expected( t, what );
        }
            
        return result;
    }

    
    public double getDouble( double min_val, double max_val ) throws IOException
    {
        String
            what;
            
        what = "floating-point value, "+min_val+" to "+max_val;
            
        double
            result = getDouble( what );
            
        if ( (result < min_val) || (max_val < result) )
        {
            throw exception_expected( what );
        }
            
        return result;
    }
        

    public double nextDouble( ) throws IOException
    {
        nextToken( );
        
        return getDouble( );
    }


    public double nextDouble( double min_val, double max_val ) throws IOException
    {
        nextToken( );
        
        return getDouble( min_val, max_val );
    }


    public String tokenString( ) throws IOException
    {
        return ToString( tokens, true );
    }

    
    public boolean atEOF( )
    {
        return (tokens.ttype == StreamTokenizer.TT_EOF);
    }


    public boolean isString( )
    {
        return isWord( tokens.ttype ) || isQuoted( tokens.ttype );
    }
    
    
    public boolean isWord( )
    {
        return isWord( tokens.ttype );
    }


    public boolean isQuoted( )
    {
        return isQuoted( tokens.ttype );
    }


    public boolean isWord( int ttype )
    {
        return (ttype == StreamTokenizer.TT_WORD);
    }


    public boolean isQuoted( int ttype )
    {
        return (ttype == '"') || (ttype == '\'');
    }


    public Object parse_next_value( byte fieldType, String fieldTypeStr )
        throws IOException
    {
        nextToken( );
        
        return parse_value( fieldType, fieldTypeStr );
    }
    
    
    public Object parse_value( byte fieldType, String fieldTypeStr )
        throws IOException
    {
        Object
            result = null;
        
        if ( fieldType == eTypeChar )
        {
            if ( fieldTypeStr.toLowerCase( ).startsWith( PTok_Schar ) )
            {
                result = new Byte( (byte)getLong(  API_CHAR_MIN,
                                                   API_CHAR_MAX ) );
            }

            else if ( isString( ) )
            {
                String
                    value_str = getString( );

                byte[]
                    value = value_str.getBytes( );

                if ( value.length != 1 )
                {
                    throw exception_expected( "single ASCII character" );
                }
                
                result = new Byte( value[ 0 ] );
            }

            else
            {
                int
                    ttype = token_type( );

                if ( (ttype < 0) || (ttype > 255) )
                {
                    throw exception_expected( "single ASCII character" );
                }

                result = new Byte( (byte)ttype );
            }
        }
        
        else if ( fieldType == eTypeShort )
        {
            result = new Short( (short)getLong( API_SHORT_MIN,
                                                API_SHORT_MAX ) );
        }
        
        else if ( fieldType == eTypeLong )
        {
            result = new Integer( (int)getLong( API_LONG_MIN,
                                                API_LONG_MAX ) );
        }
        
        else if ( fieldType == eTypeUchar )
        {
            result = new Short( (short)getLong( 0L,
                                                API_UCHAR_MAX ) );
        }
        
        else if ( fieldType == eTypeUshort )
        {
            result = new Integer( (int)getLong( 0L,
                                                API_USHORT_MAX ) );
        }
        
        else if ( fieldType == eTypeUlong )
        {
            result = new Long( getLong( 0L,
                                        API_ULONG_MAX ) );
        }
        
        else if ( fieldType == eTypeFloat )
        {
            result = new Float( (float)getDouble( API_FLOAT_MIN,
                                                  API_FLOAT_MAX ) );
        }
        
        else if ( fieldType == eTypeDouble )
        {
            result = new Double( getDouble( ) );
        }
        
        else if ( fieldType == eTypeTimeStamp )
        {
            result = EmeraldTimeStamp.Convert( getString( ) );
        }
        
        else if ( fieldType == eTypeIPAddr )
        {
            try
            {
                result = new EmeraldIPAddr( getString( ) );
            }
            
            catch ( Throwable t )
            {
                throw exception_expected( t, "IP address" );
            }
        }
        
        else if ( fieldType == eTypeEthernetAddr )
        {
            result = new EmeraldEtherAddr( getStrings(  ':', 
                                                        6,
                                                        "Ethernet address" ) );
        }
        
        else
        {
            throw new EmeraldTokenizerException( "Unsupported/unexpected base type: "+fieldTypeStr+" (="+fieldType+") value: "+this );
        }
        
        return result;
    }
    

    static public String ToString( byte    fType,
                                   String  fType_str,
                                   Object  value )
    {
        return ToString( fType, fType_str, value, false );
    }
    

    static public String ToString( byte    fType,
                                   String  fType_str,
                                   Object  value,
                                   boolean ca_braces )
    {
        String
            result = "";

        if ( value != null )
        {
            if ( value instanceof Object[] )
            {
                Object[]
                    vec = (Object[])value;

                result = "{";

                byte
                    btype = fType;
                
                if ( (btype >= eTypeFirstArray) && (btype != eTypeMsgStringArray) )
                {
                    btype -= eTypeFirstArray; // To get base type;
                }

                for ( int i=0 ; i < vec.length ; i++ )
                {
                    result += " "+ToString( btype, fType_str, vec[i] );
                }

                result += " }";
            }

            else if ( value instanceof Collection )
            {
                Iterator iter = ((Collection)value).iterator( );

                result = "{";
                
                byte
                    btype = fType;
                
                if ( (btype >= eTypeFirstArray) && (btype != eTypeMsgStringArray) )
                {
                    btype -= eTypeFirstArray; // To get base type;
                }

                while ( iter.hasNext( ) )
                {
                    result += " "+ToString( btype, fType_str, iter.next( ) );
                }

                result += " }";
            }

            else if ( fType == eTypeCharArray )
            {
                if ( fType_str.toLowerCase( ).startsWith( PTok_Schar ) )
                {
                    byte[]
                        values;

                    if ( value instanceof EmeraldCharArray )
                    {
                        values = ((EmeraldCharArray)value).array;
                    }

                    else
                    {
                        values = value.toString( ).getBytes( );
                    }

                    result = LoggerDisplay.ToString( values, 2, LoggerDisplay.LDF_Decimal );
                }

                else
                {
                    result = "\""+value+"\"";

                    if ( ca_braces )
                    {
                        result = "{ "+result+" }";
                    }
                }
            }

            else if ( fType == eTypeChar )
            {
                byte
                    temp;

                if ( value instanceof Number )
                {
                    temp = ((Number)value).byteValue( );
                }

                else if ( value instanceof Character )
                {
                    temp = (byte)((Character)value).charValue( );
                }

                else
                {
                    byte[]
                        values = value.toString( ).getBytes( );

                    temp = values[ 0 ];

                    if ( values.length != 1 )
                    {
                        Logger.LogError( "More than one byte in string: "+value );
                    }
                }

                if ( fType_str.toLowerCase( ).startsWith( PTok_Schar ) )
                {
                    result = Byte.toString( temp );
                }

                else
                {
                    result = '"'+Character.toString((char)temp)+'"';
                }
            }

            else if ( (fType == eTypeTimeStamp) || (fType == eTypeMsgStringArray) )
            {
                result = "\""+value+"\"";
            }

            else
            {
                result = EmeraldMessageField.ToString( fType, value );
            }
        }
        
        return result;
    }
    

    static public boolean NeedQuote( String token )
    {
        boolean
            result = false;

        if ( token != null )
        {
            int
                len = token.length( );

            for ( int i=0 ; i < len ; i++ )
            {
                char
                    test_char = token.charAt( i );

                if ( WordChars.indexOf( test_char ) < 0 )
                {
                    result = true;

                    break;
                }
            }
        }

        return result;
    }


    static public String Quote( String token, boolean force_quote )
    {
        String
            result = token;
        
        boolean
            do_quote = force_quote || NeedQuote( token );

        if ( do_quote )
        {
            int
                ix_dq = token.indexOf( '"' );

            if ( ix_dq < 0 )
            {
                result = "\""+token+"\"";
            }

            else if ( token.indexOf( '\'' ) < 0 )
            {
                result = "'"+token+"'";
            }

            else // Has both single- and double-quotes; replace double-quotes with '\\"' escapes sequences:
            {
                result = '"'+DoubleQuote.matcher( token ).replaceAll( "\\\\\"" )+'"';
            }
        }

        return result;
    }


    public EmeraldTokenizerException exception( String message )
    {
        return new EmeraldTokenizerException( message+lineString( ) );
    }


    public EmeraldTokenizerException exception_expected( String expected )
    {
        return new EmeraldTokenizerException( expected, toString( ) );
    }


    public EmeraldTokenizerException exception_expected( String[] expected )
    {
        return new EmeraldTokenizerException( expected, toString( ) );
    }


    public EmeraldTokenizerException exception_expected( Throwable t, String expected )
    {
        return new EmeraldTokenizerException( t, expected, toString( ) );
    }


    public String lineString( )
    {
        return " at line "+tokens.lineno( );
    }


    public String toString( )
    {
        return ToString( tokens )+lineString( );
    }


    static public String ToString( StreamTokenizer tokens )
    {
        try 
        {
            return ToString( tokens, false );
        }

        catch ( Throwable t )
        {
            Logger.LogError( t );
        }

        return "";
    }
    
    
    static public String ToString( StreamTokenizer tokens,
                                   boolean no_other )
        throws EmeraldTokenizerException
    {
        return ToString( tokens.ttype, tokens.sval, no_other );
    }

    
    static public String ToString( int     ttype,
                                   String  sval,
                                   boolean no_other )
        throws EmeraldTokenizerException
    {
        String
            result;

        if ( ttype == StreamTokenizer.TT_WORD )
        {
            result = sval;
        }

        else if ( ttype == '"' )
        {
            result = "\""+sval+"\"";
        }

        else if ( ttype == '\'' )
        {
            result = "'"+sval+"'";
        }

        else if ( ('\u0000' <= ttype) && (ttype <= '\uFFFF') )
        {
            result = Character.toString( (char)ttype );
        }

        else
        {
            if ( no_other )
            {
                throw new EmeraldTokenizerException( "a parsable token", ToString(ttype) );
            }

            if ( StreamTokenizer.TT_EOF == ttype )
            {
                result = "<End-Of-File>";
            }

            else if ( StreamTokenizer.TT_EOL == ttype )
            {
                result = "<End-Of-Line>";
            }

            else
            {
                result = "";
            }
        }

        return result;
    }


    static public String ToString( int token_type )
    {
        String
            result;
        
        if ( token_type == StreamTokenizer.TT_WORD )
        {
            result = "alpha-numeric";
        }
        
        else if ( (token_type == '"') || (token_type == '\'') )
        {
            result = "quoted string";
        }

        else if ( ('\u0000' <= token_type) && (token_type <= '\uFFFF') )
        {
            result = Character.toString( (char)token_type );
        }
        
        else if ( token_type == StreamTokenizer.TT_EOF )
        {
            result = "end-of-file";
        }
        
        else if ( token_type == StreamTokenizer.TT_EOL )
        {
            result = "end-of-line";
        }
        
        else
        {
            result = "unknown type";
        }
        
        return result;
    }

    
    protected StreamTokenizer
        tokens;
    
    protected EmeraldSpecTypedefCollection
        typedefs;
        
    protected Vector
        comments = null;

    protected SavedStreamToken
        pushbacks = null;
}
