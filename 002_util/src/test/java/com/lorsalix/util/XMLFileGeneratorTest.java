/*
 * Compares everything a script prints with one expected string per test. The static run writes the
 * script to a file and puts +xml= ahead of the arguments. It then swaps System.out and System.in
 * for in-memory streams around runMain and asserts a return of 0. Each test chains many tags.
 * Statuses printed after failing tags record the code each error case sets, and several codes
 * recur across tags.
 */
package com.lorsalix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs scripts through XMLFileGenerator as its command line does; one test per tag group. */
public class XMLFileGeneratorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes the script (the body of a script element) to a file, runs it and returns standard output. */
    public static String run(File dir, String body, String stdin, String... args) throws Exception
    {
        // nanoTime gives each run its own file name, so repeated runs in one folder do not
        // overwrite each other's scripts.
        final File xml = new File(dir, "s" + System.nanoTime() + ".xml");
        Files.write(xml.toPath(), ("<script>" + body + "</script>").getBytes("UTF-8"));
        final String[] all = new String[args.length + 1];
        all[0] = "+xml=" + xml;
        System.arraycopy(args, 0, all, 1, args.length);
        // Kept so the finally block restores the real streams even if runMain throws or the assert
        // fails.
        final PrintStream out = System.out;
        final InputStream in = System.in;
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes sure everything printed has reached buf when it is read.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        // Prompts read their answers from here, one line per answer.
        System.setIn(new ByteArrayInputStream(stdin.getBytes("UTF-8")));
        try
        {
            assertEquals(0, new XMLFileGenerator().runMain(all));
        }
        finally
        {
            System.setOut(out);
            System.setIn(in);
        }
        // Platform line separators become \n, so the expected strings hold on every platform.
        return new String(buf.toByteArray(), "UTF-8").replace(System.getProperty("line.separator"), "\n");
    }

    /**
     * Short form: this test's temporary folder and no input.
     */
    String run(String body, String... args) throws Exception
    {
        return run(tmp.getRoot(), body, "", args);
    }

    @Test
    public void runsAScriptEndToEnd() throws Exception
    {
        final String f = new File(tmp.getRoot(), "e2e.txt").getPath();
        // exec's captured output keeps echo's newline, seen inside the brackets. The second write
        // appends to the file the first replaced, and numLines 0 reads both lines, so n is 2.
        // regexsplit with no delimiter splits on whitespace and indexes from 1, so parts{2} is
        // beta. The urlparse path goes to dir as /a/b, the file part to fl, and status stays 0.
        final String out = run("<exec exitcode='rc' out_name='o'>echo alpha beta gamma</exec>"
            + "<out>exec $rc [$o]</out>"
            + "<write file='" + f + "' append='false' string='line one' options='newline'/>"
            + "<write file='" + f + "'>line two</write>"
            + "<read name='r' path='" + f + "' numLines='0' numRead='n'/>"
            + "<out>read $n: $r</out>"
            + "<regexsplit name='o' result='parts' length='np'/>"
            + "<out>split $np: $parts{2}</out>"
            + "<date name='d' format='yyyy'/><out>year $d</out>"
            + "<random integer='die:6' seed='7'/><out>die $die</out>"
            + "<registerExtension name='urlparse' class='com.lorsalix.util.xse.URLParse'/>"
            + "<urlparse url='http://example.org:8080/a/b/c.html?x=1' host='h' port='p' path='dir' file='fl' query='q'/>"
            + "<out>url $h $p $dir $fl $q $status</out>"
            + "<urlparse url='not a url' host='h2'/><out>bad url $status</out>"
            + "<cliargs name='a'/><out>who=$who args=$a</out>",
            "-Dwho=me", "--", "x");
        // The expected year and die values are computed the same way here. A seed of 7 with bound
        // 6 makes the script's draw repeatable.
        final String year = new java.text.SimpleDateFormat("yyyy").format(new java.util.Date());
        // The malformed URL leaves status -4. cliargs gives every argument except the define,
        // including --, one per line.
        assertEquals("exec 0 [alpha beta gamma\n]\n"
            + "read 2: line one\nline two\n"
            + "split 3: beta\n"
            + "year " + year + "\n"
            + "die " + new java.util.Random(7).nextInt(6) + "\n"
            + "url example.org 8080 /a/b c.html x=1 0\n"
            + "bad url -4\n"
            + "who=me args=--\nx\n", out);
    }

    @Test
    public void execAndProcessTags() throws Exception
    {
        // setgenvp sets a variable for every later exec. Inside one exec, envp adds XFG_B and
        // unsetenvp drops XFG_A for that exec only. Each line of exec text is one argument, so sh,
        // -c and the command stay apart. keepNewlines keeps the trailing newline, which gives the
        // blank lines expected. in_name feeds o2 to cat as input. With ref, exec returns at once
        // for kill, wait and process to act on.
        final String out = run("<setgenvp name='XFG_A' value='one'/>"
            + "<getgenvp name='XFG_A' value='va' exists='ea'/><out>genvp $va $ea</out>"
            + "<exec exitcode='rc' out_name='o' keepNewlines='true'><envp name='XFG_B' value='two'/>"
            + "<unsetenvp list='XFG_A'/>sh\n-c\necho A=$XFG_A B=$XFG_B</exec><out>envp $o</out>"
            + "<exec exitcode='rc2' out_name='o2' keepNewlines='true'>sh\n-c\necho A=$XFG_A B=$XFG_B</exec>"
            + "<out>global $o2</out>"
            + "<unsetgenvp list='XFG_A'/><getgenvp name='XFG_A' value='vb' exists='eb'/><out>unset [$vb] $eb</out>"
            + "<exec exitcode='ec' err_name='e' keepNewlines='true'>sh\n-c\necho oops 1>&amp;2; exit 3</exec>"
            + "<out>exit $ec $e</out>"
            + "<exec exitcode='rc3' in_name='o2' out_name='o3'>cat</exec><out>stdin $o3</out>"
            + "<exec ref='p1'>sleep 20</exec><process ref='p1' is_running='r1'/>"
            + "<kill ref='p1'/><process ref='p1' is_running='r2'/><out>kill $r1 $status</out>"
            + "<exec ref='p2' out_name='o4'>echo async</exec><wait ref='p2'/>"
            + "<process ref='p2' exitcode='e2' is_running='r3'/><out>wait $e2 $r3 $o4</out>"
            + "<exec timeout='soon'>true</exec><out>bad timeout $status</out>"
            + "<process/><out>no ref $status</out>");
        // After kill, process on that ref reports -8, the status close gives for an unknown ref. A
        // non-numeric timeout gives -4, and process with no ref gives -2.
        assertEquals("genvp one true\nenvp A= B=two\n\nglobal A=one B=\n\nunset [] false\n"
            + "exit 3 oops\n\nstdin A=one B=\n\nkill true -8\nwait 0 false async\n\n"
            + "bad timeout -4\nno ref -2\n", out);
    }

    @Test
    public void fileAndPathTags() throws Exception
    {
        final String d = tmp.getRoot().getPath();
        // Writes sharing ref w keep one file open, so l2 follows l1. Reads sharing ref rd take the
        // next line each time, and the second read's path is not used. lastLines 1 gives the final
        // line.
        final String out = run("<mkdir path='" + d + "/sub'/>"
            + "<write file='" + d + "/sub/a.txt' ref='w' string='l1' options='newline'/>"
            + "<write ref='w' file='" + d + "/sub/a.txt' string='l2' options='newline'/><close ref='w'/>"
            + "<read name='r1' ref='rd' path='" + d + "/sub/a.txt'/><read name='r2' ref='rd' path='x'/>"
            + "<close ref='rd'/><read name='last' path='" + d + "/sub/a.txt' lastLines='1'/>"
            + "<out>read $r1 $r2 $last</out>"
            + "<fileinfo path='" + d + "/sub/a.txt' size='sz' exists='ex' isDirectory='isd'/>"
            + "<truncate file='" + d + "/sub/a.txt' size='2'/><fileinfo path='" + d + "/sub/a.txt' size='sz2'/>"
            + "<out>info $sz $ex $isd $sz2</out>"
            + "<basename path='/x/y/z.tar.gz' name='bn' directory='bd' ext='be' ext_set='.gz,.tar'/>"
            + "<out>basename $bn $bd $be</out>"
            + "<copyfile path='" + d + "/sub/a.txt' to='" + d + "/c.txt'/>"
            + "<rename path='" + d + "/c.txt' new='" + d + "/m.txt'/>"
            + "<read name='m' path='" + d + "/m.txt'/><out>copied and renamed $m</out>"
            + "<remove path='" + d + "/m.txt'/><fileinfo path='" + d + "/m.txt' exists='mex'/>"
            + "<out>removed $mex</out>"
            + "<remove path='" + d + "/m.txt'/><out>remove missing $status</out>"
            + "<read name='q'/><out>read without path $status</out>"
            + "<close ref='nothing'/><out>close unknown $status</out>");
        // "l1\nl2\n" is 6 bytes, cut to 2 by truncate. Both suffixes in ext_set are stripped,
        // leaving z and .tar.gz.
        assertEquals("read l1 l2 l2\ninfo 6 true false 2\nbasename z /x/y .tar.gz\n"
            + "copied and renamed l1\nremoved false\nremove missing -4\nread without path -2\n"
            + "close unknown -8\n", out);
    }

    @Test
    public void symbolAndStringTags() throws Exception
    {
        final String props = new File(tmp.getRoot(), "syms.properties").getPath();
        // translate lowercases, then removes each o: "hell wrld". Positions count from 1: c is
        // item 3 of a,b,c,d, and in "1 two 1" two runs from 3 to 5. count * replaces every match.
        // regexparse keeps the first match, so rp{2} is v. store then undeclare then load brings u
        // and s back.
        final String out = run(tmp.getRoot(), "<declare s='Hello World' t='a,b,c,d' u='one two one' v='k=v; k2=v2'/>"
            + "<translate name='s' case='lowercase' remove='o'/><out>translate $s</out>"
            + "<indexof name='t' find='c' delimiter=',' result='ix'/>"
            + "<length name='t' delimiter=',' result='len'/>"
            + "<cut name='t' delimiter=',' fields='2-3' result='ct'/><out>fields $ix $len $ct</out>"
            + "<substitute name='u' find='one' replace='1' count='*'/>"
            + "<findstring name='u' find='two' result='fs' start='st' end='en'/><out>strings $u $fs $st $en</out>"
            + "<regexparse name='v' find='(\\w+)=(\\w+)' result='rp' length='rl'/><out>regexparse $rl $rp{2}</out>"
            + "<regexsplit name='v' delimiter=';\\s*' result='rs' length='rsl'/><out>regexsplit $rsl $rs{2}</out>"
            + "<regexsplit name='v' result='rs' length='rsl' delimiter='['/><out>bad regex $status</out>"
            + "<store file='" + props + "' list='u,s' append='false'/><undeclare list='u s'/>"
            + "<load file='" + props + "'/><out>load $u|$s</out>"
            + "<prompt name='pa' default='dflt'>A: </prompt>"
            + "<prompt name='pb' type='integer' constraint='range:1,10'>B: </prompt>"
            + "<prompt name='pa'/><forceprompt if='true'/><prompt name='pa'>A again: </prompt>"
            + "<out>\nprompts $pa $pb</out>",
            "\n42\n5\nnew\n");
        // The input lines answer the prompts in turn. An empty line takes the default dflt. 42
        // fails the range and is asked again, where 5 passes. The bare second prompt of pa asks
        // nothing, since pa is set. After forceprompt, pa is asked again and gets new.
        assertEquals("translate hell wrld\nfields 3 4 b,c\nstrings 1 two 1 two 3 5\n"
            + "regexparse 2 v\nregexsplit 2 k2=v2\nbad regex -4\nload 1 two 1|hell wrld\n"
            + "A: B: ...(42) does not satisfy (1 <= pb) && (pb <= 10)\n...Try again.\nB: A again: \n"
            + "prompts new 5\n", out);
    }

    @Test
    public void utilityTags() throws Exception
    {
        // $#status reads the message set with the status. A non-numeric bound gives -5 and a bad
        // date format -4. haveOld is false since the property was unset. removesysproperty stores
        // the removed value in old. After XFGSwapTag, run acts as exec, and exec itself gives -99,
        // as an unknown tag or jarload does.
        final String out = run("<setstatus status='7' message='seven'/><out>setstatus $status $#status</out>"
            + "<random integer='r:10' seed='3'/><out>random $r</out>"
            + "<random integer='r:ten'/><out>bad random $status</out>"
            + "<date name='d' format='yyyy-MM-dd HH' timezone='UTC'/><date name='x' format='qq'/>"
            + "<out>bad date $status</out>"
            + "<setsysproperty name='xfg.test.p' value='pv' haveOld='ho'/>"
            + "<sysproperty name='sp' property='xfg.test.p'/>"
            + "<removesysproperty name='xfg.test.p' property='old'/><sysproperty name='sp2' property='xfg.test.p'/>"
            + "<out>sysproperty $sp $ho $old [$sp2]</out>"
            + "<registerExtension name='bad' class='no.such.Extension'/><out>bad extension $status</out>"
            + "<XFGSwapTag exec='run'/><run out_name='o'>echo swapped</run><exec>true</exec>"
            + "<out>swap $o $status</out>"
            + "<out expression='2 * 3'/><declare debug='d.*'/><debug tag='dx'>shown</debug>"
            + "<jarload jar='none.jar'/><out>jarload $status</out>"
            + "<nosuchtag/><out>unknown $status</out>");
        // The swap line has " -99" at the start of a new line because o keeps echo's newline. The
        // debug tag adds nothing to standard output.
        assertEquals("setstatus 7 seven\nrandom " + new java.util.Random(3).nextInt(10)
            + "\nbad random -5\nbad date -4\nsysproperty pv false pv []\nbad extension -4\n"
            + "swap swapped\n -99\n6\njarload -99\nunknown -99\n", out);
        // removesysproperty really removed the JVM property, so nothing is left for later tests.
        assertTrue(System.getProperty("xfg.test.p") == null);
    }

    @Test
    public void swappedOutTagStillPrints() throws Exception
    {
        // After the swap, the out behaviour is reached through the new name print.
        assertEquals("hello\n", run("<XFGSwapTag out='print'/><print>hello</print>"));
    }

    @Test
    public void substituteTakesAnUnmatchedOptionalGroupAsEmpty() throws Exception
    {
        // (x)? takes no part in matching "ab", so \1 is replaced by empty text.
        assertEquals("[]\n", run("<declare u='ab'/><substitute name='u' find='a(x)?b' replace='[\\1]'/><out>$u</out>"));
    }

    @Test
    public void regexparseRefOnANewStringParsesThatString() throws Exception
    {
        final String tag = "<regexparse find='(\\w)(\\d)' result='r' length='n' ref='R' string=";
        // Reusing ref R with a different string starts a fresh parse of that string instead of
        // resuming the old matches.
        assertEquals("a\nb\n", run(tag + "'a1'/><out>$r{1}</out>" + tag + "'b2'/><out>$r{1}</out>"));
    }
}
