/*
 * Runs the Let's Encrypt domains desktop. onDomainCreate binds the table, fields and actions, then
 * refreshLetsEncryptDomains fills the table from the server settings. It also keeps the domains
 * array in the same order as the rows, so every handler uses the selected row index directly as an
 * index into that array. Add and edit load a domain, or none, into editedDomain and the detail
 * fields. Save writes those fields back, adds a new domain to the settings, saves the server
 * configuration, sets the dashboard save flag and refreshes the table. User texts come from
 * AdminTexts, with placeholders such as {name} filled from key/value pairs.
 */
package com.galvedor.serveradmin.vs;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Value;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSChange;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.OnVSState;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSChangeEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.api.vs.VSStateEvent;
import com.galvedor.gyro.FocusException;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.prop.PasswordProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.acme.LetsEncryptDomain;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Virtual space for Let's Encrypt domain management.
 */
@VS(ref = "ServerAdmin:/vs/domains")
public class DomainsDesktop
{
	private VirtualSpace nsDomains;

	private ServerSettings serverSettings;

	private VSTable vsDomains;

	private VSField lastRenew;

	/**
	 * Snapshot from the last refresh, with index i matching table row i; accept, request and the
	 * selection state read it by selected index, so it must be replaced whenever the rows are
	 * rebuilt.
	 */
	private LetsEncryptDomain domains[];
	/**
	 * Null while a new domain is being added; otherwise the domain being edited, passed to
	 * checkUniqueName so the domain is not reported as clashing with its own name.
	 */
	private LetsEncryptDomain editedDomain;

	private VSAction editDomain;

	private VSAction saveDomain;

	private VSField domainName;
	private VSField domainDescription;
	private VSField expire;
	private VSField tos;
	private VSField acceptTOS;
	private VSField autoAccept;
	private VSField identity;
	private VSField password;
	private VSField domainTitle;

	@SuppressWarnings( "null" )
	@OnVSCreate( name = "" )
	public void onDomainCreate( VSCreateEvent event )
	{
		// Set first because text() resolves through nsDomains, and the refresh at the end of this
		// method already calls text().
		nsDomains = event.getVirtualSpace();

		serverSettings = ServerShell.getInstance().getServerSettings();

		vsDomains = event.getTable( "domains/domains" );

		lastRenew = event.getField( "domains/lastRenew" );

		editDomain = event.getAction( "domains/edit" );
		saveDomain = event.getAction( "domainsDetails/save" );
		domainName = event.getField( "domainsDetails/domainName" );
		domainDescription = event.getField( "domainsDetails/description" );
		expire = event.getField( "domainsDetails/daysExpiry" );
		tos = event.getField( "domainsDetails/termsOfService" );
		acceptTOS = event.getField( "domainsDetails/acceptToS" );
		autoAccept = event.getField( "domainsDetails/autoAccept" );
		identity = event.getField( "domainsDetails/currentIdentity" );
		password = event.getField( "domainsDetails/identityPassword" );
		domainTitle = event.getField( "domainsDetails/title" );

		// Edit is enabled only while at least one row is selected.
		vsDomains.addListener( selection -> {
			boolean on = vsDomains.getSelectedIndicies().length != 0;

			editDomain.setEnabled( on );
		} );

		// Starts disabled because no row is selected yet.
		editDomain.setEnabled( false );

		// Display only; loadDomain fills it from the domain's identity prop.
		identity.setReadOnly( true );

		// Must run after every field above is bound, since the refresh and the selection update
		// use them.
		refreshLetsEncryptDomains();
	}

