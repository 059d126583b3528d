package com.galvedor.server;

import com.galvedor.ILog;
import com.galvedor.SessionInfo;
import com.galvedor.Utilities;
import com.galvedor.codepage.CodepageMapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.NumberFormat;

/**
 * this class allows to write several log entries, and allows for one entry to be split onto several
 * lines, or to be written as a hex dump of binary content.
 *
 */
public class BinaryTrace
{
   /**
    * Until setTraceFileName opens a file, traces go to standard output through this writer.
    * screenStream also starts as System.out, which is how the null-name branch tells whether a
    * trace file is active.
    */
   private static PrintWriter      traceWriter             = new PrintWriter(new OutputStreamWriter(System.out));
   private static PrintStream      screenStream            = System.out;

   private static File             traceFile;
   private static String           traceFileName;
   private static String           firstFileName;
   private static String           secondFileName;
   private static long             maximumFileSize;
   /**
    * Only the first trace file ever opened may honour the append flag. Every later file, including
    * each rotation, is overwritten.
    */
   private static boolean          firstTrace              = true;

   /**
    * These are captured when the class loads, before any call to setScreenOutputRedirection. So
    * print, println, errPrint and errPrintln still reach the start-up console after System.out and
    * System.err point at the trace file.
    */
   private static final PrintStream stdoutStream           = System.out; // the start-up screen streams
   private static final PrintStream stderrStream           = System.err;


   /**
    * Formats the indent & common information that accompanies all logging lines.
    *
    * @param sinfo the session info, or null for the current one
    * @param text the text, or null
    * @return the formatted text
    */
   private static String formatTraceLine(SessionInfo sinfo, String text)
   {
      String dt = Utilities.formatCurrentDate();
      String name = "<System>  ";
      if (sinfo == null)
         sinfo = SessionInfo.getSessionInfo();
      String tname = Thread.currentThread().getName();
      int nlen = tname.length();
      // Thread names always take 32 columns. A longer name keeps its first 8 and last 22
      // characters joined by "..", so a 40-character name becomes 8 + 2 + 22 = 32. A shorter name
      // is padded with spaces.
      if (nlen > 32)
         tname = tname.substring(0, 8) + ".." + tname.substring(nlen - 22);
      else
         tname = tname + "                                ".substring(0, 32 - nlen);
      String line = dt + "  " + SessionInfo.getConnectionIDString(sinfo, name, tname);
      // NUL characters become spaces so the trace file stays plain text.
      if (text != null)
         line += "  " + text.replace('\0', ' ');
      return line;
   }

