package com.lorsalix.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.Reader;

/**
 * This class offers some methods for interacting with the user.
 * The class provides, among other things, a means of prompting
 * the user easily and correctly, reporting a null value if the
 * user requested the query on a line-separator only.
 *
 * <H3>
 * When would I use this?
 * </H3>
 * <P>
 * Any time you intend to interact with the user.
 *
 * <H3>
 * Does the class have any side-effects?
 * </H3>
 * <P>
 * Yes. This class reads from switches in the JVM environment.
 */

public class UserQuery extends Logger

{
  static final public String version_string =
    "$Id: UserQuery.java,v 1.5 2007/04/27 16:15:56 rroe Exp $";

  protected LineNumberReader in_stream = null;
  protected PrintStream      out_stream;

  /**
   * Resolved once when the class loads. Falls back to Utilities.LineSeparator when the property is
   * absent.
   */
  public final static String LineSeparator = GetLineSeparator();

  private static String GetLineSeparator

    ()

  { String retVal;

    retVal = System.getProperty("line.separator");

    if (retVal == null)
     retVal = Utilities.LineSeparator;

    return(retVal);
  }

  /**
   * Reads from System.in and writes prompts to System.out.
   */
  public UserQuery

    ()

  { this(System.in, System.out);}

  public UserQuery

    ( InputStream in_str,
      PrintStream out_str)

  {
    this.out_stream = out_str;
    // With a null input stream, in_stream stays null. Every prompt then fails inside its try
    // block, is logged, and returns on_empty.
    if (in_str != null)
     { Reader r = new InputStreamReader(in_str);
       this.in_stream = new LineNumberReader(r);
     }
  }

  /**
   * Query the user, returning a null value if the user types a carriage
   * return only.
   *
   * @param text is the text to be displayed on the input line.
   * @return a non-empty String taken from the user or null if an eof was
   * detected.
   */

  public String prompt

    ( String text)

  { return(prompt(text, null, null, null));}

  /**
   * Query the user, returning a null value if the user types a carriage
   * return only.
   *
   * @param text is the text to be displayed on the input line.
   * @param description is the text to be displayed before the prompt line.
   * @return a non-empty String taken from the user or null if the
   * user provided a line separator only.
   */

  public String prompt

    ( String text,
      String description)

  { return(prompt(text, description, null, null));}

  /**
   * Query the user, returning on_empty if the user types a carriage
   * return only.
   *
   * @param text is the text to be displayed on the input line.
   * @param description is the text to be displayed before the prompt line.
   * @param on_empty is the value to be returned in the case that the user
   * responds with a line separator only.
   * @return a String taken from the user or on_empty if the
   * user provided a line separator only.
   */

  public String prompt

    ( String text,
      String description,
      String on_empty)

  { return(prompt(text, description, on_empty, null));}

  /**
   * Query the user, returning on_empty if the user types a carriage
   * return only.
   *
   * @param text is the text to be displayed on the input line.
   * @param description is the text to be displayed before the prompt line.
   * @param on_empty is the value to be returned in the case that the user
   * responds with a line separator only.
   * @param choices is a list of strings to be presented to the user preceding
   * the prompt.
   * @return a String provide by the user, on_empty if the user provided an
   * empty response (a line terminator) or a java.lang.Throwable
   * was generated, and null if an end of file was detected.
   */

  public String prompt

    ( String   text,
      String   description,
      String   on_empty,
      String[] choices)

  { String result;

    // A null output stream suppresses the description, choices and prompt, but input is still
    // read.
    if (out_stream != null)
     { if (description != null)
        { out_stream.println();
          out_stream.println(description);
        }

       if (choices != null)
        { out_stream.println();
          for (int i = 0; i < choices.length; i++)
           out_stream.println("  " + choices[i]);
        }

       out_stream.println();
       out_stream.print(text);
       // print adds no newline, so flush makes the prompt text appear before readLine blocks.
       out_stream.flush();
     }

     try

      { result = in_stream.readLine();
        // readLine gives null at end of stream. That null is returned as is, not replaced by
        // on_empty.
        if (result != null)
         { result = result.trim();
           // The line has been trimmed, so a whitespace-only answer such as "   " also yields
           // on_empty.
           if (result.equals(""))
            result = on_empty;
         }
      }

     catch (java.lang.Throwable t)

      { logError("UserQuery failed for " + text);
        logError(t);
        // Any read failure answers on_empty, which can itself be null.
        result = on_empty;
      }

    return(result);
  }
}
