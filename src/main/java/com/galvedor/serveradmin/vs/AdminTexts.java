package com.galvedor.serveradmin.vs;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.GProp;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.text.KString;

/** Shared helpers for the ServerAdmin desktops. */
public final class AdminTexts {

	/** Text-table reference for the ServerAdmin UI strings. */
	public static final String TEXTS = "ServerAdmin:/text/texts-en";

	/**
	 * Static helpers only; never instantiated.
	 */
	private AdminTexts() {
	}

	/** Resolve a {@code TEXTS} key, substituting {key, value, ...} placeholders. */
	static String text(VirtualSpace vs, String id, Object... pairs) {
		return text(vs.getAppSessionGyro(), client(vs), id, pairs);
	}

	/** The client of a virtual space, or the first client of its app session when it has none. */
	static IClientSessionGyro client(VirtualSpace vs) {
		IClientSessionGyro client = vs.getClientSessionGyro();
		IAppSessionGyro gyro = vs.getAppSessionGyro();
		// Without a client of its own, the language comes from the app session's first client.
		// With no clients at all, a null language code is passed on.
		if (client == null && gyro != null) {
			IClientSessionGyro[] all = gyro.getClientSessionGyros();
			if (all.length > 0)
				client = all[0];
		}
		return client;
	}

	public static String text(IAppSessionGyro gyro, IClientSessionGyro client, String id, Object... pairs) {
		// The key itself is the fallback text when the table is missing or has no entry for it.
		String s = id;
		GProp<?> prop = gyro != null ? gyro.getRuntimePropFromReference(TEXTS, true) : null;
		if (prop instanceof TextTable tt) {
			KString ks = tt.getTextID(id, client != null ? client.getLanguageCode() : null, null);
			if (ks != null)
				s = ks.isPLAIN() ? ks.getRawString() : ks.getPLAINString(null);
		}
		return fill(s, pairs);
	}

	/**
	 * Substitute {key, value, ...} placeholders in {@code s}. Placeholders
	 * without a matching key are left as they are.
	 */
	static String fill(String s, Object... pairs) {
		// Fewer than two pair elements means no key/value pair exists, so the string is returned
		// unchanged.
		if (s == null || pairs == null || pairs.length < 2 || s.indexOf('{') < 0)
			return s;
		StringBuilder sb = new StringBuilder(s.length() + 32);
		int from = 0, open;
		while ((open = s.indexOf('{', from)) >= 0) {
			int close = s.indexOf('}', open + 1);
			// An unclosed '{' stops scanning, and the rest is copied verbatim below.
			if (close < 0)
				break;
			String name = s.substring(open + 1, close);
			int ii;
			// Keys are compared through String.valueOf, so non-string keys work. The first match
			// wins, and a trailing odd element is ignored. Example: fill("Hi {who}, {x}", "who",
			// "root") gives "Hi root, {x}".
			for (ii = 0; ii + 1 < pairs.length; ii += 2)
				if (name.equals(String.valueOf(pairs[ii])))
					break;
			if (ii + 1 < pairs.length) {
				sb.append(s, from, open).append(String.valueOf(pairs[ii + 1]));
				from = close + 1;
			} else {
				// An unknown placeholder keeps its '{' and scanning resumes just after it, so a
				// nested "{a{b}" can still fill {b}.
				sb.append(s, from, open + 1);
				from = open + 1;
			}
		}
		return sb.append(s, from, s.length()).toString();
	}
}