   /**
    * Writes binary content on file, formated in Hex.
    *
    * @param sinfo the session info, or null for the current one
    * @param header the header text
    * @param buffer the byte buffer to dump
    * @param startofs the start offset
    * @param length the number of bytes to dump
    * @param ebcdic if true, convert the chars from ebcdic
    */
   public static void dump(SessionInfo sinfo, String header, byte[] buffer, int startofs, int length, boolean ebcdic)
   {
      // The whole entry is written under the class lock. Entries from concurrent threads cannot
      // interleave, and setTraceFileName cannot swap the writer in the middle of an entry.
      synchronized(BinaryTrace.class)
      {
         traceWriter.println(formatTraceLine(sinfo, header));

         // each line: 16 hex pairs from column 1, then the 16 characters from column 53
         char[] tmp = new char[69];
         // Column 0 is blank. Byte k of a line has its hex pair at columns 1+3k and 2+3k, so byte
         // 15 sits at 46-47. Its character sits at column 53+k, up to column 68.
         for(int leni = 0; leni < 69; leni++)
            tmp[leni] = ' ';

         int i = 0;
         for(i = 0; i < length; i++)
         {
            // Nothing checks the bounds here. If startofs+length runs past the buffer, an
            // ArrayIndexOutOfBoundsException is thrown after the header line has already been
            // written.
            byte bt = buffer[i + startofs];
            // bt is signed, so it is masked after the shift to get the high nibble. For 0xC1
            // (-63), -63 >> 4 is -4, and -4 & 0x0F is 0xC.
            tmp[1 + (i & 0x0F) * 3] = "0123456789ABCDEF".charAt((bt >> 4) & 0x0F);
            tmp[1 + (i & 0x0F) * 3 + 1] = "0123456789ABCDEF".charAt(bt & 0x0F);
            char c = ebcdic ? CodepageMapper.convertEBCDICToChar(bt) : CodepageMapper.convertAnsiToChar(bt);
            // Control characters and anything outside printable ASCII are shown as '.' so the
            // character column stays aligned.
            if (c < ' '  ||  c >= 127)
               c = '.';
            tmp[53 + (i & 0x0F)] = c;
            // A line is printed after every 16th byte. tmp is reused, and each following full line
            // overwrites all 16 slots.
            if ((i & 0x0F) == 0x0F)
               traceWriter.println(tmp);
         }

         // If anything left over in tmp...
         if (i != 0 && (i & 0x0F) != 0)
         {
            // Spaces out remainder.
            for (int j = (i & 0x0F); j < 16; ++j)
            {
               // The unused slots are filled with dots so the bytes left over from the previous
               // full line do not reappear.
               tmp[1 + j * 3] = '.';
               tmp[1 + j * 3 + 1] = '.';
               tmp[53 + j] = '.';
            }
            // Prints the remainder.
            traceWriter.println(tmp);
         }

         traceWriter.println("");
         traceWriter.flush();
         // The size check comes after the flush so the file length includes this entry.
         rotateIfTooLarge();
      }
   }

   public static void dump(SessionInfo sinfo, byte[] buffer, int startofs, int length, boolean ebcdic)
   {
      dump(sinfo, null, buffer, startofs, length, ebcdic);
   }

   public static void dump(SessionInfo sinfo, String header, byte[] buffer, int length, boolean ebcdic)
   {
      dump(sinfo, header, buffer, 0, length, ebcdic);
   }

   public static void dump(SessionInfo sinfo, byte[] buffer, int length, boolean ebcdic)
   {
      dump(sinfo, null, buffer, 0, length, ebcdic);
   }

   public static void dump(SessionInfo sinfo, String header, byte[] buffer, boolean ebcdic)
   {
      dump(sinfo, header, buffer, 0, buffer.length, ebcdic);
   }

   public static void dump(SessionInfo sinfo, byte[] buffer, boolean ebcdic)
   {
      dump(sinfo, null, buffer, 0, buffer.length, ebcdic);
   }

   public static void dump(SessionInfo sinfo, String header, byte[] buffer, int startofs, int length)
   {
      dump(sinfo, header, buffer, startofs, length, false);
   }

   public static void dump(SessionInfo sinfo, byte[] buffer, int startofs, int length)
   {
      dump(sinfo, null, buffer, startofs, length, false);
   }

   public static void dump(SessionInfo sinfo, String header, byte[] buffer, int length)
   {
      dump(sinfo, header, buffer, 0, length, false);
   }

   public static void dump(SessionInfo sinfo, byte[] buffer, int length)
   {
      dump(sinfo, null, buffer, 0, length, false);
   }

   public static void dump(SessionInfo sinfo, String header, byte[] buffer)
   {
      dump(sinfo, header, buffer, 0, buffer.length, false);
   }

   public static void dump(SessionInfo sinfo, byte[] buffer)
   {
      dump(sinfo, null, buffer, 0, buffer.length, false);
   }

   public static void dump(SessionInfo sinfo, String header)
   {
      synchronized(BinaryTrace.class)
      {
         traceWriter.println(formatTraceLine(sinfo, header));
         traceWriter.println();
         traceWriter.flush();
         rotateIfTooLarge();
      }
   }

   public static void dump(SessionInfo sinfo, String[] header)
   {
      synchronized(BinaryTrace.class)
      {
         // header[0] gets the formatted prefix. The following elements are printed as they are,
         // without a timestamp. An empty array throws.
         traceWriter.println(formatTraceLine(sinfo, header[0]));
         for (int i = 1; i < header.length; i++)
            traceWriter.println(header[i].replace('\0', ' '));
         
         traceWriter.println();
         traceWriter.flush();
         rotateIfTooLarge();
      }
   }

