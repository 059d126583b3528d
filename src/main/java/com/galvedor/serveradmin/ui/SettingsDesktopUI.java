package com.galvedor.serveradmin.ui;

import com.galvedor.ILog;
import com.galvedor.api.ui.OnUICreate;
import com.galvedor.api.ui.UI;
import com.galvedor.api.ui.UICreateEvent;
import com.galvedor.prop.ui.UIText;
import com.galvedor.server.ServerShell;
import com.galvedor.server.prop.ServerSettings;

/**
 * Shows the proposed secrets context for the server's configuration file as
 * the hint of the Settings panel's secrets context field.
 */
@UI(ref="ServerAdmin:/panel/desktop/settingsDesktop")
public class SettingsDesktopUI
 {
 /** The text field that shows the proposed context */
 static final String SECRETS_CONTEXT= "secretsContext";

 /**
 * Puts the current proposal into the text field's hint.
 */
 @OnUICreate(name="")
 public void onCreate(UICreateEvent event)
  {
  UIText text= event.getFirstUIComponentNull(SECRETS_CONTEXT, UIText.class);
  // A missing field is only logged and the panel opens as usual.
  if (text == null)
   {
   ILog.WARNING(getClass(), "The Settings panel has no text field " + SECRETS_CONTEXT + ": the proposed secrets context is not shown");
   return;
   }
  // The hint is set once when the panel is created and is not refreshed afterwards.
  text.setHint(ServerSettings.getProposedSecretsContext(null, ServerShell.getInstance().getServerConfigFile()));
  }
 }
