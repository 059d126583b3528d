package com.galvedor.signin;
import com.galvedor.ILog;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSActions;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IUserAuthenticationUI;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.user.EmailAddressForm;
import com.galvedor.user.FailedSignInInfo;
import com.galvedor.user.SignInMethods;
import com.galvedor.user.SignInRecordInfo;
import com.galvedor.user.SignedInDevice;
import com.galvedor.user.SigninResult;
import com.galvedor.user.UserException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives the Sign-In UI.
 * <p>
 * The flow is a set of ordinary server event methods, one per button.
 */
@VS(ref="SignIn:/vs/signin")
public class SignInHandler {

	private AppSessionGyro      appGyro;
	private IUserAuthenticationUI auth;
	private SignInTexts         texts;
	private SignInFlow          flow;
	private Boolean             stayAnswer;
	
	@OnVSActions ({
		@OnVSAction  (name="security/totpSetUp"),
	    @OnVSAction  (name="security/turnOn")})
	    public void onSecurityTotpSetUp (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		IClientSessionGyro sgyro=this.client(ae);
		if (this.signedInUser()==null) {this.enter (sgyro); return;}
		SignInMethods   methods=this.auth.getSignInMethods (sgyro);
		// A null method list counts as having no second factor, so protect runs.
		if ((methods!=null) && methods.hasSecondFactor ()) {
		    // Already protected: set up one more second factor instead.
		    this.flow.fromChoice=false;
	        this.beginSetup (sgyro, true, "security/status", false);
		} else
		    this.protect (sgyro, true);}

	@OnVSAction  (name="security/firstChange")
	    public void onSecurityFirst (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		IClientSessionGyro sgyro=this.client(ae);
		if (this.signedInUser()==null) {this.enter (sgyro); return;}
		// Changing the order needs a recent sign-in; without it, ask to
		// re-authenticate first.
		if (this.auth.isRecentlyAuthenticated (sgyro))
		    this.toggleFirst (sgyro);
		else
		    this.showReauth (sgyro, "signin.reauth.action.first", ()->this.toggleFirst (sgyro));}
	
	/** Alternates which way comes first when signing in. */
	private void toggleFirst (IClientSessionGyro sgyro) {
	    SignInMethods m=this.auth.getSignInMethods (sgyro);
	    // The kind of the first listed method, or null when there are none.
	    String          first=(m!=null) && !m.methods().isEmpty() ? m.methods().get(0).kind() : null;
	    // If a passkey comes first, TOTP is preferred next; in every other case, including no
	    // methods, a passkey is. A false return leaves the order as it was and shows the failure
	    // text.
	    String status=this.auth.setPreferredSecondFactor (sgyro,
	        "passkey".equals (first) ? "totp" : "passkey") ? null
	            : this.texts.get (this.lc (sgyro),"signin.security.firstFailed");
	    this.showSecurity (sgyro,status);}

	@OnVSAction  (name="security/totpRemove")
	    public void onSecurityTotpRemove (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		IClientSessionGyro sgyro=this.client(ae);
		if (this.signedInUser()==null) {this.enter (sgyro); return;}
		this.removeTotp (sgyro);}

	private void removeTotp (IClientSessionGyro sgyro) {
	    SigninResult rc=this.auth.removeSecondFactor (sgyro,"totp");
	    // The retry runs removeTotp from the start, so if the sign-in is still not recent enough
	    // it asks again.
	    if (rc==SigninResult.RECENT_SIGNIN_REQUIRED) {
	        // Re-authenticate first, then try the removal again.
	        this.showReauth (sgyro,"signin.reauth.action.twoStep",
	            ()->this.removeTotp (sgyro));
	        return;}
	    // With a passkey left there is still a second factor, and the
	    // message says so.
	    SignInMethods   left=(rc==SigninResult.SUCCESS) ? this.auth.getSignInMethods (sgyro) : null;
	    String                         msg=(left!=null) && left.hasSecondFactor () ? "signin.security.totpRemovedPasskey" : "signin.security.totpRemoved";
    	this.showSecurity (sgyro,(rc==SigninResult.SUCCESS) ? this.texts.get (this.lc (sgyro),msg) : this.securityRefusal (sgyro,rc));}

	@OnVSAction  (name="security/newCodes")
	    public void onSecurityNewCodes (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		IClientSessionGyro  sgyro=this.client(ae);
		if (this.signedInUser()==null) {this.enter (sgyro); return;}
		this.newCodes (sgyro);}

