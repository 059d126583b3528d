package com.galvedor.signin;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSActions;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.user.SignInMethods;
import com.galvedor.user.SigninResult;
import com.galvedor.user.StrongAuthState;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The sign-in pages, driven by their button actions.
 *
 * The state of a sign-in in progress is kept in a {@link SignInFlow}.
 */
@VS(ref = "SignIn:/vs/signin")
public class SignInHandler
{
	private IUserAuthenticationUI auth;
	private SignInTexts texts;
	private SignInFlow flow;
	private RememberedAccounts accounts;

	/** The pending sign-in is gone: end a step-up, or start again with a notice. */
	private void expired( IClientSessionGyro clientGyro )
	{
		// During a step-up, there is no sign-in to restart, so the step-up is ended instead.
		if( this.flow.stepUp ) { stepUpDone( clientGyro ); return; }
		startAgain( clientGyro, this.texts.get( lc( clientGyro ), "signin.common.sessionExpired" ));
	}

	/**
	 * Abandon whatever was being attempted and go back to the entry page, with a message (where that page
	 * has a message slot).
	 */
	private void startAgain( IClientSessionGyro clientGyro, String status )
	{
		forgetPending();
		if( needsGate( clientGyro )) return;
		// With remembered accounts, the choose page carries the status. Otherwise the start page
		// is shown, and the message goes into the page that is then current.
		if( !accounts( clientGyro ).isEmpty()) showChoose( clientGyro, status );
		else { showStart( clientGyro, this.flow.identifier, false ); this.flow.set( this.flow.current + "/message", status ); }
	}

	/** Signed in, but without access to this app. */
	private void noAccess( IClientSessionGyro clientGyro )
	{
		final String lc = lc( clientGyro );
		startAgain( clientGyro, this.texts.get( lc, "signin.password.error.noAccess", "app", appName( lc )));
	}

	/** Drop leftover state of an identifier being authenticated. */
	private void forgetPending()
	{
		// flow.identifier is kept, so the start page can show it again.
		this.flow.pendingIdentifier = null;
		this.flow.signUpEmail = null;
		this.flow.recoveryResult = null;
		this.flow.otpauth = null;
		this.flow.ceremony = null;
		this.flow.fromChoice = false;
		this.flow.stepUp = false;
		this.flow.stepUpFor = null;
		this.flow.appAfterCode = false;
		// drop comes last, after the pending fields are cleared.
		this.flow.drop();
	}

	/** "Use another account" from a second-factor page: drop everything pending and start fresh. */
	@OnVSActions({
		@OnVSAction( name = "totp/changeAccount" ),
		@OnVSAction( name = "other/changeAccount" ),
		@OnVSAction( name = "recovery/changeAccount" ),
		@OnVSAction( name = "protect/changeAccount" ),
		@OnVSAction( name = "passkey/changeAccount" )})
	public void onTwoStepChangeAccount( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		final IClientSessionGyro clientGyro = client( p_event );
		// The server-side pending sign-in is cancelled before the local state is cleared.
		this.auth.cancelPendingSignIn( clientGyro );
		forgetPending();
		showStart( clientGyro, this.flow.identifier, true );
	}

	/* ---- TOTP code ------------------------------------------------------------------------------- */

