package com.galvedor.server;

import com.galvedor.SessionInfo;
import com.galvedor.comm.IServerWebSocketCommListener;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.virtual.ThreadGroupType;

/**
 * An end-point. Interface common to the client session Agents and the internal
 * service endpoints. The type identifies which IAgent behavior is required.
 * 
 */
public interface IEndPoint
{
  /**
   * Attribute used to store the end point instance in the session info. @see
   * getSessionInstance;
   */
  public static final String STORAGE_NAME = IEndPoint.class.getName();

  /**
   * The default end point heart beat interval, in milliseconds: 15 seconds.
   */
  public static final long   DEFAULT_HEARTBEAT_INTERVAL = 15000L;

  /**
   * Gets the current end point instance, stored in the current session.
   * 
   * @return the end point instance, or null if no end point instance exists.
   */
  public static IEndPoint getSessionInstance()
  {
    SessionInfo sinfo = SessionInfo.getSessionInfo();
    // Returns null when no session is bound to the current thread, or when no end point is stored
    // under STORAGE_NAME.
    return (sinfo == null) ? null : sinfo.getPrivateData(STORAGE_NAME, IEndPoint.class);
  }

  /**
   * Each type carries a display text and the ThreadGroupType its threads run under. Server,
   * license manager, remote monitor and external module types all share SERVER_SESSION.
   */
  public enum Type
  {
    /** Server */
    SERVER("Server", ThreadGroupType.SERVER_SESSION),

    /** Design (server agent within a client session) */
    EDITOR("Designer", ThreadGroupType.CLIENT_SESSION),

    /** Java client (server agent within a client session) */
    JAVA_CLIENT("Java client", ThreadGroupType.CLIENT_SESSION),

    /** JavaScript client */
    JAVASCRIPT_CLIENT("JavaScript client", ThreadGroupType.CLIENT_SESSION),

    /** VirtualSpace viewer */
    VS_VIEWER("VirtualSpace Viewer", ThreadGroupType.VSVIEWER_SESSION),

    /** License manager. */
    LICENSE_MANAGER("License Manager", ThreadGroupType.SERVER_SESSION),

    /** Remote server monitor. */
    REMOTE("Server Monitor", ThreadGroupType.SERVER_SESSION),

    /** External to the server **/
    EXTERNAL_MODULE("External Server Module", ThreadGroupType.SERVER_SESSION),;

    private final String          description;
    private final ThreadGroupType threadGroupType;


    Type(String description, ThreadGroupType threadGroupType)
    {
      this.description = description;
      this.threadGroupType = threadGroupType;
    }

    /** Gives a text describing the type of connection: Designer, Runtime, etc. */
    public String getDescription()
    {
      return description;
    }

    public ThreadGroupType getThreadGroupType()
    {
      return threadGroupType;
    }
  }

  /**
   * Gets the agent type. One agent type is associated to each agent thread, and does not change during the agent life.
   *
   * @return the agent type
   */
  Type getEndPointType();

  /** Gets the agent name. */
  String getEndPointName();

  /** Gets the server created session ID. */
  long getServerSessionID();

  /** Gets the attached agent session, or null if none. */
  SessionInfo getSessionInfo();

  /**
   * Disposes of this agent: called by the server. Must clean up anything that must be released, like the connection and any
   * allocated resource.
   */
  boolean dispose();


  /** Gets the attached server instance. */
  ServerShell getServer();
  
  IServerWebSocketCommListener getWebSocketCommListener(IWebSocketComm ws);
}