	private void newCodes (IClientSessionGyro sgyro) {
        String[]    v;
        try
            {v=this.auth.regenerateRecoveryCodes (sgyro);}
    	catch(UserException ue) {
            // Regenerating the codes needs a recent sign-in.
            if (ue.getAuthenticationResult()==SigninResult.RECENT_SIGNIN_REQUIRED)
                this.showReauth (sgyro,"signin.reauth.action.twoStep", ()->this.newCodes (sgyro));
            else
                this.showSecurity (sgyro,this.securityRefusal (sgyro,ue.getAuthenticationResult()));
            return;}
        // The old codes are gone now; the codes screen says so from here on.
        this.flow.fromSecurity=true;
        this.flow.renewal=true;
        this.showCodes (sgyro,v);}

	@OnVSAction  (name="security/change")
	    public void onSecurityChange (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		this.flow.mustChangeOld=null;
	    this.showChange (this.client(ae),false);}

	@OnVSAction  (name="security/resend")
	    public void onSecurityResend (VSActionEvent ae) {
		if (!this.shown(ae)) return;
	    this.resend (this.client(ae),"security/status","security/message");}

	@OnVSAction  (name="security/emailChange")
	    public void onSecurityEmailChange (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		IClientSessionGyro  sgyro=this.client(ae);
		if (this.signedInUser()==null) {this.enter (sgyro); return;}
	    this.showEmail (sgyro);}
	
	private void showEmail (IClientSessionGyro sgyro) {
        AuthenticatedUser   su=this.signedInUser();
        String              lc=this.lc (sgyro);
		this.flow.set ("email/text"      ,this.texts.get (lc,"signin.email.text"));
		// Uses the signed-in user's name, or the flow's identifier when there is no user.
		this.flow.set ("email/identifier",(su!=null) ? su.userName : this.flow.identifier);
		// The entry fields are reset every time this screen opens.
		this.flow.set ("email/address"   ,"");
		this.flow.set ("email/password"  ,"");
		this.flow.set ("email/message"   ,"");
		this.flow.show (sgyro,"email","address",true);}

	@OnVSAction  (name="email/save")
	    public void onEmailSave (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		IClientSessionGyro      sgyro=this.client(ae);
		String                  lc=this.lc (sgyro);
		if (this.signedInUser()==null) {this.enter (sgyro); return;}
		// The address is trimmed, but the password is used exactly as typed.
		String                  address=this.flow.get ("email/address").trim();
		String                  password=this.flow.get ("email/password");
		// The checks run before any server call, and only the first problem found is shown,
		// address before password.
		if (!EmailAddressForm.isWellFormed (address)) {
            this.flow.set ("email/message",this.texts.get (lc,"signin.create.error.email"));
            return;}
		if (password.isEmpty()) {
            this.flow.set ("email/message",this.texts.get (lc,"signin.password.error.empty"));
            return;}
        SigninResult    rc;
    	try
    		{rc=this.auth.requestEmailChange (sgyro,address,password);}
    	catch(IllegalStateException ex) {
            this.enter (sgyro);
            return;}
		// Cleared after every server answer, so a retry needs the password typed again. The
		// address stays on failure so it can be corrected.
		this.flow.set ("email/password",""); // the password is done with
		if (rc==SigninResult.SUCCESS) {
		    this.flow.set ("email/address","");
    	    this.showSecurity (sgyro,this.texts.get (lc,"signin.email.sent","email",address));
    	    return;}
    	if (rc==SigninResult.SUCCESS_NOT_SIGNED_IN) {this.enter (sgyro); return;}
    	// A wrong password is shown with the change screen's "current password" text instead of
    	// the general one.
    	if (SignInTexts.forResult (rc).textID().equals ("signin.password.error.invalid")) {
            this.flow.set ("email/message",this.texts.get (lc,"signin.change.error.current"));
            return;}
    	this.refused (sgyro,rc,"email/message");}

	@OnVSAction  (name="email/cancel")
	    public void onEmailCancel (VSActionEvent ae) {
		if (!this.shown(ae)) return;
	    this.showSecurity (this.client(ae),null);}

	@OnVSAction  (name="security/devicesOpen")
	    public void onSecurityDevices (VSActionEvent ae) {
		if (!this.shown(ae)) return;
	    this.showDevices (this.client(ae),null);}

