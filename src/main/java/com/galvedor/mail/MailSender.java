package com.galvedor.mail;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.prop.Atom;
import com.galvedor.prop.MailProps;
import com.galvedor.user.EmailAddressForm;

import jakarta.mail.Address;
import jakarta.mail.MessagingException;
import jakarta.mail.NoSuchProviderException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({ "javadoc", "synthetic-access" })
public class MailSender
{
  private static Object LOCK = new Object();
  private static long lastMailId;

  private static int activeSendCount = 0;     // Counted up per queued mail, down when a queued mail is done


  // Lowers the count of queued mails still open and wakes stopAll() once it reaches zero. It
  // never goes below zero, so a mail that was never counted changes nothing.
  static void finishSend()
  {
    synchronized( LOCK )
    {
      if( activeSendCount > 0 )
        if( --activeSendCount == 0 )
          LOCK.notifyAll();
    }
  }


  // Raises the count that stopAll() waits on. enqueue() calls it once for each mail it accepts.
  static void beginSend()
  {
    synchronized( LOCK )
    {
      activeSendCount++;
    }
  }


  private static synchronized long nextMailId()
  {
    return ++lastMailId;
  }


  private static final ArrayList<MailSender> allSenders = new ArrayList<>();


  /** <p>Gets the default sender instance, marked so in the configuration.</p>
    *  @return  The default sender, <b>null</b> if none
    */
  public static MailSender getInstance()
  {
    return getInstance(null);
  }


  /** <p>Gets the sender with name, or the default one.</p>
    * 
    *  @param name Picks the sender with this name, <b>null</b> for the default
    *  @return The sender instance with that name (property line name),
    *          <b>null</b> if not found or was already disposed.
    */
  public static MailSender getInstance( String name )
  {
    synchronized( allSenders )
    {
      // Returns the first match in registration order. Disposed senders are skipped, even while
      // they are still in the list.
      for( MailSender sender : allSenders )
      {
        if( name == null )
        {
          if( sender.defaultSenderFlag && !sender.isDisposed() )
            return sender;
        }
        else if( sender.senderName.equals(name) && !sender.isDisposed() )
        {
          return sender;
        }
      }

      return null;
    }
  }


  /** <p>Gets all senders created and not disposed.</p>
    * 
    *  @return  An array of current senders
    */
  public static MailSender[] getInstances()
  {
    synchronized( allSenders )
    {
      // A copy, so callers can iterate it without holding the list lock.
      return allSenders.toArray( new MailSender[allSenders.size()] );
    }
  }



  private static void register( MailSender sender )
  {
    synchronized( allSenders )
    {
      allSenders.add(sender);
    }
  }


  private static void unregister( MailSender sender )
  {
    synchronized( allSenders )
    {
      if( !allSenders.remove(sender) )
        ILog.SEVERE( MailSender.class, "Failed removing mail sender: not found in current list: "
          + "name = " + sender.senderName + ", description = " + sender.description, sender );
    }
  }



  /** <p>Waits up to the timeout for the queued mails to be done.</p>
    *  
    *  @return The number of those mails not done yet
    * 
    *  @exception InterruptedException The thread was interrupted.
    */
  public static int stopAll( long timeout ) throws InterruptedException
  {
    // Waits once while mails are queued, until notified or the timeout passes. A timeout of 0 waits
    // with no limit, as with Object.wait. The count is read under the same lock, so it matches the
    // moment of waking.
    synchronized( LOCK )
    {
      if( activeSendCount > 0 )
        LOCK.wait(timeout);
      return activeSendCount;
    }
  }



  private final String senderName;
  private final boolean defaultSenderFlag;
  private final String description;
  final InternetAddress defaultFrom, defaultReplyTo;

  final InternetAddress[] defaultCCs, defaultBCCs;
  private final boolean debug;
  private final SmtpAuthenticator authenticator;
  final Session session;
  final Transport transport;

  private final ExecutorService executor;                    // Send jobs are submitted here
  private final File queueDir;

  // The smtp.host is the local machine: then reserved domains of the
  // recipients are not checked (MDV-D-34). Filled once from the smtp.host.
  private final boolean hostIsLocal;

  private boolean disposed;
  private int queuedCount;