	private void refreshLetsEncryptDomains()
	{
		ArrayList<Value[]> rows = new ArrayList<>();

		// Assigns both the local and the field so later handlers index the same array the rows
		// were built from.
		LetsEncryptDomain[] domains = this.domains = serverSettings.getLetsEncryptDomains();

		for( LetsEncryptDomain domain : domains )
		{
			long now = System.currentTimeMillis();
			int renewDays = domain.getExpirationDayCount();
			// The renewal date is the expiration date minus renewDays whole days of 86400000 ms;
			// for example, an expiry on day 30 at noon with renewDays 10 gives day 20 at noon, and
			// no expiry gives no renewal date.
			Date date = domain.getExpirationDate(), renewDate = date != null ? new Date( date.getTime() - 86400000L * renewDays ) : null;

			String tosToAccept = domain.getNeedToAcceptTermsOfServiceURI(), tos = domain.getTermsOfServiceURI();

			String s;

			// A pending terms-of-service URI overrides any certificate state in the status column.
			if( tosToAccept != null )
			{
				s = "accept agreement";
			}
			else
			{
				// Checked in order: no expiry means no certificate yet, then past expiry, then
				// past the renewal date; for example, now between day 20 and day 30 in the example
				// above gives "valid, renew".
				if( date == null )
					s = "request certificate";
				else if( date.getTime() < now )
					s = "expired";
				else if( renewDate != null && renewDate.getTime() < now )
					s = "valid, renew";
				else
					s = "valid";
			}
			// Stays null when the domain has neither URI, so the link cell holds an empty value.
			KString ks = null;
			try
			{
				// URIs and tooltip texts are escaped because they go inside single-quoted
				// attributes and element content.
				if( tosToAccept != null )
					ks = new KString( KString.Type.HTML, "<a href='" + escapeHtml( tosToAccept ) + "' title='" + escapeHtml( text( "domainTosToAcceptText" ) ) + "' target='_blank'>" + escapeHtml( tosToAccept ) + "</a>" );
				else if( tos != null )
					ks = new KString( KString.Type.HTML, "<a href='" + escapeHtml( tos ) + "' title='" + escapeHtml( text( "domainTosAcceptedTipText" ) ) + "' target='_blank'>" + escapeHtml( tos ) + "</a>" );
			}
			catch( KStringException e )
			{
				// A KStringException is treated as impossible for this generated HTML and turned
				// into an error.
				throw new InternalError( "Shouldn't be", e );
			}

			// Column order is name, description, status, renewal days, expiration, renewal date
			// and ToS link; both date cells are null values when there is no expiration date.
			rows.add( new Value[] { new Value( domain.getDomain() ), new Value( domain.getDescription() ), new Value( s ), new Value( renewDays ), date != null ? Value.fromLocalDateTime( date ) : Value.Type.LocalDateTime.nullValue, date != null ? Value.fromLocalDateTime( renewDate ) : Value.Type.LocalDateTime.nullValue, new Value( ks ) } );
		}

		// The selection is remembered before clearing and restored only if still in range; for
		// example, row 3 with only 3 rows left leaves nothing selected.
		int selectedRow = vsDomains.getSelectedIndex();

		vsDomains.clear();

		for( Value row[] : rows )
			vsDomains.addRow( row );

		if( selectedRow >= 0 && selectedRow < vsDomains.getRowCount() )
			vsDomains.setSelection( selectedRow );

		// Accept and request state is recomputed because the domains and the selection may have
		// changed.
		updateSelectedDomainState();
	}

	private void updateSelectedDomainState()
	{
		boolean canAccept = false;
		boolean canRequest = false;

		int index = vsDomains.getSelectedIndex();

		if( index >= 0 )
		{
			LetsEncryptDomain domain = domains[index];

			String tosToAccept = domain.getNeedToAcceptTermsOfServiceURI();

			// With a row selected, exactly one of accept and request is enabled; with none
			// selected, both are disabled.
			if( tosToAccept != null )
			{
				canAccept = true;
			}
			else
			{
				canRequest = true;
			}
		}

		nsDomains.getAction( "domains/accept" ).setEnabled( canAccept );
		nsDomains.getAction( "domains/request" ).setEnabled( canRequest );
	}

