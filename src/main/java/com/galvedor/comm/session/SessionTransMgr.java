package com.galvedor.comm.session;

import com.galvedor.GConstants;
import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.SessionInfo;
import com.galvedor.Utilities;
import com.galvedor.comm.GCloseCodes;
import com.galvedor.comm.GManagementConstants;
import com.galvedor.comm.ITransactionCreator;
import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.TransactionCommListener;
import com.galvedor.comm.statistics.SessionConnectionStatistics;
import com.galvedor.comm.statistics.SessionStatistics;
import com.galvedor.virtual.VirtualThreads;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class SessionTransMgr implements GConstants, GCloseCodes, GManagementConstants, ITransactionCreator, TransactionCommListener, ISessionTransMgr
{
   // When the remote does not reply to this many consecutive heart-beats, the link is cut and the session becomes dormant.
   public static final int MAX_UNANSWERED_HEARTBEATS = 3;
   public static final int MAX_DUPLICATE_DISTANCE = 32767;

   private int reconnectAttempts;
   private ITransactionProcessor processor;
   private volatile boolean processorNotified;         // session life-cycle event (connect/reconnect) notified to the application
   private SessionID sessionID;
   private SessionStatistics statistics = new SessionStatistics();
   private final SendTransaction[] sendBacklog;
   private int backlogIndex;

   // To detect if a transaction has arrived in the correct serial order
   private int sendSerial = 1;
   private int receiveSerial = 1;

   private TransactionComm comm;
   private ReconnectState reconnectState;

   private long lastHeartBeatTime;
   private final AtomicInteger unansweredHeartBeats = new AtomicInteger();
   // Time the first heart-beat in a sequence was sent. Only meaningful when unansweredHeartBeats > 0
   private long firstUnansweredHeartBeatTime;

   private boolean remoteDisposeRequested;

   private HashMap<Integer, String> readCache;
   // Random token required to reconnect to this session
   private volatile String sessionToken;
   private volatile String pendingReconnectToken;

   // Null unless a probeLiveness() is in progress.
   private volatile CountDownLatch heartBeatLatch;

   // WebSocket-specific exceptions of Jetty must be handled like an IOException
   private static boolean isWebSocketException(Throwable e)
   {
      String name = e.getClass().getName();
      return name.startsWith("org.eclipse.jetty.websocket.core.exception.") || name.startsWith("org.eclipse.jetty.websocket.api.exceptions.");
   }

   /**
    * Creates a new session.
    * 
    * @param processor application processor that processes the received transactions.
    */
   public SessionTransMgr(ITransactionProcessor processor)
   {
      this(processor, null, 0);
   }

   /**
    * Returns true if the given session ID can be reconnected. This is the case if the given session does exist. When false is returned, then the reconnection
    * is guaranteed to fail and should not be done by the client.
    * 
    * @param reconnectID the reconnectID that is being tested.
    * @param reconnectSocketURL the URL of the request as received by the server, can be null. For logging only.
    * @return true if the reconnectID session does exist, false otherwise.
    */
   public static boolean isReconnectionInstance(String reconnectID, String reconnectSocketURL)
   {
      return isReconnectionInstance(reconnectID, null, reconnectSocketURL);
   }

   /**
    * Like {@link #isReconnectionInstance(String, String)} but also validates the reconnect token. When a token is given, it must match the one issued to the
    * client for the session. When no token is given, the check is skipped here, and the reconnection refuses it. If the token does not match, then the reconnection is about to fail anyway and
    * should not be done by the client.
    * 
    * @param reconnectID the reconnectID that is being tested.
    * @param reconnectToken the reconnect token the client presented, or null if none.
    * @param reconnectSocketURL the URL of the request as received by the server, can be null. For logging only.
    * @return true if the reconnectID session does exist (and the token matches, if one is given), false otherwise.
    */
   public static boolean isReconnectionInstance(String reconnectID, String reconnectToken, String reconnectSocketURL)
   {
      SessionID session = SessionID.lookup(reconnectID);
      if (session == null)
      {
         ILog.INFO(SessionID.class, "Attempt from " + reconnectSocketURL + " to reconnect to session ID " + SessionID.maskID(reconnectID) + " failed, it has been disposed of");
         return false;
      }
      
      return reconnectToken == null || !(session.getTransactionManager() instanceof SessionTransMgr sm) || sm.matchesReconnectToken(reconnectToken);
   }

   /**
    * Returns the application processor of the session the given ID references.
    *
    * @param reconnectID session ID on where to retrieve an application processor from.
    * @return its current application processor, or null if the session is not found.
    */
   public static ITransactionProcessor getReconnectionProcessor(String reconnectID)
   {
      SessionID session = SessionID.lookup(reconnectID);
      return session != null && session.getTransactionManager() instanceof SessionTransMgr sm ? sm.processor : null;
   }
   
   /**
    * Creates the second instance for use in the reconnection.
    *
    * @param reconnectSocketURL the remote address of the request, can be null. For logging only.
    * @param reconnectID the ID session to connect to.
    * @param receiveSerial the serial number of the last un-/received serial.
    * @return the reconnection instance.
    */
   public static SessionTransMgr createReconnectionInstance(SocketAddress reconnectSocketURL, String reconnectID, int receiveSerial)
   {
      return createReconnectionInstance(reconnectSocketURL, reconnectID, receiveSerial, null);
   }

   /**
    * Like {@link #createReconnectionInstance(SocketAddress, String, int)} but also validates the reconnect token. The token, generated for the session and
    *    sent to the client on connect, must match. When a mismatching token is supplied, a reconnection instance without processor is returned, which is
    *    refused as soon as it gets connected.
    *
    * @param reconnectSocketURL the remote address of the request, can be null. For logging only.
    * @param reconnectID the ID session to connect to.
    * @param receiveSerial the serial number of the last un-/received serial.
    * @param reconnectToken the reconnect token the client presented, or null if none.
    * @return the reconnection instance.
    */
   public static SessionTransMgr createReconnectionInstance(SocketAddress reconnectSocketURL, String reconnectID, int receiveSerial, String reconnectToken)
   {
      SessionID old = SessionID.lookup(reconnectID);
      if (old == null)
      {
         return new SessionTransMgr(null, reconnectID, 0);
      }

      SessionTransMgr oldSessionTransMgr = (SessionTransMgr)old.getTransactionManager();
      
      if (reconnectToken != null && !oldSessionTransMgr.matchesReconnectToken(reconnectToken))
      {
         ILog.WARNING(SessionID.class, "Attempt from " + reconnectSocketURL + " to reconnect to session ID " + SessionID.maskID(reconnectID) + " refused: the reconnect token does not match");
         return new SessionTransMgr(null, reconnectID, 0);
      }
      
      SessionTransMgr sessionMgr = new SessionTransMgr(oldSessionTransMgr.processor, reconnectID, receiveSerial);
      sessionMgr.reconnectState.reconnectToken = reconnectToken;
      return sessionMgr;
   }

   /**
    * Creates a new session or a reconnection instance.
    * 
    * @param processor application processor that processes the received transactions.
    * @param reconnectID the session ID to reconnect to, or null for a new session.
    * @param receiveSerial the serial number of the messages already received, for a reconnection.
    */
   private SessionTransMgr(ITransactionProcessor processor, String reconnectID, int receiveSerial)
   {
      this.processor = processor;
      this.sendBacklog = new SendTransaction[SessionMgr.getInstance().getMaxTransactionQueue()];
      
      if (reconnectID == null)
      {
         this.sessionID = new SessionID(this, false);
         this.sessionToken = createRandomToken();
      }
      else
      {
         this.sessionID = new SessionID(this, true);
         this.reconnectState = new ReconnectState();
         this.reconnectState.reconnectID = reconnectID;
         this.reconnectState.receiveSerial = receiveSerial;
      }
   }

   /**
    * Make a reference to whoever sends this session its transactions.
    * 
    * @param comm its transaction comm.
    */
   public void assignTransactionComm(TransactionComm comm)
   {
      this.comm = comm;
   }

   public ITransactionProcessor getProcessor()
   {
      return this.processor;
   }

   @Override // ISessionTransMgr
   public SessionStatistics getSessionStatistics()
   {
      return this.statistics;
   }

   /**
    * Checks for timeouts, and if necessary, sends a heart-beat.
    * 
    * @param curTime the current time to use for comparison of the various timeout values.
    * @param heartBeatInterval the interval in milliseconds in which heart-beats are sent to the connected client.
    * @param dormantTimeoutMillis the maximum time to keep a session in dormant stage when not being reconnected to.
    * @param idleTimeoutMillis the maximum time to keep a session alive without activity, negative for none.
    */
   void checkTimeouts(long curTime, long heartBeatInterval, long dormantTimeoutMillis, long idleTimeoutMillis)
   {
      // 1.) Dormant stage timeout
      long dormantSince = this.statistics.getDormantStartTime();
      if (dormantSince != 0L)
      {
         long duration = curTime - dormantSince;
         if (duration >= dormantTimeoutMillis)
         {
            ILog.INFO(getClass(), "Session dormant time-out reached: " + this.sessionID.getLogString() + ", duration " + Utilities.formatDurationMillis(duration));
            dispose(false);
            return;
         }
      }
      else if (idleTimeoutMillis >= 0L)
      {
         long duration = curTime - this.statistics.getLastActivityTime();

         // 2.) Reconnect instances get at most one minute to complete
         if (this.reconnectState != null && duration >= Math.min(60000, idleTimeoutMillis))
         {
            ILog.INFO(getClass(), "Reconnect completion idle time-out reached: " + this.sessionID.getLogString() + ", duration " + Utilities.formatDurationMillis(duration));
            dispose(false);
            return;
         }
         else if (duration >= idleTimeoutMillis)
         {
            ILog.INFO(getClass(), "Session idle time-out reached: " + this.sessionID.getLogString() + ", duration " + Utilities.formatDurationMillis(duration));
            dispose(false);
            return;
         }
      }
      
      // 3.) Heart-beat check & send
      if (curTime - this.lastHeartBeatTime >= heartBeatInterval - heartBeatInterval / 4) // Note: the condition is softened by a quarter of the interval
      {
         for (;;) // Explicit "break"
         {
            try
            {
               TransactionComm oldComm = this.comm;
               if (oldComm == null || !oldComm.isConnected())
               {
                  break;
               }
   
               int prevHeartBeats = this.unansweredHeartBeats.get();
               if (prevHeartBeats > 0)
               {
                  this.statistics.onHeartBeatUnanswered();
               }
               
               if (prevHeartBeats >= SessionTransMgr.MAX_UNANSWERED_HEARTBEATS)
               {
                  // 4.) Dead-link watchdog, see handleDeadLink()
                  handleDeadLink(prevHeartBeats, curTime - this.firstUnansweredHeartBeatTime);
                  break;
               }
               
               this.lastHeartBeatTime = curTime;
               if (this.unansweredHeartBeats.incrementAndGet() == 1)
               {
                  this.firstUnansweredHeartBeatTime = curTime;
               }
   
               this.statistics.onHeartBeatSent();
               oldComm.sendHeartBeat();
            }
            catch (final IOException e)
            {
               ILog.INFO(getClass(), "Failed sending heart-beat to session " + this.sessionID.getLogString() + ": " + e.getMessage());
            }
            catch (final RuntimeException e)
            {
               if (isWebSocketException(e)) // closed
               {
                  ILog.INFO(getClass(), "Failed sending heart-beat to session " + this.sessionID.getLogString() + ": " + e.getMessage());
               }
               else
               {
                  throw e;
               }
            }
            
            break;
         }
      }
   }

   /**
    * Dead-link watchdog, see checkTimeouts(): cuts the link of the session, which becomes dormant.
    *
    * @param unansweredBeats the number of consecutive unanswered heart-beats (>= MAX_UNANSWERED_HEARTBEATS).
    * @param durationUnansweredMS the duration in milliseconds since the first unanswered heart-beat of the sequence.
    */
   private void handleDeadLink(int unansweredBeats, long durationUnansweredMS)
   {
      String errMsg = "no reply to " + unansweredBeats + " heartbeats in " + Math.max(0, durationUnansweredMS) / 1000 + " s: connection closed, session dormant";
      ILog.INFO(getClass(), "Dead link, " + errMsg + ": session " + this.sessionID.getLogString());
      this.statistics.onLinkCut();
      setProperty("comm.error", errMsg);
      this.statistics.setClosed(SessionConnectionStatistics.State.BROKEN);
      if (this.processor != null)
      {
         this.processor.onPause(this);
      }
      
      closeTransactionComm();
   }
   
   /**
    * Disposes this session. Convenience method.
    * 
    * @param abort if true, the connection is aborted.
    */
   public void dispose(boolean abort)
   {
      this.sessionID.dispose(abort);
   }

   /**
    * Returns a copy of the session's connection statistics.
    * 
    * @return its latest connection statistics.
    */
   public synchronized SessionStatistics getStatisticsSnapshot()
   {
      return this.statistics.getStatisticsSnapshot();
   }

   public SessionID getSession()
   {
      return this.sessionID;
   }

   public String getSessionID()
   {
      return this.sessionID.getSessionID();
   }

   @Override
   public void doDispose(boolean abort)
   {
      if (abort)
      {
         this.reconnectState = null;
      }
      
      ILog.INFO(getClass(), "Connection disposed: " + this.sessionID.getLogString());
      this.statistics.setClosed(abort ? SessionConnectionStatistics.State.DISPOSED_ABORT : SessionConnectionStatistics.State.DISPOSED);
      if (abort)
      {
         closeTransactionComm();
      }
      else
      {
         closeComm(1000);
      }
      
      if (this.processorNotified && this.processor != null)
      {
         this.processor.onDisposed(this);
      }
   }

   private void closeTransactionComm()
   {
      TransactionComm oldComm = this.comm;
      this.comm = null;
      if (oldComm != null)
      {
         oldComm.close();
      }
   }

   public SessionConnectionStatistics.State getCurrentState()
   {
      return this.statistics.getCurrentState();
   }
   
   public boolean isConnected()
   {
      return this.statistics.getCurrentState() == SessionConnectionStatistics.State.CONNECTED;
   }

   public boolean isDisconnected()
   {
      SessionConnectionStatistics.State state = this.statistics.getCurrentState();
      return state == SessionConnectionStatistics.State.DISPOSED || state == SessionConnectionStatistics.State.DISPOSED_ABORT;
   }
      
   public boolean isPaused()
   {
      SessionConnectionStatistics.State state = this.statistics.getCurrentState();
      return state == SessionConnectionStatistics.State.PAUSED || state == SessionConnectionStatistics.State.BROKEN;    // Normal and broken pause
   }
      
   /*
    * Pauses the session and closes its link without a close code.
    */
   void pauseConnection()
   {
      ILog.INFO(getClass(), "Connection paused: " + this.sessionID.getLogString());
      this.statistics.setClosed(SessionConnectionStatistics.State.PAUSED);
      if (this.processor != null)
      {
         this.processor.onPause(this);
      }
      
      closeTransactionComm();
   }

   /**
    * Pauses the session and closes its link with the paused close code.
    * @return boolean true if the pause was done; this is the case only if the link is connected.
    */
   public boolean doPause()
   {
      TransactionComm oldComm = this.comm;
      if (oldComm != null && oldComm.isConnected())
      {
         ILog.INFO(getClass(), "Connection paused: " + this.sessionID.getLogString());
         this.statistics.setClosed(SessionConnectionStatistics.State.PAUSED);
         if (this.processor != null)
         {
            this.processor.onPause(this);
         }
         
         closeComm(4000);
         return true;
      }
      
      return false;
   }

   @Override
   public SendTransaction createTransaction()
   {
      TransactionComm oldComm = this.comm;
      return oldComm != null ? oldComm.createTransaction() : null;
   }

   @Override // TransactionCommListener
   public synchronized void onCommConnected(TransactionComm comm)
   {
      setProperty("original.remote.addr", comm.getRemoteAddr());
      if (this.processor == null && this.reconnectState != null)
      {
         comm.close(4001, "iz!4001");
         dispose(true);
         return;
      }
      
      this.comm = comm;
      this.readCache = comm.getReadCache();

      this.unansweredHeartBeats.set(0);
      if (this.reconnectState != null)
      {
         String reconnectID = this.reconnectState.reconnectID;
         if (reconnectID == null)
         {
            ILog.SEVERE(getClass(), "Reconnection state present, but no ReconnectID is set");
            dispose(true);
            return;
         }
         
         reconnect(reconnectID);
      }
      else
      {
         this.statistics.setConnected();
         SendTransaction initTransaction = createManagementTransaction(10);
         initTransaction.appendString(this.sessionID.getSessionID());
         initTransaction.appendUnsigned((int)(SessionMgr.getInstance().getDormantTimeout() / 1000L));
         // Random session token: required to reconnect.
         initTransaction.appendString(this.sessionToken, false);
         sendRaw(initTransaction, 0, true);
         
         this.processorNotified = true;
         this.processor.onConnection(this);
      }
   }

   @Override // TransactionCommListener
   public void onCommData(TransactionComm comm, ReadTransaction read, int size)
   {
      this.statistics.onReceived(read);
      this.unansweredHeartBeats.set(0);
      signalHeartBeat(); // A thread may be waiting in probeLiveness() for any received data

      this.remoteDisposeRequested = false;
      try
      {
         processTransaction(read);
      }
      catch (Throwable ex)
      {
         ILog.SEVERE(getClass(), "Fatal error processing incoming transaction", "Reconnecting session = " + this.sessionID.getFullLogInfo(), ex);
         dispose(true);
      }
   }

   @Override // TransactionCommListener
   public void onCommHeartBeat(TransactionComm comm, long rtoMs)
   {
      this.unansweredHeartBeats.set(0);
      // Wake up a waiting probeLiveness()
      signalHeartBeat();
      this.statistics.setHeartBeatDuration(rtoMs);
   }

   @Override // TransactionCommListener
   public void onCommTimeout(TransactionComm comm, boolean closeSocket)
   {
      if (closeSocket)
      {
         requestPingPong();
      }
   }

   @Override // TransactionCommListener
   public void onCommError(TransactionComm comm, Throwable ex)
   {
      if (this.remoteDisposeRequested)
      {
         String message = "Session is disposed due to communication error upon remote request, error: error " + ex.getMessage() + ", session " + this.sessionID.getLogString();
         ILog.INFO(message);
         dispose(false);
         return;
      }
      
      String causeMessage = ex.getMessage();
      if (causeMessage == null)
      {
         causeMessage = "<unknown>";
      }
      
      if (ex instanceof IOException || ex instanceof TimeoutException || isWebSocketException(ex))
      {
         ILog.INFO(getClass(), "Session entering broken state due to communication error", causeMessage, "session " + this.sessionID.getLogString() + "");
      }
      else
      {
         ILog.SEVERE(getClass(), "Session entering broken state due to internal program error", causeMessage, "session " + this.sessionID.getLogString() + "", ex);
      }

      setProperty("comm.error", causeMessage);
      this.statistics.setClosed(SessionConnectionStatistics.State.BROKEN);
      if (this.processor != null)
      {
         this.processor.onPause(this);
      }
      
      closeTransactionComm();
   }

   @Override // TransactionCommListener
   public void onCommClosing(TransactionComm comm)
   {
      synchronized(this)
      {
         SessionConnectionStatistics.State state = this.statistics.getCurrentState();
         ILog.INFO(getClass(), "Closing " + state.toString().toLowerCase() + " connection: session " + this.sessionID.getLogString() + "");
         if (state == SessionConnectionStatistics.State.BROKEN || state == SessionConnectionStatistics.State.PAUSED)
         {
            return;
         }
      }
      
      this.statistics.setClosed(SessionConnectionStatistics.State.CLOSING);
   }

   @Override // TransactionCommListener
   public void onCommClosed(TransactionComm comm, int closeCode, String reason)
   {
      String text = GCloseCodes.getCloseCodeDescription(closeCode);
      if (this.remoteDisposeRequested)
      {
         ILog.INFO("Session is disposed due to connection closure upon remote request, session " + this.sessionID.getLogString() + ", close code " + " [" + closeCode + "] " + text);
         dispose(false);
         return;
      }
      
      synchronized(this)
      {
         SessionConnectionStatistics.State state = this.statistics.getCurrentState(); 
         if (state == SessionConnectionStatistics.State.BROKEN || state == SessionConnectionStatistics.State.PAUSED)
         {
            ILog.INFO(getClass(), "Connection closed: " + state.toString().toLowerCase() + " session " + this.sessionID.getLogString() + "");
            return;
         }
      }
      
      if (text == null)
      {
         text = "";
      }

      if (closeCode != 4000 && (closeCode <= 1003 || closeCode >= 4000))
      {
         // 1.) Dispose the session
         ILog.INFO(getClass(), "Connection closed [" + closeCode + "] " + text + ", " + this.sessionID.getLogString());
         dispose(false);
      }
      else
      {
         // 2.) Paused close code or a code between 1004 and 3999: the session becomes broken
         ILog.INFO(getClass(), "Connection paused due to connection closure [" + closeCode + "] " + text + ", " + this.sessionID.getLogString());
         this.statistics.setClosed(SessionConnectionStatistics.State.BROKEN);
         closeTransactionComm();

         if (this.processor != null)
         {
            this.processor.onPause(this);
         }
      }
   }
   
   /** Calculates the distance between two serial numbers, correctly handling counter overflow, such that the number after 65535 is 1. */
   static int serialDistance(int fromSerial, int toSerial)
   {
      // (65535-fromSerial) + (toSerial - 0) correctly yields 0 also when fromSerial == toSerial.
      return (65535 - fromSerial + toSerial) % 65535;
   }

   private void processTransaction(ReadTransaction read)
   {
      boolean threadAssigned = this.sessionID.getSessionInfo().assignThread();
      try
      {
         int serial = read.readUShort();
         if (serial == 0) // Management Transaction
         {
            processManagementTransactions(read);
         }
         else
         {
            if (serial != this.receiveSerial)
            {
               int distance = serialDistance(serial, this.receiveSerial);
               if (distance <= MAX_DUPLICATE_DISTANCE)
               {
                  // Duplicate: this transaction was already received and was re-sent by the client after a reconnection. Drop it instead of the session.
                  ILog.INFO(getClass(), "Dropped transaction serial " + serial + ", expected " + this.receiveSerial + ": already received (re-sent by the client after a reconnection), session " + this.sessionID.getLogString());
                  return;
               }

               // Transactions are missing: dispose the session
               ILog.SEVERE(getClass(), "Invalid serial received, expected " + this.receiveSerial + " but got " + serial + ": " + serialDistance(this.receiveSerial, serial) + " transaction(s) from serial " + this.receiveSerial + " on never arrived and were not re-sent by the client, session " + this.sessionID.getLogString());
               this.sessionID.dispose(true);
               return;
            }

            this.receiveSerial = this.receiveSerial + 1;
            if (this.receiveSerial > 65535)
            {
               this.receiveSerial = 1;
            }
            
            if (this.reconnectState != null)
            {
               // No normal transactions are allowed before the reconnection has completed
               ILog.SEVERE(getClass(), "Invalid normal transaction code " + read.getByte() + " received during reconnection phase, aborting session", this.sessionID.getFullLogInfo(), "Serial = " + serial);
               doDispose(true);
               return;
            }

            processSubTransactions(read);
         }

         int missedDataSize = read.getRemainingReadSize();
         if (missedDataSize > 0)
         {
            // Traverse to next element and report missed data (for fixing application processor).
            read.smartSkip(missedDataSize);
            ILog.SEVERE(getClass(), "Remaining data after transaction processing: main transaction" + ", size = " + missedDataSize + ", elements = " + read.getSmartSkipElements(), this.sessionID.getFullLogInfo());
         }
      }
      catch (Throwable ex)
      {
         ILog.SEVERE(getClass(), "Failed transaction processing", this.sessionID.getFullLogInfo(), ex);
         doDispose(true);
      }
      finally
      {
         if (threadAssigned)
         {
            SessionInfo.unassignThread();
         }
      }
   }

   private void processSubTransactions(ReadTransaction read)
   {
      // 3.) Normal Sub-Transactions
      for (;;) // Explicit "break"
      {
         ReadTransaction subTransaction = read.readTransaction();
         if (subTransaction == null)
         {
            break;
         }
         
         int transCode = subTransaction.getByte(); // Needed to report for mistakes.
         this.processor.processTransaction(this, subTransaction);
         int remainingSize = subTransaction.getRemainingReadSize();
         if (remainingSize > 0)
         {
            if (!isDisconnected())
            {
               // Traverse to next element and report missed data (for fixing application processor).
               subTransaction.smartSkip(remainingSize);
               ILog.SEVERE(getClass(), "Remaining data after sub-transaction processing: normal sub-transaction" + ", code = " + transCode + ", size = " + remainingSize + ", elements = " + subTransaction.getSmartSkipElements(), this.sessionID.getFullLogInfo());
            }
         }
      }
   }

   private void processManagementTransactions(ReadTransaction read)
   {
      // 2.) Management Sub-Transactions
      for (;;) // Explicit "break"
      {
         ReadTransaction subTransaction = read.readTransaction();
         if (subTransaction == null)
         {
            break; // For loop exit
         }
         
         int subCode = handleManagementSubTransaction(subTransaction, read);
         int remainingSize = subTransaction.getRemainingReadSize();
         if (remainingSize > 0)
         {
            // Traverse to next element and report missed data.
            subTransaction.smartSkip(remainingSize);
            ILog.SEVERE(getClass(), "Remaining data after management sub-transaction processing" + ", code = " + subCode + ", size = " + remainingSize
                  + ", elements = " + subTransaction.getSmartSkipElements(), this.sessionID.getFullLogInfo());
         }
      }
   }

   private int handleManagementSubTransaction(ReadTransaction read, ReadTransaction parent)
   {
      int mainCode = read.readByte();
      if (mainCode != 127)
      {
         ILog.SEVERE(getClass(), "Unknown management sub-transaction received, code = " + mainCode, this.sessionID.getFullLogInfo());
         dispose(true);
         return -1;
      }
      
      int subCode = read.readByte();
      switch (subCode)
      {
         case 1: // log
         {
            int logLevel = read.readByte();
            String text = read.readString();
            ILog.log(ILog.mapJSLogLevelToJava(logLevel), this.sessionID.getLogString() + ": " + text);
            break;
         }
         
         case 250: // ping
         {
            sendPong(read.readLong64());
            break;
         } 

         case 251: // pong
         {
            long rtoMs = System.nanoTime() - read.readLong64();
            this.statistics.onPong(rtoMs);
            break;
         }
         
         case 13: // remote dispose request
         {
            this.remoteDisposeRequested = true;
            break;
         }

         case 252: // buffered transactions acknowledged up to the given serial
         {
            int count = read.readUShort();
            prepareBacklog(count, null);
            break;
         }
         
         case 11: // client acknowledge of the reconnection
         {
            if (this.reconnectState == null)
            {
               ILog.SEVERE(getClass(), "Reconnect instance is missing");
            }
            else
            {
               if (this.processor == null)
               {
                  ILog.SEVERE(getClass(), "Reconnect processor instance is missing");
               }
               else
               {
                  // Activate the reconnect token issued during the reconnection (see reconnect(String))
                  String pendingToken = this.pendingReconnectToken;
                  if (pendingToken != null)
                  {
                     this.sessionToken = pendingToken;
                  }

                  this.pendingReconnectToken = null;

                  this.sessionID.onReconnected(this, this.reconnectState.oldSessionID);
                  this.statistics.setReconnected(this.reconnectState.oldStatistics);
                  ILog.INFO(SessionID.class, "Successful reconnection of session " + this.sessionID.getLogString());
                  this.reconnectState = null;
                  this.processorNotified = true;
                  this.processor.onReconnected(this);
               } 
            } 

            break;
         }

         case 12:
         {
            throw new InternalError("MT_RESEND_TRANS not implemented yet");
         }

         default:
         {
            ILog.SEVERE(getClass(), "Unknown management transaction received, sub-code = " + subCode, this.sessionID.getFullLogInfo());
            this.sessionID.dispose(true);
            break;
         }
      }

      return subCode;
   }

   private void closeComm(int closeCode)
   {
      TransactionComm cur = this.comm;
      if (cur != null)
      {
         cur.close(closeCode, "iz!" + closeCode);
      }
   }

   /**
    * Creates a random token, used to authorize reconnections to a session.
    */
   private static String createRandomToken()
   {
      byte[] reconnectRandom = new byte[16];
      Utilities.getSecureRandom().nextBytes(reconnectRandom);
      return Utilities.toHex(reconnectRandom);
   }

   /** Whether the given reconnect token matches this session's token or the token issued during a reconnection in progress. */
   boolean matchesReconnectToken(String token)
   {
      return token != null && (tokensEqual(this.sessionToken, token) || tokensEqual(this.pendingReconnectToken, token));
   }

   /**
    * Constant-time comparison of two tokens.
    */
   private static boolean tokensEqual(String expected, String provided)
   {
      return expected != null && MessageDigest.isEqual(expected.getBytes(StandardCharsets.ISO_8859_1), provided.getBytes(StandardCharsets.ISO_8859_1));
   }

   /** Wakes up a waiting probeLiveness(): any receive counts as alive-ness. */
   private void signalHeartBeat()
   {
      CountDownLatch cur = this.heartBeatLatch;
      if (cur != null)
      {
         cur.countDown();
      }
   }

   /**
    * Tests whether the current link of this session (if any) is alive, by sending a heart-beat and waiting up to 5 seconds for any received data.
    *
    * @return true if this session has a link, which reacts to the heart-beat or sends any other data.
    */
   boolean probeLiveness()
   {
      TransactionComm cur = this.comm;
      if (cur == null || !cur.isConnected())
      {
         return false;
      }

      CountDownLatch latch = new CountDownLatch(1);
      this.heartBeatLatch = latch;
      try
      {
         if (!cur.sendHeartBeat())
         {
            return false;
         }

         return latch.await(5000, TimeUnit.MILLISECONDS);
      }
      catch (final IOException e)
      {
         return false; // Socket meanwhile closed
      }
      catch (final RuntimeException e)
      {
         if (isWebSocketException(e)) // Socket meanwhile closed
         {
            return false;
         }

         throw e;
      }
      catch (final InterruptedException e)
      {
         Thread.currentThread().interrupt();
         return false;
      }
      finally
      {
         this.heartBeatLatch = null;
      }
   }

   /**
    * Reconnects either immediately or, after pausing it, to the session of the given ID.
    *
    * @param reconnectID the ID session to connect to.
    */
   private void reconnect(final String reconnectID)
   {
      int closeCode;
      SessionID oldSessionID = SessionID.lookup(reconnectID);
      SessionTransMgr oldSessionTransMgr = oldSessionID != null ? (SessionTransMgr)oldSessionID.getTransactionManager() : null;
      // Every failing path breaks out of this loop with a close code
      while(true)
      {
         if (oldSessionTransMgr == null)
         {
            if (SessionID.isDisposedID(reconnectID))
            {
               closeCode = 4001;
               ILog.INFO(SessionID.class, "Attempt from " + this.sessionID.getLogString() + " to reconnect to session ID " + SessionID.maskID(reconnectID) + " failed: it has been disposed of");
            }
            else
            {
               // Unknown session ID: possible attack
               ILog.WARNING(SessionID.class, "Attempt from " + this.sessionID.getLogString() + " to reconnect to session ID " + SessionID.maskID(reconnectID) + " failed: possible attack?", "Reconnection session = " + this.sessionID.getFullLogInfo());
               dispose(true);
               return;
            }
            
            break;
         }

         if (oldSessionTransMgr.matchesReconnectToken(this.reconnectState.reconnectToken))
         {
            ILog.INFO(SessionID.class, "Reconnection to session ID " + SessionID.maskID(reconnectID) + " from " + this.sessionID.getLogString()
                  + (this.reconnectState.reconnectToken != null ? " with the session's reconnect token" : " without a reconnect token"));

            synchronized (oldSessionTransMgr) // Simultaneously check if oldSessionTransMgr is reconnecting and set it
            {
               if (oldSessionTransMgr.reconnectState != null) // Another reconnection is in progress
               {
                  closeCode = 4002;
                  ILog.WARNING(SessionID.class, "Cannot reconnect to already reconnecting session ID " + SessionID.maskID(reconnectID) + " from " + this.sessionID.getLogString());
                  break;
               }
               
               oldSessionTransMgr.reconnectState = new ReconnectState();
               try
               {
                  SessionConnectionStatistics.State oldSessionTransMgrCurrState = oldSessionTransMgr.getCurrentState();
                  switch (oldSessionTransMgrCurrState)
                  {
                     case INITIALIZING:
                     case CLOSING:
                     case CONNECTED:
                     {
                        if (this.reconnectAttempts++ >= 5)
                        {
                           closeCode = 4002;
                           ILog.WARNING(SessionID.class, "Cannot reconnect to " + oldSessionTransMgrCurrState + " session ID " + SessionID.maskID(reconnectID)
                              + " from " + this.sessionID.getLogString() + ", retried connection " + this.reconnectAttempts + " times with a waiting period of " + 300 + " milliseconds");
                           break;
                        }
                        

                        oldSessionTransMgr.reconnectState = null;
                        
                        boolean hadToken = this.reconnectState.reconnectToken != null;
                        // Pause the other session and retry later. Without a token, the other session must not answer the liveness probe.
                        VirtualThreads.getVirtualThreads().startThread(()->
                        {
                           if (!hadToken && oldSessionTransMgr.probeLiveness())
                           {
                              ILog.WARNING(SessionID.class, "Cannot reconnect to " + oldSessionTransMgrCurrState + " session ID "
                                    + SessionID.maskID(reconnectID) + " from " + this.sessionID.getLogString() + " without a reconnect token: the session's link answered the liveness probe, session occupied");
                              this.reconnectState = null;
                              closeComm(4002);
                              dispose(false);
                              return;
                           }

                           ILog.WARNING(SessionID.class, "Reconnect to " + oldSessionTransMgrCurrState + " session ID " + SessionID.maskID(reconnectID) + " from " + this.sessionID.getLogString()
                                 + (hadToken ? " with the session's reconnect token" : " without a reconnect token, the session's link did not answer the liveness probe") + " --> pausing other session and attempting a retry.");
                           if (!oldSessionTransMgr.doPause())
                           {
                              oldSessionTransMgr.pauseConnection();
                           }

                           try
                           {
                              Thread.sleep(300);
                           }
                           catch (InterruptedException ex)
                           {
                              // Nothing to do
                           }

                           ILog.WARNING(SessionID.class, "Retry of reconnection to session ID " + SessionID.maskID(reconnectID) + " from " + this.sessionID.getLogString() + " again");
                           reconnect(reconnectID);
                        }
                        );

                        return; // re-try
                     }

                     case PAUSED:
                     case BROKEN:
                     {
                        synchronized (this)
                        {
                           SendTransaction[] resendTrans = oldSessionTransMgr.getBacklogTransactions(reconnectState.receiveSerial);
                           if (resendTrans == null)
                           {
                              closeCode = 4003;
                              break;
                           }

                           SendTransaction mtManagement = createManagementTransaction(11);
                           this.receiveSerial = oldSessionTransMgr.receiveSerial;
                           this.sendSerial = oldSessionTransMgr.sendSerial;
                           if (oldSessionTransMgr.readCache != null && oldSessionTransMgr.readCache != this.readCache)
                           {
                              this.readCache.putAll(oldSessionTransMgr.readCache);
                           }
                           
                           mtManagement.appendUShort(this.receiveSerial);
                           mtManagement.appendUnsigned(resendTrans.length);
                           // New reconnect token, activated only when the client acknowledges the reconnection
                           String newReconnectToken = createRandomToken();
                           oldSessionTransMgr.pendingReconnectToken = newReconnectToken;
                           this.sessionToken = oldSessionTransMgr.sessionToken;
                           this.pendingReconnectToken = newReconnectToken;
                           mtManagement.appendString(newReconnectToken, false);
                           sendRaw(mtManagement, 0, true);
                           if (resendTrans.length > 0)
                           {
                              for (SendTransaction theTrans : resendTrans)
                              {
                                 SendTransaction mtSendTrans = createManagementTransaction(12);
                                 mtSendTrans.append(theTrans);
                                 sendRaw(mtSendTrans, 0, true);
                              }
                           }

                           // Take over the session of the old instance
                           SessionID reconnectedSessionID = oldSessionTransMgr.sessionID;
                           this.reconnectState.oldSessionID = this.sessionID;
                           this.sessionID = reconnectedSessionID;
                           this.reconnectState.oldStatistics = this.statistics;
                           this.statistics = oldSessionTransMgr.statistics;
                        }

                        ILog.INFO(SessionID.class, "Waiting for Client acknowledge of successful reconnection of session " + this.sessionID.getLogString());
                        return;
                     }

                     case DISPOSED:
                     case DISPOSED_ABORT:
                        closeCode = 4001;
                        break;

                     default:
                     {
                        ILog.SEVERE(getClass(), "Unknown current connection state = " + oldSessionTransMgrCurrState, "Reconnection session = " + this.sessionID.getFullLogInfo());
                        dispose(true);
                        return;
                     }
                  }
               }
               finally
               {
                  oldSessionTransMgr.reconnectState = null;
               }
               
               break;
            }
         }
         else
         {
            ILog.WARNING(SessionID.class, "Attempt from " + this.sessionID.getLogString() + " to reconnect to session ID " + SessionID.maskID(reconnectID) + " refused: the reconnect token does not match");
            closeCode = 4001;
            break;
         }
      }

      // Reconnect failed
      this.reconnectState = null;
      closeComm(closeCode);
      dispose(false);
   }
   
   private SendTransaction createManagementTransaction(int subMngtCode)
   {
      SendTransaction trans = new SendTransaction();
      trans.appendByte(127);
      trans.appendByte(subMngtCode);
      return trans;
   }

   public void requestPingPong()
   {
      SendTransaction mtManagement = createManagementTransaction(250);
      mtManagement.appendLong64(System.nanoTime());
      synchronized (this)
      {
         sendRaw(mtManagement, 0, true);
      }
   }
   
   private void sendPong(long sendNanoTime)
   {
      SendTransaction mtManagement = createManagementTransaction(251);
      mtManagement.appendLong64(sendNanoTime);
      synchronized (this)
      {
         sendRaw(mtManagement, 0, true);
      }
   }

   public boolean sendTransaction(SendTransaction transaction)
   {
      SendTransaction mbTrans = createManagementTransaction(252);
      synchronized (this)
      {
         mbTrans.appendUShort(this.receiveSerial);
         transaction.append(mbTrans);
         int cachedSendSerial = this.sendSerial; // Needed upon re-sending this buffered transactions in reconnection
         this.sendSerial = this.sendSerial + 1;
         if (this.sendSerial > 65535)
         {
            this.sendSerial = 1;
         }
         
         this.sendBacklog[this.backlogIndex] = transaction;
         this.backlogIndex = (this.backlogIndex + 1) % this.sendBacklog.length;
         this.statistics.onSent(transaction);
         return sendRaw(transaction, cachedSendSerial, false);
      }
   }

   public void closeClientAuthenticationInfo(String reason)
   {
      TransactionComm oldComm = this.comm;
      if (oldComm != null)
      {
         oldComm.close(4005, "iz!4005!" + reason);
      }
      
      this.dispose(true);
   }
   
   public void closeClient(String reason)
   {
      this.closeClient(4004, reason);
   }

   /**
    * Closes the client, for whatever reason.
    * 
    * @param closeCode the code to send with the close action.
    * @param reason (informative only) indicating why the close action happens.
    */
   public void closeClient(int closeCode, String reason)
   {
      TransactionComm oldComm = this.comm;
      if (oldComm != null)
      {
         oldComm.close(closeCode, "iz!" + closeCode + "!" + reason);
      }
      
      this.dispose(true);
   }

   private boolean sendRaw(SendTransaction trans, int sendSerial, boolean normalTrans)
   {
      if (normalTrans)
      {
         this.statistics.onSent(trans.getTotalSendSize());
      }
      
      TransactionComm curComm = this.comm;
      if (curComm != null && !curComm.isClosed()) // Closing is ok
      {
         try
         {
            curComm.send(trans, sendSerial, curComm.isCompressionSupported());
            return true;
         }
         catch (final EOFException ex)
         {
            ILog.WARNING(getClass(), "Failed sending transaction, EOF: " + ex.getMessage());
         }
         catch (final IOException ex)
         {
            ILog.WARNING(getClass(), "Failed sending transaction: " + ILog.brief(ex));
         }
         catch (final RuntimeException ex)
         {
            if (isWebSocketException(ex)) // Socket is closed
            {
               ILog.WARNING(getClass(), "Failed sending transaction: " + ILog.brief(ex));
            }
            else
            {
               throw ex;
            }
         }
      }
      else
      {
         ILog.WARNING(getClass(), "Communication to client closed, failed sending transaction, session " + this.sessionID.getLogString());
         if (normalTrans)
         {
            trans.close();
         }
      }

      return false;
   }

   /**
    * Determines the back-log range of the transactions sent from the given serial on, and clears the older transactions from the back-log.
    * 
    * @param receiveSerial the serial of the first transaction not received by the remote.
    * @param properties if not null, receives the count and the start index of the range.
    * @return true if the range could be determined.
    */
   private synchronized boolean prepareBacklog(int receiveSerial, int[] properties)
   {
      int sizeToRead = 0;
      int startIndex = -1;
      boolean errorEmpty = false;
      if (receiveSerial == this.sendSerial)
      {
         errorEmpty = true;
      }
      else
      {
         sizeToRead = this.sendSerial > receiveSerial ? this.sendSerial - receiveSerial // normal case
               : this.sendSerial + 65535 - receiveSerial; // overflow
         int sendBufferSize = this.sendBacklog.length;
         if (sizeToRead <= 0)
         {
            ILog.SEVERE(getClass(), "Failed getBacklogSendTransactions: count is invalid = " + sizeToRead, "Session = " + this.sessionID.getFullLogInfo());
         }
         else if (sizeToRead > sendBufferSize)
         {
            ILog.WARNING(getClass(), "Reconnection to session " + this.sessionID + " impossible, transaction back-log is too deep", "Requested size = " + sizeToRead,
                  "Maximum available = " + sendBufferSize, "Session = " + this.sessionID.getFullLogInfo());
         }
         else
         {
            startIndex = (this.backlogIndex - sizeToRead + sendBufferSize) % sendBufferSize;
            // Clear the transactions that precede the requested ones
            if (startIndex != this.backlogIndex)
            {
               for (int i = (startIndex - 1 + sendBufferSize) % sendBufferSize; i != this.backlogIndex; i = (i - 1 + sendBufferSize) % sendBufferSize)
               {
                  this.sendBacklog[i] = null;
               }
            }

            errorEmpty = true;
         }
      }
   
      if (properties != null)
      {
         properties[0] = sizeToRead;
         properties[1] = startIndex;
      }
   
      return errorEmpty;
   }
   
   /**
    * Returns the back-log transactions to re-send.
    * @param receiveSerial start serial for searching the transactions to send.
    * @return the transactions, or null on failure.
    */
   private synchronized SendTransaction[] getBacklogTransactions(int receiveSerial)
   {
      int[] result = new int[2];
      if (!prepareBacklog(receiveSerial, result))
      {
         return null;
      }

      int sendBufferSize = this.sendBacklog.length;
      int txListSize = result[0];
      SendTransaction[] resendTrans = new SendTransaction[txListSize];
      for (int j = 0, i = result[1]; j < txListSize; j++, i = (i + 1) % sendBufferSize)
      {
         SendTransaction theTrans = this.sendBacklog[i];
         if (theTrans == null)
         {
            ILog.SEVERE(getClass(), "Failed getBacklogSendTransactions: backlog transaction has already been cleared", "Index = " + i, "Session = " + this.sessionID.getFullLogInfo());
            return null;
         }
         
         resendTrans[j] = theTrans;
      }
      
      return resendTrans;
   }
   
   private static class ReconnectState
   {
      private String reconnectID;
      private int receiveSerial;
      // If != null, the token the reconnecting client presented
      private String reconnectToken;
      // The SessionID of the reconnecting instance, replaced by the reconnected session's one
      private SessionID oldSessionID;
      // The statistics of the reconnecting instance
      private SessionStatistics oldStatistics;
   }
}
