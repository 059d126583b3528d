package com.galvedor.prop.ui;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An immutable, validated CSS track list: a space separated list of track sizes,
 * repeat() instructions, minmax() ranges and fit-content() limits, the grammar of
 * grid-template-columns, grid-template-rows, grid-auto-columns and
 * grid-auto-rows. Lengths are numbers with a unit (px, %, em, rem, vw, vh),
 * flexible sizes are written fr, and 0 is the only length accepted without a
 * unit. Numbers are canonicalized on parsing (01.50 becomes 1.5).
 * <p>
 * repeat(auto-fill, ...) and repeat(auto-fit, ...) round-trip as such, but
 * grid-auto-columns and grid-auto-rows take no repeat() at all.
 */
public final class CSSGridTracks {

	/** The CSS absolute and relative units that may follow a length, lower case. */
	public static final List<String> LENGTH_UNITS = List.of("px", "%", "em", "rem", "vw", "vh");

	/** Count marker for repeat(auto-fill, ...). */
	public static final int AUTO_FILL = -1;

	/** Count marker for repeat(auto-fit, ...). */
	public static final int AUTO_FIT = -2;

	/** The upper bound of a numeric repeat() count. */
	public static final int MAX_REPEAT = 10000;

	/**
	 * The kinds of a track size: sizes (length, flex, the three keywords) and the
	 * REPEAT pseudo kind for a repeat() instruction.
	 */
	public enum Kind {
		LENGTH, FLEX, AUTO, MIN_CONTENT, MAX_CONTENT, MINMAX, FIT_CONTENT, REPEAT
	}

	/** The one and only empty track list (shared, immutable). */
	public static final CSSGridTracks EMPTY = new CSSGridTracks(List.of());

	private final List<Track> tracks;

	private CSSGridTracks(List<Track> tracks) {
		this.tracks = tracks;
	}

	/**
	 * Builds a track list from already built tracks.
	 *
	 * @param autoSize true when these are for the implicit
	 *                 grid-auto-columns/grid-auto-rows, where no repeat() is
	 *                 allowed
	 * @throws IllegalArgumentException when the tracks contain a repeat() not
	 *                                  allowed here or break the repeat(auto-*) rules
	 */
	public static CSSGridTracks of(List<Track> tracks, boolean autoSize) {
		var reason = checkTracks(tracks, autoSize);
		if (reason != null)
			throw new IllegalArgumentException(reason);
		// The caller keeps its list, so it is copied. An empty input always yields the shared
		// EMPTY instance.
		return tracks.isEmpty() ? EMPTY : new CSSGridTracks(List.copyOf(tracks));
	}

	/**
	 * Strictly parses a grid-template-columns/rows value, repeat() allowed. An
	 * empty or blank input parses to the empty list.
	 *
	 * @throws ParseException when the value is not a valid track list
	 */
	public static CSSGridTracks parse(String input) throws ParseException {
		return new TrackParser(input, false).parseList();
	}

	/**
	 * Strictly parses a grid-auto-columns/rows value, no repeat() allowed. An empty
	 * or blank input parses to the empty list.
	 *
	 * @throws ParseException when the value is not a valid implicit track size
	 */
	public static CSSGridTracks parseAuto(String input) throws ParseException {
		return new TrackParser(input, true).parseList();
	}

	/**
	 * Checks a serialized track list: null when it is valid, the reason text
	 * otherwise. {@code auto} selects the grammar for
	 * grid-auto-columns/grid-auto-rows, no repeat() at all.
	 */
	public static String validate(String input, boolean auto) {
		try {
			if (auto)
				parseAuto(input);
			else
				parse(input);
			return null;
		} catch (ParseException ex) {
			// The reason text already carries the " (column n)" suffix added by error().
			return ex.getMessage();
		}
	}

	/** The ordered tracks, never null, unmodifiable. */
	public List<Track> getTracks() {
		return tracks;
	}

