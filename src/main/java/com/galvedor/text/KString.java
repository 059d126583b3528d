package com.galvedor.text;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.TextTable;

import java.util.ArrayList;

/**
 * A text that is either plain or HTML, and may hold tags of the form <code>{name="value"}</code>
 * that are resolved when the text is shown. The tag <code>tt</code> names a text table entry, e.g.
 * <code>{tt="Main:/text/texts/title"}</code>; its text replaces the tag. Other braces are kept as
 * they are.
 */
public class KString implements Cloneable {

	/** The kind of the raw text. */
	public enum Type {
		PLAIN, HTML
	}

	/** The empty plain text. */
	public static final KString EMPTY = newPlainKString("");

	/** Tags nest through text table entries at most this deep. */
	private static final int MAX_DEPTH = 8;

	private final Type type;
	private final String raw;
	/** The parsed parts: a String for text, a String[] {name, value} for a tag. */
	private final Object[] parts;

	/**
	 * @throws KStringException if a tag is not terminated
	 */
	public KString(Type type, String raw) throws KStringException {
		if(type == null || raw == null)
			throw new NullPointerException("type or raw text"); //$NON-NLS-1$
		this.type = type;
		this.raw = raw;
		this.parts = parse(raw);
	}

	KString(Type type, String raw, Object[] parts) {
		this.type = type;
		this.raw = raw;
		this.parts = parts;
	}

	/**
	 * @return a plain KString of the text, whose braces are all kept as text if it does not parse
	 */
	public static KString newPlainKString(String text) {
		Object[] parts;
		try {
			parts = parse(text);
		}
		catch(final KStringException e) {
			parts = new Object[] { text };
		}
		return new PlainKString(text, parts);
	}

	private static Object[] parse(String raw) throws KStringException {
		final ArrayList<Object> list = new ArrayList<>();
		final StringBuilder text = new StringBuilder();
		final int len = raw.length();
		int i = 0;
		while(i < len) {
			final char ch = raw.charAt(i);
			int nameEnd = i + 1;
			if(ch == '{') {
				while(nameEnd < len && Character.isLetterOrDigit(raw.charAt(nameEnd)))
					nameEnd++;
			}
			if(ch != '{' || nameEnd == i + 1 || nameEnd + 1 >= len || raw.charAt(nameEnd) != '=' || raw.charAt(nameEnd + 1) != '"') {
				text.append(ch);
				i++;
				continue;
			}
			// A tag {name="value"}: backslash escapes the next character of the value.
			final StringBuilder value = new StringBuilder();
			int j = nameEnd + 2;
			for(;;) {
				if(j >= len)
					throw new KStringException("Unterminated tag at position " + i + " in: " + raw); //$NON-NLS-1$ //$NON-NLS-2$
				final char c = raw.charAt(j++);
				if(c == '\\' && j < len)
					value.append(raw.charAt(j++));
				else if(c == '"')
					break;
				else
					value.append(c);
			}
			if(j >= len || raw.charAt(j) != '}')
				throw new KStringException("Tag not closed by '}' at position " + j + " in: " + raw); //$NON-NLS-1$ //$NON-NLS-2$
			if(text.length() > 0) {
				list.add(text.toString());
				text.setLength(0);
			}
			list.add(new String[] { raw.substring(i + 1, nameEnd), value.toString() });
			i = j + 1;
		}
		if(text.length() > 0)
			list.add(text.toString());
		return list.toArray();
	}

	public Type getType() {
		return type;
	}

	public boolean isPLAIN() {
		return type == Type.PLAIN;
	}

	public boolean isHTML() {
		return type == Type.HTML;
	}

	/**
	 * @return the raw text, tags included
	 */
	public String getRawString() {
		return raw;
	}

	/**
	 * @return the raw text as plain text, tags kept: HTML markup is removed
	 */
	public String getRawPLAINString() {
		return type == Type.PLAIN ? raw : htmlToPlain(raw);
	}

	/**
	 * @return the raw text as HTML, tags kept: plain text is escaped
	 */
	public String getRawHTMLString() {
		return type == Type.HTML ? raw : plainToHTML(raw);
	}

	/**
	 * @return the tags, each as its source text <code>name="value"</code>
	 */
	public String[] getTags() {
		final ArrayList<String> tags = new ArrayList<>();
		for(final Object part : parts)
			if(part instanceof String[] tag)
				tags.add(tag[0] + "=\"" + tag[1] + '"'); //$NON-NLS-1$
		return tags.toArray(new String[tags.size()]);
	}

	/**
	 * @return this text as plain text, tags kept
	 */
	public PlainKString toPlainKString() {
		if(this instanceof PlainKString pks)
			return pks;
		final Object[] plainParts = parts.clone();
		for(int i = 0; i < plainParts.length; i++)
			if(plainParts[i] instanceof String s)
				plainParts[i] = htmlToPlain(s);
		return new PlainKString(getRawPLAINString(), plainParts);
	}

