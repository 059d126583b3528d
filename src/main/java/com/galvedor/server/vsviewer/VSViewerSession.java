package com.galvedor.server.vsviewer;

import com.galvedor.ILog;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.gyro.FocusEvent;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IFocusEngine;
import com.galvedor.gyro.IFocusListener;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IProxyImplementor;
import com.galvedor.prop.IProxyRemovedListener;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ProxyPropCnr;
import com.galvedor.prop.vs.VSGroup;
import com.galvedor.server.app.VirtualsContainer;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.gyro.AppSessionGyro;

import java.util.ArrayList;

/**
 * A client session opened with the VSViewer, attached to an application's [AppSessionGyro].
 * <p>It serves proxies of the application's VirtualSpaces to the client through its [ClientProps], and keeps the
 * focus prop of these client props in line with the focus engine of the VirtualSpaces group.
 * <p>In a read-only session, the first change coming from the viewer is logged as refused.
 */
class VSViewerSession implements IFocusListener {

  /** The [VSViewerTransactionProcessor] hosting this [VSViewerSession]. */
  private final VSViewerTransactionProcessor transactionProcessor;

  /** The application session this viewer is attached to. */
  private final AppSessionGyro appSessionGyro;
  /** [ClientProps] for the props that this [VSViewerSession] serves to the client. */
  private final ClientProps clientProps;

  /** The [IFocusEngine] of the VirtualSpaces group. */
  private final IFocusEngine focusEngine;

  /** Set once a refused change has been logged, so that the next ones are not. */
  private boolean refusalLogged;
  /** The thread running [#runInViewerThread], to restrict [#onViewerEvent] to the changes made by the viewer. */
  private volatile Thread viewerThread;

  /**
   * [VSViewerSession] constructor.
   * @param transactionProcessor [VSViewerTransactionProcessor] hosting the created [VSViewerSession].
   * @param appSessionGyro [AppSessionGyro] of the application the viewer is attached to.
   * @param clientProps [ClientProps] for the props that this [VSViewerSession] serves to the client.
   * @param readOnly true if the session is read-only.
   */
  VSViewerSession(final VSViewerTransactionProcessor transactionProcessor, final AppSessionGyro appSessionGyro, final ClientProps clientProps, final boolean readOnly) {

    // The proxies below and the focus listener use these fields, so they are set before anything
    // else in the constructor.
    this.transactionProcessor = transactionProcessor;
    this.appSessionGyro = appSessionGyro;
    this.clientProps = clientProps;

    ILog.INFO(this.getClass(), "VSViewer session attached to the application '" + appSessionGyro.getAppID() + "', read-only = " + readOnly);

    // Serves the VirtualizedVirtualSpaces to the client through this [ServerVSViewerPropCnr].
    final ServerVSViewerPropCnr vs_VirtualizedVirtualSpaces = new ServerVSViewerPropCnr();

    // Hidden modules get no proxy of their own; their root names filter the virtualized VirtualSpaces.
    final ArrayList<ModuleProjectPropCnr> modules = new ArrayList<>();
    // Root names of the hidden modules; these modules get no proxy, and their names become the
    // origins filtered out of the virtualized VirtualSpaces.
    final ArrayList<String> SignInModules = new ArrayList<>();

    for (final ModuleProjectPropCnr moduleProjectPropCnr : appSessionGyro.getAppPropCnr().getModuleProjects())
      if(VSViewerAccess.isHiddenModule(moduleProjectPropCnr))
        SignInModules.add(moduleProjectPropCnr.getRootName(moduleProjectPropCnr));
      else
        modules.add(moduleProjectPropCnr);

    // With no hidden module this array is empty, and createVisibilityFilter then returns null, so
    // the virtualized proxy is built without a filter.
    final String[] origins = SignInModules.toArray(new String[SignInModules.size()]);
    if(origins.length > 0)
      ILog.INFO(this.getClass(), "VSViewer session: the VirtualSpaces of the SignIn module are not shown (only a server started with -Diizi.allow.vsviewer.admin=true shows them)");

    // The app's VirtualSpaces [PropCnr].
    final PropCnr virtualSpaces = ((VirtualsContainer)appSessionGyro.getVirtualSpaceVirtualsContainer()).getContainer();

    // Only this proxy carries a removal listener and the visibility filter; the module proxies get
    // neither.
    vs_VirtualizedVirtualSpaces.addProp2(VSViewerSession.createProxy(Atom.get("Virtualized VirtualSpaces"), virtualSpaces, ServerVSViewerPropCnr.class, readOnly, proxyPropCnr -> {

      // When the proxy is removed, the serviced client is closed.
      transactionProcessor.closeClient("Client application has been closed");
    }

    , VSViewerSession.createVisibilityFilter(virtualSpaces, origins)));

    // One proxy per shown module, of its "vs" container.
    for(final ModuleProjectPropCnr moduleProjectPropCnr : modules)
      vs_VirtualizedVirtualSpaces.addProp2(VSViewerSession.createProxy(Atom.get("Module " + moduleProjectPropCnr.getPropName()), moduleProjectPropCnr.getProp("vs", PropCnr.class), ModuleProjectPropCnr.class, readOnly, null));

    // A read-only session listens for the changes coming from the viewer.
   if(readOnly) {
		// Only a read-only session listens, since onViewerEvent exists only to log a refused
		// change.
		vs_VirtualizedVirtualSpaces.addPropListener(this :: onViewerEvent);
   }

    // The focus engine of the VirtualSpaces group, followed into the client props.
    focusEngine = appSessionGyro.getFocusEngine(new VSGroup());

    // The listener is added before the first update, so a focus change made in between is still
    // seen through onFocusChanged.
    focusEngine.addFocusListener(this);
    this.updateFocusProp();

    // Serves the proxies to the client.
    clientProps.addProp2(vs_VirtualizedVirtualSpaces);
  }