	/** The authenticator-code page. */
	private void showTotp( IClientSessionGyro clientGyro, String message )
	{
		final String lc = lc( clientGyro );
		final SignInPolicy policy = policy( clientGyro );
		final int days = policy.trustDeviceDays();
		final String account = twoStepAccount();

		this.flow.set( "totp/title", this.texts.get( lc, "signin.mfa.totp.title" ));
		final SignInMethods methods = this.auth.getSignInMethods( clientGyro );
		final SignInMethods.TotpEntry entry = methods != null ? methods.totp() : null;
		final String text;

		// A registered app entry names its issuer and account. Otherwise the text names the
		// account if known, or only the app.
		if( entry != null )
			text = this.texts.get( lc, entry.stored() ? "signin.mfa.totp.textEntry" : "signin.mfa.totp.textEntryOlder",
				"issuer", entry.issuer(), "account", entry.account());
		else if( account == null )
			text = this.texts.get( lc, "signin.mfa.totp.text", "app", appName( lc ));
		else
			text = this.texts.get( lc, "signin.mfa.totp.textAccount", "app", appName( lc ), "account", account );

		final StrongAuthState state = strong( clientGyro );

		// A step-up gets its own title
		if( this.flow.stepUp )
			this.flow.set( "totp/title", this.texts.get( lc, "signin.reauth.title" ));

		this.flow.set( "totp/text", strongText( clientGyro, state, text, false ));

		// Without a held strong-auth state, these two fields keep their current visibility.
		if( state.held())
		{
			this.flow.visible( "totp/changeAccount", !this.flow.stepUp );
			this.flow.visible( "totp/other", hasAnotherWay( clientGyro, state, methods, "totp" ));
		}

		this.flow.set( "totp/code", "" );
		this.flow.set( "totp/trust", "false" );
		// When the policy gives no trusted days, the trust box is hidden and its text is empty.
		this.flow.set( "totp/trustText", days > 0 ? this.texts.get( lc, "signin.mfa.trust", "days", Integer.toString( days )) : "" );
		this.flow.visible( "totp/trust", days > 0 );
		this.flow.set( "totp/message", message );

		this.flow.show( clientGyro, "totp", "code", false );
		// The tick stops at once unless flow.current is already "totp", so it has to come after
		// the page is shown.
		tick( clientGyro, "totp" );
	}

	/**
	 * The account this second step is for, if it can be named: the identifier being signed in with,
	 * otherwise the signed-in user's name. Null when neither is known.
	 */
	private String twoStepAccount()
	{
		// A blank identifier is treated as absent, and a usable one is trimmed.
		if( this.flow.pendingIdentifier != null && !this.flow.pendingIdentifier.isBlank())
			return this.flow.pendingIdentifier.trim();
		final AuthenticatedUser user = signedInUser();
		return user != null ? user.userName : null;
	}

	@OnVSAction( name = "totp/verify" )
	public void onTotpVerify( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		final IClientSessionGyro clientGyro = client( p_event );
		final String code = this.flow.get( "totp/code" ).trim();
		if( code.isEmpty())
		{
			this.flow.set( "totp/message", this.texts.get( lc( clientGyro ), "signin.mfa.error.empty" ));
			return;
		}

		final int days = policy( clientGyro ).trustDeviceDays();
		// Trust is only requested when the policy allows trusted days and the box was ticked.
		// Otherwise 0 days is passed.
		final boolean trust = days > 0 && "true".equals( this.flow.get( "totp/trust" ));
		final SigninResult rc = this.auth.verifySecondFactor( clientGyro, "totp", code, trust ? days : 0 );
		// The code field is cleared after every attempt, whatever the result.
		this.flow.set( "totp/code", "" );
		this.flow.trustTicked = trust;
		afterSecondFactor( clientGyro, rc, "totp/message", "signin.mfa.error.invalid" );
		// This runs after afterSecondFactor so that a drift message replaces the plain
		// invalid-code message set there.
		driftNamed( clientGyro, rc, "totp/message" );
	}

	/** After a rejected code, name the clock offset between the code and the server, if one was seen. */
	private void driftNamed( IClientSessionGyro clientGyro, SigninResult rc, String messageField )
	{
		// An offset is only looked up for a rejected code. Zero means none was seen, and the
		// invalid-code message then stays.
		final int seconds = rc == SigninResult.INVALID_CODE ? this.auth.getCodeClockOffset( clientGyro ) : 0;
		if( seconds != 0 )
			this.flow.set( messageField,
				this.texts.get( lc( clientGyro ), "signin.mfa.error.drift", "seconds", Integer.toString( Math.abs( seconds ))));
	}

