package com.galvedor.serveradmin.vs;

import com.galvedor.user.StrongAuthPolicy;
import com.galvedor.user.StrongAuthSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Plain wording for the strong authentication settings.
 *
 * The settings are stored as the named level the administrator picked, or "custom" when
 * the detailed options were used. A named level is expanded here to its count, floor and
 * device mode, and "custom" uses the detailed options as they are.
 */
final class StrongAuthTexts {

    /** The marker stored when the options are set directly instead of a named level. */
    static final String CUSTOM = "custom";

    /** The factors in display order. */
    static final List<String> FACTORS = List.of("passkey", "totp", "biometric");

    private StrongAuthTexts() {
    }

    /** The named level behind a stored level value, or {@code null} for custom or unknown. */
    static StrongAuthPolicy.Preset presetOf(String stored) {
        if (stored == null) return null;
        for (StrongAuthPolicy.Preset level : StrongAuthPolicy.Preset.values()) {
            // The stored value must equal the level name in lower case exactly, so
            // "maximum_strict" matches and "Strong" does not. Locale.ROOT keeps the lowering the
            // same whatever the default locale is.
            if (level.name().toLowerCase(Locale.ROOT).equals(stored)) return level;
        }
        return null;
    }

    /**
     * The stored level value for an existing source: "off" when there is no source, the
     * named level the policy matches, otherwise {@link #CUSTOM}.
     */
    static String presetValue(StrongAuthPolicy.Source source) {
        // No source, or an empty one, counts as off and is stored as "off".
        if (source == null || source.isEmpty()) return StrongAuthPolicy.Preset.OFF.name().toLowerCase(Locale.ROOT);
        StrongAuthPolicy policy = StrongAuthPolicy.unchecked(source);
        StrongAuthPolicy.Preset level = policy.preset();
        return level != null ? level.name().toLowerCase(Locale.ROOT) : CUSTOM;
    }

    /** The stored options an administrator picked in the detailed view. */
    record Fields(String preset, Set<String> factors, Set<String> mandatory,
                  Integer count, Integer floor, String device, String who) {

        boolean isCustom() {
            return CUSTOM.equals(preset);
        }

        /** The source the saved fields describe: the expanded named level, or the custom options. */
        StrongAuthPolicy.Source toSource() {
            // A missing preset is treated like "off", and so is an unknown name (see below). Both
            // give no source at all.
            if (preset == null || StrongAuthPolicy.Preset.OFF.name().toLowerCase(Locale.ROOT).equals(preset)) {
                return StrongAuthPolicy.Source.NONE;
            }
            if (!isCustom()) {
                StrongAuthPolicy.Preset level = presetOf(preset);
                if (level == null) return StrongAuthPolicy.Source.NONE;
                // A named level fills in only the count, device mode and floor. Factors, mandatory
                // factors and who are left null even if the detailed view had them set.
                return StrongAuthPolicy.Source.of(
                        "",
                        String.valueOf(level.count),
                        null,
                        null,
                        level.device.name().toLowerCase(Locale.ROOT),
                        String.valueOf(level.floor),
                        null);
            }
            // An empty factor selection is passed as null, the same as no selection.
            String factorList = (factors == null || factors.isEmpty()) ? null : String.join(",", factors);
            // Mandatory keeps null and empty apart. Null becomes null, while an explicitly empty
            // set is written as "-".
            String mandatoryList = mandatory == null ? null : (mandatory.isEmpty() ? "-" : String.join(",", mandatory));
            return StrongAuthPolicy.Source.of(
                    "",
                    count != null ? String.valueOf(count) : null,
                    factorList,
                    mandatoryList,
                    device,
                    floor != null ? String.valueOf(floor) : null,
                    who);
        }
    }

    /** The stored options that correspond to a saved source, for pre-selecting the view. */
    static Fields fieldsOf(StrongAuthPolicy.Source source) {
        String stored = presetValue(source);
        // A null source is replaced by NONE before it reaches unchecked.
        StrongAuthPolicy policy = StrongAuthPolicy.unchecked(source != null ? source : StrongAuthPolicy.Source.NONE);
        if (policy.isOff()) {
            // An off policy pre-selects every supported factor, no mandatory factor, count 0,
            // floor 1, flexible and all. These defaults appear if the administrator switches to
            // custom.
            return new Fields(stored, StrongAuthSupport.factors(), Set.of(), 0, 1, "flexible", "all");
        }
        return new Fields(stored, policy.factors(), policy.mandatory(),
                policy.count(), policy.floor(), policy.device().name().toLowerCase(Locale.ROOT),
                policy.who().name().toLowerCase(Locale.ROOT));
    }