  // The entries are indexed by the 0-based failed attempt, which allows 11 attempts in all. The
  // delays add up to 15 510 s, about 4 h 18 min, before a mail is moved aside as exhausted.
  static final long[] RETRY_DELAYS = { 30_000, 60_000, 120_000, 300_000, 600_000, 1200_000, 2400_000, 3600_000, 3600_000, 3600_000 };

  public static final String FAILED_DIRECTORY = "failed";
  public static final int DEFAULT_CONNECT_TIMEOUT = 10_000;
  public static final int DEFAULT_READ_TIMEOUT = 15_000;
  public static final int DEFAULT_WRITE_TIMEOUT = 15_000;

  // Read once into a local by handleSendFailure(), so a swap of the whole array does not mix two
  // schedules within one decision.
  private static volatile long[] retryDelays = RETRY_DELAYS;

  private static ScheduledExecutorService retryTimer;         // Created with the first retry


  /** <p>Creates the available sender instance.</p>
    *  
    *  <p>With an executor the sender is registered and the
    *  mails left in the queue directory are queued again.</p>
    * 
    *  @param props The configured name with sender properties
    *  @param executor The thread pool used for async sending jobs
    *  @param queueDir The directory containing pending mail objects
    * 
    *  @exception IOException Failed creating the queue directory
    */
  public MailSender( MailProps props, ExecutorService executor, File queueDir )
    throws IOException, NoSuchProviderException, AddressException
  {
    this.queueDir = Utilities.getCanonicalFile(queueDir);
    if( !queueDir.exists() )
    {
      try
      {
        ILog.INFO( getClass(), "Creating mail queue directory " + queueDir );
        Files.createDirectories( queueDir.toPath() );
      }
      catch( InvalidPathException ex )
      {
        throw new IOException( "Invalid path for mail queue directory " + queueDir.getPath(), ex );
      }
    }

    if( !queueDir.isDirectory() )
      throw new IOException( "Mail queue directory " + queueDir.getPath() + " does not exist" );

    this.executor = executor;
    this.senderName = props.getPropName();
    this.defaultSenderFlag = props.isDefaultSender();
    this.description = props.getString( Atom.DESCR );
    this.debug = props.getBool( "debug" );
    this.defaultFrom = props.getDefaultSender();
    this.defaultReplyTo = props.getDefaultReplyTo();
    this.defaultCCs = props.getDefaultCCs();
    this.defaultBCCs = props.getDefaultBCCs();

    String proto = props.getBool( "smtps" ) ? "smtps" : "smtp";
    String host;
    int port;
    Properties prop = new Properties();

    this.authenticator = new SmtpAuthenticator( props );
    // Authentication is switched on only when the configuration yields credentials.
    if( this.authenticator.getPasswordAuthentication() != null )
      prop.setProperty( "mail." + proto + ".auth", "true" );

    if( (host = props.getString("host")) != null && !host.isEmpty() )
      prop.setProperty( "mail." + proto + ".host", host );

    // A value outside 1..65534 leaves the port unset, and JavaMail then uses the protocol default.
    // The default of 25 applies only when no port is configured.
    if( (port = props.getInt("port", 25)) > 0 && port < 65535 )
      prop.setProperty( "mail." + proto + ".port", Integer.toString(port) );

    // Accept a send request even if any of the recipients is incorrect,
    // as long as one is accepted.
    prop.setProperty( "mail." + proto + ".sendpartial", "true" );

    // A null or empty host counts as local, which turns off the reserved-domain check.
    this.hostIsLocal = isLocalHost( host );

    String bindAddress = props.getString( "bindAddress" );
    if( bindAddress != null && !bindAddress.isBlank() )
      prop.setProperty( "mail." + proto + ".localaddress", bindAddress.trim() );

    boolean useSSL = props.getBool("ssl");
    if( useSSL )
      prop.setProperty( "mail." + proto + ".ssl.enable", "true" );

    if( props.getBool("STARTTLS") )
    {
      useSSL = true;
      prop.setProperty( "mail." + proto + ".starttls.enable", "true" );
    }

    if( props.getBool("serverIDCheck") )
      prop.setProperty( "mail." + proto + ".ssl.checkserveridentity", "true" );

    long timeout = props.getLong("timeout", 0);
    if( timeout > 0 )
      prop.setProperty("mail." + proto + ".timeout", Long.toString(Math.min(timeout, Integer.MAX_VALUE)));
    else
      prop.setProperty("mail."+proto+".timeout", Integer.toString(DEFAULT_READ_TIMEOUT));

    prop.setProperty("mail."+proto+".connectiontimeout", Integer.toString(DEFAULT_CONNECT_TIMEOUT));
    prop.setProperty( "mail."+proto+".writetimeout", Integer.toString(DEFAULT_WRITE_TIMEOUT) );

    if( debug )
      prop.setProperty( "mail.debug", "true" );

    this.session = Session.getInstance( prop, authenticator );
    if( debug )
    {
      session.setDebug(true);
      StringBuilder mesg = new StringBuilder( "Mail queue started with these properties:" );
      final ArrayList<String> keys = new ArrayList<>();

      for( Object key : prop.keySet() )
        if( key instanceof String )
          keys.add( (String)key );

      Collections.sort( keys, Utilities.COLLATOR );

      for( String key : keys )
        mesg.append("\n - ").append(key).append(" = ").append( prop.getProperty(key) );

      ILog.INFO( getClass(), mesg.toString() );
    }

    this.transport = session.getTransport(proto);

    // Only a sender with an executor is registered and reloads its queue. dispose() unregisters it
    // under the same condition.
    if( executor != null )
    {
    register( this );               // Only if the queue is initialized

    reloadQueue();
    }
  }



