/*
 * Keeps, per client device, up to five recently used sign-in accounts plus two related device
 * parameters: the stay-signed-in answer and the passkey-offer snooze deadline. load reads and
 * decodes the accounts parameter into an in-memory list; remember, remove and clear change only
 * that list, so save must be called to write it back. Each account is stored as one line of three
 * URL-encoded fields joined by '&'.
 */
package com.galvedor.signin;

import com.galvedor.device.DeviceParameter;
import com.galvedor.gyro.IClientSessionGyro;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class RememberedAccounts
	{
	/** client-local device parameter that holds the remembered accounts */
	public static final String PARAMETER            = "signin-accounts";
	
	/** client-local answer of the "stay signed in on this device?" confirmation */
	public static final String STAY_PARAMETER       = "signin-stay";	
	
	/** client-local value of the passkey-enrolment offer: the offer is snoozed as long as the time stored here lies in the future */
	public static final String OFFER_PARAMETER      = "signin-passkey-offer";
	
	/**
	 * Thirty days in milliseconds, 30 × 24 × 60 × 60 × 1000 = 2,592,000,000, which exceeds the int
	 * range, so the 30L keeps the arithmetic in long.
	 */
	public static final long   OFFER_SNOOZE_MS      = 30L * 24 * 60 * 60 * 1000;
	
	public static final int    MAXIMUM              = 5;
	
	public static final String METHOD_PASSWORD      = "password";
	public static final String METHOD_PASSKEY       = "passkey";
	
	public record Account(String identifier, String displayName, String method)
		{
		}
		
	/**
	 * Most recently remembered first; remember and decode both keep its size at or below MAXIMUM.
	 */
	private final ArrayList<Account> accounts = new ArrayList<>(MAXIMUM);
	
	public static RememberedAccounts load(IClientSessionGyro clientGyro)
		{
		RememberedAccounts remembered = new RememberedAccounts();
		DeviceParameter parameter = new DeviceParameter(PARAMETER, true);
		// A failed read or a non-SUCCESS state leaves the list empty rather than throwing.
		if (clientGyro.getDeviceParameters(parameter) && parameter.getState() == DeviceParameter.State.SUCCESS)
			remembered.decode(parameter.getValue());
		return remembered;
		}
		
	public boolean save(IClientSessionGyro clientGyro)
		{
		// An empty list is saved as a null value instead of an empty string.
		DeviceParameter parameter = new DeviceParameter(PARAMETER, accounts.isEmpty() ? null : encode(), true);
		return clientGyro.saveDeviceParameters(parameter);
		}
	
	/** @return the stored "stay signed in" answer: TRUE (yes), FALSE (no) or NULL (not asked yet or not readable) */
	public static Boolean loadStayAnswer(IClientSessionGyro clientGyro)
		{
		DeviceParameter parameter = new DeviceParameter(STAY_PARAMETER, true);
		if (!clientGyro.getDeviceParameters(parameter) || parameter.getState() != DeviceParameter.State.SUCCESS || parameter.getValue() == null)
			return null;
		// Only the exact values "yes" and "no" count; anything else is treated as not asked.
		return switch (parameter.getValue())
			{
			case "yes" -> Boolean.TRUE;
			case "no"  -> Boolean.FALSE;
			default    -> null;
			};
		}
	
	public static boolean saveStayAnswer(IClientSessionGyro clientGyro, boolean stay)
		{
		DeviceParameter parameter = new DeviceParameter(STAY_PARAMETER, stay ? "yes" : "no", true);
		return clientGyro.saveDeviceParameters(parameter);
		}
	
	public static boolean isOfferSnoozed(IClientSessionGyro clientGyro, long now)
		{
		DeviceParameter parameter = new DeviceParameter(OFFER_PARAMETER, true);
		if (!clientGyro.getDeviceParameters(parameter) || parameter.getState() != DeviceParameter.State.SUCCESS || parameter.getValue() == null)
			return false;
		try
			{
			// Snoozed only while now is strictly before the stored deadline; an unparsable value
			// counts as not snoozed.
			return now < Long.parseLong(parameter.getValue());
			}
		catch (NumberFormatException e)
			{
			return false;
			}
		}
	
	public static boolean snoozeOffer(IClientSessionGyro clientGyro, long now)
		{
		// Stores now plus thirty days, e.g. now = 1000 saves "2592001000".
		DeviceParameter parameter = new DeviceParameter(OFFER_PARAMETER, Long.toString(now + OFFER_SNOOZE_MS), true);
		return clientGyro.saveDeviceParameters(parameter);
		}
	
	public List<Account> list()
		{
		return List.copyOf(accounts);
		}
	
	public boolean isEmpty()
		{
		return accounts.isEmpty();
		}
	
	public void remember(Account account)
		{
		if (account.identifier() == null)
			throw new NullPointerException("identifier");
		// Removing first moves an already remembered account to the front instead of duplicating
		// it; matching ignores case, so remembering "Ann@x" replaces "ann@x". A sixth entry pushes
		// the oldest one off the end.
		remove(account.identifier());
		accounts.add(0, account);
		while (accounts.size() > MAXIMUM)
			accounts.remove(accounts.size() - 1);
		}
	
	public boolean remove(String identifier)
		{
		return accounts.removeIf(account -> account.identifier().equalsIgnoreCase(identifier));
		}
	
	public void clear()
		{
		accounts.clear();
		}
	
	String encode()
		{
		StringBuilder sb = new StringBuilder();
		for (Account account : accounts)
			{
			if (sb.length() > 0)
				sb.append('\n');
			// Null fields are written as empty strings, so a null display name reads back as "".
			// URLEncoder escapes '&' and newlines, which keeps both separators unambiguous.
			sb.append(enc(account.identifier())).append('&').append(enc(account.displayName())).append('&').append(enc(account.method()));
			}
		return sb.toString();
		}
		
	void decode(String value)
		{
		accounts.clear();
		if (value == null)
			return;
		for (String line : value.split("\n"))
			{
			// The limit of -1 keeps trailing empty fields, so "id&&" still yields three fields.
			// Lines without exactly three fields or with an empty identifier are skipped, as are
			// any lines after five accounts have been kept.
			String[] fields = line.split("&", -1);
			if (fields.length == 3 && !fields[0].isEmpty() && accounts.size() < MAXIMUM)
				accounts.add(new Account(dec(fields[0]), dec(fields[1]), dec(fields[2])));
			}
		}
		
	private static String enc(String s)
		{
		return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
		}
	
	private static String dec(String s)
		{
		try
			{
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
			}
		catch (IllegalArgumentException e)
			{
			// A malformed escape sequence is kept as the raw text instead of dropping the field.
			return s;
			}
		}
	}
