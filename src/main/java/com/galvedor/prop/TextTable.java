package com.galvedor.prop;

import com.galvedor.selector.LanguageMatch;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.KString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * <p>
 * A container of {@linkplain KStringProp} entries. Supports {@linkplain #getPlainTextID(String, IKStringInfoProvider) text access by ID},
 * returning either the {@linkplain KString} stored for the ID or its plain text.
 * </p>
 * <p>
 * A text table either stands on its own, or it can {@linkplain #getDerives() be derived} from another text table. Entries not found in a
 * derived text table are looked up in the text table it derives from. Derived text tables can, in turn, be used in derivation of other text
 * tables, resulting in a derivation hierarchy.
 * </p>
 * <p>
 * Derived text tables can also be {@linkplain #getDerivedTextTable(String) found by language code}.
 * </p>
 *
 * @see IKStringInfoProvider
 */

public class TextTable extends PropCnr implements IReferencingPropCnr, ITextTableReferenceOwner {

	/**
	 * The four "$"-prefixed names below are prop names for the table settings, stored through
	 * setBool and read through getBool.
	 */
	public static final String AUTO_TRANSLATE_TO = "$autoXlateTo"; //$NON-NLS-1$
	public static final String AUTO_TRANSLATE_FROM = "$autoXlateFrom"; //$NON-NLS-1$
	public static final String MUST_DEFINE = "$mustDefine"; //$NON-NLS-1$
	public static final String VERIFY = "$verify"; //$NON-NLS-1$

	public static final TextTable[] EMPTY_ARRAY = new TextTable[0];

	/**
	 * Tables that name this table directly in their $derives prop; guarded by synchronized(this),
	 * like allDerivedTables.
	 */
	private ArrayList<TextTable> derivedTables;
	/**
	 * Every table anywhere below this one in the derivation hierarchy, kept current by
	 * addDerivedRecursive and removeDerivedRecursive.
	 */
	private ArrayList<TextTable> allDerivedTables;

	// Accessed in locked modes. Volatile modifier allows lazy initialising without explicit lock
	private volatile Map<String, TextTable> derivedByLanguage;
	/**
	 * The volatile caches below are set to null whenever the derived lists change, and rebuilt
	 * under the lock on next read.
	 */
	private volatile Map<String, TextTable> allByLanguageRecursive;
	private volatile TextTable[] derivedArray;
	private volatile TextTable[] allDerivedArray;
	private volatile String[] languageCodeArray;

	private TextTable derivesTable;

	protected TextTable() {
		enablePropHashMap();
	}

	public TextTable(Atom guid) {
		super(guid);
		enablePropHashMap();
	}

	// Creates a clone with reference and derived information removed.
	@Override
	public TextTable clone() {
		try {
			// The shallow copy would otherwise share the derived lists and caches with this table;
			// the clone gets a parent only through a later onResolved.
			final TextTable result = (TextTable)super.clone();
			result.derivedTables = null;
			result.allDerivedTables = null;
			result.derivedArray = null;
			result.allDerivedArray = null;
			result.derivedByLanguage = null;
			result.allByLanguageRecursive = null;
			result.languageCodeArray = null;
			result.derivesTable = null;
			return result;
		}
		catch(final CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e); //$NON-NLS-1$
		}
	}

	//
	// Implement IReferencingPropCnr
	//

	@Override
	public IPropReference.IRefType getReferenceType() {
		return IPropReference.RefType.TextTable;
	}

	@Override
	public boolean usesMultipleReferencing() {
		return false;
	}

	/**
	 * Gets the $derives prop if it references a TextTable.
	 */
	@Override
	public IReferencingGProp getReferencingProp() {
		return getProp(Atom.DERIVES, TextTableReference.class);
	}

	@Override
	public IReferencingGProp[] getReferencingProps() {
		return null;
	}

	@Override
	public void onResolved(Atom propIdent, TextTable resolution) {
		if(propIdent.equals(Atom.DERIVES)) {
			// Registering with the new parent also registers this table with every ancestor above
			// it.
			derivesTable = resolution;
			resolution.addDerived(this);
			for(final TextTable tt : getAllDerivedTextTablesRecursive())
				resolution.addDerivedRecursive(tt);
		}
	}

	@Override
	public void onBroken(Atom propIdent, TextTable reference) {
		if(propIdent.equals(Atom.DERIVES)) {
			derivesTable = null;
			reference.removeDerived(this);
			for(final TextTable tt : getAllDerivedTextTablesRecursive())
				reference.removeDerivedRecursive(tt);
		}
	}

	//
	// Derivation
	//

	private void addDerived(TextTable derived) {
		synchronized(this) {
			// Caches are cleared before the list changes, so no reader keeps a lookup built from
			// the old list.
			derivedArray = null;
			derivedByLanguage = null;
			if(derivedTables == null)
				derivedTables = new ArrayList<>();
			if(!derivedTables.contains(derived))
				derivedTables.add(derived);
		}
		// Called outside the lock, so each ancestor takes only its own lock and no two table locks
		// are held at the same time.
		addDerivedRecursive(derived);
	}

	private void addDerivedRecursive(TextTable derived) {
		synchronized(this) {
			allDerivedArray = null;
			allByLanguageRecursive = null;
			languageCodeArray = null;
			if(allDerivedTables == null)
				allDerivedTables = new ArrayList<>();
			if(!allDerivedTables.contains(derived))
				allDerivedTables.add(derived);
		}
		// Walks up the parent chain, adding the table to each ancestor's recursive list.
		final TextTable derivedFrom = getDerives();
		if(derivedFrom != null)
			derivedFrom.addDerivedRecursive(derived);
	}

	private void removeDerived(TextTable derived) {
		synchronized(this) {
			derivedArray = null;
			derivedByLanguage = null;
			if(derivedTables != null)
				derivedTables.remove(derived);
		}
		removeDerivedRecursive(derived);
	}

	private void removeDerivedRecursive(TextTable derived) {
		synchronized(this) {
			allDerivedArray = null;
			allByLanguageRecursive = null;
			languageCodeArray = null;
			if(allDerivedTables != null)
				allDerivedTables.remove(derived);
		}
		final TextTable derivedFrom = getDerives();
		if(derivedFrom != null)
			derivedFrom.removeDerivedRecursive(derived);
	}

	/**
	 * Gets the reference to the text table from which this table was derived, or null if there is none.
	 */
	public String getDerivesReference() {
		final TextTableReference dp = getProp(Atom.DERIVES, TextTableReference.class);
		return dp != null ? dp.getReference() : null;
	}

	/**
	 * Gets the textable from which this table was derived.
	 */
	public TextTable getDerives() {
		return derivesTable;
	}

	/**
	 * Gets the textables which were derived from this table.
	 */
	public TextTable[] getDerivedTextTables() {
		TextTable[] temp = derivedArray;
		if(temp == null) {
			synchronized(this) {
				if(derivedArray == null)
					derivedArray = derivedTables == null ? EMPTY_ARRAY : derivedTables.toArray(new TextTable[derivedTables.size()]);
				temp = derivedArray;
			}
		}
		// A copy is returned so callers cannot alter the cached array.
		return temp.clone();
	}

	/**
	 * Gets all TextTables that derive (recursively) from this.
	 */
	public TextTable[] getAllDerivedTextTablesRecursive() {
		TextTable[] temp = allDerivedArray;
		if(temp == null) {
			synchronized(this) {
				if(allDerivedArray == null)
					allDerivedArray = allDerivedTables == null ? EMPTY_ARRAY : allDerivedTables.toArray(new TextTable[allDerivedTables.size()]);
				temp = allDerivedArray;
			}
		}
		return temp.clone();
	}

	/**
	 * Gets the textable among this table and its direct derivations that has a matching {@linkplain #getLanguageCode() language code}
	 * (case insensitive), or null if there is none.
	 */
	public TextTable getDerivedTextTable(String languageCode) {
		Map<String, TextTable> temp = derivedByLanguage;
		if(temp == null) {
			synchronized(this) {
				if(derivedByLanguage == null) {
					final Map<String, TextTable> map = new HashMap<>();
					final String lang = getLanguageCode();
					if(lang != null)
						map.put(lang.toLowerCase(Locale.ENGLISH), this);
					for(final TextTable tt : getDerivedTextTables()) {
						final String ttcode = tt.getLanguageCode();
						if(ttcode != null)
							map.putIfAbsent(ttcode.toLowerCase(Locale.ENGLISH), tt);
					}
					derivedByLanguage = map;
				}
				temp = derivedByLanguage;
			}
		}
		// languageCode must not be null; keys are lower case, so for example "EN-gb" finds a table
		// coded "en-GB".
		return temp.get(languageCode.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Gets a map from language code to TextTable, for all TextTables derived from (or equal to) this. The map is backed by a HashMap, so language
	 * codes should be lower case only, when used to find a TextTable.
	 */
	public Map<String, TextTable> getAllLanguagesMapRecursive() {
		Map<String, TextTable> temp = allByLanguageRecursive;
		if(temp == null) {
			synchronized(this) {
				if(allByLanguageRecursive == null) {
					final Map<String, TextTable> map = new HashMap<>();

					final String lang = getLanguageCode();
					if(lang != null)
						map.put(lang.toLowerCase(Locale.ENGLISH), this);

					for(final TextTable tt : getAllDerivedTextTablesRecursive()) {
						final String ttcode = tt.getLanguageCode();
						if(ttcode != null)
							map.putIfAbsent(ttcode.toLowerCase(Locale.ENGLISH), tt);
					}
					allByLanguageRecursive = map;
				}
				temp = allByLanguageRecursive;
			}
		}
		// The cached map itself is returned, not a copy, so callers must not modify it.
		return temp;
	}

	/**
	 * Gets the text table with best matching language code, among this table and the derivations.
	 *
	 * <p>
	 * An exact match will always be returned, if it exists in this or a derived TextTable. Secondly, the language code is shortened by its last
	 * dash or underscore separated part, step by step, and looked up again. Finally, the shortest prefix is matched against the start of the
	 * language code of this table and of its direct derivations. Returns null if nothing matches.
	 */
	public TextTable getDerivedTextTableRecursive(String languageCode) {
		final Map<String, TextTable> allLanguages = getAllLanguagesMapRecursive();

		// look for exact match, case insensitive
		final String codeLowerCase = languageCode.toLowerCase(Locale.ENGLISH);
		final TextTable match = allLanguages.get(codeLowerCase);
		if(match != null)
			return match;

		// remove extensions, in form -name, until nothing left
		String prefix = codeLowerCase;
		int dashOrUnderscore;
		// The index must be greater than 0, so a leading separator never shrinks the prefix to
		// empty. For example "zh-hant_tw" is tried as "zh-hant", then as "zh".
		while((dashOrUnderscore = Math.max(prefix.lastIndexOf('-'), prefix.lastIndexOf('_'))) > 0) {
			prefix = prefix.substring(0, dashOrUnderscore); // drop the dash
			final TextTable match2 = allLanguages.get(prefix);
			if(match2 != null)
				return match2;
		}

		// no match for the code or any lower right extension, so check if any prefixes match
		if(matchesLanguageCode(getLanguageCode(), prefix))
			return this;
		for(final TextTable tt : getDerivedTextTables())
			if(matchesLanguageCode(tt.getLanguageCode(), prefix))
				return tt;

		return null;
	}

	/**
	 * Case-insensitive prefix test that must end at a boundary. For example "en" matches "en",
	 * "en-GB" and "en_GB", but not "eng".
	 */
	private static boolean matchesLanguageCode(String languageCode, String languageCodeLowercasePrefix) {
		final int prefixLength = languageCodeLowercasePrefix.length();
		if(languageCode != null && languageCode.length() >= prefixLength && languageCode.regionMatches(true, 0, languageCodeLowercasePrefix, 0, prefixLength)) {
			if(languageCode.length() == prefixLength)
				return true; // equal
			// check if it ends on dash or underscore
			final char ch = languageCode.charAt(prefixLength);
			return ch == '-' || ch == '_';
		}
		return false;
	}

	public String[] getAllLanguageCodesRecursive() {
		String[] temp = languageCodeArray;
		if(temp == null) {
			synchronized(this) {
				if(languageCodeArray == null) {
					final Map<String, TextTable> allLanguages = getAllLanguagesMapRecursive();
					// Built under the lock, like the other caches.
					languageCodeArray = allLanguages.keySet().toArray(new String[allLanguages.size()]);
				}
				temp = languageCodeArray;
			}
		}
		return temp.clone();
	}

	public boolean isLanguageCodeSupportedRecursive(String languageCode) {
		// Map keys are lower case, so the argument is lowered the same way, and it must not be
		// null.
		final String cmp = languageCode.toLowerCase(Locale.ENGLISH);
		final String[] codes = getAllLanguageCodesRecursive();
		for(final String code : codes)
			if(code.equals(cmp))
				return true;
		return false;
	}

	//
	// ID based text access
	//

	/**
	 * Looks up a textproperty by ID and returns a {@linkplain KString} expressing it. This value is always resolved through derivation.
	 */
	public KString getTextID(String propName) {
		return getTextID(propName, (KString)null);
	}

	/**
	 * Looks up a textproperty by ID and returns a {@linkplain KString} expressing it. If none was found, the fallback input expression is
	 * returned. The returned value is is therefore never null, unless the fallback input is null.
	 */
	public KString getTextID(String propName, KString fallback) {
		KString result = null;
		final KStringProp prop = getProp(propName, KStringProp.class);
		if(prop != null)
			result = prop.getKString();
		if(result == null) {
			// Read once into a local, since onBroken may clear the field during the lookup.
			final TextTable derivesFrom = derivesTable;
			if(derivesFrom == null)
				return fallback;
			// The parent is asked without a fallback, so the fallback is applied only once, here,
			// after the whole chain above has been searched.
			result = derivesFrom.getTextID(propName);
		}
		return result != null ? result : fallback;
	}

	public KString getTextID(String propName, String languageCode) {
		return getTextID(propName, languageCode, (KString)null);
	}

	public KString getTextID(String propName, String languageCode, KString fallback) {
		if(languageCode != null) {
			// When no table matches the language, the lookup starts in this table instead.
			final TextTable derivedTable = getDerivedTextTableRecursive(languageCode);
			if(derivedTable != null)
				return derivedTable.getTextID(propName, fallback);
		}
		return getTextID(propName, fallback);
	}

	public String getPlainTextID(String propName, IKStringInfoProvider infoProvider) {
		return getPlainTextID(propName, null, infoProvider);
	}

	/**
	 * Looks up a textproperty by ID, also through derivation, and returns it as a plain string, or the fallback if none was found.
	 */
	public String getPlainTextID(String propName, String fallback, IKStringInfoProvider infoProvider) {
		KString result = null;
		final KStringProp prop = getProp(propName, KStringProp.class);
		if(prop != null)
			result = prop.getKString();
		if(result == null) {
			final TextTable derivesFrom = derivesTable;
			if(derivesFrom == null)
				return fallback;
			// Same chain walk as getTextID. Only the final KString is converted to plain text,
			// using infoProvider.
			result = derivesFrom.getTextID(propName);
		}
		return result != null ? result.getPLAINString(infoProvider) : fallback;
	}

	public String getPlainTextID(String propName, String languageCode, String fallback, IKStringInfoProvider infoProvider) {
		if(languageCode != null) {
			final TextTable derivedTable = getDerivedTextTableRecursive(languageCode);
			if(derivedTable != null)
				return derivedTable.getPlainTextID(propName, fallback, infoProvider);
		}
		return getPlainTextID(propName, fallback, infoProvider);
	}

	/**
	 * Looks up a KStringProp by ID, with this table first, then through derivation chain.
	 */
	public KStringProp getKStringProp(String propName) {
		final KStringProp prop = getProp(propName, KStringProp.class);
		if(prop != null)
			return prop;
		// Same local read as in getTextID. The search goes up the chain until some table holds the
		// prop.
		final TextTable derivesFrom = derivesTable;
		if(derivesFrom != null)
			return derivesFrom.getKStringProp(propName);
		return null;
	}

	/**
	 * Looks up a KStringProp by ID, starting in the table best matching the language code, if any, then through its derivation chain.
	 */
	public KStringProp getKStringProp(String propName, String languageCode) {
		if(languageCode != null) {
			final TextTable derivedTable = getDerivedTextTableRecursive(languageCode);
			if(derivedTable != null)
				return derivedTable.getKStringProp(propName);
		}
		return getKStringProp(propName);
	}

	//
	// Document properties
	//

	/**
	 * Gets the description of the table.
	 */
	public String getDescription() {
		return getString(Atom.DESCR);
	}

	/**
	 * Sets a description of the table.
	 */
	public void setDescription(String newDescription) {
		setString(Atom.DESCR, newDescription);
	}

	/**
	 * Gets the language code of the text table, or null if none or an empty one has been set. See {@linkplain #hasLanguageCode()}.
	 *
	 * @see #hasLanguageCode()
	 * @see #setLanguageCode(String)
	 * @see #getAllLanguageCodesRecursive()
	 */
	public String getLanguageCode() {
		final String ln = getString(Atom.LANG);
		// An empty code is treated the same as no code, so it is never used as a map key.
		return ln == null || ln.isEmpty() ? null : ln;
	}

	/**
	 * Sets language code of the text table.
	 *
	 * @see #getLanguageCode()
	 */
	public void setLanguageCode(String languageCode) {
		// The code is checked before it is stored, so an unknown code leaves the stored value
		// unchanged.
		if(!LanguageMatch.exists(languageCode))
			throw new IllegalArgumentException("Language code not valid: " + languageCode); //$NON-NLS-1$
		setString(Atom.LANG, languageCode);
	}

	public boolean hasLanguageCode() {
		final String ln = getString(Atom.LANG);
		return ln != null && !ln.isEmpty();
	}

	/**
	 * Gets the description of the language code of the text table, or null, if no language code was set.
	 *
	 * @see #getLanguageCode()
	 */
	public String getLanguageDescription() {
		final String ln = getString(Atom.LANG);
		return ln != null ? LanguageMatch.getDescription(ln) : null;
	}

	/**
	 * Sets whether this text table may be used as translation source.
	 *
	 * @see #isAutomaticTranslationFromTableEnabled()
	 */
	public void setAutomaticTranslationFromTableEnabled(boolean enable) {
		setBool(AUTO_TRANSLATE_FROM, enable);
	}

	/**
	 * Gets whether other text tables may use this text table as translation source.
	 *
	 * @see #setAutomaticTranslationFromTableEnabled(boolean)
	 */
	public boolean isAutomaticTranslationFromTableEnabled() {
		return getBool(AUTO_TRANSLATE_FROM);
	}

	/**
	 * Sets whether this text table may be the target of automatic translation.
	 *
	 * @see #isAutomaticTranslationToTableEnabled()
	 */
	public void setAutomaticTranslationToTableEnabled(boolean enable) {
		setBool(AUTO_TRANSLATE_TO, enable);
	}

	/**
	 * Gets whether this text table may be the target of automatic translation.
	 *
	 * @see #setAutomaticTranslationToTableEnabled(boolean)
	 */
	public boolean isAutomaticTranslationToTableEnabled() {
		return getBool(AUTO_TRANSLATE_TO);
	}

	/**
	 * Shorthand for checking whether {@linkplain #getDerives()} returns a non-null value.
	 *
	 * @see #getDerives()
	 */
	public boolean isTableDerived() {
		final TextTable table = getDerives();
		return table != null;
	}

	public void setMustDefineDerivedEntries(boolean newValue) {
		setBool(MUST_DEFINE, newValue);
	}

	public boolean mustDefineDerivedEntries() {
		return getBool(MUST_DEFINE);
	}

	/**
	 * Sets whether to verify entry IDs when entries are added.
	 *
	 * @see #isEntryVerificationEnabled()
	 */
	public void setEntryVerificationEnabled(boolean newValue) {
		setBool(VERIFY, newValue);
	}

	/**
	 * Gets whether entry IDs should be verified when added.
	 *
	 * @see #setEntryVerificationEnabled(boolean)
	 */
	public boolean isEntryVerificationEnabled() {
		return getBool(VERIFY);
	}

	/**
	 * Gets a raw {@linkplain KString} property value from this table only.
	 */
	public KString getText(String name) {
		final KStringProp prop = getProp(name, KStringProp.class);
		return prop != null ? prop.getKString() : null;
	}

	/**
	 * Gets the {@linkplain KStringProp} with the given name from this table only, or null if there is none.
	 */
	public KStringProp getTextProp(Atom propName) {
		return getProp(propName, KStringProp.class);
	}

	/**
	 * Same as {@link #getTextProp(Atom)}.
	 */
	public KStringProp getTextProp(String propName) {
		return getProp(propName, KStringProp.class);
	}

}
