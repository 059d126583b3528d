package com.galvedor.prop.vs;

import com.galvedor.ILog;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.OnVSDestroy;
import com.galvedor.api.vs.OnVSFocus;
import com.galvedor.api.vs.OnVSState;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSBaseEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSDestroyEvent;
import com.galvedor.api.vs.VSFocusEvent;
import com.galvedor.api.vs.VSStateEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.UIComp;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class bound to a virtual space (see {@link com.galvedor.api.vs.VS}) and its handlers, found
 * when the space is prepared. When an application session makes its copy of the space, an instance
 * of the class is made for the copy, with the public constructor without arguments, and the copy
 * calls its handlers on its events. A handler that throws has the exception logged.
 */
public final class VSParticipants {

	/** The handler annotations, each with the event class its handlers take. */
	private static final Map<Class<? extends Annotation>, Class<?>> EVENTS = Map.of(
			OnVSCreate.class, VSCreateEvent.class,
			OnVSDestroy.class, VSDestroyEvent.class,
			OnVSAction.class, VSActionEvent.class,
			OnVSChange.class, VSChangeEvent.class,
			OnVSFocus.class, VSFocusEvent.class,
			OnVSState.class, VSStateEvent.class);

	private final VirtualSpace virtualSpace;

	/** The bound class, null when none is bound. */
	private volatile Class<?> boundClass;

	/** Per handler annotation, the handlers per component path. */
	private volatile Map<Class<? extends Annotation>, Map<String, List<Method>>> handlers = Collections.emptyMap();

	VSParticipants(VirtualSpace virtualSpace) {
		this.virtualSpace = virtualSpace;
	}

	/**
	 * @return the class bound to the space, or null
	 */
	public Class<?> getBoundClass() {
		return boundClass;
	}