	@OnVSAction  (name="security/stayChange")
	    public void onSecurityStay (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		IClientSessionGyro  sgyro=this.client(ae);
		AuthenticatedUser   su=this.signedInUser();
		if (su==null) {this.enter (sgyro); return;}
		// Sign-in data, not security settings: no re-authentication needed.
	    boolean             on=!Boolean.TRUE.equals (this.stayAnswer (sgyro));
	    this.answerStay (sgyro,on);
	    // Turning it on also remembers the account on this device; turning
	    // it off leaves the remembered accounts alone.
	    if (on) {
	        // Falls back to the user name when the flow has no identifier or an empty one.
	        String identifier=(this.flow.identifier!=null) && !this.flow.identifier.isEmpty() ? this.flow.identifier : su.userName;
	        this.remember (sgyro,new RememberedAccounts.Account (identifier,this.displayName (su,identifier),"password"));}
	    this.showSecurity (sgyro,null);}
	
	@OnVSAction  (name="security/noticesChange")
	    public void onSecurityNotices (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		IClientSessionGyro  sgyro=this.client(ae);
		if (this.signedInUser()==null) {this.enter (sgyro); return;}
	    // Changing the account settings needs a recent sign-in.
		if (this.auth.isRecentlyAuthenticated (sgyro))
		    this.toggleNotices (sgyro);
		else
		    this.showReauth (sgyro,"signin.reauth.action.notices",()->this.toggleNotices (sgyro));}
	
	@OnVSAction  (name="security/failedShow")
	    public void onSecurityFailedShow (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		IClientSessionGyro  sgyro=this.client(ae);
		if (this.signedInUser()==null) {this.enter (sgyro); return;}
		this.showFailed (sgyro,null);}
	
	@OnVSAction  (name="security/failedMailChange")
	    public void onSecurityFailedMail (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		IClientSessionGyro  sgyro=this.client(ae);
		if (this.signedInUser()==null) {this.enter (sgyro); return;}
		// Changing the account settings needs a recent sign-in.
		if (this.auth.isRecentlyAuthenticated (sgyro))
		    this.toggleFailedMail (sgyro);
		else
		    this.showReauth (sgyro,"signin.reauth.action.failedMail",
		        ()->this.toggleFailedMail (sgyro));}
	
	private void toggleFailedMail (IClientSessionGyro sgyro) {
	    // Reads the current value and writes its opposite. The screen is drawn again either way,
	    // with a message only when the write returned false.
	    boolean on=!this.auth.isFailedSignInMailWanted (sgyro);
	    this.showSecurity (sgyro,
	        this.auth.setFailedSignInMailWanted (sgyro,on) ? null
	            : this.texts.get (this.lc (sgyro),"signin.security.failedFailed"));}
	
	@OnVSAction  (name="security/failedClearChange")
	    public void onSecurityFailedClear (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		IClientSessionGyro  sgyro=this.client(ae);
		if (this.signedInUser()==null) {this.enter (sgyro); return;}
    	// Changing the account settings needs a recent sign-in.
		if (this.auth.isRecentlyAuthenticated (sgyro))
		    this.toggleFailedClear (sgyro);
		else
		    this.showReauth (sgyro,"signin.reauth.action.failedClear",
		        ()->this.toggleFailedClear (sgyro));}
	
	private void toggleFailedClear (IClientSessionGyro sgyro) {
	    boolean on=!this.auth.isFailedSignInAutoClear (sgyro);
	    this.showSecurity (sgyro,
	        this.auth.setFailedSignInAutoClear (sgyro,on) ? null
	            : this.texts.get (this.lc (sgyro),"signin.security.failedFailed"));}
	
	/** The failed sign-ins from the server; when they cannot be read, an
	 *  empty list instead of an error. */
	private FailedSignInInfo[] failedSignIns (IClientSessionGyro sgyro) {
	    // Any Throwable is caught, so a read failure shows the screen with the "none" text instead
	    // of an error.
	    try
	        {return this.auth.getFailedSignIns (sgyro);}
	    catch(Throwable t)
	        {ILog.WARNING (this.getClass(),"The failed sign-ins could not be read: "+t);
	         return new FailedSignInInfo[0];}}
	