	/** The server's time in its own zone, that zone's name, and the time in UTC. */
	private String serverTime( final String lc )
	{
		final Locale locale = Locale.forLanguageTag( lc );

		// Follow the locale's 12- or 24-hour clock
		final String localized = DateTimeFormatterBuilder.getLocalizedDateTimePattern(
			null, FormatStyle.MEDIUM, IsoChronology.INSTANCE, locale );
		// Any hour-of-half-day 'h' or am/pm marker 'a' in the locale's medium time pattern selects
		// the 12-hour form. For example, "h:mm:ss a" gives "2024-05-01 03:07:09 PM" instead of
		// "15:07:09".
		final boolean twelve = localized.indexOf( 'h' ) >= 0 || localized.indexOf( 'a' ) >= 0;

		// The same formatter is used for the server-zone time and the UTC time, so both read
		// alike.
		final DateTimeFormatter f = DateTimeFormatter.ofPattern( twelve ? "yyyy-MM-dd hh:mm:ss a" : "yyyy-MM-dd HH:mm:ss", locale );

		final Instant now = Instant.now();
		final ZoneId zone = ZoneId.systemDefault();

		return this.texts.get( lc, "signin.mfa.serverTime",
			"local", f.format( now.atZone( zone )),
			"zone", DateTimeFormatter.ofPattern( "zzz", locale ).format( now.atZone( zone )),
			"utc", f.format( now.atOffset( ZoneOffset.UTC )));
	}

	/**
	 * Start the one second clock that keeps the displayed time current.
	 *
	 * Each tick sends the time and schedules the next; a tick stops once a newer clock was started or
	 * another page is current.
	 */
	private void tick( final IClientSessionGyro clientGyro, final String screen )
	{
		// Each new clock raises clockSerial, so any tick chain started earlier sees a different
		// serial and stops. At most one clock runs at a time.
		tick( clientGyro, screen, ++this.flow.clockSerial );
	}

	private void tick( final IClientSessionGyro clientGyro, final String screen, final int serial )
	{
		// The serial and the screen are checked before every tick. A superseded clock, or one
		// whose page is no longer current, ends without setting a field or scheduling another
		// tick.
		if( serial != this.flow.clockSerial || !screen.equals( this.flow.current ))
			return;

		this.flow.set( screen + "/clock", serverTime( lc( clientGyro )));
		// Each tick schedules the next with the same serial. The chain only ends through the check
		// above.
		this.flow.later( clientGyro, 1000L, () -> tick( clientGyro, screen, serial ));
	}

	/* ---- another way ----------------------------------------------------------------------------- */

	/** "Use another way" — shared by the challenge pages. */
	@OnVSActions({ @OnVSAction( name = "totp/other" ), @OnVSAction( name = "recovery/other" )})
	public void onTryAnotherWay( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		tryAnotherWay( client( p_event ));
	}

