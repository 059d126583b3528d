package com.galvedor.server;

import com.galvedor.NotFoundException;
import com.galvedor.mail.MailSender;
import com.galvedor.push.IPushNotificationService;
import com.galvedor.server.api.IWebServerRequestPrinter;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.hub.HubClusterKey;
import com.galvedor.server.hub.HubDefinition;
import com.galvedor.server.modules.IServerModule;
import com.galvedor.server.prop.ServerApplicationSetupException;
import com.galvedor.server.prop.ServerProps;
import com.galvedor.text.IEnumLocaleString;
import com.galvedor.txp.ITXPCoordinator;

import jakarta.mail.NoSuchProviderException;
import jakarta.mail.internet.AddressException;
import jakarta.servlet.http.HttpServlet;

import java.io.File;
import java.io.IOException;

/**
 * A server is also a push notification service and an application loader.
 */
public interface IServer extends IPushNotificationService, IAppLoader
{
  /**
   * Maximum valid length of an application ID or end-point ID.
   */
  public static final int MAX_VALID_APP_ID_LENGTH = 64;

  /**
   * Validates an application identifier.
   *
   * @return error text if invalid, null if valid.
   */
  public static InvalidAppID validateAppID(String id)
  {
    // id must not be null. A null result means the ID is valid; otherwise the first rule broken is
    // reported.
    final int length = id.length();

    if (length == 0)
      return InvalidAppID.EMPTY;

    // The length is counted in chars, so a 65-character ID is TOO_LONG.
    if (length > MAX_VALID_APP_ID_LENGTH)
      return InvalidAppID.TOO_LONG;

    char ch = id.charAt(0);
    // The first character must be an ASCII letter. Digits, '.', '_' and non-ASCII letters are
    // rejected, so "1app" gives INVALID_FIRST_CHAR.
    if (!((ch >= 'a'  &&  ch <= 'z')  ||  (ch >= 'A'  &&  ch <= 'Z')))
      return InvalidAppID.INVALID_FIRST_CHAR;

    int i = 1;

    while (i < length)
    {
      ch = id.charAt(i++);
      // Later characters may also be digits, '.' or '_'. "my.app_2" is valid, while "my-app" stops
      // at the '-' with INVALID_CHAR.
      if (!((ch >= 'a'  &&  ch <= 'z')  ||  (ch >= 'A'  &&  ch <= 'Z')  ||
            (ch >= '0'  &&  ch <= '9')  ||  ch == '.'  ||  ch == '_'))
        return InvalidAppID.INVALID_CHAR;
    }

    return null;
  }

  // Errors for invalid application ID text
  public enum InvalidAppID implements IEnumLocaleString
  {
    EMPTY("App ID is empty"),
    /**
     * The text states the limit of 64 and must be kept in step with MAX_VALID_APP_ID_LENGTH.
     */
    TOO_LONG("App ID is too long, maximum 64 characters is allowed"),
    INVALID_FIRST_CHAR("App ID invalid first character, must be A-Z or a-z"),
    INVALID_CHAR("App ID contains an invalid character, only A-Z, a-z, 0-9, . (dot), and _ (underscore) are allowed");

    InvalidAppID(String text)
    {
      this.englishText = text;
    }

    @Override
    public String getID()
    {
      return textID;
    }

    @Override
    public String getFallback()
    {
      return englishText;
    }

    public final String englishText;
    /**
     * The text key comes from the constant name, so TOO_LONG gives "server.appid.too_long".
     * Renaming a constant changes its key.
     */
    public final String textID = "server.appid." + name().toLowerCase();
  }

  /** 
   * Adds an optional listener to the server life-cycle;
   * @return true if added, false if it could not be added or was already added.
   * @see IServerDisposeListener.
   */
  boolean addDisposeListener(IServerDisposeListener listener);

  /** 
   * Removes a previously added optional listener to the server life-cycle.
   * @return true if removed, false if it could not be removed.
   * @see IServerDisposeListener.
   */
  boolean removeDisposeListener(IServerDisposeListener listener);
  
  /**
   * Starts the server.
   * @throws Throwable if there is an error during startup.
   */
  void startServer()
    throws Throwable;

  void onStartServer()
    throws Throwable;

  /** Loads server-side applications.
   *
   * @throws Throwable.
   */
  void loadApplications()
    throws Throwable;