	@OnVSState( name = "domains/domains" )
	public void onStateDomains( VSStateEvent event )
	{
		// Only SELECTED state events update the actions; other state changes of the table are
		// ignored.
		if( event.getState() == IVSComponentState.State.SELECTED )
			updateSelectedDomainState();
	}

	@OnVSAction( name = "domains/accept" )
	public void onAcceptTOS( VSActionEvent event ) throws ValueConversionException, NotFoundException
	{
		int index = vsDomains.getSelectedIndex();

		if( index >= 0 )
		{
			LetsEncryptDomain domain = domains[index];

			String tosToAccept = domain.getNeedToAcceptTermsOfServiceURI();

			if( tosToAccept != null )
			{
				// Accepts exactly the pending URI, then lets the renewal instance process the
				// changed settings. The table is not refreshed here, so the status column keeps
				// its old text until the next refresh.
				domain.acceptTermsOfService( tosToAccept );

				domain.getRenewalInstance().processSettingsChanges();

				nsDomains.getField( "domains/lastRenew" ).set_String( text( "domainTosAcceptedText", "tos", tosToAccept ) );
			}
		}
	}

	@OnVSAction( name = "domains/request" )
	public void onRequestCertificate( VSActionEvent event ) throws ValueConversionException, NotFoundException
	{
		int index = vsDomains.getSelectedIndex();

		if( index >= 0 )
		{
			LetsEncryptDomain domain = domains[index];

			// The boolean result of processSettingsChanges selects which message is shown.
			String msg = domain.getRenewalInstance().processSettingsChanges() ? text( "domainRequestStartedText" ) : text( "domainNoRequestText" );

			lastRenew.set_String( msg );
		}
	}

	/**
	 * Errors are logged and shown in an OK message box but not thrown, so onDomainSave goes on
	 * with the dashboard flag and the refresh even when saving failed.
	 */
	private void flush( VSActionEvent event )
	{
		try
		{
			ServerShell.getInstance().saveServerConfig();

			ILog.INFO( getClass(), "Server configuration saved from ServerAdmin: " + ServerShell.getInstance().getServerConfigFile().getAbsolutePath() );
		}
		catch( IOException e )
		{
			ILog.SEVERE( getClass(), "Cannot save server configuration: " + ServerShell.getInstance().getServerConfigFile().getAbsolutePath(), e );

			event.getAppSessionGyro().messageBox( null, 2, text( "saveConfigTitleText" ), text( "saveConfigFailedText", "why", e.getMessage() ), new String[] { text( "okText" ) } );
		}
	}

	@OnVSAction( name = "serverAction" )
	public void onSave( VSActionEvent event )
	{
		// Delegates to the dashboard's saveSettings action; the cast assumes the reference
		// resolves to a VSAction.
		VSAction save = (VSAction)event.getAppSessionGyro().getRuntimePropFromReference( "ServerAdmin:/vs/dashboard/saveSettings", true );

		save.invokeExecute();
	}