	/** The failed sign-ins: the first eight shown, the rest counted. */
	private void showFailed (IClientSessionGyro sgyro,String status) {
	    String                   lc=this.lc (sgyro);
	    FailedSignInInfo[]       all=this.failedSignIns (sgyro);
	    // Fields are numbered 1 to 8. Rows past the end are blanked and hidden, so text from an
	    // earlier showing does not stay on screen.
	    for (int ii=1;ii<=8;ii++) {
	    	FailedSignInInfo             a=(ii<=all.length) ? all[ii-1] : null;
			this.flow.set ("failed/attempt"+ii,(a==null) ? "" : this.describe (sgyro,a));
	        this.flow.visible ("failed/attempt"+ii,a!=null);}
	    // With 11 attempts, 8 are listed and "more" says 3. With exactly 8 the text is empty. With
	    // none, the "none" text is shown.
	    int                 hidden=all.length-8;
	    this.flow.set ("failed/more",(hidden>0) ? this.texts.get (lc,"signin.failed.more","n",Integer.toString (hidden))
	                                 : all.length==0 ? this.texts.get (lc,"signin.failed.none") : "");
	    // The clear button only appears when there is something to clear.
	    this.flow.visible ("failed/clear",all.length>0);
	    this.flow.set ("failed/notice",this.texts.get (lc,"signin.failed.notice"));
		this.flow.set ("failed/status",status);
		this.flow.show (sgyro,"failed",null,true);}
	
	private String describe (IClientSessionGyro sgyro,FailedSignInInfo a) {
	    String              lc=this.lc (sgyro),s;
	    // The default covers the password step and any step not listed above.
	    switch (a.step()) {
		    case PASSKEY  : s=this.texts.get (lc,"signin.failed.step.passkey" ); break;
		    case CODE     : s=this.texts.get (lc,"signin.failed.step.code"    ); break;
		    case RECOVERY : s=this.texts.get (lc,"signin.failed.step.recovery"); break;
		    case POLICY   : s=this.texts.get (lc,"signin.failed.step.policy"  ); break;
		    case LICENSE  : s=this.texts.get (lc,"signin.failed.step.license" ); break;
		    default       : s=this.texts.get (lc,"signin.failed.step.password");}
	    // Marks attempts that got past a right password.
	    if (a.afterPassword())
	        s=s+" \u00b7 "+this.texts.get (lc,"signin.failed.passwordRight");
	    // The place is only added next to a known address; without an address, the place is
	    // dropped too.
	    String              where=(a.address()!=null)
	        ? a.address()+((a.place()!=null) ? " ("+a.place()+")" : "")
	        : this.texts.get (lc,"signin.failed.unknownAddress");
	    if ((a.deviceName()!=null) && !a.deviceName().isBlank())
	        where=where+" \u00b7 "+a.deviceName();
	    // The line reads: time · step [· password right] · address (place) or unknown · [device
	    // name] [· mailed].
	    return this.dateTime (sgyro,a.time())+" \u00b7 "+s+" \u00b7 "+where+
	           (a.mailed() ? " \u00b7 "+this.texts.get (lc,"signin.failed.mailed") : "");}
	
	@OnVSAction  (name="failed/clear")
	    public void onFailedClear (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		IClientSessionGyro  sgyro=this.client(ae);
		if (this.signedInUser()==null) {this.enter (sgyro); return;}
		// A negative result means the clearing failed; zero or more counts as cleared.
		int                 rc=this.auth.clearFailedSignIns (sgyro);
		this.showFailed (sgyro,this.texts.get (this.lc (sgyro),(rc>=0) ? "signin.failed.cleared"
		                         : "signin.failed.clearFailed"));}
	
	@OnVSAction  (name="failed/back")
	    public void onFailedBack (VSActionEvent ae) {
		if (!this.shown(ae)) return;
	    this.showSecurity (this.client(ae),null);}
	
	private void toggleNotices (IClientSessionGyro sgyro) {
	    boolean on=!this.auth.isAccountNoticesWanted (sgyro);
	    this.showSecurity (sgyro,
	        this.auth.setAccountNoticesWanted (sgyro,on) ? null
	            : this.texts.get (this.lc (sgyro),"signin.security.noticesFailed"));}

	@OnVSAction  (name="security/back")
	    public void onSecurityBack (VSActionEvent ae) {
		if (!this.shown(ae)) return;
		this.flow.handOver (this.client(ae));}
	
