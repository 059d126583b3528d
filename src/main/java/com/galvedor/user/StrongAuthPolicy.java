package com.galvedor.user;

import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * A strong authentication policy: how many factors of which a sign-in must verify, which of
 * them are mandatory, how many suffice on a client that cannot give more ({@link #floor}
 * with a {@link Device#FLEXIBLE} device mode), and whom it applies to. A count of 0 is no
 * policy.
 *
 * @param count the number of factors to verify, 0 for none
 * @param factors the factors that count
 * @param mandatory the factors that must be among them
 * @param device whether a client that cannot give all factors may do with fewer
 * @param floor the number of factors that suffice on such a client
 * @param who whom the policy applies to
 */
public record StrongAuthPolicy(int count, Set<String> factors, Set<String> mandatory, Device device, int floor, Who who) {

	/** The factors known, in display order. */
	public static final List<String> FACTORS = List.of("passkey", "totp", "biometric");

	/** The keys of the settings of a policy, after their prefix; in the order of {@link Source}. */
	public static final List<String> KEYS = List.of("count", "factors", "mandatory", "device", "floor", "who");

	/** Whether a client that cannot give all factors may sign in with {@link #floor} of them. */
	public enum Device {
		FLEXIBLE, STRICT
	}

	/** Whom a policy applies to. */
	public enum Who {
		ALL, ADMINISTRATORS
	}

	/** The named levels of protection. */
	public enum Preset {
		OFF(0, 0, Device.FLEXIBLE),
		STRONG(1, 1, Device.FLEXIBLE),
		STRONGER(2, 1, Device.FLEXIBLE),
		MAXIMUM(3, 2, Device.FLEXIBLE),
		MAXIMUM_STRICT(3, 3, Device.STRICT);

		public final int count;
		public final int floor;
		public final Device device;

		Preset(int count, int floor, Device device) {
			this.count = count;
			this.floor = floor;
			this.device = device;
		}

		/**
		 * @return whether the supported factors can meet the level
		 */
		public boolean isSupported() {
			return count <= StrongAuthSupport.factors().size();
		}
	}

	/**
	 * The settings a policy is built from; a null field is not set.
	 */
	public record Source(Integer count, Set<String> factors, Set<String> mandatory, Device device, Integer floor, Who who) {

		/** Nothing set. */
		public static final Source NONE = new Source(null, null, null, null, null, null);

		/**
		 * Parses the settings; a null or blank value is not set, a mandatory value "-" is the empty
		 * set.
		 *
		 * @param prefix put before the key in a message
		 * @throws IllegalArgumentException for a value that is not valid, with a message
		 *         "&lt;prefix&gt;&lt;key&gt;: ..."
		 */
		public static Source of(String prefix, String count, String factors, String mandatory, String device,
				String floor, String who) {
			return new Source(number(prefix, "count", count), set(prefix, "factors", factors),
					set(prefix, "mandatory", mandatory), parse(prefix, "device", device, Device.class),
					number(prefix, "floor", floor), parse(prefix, "who", who, Who.class));
		}

		/**
		 * Reads the settings with the reader, under the prefix followed by each of {@link #KEYS}.
		 *
		 * @throws IllegalArgumentException for a value that is not valid
		 */
		public static Source parse(String prefix, UnaryOperator<String> reader) {
			return of(prefix, reader.apply(prefix + "count"), reader.apply(prefix + "factors"),
					reader.apply(prefix + "mandatory"), reader.apply(prefix + "device"),
					reader.apply(prefix + "floor"), reader.apply(prefix + "who"));
		}

		/**
		 * @return whether nothing is set
		 */
		public boolean isEmpty() {
			return equals(NONE);
		}

		/**
		 * @param over the settings that take precedence, may be null
		 * @return these settings with those set in the other one replaced
		 */
		public Source combine(Source over) {
			if (over == null)
				return this;
			return new Source(over.count != null ? over.count : count, over.factors != null ? over.factors : factors,
					over.mandatory != null ? over.mandatory : mandatory, over.device != null ? over.device : device,
					over.floor != null ? over.floor : floor, over.who != null ? over.who : who);
		}

		private static Integer number(String prefix, String key, String value) {
			if (value == null || value.isBlank())
				return null;
			int n;
			try {
				n = Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(prefix + key + ": \"" + value + "\" is not a number", e);
			}
			if (n < 0 || n > FACTORS.size())
				throw new IllegalArgumentException(prefix + key + ": " + n + " is not from 0 to " + FACTORS.size());
			return n;
		}

		private static Set<String> set(String prefix, String key, String value) {
			if (value == null || value.isBlank())
				return null;
			Set<String> set = new LinkedHashSet<>();
			if (!value.trim().equals("-"))
				for (String f : value.split(",")) {
					f = f.trim().toLowerCase(Locale.ROOT);
					if (!FACTORS.contains(f))
						throw new IllegalArgumentException(prefix + key + ": \"" + f + "\" is not one of " + FACTORS);
					set.add(f);
				}
			return Collections.unmodifiableSet(set);
		}

		private static <E extends Enum<E>> E parse(String prefix, String key, String value, Class<E> type) {
			if (value == null || value.isBlank())
				return null;
			try {
				return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(prefix + key + ": \"" + value + "\" is not one of "
						+ List.of(type.getEnumConstants()).toString().toLowerCase(Locale.ROOT), e);
			}
		}
	}

	/** No policy. */
	public static final StrongAuthPolicy OFF = unchecked(Source.NONE);

	/**
	 * The policy of the settings, with defaults for those not set, without checking its rules: no
	 * factor to verify, the supported factors, none mandatory, flexible, a floor of the count, for
	 * all users.
	 */
	public static StrongAuthPolicy unchecked(Source source) {
		int count = source.count() != null ? source.count() : 0;
		return new StrongAuthPolicy(count,
				source.factors() != null ? source.factors() : ordered(StrongAuthSupport.factors()),
				source.mandatory() != null ? source.mandatory() : Set.of(),
				source.device() != null ? source.device() : Device.FLEXIBLE,
				source.floor() != null ? source.floor() : count,
				source.who() != null ? source.who() : Who.ALL);
	}

	/**
	 * @return the policy of the settings
	 * @throws IllegalArgumentException if it breaks its rules
	 */
	public static StrongAuthPolicy resolve(Source source) {
		StrongAuthPolicy policy = unchecked(source);
		List<String> problems = policy.check();
		if (!problems.isEmpty())
			throw new IllegalArgumentException(String.join("; ", problems));
		return policy;
	}

	/**
	 * @return the reader of the string settings of a container, such as an application's settings
	 */
	public static UnaryOperator<String> reader(PropCnr settings) {
		return settings::getString;
	}

	/**
	 * Checks the settings read with the reader under the prefix.
	 *
	 * @return the problems joined by "; ", null when there are none or nothing is set
	 */
	public static String checkSource(String prefix, UnaryOperator<String> reader) {
		Source source;
		try {
			source = Source.parse(prefix, reader);
		} catch (IllegalArgumentException e) {
			return e.getMessage();
		}
		if (source.isEmpty())
			return null;
		List<String> problems = unchecked(source).check();
		return problems.isEmpty() ? null : String.join("; ", problems);
	}

	/**
	 * @return the rules the policy breaks, empty when none
	 */
	public List<String> check() {
		List<String> problems = new ArrayList<>();
		if (isOff())
			return problems;
		if (count > factors.size())
			problems.add("count: " + count + " factors are needed of the " + factors.size() + " that count");
		if (!factors.containsAll(mandatory))
			problems.add("mandatory: a mandatory factor is not among the factors");
		if (mandatory.size() > count)
			problems.add("mandatory: more factors are mandatory than the count of " + count);
		if (floor < 1 || floor > count)
			problems.add("floor: " + floor + " is not from 1 to the count of " + count);
		return problems;
	}

	/**
	 * @return whether there is no policy
	 */
	public boolean isOff() {
		return count == 0;
	}

	/**
	 * @return the named level of the policy, null when it is none of them
	 */
	public Preset preset() {
		if (isOff())
			return Preset.OFF;
		for (Preset p : Preset.values())
			if (p.count == count && p.floor == floor && p.device == device && mandatory.isEmpty() && who == Who.ALL
					&& factors.equals(OFF.factors))
				return p;
		return null;
	}

	/**
	 * @return the settings of the policy, {@link Source#NONE} for no policy
	 */
	public Source asSource() {
		return isOff() ? Source.NONE : new Source(count, factors, mandatory, device, floor, who);
	}

	/**
	 * The factors the policy needs that a client cannot give: the mandatory ones it cannot give,
	 * and when it can give fewer of the factors than it needs (the count, or the floor on a
	 * flexible policy), all those it cannot give.
	 *
	 * @param can the factors the client can give
	 * @return the factors lacking, in display order; empty when the client suffices
	 */
	public Set<String> lacking(Set<String> can) {
		Set<String> lacking = new LinkedHashSet<>();
		if (isOff())
			return lacking;
		int available = 0;
		for (String f : factors)
			if (can.contains(f))
				available++;
		boolean tooFew = available < (device == Device.STRICT ? count : floor);
		for (String f : FACTORS)
			if (!can.contains(f) && (mandatory.contains(f) || tooFew && factors.contains(f)))
				lacking.add(f);
		return lacking;
	}

	// The factors in display order.
	private static Set<String> ordered(Set<String> factors) {
		Set<String> set = new LinkedHashSet<>();
		for (String f : FACTORS)
			if (factors.contains(f))
				set.add(f);
		return Collections.unmodifiableSet(set);
	}
}
