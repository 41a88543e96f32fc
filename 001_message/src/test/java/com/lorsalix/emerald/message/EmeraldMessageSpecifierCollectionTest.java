/*
 * Drives the spec-file parser and its command-line main over one sample spec: typedefs with a
 * range, a size and a regex, and message 4242 using them. Spec files are written to a per-test
 * temporary folder. run() captures what main prints, so a dump of the original file can be
 * compared with a dump of a stored copy.
 */
package com.lorsalix.emerald.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EmeraldMessageSpecifierCollectionTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Typedefs percent (Long in 0:100), names (1 to 3 strings) and word (char array with a regex),
   * then message 4242 with defaults for load and when.
   */
  static final String SPEC =
      "ScalarType percent Long range 0:100;\n"
      + "ArrayType names MsgStringArray size 1:3;\n"
      + "ArrayType word CharArray regex \"\\\\w+\";\n"
      + "MessageSpecification 4242\n  format=Typed\n  version=0.2\n{\n"
      + "  percent load = 50\n  names hosts\n  word tag\n"
      + "  TimeStamp when = \"2024-01-02 03:04:05.678 +0000\"\n}\n";

  private File write(String name, String text) throws Exception {
    File f = tmp.newFile(name);
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
    return f;
  }

  /** Runs the program's main and returns what it printed, less the generation date line. */
  private static String run(String... args) {
    PrintStream saved = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Autoflush, so every print reaches the buffer before it is read.
    System.setOut(new PrintStream(bytes, true));
    try {
      EmeraldMessageSpecifierCollection.main(args);
    } finally {
      System.setOut(saved);
    }
    // The generation line is removed so that two runs can compare equal.
    return bytes.toString().replaceAll("## Generated.*\n", "");
  }

  @Test
  public void loadDumpStoreAndLoadTheCopyPrintTheSame() throws Exception {
    File spec = write("t.spec", SPEC);
    File copy = new File(tmp.getRoot(), "copy.spec");
    // One run loads, dumps and stores the copy.
    String first = run("load=" + spec, "dump", "store=" + copy);
    // The range 0:100 is dumped in the form "max 100 min 0".
    assertTrue(first, first.contains("ScalarType percent Long max 100 min 0;"));
    assertTrue(first, first.contains("ArrayType names MsgStringArray size 1:3;"));
    assertTrue(first, first.contains("ArrayType word CharArray regex \"\\\\w+\";"));
    assertTrue(first, first.contains("MessageSpecification 4242"));
    assertTrue(first, first.contains("TimeStamp\twhen\t= \"2024-01-02 03:04:05.678 +0000\""));
    // The copy's dump must match the first dump exactly.
    assertEquals(first, run("load=" + copy, "dump"));
  }

  @Test
  public void typedefsCheckFields() throws Exception {
    EmeraldMessageSpecifierCollection c = new EmeraldMessageSpecifierCollection();
    // Expects 1 for the single MessageSpecification in SPEC.
    assertEquals(1, c.parse_file(write("t.spec", SPEC).getPath()));
    EmeraldSpecTypedef word = c.typedefs.get_typedef("word");
    assertEquals(EmeraldMessageFieldTypes.eTypeCharArray, word.get_type());
    assertTrue(word.regex_match("abc"));
    // "a c" contains word characters, so this needs the pattern to match the whole text.
    assertTrue(!word.regex_match("a c"));
    assertEquals(EmeraldMessageFieldTypes.eTypeMsgStringArray, c.typedefs.get_typedef("names").get_type());
  }

  @Test
  public void removingThroughTheIteratorLowersTheSize() throws Exception {
    EmeraldMessageSpecifierCollection c = new EmeraldMessageSpecifierCollection();
    c.parse_file(write("t.spec", SPEC).getPath());
    Iterator it = c.iterator();
    it.next();
    it.remove();
    assertEquals(0, c.size());
  }

  @Test
  public void anErrorNamesTheLineAndToken() throws Exception {
    File bad = write("bad.spec", "MessageSpecification 4243\n{\n  Long a\n  Bogus thing\n}\n");
    try {
      new EmeraldMessageSpecifierCollection().parse_file(bad.getPath());
      fail("parsed a bad spec");
    } catch (EmeraldTokenizerException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Bogus at line 4"));
    }
  }

  @Test
  public void aTypedefOfAnUnknownTypeIsAnError() throws Exception {
    File bad = write("bad.spec", "ScalarType percent Lnog;\n");
    try {
      new EmeraldMessageSpecifierCollection().parse_file(bad.getPath());
      fail("parsed a typedef of an unknown type");
    } catch (EmeraldTokenizerException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Lnog"));
    }
  }

  @Test
  public void aStoredSpecKeepsTheNamedTypesAndTheirChecks() throws Exception {
    File copy = new File(tmp.getRoot(), "copy.spec");
    run("load=" + write("t.spec", SPEC), "store=" + copy);
    EmeraldMessageSpecifierCollection c = new EmeraldMessageSpecifierCollection();
    assertEquals(1, c.parse_file(copy.getPath()));
    // The fields are set on the copy that deepCopy returns.
    EmeraldMessage m = c.find(4242).get_template().deepCopy();
    // 150 lies outside percent's 0:100, while one host lies within names' size 1:3, so only "load"
    // can fail the check.
    m.setField("load", 150);
    m.setField("hosts", new String[] {"alpha"});
    try {
      c.checkSpecification(m);
      fail("a stored spec let load=150 through");
    } catch (EmeraldException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Type definition not satisfied: \"load\""));
    }
  }
}