	/** The sign-in is over: ask whether to keep it on this device. */
	private void showStay (IClientSessionGyro sgyro) {
	    String              lc=this.lc (sgyro);
	    this.flow.set ("stay/text",this.texts.get (lc,"signin.stay.text"));
	    this.flow.set ("stay/note",this.texts.get (lc,"signin.stay.note"));
	    AuthenticatedUser   su=this.signedInUser();
	    // Falls back to the user name, then to "". With a user, the line is "display name ·
	    // identifier"; without one, only the identifier is shown.
	    String              identifier=(this.flow.identifier!=null) && !this.flow.identifier.isEmpty() ? this.flow.identifier : ((su!=null) ? su.userName : "");
	    this.flow.set ("stay/account",(su==null) ? identifier : this.displayName (su,identifier)+" \u00b7 "+identifier);
		this.flow.show (sgyro,"stay",null,false);}

	/** "Yes": the sign-in stays on this device. */
	@OnVSAction  (name="stay/yes")
	    public void onStayYes (VSActionEvent ae) {
		if (!this.shown(ae)) return;
	    IClientSessionGyro  sgyro=this.client(ae);
	    this.answerStay (sgyro,true);
	    this.flow.handOver (sgyro);}

	/** "No": the sign-in is not kept on this device. */
	@OnVSAction  (name="stay/no")
	    public void onStayNo (VSActionEvent ae) {
		if (!this.shown(ae)) return;
	    IClientSessionGyro  sgyro=this.client(ae);
	    this.answerStay (sgyro,false);
	    this.flow.handOver (sgyro);}
	
	/** The signed-in devices: the first eight shown, each but the current
	 *  one with a sign-out button, the rest counted. */
	private void showDevices (IClientSessionGyro sgyro,String status) {
	    String                   lc=this.lc (sgyro);
	    List<SignedInDevice>     devices=this.devices (sgyro);
	    // Kept so that revoke resolves a row number against the same list these rows were drawn
	    // from, even if the server's list changes in between.
	    this.flow.devices=devices; // The sign-out buttons take their rows from here.
	    // One timestamp for the whole list, so every row's trust check uses the same moment.
	    long                     now=System.currentTimeMillis();
	    boolean                  others=false;
	    // A missing sign-in record leaves its line without the places.
	    Map<String,SignInRecordInfo>     records=this.signInRecords (sgyro);
	    for (int r=1;r<=8;r++) {
	        SignedInDevice           d=(r<=devices.size()) ? devices.get (r-1) : null;
	        // The lookup key must be built exactly as in signInRecords: appID, a tab, then
	        // deviceID. For example, app "a" and device "d1" give "a\td1". A device with no record
	        // gets null and its line has no places.
	        this.flow.set ("devices/device"+r,(d==null) ? "" : this.describe (sgyro,d,now,records.get (d.appID()+"\t"+d.deviceID())));
	        this.flow.visible ("devices/device"+r,d!=null);
	        // The current device never gets a sign-out button; only other devices can be revoked
	        // from here.
	        this.flow.visible ("devices/signOut"+r,(d!=null) && !d.current());
	        others|=(d!=null) && !d.current();}
	    // With 11 devices, 8 are shown and "more" says 3. With exactly 8, hidden is 0 and the text
	    // is empty. With none, the "none" text is shown.
	    int                      hidden=devices.size()-8;
	    this.flow.set ("devices/more",(hidden>0) ? this.texts.get (lc,"signin.devices.more","n",Integer.toString (hidden))
	                                  : devices.isEmpty() ? this.texts.get (lc,"signin.devices.none") : "");
	    // Shown when any other device is among the first eight, or when more than eight exist,
	    // since the hidden ones are not checked.
	    this.flow.visible ("devices/signOutAll",others || (hidden>0));
	    this.flow.set ("devices/notice",this.texts.get (lc,"signin.devices.notice"));
	    this.flow.set ("devices/status",status);
	    this.flow.show (sgyro,"devices",null,true);}
	
	/** The sign-in records by application and device; empty when they
	 *  cannot be read. */
	private Map<String,SignInRecordInfo> signInRecords (IClientSessionGyro sgyro) {
	    Map<String,SignInRecordInfo>     map=new HashMap<>();
	    try {
	        // A later record with the same application and device replaces the earlier one. If
	        // reading fails partway, the entries put so far are kept and only a warning is logged.
	        for (SignInRecordInfo r:this.appGyro.getUserAuthenticationUI().getSignInRecords (sgyro))
	            map.put (r.appID()+"\t"+r.deviceID(),r); }
	    catch(Throwable t) {
	        ILog.WARNING (this.getClass(),"The sign-in records could not be read for the devices list: "+t);}
	    return map;}
	