   public static void dump(SessionInfo sinfo, String header, String[] text)
   {
      synchronized(BinaryTrace.class)
      {
         traceWriter.println(formatTraceLine(sinfo, header));
         for (int i = 0; i < text.length; i++)
            traceWriter.println(" " + text[i].replace('\0', ' '));
         
         traceWriter.println();
         traceWriter.flush();
         rotateIfTooLarge();
      }
   }

   /**
    * Sets the trace file names (or null to disable the whole mechanism).
    *
    * If set, the file names must be full pathnames, and the file names
    * must be different (one is first, the other is second). They are
    * used by rotateTraceFiles().
    */
   public static void setupTraceFileNames(String first, String second)
   {
      firstFileName = first;
      secondFileName = second;
   }


   /**
    * Sets the trace file name: if not null, creates the trace file (with
    * no append to an existing file) and outputs in it; if null, closes any
    * open trace file and outputs to the screen.
    */
   public static void setTraceFileName(String fname)
                  throws IOException
   {
      setTraceFileName(fname, false);
   }

   /**
    * Sets the trace file name: if not null, creates the trace file; it is
    * appended to an existing file only if append is true and this is the
    * first time a trace file is opened, later trace files always overwrite
    * any existing file. If the file name is null, closes any open trace file
    * and outputs to the screen.
    */
   public static void setTraceFileName(String fname, boolean append)
                  throws IOException
   {
      // An empty name is treated like null, which means going back to the screen.
      if (fname != null  &&  fname.length() == 0)
         fname = null;
      if (fname == null  &&  traceFileName == null)   // no file and none for now
         return;

      // Setting the same name again does nothing. The current file is not truncated and no second
      // TRACE STARTED is written.
      if (fname != null  &&  traceFileName != null  &&  fname.equals(traceFileName))   // already traced in the same file
         return;

      synchronized(BinaryTrace.class)
      {
         // The old streams are kept so they are closed only after the new ones are installed.
         PrintWriter ow = traceWriter;       // save the current streams
         PrintStream  os = screenStream;
         File     of = traceFile;

         if (fname == null)  // no trace file: back to the screen
         {
            traceFileName = null;
            traceFile = null;
            if (screenStream != stdoutStream)
            {
               screenStream = stdoutStream;
               traceWriter = new PrintWriter(new OutputStreamWriter(stdoutStream));
               // The start-up console streams are restored before os is closed, since System.out
               // and System.err may still point at it.
               setScreenOutputRedirection(false);

               // Close the previous streams.
               if (of != null)               // was there a previous trace file?
               {
                  try { ow.close(); } catch (Exception e) { }
                  try { os.close(); } catch (Exception e) { }
               }
            }
         }
         else
         {
            if (!firstTrace)
               append = false;
            firstTrace = false;
            traceFileName = fname;
            traceFile = new File(fname);

            // reuse the previous file screenStream if possible:

            BufferedOutputStream outstr = new BufferedOutputStream(new FileOutputStream(fname, append));
            traceWriter = new PrintWriter(outstr, false);
            // The existing PrintStream2 is retargeted with setNewOutput rather than replaced, so
            // the same object stays in place wherever setScreenOutputRedirection installed it.
            // This is why os is not closed below.
            if (screenStream instanceof PrintStream2)
               ((PrintStream2)screenStream).setNewOutput(outstr);
            else
               screenStream = new PrintStream2(outstr);

            // close the previous streams:

            if (of != null)
            {
               try { ow.close(); } catch (Exception e) { }   // os is not closed
            }
         }
      }
      // dump takes the lock itself, so this is written after the lock is released. With a null
      // name, the line goes to the screen.
      dump(null, "TRACE STARTED");
   }

   /**
    * Gets the trace file name.
    */
   public static String getTraceFileName()
   {
      return traceFileName;
   }

