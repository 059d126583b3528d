package com.galvedor.server.user;

import com.galvedor.server.user.FailedSignInStore.Attempt;
import com.galvedor.user.FailedSignInStep;
import com.galvedor.user.UserInfoBase;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Builds the mails written to an account's owner about failed sign-in attempts and about a
 * temporary lock of the account.
 *
 * <p>Four kinds of mail, chosen by the caller: {@link Kind#NOTICE}, {@link Kind#BATCH},
 * {@link Kind#WARNING} and {@link Kind#SUMMARY}. The mail of a lock caused by a password given
 * outside a sign-in page is built by {@link #lockBody}.</p>
 *
 * <p>The texts exist in English, French and Swedish; any other locale gets English.</p>
 */
public final class FailedSignInMails {

    /** Which of the four mails the caller decided to send. */
    public enum Kind {NOTICE, BATCH, WARNING, SUMMARY}

    /**
     * The pattern stops at minutes, so seconds and milliseconds are cut off rather than rounded.
     * The zone is required: without withZone, formatting an Instant with year and hour fields
     * throws UnsupportedTemporalTypeException.
     */
    private static final DateTimeFormatter timeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC);

    /** Subjects per kind, {n} a count (en, fr, sv). */
    private static final String[][] subjects = {
        {"A failed sign-in to your account",
         "Une tentative de connexion à votre compte a échoué",
         "Ett misslyckat inloggningsförsök på ditt konto"},
        {"{n} failed sign-ins to your account",
         "{n} tentatives de connexion à votre compte ont échoué",
         "{n} misslyckade inloggningsförsök på ditt konto"},
        {"Warning: someone tried to sign in to your account",
         "Avertissement : quelqu'un a tenté de se connecter à votre compte",
         "Varning: någon försökte logga in på ditt konto"},
        {"Warning: {n} more attempts to sign in to your account",
         "Avertissement : {n} autres tentatives de connexion à votre compte",
         "Varning: {n} fler försök att logga in på ditt konto"},
    };

    /** What happened, one text per kind; {n} is the number of attempts. */
    private static final String[][] kindBodies = {
        { // NOTICE
            "Someone tried to sign in to your account and failed.",
            "Quelqu'un a tenté de se connecter à votre compte sans y parvenir.",
            "Någon försökte logga in på ditt konto och misslyckades.",
        },
        { // BATCH
            "{n} attempts to sign in to your account failed since the last mail about it:",
            "{n} tentatives de connexion à votre compte ont échoué depuis le dernier e-mail à ce sujet :",
            "{n} försök att logga in på ditt konto har misslyckats sedan det senaste meddelandet om det:",
        },
        { // WARNING
            "Someone tried to sign in to your account and was stopped. Your account is protected"
                + " by more than a password, or is a sensitive one: every such attempt is reported"
                + " to you.",
            "Quelqu'un a tenté de se connecter à votre compte et a été arrêté. Votre compte est"
                + " protégé par plus qu'un mot de passe, ou est un compte sensible : chaque"
                + " tentative de ce type vous est signalée.",
            "Någon försökte logga in på ditt konto och stoppades. Ditt konto skyddas av mer än"
                + " ett lösenord, eller är ett känsligt konto: varje sådant försök rapporteras"
                + " till dig.",
        },
        { // SUMMARY
            "{n} more attempts to sign in to your account were stopped in the last hour. They were"
                + " held back so that the attempts do not flood your mailbox:",
            "{n} autres tentatives de connexion à votre compte ont été arrêtées au cours de la"
                + " dernière heure. Elles ont été retenues pour que les tentatives n'inondent pas"
                + " votre boîte aux lettres :",
            "{n} fler försök att logga in på ditt konto stoppades under den senaste timmen. De hölls"
                + " tillbaka så att försöken inte översvämmar din brevlåda:",
        },
    };

    /** The subject and the paragraph of a lock mail; {until} is the end of the lock. */
    private static final String[][] lockTexts = {
        {"Your account is temporarily locked",
         "Votre compte est temporairement verrouillé",
         "Ditt konto är tillfälligt låst"},
        {"Your account is temporarily locked until {until}: too many attempts to sign in to it have"
            + " failed. Until then no sign-in to the account is accepted, not even with the right"
            + " password. The lock ends by itself and the account is not disabled; an"
            + " administrator can unlock it sooner, and a password reset ends it too. A lock is"
            + " always mailed, whatever your mail setting.",
         "Votre compte est temporairement verrouillé jusqu'au {until} : trop de tentatives de"
            + " connexion ont échoué. D'ici là, aucune connexion au compte n'est acceptée, même"
            + " avec le bon mot de passe. Le verrouillage prend fin de lui-même et le compte"
            + " n'est pas désactivé ; un administrateur peut le déverrouiller plus tôt, et une"
            + " réinitialisation du mot de passe y met fin également. Un verrouillage vous est"
            + " toujours signalé, quel que soit votre réglage des e-mails.",
         "Ditt konto är tillfälligt låst till {until}: för många försök att logga in på det har"
            + " misslyckats. Fram till dess godtas ingen inloggning på kontot, inte ens med rätt"
            + " lösenord. Låsningen upphör av sig själv och kontot är inte inaktiverat; en"
            + " administratör kan låsa upp det tidigare, och låsningen hävs också när lösenordet"
            + " återställs. En låsning meddelas alltid, oavsett din inställning för"
            + " meddelanden."},
    };

    /** Names of the {@link FailedSignInStep} constants, in their order (en, fr, sv). */
    private static final String[][] stepNames = {
        {"the password", "le mot de passe", "lösenordet"},
        {"the code of the second step (the password was right)",
         "le code de la deuxième étape (le mot de passe était correct)",
         "koden i det andra steget (lösenordet var rätt)"},
        {"a passkey", "une clé d'accès", "en nyckel"},
        {"a recovery code (the password was right)",
         "un code de récupération (le mot de passe était correct)",
         "en återställningskod (lösenordet var rätt)"},
        {"access to the application (the password was right; your account may not use this application)",
         "l'accès à l'application (le mot de passe était correct ; votre compte n'est pas autorisé à utiliser cette application)",
         "åtkomst till applikationen (lösenordet var rätt; ditt konto får inte använda den här applikationen)"},
        {"the license (the password was right)",
         "la licence (le mot de passe était correct)",
         "licensen (lösenordet var rätt)"},
    };

    /** What happened, for a single WARNING attempt stopped at the POLICY step. */
    private final static String[] policyWarning = {
        "Someone tried to sign in to your account with the right password and was stopped: your"
            + " account may not use this application. Every attempt that gets past the password"
            + " is reported to you.",
        "Quelqu'un a tenté de se connecter à votre compte avec le bon mot de passe et a été"
            + " arrêté : votre compte n'est pas autorisé à utiliser cette application. Chaque"
            + " tentative qui franchit le mot de passe vous est signalée.",
        "Någon försökte logga in på ditt konto med rätt lösenord och stoppades: ditt konto får"
            + " inte använda den här applikationen. Varje försök som tar sig förbi lösenordet"
            + " rapporteras till dig.",
    };

    /** What happened, for a lock caused by a password given outside a sign-in page. */
    private final static String[] lockIntro = {
        "The wrong password that locked the account was not given on a sign-in page, so it is not in your list of failed sign-ins:",
        "Le mot de passe erroné qui a verrouillé le compte n'a pas été saisi sur une page de connexion ; il ne figure donc pas dans votre liste des connexions échouées :",
        "Det felaktiga lösenordet som låste kontot angavs inte på en inloggningssida och finns därför inte i din lista över misslyckade inloggningar:",
    };

    /** The ways a password can reach the server outside a sign-in page and lock the account. */
    public enum LockPath {
        /** The current password, asked for a change of the password. */
        CHANGE_PASSWORD("changePassword"),
        /** The password, asked again of a session that is signed in. */
        REAUTHENTICATE("reauthenticate"),
        /** The password, given by a program that signs in to the server (HTTP Basic). */
        PUSH_API("the Push API's sign-in");

        /** A short label of the path. */
        public final String label;


        /**
         * The order of these constants fixes the row each one takes in lockPathTexts.
         */
        LockPath(String label) { this.label = label; }
    }

    /** The step text of each {@link LockPath}, in its order (en, fr, sv). */
    private final static String[][] lockPathTexts = {
        {"the current password, asked for a change of the password",
         "le mot de passe actuel, demandé pour un changement de mot de passe",
         "det nuvarande lösenordet, som begärdes för ett lösenordsbyte"},
        {"the password, asked again of a session that is signed in",
         "le mot de passe, redemandé à une session connectée",
         "lösenordet, som begärdes på nytt av en inloggad session"},
        {"the password, given by a program that signs in to the server (HTTP Basic)",
         "le mot de passe, fourni par un programme qui se connecte au serveur (HTTP Basic)",
         "lösenordet, angivet av ett program som loggar in på servern (HTTP Basic)"},
    };

    /**
     * Body texts per locale: greeting, field labels, the two advices, the note for a known
     * attempt, the sign-in hints, the signature and the text of an unknown address.
     */
    private final static String[][] bodyTemplates = {
        { // en
            "Dear {user},",
            "When:",
            "From:",
            "Step:",
            "Application:",
            "If this was not you, nothing was signed in - but someone may be guessing your password: {signIn}, sign in and review Sign-in & security in the Account menu, where the failed sign-ins are listed. If the attempts continue, change your password.",
            "If this was not you, change your password NOW: {signIn}, choose \"Forgot password?\" or sign in and change it under Sign-in & security in the Account menu, where the failed sign-ins are listed. Then check your devices and sign-in methods there. If you cannot sign in, contact your administrator at once.",
            "If it was you, there is nothing to do. You can turn these mails off under Sign-in & security; attempts that get past your password are always mailed.",
            "open the sign-in page of your application at {url}",
            "open the sign-in page of your application",
            "Best regards",
            "an unknown client address",
        },
        { // fr
            "Bonjour {user},",
            "Quand :",
            "Depuis :",
            "Étape :",
            "Application :",
            "Si ce n'était pas vous, rien n'a été connecté - mais quelqu'un essaie peut-être de deviner votre mot de passe : {signIn}, connectez-vous et vérifiez Connexion et sécurité dans le menu Compte, où les connexions échouées sont listées. Si les tentatives continuent, changez votre mot de passe.",
            "Si ce n'était pas vous, changez votre mot de passe MAINTENANT : {signIn}, choisissez « Mot de passe oublié ? » ou connectez-vous et changez-le dans Connexion et sécurité du menu Compte, où les connexions échouées sont listées. Vérifiez ensuite vos appareils et vos méthodes de connexion. Si vous ne pouvez pas vous connecter, contactez immédiatement votre administrateur.",
            "Si c'était vous, il n'y a rien à faire. Vous pouvez désactiver ces e-mails dans Connexion et sécurité ; les tentatives qui franchissent votre mot de passe sont toujours signalées.",
            "ouvrez la page de connexion de votre application à {url}",
            "ouvrez la page de connexion de votre application",
            "Cordialement",
            "une adresse client inconnue",
        },
        { // sv
            "Hej {user},",
            "När:",
            "Från:",
            "Steg:",
            "Applikation:",
            "Om det inte var du har ingen loggats in - men någon kanske gissar ditt lösenord: {signIn}, logga in och se över Inloggning och säkerhet i menyn Konto, där de misslyckade inloggningarna listas. Byt lösenord om försöken fortsätter.",
            "Om det inte var du, byt lösenord NU: {signIn}, välj \"Glömt lösenordet?\" eller logga in och byt det under Inloggning och säkerhet i menyn Konto, där de misslyckade inloggningarna listas. Kontrollera sedan dina enheter och inloggningsmetoder där. Kontakta din administratör genast om du inte kan logga in.",
            "Om det var du finns inget att göra. Du kan stänga av dessa meddelanden under Inloggning och säkerhet; försök som tar sig förbi ditt lösenord meddelas alltid.",
            "öppna inloggningssidan för din applikation på {url}",
            "öppna inloggningssidan för din applikation",
            "Vänliga hälsningar",
            "en okänd klientadress",
        },
    };


    /** Prevents the instantiation - static methods only. */
    private FailedSignInMails() {}


    private static int localeIndex(final String locale) {
        // Only the exact strings "fr" and "sv" match. "fr_FR", "FR", null and any other value get
        // English, and a null locale causes no exception because equals is called on the literal.
        return "fr".equals(locale) ? 1 : "sv".equals(locale) ? 2 : 0;
    }


    /**
     * The subject of a mail; the subject of a lock if {@code lockedUntil} is positive.
     */
    public static String subject(final Kind           kind,
                                 final List<Attempt>  attempts,
                                 final String         locale,
                                 final long           lockedUntil) {
        final int locale_index = localeIndex(locale);

        // Any positive lockedUntil means a lock, and the lock subject wins over every kind. In
        // that case attempts is not read. Zero or a negative value means no lock.
        if (lockedUntil > 0)
            return lockTexts[0][locale_index];
        else
            return subjects[kind.ordinal()][locale_index].replace("{n}", Integer.toString(attempts.size()));
    }


    /**
     * The body of a failed sign-in mail.
     */
    public static String body(final Kind                  kind,
                              final UserInfoBase          userInfo,
                              final List<Attempt>         attempts,
                              final String                signInURL, // null/blank if none
                              final String                locale,
                              final long                  lockedUntil) {
        return buildBody(kind, /* lockPath */null, userInfo, attempts, signInURL, locale, lockedUntil);
    }


    /**
     * The body of the mail of a lock caused by a password given on one of the {@link LockPath}
     * paths.
     */
    public static String lockBody(final LockPath       lockPath,
                                  final UserInfoBase   userInfo,
                                  final Attempt        attempt,
                                  final String         signInURL,
                                  final String         locale,
                                  final long           lockedUntil) {
        // Without this check a null path would reach buildBody, which reads null as an ordinary
        // sign-in, and the mail would silently lose its lock text.
        if (lockPath == null) throw new NullPointerException("path is null");

        // List.of throws NullPointerException on a null attempt. A one-element list always takes
        // the single-attempt layout. NOTICE keeps the calm advice, except for REAUTHENTICATE,
        // which buildBody makes alarming.
        return buildBody(Kind.NOTICE, lockPath, userInfo, List.of(attempt), signInURL, locale, lockedUntil);
    }


    private static String buildBody(final Kind                 kind,
                                    final LockPath             lockPath,
                                    final UserInfoBase         userInfo,
                                    final List<Attempt>        attempts,
                                    final String               signInURL,
                                    final String               locale,
                                    final long                 lockedUntil) {
        final int      locale_index = localeIndex(locale);
        // The index of each text in a bodyTemplates row has a fixed meaning: 0 greeting, 1 to 4
        // field labels, 5 calm advice, 6 urgent advice, 7 the note for a known attempt, 8 the hint
        // with a URL, 9 the hint without one, 10 signature, 11 unknown address. Every locale must
        // keep that order.
        final String[] texts        = bodyTemplates[locale_index];
        final StringBuilder msg     = new StringBuilder(1024);
        final boolean  alarming;

        // String.replace throws NullPointerException if userName is null.
        msg.append(texts[0].replace("{user}", userInfo.userName)).append("\n\n");
        // The lock paragraph comes right after the greeting, before the account of what happened.
        if (lockedUntil > 0)
            msg.append(lockTexts[1][locale_index].replace("{until}", formatLockUntil(lockedUntil)))
               .append("\n\n");
        msg.append(summaryText(kind, lockPath, attempts, locale_index)).append("\n\n");
        // Exactly one attempt gets one labelled line per field. Zero or several attempts get a
        // list with one line per attempt, so an empty list adds no lines at all.
        if (attempts.size() == 1) {
            final Attempt attempt = attempts.get(0);

            msg.append(texts[1]).append(' ').append(formatAttemptTime(attempt)).append('\n');
            msg.append(texts[2]).append(' ').append(describeOrigin(attempt, locale_index)).append('\n');
            // For a lock, the step line names how the password reached the server instead of the
            // sign-in step. lockPathTexts is indexed by the ordinal of LockPath, so its rows must
            // follow the order of the LockPath constants.
            msg.append(texts[3]).append(' ')
               .append(lockPath != null ? lockPathTexts[lockPath.ordinal()][locale_index] : describeStep(attempt, locale_index))
               .append('\n');
            // The application line appears only when an application ID is present.
            if (attempt.appID() != null)
                msg.append(texts[4]).append(' ').append(attempt.appID()).append('\n');
        }
        else
            for (final Attempt attempt : attempts)
                msg.append("- ").append(formatAttemptTime(attempt)).append(" · ")
                   .append(describeStep(attempt, locale_index)).append(" · ")
                   .append(describeOrigin(attempt, locale_index))
                   .append(attempt.appID() != null ? " · " + attempt.appID() : "")
                   .append('\n');
        // This blank line separates the attempt lines from the advice.
        msg.append('\n');
        // Warnings, summaries and a lock through the forced re-typing get the urgent advice;
        // the others also get the note that nothing is to be done if it was the owner.
        alarming = (kind == Kind.WARNING) || (kind == Kind.SUMMARY)
                   || (lockPath == LockPath.REAUTHENTICATE); // the forced re-typing

        final String where_to_go;

        // A null or blank URL falls back to the hint without an address. Any other URL is trimmed
        // before it is inserted.
        if ((signInURL != null) && !signInURL.isBlank())
            where_to_go = texts[8].replace("{url}", signInURL.trim());
        else
            where_to_go = texts[9];
        // texts[6] is the urgent advice and texts[5] the calm one. Both take the sign-in hint in
        // place of {signIn}.
        msg.append((alarming ? texts[6] : texts[5]).replace("{signIn}", where_to_go)).append("\n\n");
        // The note that nothing needs to be done is left out of alarming mails.
        if (!alarming)
            msg.append(texts[7]).append("\n\n");
        // The signature ends the body with no trailing newline.
        msg.append(texts[10]);
        return msg.toString();
    }


    /** The principal paragraph, the one which tells what happened (see {@link Kind}). */
    private static String summaryText(final Kind               kind,
                                      final LockPath           lockPath,
                                      final List<Attempt>      attempts,
                                      final int                locale_index) {
        // A lock path overrides the kind, because that password was never given on a sign-in page.
        if (lockPath != null) // a lock arrived through a request without sign-in page
            return lockIntro[locale_index];

        // The size check comes before get(0), so an empty list of attempts never reaches get(0)
        // and throws nothing.
        final boolean relay = (kind == Kind.WARNING) && (attempts.size() == 1)
                              && (attempts.get(0).step() == FailedSignInStep.POLICY);

        // kindBodies, like subjects, is indexed by kind.ordinal(). Its rows must stay in the order
        // NOTICE, BATCH, WARNING, SUMMARY.
        return relay ? policyWarning[locale_index]
                     : kindBodies[kind.ordinal()][locale_index].replace("{n}", Integer.toString(attempts.size()));
    }


    /** The time of an attempt, in UTC. */
    private static String formatAttemptTime(final Attempt attempt) {
        // time() is read as milliseconds since the epoch.
        return timeFormatter.format(Instant.ofEpochMilli(attempt.time())) + " UTC";
    }


    /**
     * The end of a lock, in UTC. The milliseconds are rounded upward to the next whole minute.
     */
    private static String formatLockUntil(final long lockedUntil) {
        // Adding 59999 ms before the formatter drops the seconds rounds the end of the lock up to
        // the next whole minute, so the mail never shows a time before the lock really ends. For
        // example, an end at 10:15:00.001 UTC becomes 10:16:59.000 and reads 10:16, while an end
        // at exactly 10:15:00.000 becomes 10:15:59.999 and still reads 10:15.
        return timeFormatter.format(Instant.ofEpochMilli(lockedUntil + 59999L)) + " UTC";
    }


    /**
     * The client address with its place, if any, or the text of an unknown address, followed by
     * the device name, if any.
     */
    static String describeOrigin(final Attempt attempt, final int locale_index) {
        // A place is shown only together with an address. A place that has no address is dropped.
        String msg = (attempt.address() != null)
                         ? attempt.address()
                           + (attempt.place() != null ? " (" + attempt.place() + ")" : "")
                         : bodyTemplates[locale_index][11];

        // A device name that is blank or only spaces is skipped. Any other device name is trimmed.
        if ((attempt.deviceName() != null) && !attempt.deviceName().isBlank())
            msg += " · " + attempt.deviceName().trim();
        return msg;
    }


    static String describeStep(final Attempt attempt, final int locale_index) {
        // stepNames is indexed by the ordinal of the step, so its rows must follow the declaration
        // order of FailedSignInStep. A constant with no row of its own throws
        // ArrayIndexOutOfBoundsException here.
        return stepNames[attempt.step().ordinal()][locale_index];
    }


    /**
     * The name of a step in the language of the locale.
     * @param wrong not used
     */
    public static String stepText(final FailedSignInStep step,
                                  final boolean          wrong,
                                  final String           locale) {
        // This reads the same table as describeStep, so the same ordinal rule applies.
        return stepNames[step.ordinal()][localeIndex(locale)];
    }
}