	private void tryAnotherWay( final IClientSessionGyro clientGyro )
	{
		final SignInMethods methods = this.auth.getSignInMethods( clientGyro );
		if( methods == null || !methods.pending())
		{
			// Nothing is pending any more
			expired( clientGyro );
			return;
		}

		final String lc = lc( clientGyro );
		final boolean hasPasskey = methods.get( "passkey" ) != null;
		boolean passkey = hasPasskey && this.auth.isPasskeyUsableOnPage( clientGyro );
		boolean totp = methods.get( "totp" ) != null;
		final StrongAuthState state = strong( clientGyro );
		String help = this.texts.get( lc, "signin.other.help", "support", support( clientGyro ));

		// Leave out factors already verified and mention the ones usable elsewhere
		if( state.held())
		{
			// When a strong-auth state is held, factors it already verified are not offered again.
			passkey = passkey && !state.verified().contains( "passkey" );
			totp = totp && !state.verified().contains( "totp" );

			if( state.elsewhere().contains( "biometric" ))
				help = this.texts.get( lc, "signin.other.elsewhere.biometric" ) + " " + help;

			if( state.elsewhere().contains( "passkey" ))
				help = this.texts.get( lc, "signin.other.elsewhere.passkey" ) + " " + help;

			this.flow.visible( "other/changeAccount", !this.flow.stepUp );
		}

		// A passkey this page cannot use is named in the help text
		if( hasPasskey && !this.auth.isPasskeyUsableOnPage( clientGyro )
			&& !(state.held() && state.elsewhere().contains( "passkey" )))
			help = this.texts.get( lc, "signin.other.elsewhere.passkey" ) + " " + help;

		// This is the page the method list was opened from, defaulting to "totp". onOtherBack
		// switches on it, and a switch on a null String throws.
		this.flow.otherReturn = ( this.flow.current == null ? "totp" : this.flow.current );

		// The way back is kept in otherReturn
		this.flow.drop();
		this.flow.visible( "other/passkey", passkey );
		this.flow.visible( "other/totp", totp );
		this.flow.visible( "other/recovery", methods.recoveryCodesLeft() > 0 );
		this.flow.visible( "other/setUpApp", offersAppAfterCode( clientGyro, methods ));
		this.flow.set( "other/help", help );
		// Focus goes to the first offered way, in the order passkey, app, recovery code.
		this.flow.show( clientGyro, "other", passkey ? "passkey" : totp ? "totp" : "recovery", true );
	}

	/** Whether a factor other than the one on this page can be offered. */
	private boolean hasAnotherWay( final IClientSessionGyro clientGyro, final StrongAuthState state,
		final SignInMethods methods, final String current )
	{
		if( methods == null ) return false;
		// The factor of the current page is excluded. Recovery codes and setting up an app after a
		// code also count as another way.
		for( String name : state.next())
			if( !name.equals( current ) && methods.get( name ) != null )
				return true;
		if( methods.recoveryCodesLeft() > 0 ) return true;
		if( offersAppAfterCode( clientGyro, methods )) return true;
		return false;
	}

	/**
	 * Whether a recovery code may be used to set up an authenticator app: only while a sign-in is pending,
	 * recovery codes are left, no passkey or app is registered and the policy allows an app.
	 */
	private boolean offersAppAfterCode( final IClientSessionGyro clientGyro, final SignInMethods methods )
	{
		return methods != null && methods.pending() && methods.recoveryCodesLeft() > 0
			&& methods.get( "passkey" ) == null && methods.get( "totp" ) == null
			&& policy( clientGyro ).allows( "totp" );
	}

	@OnVSActions({ @OnVSAction( name = "other/setUpApp" ), @OnVSAction( name = "recovery/setUpApp" )})
	public void onSetUpAppAfterCode( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		final IClientSessionGyro clientGyro = client( p_event );
		this.flow.appAfterCode = true;
		showRecovery( clientGyro );
	}

	@OnVSAction( name = "other/totp" )
	public void onOtherTotp( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		showTotp( client( p_event ), null );
	}

	@OnVSAction( name = "other/passkey" )
	public void onOtherPasskey( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		showPasskey( client( p_event ), SignInFlow.Ceremony.SECOND_FACTOR, null );
	}

	/* ---- back ------------------------------------------------------------------------------------ */

	/** Return from the method list to the challenge it was opened from. */
	@OnVSAction( name = "other/back" )
	public void onOtherBack( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		final IClientSessionGyro clientGyro = client( p_event );
		switch( this.flow.otherReturn )
		{
			case "passkey" -> showPasskey( clientGyro, SignInFlow.Ceremony.SECOND_FACTOR, null );
			case "recovery" -> showRecovery( clientGyro );
			default ->/* totp */ showTotp( clientGyro, null );
		}
	}

