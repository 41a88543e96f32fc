package com.lorsalix.util;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Vector;

/**

   ExecParse - parse command strings into token sequences.

   Command utilities provided by Runtime expect pre-tokenized commands.
   This class facilitates using those utilities with the same inputs
   that would be used at a command shell -- it converts a string containing
   a command to a sequence of tokens (keywords) representing command
   initialization:

   <UL>
   <LI> <em>first token</em>:  the command name.
   <LI> <em>rest of tokens</em>:  command arguments.
   </UL>

   */
public class ExecParse
{
  public  static final String        version_string 
    = "$Id: ExecParse.java,v 1.1 2008/03/28 16:21:16 jdoe Exp $";

  //
  // Constants
  //

  public static final String EmptyString  = "";

  /**
   * Inputs run by main's "standard" option. They cover escapes and mixed quoting, an escaped space
   * in a path, both error endings, and whitespace only.
   */
  public static final String[] stdtest_set = {
    "foo\\ bar \"thing one\" thin'g two' ' ' boo \\ 'double-quote=\"'",
    "C:/Program\\ Files/foo/bar.bat",
    "trailing escape error \\",
    "unmatched quote error \"don't forget",
    " \n\r\t \n\r\t \n\r\t \n\r\t \n\r\t"
  };

  //
  // Class methods
  //


////////////////////////////////////////////////////////////////////////

  /**

     ParseCommand - 
     parse a command string into a token sequence

     ParseCommand tokenizes the command string with following rules:

     <UL>
     <LI> Backslash escapes any character.
     <LI> Matching single- and double-quotes ('' or "") protect strings.
     <LI> Whitespace (blank, newline, carriage return, tab) breaks tokens.
     <LI> Outside of special rules, all characters are kept in the token
     (including quote characters that aren't special due to
     being preceded by backslash).
     </UL>

     Empty tokens are allowed so long as they consist of one or more of
     the previous rules:  any token that is non-null gets placed in the
     output sequence of tokens.

     Errors are signalled by empty-handed return and logging via Logger.
     ParseCommand returns <code>null</code> if:

     <UL>
     <LI> Escape character is found at end of input.
     <LI> A quotation mark is left unmatched.
     <LI> Input is <em>only</em> whitespace.
     <LI> Input is empty.
     </UL>

     ParseCommand doesn't attempt to catch
     unintentional errors.  This could break user intent in strings
     like:

     <PRE>
       C:/Program Files/foo/bar.bat
     </PRE>

     Double backslashes must be used (forward slashes work on PCs) or
     the file name should be put in quotes.

     */

  public static String[] ParseCommand(String original)
  {
    // A null string throws NullPointerException here; null input never gets a null return.
    int original_len	= original.length();
    boolean escaped	= false;
    // '\0' means "not inside quotes".
    char quote		= '\0';
    String token 	= null;
    Vector tokens 	= new Vector();

    for (int i = 0; i < original_len; i++)
    {
      char c = original.charAt(i);

      // Checked before the quote state, so a backslash escapes the next character even inside
      // quotes. For example, "a\"b" gives a"b.
      if (escaped)
      {
	// Starting a token here lets "\ " alone produce a one-space token.
	if (token == null)
	{
	  token = EmptyString;
	}

	token = token + Character.toString(c);
	escaped = false;
	continue;
      }

      if (c == '\\')
      {
	escaped = true;
	continue;
      }

      if (quote != '\0')
      {
	// defer all special characters

	if (token == null)
	{
	  // Creating the token on the closing quote is what turns '' into an empty token. For example,
	  // "a '' b" gives ["a", "", "b"].
	  token = EmptyString;
	}
    
	if (c == quote)
	{
	  quote = '\0';
	}
	else
	{
	  token = token + Character.toString(c);
	}

	continue;
      }
	
      // non-quoted input below

      if (c == '"' || c == '\'') 
      {
	// The quote mark itself is dropped and does not end the token, so thin'g two' gives "thing
	// two".
	quote = c;
      }
      else if (c == ' '
		 || c == '\n'
		 || c == '\r'
		 || c == '\t')
      {
	// keep empty tokens but don't add same one repeatedly

	if (token != null)
	{
	  // Resetting token to null means a run of whitespace adds no extra empty tokens.
	  tokens.add(token);
	}

	token = null;
      }
      else
      {
	if (token == null)
	{
	  token = EmptyString;
	}	

	token = token + Character.toString(c);
      }
    }

    //

    boolean no_error = true;

    if (escaped)
    {
      // Partial tokens are thrown away, so either error always ends in a null return.
      tokens.clear();
      no_error = false;

      Logger.LogError(com.lorsalix.util.ExecParse.class,
		      "Escape character as last character: "
		      + original);

    }
    else if (quote != '\0')
    {	
      tokens.clear();
      no_error = false;

      Logger.LogError(com.lorsalix.util.ExecParse.class,
		      "Quote character "
		      + Character.toString(quote)
		      + " unmatched: "
		      + original);
    }
    else if (token != null)
    {
      // Keeps the last token when the input does not end in whitespace.
      tokens.add(token);
    }

    String[] ret_val = null;
    int num_tokens = tokens.size();

    if (num_tokens > 0)
    {
      ret_val = new String[num_tokens];

      for (int i = 0; i < num_tokens; i++)
      {
	ret_val[i] = tokens.get(i).toString();
      }
    }
    else if (no_error)
    {
      // No error, but nothing in the return array
      
      Logger.LogError(com.lorsalix.util.ExecParse.class,
		      "Command empty or only consists of unescaped whitespace: "
		      + original);
    }

    return ret_val;
  }

////////////////////////////////////////////////////////////////////////
//
// Test code to walk through the ParseCommand method 
//
////////////////////////////////////////////////////////////////////////

 /**
  * ParseCommand, report results, but don't throw curve balls:
  * - this method checks for a null return value
  */

  public static void test_parse(String command)
  {
    System.err.println("ParseCommand on \"" + command + "\"");

    String[] parsed
      = ExecParse.ParseCommand(command);
 
    if (parsed != null)
    {
      for(int ii = 0; ii < parsed.length; ii++)
      {
	System.err.println("  argument["
			   + ii
			   + "]: \""
			   + parsed[ii]
			   + "\"");
      }
    }
  }

  public static void test_parse_stdin()
  {
    String command;

    try
    {
      LineNumberReader reader
	= new LineNumberReader(new InputStreamReader(System.in));

      System.err.println("Arguments to test parse from stdin:");

      command
	= reader.readLine();

      while (command != null)
      {
	test_parse(command);
	command = reader.readLine();
      }

      reader.close();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }
	
  /**
   * With no arguments, commands are read from stdin. "stdin" and "standard" are keywords; any
   * other argument is parsed as a command string.
   */
  public static void main(String[] args)
  {
    if ( args.length < 1)
    {
      test_parse_stdin();
      return;
    }

    for ( int i = 0; i < args.length; i++)
    {
      if (args[i].equals("stdin"))
      {
	test_parse_stdin();
      }
      else if (args[i].equals("standard"))
      {
	for (int ii = 0; ii < stdtest_set.length; ii++)
	{
	  test_parse(stdtest_set[ii]);
	}
      }
      else
      {
	test_parse(args[i]);
      }
    }
  }
}