  // ═════════════════════════════════════════════
  // Proxies
  // ══════════════════════

  /**
   * Creates a [ProxyPropCnr] of the [container] whose proxy class is [proxyClass].
   * @param atom [Atom] < the created [ProxyPropCnr].
   * @param container [PropCnr] < the contained props.
   * @param proxyClass [Class] < the proxy class of the [ProxyPropCnr].
   * @param readOnly boolean < true if the session is read-only.
   * @param onCloseProxy [IProxyRemovedListener] < the listener of the proxy removal, or null.
   * @return [ProxyPropCnr] < the created [ProxyPropCnr].
   */
  static ProxyPropCnr createProxy(final Atom atom, final PropCnr container, final Class<?> proxyClass, final boolean readOnly, final IProxyRemovedListener onCloseProxy) {
    return (VSViewerSession.createProxy(atom, container, proxyClass, readOnly, onCloseProxy, null));
  }

  /**
   * Variant of [#createProxy] with an [IProxyImplementor].
   * @param atom [Atom] < the created [ProxyPropCnr].
   * @param container [PropCnr] < the contained props.
   * @param proxyClass [Class] < the proxy class of the [ProxyPropCnr].
   * @param readOnly boolean < true if the session is read-only.
   * @param onCloseProxy [IProxyRemovedListener] < the listener of the proxy removal, or null.
   * @param  proxyPropCnrImplementor [IProxyImplementor] < the implementor, or null.
   * @return [ProxyPropCnr] < the created [ProxyPropCnr].
   */
  static ProxyPropCnr createProxy(final Atom atom, final PropCnr container, final Class<?> proxyClass, final boolean readOnly, final IProxyRemovedListener onCloseProxy, final IProxyImplementor proxyPropCnrImplementor) {

    // The read-only flag is passed negated, so a read-only session gives false here.
    return (new ProxyPropCnr(atom, container, !readOnly, true, onCloseProxy, proxyPropCnrImplementor) {
      // The anonymous subclass lets each proxy report the class chosen by the caller.
      @Override
      public Class<?> getProxyClass() {
        return (proxyClass);
      }
    });
  }