  /** 
   * Adds a new server-side application.
   * @param appID the unique ID for this end-point: used by the server and clients.
   * @param appInstance the application definition.
   * @return the previous registration under this key, or null if none.
   * @throws ServerApplicationSetupException if the ID is invalid, or is already used, or any
   * validation is failing for any reason detailed in the message text.
   */
  AppDefinition registerApplication(String appID, AppDefinition appInstance)
    throws ServerApplicationSetupException;

  /**
   * Disposes all server.
   * <br>This method is not expected to throw an exception: any issue is logged by means of an iizi trace entry.
   * @return true if successfully disposed.
   */
  boolean dispose();


  /**
   * Gets the life-cycle state of this server.
   */
  State getState();


  /**
   * Server properties: They may be read by any thread of any session at any time.
   */
  ServerProps getServerProperties();


  /**
   * Hub configuration, including its cluster key.
   */
  HubDefinition getHubDefinition();


  /**
   * Current hub key to the cluster definition.
   */
  HubClusterKey getHubClusterKey();


  /**
   * Gets the first MailSender from this server, or create a default mail sender.
   *
   * @return the configured MailSender or a newly allocated default instance.
   * @throws NotFoundException if the mail configuration is missing or not set to "active".
   * @throws AddressException  if some Internet address do not parse.
   * @throws NoSuchProviderException
   * @throws IOException       if a properties file cannot be loaded.
   */
  MailSender getDefaultMailSender()
                throws NotFoundException, AddressException, NoSuchProviderException, IOException;

  /**
   * Gets a MailSender from this server matching a name.
   *
   * @param servername  the cfg/mail property name.
   * @return the MailSender configured.
   * @throws NotFoundException if the mail configuration is missing or not set to "active".
   * @throws AddressException  if some Internet address do not parse.
   * @throws NoSuchProviderException
   * @throws IOException       if a properties file cannot be loaded.
   */
  MailSender getMailSender(String servername)
                throws NotFoundException, AddressException, NoSuchProviderException, IOException;

  /**
   * Adds a configured server module.
   *
   * @param iModule
   * @return true if the module was added.
   */
  boolean addModule(IServerModule<?> iModule);


  /**
   * Removes a module from the current list, and shuts it down.
   *
   * @param iModule the module to shut down.
   * @return true if the module was found and removed.
   */
  boolean removeModule(IServerModule<?> iModule);


  /**
   * Registers the servlet.
   * @param wspath the servlet path
   * @param servletContext
   * @return true if the addition was successful
   */
  boolean registerServlet(String wspath, HttpServlet servletContext);


  /**
   * Removes a previously registered servlet.
   * See registerServlet().
   * @param ws the servlet path
   * @param servletContext
   * @return true if the removal was successful.
   */
  boolean unregisterServlet(String ws, HttpServlet servletContext);


  /**
   * Gets all the existing end-points, or an empty array if none. This array
   * snapshots the existing agents at this time.
   *
   * @return a new array.
   */
  IEndPoint[] getEndPointsInstances();


  void onEndPointDisposed(IEndPoint agentInstance);



  /**
   * Adds an end-point listener
   *
   * @param agentListener the listener to add.
   * @return existing end-point instances, or empty array of none
   */
  IEndPoint[] addEndPointListener(IEndPointListener agentListener);


  /**
   * Removes a previously added end-point listener
   */
  boolean removeEndPointListener(IEndPointListener agentListener);
    
    
  /**
   * Gives access to the TXP Transaction Coordinator.
   * @return the transaction coordinator, or null after the server has been shut down
   */
  ITXPCoordinator getTXPCoordinator();
    
  /**
   * The constants are declared in life-cycle order. Reordering them changes ordinal() and
   * compareTo results.
   */
  enum State
  {
    /** The server has just been created */
    NOT_STARTED,

    /** The server is being started */
    STARTING,

    /** The server is now fully started */
    STARTED,

    /** In the process of shutting down */
    STOPPING,

    /** Terminated */
    STOPPED,
  }
  

  /** Gets the root directory path valid at this time, for resolving embedded relative paths. */
  String getRootDirectory();
  
  
  /** Gets the root directory valid at this time, for resolving embedded relative paths. */
  File getRootCanonicalDirectory();


  /**
   * Registers a new server request printer instance.
   */
  boolean registerRequestPrinter(String path, IWebServerRequestPrinter printer);


  /**
   * Unregisters an existing server request printer.
   */
  boolean unregisterRequestPrinter(String path, IWebServerRequestPrinter printer);  
}