	/**
	 * Binds a class to the space: it must be annotated {@link VS} with the reference of the space and
	 * not refOnly; each handler must be public, take the event of its annotation and name a component
	 * of the space of the annotation's kind.
	 *
	 * @param errors receives what is wrong with the class and its handlers
	 */
	void prepare(Class<?> c, List<Throwable> errors) {
		final VS vs = c.getAnnotation(VS.class);
		final String reference = virtualSpace.getReferencePropName();
		if(vs == null) {
			errors.add(new PropException(virtualSpace, "Class " + c.getName() + " of VirtualSpace " + reference + " is not annotated @VS")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return;
		}
		if(vs.refOnly()) {
			errors.add(new PropException(virtualSpace, "Class " + c.getName() + " of VirtualSpace " + reference + " is @VS refOnly: it is not made")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return;
		}
		if(!vs.ref().equals(reference))
			errors.add(new PropException(virtualSpace, "Class " + c.getName() + " is annotated @VS(ref=\"" + vs.ref() + "\") but bound to VirtualSpace " + reference)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		final Map<Class<? extends Annotation>, Map<String, List<Method>>> map = new HashMap<>();
		for(final Method m : c.getMethods()) {
			for(final Map.Entry<Class<? extends Annotation>, Class<?>> e : EVENTS.entrySet()) {
				for(final Annotation a : m.getAnnotationsByType(e.getKey())) {
					final String path = pathOf(a);
					final String error = checkHandler(m, e.getValue(), e.getKey(), path);
					if(error != null) {
						errors.add(new PropException(virtualSpace, "Method " + m.getName() + " of class " + c.getName() + " for VirtualSpace " + reference + ": " + error)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						continue;
					}
					map.computeIfAbsent(e.getKey(), k -> new HashMap<>()).computeIfAbsent(path, k -> new ArrayList<>()).add(m);
				}
			}
		}
		try {
			c.getConstructor();
		}
		catch(final NoSuchMethodException e) {
			errors.add(new PropException(virtualSpace, "Class " + c.getName() + " of VirtualSpace " + reference + " has no public constructor without arguments", e)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return;
		}
		handlers = map;
		boundClass = c;
	}

	private static String pathOf(Annotation a) {
		return a instanceof OnVSCreate o ? o.name()
				: a instanceof OnVSDestroy o ? o.name()
				: a instanceof OnVSAction o ? o.name()
				: a instanceof OnVSChange o ? o.name()
				: a instanceof OnVSFocus o ? o.name()
				: ((OnVSState)a).name();
	}

	private String checkHandler(Method m, Class<?> eventClass, Class<? extends Annotation> kind, String path) {
		if(Modifier.isStatic(m.getModifiers()))
			return "a handler must not be static"; //$NON-NLS-1$
		if(m.getParameterCount() != 1 || !m.getParameterTypes()[0].isAssignableFrom(eventClass))
			return "a handler takes one " + eventClass.getSimpleName(); //$NON-NLS-1$
		final GProp<?> p = virtualSpace.getPropFromPath(path);
		if(!(p instanceof VSComponent))
			return "no component \"" + path + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		if(kind == OnVSAction.class && !(p instanceof VSAction))
			return "\"" + path + "\" is no VSAction"; //$NON-NLS-1$ //$NON-NLS-2$
		if(kind == OnVSChange.class && !(p instanceof VSField))
			return "\"" + path + "\" is no VSField"; //$NON-NLS-1$ //$NON-NLS-2$
		return null;
	}

	/**
	 * Makes the instance of the bound class for a session's copy of the space, and calls the
	 * {@link OnVSCreate} handlers: the space's first, then those of its components, parents before
	 * children.
	 *
	 * @param copy the session's copy of the space
	 */
	public void onVirtualSpaceVirtualized(VirtualSpace copy, IAppSessionGyro appSessionGyro) {
		final Class<?> c = boundClass;
		if(c == null)
			return;
		final Object instance;
		try {
			instance = c.getConstructor().newInstance();
		}
		catch(final InvocationTargetException e) {
			ILog.SEVERE(getClass(), "Failed making the instance of class " + c.getName() + " for VirtualSpace " + copy.getPropName(), e.getCause()); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		catch(final ReflectiveOperationException | RuntimeException e) {
			ILog.SEVERE(getClass(), "Failed making the instance of class " + c.getName() + " for VirtualSpace " + copy.getPropName(), e); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		final Runtime rt = new Runtime(instance, handlers);
		copy.bind(rt);
		rt.dispatch(copy, OnVSCreate.class, copy, new VSCreateEvent(copy, copy, appSessionGyro));
		for(final VSComponent comp : copy.getAllProps(VSComponent.class))
			rt.dispatch(copy, OnVSCreate.class, comp, new VSCreateEvent(comp, copy, appSessionGyro));
	}

	/**
	 * The instance of the bound class of a session's copy of the space, and its handlers.
	 */
	static final class Runtime {

		final Object instance;
		private final Map<Class<? extends Annotation>, Map<String, List<Method>>> handlers;

		Runtime(Object instance, Map<Class<? extends Annotation>, Map<String, List<Method>>> handlers) {
			this.instance = instance;
			this.handlers = handlers;
		}

		/**
		 * Calls the handlers of a kind for a component, on the calling thread.
		 */
		void dispatch(VirtualSpace copy, Class<? extends Annotation> kind, VSComponent comp, VSBaseEvent<?> event) {
			final Map<String, List<Method>> byPath = handlers.get(kind);
			if(byPath == null)
				return;
			final String path;
			try {
				path = comp.getVSRef();
			}
			catch(final IllegalStateException e) {
				return; // not in a tree of components
			}
			final List<Method> methods = byPath.get(path);
			if(methods == null)
				return;
			copy.beginDispatch();
			try {
				for(final Method m : methods) {
					try {
						m.invoke(instance, event);
					}
					catch(final InvocationTargetException e) {
						ILog.SEVERE(VSParticipants.class, "Failed executing @" + kind.getSimpleName() + " method " + m.getName() + " of " + instance.getClass().getName() + " for \"" + path + "\"", "Event = " + event, e.getCause()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
					}
					catch(final IllegalAccessException | RuntimeException e) {
						ILog.SEVERE(VSParticipants.class, "Failed invoking @" + kind.getSimpleName() + " method " + m.getName() + " of " + instance.getClass().getName() + " for \"" + path + "\"", "Event = " + event, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
					}
				}
			}
			finally {
				copy.endDispatch();
			}
		}

		void dispatchAction(VirtualSpace copy, VSAction action, IClientSessionGyro trigger, UIComp triggerComp) {
			dispatch(copy, OnVSAction.class, action, new VSActionEvent(action, copy, copy.getVirtualizedFor(), trigger, triggerComp));
		}

		void dispatchFocus(VirtualSpace copy, VSComponent comp, boolean gained, IVSComponent opposite) {
			dispatch(copy, OnVSFocus.class, comp, new VSFocusEvent(comp, copy, copy.getVirtualizedFor(), gained, opposite));
		}

		/**
		 * Calls the {@link OnVSDestroy} handlers: those of the components, children before parents,
		 * then the space's.
		 */
		void dispatchDestroy(VirtualSpace copy) {
			final VSComponent[] comps = copy.getAllProps(VSComponent.class);
			for(int i = comps.length; --i >= 0;)
				dispatch(copy, OnVSDestroy.class, comps[i], new VSDestroyEvent(comps[i], copy, copy.getVirtualizedFor()));
			dispatch(copy, OnVSDestroy.class, copy, new VSDestroyEvent(copy, copy, copy.getVirtualizedFor()));
		}
	}
}