  public String getDescription()
  {
    return description;
  }


  public InternetAddress getDefaultSender()
  {
    return defaultFrom;
  }


  public InternetAddress getDefaultReplyTo()
  {
    return defaultReplyTo;
  }


  public InternetAddress[] getDefaultCCs()
  {
    return defaultCCs != null ? defaultCCs.clone() : null;
  }


  public InternetAddress[] getDefaultBCCs()
  {
    return defaultBCCs != null ? defaultBCCs.clone() : null;
  }


  public synchronized
  boolean isDisposed()
  {
    return disposed;
  }


  public
  boolean isDefaultSender()
  {
    return defaultSenderFlag;
  }


  public Mail createMail()
  {
    return new Mail( this, new MimeMessage(session), nextMailId() );
  }


  /** <p>Create a new mail object, prefill From, CC copies, replyTo address.</p>
    *
    *  @return  The created mail object
    * 
    *  @throws  MessagingException Illegal sender or recipient address specified
    *                                     on configuration line
    */
  public Mail createMailWithDefaults()
    throws MessagingException
  {
    Mail mail = createMail();

    if( defaultFrom != null )
      mail.setFrom( defaultFrom );

    if( defaultReplyTo != null )
      mail.getMessage().setReplyTo( new Address[]{defaultReplyTo} );

    if( defaultCCs != null )
      mail.addCC( defaultCCs );

    if( defaultBCCs != null )
      mail.addBCC( defaultBCCs );

    return mail;
  }


  File getQueueDirectory()
  {
    return queueDir;
  }


  // Files.createDirectory fails if the directory already exists, so every mail index gets its own
  // new directory.
  File createAttachmentDirectory( Mail mail )
    throws IOException
  {
    File attDir = attachmentDirectory(mail.index);
    try
    {
      attDir = Files.createDirectory( attDir.toPath() ).toFile();
    }
    catch( InvalidPathException ex )
    {
      throw new IOException( "Invalid path: " + attDir.getAbsolutePath(), ex );
    }

    return attDir;
  }


  File attachmentDirectory( long id )
  {
    return new File( queueDir, "attachments-" + id );
  }


  public synchronized
  int getQueuedMailCount()
  {
    return queuedCount;
  }


  public void dispose()
  {
    // The flag is set under the lock, so only the first call goes on to unregister and close the
    // transport. Those steps run outside the lock.
    synchronized( this )
    {
      if( disposed )
        return;

      disposed = true;
    }

    if( executor != null )
      unregister(this);

    try
    {
      transport.close();
    }
    catch( MessagingException ex )
    {
      ILog.WARNING( getClass(), "Failed closing transport", ILog.developmentStack(ex) );
    }
  }



  /** <p>Deletes the queue directory with all queued mails.</p>
    * 
    *  @throws IOException Failed deleting the directory
    */
  public void deleteMailDirectory() throws IOException
  {
    try
    {
      Utilities.deleteDirectoryRecursive( queueDir.toPath(), null );
    }
    catch( InvalidPathException ex )
    {
      throw new IOException( "Invalid path: " + queueDir.getAbsolutePath(), ex );
    }
  }


