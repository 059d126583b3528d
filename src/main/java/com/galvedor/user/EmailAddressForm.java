package com.galvedor.user;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The forms of e-mail addresses the server reckons with: well-formed ones, the placeholders
 * given to seeded administrators, and those in domains reserved for documentation and tests
 * (RFC 2606, RFC 6761), where no mailbox is. Holds only static members.
 */
public final class EmailAddressForm {
	/**
	 * The end of the placeholder domain of seeded administrators (see
	 * <code>AdministratorAccess.SEEDED_EMAIL_DOMAIN</code>); its top-level name is none of the
	 * public DNS.
	 */
	static final String SEEDED_DOMAIN_END = ".server.administrator";

	/**
	 * The top-level names and domains reserved by RFC 2606 and RFC 6761.
	 */
	private static final String[] RESERVED = { "test", "example", "invalid", "localhost", "example.com", "example.net", "example.org" };

	// One "@", a local part without blanks, and a domain of at least two labels.
	private static final Pattern WELL_FORMED = Pattern.compile("[^@\\s]{1,64}@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)+");

	private EmailAddressForm() {
	}

	/**
	 * @param email the address, may be null
	 * @return whether it is a plain address <code>local@domain.tld</code> of at most 254
	 *         characters
	 */
	public static boolean isWellFormed(String email) {
		return email != null && email.length() <= 254 && WELL_FORMED.matcher(email).matches();
	}

	/**
	 * @param email the address, may be null
	 * @return whether it is the placeholder address of a seeded administrator
	 */
	public static boolean isSeededEmail(String email) {
		return email != null && domainOf(email).endsWith(SEEDED_DOMAIN_END);
	}

	/**
	 * @param email the address, may be null
	 * @return whether it is well-formed and no placeholder
	 */
	public static boolean isRealEmail(String email) {
		return email != null && isWellFormed(email.trim()) && !isSeededEmail(email.trim());
	}

	/**
	 * @param email the address, may be null
	 * @return whether its domain is reserved for documentation or tests, e.g.
	 *         <code>a@b.example.com</code> or <code>a@host.test</code>
	 */
	public static boolean isReservedDomain(String email) {
		if(email == null)
			return false;
		final String domain = domainOf(email);
		for(String reserved : RESERVED)
			if(domain.equals(reserved) || domain.endsWith('.' + reserved))
				return true;
		return false;
	}

	/**
	 * The address as it may be logged: the first character of the local part and the domain,
	 * e.g. <code>j***@example.org</code>.
	 *
	 * @param email the address, may be null
	 * @return the masked address, "-" for none
	 */
	public static String masked(String email) {
		if(email == null || email.isBlank())
			return "-"; //$NON-NLS-1$
		final String s = email.trim();
		final int at = s.lastIndexOf('@');
		return at <= 0 ? "***" : s.charAt(0) + "***" + s.substring(at); //$NON-NLS-1$ //$NON-NLS-2$
	}

	// The part after the last "@", lowercase and without a trailing dot.
	private static String domainOf(String email) {
		String domain = email.trim().substring(email.trim().lastIndexOf('@') + 1).toLowerCase(Locale.ENGLISH);
		if(domain.endsWith("."))
			domain = domain.substring(0, domain.length() - 1);
		return domain;
	}
}
