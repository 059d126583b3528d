package com.galvedor.server.user;

import com.galvedor.ILog;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.mail.MailSender;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.user.EmailAddressForm;
import com.galvedor.user.UserInfoBase;

import jakarta.mail.MessagingException;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

/**
 * The notices to the owner of an account about a change of the account: what changed, when, by
 * whom and from where. The owner may turn them off (the detail IZS-AccountNotices).
 */
public final class AccountNotices {

	/** The detail that turns the notices off when it is "off". */
	public static final String DETAIL = "IZS-AccountNotices";

	/** What changed. */
	public enum Kind {
		EMAIL_CHANGED("Your e-mail address was changed", "The e-mail address of your account was changed to {detail}."),
		PASSWORD_CHANGED("Your password was changed", "The password of your account was changed."),
		SIGN_IN_METHODS_RESET("Your sign-in methods were reset",
				"The second factors and passkeys of your account were deleted and all your devices were signed out."),
		SIGNED_OUT_EVERYWHERE("You were signed out everywhere", "All the devices of your account were signed out.");

		final String subject, text;

		Kind(String subject, String text) {
			this.subject = subject;
			this.text = text;
		}
	}

	/** Who made the change. */
	public enum By {
		/** The owner, by the link of a confirmation mail. */
		CONFIRMATION_LINK("by the confirmation link mailed to the new address"),
		/** The owner, signed in. */
		USER("by you, signed in"),
		/** An administrator. */
		ADMINISTRATOR("by an administrator");

		final String text;

		By(String text) {
			this.text = text;
		}
	}

	/** The outcome of a notice. */
	public enum Outcome {
		SENT, OPTED_OUT, PLACEHOLDER_ADDRESS, NO_ADDRESS, NO_SENDER, NOT_ACCEPTED, FAILED
	}

	/**
	 * Where the change was made from; every part may be null.
	 *
	 * @param address the client address
	 * @param place the place of the address
	 * @param device the name of the device
	 */
	public record Context(String address, String place, String device) {
		/** Nothing known. */
		public static final Context NONE = new Context(null, null, null);
	}

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC);

	private AccountNotices() {
	}

	/**
	 * @param gyro the client session of the change, may be null
	 * @return its address, place and device
	 */
	public static Context contextOf(IClientSessionGyro gyro) {
		if (gyro == null)
			return Context.NONE;
		InetAddress address = ClientPlace.resolve(gyro).address();
		return new Context(ClientPlace.addressOf(gyro), ClientPlace.placeOf(ClientPlace.lookup(address)), ClientDeviceName.of(gyro));
	}

	/**
	 * @return whether the owner wants the notices; they are on unless turned off
	 */
	public static boolean isWanted(UserInfoBase user) {
		Map<String, String> details = user.getDetails();
		String wish = details != null ? details.get(DETAIL) : null;
		return wish == null || !"off".equalsIgnoreCase(wish.trim());
	}

	/**
	 * @return the language of the account's mails, its first language; null for none
	 */
	public static String languageOf(UserInfoBase user) {
		return user.langCodes.isEmpty() ? null : Locale.forLanguageTag(user.langCodes.get(0).replace('_', '-')).getLanguage();
	}

	/**
	 * Mails a notice of a change to an address of the account.
	 *
	 * @param to the address, may be null
	 * @param kind what changed
	 * @param user the account
	 * @param by who made the change
	 * @param context where the change was made from
	 * @param when the time of the change
	 * @param detail the new value told in the notice, such as the new address; may be null
	 * @param mailSender the mail sender, null for none
	 * @param sendMail delivers the mail
	 * @return the outcome
	 */
	public static Outcome sendTo(String to, Kind kind, BasicUserInfo user, By by, Context context, long when, String detail,
			MailSender mailSender, AccountEmailChange.IMailStep sendMail) {
		if (to == null || to.isBlank())
			return Outcome.NO_ADDRESS;
		if (AdministratorAccess.isSeededEmail(to))
			return Outcome.PLACEHOLDER_ADDRESS;
		if (!isWanted(user))
			return Outcome.OPTED_OUT;
		if (mailSender == null)
			return Outcome.NO_SENDER;
		Context c = context != null ? context : Context.NONE;
		StringBuilder body = new StringBuilder("Dear ").append(user.userName).append(",\n\n")
				.append(kind.text.replace("{detail}", detail != null ? detail : "-")).append("\n\n")
				.append("When: ").append(TIME.format(Instant.ofEpochMilli(when))).append(" UTC\n")
				.append("By: ").append(by.text).append('\n');
		if (c.address() != null)
			body.append("From: ").append(c.address()).append(c.place() != null ? " (" + c.place() + ")" : "")
					.append(c.device() != null && !c.device().isBlank() ? " · " + c.device().trim() : "").append('\n');
		body.append("\nIf this was not you, contact your administrator at once. You can turn these notices off under"
				+ " Sign-in & security in the Account menu.\n\nBest regards");
		try {
			if (sendMail.deliver(AccountMails.accountNotice(mailSender, to, kind.subject, body.toString()))) {
				ILog.INFO(AccountNotices.class, "Account notice " + kind + " of user \"" + user.userName + "\" queued to "
						+ EmailAddressForm.masked(to));
				return Outcome.SENT;
			}
			return Outcome.NOT_ACCEPTED;
		} catch (MessagingException | IOException | RuntimeException e) {
			ILog.WARNING(AccountNotices.class, "The account notice " + kind + " of user \"" + user.userName
					+ "\" could not be mailed", e);
			return Outcome.FAILED;
		}
	}
}