  // Needs a sender created with an executor. A disposed sender refuses the mail, and the count is
  // not raised.
  synchronized
  boolean enqueue( final Mail mail )
  {
    if( disposed )
      return false;

    // Raised before the job is submitted, so getQueuedMailCount() already includes the mail while
    // it is being sent.
    queuedCount++;
    beginSend();
    scheduleSend( mail, 0 );
    return true;
  }


  // attempt is 0-based. A MessagingException turns into a retry or into a final failure. The mail
  // is never disposed here, because sendMail() is called with disposeMail false.
  private void scheduleSend( final Mail mail, final int attempt )
  {
    executor.submit( new Callable<Void>()
    {
      public Void send()
      {
        if( !disposed )
        {
          try
          {
            sendMail( mail, false );
          }
          catch( MessagingException ex )
          {
            handleSendFailure( mail, attempt, ex );
          }
        }

        return null;
      }


      @Override
      public Void call() throws Exception
      {
        return send();
      }
    } );
  }


  private void handleSendFailure( Mail mail, int attempt, MessagingException ex )
  {
    final MailFailure failure = MailFailure.of( ex );
    if( failure.isPermanent() )
    {
      handlePermanentFailure( mail, attempt + 1, failure );
      return;
    }

    // Narrowing to the unsent recipients means a partial send is never repeated for those who
    // already got the mail.
    if( failure.getAccepted().length > 0 )           // Already accepted recipients must not get the mail twice
      mail.recipients = failure.getUnsent();

    final long[] delays = retryDelays;
    if( attempt < delays.length )
    {
      final long delay = delays[attempt];
      // For example, attempt 0 logs "attempt 1 of 11, next in 30 s".
      final String mesg = "Failed sending mail " + mail.index
        + " (attempt " + (attempt + 1) + " of " + (delays.length + 1) + ", next in " + (delay / 1000) + " s)";
      // The full development stack is logged only for the first failure. Later attempts log a
      // brief line, with the trace kept at FINE.
      if( attempt == 0 )
      {
        final Object stack = ILog.developmentStack(ex);
        ILog.WARNING( MailSender.class, mesg, stack instanceof String text ? MailFailure.masked(text) : stack );
      }
      else
      {
        ILog.WARNING( MailSender.class, mesg, MailFailure.masked(ILog.brief(ex)) );
        ILog.FINE( MailSender.class, "The stack trace of attempt " + (attempt + 1) + " of mail " + mail.index, ex );
      }

      scheduleRetry( mail, attempt + 1, delay );
    }
    else
      handleExhaustedFailure( mail, attempt + 1, ex );
  }


  private
  void scheduleRetry( final Mail mail, final int attempt, long delay )
  {
    getRetryTimer().schedule( () ->
    {
      // Checked again when the delay ends, because the sender may have been disposed while the
      // retry was waiting.
      synchronized( MailSender.this )
      {
        if( disposed )
          return;
      }

      try
      {
        scheduleSend( mail, attempt );
      }
      catch( RejectedExecutionException ex )
      {
        // The executor service of the sender has been shut down in the meantime.
        // The mail is not lost, its .eml file is in the queue directory and is reloaded
        // when the mail sender starts the next time.
        ILog.WARNING( MailSender.class, "Mail " + mail.index + " is not tried again: the executor service of mail sender \""
          + senderName + "\" is shut down (the mail stays queued for the next start)" );
      }
    }, delay, TimeUnit.MILLISECONDS );
  }


  private static synchronized
  ScheduledExecutorService getRetryTimer()
  {
    if( retryTimer == null )
    {
      retryTimer = Executors.newSingleThreadScheduledExecutor( runnable ->
      {
        final Thread thread = new Thread( runnable, "MailSender retry timer" );
        // A daemon thread, so it does not keep the JVM alive. Retries still pending at exit are
        // lost, but their .eml files stay in the queue directory.
        thread.setDaemon(true);
        return thread;
      } );
    }

    return retryTimer;
  }


  private
  void handlePermanentFailure( Mail mail, int attempt, MailFailure failure )
  {
    final File file = moveAsideFailedMail( mail );
    ILog.WARNING( MailSender.class, "Mail " + mail.index + " of mail sender \"" + senderName
      + "\" is not sent and not tried again" + (attempt > 1 ? " (after " + attempt + " attempts)" : "")
      + ": " + failure.describe() + ", subject \"" + subjectOf(mail) + "\""
      + (file != null ? ", moved aside to " + file.getAbsolutePath() + " (not deleted)"
                      : " (it could not be moved aside and stays in the queue directory for the next start)") );
    removeFromQueue( mail );
  }