   /**
    * Gets the trace file size (only makes sense if a trace file is used).
    */
   public static long getTraceFileLength()
   {
      return (traceFile == null) ? -1L : traceFile.length();
   }

   /**
    * Rotates the trace files.
    */
   public static boolean rotateTraceFiles()
   {
      if (firstFileName == null  ||  secondFileName == null)
         return false;

      // The two files alternate: from the second file to the first, otherwise to the second.
      // traceFileName must be non-null here.
      String next = traceFileName.equals(secondFileName) ? firstFileName : secondFileName;
      try
      {
         // This opens without append, so the file being rotated to is overwritten.
         setTraceFileName(next);
         ILog.INFO(BinaryTrace.class, "Trace file rotation, new trace file is " + next);
         return true;
      }
      catch (IOException ioe)
      {
         ILog.INFO(BinaryTrace.class, "Trace file " + next + " rotation error", ILog.developmentStack(ioe));
         return false;
      }
   }

   /**
    * Sets the maximum size of a single trace file. If 0, there is no limit.
    * If a trace file is used and this size is reached then the traces are rotated automatically.
    * At least 102400, or 0.
    */
   public static boolean setMaximumFileSize(long nsize)
   {
      // Values from 1 to 102399 and all negative values are rejected, and the previous limit is
      // kept. 0 removes the limit.
      if (nsize != 0  &&  nsize < 1024 * 100)
         return false;
      maximumFileSize = nsize;
      return true;
   }

   /**
    * Gives the maximum allowed size of a single trace file. If 0, there is no limit.
    * If a trace file is used and this size is reached then the traces are rotated automatically.
    */
   public static long getMaximumFileSize()
   {
      return maximumFileSize;
   }

   // called after each dump: rotates if too long
   private static void rotateIfTooLarge()
   {
      // The file length is read from the file system after every entry. Rotation happens only once
      // the limit is exceeded, so a file can end somewhat larger than maximumFileSize.
      if (traceFile == null  ||  maximumFileSize == 0  ||  traceFile.length() <= maximumFileSize)
         return;
      rotateTraceFiles();
   }

   /**
    * Gets the number as a thousand-formatted string.
    */
   public static String getThousandFormattedNumber(int num)
   {
      // The grouping separator follows the default locale: 1234567 gives "1,234,567" in English
      // locales.
      return NumberFormat.getIntegerInstance().format(num);
   }

   /**
    * Gets the number as a thousand-formatted string.
    */
   public static String getThousandFormattedNumber(long num)
   {
      return NumberFormat.getIntegerInstance().format(num);
   }


   /**
    * Switches between the normal screen output and the trace file output.
    */
   public static void setScreenOutputRedirection(boolean redirect)
   {
      PrintStream po;
      PrintStream pe;
      // If redirection is asked for but there is no screenStream, the original streams are used.
      // When redirecting, out and err share one stream.
      if (redirect  &&  screenStream != null)
         po = pe = screenStream;
      else
      {
         po = stdoutStream;
         pe = stderrStream;
      }
      try
      {
         System.setOut(po);
         System.setErr(pe);
      }
      catch (Throwable th)
      {
         // A failure to replace the system streams is logged and not propagated.
         ILog.SEVERE(BinaryTrace.class, "Couldn't change screen output streams", th);
      }
   }

   /**
    * Outputs a string and continues the line, like System.out.print().
    */
   public static void print(String str)
   {
      stdoutStream.print(str);
   }

   /**
    * Outputs a string and closes the line, like System.out.println().
    */
   public static void println(String str)
   {
      stdoutStream.println(str);
   }

   /**
    * Outputs a string to the original error stream (not traced) and continues the line, like System.err.print().
    */
   public static void errPrint(String str)
   {
      stderrStream.print(str);
   }

   /**
    * Outputs a string and closes the line to the original error stream (not traced), like System.err.println().
    */
   public static void errPrintln(String str)
   {
      stderrStream.println(str);
   }
}
