package com.galvedor.signin;

import com.galvedor.prop.TextTable;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.user.SigninResult;

/**
 * Reads the SignIn texts from a text table and substitutes simple {placeholders}.
 */
public class SignInTexts
	{
	/** the sign-in screen to show and where to show the message */
	public static final int FIELD          = 0; // stay in the dialog, error below the field
	public static final int SERVICE        = 1; // show the service unavailable screen
	public static final int RESET_INVALID  = 2; // reset token unknown or expired - show the expired-link screen
	public static final int SUCCESS        = 3; // the user is signed in
	/**
	 * These screen values 0 to 4 are what Mapped.screen holds.
	 */
	public static final int NEEDS         = 4; // strong-authentication client needed - show the needs-app screen
	
	private final TextTable        table;
	private final IKStringInfoProvider infoProvider;
	
	public SignInTexts(TextTable table, IKStringInfoProvider infoProvider)
		{
		if (table == null)
			throw new NullPointerException("table");
		this.table        = table;
		this.infoProvider = infoProvider;
		}
	
	/**
	 * @param lng      the language code of the response
	 * @param id       the full text ID
	 * @param values   simple placeholder substitutions as name/value pairs, e.g. "seconds", "23"
	 */
	public String get(String lng, String id, String... values)
		{
		// Checked before the lookup: an odd count would leave a name without a value.
		if ((values.length & 1) != 0)
			throw new IllegalArgumentException("The values must be pairs of a name and a value");
		
		String s = table.getPlainTextID(id, lng, id, infoProvider);
		for (int i = 0 ; i < values.length ; i += 2)
			s = s.replace("{" + values[i] + "}", values[i + 1] == null ? "" : values[i + 1]);
			
		return s;
		}
		
	/** The screen to show and the text IDs of the response to a sign-in result */
	public record Mapped(int screen, String titleID, String textID)
		{
		}
		
	/**
	 * Maps a sign-in result to the screen index and the text IDs of the response.
	 */
	public static Mapped forResult(SigninResult rc)
		{
		// Results without a case fall to the default field error, so a new SigninResult constant
		// needs its own case to map anywhere else.
		return switch (rc)
			{
			// Every success variant maps to SUCCESS with no text IDs; the follow-up step is not
			// chosen here.
			case SUCCESS, SUCCESS_CHANGE_PASSWORD, SUCCESS_SECOND_FACTOR_REQUIRED,
				SUCCESS_PASSKEY_REQUIRED, SUCCESS_PASSKEY_ENROLMENT_REQUIRED
												-> new Mapped(SUCCESS,  null, null);
			
			case INVALID_EMAIL                  -> new Mapped(FIELD,   null, "signin.create.error.email");
			case USER_NAME_TAKEN                -> new Mapped(FIELD,   null, "signin.create.error.taken");
			case SIGNUP_DISABLED                -> new Mapped(FIELD,   null, "signin.create.disabled");
			case TOO_MANY_INVALID_LOGINS_RETRY_LATER
												-> new Mapped(FIELD,   null, "signin.password.error.throttled");
			case APP_ACCESS_DENIED              -> new Mapped(FIELD,   null, "signin.password.error.noAccess");
			case ADDRESS_SHARED                 -> new Mapped(FIELD,   null, "signin.password.error.shared");
			case MAIL_NOT_SENT_NO_ADDRESS       -> new Mapped(FIELD,   null, "signin.mail.notSent.noAddress");
			case MAIL_NOT_SENT_NO_RELAY         -> new Mapped(FIELD,   null, "signin.mail.notSent.noRelay");
			case MAIL_NOT_SENT_REFUSED          -> new Mapped(FIELD,   null, "signin.mail.notSent.refused");
			case MAIL_NOT_SENT_NO_LINK          -> new Mapped(FIELD,   null, "signin.mail.notSent.noLink");
			case MAIL_SENT_RECENTLY             -> new Mapped(FIELD,   null, "signin.verify.resendLater");
			case EMAIL_CHANGE_NOT_ALLOWED       -> new Mapped(FIELD,   null, "signin.email.error.notAllowed");
			case PASSWORD_CHANGE_NOT_ALLOWED    -> new Mapped(FIELD,   null, "signin.common.systemFailure");

			case STRONG_AUTH_CLIENT_REQUIRED    -> new Mapped(NEEDS, "signin.needs.title",              "signin.needs.text");
			
			case APP_ID_NOT_FOUND, APP_DISABLED -> new Mapped(SERVICE, "signin.service.unavailable.title", "signin.service.appDisabled.text");
			case SERVER_NOT_STARTED, SERVER_STOPPING, SERVER_STOPPED,
				 SERVER_LOGIN_DISABLED          -> new Mapped(SERVICE, "signin.service.unavailable.title", "signin.service.unavailable.text");
			case SERVER_STARTING                -> new Mapped(SERVICE, "signin.service.unavailable.title", "signin.service.starting.text");
			case SYSTEM_FAILURE                 -> new Mapped(SERVICE, "signin.service.unavailable.title", "signin.common.systemFailure");
			
			// Step-related results reaching this mapping show the service screen with the
			// step-missing text.
			case SECOND_FACTOR_REQUIRED, INVALID_CODE, TOO_MANY_CODES, PENDING_EXPIRED,
				 SECOND_FACTOR_NOT_ENROLLED, SECOND_FACTOR_ALREADY_ENROLLED,
				 SECOND_FACTOR_METHOD_NOT_ALLOWED, INVALID_PASSKEY, PASSKEY_REQUEST_EXPIRED,
				 PASSKEYS_NOT_AVAILABLE, RECENT_SIGNIN_REQUIRED
												-> new Mapped(SERVICE, "signin.service.unavailable.title", "signin.service.stepMissing.text");
			
			case INVALID_RESET_LINK             -> new Mapped(RESET_INVALID, "signin.reset.invalid.title", "signin.reset.invalid.text");
			
			default                             -> new Mapped(FIELD, null, "signin.password.error.invalid"); // every other result
			};
		}
	}
