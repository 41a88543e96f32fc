/*
 * Makes random strings: each call to toString draws its characters from charset with the shared
 * Random, at a length between length_min and length_min plus the requested extra. Settings come
 * from the constructors, from a Map through set_params, or by name through set_param, which main
 * also uses for command-line arguments. CharsetFormula turns names of the standard sets, joined by
 * "+" and optionally repeated with "*n", into a charset; repeating a set makes its characters more
 * likely. toString is synchronized, so calls on one instance take turns on the generator.
 */
package com.lorsalix.util;

import java.util.Map;
import java.util.Random;

//
// Class used for generating random strings.
//

public class RandomString
extends Logger
implements ObjectParamCtrl

{
  public static final String version_string =
  "$Id: RandomString.java,v 1.4 2008/06/02 21:04:08 devuser Exp $";

//
// Strings of standard character sets.
//
  public final static String AlphaUpper
                             = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  public final static String AlphaLower
                             = AlphaUpper.toLowerCase();
  public final static String Alpha
                             = AlphaUpper + AlphaLower;
  public final static String ConsonantsUpper
                             = "BCDFGHJKLMNPQRSTVWXZ";
  public final static String ConsonantsLower
                             = ConsonantsUpper.toLowerCase();
  public final static String Consonants
                             = ConsonantsUpper + ConsonantsLower;

  public final static String NumericDecimal
                             = "0123456789";
  public final static String NumericOctal
                             = "01234567";
  public final static String NumericHex
                             = "0123456789ABCDEF";
//
// Non-alphanumeric things one might want to print ("printable")
//
  public final static String Punctuation
                             = "!#$%&()*+,-./:;<=>?@[\\]^_{|}~";
  /**
   * Y is counted here as a vowel and left out of the consonant sets, so the vowel and consonant
   * sets never share a letter.
   */
  public final static String VowelsUpper = "AEIOUY";
  public final static String VowelsLower = VowelsUpper.toLowerCase();
  public final static String Vowels      = VowelsUpper + VowelsLower;
  public final static String AlphaNumericOneCase
                             = NumericDecimal + AlphaUpper;
  public final static String AlphaNumeric = NumericDecimal + Alpha;
  public final static String Printable
                             = AlphaNumeric + Punctuation;

  /**
   * Also the fallback length when a length_min given to set_param can't be parsed.
   */
  public final static int DefaultLength = 12;

  protected String charset;
  protected int length_min;
  protected int length_err;
  protected Random random;

  public RandomString()

  {
    // Seeds from the clock, so two instances built in the same millisecond produce the same
    // sequence of strings.
    this( AlphaNumeric, DefaultLength, 0, System.currentTimeMillis());
  }
  public RandomString( int length )

  {
    this( AlphaNumeric, length, 0, System.currentTimeMillis());
  }

  public RandomString(final String charset,
                      final int length_min,
                      final int length_err)

  {
    this(charset, length_min, length_err, System.currentTimeMillis());
  } // end of RandomString( charset, length_min, length_err )

  public RandomString(final String charset,
                      final int length_min,
                      final int length_err,
                      final long seed)

  {
    this.charset = charset;
    this.length_min = length_min;
    // The extra length is stored one higher because Random.nextInt(n) never returns n. For
    // example, length_min 8 and length_err 4 store 5, so nextInt(5) gives 0 to 4 and lengths run 8
    // to 12. At Integer.MAX_VALUE the increment is skipped, since it would wrap to a negative
    // bound.
    this.length_err = length_err+((length_err<(Integer.MAX_VALUE))?1:0);
    this.random = new_random(seed);
  } // end of RandomString( charset, length_min, length_err, seed )
//
// Constructor from (String,Object) Map.
//

  public RandomString(final Map params)

  {
    // Defaults are set first, so any key missing from the Map keeps its default value.
    this();
    set_params(params);
  } // end of RandomString( params )
//
// Set parameters from a collection
//
  public void set_params( final Map params )

  {
    if (params != null) ObjectParsing.SetParams(params, this);
  } // end of set_params( params )
//
// Set a single parameter value.
//
  public void set_param( final String name, final Object value )

  {
    // "charset" and "charset_formula" both overwrite charset, so whichever of them is set last
    // wins.
    if (name.equals("charset"))
      charset = value.toString();
    else
    if (name.equals("charset_formula"))
      charset = CharsetFormula(value.toString());
    else
    if (name.equals("length_min"))
      length_min = ObjectParsing.ParseInt(value,DefaultLength);
    else
    if (name.equals("length_err"))
    { length_err = ObjectParsing.ParseInt(value,0);
      // Same plus-one adjustment as the constructor, so the value passed replaces the extra length
      // rather than adding to it.
      if (length_err < Integer.MAX_VALUE) length_err++;
    }
    else
    if (name.equals("seed"))
    { long seed = ObjectParsing.ParseLong(value,System.currentTimeMillis());
      // Replacing the generator restarts the sequence, so the same seed with the same settings
      // gives a repeatable series of strings.
      random = new_random(seed);
    } // end of block where seed value is stored
    else
    { logError(new StringBuffer()
              .append("Unrecognized parameter: ")
              .append(name)
              .append(" value: ")
              .append(value)
              .toString());
    }
  } // end of set_param( name, value )
//
// Create the random number generator from a seed.
//
  protected Random new_random( final long seed )

  { return new Random(seed); } // end of new_random()

//
// Call to get a new random string.
//
  public synchronized String toString()
  {
    String ret_val = "";
    int charset_len = charset.length();
    int random_len = length_min;
    // With the default length_err of 0 the stored value is 1, and nextInt(1) always adds 0, giving
    // a fixed length of 12.
    if (length_err > 0) random_len += random.nextInt(length_err);
    // A length of zero or less yields the empty string. An empty charset with a positive length
    // makes nextInt(0) throw IllegalArgumentException.
    if (random_len > 0)
    { char vector[] = new char[random_len];
      for (int i=0; (i<vector.length); i++)
        vector[i] = charset.charAt(random.nextInt(charset_len));
      ret_val = new String(vector);
    } // end of block where some length string is generated
    return ret_val;
  } // end of toString()
//
// Create a charset from a formula.
//
  public static String CharsetFormula( final String formula )

  {
    String ret_val = "";
    // The split is on a literal plus sign. For example, "AlphaUpper*2+NumericDecimal" gives 52
    // letters and 10 digits, so each letter has a 2/62 chance per character and each digit 1/62.
    String segments[] = formula.split("\\+");
    for (int i=0; (i<segments.length); i++)
    {
      String name = segments[i];
      String set = "";
      int ix_star = name.indexOf('*');
      int multiplier = 1;
      if (ix_star >= 0)
      {
      	// The multiplier is the text after the first star. If it doesn't parse it falls back to 1,
      	// and a multiplier of zero or less adds nothing from that set.
      	String mp_string = name.substring(ix_star+1);
        name = name.substring(0,ix_star);
        multiplier = ObjectParsing.ParseInt(mp_string.trim(),1);
      } // end of block where multiplication specified
      // Trimming lets the formula put spaces around names, stars and plus signs.
      name = name.trim();
      if (name.equals("AlphaUpper"))
        set = AlphaUpper;
      else
			if (name.equals("AlphaLower"))
        set = AlphaLower;
      else
			if (name.equals("Alpha"))
        set = Alpha;
      else
			if (name.equals("NumericDecimal"))
        set = NumericDecimal;
			else
			if (name.equals("Punctuation"))
				set = Punctuation;
			else
			if (name.equals("NumericHex"))
				set = NumericHex;
			else
			if (name.equals("AlphaNumericOneCase"))
				set = AlphaNumericOneCase;
			else
			if (name.equals("AlphaNumeric"))
				set = AlphaNumeric;
			else
			if (name.equals("Printable"))
				set = Printable;
			else
      if (name.equals("Consonants"))
        set = Consonants;
      else
      if (name.equals("ConsonantsUpper"))
        set = ConsonantsUpper;
      else
      if (name.equals("ConsonantsLower"))
        set = ConsonantsLower;
			else
			if (name.equals("Vowels"))
        set = Vowels;
      else
      if (name.equals("VowelsUpper"))
        set = VowelsUpper;
      else
      if (name.equals("VowelsLower"))
        set = VowelsLower;
      else
      {
        // An unknown name is logged and adds nothing, so the rest of the formula still builds a
        // charset.
        LogError(RandomString.class,
                 "Unrecognized character class: "+name);
      }
      for (int ii=0; (ii < multiplier); ii++)
        ret_val += set;
    }
    return ret_val;
  } // end of CharsetFormula( formula )

  //
  // Run RandomString from command line.
  //
  public static void main( final String argv[] )

  {
    RandomString rs = new RandomString();
  	// Arguments take the form -name=value. "num" is handled here as the count of strings to print,
  	// and every other name goes to set_param.
  	int main_num = 1;
    for (int i=0; (i<argv.length); i++)
    { 
			try
			{
				// An empty argument makes charAt throw. The catch below sends it to bail along
				// with every other failure in this block.
				if (argv[i].charAt(0) != '-') 
					bail("Invalid argument, must start with a \"-\": "+argv[i]);
				int ix_eq = argv[i].indexOf('=');
				if (ix_eq < 0) 
					bail("Invalid argument, must contain an \"=\": "+argv[i]);
				String arg_name = argv[i].substring(1,ix_eq);
				String arg_value = argv[i].substring(ix_eq+1);
				if (arg_name.equals("num"))
				{
					main_num = ObjectParsing.ParseInt(arg_value, 1);
				} else
					rs.set_param(arg_name, arg_value);
			} // end of try() block
			catch (Throwable t)
			{
				t.printStackTrace();
				bail("Invalid argument: "+argv[i]);
			} // end of catch() block
    } // end of arguments loop
		// Each string concatenation calls toString, so every printed line is a fresh random
		// string, numbered from 1.
		for (int i=1; (i <= main_num); i++)
      System.out.println(i+": \""+rs+"\"");
    System.out.flush();
  } // end of main()
//
// Print command line arguments.
//
  private static void bail( final String message )

  {
    System.err.println(message);
    System.err.println("");
    System.err.println("Valid arguments are:");
    System.err.println("  -charset=<string-value>          The set of characters to use for random string.");
    System.err.println("  -charset_formula=<string-value>  The formula for the set of characters to use for random string.");
    System.err.println("  -length_min=<int-value>          The minimum length of output string.");
    System.err.println("  -length_err=<int-value>          The maximum number of additional characters in output string.");
    System.err.println("  -num=<int-value>                 The number of random strings to generate.");
    System.err.println("  -seed=<long-value>               The initial random seed.");
    System.err.println("");
    System.err.flush();
    // Ends the whole program with status 1 after printing the message and usage text, so no
    // strings are printed after a bad argument.
    System.exit(1);
  } // end of bail( message )
}
