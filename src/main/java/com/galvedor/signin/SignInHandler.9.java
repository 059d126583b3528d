package com.galvedor.signin;

import com.galvedor.ILog;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSBaseEventWithTrigger;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.gyro.ClientSessionGyro;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

@VS(ref = "SignIn:/vs/signin")
public class SignInHandler {

    private AppSessionGyro appGyro;

    private SignInFlow flow;

    /**
     * Formats a time (epoch milliseconds) as date and time, in the user's language and
     * the server's time zone.
     */
    private static String dateTime(IClientSessionGyro clientGyro, long millis) {
        Locale locale = Locale.forLanguageTag(lc(clientGyro));
        return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                .withLocale(locale)
                // Display the time in the server's time zone.
                .withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(millis));
    }

    private static String lc(IClientSessionGyro clientGyro) {
        String lc = clientGyro == null ? null : clientGyro.getLanguageCode();
        // A missing or empty language code falls back to "en".
        return lc == null || lc.isEmpty() ? "en" : lc;
    }

    /**
     * A null event is allowed and skips straight to the fallbacks.
     */
    private IClientSessionGyro client(VSBaseEventWithTrigger<?> e) {
        // Falls back in order: the triggering client, the client of the current session, then the
        // first client of the app session. The result is null when none is found.
        Object clientGyro = e == null ? null : e.getTriggerClientSessionGyro();
        if (clientGyro == null) {
            clientGyro = IClientSessionGyro.getSessionInstance();
        }
        if (clientGyro == null && appGyro != null) {
            ClientSessionGyro[] clientGyros = appGyro.getClientSessionGyros();
            if (clientGyros.length > 0) {
                clientGyro = clientGyros[0];
            }
        }
        return (IClientSessionGyro) clientGyro;
    }

    /**
     * Whether the action is visible and belongs to the screen that is currently shown.
     * Otherwise the trigger is logged and ignored.
     */
    private boolean shown(VSActionEvent e) {
        VSAction action = e.getSource();
        PropCnr group = action.getParent();
        // An action without a parent has no screen, so it never matches and is always ignored.
        String screen = group == null ? null : group.getPropName();
        // Before any screen is set, the flow counts as being on "start".
        String current = flow.current == null ? "start" : flow.current;
        boolean visible = action.isVisible();
        if (visible && current.equals(screen)) {
            return true;
        }
        ILog.INFO(getClass(), "SignIn's action " + screen + "/" + action.getPropName()
                + " was triggered on the screen " + current
                + (visible ? "" : ", where it is hidden") + ": ignored");
        return false;
    }
}