	/** True when there is no track at all. */
	public boolean isEmpty() {
		return tracks.isEmpty();
	}

	/**
	 * The number of tracks that results from the expansion of the repeats: -1 when
	 * a repeat(auto-fill/auto-fit) makes it depend on the container size.
	 */
	public int getTrackCount() {
		int n = 0;
		for (var t : tracks) {
			int c = t.getTrackCount();
			if (c < 0)
				return -1;
			n += c;
		}
		return n;
	}

	/** True when one track size is flexible (a fr unit anywhere). */
	public boolean isFlexible() {
		for (var t : tracks)
			if (t.isFlexible())
				return true;
		return false;
	}

	/** True when one repeat(auto-fill/auto-fit) makes the count grid dependent. */
	public boolean hasAutoRepeat() {
		for (var t : tracks)
			if (t.getKind() == Kind.REPEAT && t.getCount() < 0)
				return true;
		return false;
	}

	/** The canonical track list, sizes separated by single spaces. */
	@Override
	public String toString() {
		var sb = new StringBuilder();
		for (var t : tracks) {
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(t);
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		// Equality goes by the canonical text, so "01.50px" equals "1.5px" and "10PX" equals
		// "10px", but "0" (unit "") and "0px" stay different.
		return o instanceof CSSGridTracks other && other.toString().equals(toString());
	}

	@Override
	public int hashCode() {
		// Hashes the same canonical text as equals(), keeping the two consistent.
		return toString().hashCode();
	}

	/**
	 * Checks a track list against the list specific rules: a repeat() only where
	 * allowed, at most one repeat(auto-*), and with one, every other track of the
	 * list has a fixed size. Null when acceptable, the reason otherwise.
	 */
	private static String checkTracks(List<Track> tracks, boolean auto) {
		int repeats = 0;
		for (var t : tracks) {
			if (t.getKind() != Kind.REPEAT)
				continue;
			if (auto)
				return "repeat() is not allowed in an implicit track size";
			// AUTO_FILL and AUTO_FIT are both negative, so count < 0 catches either of them.
			if (t.getCount() < 0)
				repeats++;
		}
		if (repeats > 1)
			return "Only one repeat(auto-fill) or repeat(auto-fit) is allowed in a track list";
		// The single auto repeat is skipped here because isFixedSize() is false for any auto
		// count. Every other track, including a numeric repeat(), must be fixed:
		// "repeat(auto-fill,100px) 1fr" fails.
		if (repeats == 1)
			for (var t : tracks) {
				if (t.getKind() == Kind.REPEAT && t.getCount() < 0)
					continue;
				if (!t.isFixedSize())
					return "With repeat(auto-fill) or repeat(auto-fit), every other track must have"
							+ " a fixed size (a length, or minmax() with a length), not " + t;
			}
		return null;
	}

	/**
	 * Canonical decimal form of an unsigned plain number without exponent: trailing
	 * zeros dropped (01.50 becomes "1.5"), any zero becomes "0".
	 *
	 * @throws IllegalArgumentException when the number is empty, signed, has an
	 *                                  exponent or is not a valid number
	 */
	static String normalizeNumber(String number) {
		// A sign or an exponent is rejected before BigDecimal sees the text, because BigDecimal
		// itself accepts "-1", "+1" and "1e2".
		if (number.isEmpty() || number.charAt(0) == '-' || number.charAt(0) == '+'
				|| number.indexOf('e') >= 0 || number.indexOf('E') >= 0)
			throw new IllegalArgumentException("Invalid number: " + number);
		BigDecimal value;
		try {
			value = new BigDecimal(number);
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException("Invalid number: " + number, ex);
		}
		// Every zero ("0", "00.000", ".0") maps to "0", so isZero() and the "only 0 may go without
		// a unit" rule can compare strings.
		if (value.signum() == 0)
			return "0";
		// toPlainString keeps an integer whole after stripping: "100" gives "100", not "1E+2".
		// "1.50" gives "1.5", ".5" gives "0.5" and "1." gives "1".
		return value.stripTrailingZeros().toPlainString();
	}

	private static boolean isZero(String number) {
		return "0".equals(number);
	}

	/**
	 * One track size in a track list: a length, a flex length, a keyword, a minmax()
	 * range, a fit-content() limit or a repeat() instruction.
	 */
	public static final class Track {

		private final Kind kind;
		private final String number;   // LENGTH, FLEX
		private final String unit;     // LENGTH ("" for 0), FLEX ("fr")
		private final Track min;       // MINMAX, FIT_CONTENT
		private final Track max;       // MINMAX
		private final int count;       // REPEAT
		private final List<Track> repeated; // REPEAT

		private Track(Kind kind, String number, String unit, Track min, Track max, int count, List<Track> repeated) {
			this.kind = kind;
			this.number = number;
			this.unit = unit;
			this.min = min;
			this.max = max;
			this.count = count;
			this.repeated = repeated;
		}

		/**
		 * A length track, "0" serialized verbatim when the unit is empty (the one and
		 * only unitless length CSS accepts).
		 *
		 * @throws IllegalArgumentException on a wrong number, an unknown unit, or a
		 *                                  non zero length without a unit
		 */
		public static Track length(String number, String unit) {
			var n = normalizeNumber(number);
			var u = unit.toLowerCase(Locale.ROOT);
			// A unitless length must be zero. Any other length needs one of LENGTH_UNITS, compared
			// after lower-casing.
			if (u.isEmpty() ? !isZero(n) : !LENGTH_UNITS.contains(u))
				throw new IllegalArgumentException("Invalid length: " + number + unit);
			return new Track(Kind.LENGTH, n, u, null, null, 0, List.of());
		}

		/** A flexible length, serialized with the fr unit. */
		public static Track flex(String number) {
			return new Track(Kind.FLEX, normalizeNumber(number), "fr", null, null, 0, List.of());
		}

		/** One of the three keywords {@link Kind#AUTO}, {@link Kind#MIN_CONTENT}, {@link Kind#MAX_CONTENT}. */
		public static Track keyword(Kind kind) {
			if (kind != Kind.AUTO && kind != Kind.MIN_CONTENT && kind != Kind.MAX_CONTENT)
				throw new IllegalArgumentException("Not a keyword: " + kind);
			return new Track(kind, null, null, null, null, 0, List.of());
		}

		/** minmax(min, max) -- the minimum is a breadth other than fr, the maximum any breadth. */
		public static Track minmax(Track min, Track max) {
			if (!min.isBreadth() || min.kind == Kind.FLEX)
				throw new IllegalArgumentException("Invalid minimum of minmax(): " + min);
			if (!max.isBreadth())
				throw new IllegalArgumentException("Invalid maximum of minmax(): " + max);
			return new Track(Kind.MINMAX, null, null, min, max, 0, List.of());
		}

		/** fit-content(limit) -- the limit is a length. */
		public static Track fitContent(Track limit) {
			if (limit.kind != Kind.LENGTH)
				throw new IllegalArgumentException("fit-content() takes a length: " + limit);
			return new Track(Kind.FIT_CONTENT, null, null, limit, null, 0, List.of());
		}

		/**
		 * repeat(count, tracks) -- count is a positive whole number up to
		 * {@link #MAX_REPEAT}, {@link #AUTO_FILL} or {@link #AUTO_FIT}; with an auto
		 * count every repeated track must have a fixed size.
		 *
		 * @throws IllegalArgumentException on an invalid count, empty repeated tracks,
		 *                                  a nested repeat(), or a repeated track with
		 *                                  no fixed size in an auto repeat
		 */
		public static Track repeat(int count, List<Track> tracks) {
			// Only AUTO_FILL, AUTO_FIT or 1..MAX_REPEAT pass. A count of 0 or any other negative
			// value is refused.
			if (count != AUTO_FILL && count != AUTO_FIT && (count < 1 || count > MAX_REPEAT))
				throw new IllegalArgumentException("Invalid repeat count: " + count);
			if (tracks.isEmpty())
				throw new IllegalArgumentException("repeat() needs at least one track");
			for (var t : tracks) {
				if (t.kind == Kind.REPEAT)
					throw new IllegalArgumentException("repeat() cannot be nested");
				// Within an auto repeat every repeated track must be fixed, so
				// repeat(auto-fit,1fr) is rejected.
				if (count < 0 && !t.isFixedSize())
					throw new IllegalArgumentException(
							"repeat(auto-fill/auto-fit) needs fixed sizes: " + t);
			}
			return new Track(Kind.REPEAT, null, null, null, null, count, List.copyOf(tracks));
		}

		public Kind getKind() {
			return kind;
		}

		/** The number of a LENGTH or FLEX, {@code null} for the other kinds. */
		public String getNumber() {
			return number;
		}

		/** The numeric value of a LENGTH or FLEX, NaN for the other kinds. */
		public double getValue() {
			// The stored number is canonical and plain, so Double.parseDouble reads it directly.
			// "1.5" gives 1.5.
			return number != null ? Double.parseDouble(number) : Double.NaN;
		}

		/** The unit of a LENGTH ("" for the unitless 0) or the "fr" of a FLEX. */
		public String getUnit() {
			return unit;
		}

		/** The minimum of a MINMAX, the limit of a FIT_CONTENT, otherwise {@code null}. */
		public Track getMin() {
			return min;
		}

		/** The maximum of a MINMAX, otherwise {@code null}. */
		public Track getMax() {
			return max;
		}

		/** The repeat count ≥ 1, {@link #AUTO_FILL} or {@link #AUTO_FIT}, otherwise 0. */
		public int getCount() {
			return count;
		}

		/** The repeated tracks of a REPEAT, otherwise an empty list. */
		public List<Track> getRepeated() {
			return repeated;
		}

		/** True for a breadth: a length, a flex length or one of the three keywords. */
		public boolean isBreadth() {
			return kind == Kind.LENGTH || kind == Kind.FLEX || kind == Kind.AUTO
					|| kind == Kind.MIN_CONTENT || kind == Kind.MAX_CONTENT;
		}

		/**
		 * True for a fixed size: a length, minmax() with a length, or a repeat() with
		 * a whole count of fixed sizes.
		 */
		public boolean isFixedSize() {
			return switch (kind) {
				case LENGTH -> true;
				// One length side is enough: minmax(100px,1fr) and minmax(auto,50%) are both
				// fixed.
				case MINMAX -> min.kind == Kind.LENGTH || max.kind == Kind.LENGTH;
				case REPEAT -> {
					if (count < 0)
						yield false;
					for (var t : repeated)
						if (!t.isFixedSize())
							yield false;
					yield true;
				}
				default -> false;
			};
		}

		/** True when the track consumes free space: a flex length or minmax() with a maximum in fr. */
		public boolean isFlexible() {
			return switch (kind) {
				case FLEX -> true;
				case MINMAX -> max.kind == Kind.FLEX;
				case REPEAT -> {
					for (var t : repeated)
						if (t.isFlexible())
							yield true;
					yield false;
				}
				default -> false;
			};
		}

		/** 1 for a simple track, the number of expanded tracks of a repeat(), -1 when that number depends on the container size. */
		public int getTrackCount() {
			if (kind != Kind.REPEAT)
				return 1;
			// For example, repeat(3,1fr 2fr) counts 3 * 2 = 6 tracks, so "repeat(3,1fr 2fr) auto"
			// gives 7 in total.
			return count < 0 ? -1 : count * repeated.size();
		}

		/** The CSS text of this track: "30%", "1fr", "minmax(min-content,1fr)", "repeat(3,1fr 2fr)". */
		@Override
		public String toString() {
			var sb = new StringBuilder();
			appendTo(sb);
			return sb.toString();
		}

		private void appendTo(StringBuilder sb) {
			switch (kind) {
				case LENGTH, FLEX -> sb.append(number).append(unit);
				case AUTO -> sb.append("auto");
				case MIN_CONTENT -> sb.append("min-content");
				case MAX_CONTENT -> sb.append("max-content");
				case MINMAX -> {
					sb.append("minmax(");
					min.appendTo(sb);
					sb.append(',');
					max.appendTo(sb);
					sb.append(')');
				}
				case FIT_CONTENT -> {
					sb.append("fit-content(");
					min.appendTo(sb);
					sb.append(')');
				}
				case REPEAT -> {
					sb.append("repeat(");
					// The count is written without a space after the comma, for example
					// "repeat(auto-fill,100px)" or "repeat(4,1fr)".
					sb.append(count == AUTO_FILL ? "auto-fill"
							: count == AUTO_FIT ? "auto-fit" : Integer.toString(count));
					sb.append(',');
					for (int i = 0; i < repeated.size(); i++) {
						if (i > 0)
							sb.append(' ');
						repeated.get(i).appendTo(sb);
					}
					sb.append(')');
				}
			}
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Track other && other.toString().equals(toString());
		}

		@Override
		public int hashCode() {
			return toString().hashCode();
		}
	}

	/** The strict token parser behind {@link #parse} and {@link #parseAuto}. */
	private static final class TrackParser {

		private final String source;
		private final boolean auto;
		private int pos;

		TrackParser(String source, boolean auto) {
			// A null input is treated like "" and parses to EMPTY.
			this.source = source == null ? "" : source;
			this.auto = auto;
		}

		CSSGridTracks parseList() throws ParseException {
			var tracks = new ArrayList<Track>();
			skipSpaces();
			while (pos < source.length()) {
				int start = pos;
				if (peekFunction("repeat")) {
					if (auto)
						throw error("repeat() is not allowed in an implicit track size", start);
					tracks.add(parseRepeat());
				} else {
					tracks.add(parseTrack());
				}
				// A track must be followed by whitespace or the end of input. In "1fr2fr" the unit
				// scan stops at '2', and this check rejects it instead of reading two tracks.
				if (pos < source.length() && !Character.isWhitespace(source.charAt(pos)))
					throw error("Expected a space between tracks", pos);
				skipSpaces();
			}
			// the list specific rules, checked once the list is complete
			var reason = checkTracks(tracks, auto);
			// List-level rules have no single position, so they are reported at offset 0 (column
			// 1).
			if (reason != null)
				throw error(reason, 0);
			// The ArrayList is local to this parser and nobody else holds it, so wrapping it is
			// enough. of() copies instead, because its caller keeps the list.
			return tracks.isEmpty() ? EMPTY : new CSSGridTracks(
					Collections.unmodifiableList(tracks));
		}

		// repeat(count, tracks); the count is validated as a whole number, nested
		// repeats, empty bodies and auto repeats with unfixed tracks all reject
		private Track parseRepeat() throws ParseException {
			int start = pos;
			expectFunction("repeat");
			skipSpaces();
			int countPos = pos;
			String word = readWord();
			int count;
			if (word.equals("auto-fill"))
				count = AUTO_FILL;
			else if (word.equals("auto-fit"))
				count = AUTO_FIT;
			else {
				// The count is read as a word, so "3px" or "-1" fails here as one token instead of
				// being cut at the first non-digit.
				if (word.isEmpty() || !word.chars().allMatch(Character::isDigit))
					throw error("repeat() needs a positive whole count, auto-fill or auto-fit,"
							+ " not '" + word + "'", countPos);
				// a count too large for an int is reported as out of range below
				try {
					count = Integer.parseInt(word);
				} catch (NumberFormatException ex) {
					// Any all-digit count that overflows an int, such as "99999999999", becomes
					// MAX_VALUE so the range check below rejects it with the usual message.
					count = Integer.MAX_VALUE;
				}
				if (count < 1 || count > MAX_REPEAT)
					throw error("The repeat() count must be from 1 to " + MAX_REPEAT
							+ ", not " + word, countPos);
			}
			skipSpaces();
			expectChar(',');
			skipSpaces();
			var tracks = new ArrayList<Track>();
			while (pos < source.length() && source.charAt(pos) != ')') {
				int trackPos = pos;
				if (peekFunction("repeat"))
					throw error("repeat() cannot be nested", trackPos);
				var t = parseTrack();
				if (count < 0 && !t.isFixedSize())
					throw error("repeat(auto-fill) and repeat(auto-fit) repeat only fixed sizes"
							+ " (a length, or minmax() with a length), not " + t, trackPos);
				tracks.add(t);
				if (pos < source.length() && !Character.isWhitespace(source.charAt(pos))
						&& source.charAt(pos) != ')')
					throw error("Expected a space between tracks", pos);
				skipSpaces();
			}
			if (tracks.isEmpty())
				throw error("repeat() needs at least one track after its count", pos);
			expectChar(')');
			try {
				// The parser has already enforced each rule of Track.repeat(). Any
				// IllegalArgumentException it still throws is turned into a ParseException at the
				// start of repeat(.
				return Track.repeat(count, tracks);
			} catch (IllegalArgumentException ex) {
				throw error(ex.getMessage(), start);
			}
		}

		// one track size: minmax(), fit-content(), any other (repeat already handled)
		// function as error, and a plain size otherwise
		private Track parseTrack() throws ParseException {
			int start = pos;
			if (peekFunction("minmax")) {
				expectFunction("minmax");
				skipSpaces();
				int minPos = pos;
				var min = parseSize();
				// This check comes before Track.minmax() so the error points at the minimum's
				// column. Track.minmax() would reject it too, but only with position-less text.
				if (min.getKind() == Kind.FLEX)
					throw error("The minimum of minmax() cannot be a flexible length (fr): " + min, minPos);
				skipSpaces();
				expectChar(',');
				skipSpaces();
				var max = parseSize();
				skipSpaces();
				expectChar(')');
				return Track.minmax(min, max);
			}
			if (peekFunction("fit-content")) {
				expectFunction("fit-content");
				skipSpaces();
				int limitPos = pos;
				var limit = parseSize();
				// This is checked here for the same reason, to give a column. A keyword or fr
				// limit is refused.
				if (limit.getKind() != Kind.LENGTH)
					throw error("fit-content() takes a length, not " + limit, limitPos);
				skipSpaces();
				expectChar(')');
				return Track.fitContent(limit);
			}
			// any other function head at pos is reported by name
			int paren = source.indexOf('(', pos);
			// functionEnd() stops just after the first '(', so a parenthesis found before that
			// point belongs to this head. For "calc(10px)" this reports "Unknown function
			// 'calc()'" instead of "Unknown track size 'calc'".
			if (paren > pos && paren < functionEnd()) {
				throw error("Unknown function '" + source.substring(pos, paren)
						+ "()': use minmax(), fit-content() or repeat()", start);
			}
			return parseSize();
		}

		// a single size: a number with a length unit, fr for flex, a keyword otherwise
		private Track parseSize() throws ParseException {
			int start = pos;
			if (pos >= source.length())
				throw error("A track size is missing", pos);
			char c = source.charAt(pos);
			// The scan takes digits and dots together, so "1.2.3" or "." reaches normalizeNumber
			// and fails there as an invalid number.
			if (Character.isDigit(c) || c == '.') {
				int numStart = pos;
				while (pos < source.length() && (Character.isDigit(source.charAt(pos))
						|| source.charAt(pos) == '.'))
					pos++;
				var number = source.substring(numStart, pos);
				int unitStart = pos;
				while (pos < source.length() && (Character.isLetter(source.charAt(pos))
						|| source.charAt(pos) == '%'))
					pos++;
				// Units are matched case-insensitively: "10PX" and "1FR" are accepted and stored
				// lower case.
				var unit = source.substring(unitStart, pos).toLowerCase(Locale.ROOT);
				String n;
				try {
					n = normalizeNumber(number);
				} catch (IllegalArgumentException ex) {
					throw error("Invalid number '" + number + "'", numStart);
				}
				if (unit.equals("fr"))
					return Track.flex(n);
				if (unit.isEmpty()) {
					if (!isZero(n))
						throw error("The number " + number + " needs a unit: "
								+ unitList(), unitStart);
					// Only a zero may go without a unit: "0" parses, while "5" asks for a unit.
					return Track.length(n, "");
				}
				if (!LENGTH_UNITS.contains(unit))
					throw error("Unit '" + unit + "' is not allowed: use " + unitList(), unitStart);
				return Track.length(n, unit);
			}
			// Signs get their own message, since readWord() would otherwise stop at once and
			// report an unexpected character.
			if (c == '-' || c == '+')
				throw error("A track size cannot be negative or signed", start);
			var word = readWord();
			return switch (word) {
				case "auto" -> Track.keyword(Kind.AUTO);
				case "min-content" -> Track.keyword(Kind.MIN_CONTENT);
				case "max-content" -> Track.keyword(Kind.MAX_CONTENT);
				default -> {
					// An empty word means the character at pos is neither a digit, a dot, a sign
					// nor a word character, for example ',' or ')'.
					if (word.isEmpty())
						throw error("Unexpected '" + c + "'", start);
					throw error("Unknown track size '" + word + "': use a length ("
						+ unitList() + "), fr, auto, min-content, max-content,"
						+ " minmax(), fit-content() or repeat()", start);
				}
			};
		}

		private static String unitList() {
			return String.join(" ", LENGTH_UNITS);
		}

		private void skipSpaces() {
			// Character.isWhitespace also matches tabs and line breaks, so those separate tracks
			// as well.
			while (pos < source.length() && Character.isWhitespace(source.charAt(pos)))
				pos++;
		}

		// the end of a word or function-like head at pos (letters, digits and the -.%
		// characters), without moving pos; an opening parenthesis ends the head
		// inclusive
		private int functionEnd() {
			int end = pos;
			while (end < source.length()) {
				char c = source.charAt(end);
				if (Character.isLetterOrDigit(c) || c == '-' || c == '.' || c == '%'
						|| c == '(') {
					end++;
					if (c == '(')
						break;
				} else
					break;
			}
			return end;
		}

		// a label or keyword: a maximal run of letters, digits and hyphens, lowercase
		private String readWord() {
			int start = pos;
			while (pos < source.length() && (Character.isLetterOrDigit(source.charAt(pos))
					|| source.charAt(pos) == '-'))
				pos++;
			return source.substring(start, pos).toLowerCase(Locale.ROOT);
		}

		// true when the named function, case insensitively, follows at pos, paren directly
		private boolean peekFunction(String name) {
			int end = pos + name.length();
			// The bounds check keeps charAt(end) valid. The '(' must follow the name directly, so
			// "repeat (" is not taken as a function.
			return end < source.length() && source.regionMatches(true, pos, name, 0, name.length())
					&& source.charAt(end) == '(';
		}

		private void expectFunction(String name) throws ParseException {
			if (!peekFunction(name))
				throw error("Expected " + name + "(", pos);
			// This skips the name and its '(' in one step, which is valid only after
			// peekFunction() succeeded.
			pos += name.length() + 1;
		}

		private void expectChar(char c) throws ParseException {
			if (pos >= source.length())
				throw error("Expected '" + c + "' at the end", pos);
			if (source.charAt(pos) != c)
				throw error("Expected '" + c + "' but found '" + source.charAt(pos) + "'", pos);
			pos++;
		}

		private ParseException error(String message, int at) {
			// The message gives a 1-based column, while the ParseException offset stays 0-based.
			return new ParseException(message + " (column " + (at + 1) + ")", at);
		}
	}
}