	/* ---- recovery codes -------------------------------------------------------------------------- */

	@OnVSAction( name = "other/recovery" )
	public void onOtherRecovery( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		showRecovery( client( p_event ));
	}

	/** The recovery-code page. */
	private void showRecovery( IClientSessionGyro clientGyro )
	{
		final StrongAuthState state = strong( clientGyro );
		final String lc = lc( clientGyro );
		String text = this.texts.get( lc, "signin.recovery.text" );

		if( this.flow.appAfterCode )
			text = this.texts.get( lc, "signin.recovery.appAfter" ) + " " + text;

		if( state.elsewhere().contains( "passkey" ))
			text = this.texts.get( lc, "signin.other.elsewhere.passkey" ) + " " + text;

		this.flow.set( "recovery/text", strongText( clientGyro, state, text, false ));

		if( state.held())
			this.flow.visible( "recovery/changeAccount", !this.flow.stepUp );

		this.flow.set( "recovery/code", "" );
		this.flow.set( "recovery/message", "" );
		// These are reset because the low-codes notice hides the code field and the verify button.
		this.flow.visible( "recovery/code", true );
		this.flow.visible( "recovery/verify", true );
		this.flow.visible( "recovery/continue", false );
		// Not offered again once app setup after a code was already asked for.
		this.flow.visible( "recovery/setUpApp",
			!this.flow.appAfterCode && offersAppAfterCode( clientGyro, this.auth.getSignInMethods( clientGyro )));

		this.flow.show( clientGyro, "recovery", "code", true );
	}

	/** Redeem a recovery code; when few codes remain, say so and wait for "continue" before going on. */
	@OnVSAction( name = "recovery/verify" )
	public void onRecoveryVerify( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		final IClientSessionGyro clientGyro = client( p_event );
		final String lc = lc( clientGyro );
		final String code = this.flow.get( "recovery/code" ).trim();
		if( code.isEmpty())
		{
			this.flow.set( "recovery/message", this.texts.get( lc, "signin.mfa.error.empty" ));
			return;
		}

		final SigninResult rc = this.auth.verifySecondFactor( clientGyro, "recovery", code, 0 );
		this.flow.set( "recovery/code", "" );
		this.flow.trustTicked = false;

		// With few codes left, the result is kept and afterSecondFactor is not called. Finishing
		// the sign-in waits for "recovery/continue".
		if( rc == SigninResult.SUCCESS || rc == SigninResult.SUCCESS_CHANGE_PASSWORD )
		{
			final SignInMethods methods = this.auth.getSignInMethods( clientGyro );
			if( methods != null && methods.hasFewRecoveryCodes())
			{
				this.flow.recoveryResult = rc;
				this.flow.set( "recovery/message",
					this.texts.get( lc, "signin.recovery.low", "n", Integer.toString( methods.recoveryCodesLeft())));
				this.flow.visible( "recovery/code", false );
				this.flow.visible( "recovery/verify", false );
				this.flow.visible( "recovery/other", false );
				this.flow.visible( "recovery/changeAccount", false );
				this.flow.visible( "recovery/continue", true );
				this.flow.show( clientGyro, "recovery", "continue", false );
				return;
			}
		}

		afterSecondFactor( clientGyro, rc, "recovery/message", "signin.recovery.error" );
	}

	@OnVSAction( name = "recovery/continue" )
	public void onRecoveryContinue( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		final IClientSessionGyro clientGyro = client( p_event );
		final SigninResult rc = this.flow.recoveryResult;
		this.flow.recoveryResult = null;
		// These were hidden while the low-codes notice was shown.
		this.flow.visible( "recovery/other", true );
		this.flow.visible( "recovery/changeAccount", true );

		// Without a stored result or a signed-in user, this goes back through enter instead of
		// finishing a sign-in.
		if( rc != null && signedInUser() != null )
			signedInBySecondStep( clientGyro, rc );
		else
			enter( clientGyro );
	}