  private
  void handleExhaustedFailure( Mail mail, int attempt, MessagingException ex )
  {
    final File file = moveAsideFailedMail( mail );
    if( file != null )
      ILog.WARNING( MailSender.class, "Mail " + mail.index + " of mail sender \"" + senderName
        + "\" could not be sent in " + attempt + " attempts and is moved aside to " + file.getAbsolutePath()
        + " (not deleted: move it back into the queue directory and restart to try again): "
        + MailFailure.masked(ILog.brief(ex)) );
    removeFromQueue( mail );
  }


  /** <p>Moves the .eml file and the attachment directory of the mail into the
    *  failed directory of the queue, where the next start does not reload them.</p>
    *  @return The moved .eml file, <b>null</b> if the move failed
    */
  private File moveAsideFailedMail( Mail mail )
  {
    // Files are named "<index>.eml". The failed directory lies inside the queue directory but is
    // skipped on reload, because reloadQueue() only takes plain files.
    final File mailFile = new File( queueDir, mail.index + ".eml" );
    final File failedDir = new File( queueDir, FAILED_DIRECTORY );
    try
    {
      Files.createDirectories( failedDir.toPath() );
      if( mailFile.isFile() )
        Files.move( mailFile.toPath(), failedDir.toPath().resolve(mailFile.getName()), StandardCopyOption.REPLACE_EXISTING );

      final File attDir = attachmentDirectory( mail.index );
      if( attDir.isDirectory() )
        Files.move( attDir.toPath(), failedDir.toPath().resolve(attDir.getName()), StandardCopyOption.REPLACE_EXISTING );

      return new File( failedDir, mailFile.getName() );
    }
    catch( IOException | InvalidPathException ex )
    {
      ILog.SEVERE( MailSender.class, "Mail " + mail.index + " of mail sender \"" + senderName
        + "\" is not sent and could not be moved aside to " + failedDir.getAbsolutePath() + ": " + ex.getMessage()
        + " (the mail stays queued for the next start)" );
      return null;
    }
  }


  // Both counters are clamped at zero, so a mail that is taken off the queue twice cannot make
  // either of them negative.
  private void removeFromQueue( Mail mail )
  {
    synchronized( this )
    {
      if( queuedCount > 0 )
        queuedCount--;
    }

    finishSend();
  }


  private static String subjectOf( Mail mail )
  {
    try
    {
      final String subject = mail.message.getSubject();
      return subject != null && !subject.isEmpty() ? subject : "-";
    }
    catch( MessagingException ex )
    {
      return "-";
    }
  }



  /** <p>Decides if this list has addresses and none of them is a real e-mail
    *  address, like the placeholder a server was installed with, which has
    *  no mailbox at a real server (MDV-D-34).</p>
    *  
    *  @return <b>true</b> the list is not empty and has no real addressee
    */
  static
  boolean isNoRealRecipients( Address[] addrs )
  {
    // An empty or null list counts as "has a real recipient", so it is never dropped for this
    // reason.
    if( addrs == null || addrs.length == 0 )
      return false;

    for( Address addr : addrs )
      if( !(addr instanceof InternetAddress) || EmailAddressForm.isRealEmail(((InternetAddress)addr).getAddress()) )
        return false;

    return true;
  }


  /** <p>Gets the first recipient with a reserved domain.</p>
    * 
    *  <p>Only applied when smtp.host is not the local machine (MDV-D-34).</p>
    *  
    *  @return The first recipient with a reserved host name, <b>null</b> if none or the smtp.host is local
    */
  InternetAddress findReservedRecipient( Address[] addrs )
  {
    if( !hostIsLocal && addrs != null )
      for( Address addr : addrs )
        if( addr instanceof InternetAddress && EmailAddressForm.isReservedDomain(((InternetAddress)addr).getAddress()) )
          return (InternetAddress)addr;

    return null;
  }


