/*
 * Picks the first view component for a client session: only when the client entered with a
 * non-empty "prt" parameter and the app session is an AppSessionGyro does it look for a
 * reset-password component, otherwise it returns null. Initialization and disposal need no work.
 */
package com.galvedor.signin;

import com.galvedor.ILog;
import com.galvedor.gyro.IAppSessionFocusProvider;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.server.app.prop.ModuleProjectPropCnr;
import com.galvedor.server.gyro.AppSessionGyro;

public class InitialSignInFocusProvider implements IAppSessionFocusProvider
	{
	@Override
	public void onInitialized(IAppSessionGyro appGyro)
		{
		}

	@Override
	public void onDisposed(IAppSessionGyro appGyro)
		{
		}

	@Override
	public IVSComponent getInitialVSFocus(IAppSessionGyro appGyro, IClientSessionGyro clientGyro)
		{
		if (clientGyro == null)
			return null;

		String resetParameter = clientGyro.getEntryParameter("prt");
		if (resetParameter == null || resetParameter.isEmpty() || !(appGyro instanceof AppSessionGyro appSession))
			return null;

		ILog.FINE(getClass(), "SignIn is opened from a reset link: a reset token is present in the entry URL, S07 is the initial focus");

		// Modules are tried in the order getModuleProjects returns them, and the first whose
		// "<propName>:/vs/signin/reset/password" reference resolves to an IVSComponent wins; if
		// none does, null is returned.
		for (ModuleProjectPropCnr module : appSession.getAppFactory().getModuleProjects())
			{
			GProp runtimePropFromReference;
			if ((runtimePropFromReference = appGyro.getRuntimePropFromReference(module.getPropName() + ":/vs/signin/reset/password", true)) instanceof IVSComponent c)
				return appGyro.getVirtualizedVSComponent(c);
			}

		return null;
		}
	}
