package com.galvedor.js.build;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Minifies CSS with lightningcss, spoken to through Node. The Node is named by
 * -Diizi.css.node or found under NODE_HOME; it is probed for a lightningcss in its global
 * node_modules, and the stylesheets are handed to it by a small script written to a
 * temporary file.
 */
final class LightningCssMinifier
  {
  // The lowest Browser versions the CSS is minified for, by the names lightningcss uses.
  private static final String[][] BROWSER_TARGETS =
    {
      { "chrome",  "90" },
      { "android", "90" },
      { "firefox", "90" },
      { "safari",  "14.1" },
      { "ios_saf", "14.5" }
    };

  // The "exclude" mask handed to lightningcss: bit 19.
  private static final int DEFAULT_EXCLUDE = 1 << 19;

  /**
   * Both fields are read and written only under the class lock, held by the synchronized static
   * methods.
   */
  private static String cachedNodeProperty;
  private static NodeInstall cachedNode;

  // The Node script, written once and written again when its file has gone.
  private static File probeScript;

  // Why Node is not usable.
  static enum NodeStatus
    {
    SWITCHED_OFF, NODE_HOME_UNSET, NOT_A_NODE, NO_GLOBAL_LIGHTNINGCSS, NODE_FAILED_TO_START, NODE_FAILED
    }

  /**
   * A Node with a global lightningcss, or the reason why none is usable.
   */
  static final class NodeInstall
    {
    final String nodePath;        // path of the Node executable
    final String nodeVersion;     // the version Node reports
    final String lightningDir;    // the lightningcss directory in its global node_modules
    final String lightningVersion; // the version of that lightningcss
    final NodeStatus status;      // why Node is not usable, null when it is
    final String error;           // the reason as text, null when Node is usable

    private NodeInstall(String nodePath, String nodeVersion, String lightningDir,
                        String lightningVersion, NodeStatus status, String error)
      {
      this.nodePath = nodePath;
      this.nodeVersion = nodeVersion;
      this.lightningDir = lightningDir;
      this.lightningVersion = lightningVersion;
      this.status = status;
      this.error = error;
      }

    /**
      * Whether this Node can minify CSS.
      *
      * @return true when no error is set
      */
    boolean isUsable()
      {
      // Every failed answer must carry a non-null error; one without it would count as usable with
      // no Node path.
      return (error==null);
      }

    /**
     * Whether the lightningcss found is version 1.33.0.
     */
    boolean hasPinnedVersion()
      {
      // This is an exact string compare, so "1.33.1" or "v1.33.0" does not match.
      return "1.33.0".equals(lightningVersion);
      }
    }

  /**
    * Packs a Browser version such as "14.5" into one number, one byte to a component
    * (major, minor, patch): 14.3.1 becomes 0x000E0301.
    *
    * @param version a Browser version of up to three components, each "0".."255"
    *
    * @return the packed version
    * @throws IllegalArgumentException if the version has more than three components or a
    *                                  component that is not a number from 0 to 255
    */
  static int parseVersion(String version)
    {
    // The -1 limit keeps empty components, so "14." or "14..5" fails the digit check below instead
    // of being read as "14".
    String[] parts=version.split("\\.",-1);
    if ( parts.length>3 )
      throw new IllegalArgumentException("not a Browser version: "+version);

    // Each component fills one byte; missing components count as 0.
    int result=0;
    for ( int i=0; i<3; i++ )
      {
      int part=0;
      if ( i<parts.length )
        {
        // At most three digits, so parseInt cannot overflow and no sign is accepted; an empty
        // component is rejected.
        if ( !(parts[i].matches("[0-9]{1,3}")) )
          throw new IllegalArgumentException("not a Browser version: "+version);
        part=Integer.parseInt(parts[i]);
        if ( part>255 )
          throw new IllegalArgumentException("not a Browser version: "+version);
        }
      // Each component is shifted up one byte, so after three rounds the major sits in bits 16 to
      // 23: "90" becomes 90<<16 = 5898240, and "14.1" becomes 14<<16 | 1<<8 = 917760.
      result=(result<<8)|part;
      }

    return result;
    }

  /**
    * Formats the Browser targets as the Node script takes them: "name:number" pairs
    * joined by '+'.
    *
    * @return the targets
    */
  static String formatTargets()
    {
    StringBuilder builder=new StringBuilder();
    for ( String[] target:BROWSER_TARGETS )
      {
      if ( builder.length()>0 )
        builder.append('+');
      // The script refuses a target number of 0 or less, so a target version of "0" or "0.0.0"
      // ends the run with USAGE and exit code 9.
      builder.append(target[0]).append(':').append(parseVersion(target[1]));
      }

    return builder.toString();
    }

  /**
    * The "exclude" mask handed to lightningcss (bit 19).
    *
    * @return the mask
    */
  static int defaultExcludeMask()
    {
    // 1 << 19 is 524288, which the script receives in decimal and checks as a non-negative
    // integer.
    return DEFAULT_EXCLUDE;
    }

  /**
    * The Node to use, determined again whenever the property iizi.css.node changes.
    *
    * @return the Node, or the reason why none is usable
    */
  static synchronized NodeInstall currentNode()
    {
    String property=System.getProperty("iizi.css.node");
    // Only the property is compared, so a change of NODE_HOME is not seen while the property stays
    // the same. A failed answer stored by failNode is also returned until the property changes.
    if ( ( cachedNode==null ) || !(Objects.equals(property,cachedNodeProperty) ) )
      {
      cachedNode=resolveNode(property,System.getenv("NODE_HOME"));
      cachedNodeProperty=property;
      }

    return cachedNode;
    }

  /**
    * Marks the Node as failed, with the given reason.
    *
    * @param error why Node failed
    *
    * @return the failed answer
    */
  static synchronized NodeInstall failNode(String error)
    {
    // This answer has status NODE_FAILED, which only this method gives.
    cachedNode=new NodeInstall(null,null,null,null,NodeStatus.NODE_FAILED,error);
    return cachedNode;
    }

  /**
    * Finds and probes a Node: the one named by the property, else the one under NODE_HOME.
    * An empty property or "off" switches Node off.
    *
    * @param nodeProperty the value of the property iizi.css.node, or null
    * @param nodeHome     the value of NODE_HOME, or null
    *
    * @return the Node with its lightningcss, or the reason why none is usable
    */
  static NodeInstall resolveNode(String nodeProperty, String nodeHome)
    {
    String nodePath;
    String origin;

    // This is checked before the null test, so an empty property switches Node off and does not
    // fall back to NODE_HOME.
    if ( ( nodeProperty!=null ) && ( nodeProperty.isEmpty()||nodeProperty.equalsIgnoreCase("off") ) )
      return(failedStatus(NodeStatus.SWITCHED_OFF,"the Node path is switched off by -Diizi.css.node="+nodeProperty+" (tests only)"));

    if ( nodeProperty!=null )
      {
      nodePath=nodeProperty;
      origin="the Node named by -Diizi.css.node ("+nodeProperty+")";
      }
    else
      {
      // A NODE_HOME of only blanks counts as unset.
      if ( ( nodeHome==null ) || (nodeHome.trim().isEmpty() ))
        return(failedStatus(NodeStatus.NODE_HOME_UNSET,"NODE_HOME is not set"));

      boolean windows=(File.separatorChar=='\\');
      // On Windows node.exe sits directly in NODE_HOME; elsewhere the executable is bin/node.
      File node=new File(nodeHome.trim(),(windows ? "node.exe":"bin"+File.separatorChar+"node"));
      origin="NODE_HOME ("+nodeHome.trim()+")";
      if ( !(node.isFile()) )
        return(failedStatus(NodeStatus.NOT_A_NODE,origin+" is not a Node: "+node.getPath()+" is not there"));
      nodePath=node.getPath();
      }

    try
      {
      // The probe gets 30 seconds; minifying gets 300.
      ProcessResult probe=runNode(List.of(nodePath,probeScriptFile().getPath(),"probe"),30);
      String[] ok=probe.findTaggedLine("OK");
      // An OK line has 5 fields: tag, OK, Node version, lightningcss version, directory. Fields 3
      // and 4 go to the constructor in swapped order, because it takes the directory first.
      if ( ( probe.exitCode==0 ) && ( ok!=null ) && (ok.length==5) && !(ok[3].isEmpty())
           && !(ok[4].isEmpty()) )
        return new NodeInstall(nodePath,ok[2],ok[4],ok[3],null,null);

      String[] none=probe.findTaggedLine("NONE");
      // A NONE line has 4 fields, with exit code 3: tag, NONE, the global node_modules, and what
      // was found there.
      if ( ( probe.exitCode==3 ) && ( none!=null ) && (none.length==4) )
        {
        // The script names the global node_modules it looked in and what it found there.
        return(failedStatus(NodeStatus.NO_GLOBAL_LIGHTNINGCSS,"lightningcss is not installed globally for "+origin+": "
                            +"its global node_modules is "+none[2]+", and "+none[3]));
        }

      // Any other answer lands here, including the script's USAGE with exit code 9 and an
      // executable that is not Node at all.
      return(failedStatus(NodeStatus.NOT_A_NODE,origin+" is not a Node: "+nodePath+" did not answer as Node does "
                          +"(exit code "+probe.exitCode+")"));
      }
    catch (MinifyException|IOException exception)
      {
      // An interrupted wait arrives here as an InterruptedIOException; the thread's interrupt flag
      // stays set.
      return(failedStatus(NodeStatus.NODE_FAILED_TO_START,"Node failed to start: "+nodePath+" "+oneLine(exception.getMessage())));
      }
    }

  /**
    * An answer that holds no Node, only the reason why.
    */
  private static NodeInstall failedStatus(NodeStatus status, String error)
    {
    return new NodeInstall(null,null,null,null,status,error);
    }

  /**
    * Minifies a piece of CSS given as text.
    *
    * @param node a usable Node
    * @param css  the CSS to minify
    * @param name the name to report it by, or null
    *
    * @return the minified CSS, without its final newline
    *
    * @throws IOException      when files cannot be read or written, and when lightningcss rejects the CSS
    * @throws MinifyException when Node does not answer as expected
    */
  static String minifyText(NodeInstall node, String css, String name)
  throws IOException,MinifyException
    {
    File input=File.createTempFile("iiziLightningCSS-",".css");
    File output=File.createTempFile("iiziLightningCSS-",".min.css");
    try
      {
      Files.write(input.toPath(),css.getBytes(StandardCharsets.UTF_8));
      // Only one file is passed, so the expected count is 1.
      minifyFilesWith(node,List.of(input),List.of(name!=null ? name:"the stylesheet"),output);

      String minified=new String(Files.readAllBytes(output.toPath()),StandardCharsets.UTF_8);

      // The script ends each minified file with a newline.
      return minified.endsWith("\n") ? minified.substring(0,minified.length()-1):minified;
      }
    finally
      {
      input.delete();
      output.delete();
      }
    }

  /**
    * Minifies CSS files in one run of Node and writes them, one after the other, to one
    * target.
    *
    * @param node   a usable Node
    * @param files  the CSS files
    * @param target where the minified CSS is written
    *
    * @throws IOException      when files cannot be read or written, and when lightningcss rejects a file
    * @throws MinifyException when Node does not answer as expected
    */
  static void minifyFiles(NodeInstall node, List<File> files, File target)
  throws IOException,MinifyException
    {
    List<String> names=new ArrayList<>();
    for ( File file:files )
      names.add(file.getPath());

    minifyFilesWith(node,files,names,target);
    }

  /**
    * Runs Node on a list of files, each with the name it is reported by.
    */
  private static void minifyFilesWith(NodeInstall node, List<File> sources, List<String> names, File target)
  throws IOException,MinifyException
    {
    File listFile=File.createTempFile("iiziLightningCSS-",".list");
    File outputFile=File.createTempFile("iiziLightningCSS-",".out");
    try
      {
      StringBuilder list=new StringBuilder();
      for ( int i=0; i<sources.size(); i++ )
        list.append(sources.get(i).getPath()).append('\t').append(oneLine(names.get(i))).append('\n');
      Files.write(listFile.toPath(),list.toString().getBytes(StandardCharsets.UTF_8));

      // Deleted first, so that a missing output shows that Node wrote none.
      outputFile.delete();
      synchronized (LightningCssMinifier.class)
        {
        // This is counted before Node runs, so runs that fail are included too; probes are not
        // counted.
        invocationCount++;
        }

      // The script takes "minify" only with exactly 8 entries in its argv: node, script, "minify"
      // and these five arguments.
      ProcessResult run=runNode(List.of(node.nodePath,probeScriptFile().getPath(),"minify",
                                        node.lightningDir,outputFile.getPath(),listFile.getPath(),formatTargets(),
                                        String.valueOf(defaultExcludeMask())),300);
      // This is checked before anything is copied, so the target stays untouched when lightningcss
      // refuses the CSS or Node fails.
      checkMinifyReport(node.lightningVersion,run.exitCode,run.output,outputFile,sources.size());

      Files.write(target.toPath(),Files.readAllBytes(outputFile.toPath()));
      }
    finally
      {
      listFile.delete();
      outputFile.delete();
      }
    }

  /**
    * How often Node has been started to minify.
    */
  static int invocationCount;

  /**
    * Checks what Node reported after minifying.
    *
    * @param lightningVersion the version of lightningcss, for the message
    * @param exitCode         the exit code of Node
    * @param output           the output of Node
    * @param target           the file Node was to write
    * @param expected         the number of files handed to Node
    *
    * @throws IOException      when lightningcss refused the CSS
    * @throws MinifyException when Node does not report the CSS minified as expected
    */
  static void checkMinifyReport(String lightningVersion, int exitCode, String output, File target, int expected)
  throws IOException,MinifyException
    {
    String[] refused=findReportLine(output,"REFUSED");
    // A REFUSED line has 6 fields: tag, REFUSED, name, line, column, message. Line and column are
    // empty when lightningcss gives no location.
    if ( ( exitCode==2 ) && ( refused!=null ) && (refused.length==6) )
      throw new IOException("lightningcss " +lightningVersion+ " refuses the CSS of " +refused[2]+
        (refused[3].isEmpty() ? "" : ", line " +refused[3]+(refused[4].isEmpty() ? "": ", column " +refused[4]))+
        ": " +refused[5]);

    String[] done=findReportLine(output,"DONE");
    // A DONE line has 4 fields: tag, DONE, the number of files, and the number of bytes written.
    if ( ( exitCode!=0 ) || ( done==null ) || (done.length!=4) )
      throw new MinifyException("Node ended with exit code "+exitCode+" and did not report the CSS minified: "
                                +oneLine(lastChars(output)));
    // The script counts the non-empty lines of the list, one for each source, and the count is
    // compared as text.
    if ( !(done[2].equals(String.valueOf(expected)) ) )
      throw new MinifyException("Node reported "+done[2]+" file(s) minified where "+expected+" were handed to it");
    // The byte count includes the newline the script appends after each file, so it must equal the
    // file length exactly.
    if ( !(target.isFile() ) || !(done[3].equals(String.valueOf(target.length()))) )
      throw new MinifyException("Node reported "+done[3]+" bytes of minified CSS, and its output file "
                                +(target.isFile() ? "holds "+target.length() : "is missing"));
    }

  /**
    * Returns the last line of the output tagged "IIZI-CSS" and the given tag, split at its
    * tabs, or null.
    */
  private static String[] findReportLine(String output, String tag)
    {
    String[] found=null;
    // Merged standard error may hold other lines; when a tag repeats, the last line with it wins.
    for ( String line:output.split("\n") )
      {
      // Removes a carriage return left by Windows line endings, so that the last field compares
      // cleanly.
      if ( line.endsWith("\r") )
        line=line.substring(0,line.length()-1);

      String[] fields=line.split("\t",-1);
      if ( ( fields.length>=2 ) && ( fields[0].equals("IIZI-CSS") ) && (fields[1].equals(tag) ) )
        found=fields;
      }

    return found;
    }

  /**
    * The exit code and output of one run of Node.
    */
  private static final class ProcessResult
    {
    final int exitCode;
    final String output;

    ProcessResult(int exitCode, String output)
      {
      this.exitCode=exitCode;
      this.output=output;
      }

    String[] findTaggedLine(String tag)
      {
      return findReportLine(output,tag);
      }
    }

  /**
    * Runs Node with the given command and waits for it to end.
    *
    * @param command  the command and its arguments
    * @param timeoutS the time to wait, in seconds
    *
    * @return the exit code and the output, standard error included
    *
    * @throws MinifyException when Node cannot be started or does not end in time
    * @throws IOException      when the output cannot be read, or the wait is interrupted
    */
  private static ProcessResult runNode(List<String> command, int timeoutS)
  throws IOException,MinifyException
    {
    File outFile=File.createTempFile("iiziLightningCSS-",".log");
    try
      {
      Process process;
      try
        {
        // Output goes to a file instead of a pipe, so Node never stalls on a full pipe buffer that
        // nobody reads.
        process=new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(outFile).start();
        }
      catch (IOException exception)
        {
        // The message is lowercase because callers append it after the Node path.
        throw new MinifyException("cannot be started ("+oneLine(exception.getMessage())+")");
        }
      try
        {
        // Node gets no input.
        process.getOutputStream().close();

        if ( !(process.waitFor(timeoutS,TimeUnit.SECONDS) ) )
          {
          process.destroyForcibly();
          // Waits for the killed process to end, so that the log file is no longer written when it
          // is deleted.
          process.waitFor();
          throw new MinifyException("did not end within "+timeoutS+" seconds");
          }
        }
      catch (InterruptedException exception)
        {
        process.destroyForcibly();
        // Restores the interrupt flag, which catching InterruptedException clears.
        Thread.currentThread().interrupt();
        throw new InterruptedIOException("interrupted while Node minified CSS");
        }

      return(new ProcessResult(process.exitValue(),
                               new String(Files.readAllBytes(outFile.toPath()),StandardCharsets.UTF_8)));
      }
    finally
      {
      outFile.delete();
      }
    }

  /**
    * The file of the Node script, written to a temporary file when it is not there.
    */
  private static synchronized File probeScriptFile()
  throws IOException
    {
    // The script file is written again when it has been deleted while the JVM runs, for example by
    // a temp cleaner.
    if ( ( probeScript==null ) || !(probeScript.isFile() ) )
      {
      File file=File.createTempFile("iiziLightningCSS-",".cjs");
      // The file is removed when the JVM exits, not after each run, since every probe and minify
      // run reuses it.
      file.deleteOnExit();
      Files.write(file.toPath(),PROBE_SCRIPT.getBytes(StandardCharsets.UTF_8));
      probeScript=file;
      }

    return probeScript;
    }

  /** The Node script: "probe" looks for lightningcss, "minify" minifies a list of files.
      It reports in lines tagged "IIZI-CSS", fields separated by tabs. */
  private static final String PROBE_SCRIPT=
    """
    'use strict';
    const fs=require('fs'),path=require('path');
    const TAB=String.fromCharCode(9),NL=String.fromCharCode(10),CR=String.fromCharCode(13);
    const say=(...p) => process.stdout.write('IIZI-CSS'+TAB+p.join(TAB)+NL);
    const flat=(s) => String(s).split(CR).join(' ').split(NL).join(' ').split(TAB).join(' ');

    function probe()
      {
      // The global node_modules of this Node: what "npm root -g" of it answers.
      const exe=path.dirname(process.execPath);
      const root=(process.platform==='win32')? path.join(exe,'node_modules'): path.resolve(exe,'..','lib','node_modules');
      const pkgDir=path.join(root,'lightningcss');
      let pkg;
      try
        {
        pkg=JSON.parse(fs.readFileSync(path.join(pkgDir,'package.json'),'utf8'));
        }
      catch(e)
        {
        say('NONE',root,'it holds no package lightningcss');
        process.exit(3);
        }
      if ( pkg.name!=='lightningcss' || !pkg.version )
        {
        say('NONE',root,'its directory lightningcss is not the package lightningcss');
        process.exit(3);
        }
      try
        {
        const lib=require(pkgDir);
        const out=lib.transform({ filename:'probe.css',code:Buffer.from('a { color: #ff0000 }'),minify:true }).code.toString();
        if ( out!=='a{color:red}' )
          {
          say('NONE',root,'its lightningcss '+flat(pkg.version)+' minifies wrongly ('+flat(out)+')');
          process.exit(3);
          }
        }
      catch(e)
        {
        say('NONE',root,'its lightningcss '+flat(pkg.version)+' is not loadable ('+flat(e && e.message || e)+')');
        process.exit(3);
        }
      say('OK',process.version,flat(pkg.version),pkgDir);
      }

    function minify(pkgDir,output,list,floor,excluded)
      {
      const lib=require(pkgDir);

      // The features that are not lowered for the targets: their number, as lightningcss takes its "exclude".
      const exclude=Number(excluded);
      if ( excluded==='' || !Number.isInteger(exclude) || exclude<0 )
        {
        say('USAGE','exclude',flat(excluded));
        process.exit(9);
        }

      // The Browser targets: "chrome:5898240+safari:917760+..." - a name of lightningcss and its number.
      const targets={};
      for ( const t of floor.split('+') )
        {
        const p=t.split(':');
        const n=Number(p[1]);
        if ( p.length!==2 || p[0]==='' || !Number.isInteger(n) || n<=0 )
          {
          say('USAGE','targets',flat(floor));
          process.exit(9);
          }
        targets[p[0]]=n;
        }

      const lines=fs.readFileSync(list,'utf8').split(NL).filter(l => l!=='');
      const parts=[];
      for ( const line of lines )
        {
        const p=line.split(TAB);
        let code=fs.readFileSync(p[0]);
        if ( code.length>=3 && code[0]===0xEF && code[1]===0xBB && code[2]===0xBF )
          code=code.subarray(3);
        try
          {
          parts.push(Buffer.from(lib.transform({ filename:p[1],code:code,minify:true,errorRecovery:false,targets:targets,exclude:exclude }).code));
          }
        catch(e)
          {
          const loc=(e && e.loc) || {};
          say('REFUSED',flat(p[1]),loc.line===undefined? '': loc.line,loc.column===undefined? '': loc.column,flat(e && e.message || e));
          process.exit(2);
          }
        parts.push(Buffer.from(NL));
        }
      const all=Buffer.concat(parts);
      fs.writeFileSync(output,all);
      say('DONE',lines.length,all.length);
      }

    const a=process.argv;
    if      ( a[2]==='probe'  && a.length===3 ) probe();
    else if ( a[2]==='minify' && a.length===8 ) minify(a[3],a[4],a[5],a[6],a[7]);
    else
      {
      say('USAGE');
      process.exit(9);
      }
    """;

  /**
    * Puts a text on one line: carriage returns, newlines and tabs become spaces, and the
    * text is trimmed. Null becomes "".
    */
  static String oneLine(String text)
    {
    // Tabs and newlines are replaced because they separate fields and lines in the list file and
    // in the report.
    return ( text==null ) ? "" : text.replace('\r',' ').replace('\n',' ').replace('\t',' ').trim();
    }

  private static String lastChars(String text)
    {
    // Keeps only the last 400 characters, where Node's final error usually stands.
    return text.length()>400 ? text.substring(text.length()-400) : text;
    }

  private LightningCssMinifier()
    {
    }

  /** Node did not answer as expected. */
  static final class MinifyException extends Exception
    {
    private static final long serialVersionUID=1L;

    MinifyException(String message)
      {
      super(message);
      }
    }
  }