  /** <p>Decides if the smtp.host names the local machine.</p>
    *  
    *  @return <b>true</b> the host is empty, localhost or a loopback address
    */
  static
  boolean isLocalHost( String host )
  {
    // For example, "[::1]" becomes "::1", and " LocalHost " becomes "localhost". Both count as
    // local, and so does any 127.x.x.x.
    String h = host == null ? "" : host.trim().toLowerCase(Locale.ENGLISH);
    if( h.startsWith("[") && h.endsWith("]") )        // Bracketed IPv6 address
      h = h.substring( 1, h.length() - 1 );

    return h.isEmpty()
        || h.equals("localhost")
        || h.matches("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")
        || h.equals("::1")
        || h.equals("0:0:0:0:0:0:0:1");
  }


  boolean sendMail( Mail mail, boolean disposeMail ) throws MessagingException
  {
    synchronized( this )
    {
      if( disposed )
        return false;
    }

    boolean success = true;

    try
    {
      Address[] addrs = mail.getRecipients();
      if( addrs == null )
      {
        ILog.WARNING( getClass(), "Mail sender " + senderName + " failed to send mail, no recipients set" );
        success = false;
        if( mail.queued )
          removeFromQueue( mail );
      }
      else
      {
        // The transport is shared by all sends of this sender. It is connected lazily and kept
        // open until dispose().
        synchronized( transport )
        {
          if( !transport.isConnected() )
            transport.connect();
        }

        transport.sendMessage( mail.message, addrs );

        ILog.INFO( getClass(), "Mail sender \"" + senderName + "\" successfully sent mail to "
          + MailFailure.masked(addrs.length == 1 ? addrs[0].toString() : Arrays.toString(addrs)) );

        // Only queued mails change the counters. A direct send leaves them unchanged.
        if( mail.queued )
        {
          synchronized( this )
          {
            if( queuedCount > 0 )
              queuedCount--;
          }

          finishSend();
        }
      }

      // Reached only when nothing was thrown. A mail whose send failed stays usable for a retry
      // unless disposeMail is set.
      mail.dispose();
    }
    finally
    {
      synchronized( this )
      {
        if( disposed )
          return success;
      }

      if( disposeMail )
        mail.dispose();
    }

    return success;
  }


  private
  void reloadQueue()
  {
    final File[] files = queueDir.listFiles();
    if( files == null )
      return;

    for( File file : files )
    {
      if( !file.isFile() )
        continue;

      final String fileName = file.getName();
      // For example, "123.eml" gives the id 123. A name like "x.eml" is logged as a wrong name and
      // skipped.
      final int dt = fileName.lastIndexOf( '.' );
      if( !fileName.substring(dt + 1).equalsIgnoreCase("eml") )
        continue;

      Mail mail;
      try
      {
        long mailID = Long.parseLong( fileName.substring(0, dt) );
        // Keeps nextMailId() above every id found on disk, so a new mail cannot reuse the file of
        // a reloaded one.
        if( mailID > lastMailId )
          lastMailId = mailID;

        File attachmentDir = attachmentDirectory( mailID );
        if( !attachmentDir.isDirectory() )
          attachmentDir = null;

        try
        {
          mail = new Mail( this, file, attachmentDir, mailID );
        }
        catch( MessagingException|IOException ex )
        {
          ILog.SEVERE( getClass(), "Failed loading unsent mail in file " + file.getAbsolutePath(), ex );
          continue;
        }
      }
      catch( NumberFormatException ex )
      {
        ILog.SEVERE( getClass(), "Found a mail with wrong name: " + file.getAbsolutePath() );
        continue;
      }

      // A queued mail whose addresses are all no real addresses has no
      // mailbox to go to: it is dropped (MDV-D-34).
      Address[] recs;
      try
      {
        recs = mail.message.getAllRecipients();
      }
      catch( MessagingException ex )
      {
        recs = null;
      }

      if( recs != null && isNoRealRecipients(recs) )
      {
        // The cast holds because isNoRealRecipients() returns true only when every address is an
        // InternetAddress.
        ILog.INFO( getClass(), "Dropped the queued mail " + fileName + " of mail sender \"" + senderName
          + "\": its address " + EmailAddressForm.masked(((InternetAddress)recs[0]).getAddress())
          + " is the placeholder the server was installed with or is not an address, no mailbox is there (MDV-D-34)" );
        mail.dispose();
        continue;
      }

      // Counted for stopAll() by enqueue(), if the sender accepts the mail.
      enqueue(mail);
    }
  }
}