	private void afterSecondFactor( IClientSessionGyro clientGyro, SigninResult rc, String messageField, String invalidID )
	{
		final String lc = lc( clientGyro );

		switch( rc )
		{
			case SUCCESS, SUCCESS_CHANGE_PASSWORD -> signedInBySecondStep( clientGyro, rc );

			case SECOND_FACTOR_REQUIRED -> {
				// Another factor is still needed
				this.flow.appAfterCode = false;
				secondStep( clientGyro );
			}

			case INVALID_CODE -> this.flow.set( messageField, this.texts.get( lc, invalidID ));

			case LOCKED -> this.flow.set( messageField,
				this.texts.get( lc, "signin.mfa.error.tooMany" ));

			// The pending sign-in is gone
			case INVALID_EVENT -> expired( clientGyro );

			// The person may not use this app
			case NO_ACCESS_TO_APP -> noAccess( clientGyro );

			case PASSKEY_REQUIRED, ENROLL_PASSKEY -> passkeyPending( clientGyro, rc );

			default -> refused( clientGyro, rc, messageField );
		}
	}

	/** Finish a sign-in after its second step. */
	private void signedInBySecondStep( IClientSessionGyro clientGyro, SigninResult rc )
	{
		// A step-up is not a new sign-in
		if( this.flow.stepUp )
		{
			stepUpDone( clientGyro );
			return;
		}

		final AuthenticatedUser user = signedInUser();
		final String id = this.flow.pendingIdentifier;
		final String email = this.flow.signUpEmail;
		final boolean appAfterCode = this.flow.appAfterCode;
		// The pending values are read into locals first because forgetPending clears them.
		forgetPending();

		if( user == null )
		{
			// A success should have set a current user; show the page rather than hang
			enter( clientGyro );
			return;
		}

		// An account is only remembered when an identifier was being signed in with.
		if( id != null )
			remember( clientGyro, new RememberedAccounts.Account( id, displayName( user, id ), "password" ));

		if( appAfterCode )
		{
			// Set up the authenticator app that was asked for before the code
			this.flow.setupAfterCode = true;
			this.flow.fromChoice = false;
			beginSetup( clientGyro, false, "recovery/message", false );
			return;
		}

		// Either the result or the stored user info can require a password change.
		if( rc.mustChangePassword() || user.getBasicUserInfo().mustChangePassword())
		{
			// A password that must be changed comes first
			this.flow.mustChangeOld = null;
			showChange( clientGyro, true );
		}
		else if( email != null )
			showVerify( clientGyro, email, true );
		else complete( clientGyro );
	}

	/* ---- protect --------------------------------------------------------------------------------- */

	private List<String> choices( IClientSessionGyro clientGyro )
	{
		final StrongAuthState state = strong( clientGyro );
		if( state.held())
			return strongChoices( clientGyro, state );

		return policy( clientGyro ).enrolmentChoices( this.auth.isPasskeyUsableOnPage( clientGyro ));
	}

	/** Factors of the strong-auth policy still to set up that this page can set up. */
	private List<String> strongChoices( final IClientSessionGyro clientGyro, final StrongAuthState state )
	{
		final SignInMethods methods = this.auth.getSignInMethods( clientGyro );
		final boolean passkey = this.auth.isPasskeyUsableOnPage( clientGyro );
		final List<String> list = new ArrayList<>();

		for( String name : state.next())
		{
			// An authenticator app can always be set up here. A passkey can only be set up where
			// this page can use one.
			final boolean can = "totp".equals( name )
				|| "passkey".equals( name ) && passkey;

			// In recovery an existing authenticator app may be set up again
			final boolean has = methods != null && methods.get( name ) != null && !(state.recovery() && "totp".equals( name ));
			if( can && !has )
				list.add( name );
		}

		return list;
	}