	@SuppressWarnings( "null" )
	@OnVSAction( name = "domainsDetails/save" )
	public void onDomainSave( VSActionEvent event ) throws PropException
	{
		String tmp = domainName.get_String();
		String refusal = null;
		boolean isNew = editedDomain == null;

		// A null name skips the uniqueness check; a refusal shows on the name field and aborts
		// before anything is changed.
		refusal = tmp != null ? serverSettings.checkUniqueName( tmp, editedDomain ) : null;

		if( refusal != null )
		{
			domainName.setErrorMessage( refusal );

			return;
		}

		// A new domain gets an atom made unique by the settings, but it joins the settings only
		// after all its fields are set below.
		if( isNew )
			editedDomain = new LetsEncryptDomain( serverSettings.createUniqueAtom( tmp ) );

		// An existing domain is renamed only when the typed name differs from its current one.
		if( !isNew && !tmp.equals( editedDomain.getDomain() ) )
			editedDomain.renameProp( Atom.get( tmp ) );

		// Each optional field either sets its property or, when empty, removes it, so no stale
		// value survives an edit.
		if( (tmp = domainDescription.get_String()) != null )
			editedDomain.setString( Atom.DESCR, tmp );
		else
			editedDomain.removeProp( Atom.DESCR );

		if( expire.get_Integer() != null )
			editedDomain.setInt( "expireDays", expire.get_Integer() );
		else
			editedDomain.removeProp( "expireDays" );

		if( (tmp = tos.get_String()) != null )
			editedDomain.setString( "tosURI", tmp );
		else
			editedDomain.removeProp( "tosURI" );

		if( (tmp = acceptTOS.get_String()) != null )
			editedDomain.setString( "acceptTosURI", tmp );
		else
			editedDomain.removeProp( "acceptTosURI" );

		if( autoAccept.get_Boolean() != null )
			editedDomain.setBool( "autoAccept", autoAccept.get_Boolean() );
		else
			editedDomain.removeProp( "autoAccept" );

		// An empty password field keeps the stored password, and loadDomain always clears this
		// field, so a stored password is never shown.
		applyKeyStorePassword( editedDomain, password.get_String() );

		if( isNew )
			serverSettings.addProp( editedDomain );

		// The configuration is written before the dashboard save flag is set and the table is
		// refreshed.
		flush( event );

		VSField save = (VSField)event.getAppSessionGyro().getRuntimePropFromReference( "ServerAdmin:/vs/dashboard/save", true );

		save.set_Boolean( true );

		domainName.getGroup( "domains" ).requestFocusEx();

		refreshLetsEncryptDomains();
	}

	private void loadDomain( int index ) throws SQLException, NotFoundException, ValueConversionException, FocusException
	{
		// An index of -1 means adding a domain, which leaves editedDomain null and clears every
		// detail field.
		boolean isNew = index == -1;

		if( !isNew )
		{
			// Reads the current list from the settings rather than the domains snapshot; an index
			// past its end logs a warning, shows a message and leaves the fields unchanged.
			LetsEncryptDomain[] domainList = ServerShell.getInstance().getServerSettings().getLetsEncryptDomains();

			if( index < domainList.length )
				editedDomain = domainList[index];
			else
			{
				ILog.WARNING( getClass(), "Cannot find domain: " + index + "." );

				vsDomains.getAppSessionGyro().messageBox( null, 2, text( "domainLoadTitleText" ), text( "domainNotFoundText", "index", index ), new String[] { text( "okText" ) } );

				return;
			}
		}
		else
			editedDomain = null;

		// Every detail field is either filled from the domain or cleared for a new one; the
		// password field is always cleared.
		domainTitle.set_String( isNew ? text( "domainTitleAddText" ) : text( "domainTitleEditText", "name", editedDomain.getDomain() ) );
		domainName.set_String( isNew ? null : editedDomain.getDomain() );
		domainDescription.set_String( isNew ? null : editedDomain.getDescription() );
		expire.set_Integer( isNew ? null : editedDomain.getExpirationDayCount() );
		tos.set_String( isNew ? null : editedDomain.getTermsOfServiceURI() );
		acceptTOS.set_String( isNew ? null : editedDomain.getNeedToAcceptTermsOfServiceURI() );
		autoAccept.set_Boolean( isNew ? null : editedDomain.isAutoAcceptTermsOfServiceEnabled() );
		identity.set_String( isNew ? null : identityText( editedDomain ) );
		password.set_String( null );

		domainName.getField( "domainsDetails/domainName" ).requestFocus();
	}

	/**
	 * @return The identity description of the domain's PKCS12 identity prop
	 * when its data contains a zero byte, otherwise null.
	 */
	static String identityText( LetsEncryptDomain domain )
	{
		GProp prop;

		if( domain != null && (prop = domain.getProp( "idPKCS12" )) instanceof PKCS12IdentityProp )
		{
			PKCS12IdentityProp id = (PKCS12IdentityProp)prop;

			byte[] data = id.getByteArray();

			if( data != null )
			{
				for( byte b : data )
				{
					if( b == 0 )
						return id.getIdentityDescription();
				}
			}
		}

		return null;
	}

