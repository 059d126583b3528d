package com.galvedor.server.tools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The keep list of a server update: the rules that tell, for each path of the installation, if the
 * distribution file overwrites the live file ({@link Rule#MIRROR}, the default), the live copy is
 * kept ({@link Rule#KEEP}) or it is to be merged ({@link Rule#MERGE}). A rule is a path relative to
 * the installation's root:
 *
 * <ul>
 * <li>{@code path/} covers the whole tree, the directory included ({@code conf/}, {@code db/},
 * {@code logs/});</li>
 * <li>{@code path} covers one file;</li>
 * <li>a path with {@code *} wildcards ({@code conf/standard/*.jks}) covers the files of one
 * directory alone: it does not descend the trees (that is what the tree rule {@code dir/} is for).</li>
 * </ul>
 *
 * <p>Two prefixes select a rule explicitly: {@code - } sets MIRROR (it overrides a former rule, e.g.
 * {@code conf/} then {@code - conf/standard/*.jks}), {@code + } sets MERGE; a plain path is KEEP.
 * The longest matching rule wins, the later one among rules of the same length.</p>
 */
public final class KeepList
{
	/**
	 * How a path of the installation is reconciled when the distribution ships the same one:
	 * {@link #MIRROR} overwrites it with the distribution file, {@link #KEEP} leaves the live file in
	 * place, {@link #MERGE} marks it for merging the live file with the distribution file.
	 */
	public enum Rule
	{
		MIRROR, KEEP, MERGE
	}

	/** One rule of the list: the path or its wildcard glob, relative to the installation's root. */
	record Entry(String path, boolean tree, Rule rule)
	{
		/** True if the relative file of the distribution is covered by this rule. */
		boolean matches(String rel)
		{
			// Appending "/" keeps the tree rule `conf` from covering `config/x`, while `conf`
			// itself still matches.
			if (tree) return rel.equals(path) || rel.startsWith(path + "/");
			if (path.indexOf('*') < 0) return rel.equals(path);
			int slash = path.lastIndexOf('/');
			String dir = slash < 0 ? "" : path.substring(0, slash + 1);
			String pattern = path.substring(slash + 1);
			return rel.startsWith(dir) && rel.indexOf('/', dir.length()) < 0 && glob(rel.substring(dir.length()), pattern);
		}

		/** The wildcard match: {@code *} matches any series of characters (empty included). */
		private static boolean glob(String name, String pattern)
		{
			int star = pattern.indexOf('*');
			if (star < 0) return name.equals(pattern);
			String head = pattern.substring(0, star);
			String tail = pattern.substring(star + 1);
			if (!name.startsWith(head)) return false;
			String rest = name.substring(head.length());
			// Trying every split point up to `rest.length()` lets `*` match the empty string; each
			// split retries the tail, so later stars backtrack.
			for (int i = 0; i <= rest.length(); i++)
				if (glob(rest.substring(i), tail)) return true;
			return false;
		}
	}

	/** The default rules of a server update. */
	public static KeepList defaults()
	{
		return parse("# The default keep list of a server update (conf/update-keep.lst overrides it).\n"
			+ "conf/\n" + "db/\n" + "logs/\n" + "updates/\n" + "jdk/\n" + "bin/ntservice/\n"
			+ "+ apps/\n" + "+ demos/\n"
			+ "root/.well-known/\n");
	}

	/** Reads the keep list of an installation. */
	public static KeepList read(Path file) throws IOException
	{
		return parse(Files.readString(file, StandardCharsets.UTF_8));
	}

	/**
	 * Parses a keep list: one rule per line, blank lines and lines starting by {@code #} or {@code ;} aside.
	 * Mistakes are reported by {@link #getErrors()} and the line ignored.
	 */
	public static KeepList parse(String text)
	{
		KeepList list = new KeepList();
		int number = 0;
		for (String line : text.split("\n", -1))
		{
			number++;
			String s = line.trim();
			if (s.isEmpty() || s.charAt(0) == '#' || s.charAt(0) == ';') continue;
			Rule rule = Rule.KEEP;
			// Without this check, a bare `-` or `+` would become a KEEP rule for a file of that
			// name.
			if (s.equals("-") || s.equals("+"))
			{
				list.errors.add("line " + number + ": a rule without a path: " + line.trim());
				continue;
			}
			if (s.startsWith("- "))
			{
				rule = Rule.MIRROR;
				s = s.substring(2).trim();
			} else if (s.startsWith("+ "))
			{
				rule = Rule.MERGE;
				s = s.substring(2).trim();
			}
			s = s.replace('\\', '/');
			while (s.startsWith("/") || s.startsWith("./")) s = s.substring(s.indexOf('/') + 1);
			boolean tree = s.endsWith("/");
			if (tree) s = s.substring(0, s.length() - 1);
			// A lone `/` ends up empty here and is refused, as are paths climbing out of the root.
			if (s.isEmpty() || s.equals("..") || s.startsWith("../") || s.contains("/../") || s.endsWith("/..") || s.contains("//"))
			{
				list.errors.add("line " + number + ": not a path of the installation: " + line.trim());
				continue;
			}
			list.entries.add(new Entry(s, tree, rule));
		}
		return list;
	}

	/** The rule of a relative file of the installation: the most specific matching rule wins, MIRROR by default. */
	public Rule rule(String rel)
	{
		// The same normalisation as the parser, so Windows separators match the rules.
		rel = rel.replace('\\', '/');
		while (rel.startsWith("/")) rel = rel.substring(1);
		Entry best = null;
		for (Entry e : entries)
			if (e.matches(rel) && (best == null || e.path().length() >= best.path().length())) best = e;
		return best != null ? best.rule() : Rule.MIRROR;
	}

	/** The lines whose mistake the parser detected. */
	public List<String> getErrors() { return errors; }

	/** The number of rules. */
	public int size() { return entries.size(); }

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		for (Entry e : entries)
		{
			if (b.length() > 0) b.append(", ");
			// The output uses the list syntax again, with a prefix for the rule and a trailing
			// slash for trees.
			b.append(e.rule() == Rule.MIRROR ? "- " : (e.rule() == Rule.MERGE ? "+ " : "")).append(e.path()).append(e.tree() ? "/" : "");
		}
		return b.toString();
	}

	private final List<Entry> entries = new ArrayList<Entry>();
	private final List<String> errors = new ArrayList<String>();
}