  /**
   * Builds the [IProxyImplementor] that hides from the viewer the private props, and the direct children of the
   * [container] whose original reference is one of the hidden [origins].
   * @param container [PropCnr] < the container whose direct children are filtered.
   * @param origins [String][] < the root names of the hidden modules.
   * @return [IProxyImplementor] < the filter, or null if no module is hidden.
   */
  static IProxyImplementor createVisibilityFilter(final PropCnr container, final String[] origins) {

    // Returning null here is the same as calling the overload without an implementor.
    if(origins.length == 0) {
      return (null);
    }
    return (gProp -> {

      // Private props are hidden at every depth, not only among the direct children.
      if(gProp.isPropPrivate() == true) {
        return (false);
      }
      // Props deeper than the direct children are shown once they pass the private check; only a
      // hidden direct child hides its subtree.
      if(gProp.getParent() != container) {
        return (true);
      }
      // A direct child that is not a PropCnr has no original reference and passes null to
      // isHiddenOrigin.
      return (!VSViewerAccess.isHiddenOrigin((gProp instanceof PropCnr ? ((PropCnr)gProp).getString("$originalReference") : null), origins));
    });
  }

  // ═════════════════════════════════════════════
  // Viewer thread
  // ══════════════

  /**
   * Runs the given [runnable] with the current thread recorded as the viewer thread, so that [#onViewerEvent]
   * only handles the changes it makes.
   * @param runnable [Runnable] < the work to run.
   */
  void runInViewerThread(final Runnable runnable) {

    // Cleared in finally, so a runnable that throws does not leave this thread recorded and events
    // from later work are not taken as the viewer's.
    this.viewerThread = Thread.currentThread();
    try {
      runnable.run();
    }
    finally {
      this.viewerThread = null;
    }
  }

  // ═════════════════════════════════════════════
  // Closure
  // ════════

  /**
   * Stops following the focus engine.
   */
  void detach() {

    this.focusEngine.removeFocusListener(this);
  }

  // ═════════════════════════════════════════════
  // Focus
  // ══════════════════════

  /**
   * The focus has changed: updates the focus prop of the [clientProps].
   */
  @Override
  public void onFocusChanged(final FocusEvent focusEvent) {

    this.updateFocusProp();
  }

  /**
   * Sets the current focus on the client.
   */
  private void updateFocusProp() {
    final IFocusComp iFocusComp = this.focusEngine.getCurrentFocus();

    // With no current focus the client gets an empty string rather than null.
    this.clientProps.setString(Atom.FOCUS, iFocusComp != null ? iFocusComp.getReferencePropName() : "");
  }

  // ═════════════════════════════════════════════
  // Viewer changes
  // ═════════════════

  /**
   * Listens to the proxies of a read-only session, and logs the first change made by the viewer.
   */
  private void onViewerEvent(final GEvent gEvent) {

    // Only the changes made in the viewer thread, and only once per session.
    if(this.refusalLogged == true || Thread.currentThread() != this.viewerThread) {
      return;
    }

    // Only the listed event IDs are logged; any other ID, 5 for instance, returns without setting
    // refusalLogged, so a later listed event can still be logged.
    switch(gEvent.getEventID()) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 6:
      case 7:
      case 8:
      case 99: {
        // The flag is set before the message is built, so even if building it fails, the session
        // does not try to log again.
        this.refusalLogged = true;
        // For a PropCnrEvent the changed prop is the event's property; for other events it is the
        // event source.
        final GProp gProp = gEvent instanceof PropCnrEvent propCnrEvent ? propCnrEvent.getProperty() : gEvent.getSource();
        ILog.INFO(this.getClass(), "VSViewer read-only session: a change from the viewer was refused for '" + gProp.getFullPropName() + "' (the application's VirtualSpaces are unchanged; further refused changes of this session are not logged)");
        break;
      }
      default:
        break;
    }
  }
}
