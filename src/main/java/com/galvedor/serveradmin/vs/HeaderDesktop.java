/*
 * Handles the header's menu: the account entry passes through PendingChanges.leave before running
 * the sign-in account action, and the save entry saves the session's pending changes. showMenu has
 * an empty body.
 */
package com.galvedor.serveradmin.vs;

import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.VSAction;

/**
 * Desktop Virtual Space code to go with vsHeader
 */
@VS(ref = "ServerAdmin:/vs/header")
public class HeaderDesktop {

	@OnVSAction(name = "showMenu")
	public void showMenu(VSActionEvent event) {
	}
	
	@OnVSAction(name = "menu/account")
	public void onAccount(VSActionEvent event) {
		// Does nothing unless the account reference resolves to a VSAction.
		IAppSessionGyro asg = event.getAppSessionGyro();
		GProp ap = asg.getRuntimePropFromReference("SignIn:/vs/signin/entry/account", true);
		if (ap instanceof VSAction) {
			VSAction account = (VSAction) ap;
			PendingChanges.of(asg).leave(event, "saveLeaveAccountText", () -> {
				asg.getVirtualizedVSComponent(account).invokeExecute(event.getTriggerClientSessionGyro());
			});
		}
	}

	@OnVSAction(name = "menu/save")
	public void onSaveAll(VSActionEvent event) {
		PendingChanges.of(event.getAppSessionGyro()).save(event);
	}
}
