/*
 * Decides whether a domain may access shared resources, using a comma-separated list of exact
 * domains and "*." wildcard entries, or allowing every domain when no list is given.
 */
package com.galvedor.server.prop;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

public class AllowedDomains
{
	final boolean allowAll;
	private Set<String> exactDomains; 
	private String[] wildcardSuffixes;
	
	public AllowedDomains(String sharedResourcesDomain)
	{
		// A null list allows every domain, but an empty or blank string yields no tokens and
		// allows none.
		this.allowAll = sharedResourcesDomain == null;
		
		if (sharedResourcesDomain != null)
		{
			HashSet<String> e = new HashSet<>();
			HashSet<String> w = new HashSet<>();
			StringTokenizer tokenizer = new StringTokenizer(sharedResourcesDomain.trim().toLowerCase(Locale.ENGLISH), ",");
			while (tokenizer.hasMoreTokens())
			{
				String token = tokenizer.nextToken().trim();
				// "*.example.org" is stored as ".example.org", which matches "a.example.org" but
				// not "example.org" itself.
				if (token.startsWith("*."))
					w.add(token.substring(1));
				else
					e.add(token);
			}
			
			if (!e.isEmpty())
				exactDomains = e;
			
			if (!w.isEmpty())
				wildcardSuffixes = w.toArray(new String[w.size()]);		
		}
	}
	
	public boolean isDomainAccessAllowed(String domain)
	{
		if (allowAll)
			return true;
		
		// Lowercased like the stored entries, so matching ignores case; domain must be non-null
		// unless allowAll is set.
		domain = domain.toLowerCase(Locale.ENGLISH);
		if (exactDomains != null && exactDomains.contains(domain))
			return true;
		
		if (wildcardSuffixes != null)
			for (String suffix : wildcardSuffixes)
				if (domain.endsWith(suffix))
					return true;
		
		return false;
	}
	
}