	/**
	 * Gets the plain text with the tags resolved.
	 *
	 * @param infoProvider resolves the text references; null for the process-wide one
	 * @return the plain text
	 */
	public String getPLAINString(IKStringInfoProvider infoProvider) {
		final IKStringInfoProvider provider = infoProvider != null ? infoProvider : DefaultInfoHolder.getDefaultProvider();
		return render(0, new IResolver() {
			@Override
			public String resolve(String ref, int depth) {
				if(provider == null)
					return null;
				final int colon = ref.indexOf(":/"); //$NON-NLS-1$
				final int slash = ref.lastIndexOf('/');
				if(colon <= 0 || slash <= colon + 1)
					return null;
				final PropCnr root = provider.getRootFromName(null, ref.substring(0, colon));
				final GProp<?> table = root != null ? root.getPropFromPath(ref.substring(colon + 2, slash)) : null;
				if(!(table instanceof TextTable tt))
					return null;
				final KString ks = tt.getTextID(ref.substring(slash + 1), provider.getTargetLanguageCode());
				return ks != null ? ks.render(depth + 1, this) : null;
			}
		});
	}

	/**
	 * Gets the plain text with the tags resolved in a text table: a reference without a root name is
	 * an entry ID of the table.
	 *
	 * @param languageCode the language to pick texts in, may be null
	 */
	public String getPLAINString(TextTable textTable, String languageCode) {
		return render(0, new IResolver() {
			@Override
			public String resolve(String ref, int depth) {
				KString ks = null;
				final int colon = ref.indexOf(":/"); //$NON-NLS-1$
				if(colon < 0)
					ks = textTable.getTextID(ref, languageCode);
				else {
					final int slash = ref.lastIndexOf('/');
					final PropCnr root = slash > colon + 1 ? textTable.resolveRootName(ref.substring(0, colon)) : null;
					final GProp<?> table = root != null ? root.getPropFromPath(ref.substring(colon + 2, slash)) : null;
					if(table instanceof TextTable tt)
						ks = tt.getTextID(ref.substring(slash + 1), languageCode);
				}
				return ks != null ? ks.render(depth + 1, this) : null;
			}
		});
	}

	private interface IResolver {
		/** @return the plain text of a text reference, or null if it does not resolve */
		String resolve(String reference, int depth);
	}

	private String render(int depth, IResolver resolver) {
		final StringBuilder sb = new StringBuilder();
		for(final Object part : parts) {
			if(part instanceof String s)
				sb.append(type == Type.HTML ? htmlToPlain(s) : s);
			else {
				final String[] tag = (String[])part;
				if(!"tt".equals(tag[0])) //$NON-NLS-1$
					continue;
				final String text = resolver != null && depth < MAX_DEPTH ? resolver.resolve(tag[1], depth) : null;
				// An unresolved text shows its entry ID.
				sb.append(text != null ? text : tag[1].substring(tag[1].lastIndexOf('/') + 1));
			}
		}
		return sb.toString();
	}

	static String plainToHTML(String s) {
		final StringBuilder sb = new StringBuilder(s.length() + 16);
		for(int i = 0; i < s.length(); i++) {
			final char ch = s.charAt(i);
			switch(ch) {
				case '&' -> sb.append("&amp;"); //$NON-NLS-1$
				case '<' -> sb.append("&lt;"); //$NON-NLS-1$
				case '>' -> sb.append("&gt;"); //$NON-NLS-1$
				case '"' -> sb.append("&quot;"); //$NON-NLS-1$
				case '\n' -> sb.append("<br>"); //$NON-NLS-1$
				default -> sb.append(ch);
			}
		}
		return sb.toString();
	}

	static String htmlToPlain(String s) {
		final StringBuilder sb = new StringBuilder(s.length());
		final int len = s.length();
		int i = 0;
		while(i < len) {
			final char ch = s.charAt(i);
			if(ch == '<') {
				final int end = s.indexOf('>', i);
				if(end < 0)
					break;
				final String tag = s.substring(i + 1, end).trim().toLowerCase();
				if(tag.startsWith("br") || tag.equals("/p") || tag.equals("/div") || tag.equals("/li")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					sb.append('\n');
				i = end + 1;
			}
			else if(ch == '&') {
				final int end = s.indexOf(';', i);
				final String entity = end > i && end - i <= 10 ? s.substring(i + 1, end) : null;
				final String decoded = entity == null ? null : switch(entity) {
					case "amp" -> "&"; //$NON-NLS-1$ //$NON-NLS-2$
					case "lt" -> "<"; //$NON-NLS-1$ //$NON-NLS-2$
					case "gt" -> ">"; //$NON-NLS-1$ //$NON-NLS-2$
					case "quot" -> "\""; //$NON-NLS-1$ //$NON-NLS-2$
					case "apos", "#39" -> "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					case "nbsp" -> "\u00a0"; //$NON-NLS-1$ //$NON-NLS-2$
					default -> numericEntity(entity);
				};
				if(decoded != null) {
					sb.append(decoded);
					i = end + 1;
				}
				else {
					sb.append(ch);
					i++;
				}
			}
			else {
				sb.append(ch);
				i++;
			}
		}
		return sb.toString();
	}

	private static String numericEntity(String entity) {
		try {
			if(entity.startsWith("#x") || entity.startsWith("#X")) //$NON-NLS-1$ //$NON-NLS-2$
				return Character.toString(Integer.parseInt(entity.substring(2), 16));
			if(entity.startsWith("#")) //$NON-NLS-1$
				return Character.toString(Integer.parseInt(entity.substring(1)));
		}
		catch(final IllegalArgumentException e) {
			// not an entity
		}
		return null;
	}

	@Override
	public KString clone() {
		try {
			return (KString)super.clone();
		}
		catch(final CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e); //$NON-NLS-1$
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof KString ks && ks.type == type && ks.raw.equals(raw);
	}

	@Override
	public int hashCode() {
		return raw.hashCode() * 31 + type.ordinal();
	}

	@Override
	public String toString() {
		return raw;
	}
}