	/** Open {@code protect} (several ways offered) or go straight to one of them. */
	private void protect( IClientSessionGyro clientGyro, boolean fromSecurity )
	{
		final List<String> choices = choices( clientGyro );
		// When coming from the security page, strong-auth state is ignored, so no factor is
		// mandatory and the choice list decides.
		final StrongAuthState state = fromSecurity ? StrongAuthState.NONE : strong( clientGyro );

		// A mandatory factor that is still missing is set up directly, without a choice
		final String must = state.held() && !choices.isEmpty() && state.policy().mandatory().contains( choices.get( 0 ))
			? choices.get( 0 ) : null;

		this.flow.fromSecurity = fromSecurity;
		// The choice page only appears when nothing is mandatory and more than one way is offered.
		// With one choice or none, the branches below are taken. An empty list goes to beginSetup.
		this.flow.fromChoice = must == null && choices.size() > 1;

		if( this.flow.fromChoice )
			showProtect( clientGyro );
		else if( "passkey".equals( must ) || must == null && choices.contains( "passkey" ))
			factorPasskey( clientGyro );
		else
			beginSetup( clientGyro, fromSecurity,
				fromSecurity ? "security/status" : "protect/message", false );
	}

	private void showProtect( IClientSessionGyro clientGyro )
	{
		final String lc = lc( clientGyro );
		final List<String> choices = choices( clientGyro );
		final boolean passkey = choices.contains( "passkey" );

		// A passkey is recommended where the device has a built-in authenticator
		final boolean platform = this.flow.caps != null && this.flow.caps.platformAuthenticator();
		final StrongAuthState state = this.flow.fromSecurity ? StrongAuthState.NONE : strong( clientGyro );

		this.flow.set( "protect/text", strongText( clientGyro, state, this.texts.get( lc, "signin.protect.text", "app", appName( lc )), false ));
		this.flow.set( "protect/passkeyDescr", platform
			? this.texts.get( lc, "signin.protect.recommended" ) + " · " + this.texts.get( lc, "signin.protect.passkeyDescr" )
			: this.texts.get( lc, "signin.protect.passkeyDescr" ));
		this.flow.set( "protect/totpDescr", this.texts.get( lc, "signin.protect.totpDescr" ));
		this.flow.set( "protect/message", "" );

		this.flow.visible( "protect/passkey", passkey );
		this.flow.visible( "protect/passkeyDescr", passkey );
		this.flow.visible( "protect/totp", choices.contains( "totp" ));
		this.flow.visible( "protect/totpDescr", choices.contains( "totp" ));
		this.flow.visible( "protect/back", this.flow.fromSecurity );
		this.flow.visible( "protect/changeAccount", !this.flow.fromSecurity && !this.flow.stepUp );

		// Focus goes to the passkey when one is offered.
		this.flow.show( clientGyro, "protect", passkey ? "passkey" : "totp", this.flow.fromSecurity );
	}

	@OnVSAction( name = "protect/passkey" )
	public void onProtectPasskey( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		factorPasskey( client( p_event ));
	}

	/** Register a passkey as a factor, returning to the security or protect page afterwards. */
	private void factorPasskey( IClientSessionGyro clientGyro )
	{
		// Records where the passkey page returns to after registering.
		this.flow.passkeyReturn = ( this.flow.fromSecurity ? "security" : "protect" );
		showPasskey( clientGyro, SignInFlow.Ceremony.FACTOR, null );
	}

	@OnVSAction( name = "protect/totp" )
	public void onProtectTotp( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		beginSetup( client( p_event ), this.flow.fromSecurity, "protect/message", false );
	}

	@OnVSAction( name = "protect/back" )
	public void onProtectBack( VSActionEvent p_event )
	{
		if( !shown( p_event )) return;
		// Clears the security origin before going back, so later pages do not treat the flow as
		// started from security.
		this.flow.fromSecurity = false;
		showSecurity( client( p_event ), null );
	}
}