	/**
	 * Stores {@code typed} as the domain's key-store password, overwriting any
	 * previously stored one. A null or empty value changes nothing.
	 */
	static boolean applyKeyStorePassword( LetsEncryptDomain domain, String typed ) throws PropException
	{
		if( typed == null || typed.isEmpty() )
			return false;

		// An existing PasswordProp is updated in place and its setPropValue result is returned; a
		// prop of another type under the same name is removed and replaced by a new PasswordProp,
		// returning true.
		GProp prop = domain.getProp( "idPassword" );

		if( prop instanceof PasswordProp )
			return ((PasswordProp)prop).setPropValue( typed );

		if( prop != null )
			domain.removeProp( "idPassword" );

		domain.addProp( new PasswordProp( Atom.get( "idPassword" ), typed ) );

		return true;
	}

	@OnVSAction( name = "domains/add" )
	public void onAddDomain( VSActionEvent event ) throws ValueConversionException, FocusException, SQLException, NotFoundException
	{
		loadDomain( -1 );
	}

	@OnVSAction( name = "domains/edit" )
	public void onEditDomain( VSActionEvent event ) throws ValueConversionException, FocusException, SQLException, NotFoundException
	{
		loadDomain( vsDomains.getSelectedIndex() );
	}

	@OnVSChange( name = "domainsDetails/domainName" )
	public void onDomainChange( VSChangeEvent event )
	{
		String msg = null, tmp;

		// A null or empty name gives the empty-name message; otherwise the uniqueness check
		// decides, and save is enabled only when no message results.
		if( (tmp = domainName.get_String()) != null && tmp.length() != 0 )
			msg = serverSettings.checkUniqueName( tmp, editedDomain );
		else
			msg = text( "domainNameEmptyText" );

		domainName.setErrorMessage( msg );

		saveDomain.setEnabled( msg == null );
	}

	/** Runs the SignIn account action, handling pending changes before leaving. */
	@OnVSAction( name = "menu/account" )
	public void onAccount( VSActionEvent event )
	{
		IAppSessionGyro gyro = event.getAppSessionGyro();
		GProp prop;
		// Nothing happens unless the reference resolves to a VSAction; PendingChanges deals with
		// unsaved changes before the action runs for the triggering client.
		if( (prop = gyro.getRuntimePropFromReference( "SignIn:/vs/signin/entry/account", true )) instanceof VSAction )
		{
			VSAction account = (VSAction)prop;
			PendingChanges.of( gyro ).leave( event, "saveLeaveAccountText", () -> gyro.getVirtualizedVSComponent( account ).invokeExecute( event.getTriggerClientSessionGyro() ) );
		}
	}

	/**
	 * Resolves through nsDomains, so it works only after onDomainCreate has set that field.
	 */
	private String text( String id, Object... pairs )
	{
		return AdminTexts.text( nsDomains, id, pairs );
	}

	private static String escapeHtml( String s )
	{
		// A null input becomes the text "null"; the five HTML-special characters are replaced by
		// entities, so "a<b" becomes "a&lt;b".
		String in = String.valueOf( s );
		StringBuilder sb = new StringBuilder( in.length() + 16 );
		for( int ii = 0; ii < in.length(); ++ii )
		{
			char c = in.charAt( ii );
			switch( c )
			{
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '"': sb.append( "&quot;" ); break;
				case '\'': sb.append( "&#39;" ); break;
				default: sb.append( c );
			}
		}
		return sb.toString();
	}

	/** Saves the pending changes. */
	@OnVSAction( name = "menu/save" )
	public void onSaveAll( VSActionEvent event )
	{
		// The PendingChanges instance for this app session performs the actual save.
		PendingChanges.of( event.getAppSessionGyro() ).save( event );
	}
}
