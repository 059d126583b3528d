/*
 * Turns a back event from a sign-in panel into running that panel's cancel action. It goes from
 * the event source's virtual space to the container named host and its cancel entry, uses the
 * session's virtualized copy, and runs it only when it is visible.
 */
package com.galvedor.signin.ui;

import com.galvedor.ILog;
import com.galvedor.api.ui.OnUIBack;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIBackEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VirtualSpace;

@UI(ref="SignIn:/panel/wizard")
public class SignInWizard
{
	@OnUIBack(name="")
	public void onBack(
		final UIBackEvent uiBackEvent)
	{
		final UIPanelBase se = uiBackEvent.getSource();

		final IClientSessionGyro clientSessionGyro =
			se.getClientSessionGyro();

		VirtualSpace vspace =
			se.getVirtualSpace();

		GProp<?> host =
			(vspace == null ?
			 null :
			 vspace.getProp("host"));

		GProp<?> prop =
			(host instanceof PropCnr ?
			 ((PropCnr)host).getProp("cancel") :
			 null);

		VSAction vsAction =
			(prop instanceof VSAction ?
			 (VSAction)prop :
			 null);

		if ((vsAction != null) &&
			(clientSessionGyro != null))
		{
			// Work on the session's virtualized instance of the action
			vsAction =
				(VSAction)
				clientSessionGyro
					.getAppSessionGyro()
					.getVirtualizedVSComponent(vsAction);

			// A hidden cancel means cancel isn't offered, so back does nothing.
			if (!vsAction.isVisible())
			{
				ILog.FINE(
					getClass(),
					"SignIn's Back on " + se.getPropName() + " while Cancel is not offered: consumed, nothing done");

				return;
			}

			String err =
				vsAction
					.invokeExecute(clientSessionGyro);

			// A non-null result is an error message, and it is only logged.
			if (err != null)
			{
				ILog.WARNING(
					getClass(),
					"SignIn's Back could not run Cancel: " + err);
			}
		}
		else
		{
			// The checks run in order: with no vspace, vsAction is null as well, so the first
			// reason wins.
			String reason =
				(vspace == null ? "the shell has no VirtualSpace" :
				 (vsAction == null ? "no action host/cancel" :
				 "no client session"));

			ILog.WARNING(
				getClass(),
				"SignIn's Back found no Cancel to run: " + reason + "; consumed");
		}
	}
}