    /** The protection level a stored value names. */
    static String presetName(String stored, UnaryOperator<String> text) {
        StrongAuthPolicy.Preset level = presetOf(stored);
        // An unknown value shows the off text, and only exactly "custom" shows the custom text.
        // The switch below has no default, so a new Preset constant will not compile until it gets
        // a text.
        if (level == null) return text.apply(CUSTOM.equals(stored) ? "strongPresetCustomText" : "strongPresetOffText");
        return switch (level) {
            case OFF -> text.apply("strongPresetOffText");
            case STRONG -> text.apply("strongPresetStrongText");
            case STRONGER -> text.apply("strongPresetStrongerText");
            case MAXIMUM -> text.apply("strongPresetMaximumText");
            case MAXIMUM_STRICT -> text.apply("strongPresetMaximumStrictText");
        };
    }

    /** The friendly name of a single factor. */
    static String factorName(String factor, UnaryOperator<String> text) {
        return switch (factor) {
            case "passkey" -> text.apply("strongFactorPasskeyText");
            case "totp" -> text.apply("strongFactorTotpText");
            case "biometric" -> text.apply("strongFactorBiometricText");
            // An unrecognised factor is shown by its raw stored name.
            default -> factor;
        };
    }

    /**
     * Names follow the set's iteration order and are joined with ", ". An empty set gives an empty
     * text.
     */
    static String factorNames(java.util.Set<String> factors, UnaryOperator<String> text) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (String factor : factors) names.add(factorName(factor, text));
        return String.join(", ", names);
    }

    /** What a policy means in plain words. */
    static String consequence(StrongAuthPolicy policy, UnaryOperator<String> text) {
        if (policy == null || policy.isOff()) return text.apply("strongOffText");
        StringBuilder line = new StringBuilder();
        // When the count reaches the number of factors, the "all" wording is used. For example,
        // count 2 with passkey and totp needs all. {0} is the count and {1} the factor names.
        String needs = policy.count() >= policy.factors().size()
                ? text.apply("strongNeedsAllText")
                : text.apply("strongNeedsText");
        line.append(needs
                .replace("{0}", String.valueOf(policy.count()))
                .replace("{1}", factorNames(policy.factors(), text)));
        if (!policy.mandatory().isEmpty()) {
            line.append(' ').append(text.apply("strongMandatoryText")
                    .replace("{0}", factorNames(policy.mandatory(), text)));
        }
        // Strict device mode replaces the floor sentence. The floor sentence appears only when the
        // floor is below the count, e.g. floor 1 with count 2.
        if (policy.device() == StrongAuthPolicy.Device.STRICT) {
            line.append(' ').append(text.apply("strongStrictText"));
        } else if (policy.floor() < policy.count()) {
            line.append(' ').append(text.apply("strongFlexibleText").replace("{0}", String.valueOf(policy.floor())));
        }
        if (policy.who() == StrongAuthPolicy.Who.ADMINISTRATORS) {
            line.append(' ').append(text.apply("strongAdminsText"));
        }
        return line.toString();
    }

    /**
     * The sentence naming the effective protection level and what it means, or the problem
     * when the effective policy cannot be determined.
     */
    static String effectiveLine(StrongAuthPolicy effective, StrongAuthPolicy own, String problem, UnaryOperator<String> text) {
        // A problem takes precedence, and effective and own are not read at all.
        if (problem != null) {
            return text.apply("strongEffectiveFailsText").replace("{0}", problem);
        }
        String level = presetName(presetValue(effective.asSource()), text);
        String meaning = consequence(effective, text);
        // Off overrides both the level name and the meaning with the effective-off wording.
        if (effective.isOff()) {
            level = text.apply("strongPresetOffText");
            meaning = text.apply("strongOffEffectiveText");
        }
        String line = text.apply("strongEffectiveText").replace("{0}", level).replace("{1}", meaning);
        // The extra sentence is added only when a non-off effective policy differs from the
        // administrator's own.
        if (!effective.isOff() && !effective.equals(own)) {
            line = line + " " + text.apply("strongEffectiveMoreText");
        }
        return line;
    }
}
