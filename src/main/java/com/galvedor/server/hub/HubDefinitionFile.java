package com.galvedor.server.hub;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The parser of the <b>hub definition file</b>, a UTF-8 text of three
 * sections; {@code #} and {@code ;} lines are comments:
 * 
 * <pre>
 * [hub]
 * name = production
 * lease = 15
 * margin = 10
 * grace = 900
 * hold = 60
 * key = hub.key
 * policy = ordered
 *
 * [allow]
 * https://www.example.com
 *
 * [members]
 * a = https://a.example.com:8443 principal=true
 * b = https://b.example.com:8443 principal=true
 * c = https://c.example.com:8443
 * </pre>
 * 
 * {@code [hub]} names the hub (required), its times in seconds, the key
 * file and the election policy; {@code [allow]} lists the accepted origins;
 * {@code [members]} names each member with its URL, and
 * {@code principal=true} makes it eligible as principal. A line that cannot
 * be taken is refused with a {@link Diagnostic} and the rest of the file still
 * applies.
 */
public final class HubDefinitionFile
{
	/** The election policy of the hub ([hub] policy). */
	public enum Policy
	{
		/** the first eligible member in file order that is up is the principal */
		ORDERED,
		/** a principal keeps its role as long as it renews its lease */
		STICKY
	}

	/** the policy of a file that names none */
	public static final Policy DEFAULT_POLICY = Policy.ORDERED;

	/**
	 * One line of [members].
	 * 
	 * @param id the member ID
	 * @param url the member's base URL
	 * @param principal whether the member is eligible as principal
	 */
	public record Member(String id, String url, boolean principal)
	{
	}

	/**
	 * A finding of the parse: a severe one refuses its line.
	 * 
	 * @param isSevere whether the line was refused
	 * @param message the text for the log, naming the file and line
	 */
	public record Diagnostic(boolean isSevere, String message)
	{
	}

	/** The contents of a parsed file. */
	public static final class Parsed
	{
		/** the hub's name ([hub] name), {@code null}: the file is not usable */
		public final String name;

		/** [hub] lease, margin, grace and hold in seconds */
		public final int lease, margin, grace, hold;

		/** [hub] key as written, {@code null}: none */
		public final String keyPath;

		/** [hub] policy */
		public final Policy policy;

		/** [allow] in file order */
		public final List<String> origins;

		/** [members] in file order */
		public final List<Member> members;

		/** the findings in file order */
		public final List<Diagnostic> diagnostics;

		Parsed(String name, int lease, int margin, int grace, int hold, String keyPath, Policy policy,
				List<String> origins, List<Member> members, List<Diagnostic> diagnostics)
		{
			this.name = name;
			this.lease = lease;
			this.margin = margin;
			this.grace = grace;
			this.hold = hold;
			this.keyPath = keyPath;
			this.policy = policy;
			this.origins = List.copyOf(origins);
			this.members = List.copyOf(members);
			this.diagnostics = List.copyOf(diagnostics);
		}

		/**
		 * @param id member ID, may be {@code null}
		 * @return the member's line, {@code null} if the file does not name it
		 */
		public Member member(String id)
		{
			for (Member m : members)
				if (m.id().equals(id))
					return m;
			return null;
		}

		/** @return the eligible members ({@code principal=true}) in file order */
		public List<Member> eligible()
		{
			List<Member> eligible = new ArrayList<>();
			for (Member m : members)
				if (m.principal())
					eligible.add(m);
			return eligible;
		}

		/**
		 * @param other another definition, may be {@code null}
		 * @return whether both have the same [members] and policy
		 */
		public boolean sameElection(Parsed other)
		{
			return other != null && policy == other.policy && members.equals(other.members);
		}

		/** @return whether the file names the hub */
		public boolean isUsable()
		{
			return name != null;
		}

		/** @return whether a line was refused */
		public boolean hasSevere()
		{
			for (Diagnostic d : diagnostics)
				if (d.isSevere())
					return true;
			return false;
		}
	}

	private HubDefinitionFile()
	{
	}

	/**
	 * Parses the file's bytes.
	 * 
	 * @param data the file's bytes, UTF-8
	 * @param source the file's name for the diagnostics
	 * @return the parsed definition, not usable when it names no hub
	 */
	public static Parsed parse(byte[] data, String source)
	{
		String prefix = "Hub definition file " + source;
		List<Diagnostic> diagnostics = new ArrayList<>();
		List<String> origins = new ArrayList<>();
		List<Member> members = new ArrayList<>();
		String name = null, keyPath = null;
		int lease = 15, margin = 10, grace = 900, hold = 60;
		Policy policy = DEFAULT_POLICY;

		String text;
		try
		{
			text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
		}
		catch (CharacterCodingException e)
		{
			diagnostics.add(new Diagnostic(true, prefix + " is not UTF-8 text"));
			return new Parsed(null, lease, margin, grace, hold, null, policy, origins, members, diagnostics);
		}
		// a leading BOM is not significant
		if (text.startsWith("\uFEFF"))
			text = text.substring(1);

		String section = null;
		String[] lines = text.split("\\R");
		for (int n = 0; n < lines.length; n++)
		{
			String line = lines[n].strip();
			if (line.isEmpty() || line.charAt(0) == '#' || line.charAt(0) == ';')
				continue;
			String at = prefix + " line " + (n + 1) + ": ";
			if (line.startsWith("[") && line.endsWith("]"))
			{
				section = line.substring(1, line.length() - 1).strip().toLowerCase(Locale.ENGLISH);
				if (!section.equals("hub") && !section.equals("allow") && !section.equals("members"))
					diagnostics.add(new Diagnostic(false, at + "unknown section [" + section + "], its lines are ignored"));
				continue;
			}
			if (section == null)
			{
				diagnostics.add(new Diagnostic(true, at + "outside of a section, refused"));
				continue;
			}
			switch (section)
			{
				case "allow":
					if (isURL(line))
						origins.add(line);
					else
						diagnostics.add(new Diagnostic(true, at + "the origin '" + line + "' is not a URL with a scheme and a host, refused"));
					break;

				case "hub":
				{
					int eq = line.indexOf('=');
					String key = eq > 0 ? line.substring(0, eq).strip().toLowerCase(Locale.ENGLISH) : "";
					String value = eq > 0 ? line.substring(eq + 1).strip() : "";
					if (key.isEmpty() || value.isEmpty())
					{
						diagnostics.add(new Diagnostic(true, at + "'key = value' expected, refused"));
						break;
					}
					switch (key)
					{
						case "name" -> name = value;
						case "key" -> keyPath = value;
						case "lease", "margin", "grace", "hold" ->
						{
							int seconds = seconds(value);
							if (seconds <= 0)
								diagnostics.add(new Diagnostic(true, at + key + " '" + value + "' is not a positive number of seconds, refused"));
							else if (key.equals("lease"))
								lease = seconds;
							else if (key.equals("margin"))
								margin = seconds;
							else if (key.equals("grace"))
								grace = seconds;
							else
								hold = seconds;
						}
						case "policy" ->
						{
							try
							{
								policy = Policy.valueOf(value.toUpperCase(Locale.ENGLISH));
							}
							catch (IllegalArgumentException e)
							{
								diagnostics.add(new Diagnostic(true, at + "unknown policy '" + value + "', refused"));
							}
						}
						default -> diagnostics.add(new Diagnostic(false, at + "unknown setting '" + key + "' ignored"));
					}
					break;
				}

				case "members":
				{
					int eq = line.indexOf('=');
					String id = eq > 0 ? line.substring(0, eq).strip() : "";
					String[] words = eq > 0 ? line.substring(eq + 1).strip().split("\\s+") : new String[0];
					if (id.isEmpty() || words.length == 0 || words[0].isEmpty())
					{
						diagnostics.add(new Diagnostic(true, at + "'id = url [principal=true]' expected, refused"));
						break;
					}
					boolean principal = false, refused = false;
					for (int i = 1; i < words.length; i++)
					{
						if (words[i].equalsIgnoreCase("principal=true"))
							principal = true;
						else if (!words[i].equalsIgnoreCase("principal=false"))
						{
							diagnostics.add(new Diagnostic(true, at + "'" + words[i] + "' is not principal=true or principal=false, refused"));
							refused = true;
						}
					}
					if (refused)
						break;
					if (members.stream().anyMatch(m -> m.id().equals(id)))
						diagnostics.add(new Diagnostic(true, at + "the member '" + id + "' is named twice, the second line is refused"));
					else
						members.add(new Member(id, words[0], principal));
					break;
				}

				default:
					// the lines of an unknown section are ignored
					break;
			}
		}
		return new Parsed(name, lease, margin, grace, hold, keyPath, policy, origins, members, diagnostics);
	}

	/** the positive number of seconds, 0 if not one */
	private static int seconds(String value)
	{
		try
		{
			return Math.max(Integer.parseInt(value), 0);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/** whether the text is a URL with a scheme and a host */
	private static boolean isURL(String text)
	{
		try
		{
			URI uri = new URI(text);
			return uri.getScheme() != null && uri.getHost() != null;
		}
		catch (URISyntaxException e)
		{
			return false;
		}
	}
}