	/** One line of the devices list: name, foreign app, last use, trust and,
	 *  when there is a sign-in record, the places. */
	private String describe (IClientSessionGyro sgyro,SignedInDevice d,
	                         long now,SignInRecordInfo rec) {
	    String                  lc=this.lc (sgyro);
	    String                  name=((d.deviceName()!=null) && !d.deviceName().isBlank())
	        ? d.deviceName() : this.texts.get (lc,"signin.devices.unknown");
	    // A device of another app says which app it belongs to.
	    if ((d.appID()!=null) && !d.appID().equals (appGyro.getAppID()))
	        name=name+" \u00b7 "+d.appID();
	    String              s=name+" \u00b7 "+
	                          ((d.current()) ? this.texts.get (lc,"signin.devices.this")
	                           : this.texts.get (lc,"signin.devices.active","when",this.dateTime (sgyro,d.lastUsed())));
	    // The trust date is only shown while the device is still trusted at the list's timestamp.
	    if (d.isMfaTrusted (now))
	        s=s+" \u00b7 "+this.texts.get (lc,"signin.devices.trusted","date",this.date (sgyro,d.mfaTrustedUntil()));
	    // The places are summarized, never listed: the first one, and the
	    // last one only when it differs.
	    if (rec!=null) {
	        String          first=rec.firstPlace()!=null ? rec.firstPlace() : this.texts.get (lc,"signin.devices.placeUnknown");
	        s=s+" \u00b7 "+this.texts.get (lc,"signin.devices.since","date",this.date (sgyro,rec.firstTime()),"place",first);
	        // The last place is added only when it is known and differs from the first. An unknown
	        // first place uses the "unknown" text, and a known last place then follows it.
	        if ((rec.lastPlace()!=null) && !rec.lastPlace().equals (rec.firstPlace()))
	            s=s+" \u00b7 "+this.texts.get (lc,"signin.devices.now","place",rec.lastPlace());}
	    return s;}
	
	/** A row has to match the list the page was built from: one that is
	 *  gone in the meantime leaves the row with a message. */
	private void revoke (VSActionEvent ae,int row) {
		if (!this.shown(ae)) return;
		IClientSessionGyro  sgyro=this.client(ae);
		String                     lc=this.lc (sgyro);
		if (this.signedInUser()==null) {this.enter (sgyro); return;}
		// Row numbers are 1-based and index the list kept in flow.devices, not a fresh one. A row
		// past its end, the current device, or a false from revokeSignedInDevice all give the same
		// "gone" message, and the list is then drawn again.
		SignedInDevice              d=(row<=this.flow.devices.size()) ? this.flow.devices.get (row-1) : null;
		String                      status;
		if ((d==null) || d.current() || !this.auth.revokeSignedInDevice (sgyro,d))
		    status=this.texts.get (lc,"signin.devices.gone");
		else
		    status=this.texts.get (lc,"signin.devices.signedOut","name",
		                           ((d.deviceName()!=null) && !d.deviceName().isBlank()) ? d.deviceName()
		                           : this.texts.get (lc,"signin.devices.unknown"));
		this.showDevices (sgyro,status);}
	
	@OnVSAction (name="devices/signOut1") public void onDeviceSignOut1 (VSActionEvent ae) {this.revoke (ae,1);}
	@OnVSAction (name="devices/signOut2") public void onDeviceSignOut2 (VSActionEvent ae) {this.revoke (ae,2);}
	@OnVSAction (name="devices/signOut3") public void onDeviceSignOut3 (VSActionEvent ae) {this.revoke (ae,3);}
	@OnVSAction (name="devices/signOut4") public void onDeviceSignOut4 (VSActionEvent ae) {this.revoke (ae,4);}
	@OnVSAction (name="devices/signOut5") public void onDeviceSignOut5 (VSActionEvent ae) {this.revoke (ae,5);}
	@OnVSAction (name="devices/signOut6") public void onDeviceSignOut6 (VSActionEvent ae) {this.revoke (ae,6);}
	@OnVSAction (name="devices/signOut7") public void onDeviceSignOut7 (VSActionEvent ae) {this.revoke (ae,7);}
}
