/*
 * Keeps a property container that links a virtualized monitor with a server end point through
 * numbered remote events. Event 1 asks for plugins and is answered with event 2. Event 3 makes
 * populateMonitor add the server settings with secrets cleared, a server type and a live list of
 * end points, then send event 4. Once populated, the container is registered as the server's end
 * point listener, so created or disposed end points update the list until onPropDispose
 * unregisters it.
 */
package com.galvedor.server.monitor;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.prop.PasswordProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PushProps;
import com.galvedor.prop.StringMapProp;
import com.galvedor.prop.StringProp;
import com.galvedor.server.IEndPoint;
import com.galvedor.server.IEndPointListener;
import com.galvedor.server.JettyRunConfiguration;
import com.galvedor.server.ServerShell;
import com.galvedor.server.jakarta.JakartaEEServer;

import java.util.ArrayList;
import java.util.Arrays;

/** Monitor property container that exchanges remote events and tracks the server's end points. */
public class VirtualizedMonitorPropCnr 
extends PropCnr
implements IEndPointListener
{

/**
 * When true, remote events, population and end point changes are traced to standard error with the
 * current date.
 */
public static boolean DEBUG = false;
		
/** null in cloned instances */
private VirtualizedMonitorEndPoint endPoint;

/** null in cloned instances */
protected IVirtualizedMonitor monitor = null;
/**
 * Set only by populateMonitor; while non-null it marks that this container is registered as an end
 * point listener, which onPropDispose relies on.
 */
private ServerShell serverShell;
/**
 * Holds one EndPointPropCnr per end point; null before population and after disposal, which makes
 * the end point callbacks do nothing.
 */
private EndPointsPropCnr endPointsCnr;


public VirtualizedMonitorPropCnr ()
{
}

public VirtualizedMonitorPropCnr (Atom name, IVirtualizedMonitor monitor)
{
	super (name);
	this.monitor = monitor;
}

/** Clones without end point, monitor and server references */
@Override
public VirtualizedMonitorPropCnr clone ()
{
	try
		{
		VirtualizedMonitorPropCnr cpy = (VirtualizedMonitorPropCnr) super.clone();
		cpy.endPoint = null;
		cpy.monitor = null;
		cpy.serverShell = null;
		return cpy;
		}
	catch (CloneNotSupportedException e)
		{throw new InternalError ("Shouldn't be");}
}

void setEndPoint (VirtualizedMonitorEndPoint endPoint)
{this.endPoint = endPoint;}

/**
 * Works on a clone so the given container is left untouched. Password values are always blanked.
 * PKCS12 identities are cut at their first zero byte. The values of a StringMapProp named
 * "customApp" are blanked. Other secret string props are emptied, and other secret props are
 * removed from their parent.
 */
public static PropCnr cloneWithoutSecrets (PropCnr propCnr)
{
final PropCnr clone;
try
	{clone = propCnr.clone();}
catch (CloneNotSupportedException e)
	{throw new InternalError ("Shouldn't be", e);}

ArrayList<GProp> props = new ArrayList<GProp>();
// Gathers every GProp in the cloned tree, so the edits below reach nested containers too.
clone.getAllProps(new Class[] {GProp.class}, props);

for (GProp prop : props)
	{
	// A prop counts as secret if it is flagged so itself or is one of the push secrets named in
	// isPushSecret.
	final boolean secret = prop.isPropSecret() || isPushSecret(prop);

	if ((secret || (prop instanceof PasswordProp) || (prop instanceof PKCS12IdentityProp) || (prop instanceof StringMapProp)) && (prop.getParent() != null))
		{
		// Read-only is cleared first so the setters below can overwrite the value.
		prop.setPropReadOnly(false);
		
		try
			{
			if (prop instanceof PasswordProp pwProp)
				{
				pwProp.setPropValue(""); 
				}
			else if (prop instanceof PKCS12IdentityProp pkcs)
				{
				byte[] value = pkcs.getByteArray();
				
				if (value != null)
					{
					pkcs.setPropValue(truncateAtNull(value));
					}
				else if (secret)
					{
					// A secret identity with no bytes gets a single zero byte.
					pkcs.setPropValue(new byte[] {0});
					}
				
				}
			else if (prop instanceof StringMapProp mProp && prop.getPropName().equals("customApp"))
				{
				// Iterates over a copy of the keys, so the put calls never work on the key set
				// being walked.
				for (String key : new ArrayList<String> (mProp.getHashMap().keySet()))
					mProp.put (key, "");
				}
			else if (secret)
				{
				if (prop instanceof StringProp strProp)
					{
					strProp.setPropValue("");
					}
				else
					prop.getParent().removeProp2(prop);
				}
			}
		catch (PropException | RuntimeException e)	
			{
			// If blanking a value fails, the prop is dropped instead, so its old value does not
			// stay in the clone.
			prop.getParent().removeProp2(prop);
			}
		}
	}

return clone;
}

/** If byte array contains 0, chop the array right after the 0 byte, otherwise return a single 0 byte */
private static byte[] truncateAtNull (byte[] value)
{
// Finds the index of the first zero byte: {5,7,0,9} gives i=2 and returns {5,7,0}, while {5,7} or
// an empty array reaches i==length and returns {0}.
int i = 0;
for (i = 0; i < value.length; i++)
	if (value[i] == 0) break;
if (i == value.length)
	return new byte[] {0};
return Arrays.copyOf(value, i + 1);
}


/**
 * True only for props named "VPrivKey" or "fcmServiceAccount" whose parent is a PushProps.
 */
private static boolean isPushSecret (GProp<?> prop)
{
if (! (prop.getParent() instanceof PushProps))
	return false;

String name = prop.getPropName();
return ("VPrivKey".equals(name) || "fcmServiceAccount".equals(name));
}


/** Remote event 1: server plugins requested */
public void requestServerPlugins()
{triggerRemoteEvent (1);}

/** Remote event 3: browsable clients requested */
public void requestBrowsableClients()
{triggerRemoteEvent (3);}

@Override
public void onRemoteEvent (RemoteEvent remoteEvent)
{
if (DEBUG) System.err.println ("VirtualizedMonitorPropCnr.onRemoteEvent @" + Utilities.formatCurrentDate() + " --> " + remoteEvent);

// Handling events 1 and 3 needs endPoint and handling events 2 and 4 needs monitor, so each side
// of the link handles only the events meant for it; a clone has neither reference.
switch (remoteEvent.getLocalID())
	{
	case 1:
		{
		// Sends the end point's plugin string back to the peer as parameter "plugins" of event 2.
		String plugins = this.endPoint.getPlugins();
		PropCnr params = new PropCnr();
		params.setString("plugins", plugins);
		triggerRemoteEvent (2, params);
		break;
		}
	case 2:
		String plgns = remoteEvent.getParameters().getString("plugins");
		monitor.onServerPlugins(plgns);
		break;
	case 3:
		populateMonitor();
		break;
	case 4:
		monitor.onVMPopulated();
		break;
	default:
		// Unknown IDs are logged as severe and still passed to the superclass.
		ILog.SEVERE(getClass(), "Unknown remote event, local ID", remoteEvent);
		super.onRemoteEvent(remoteEvent);
		break;
	}
}

private void populateMonitor()
{
// Kept so onPropDispose can later remove this container as a listener from the same server.
this.serverShell = this.endPoint.getServer();

/* add a copy of the server settings without secrets */
PropCnr serverSettings = this.serverShell.getServerProperties().getServerSettings();
PropCnr clonedSettings = VirtualizedMonitorPropCnr.cloneWithoutSecrets (serverSettings);
addProp2 (clonedSettings);

/* set the server Type */
int serverType = 0;
final ServerShell server = this.endPoint.getServer();
if (server instanceof JettyRunConfiguration)
	serverType = 1;
else if (server instanceof JakartaEEServer)
	serverType = 2;
setInt ("serverType", serverType);

/* put the endpoints in a little propCnr */
this.endPointsCnr = new EndPointsPropCnr (Atom.get ("endPoints"));
addProp2(this.endPointsCnr);

/* add endpoint listener, which returns the current endpoints */
IEndPoint[] allEndPoints = server.addEndPointListener(this);
for (IEndPoint ep : allEndPoints)
	this.endPointsCnr.addProp2(new EndPointPropCnr(ep));

// Event 4 is sent only after the settings, type and end points are added, so the peer's
// onVMPopulated sees the full container.
triggerRemoteEvent (4);
if (DEBUG) System.err.println ("VirtualizedMonitorPropCnr.initialize @" + Utilities.formatCurrentDate());
}


/** Update endpoints for web client */
@Override
public void onEndPointCreated(IEndPoint ep)
{
// The field is read once into a local, so if onPropDispose clears it between the check and the
// call, the call cannot hit null.
EndPointsPropCnr cnr = this.endPointsCnr;
if (cnr != null)
	cnr.addProp2(new EndPointPropCnr(ep));
if (DEBUG) System.err.println ("VirtualizedMonitorPropCnr.onEndPointCreated @" + Utilities.formatCurrentDate() + " --> " + ep);
}

@Override
public void onEndPointDisposed(IEndPoint ep)
{
EndPointsPropCnr cnr = this.endPointsCnr;
if (cnr != null)
	cnr.removeProp2(EndPointPropCnr.forEndPoint(ep));
if (DEBUG) System.err.println ("VirtualizedMonitorPropCnr.onEndPointDisposed @" + Utilities.formatCurrentDate() + " --> " + ep);
}

@Override
protected void onPropDispose()
{
// Only a container that ran populateMonitor registered a listener, so clones and unpopulated
// instances skip the cleanup.
if (this.serverShell != null)
	{
	this.serverShell.removeEndPointListener(this);
	this.endPointsCnr = null;
	
	if (DEBUG) System.err.println ("VirtualizedMonitorPropCnr.onPropDispose @" + Utilities.formatCurrentDate());
	}

super.onPropDispose();
}


} // end class VirtualizedMonitorPropCnr
