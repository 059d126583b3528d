/*
 * Binds the desktop sign-in panel to the wizard, passing back events unchanged to the inherited
 * cancel logic.
 */
package com.galvedor.signin.ui;

import com.galvedor.api.ui.OnUIBack;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UIBackEvent;

@UI(ref="SignIn:/panel/desktop/desktopSignIn")
public class DesktopSignInWizard
	extends SignInWizard
{
	@Override
	@OnUIBack(name="")
	public void onBack(
		UIBackEvent uiBackEvent)
	{
		super.onBack(uiBackEvent);
	}
}
