package com.galvedor.prop.ui;

import com.galvedor.ILog;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.OnUIDestroy;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIBaseEvent;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.api.ui.UIDestroyEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.ClassReference;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds the class a panel names (see {@link UI}) to the client sessions' copies of the panel: the
 * copy made for a client session gets an instance of the class, made with its public constructor
 * without arguments, kept as the runtime instance of the copy's {@link UIPanelBase#CLASS}, and the
 * handlers of the class are called on the events of the copy. A handler that throws has the
 * exception logged.
 */
public final class UIParticipants {

	private UIParticipants() {
	}

	/**
	 * Makes the instance of the bound class for a client session's copy of a panel and calls its
	 * {@link OnUICreate} handlers.
	 */
	public static void onPanelVirtualized(UIPanelBase copy, IClientSessionGyro clientSessionGyro) {
		final ClassReference ref = copy.getClassReference();
		final Class<?> c = ref != null ? ref.getRuntimeClass() : null;
		if(c == null)
			return;
		final UI ui = c.getAnnotation(UI.class);
		if(ui == null) {
			ILog.SEVERE(UIParticipants.class, "Class " + c.getName() + " of panel " + copy.getReferencePropName() + " is not annotated @UI: it is not made"); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		try {
			ref.setRuntimeInstance(c.getConstructor().newInstance());
		}
		catch(final InvocationTargetException e) {
			ILog.SEVERE(UIParticipants.class, "Failed making the instance of class " + c.getName() + " for panel " + copy.getPropName(), e.getCause()); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		catch(final ReflectiveOperationException | RuntimeException e) {
			ILog.SEVERE(UIParticipants.class, "Failed making the instance of class " + c.getName() + " for panel " + copy.getPropName(), e); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		dispatch(copy, OnUICreate.class, new UICreateEvent(copy, clientSessionGyro));
	}

	/**
	 * Calls the {@link OnUIDestroy} handlers of a client session's copy of a panel that is disposed of.
	 */
	public static void onPanelDisposed(UIPanelBase copy, IClientSessionGyro clientSessionGyro) {
		dispatch(copy, OnUIDestroy.class, new UIDestroyEvent(copy, clientSessionGyro));
	}

	private static boolean dispatch(UIPanelBase copy, Class<? extends Annotation> kind, UIBaseEvent event) {
		final ClassReference ref = copy.getClassReference();
		final Object instance = ref != null ? ref.getRuntimeInstance() : null;
		if(instance == null)
			return false;
		final List<Method> handlers = new ArrayList<>();
		for(final Method m : instance.getClass().getMethods()) {
			final Annotation a = m.getAnnotation(kind);
			if(a != null && "".equals(nameOf(a)) && !Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(event)) //$NON-NLS-1$
				handlers.add(m);
		}
		for(final Method m : handlers) {
			try {
				m.invoke(instance, event);
			}
			catch(final InvocationTargetException e) {
				ILog.SEVERE(UIParticipants.class, "Failed executing @" + kind.getSimpleName() + " method " + m.getName() + " of " + instance.getClass().getName(), "Event = " + event, e.getCause()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			catch(final IllegalAccessException | RuntimeException e) {
				ILog.SEVERE(UIParticipants.class, "Failed invoking @" + kind.getSimpleName() + " method " + m.getName() + " of " + instance.getClass().getName(), "Event = " + event, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		}
		return !handlers.isEmpty();
	}

	private static String nameOf(Annotation a) {
		return a instanceof OnUICreate o ? o.name() : ((OnUIDestroy)a).name();
	}
}
