package com.galvedor.server.user;

import com.galvedor.ILog;
import com.galvedor.Loggers;
import com.galvedor.Utilities;
import com.galvedor.push.PushKeyFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.UserPrincipal;
import java.security.SecureRandom;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * The {@value #FILE_NAME} file: the generated initial password of an administrator, written to a file
 * readable by the server's account only and shown once in the output. The file is deleted once the
 * password of its account is changed.
 */
public final class InitialAdminPassword {

    private InitialAdminPassword() {
    }

    /**
     * Draws LENGTH characters independently and uniformly from a 56-character alphabet: 24 upper
     * case, 24 lower case and 8 digits. With LENGTH 32 that gives 56^32 possibilities, about 186
     * bits.
     */
    static String generatePassword() {
        SecureRandom random = Utilities.getSecureRandom();
        StringBuilder password = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; ++i) {
            // Ambiguous characters (such as 0, O, 1, I and l) are left out
            password.append("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789".charAt(
                    random.nextInt("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789".length())));
        }
        return password.toString();
    }

    /**
     * The password file path, in the working directory.
     *
     * @return the path
     */
    public static Path file() {
        // Resolved anew on each call, so a change of workingDirectory applies to every later
        // write, read and deletion.
        return workingDirectory.resolve(FILE_NAME);
    }

    /**
     * Writes the {@value #FILE_NAME} file with the given password, and shows it in the output (when the
     * file cannot be written, the password goes to the output all the same, and the exception is rethrown).
     *
     * @return the path of the file
     * @throws IOException
     *         when the file cannot be written
     */
    static Path writePasswordFile(String account, String password) throws IOException {
        Path path = file();
        // The failure is held back rather than thrown at once, so that the password is announced
        // before the exception propagates.
        IOException challenge = null;
        try {
            // Delete any existing file first, so that it is created anew with owner-only access.
            Files.deleteIfExists(path);
            createOwnerOnlyFile(path);
            // writeString opens the file just created (create, truncate and write by default), so
            // the owner-only access set at creation stays in place.
            Files.writeString(path, buildFileText(account, password), StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            challenge = e;
        }
        // Announced in every case; the message gives either the path written or the exception.
        announce(account, password, path, challenge);
        if (challenge != null) {
            throw challenge;
        }
        return path;
    }

    /**
     * The "Account:  " (two spaces) and "Password: " prefixes must stay identical to those of
     * readAccount and readPassword, which find the values by them.
     */
    static String buildFileText(String account, String password) {
        String separator = System.lineSeparator();
        return"iiziServer: the initial password of an administrator, generated at a start of the server."
                + separator + "Account:  " + account
                + separator + "Password: " + password
                + separator + "Sign in to ServerAdmin with it: the first sign-in must change it. This file is deleted"
                + " once the password is changed." + separator;
    }

    private static void announce(String account, String password, Path path, IOException challenge) {
        String separator = System.lineSeparator();
        StringBuilder message = new StringBuilder(separator)
                .append("================================================================================")
                .append(separator).append(" iiziServer: the administrator \"").append(account).append("\" has")
                .append(" a generated initial password.").append(separator).append(" It is shown here once")
                .append(challenge == null ? " and written to " + path + ", readable by this account only."
                        : "; the file " + path + " could not be written: " + challenge)
                .append(separator).append(' ').append("Account:  ").append(account)
                .append(separator).append(' ').append("Password: ").append(password)
                .append(separator).append(" Sign in to ServerAdmin with it: the first sign-in must change it.")
                .append(" The file is deleted once the password is changed.").append(separator)
                .append("================================================================================");
        outputSink.accept(message.toString());
    }

    /**
     * Reads the account named in the file.
     *
     * @param path
     *        the path
     * @return the account, or {@code null} when the file is absent, unreadable or names none
     */
    static String readAccount(Path path) {
        return readPrefixedLine(path, "Account:  ");
    }

    /**
     * Reads the password from the file.
     *
     * @param path
     *        the path
     * @return the password, or {@code null} when the file is absent, unreadable or holds none
     */
    static String readPassword(Path path) {
        return readPrefixedLine(path, "Password: ");
    }

    /**
     * The first line starting with the prefix wins, and its rest is trimmed. An absent or
     * non-regular file gives null without a warning; only a read failure is logged.
     */
    private static String readPrefixedLine(Path path, String prefix) {
        try {
            if (!Files.isRegularFile(path)) {
                return null;
            }
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                if (line.startsWith(prefix)) {
                    return line.substring(prefix.length()).trim();
                }
            }
        }
        catch (IOException e) {
            ILog.WARNING(InitialAdminPassword.class,
                    "The initial administrator password file " + path + " cannot be read",
                    ILog.developmentStack(e));
        }
        return null;
    }

    /**
     * Deletes the password file when the account it names has changed its password. The change of any
     * other account leaves it standing.
     *
     * @param account
     *        the name of the account whose password was changed
     */
    public static void passwordChanged(String account) {
        Path path = file();
        String addressed = readAccount(path);
        // Compared without regard to case, with a fixed locale so that the default locale's casing
        // rules cannot change the match. No file, or no account line, leaves the file standing.
        if (addressed == null || !addressed.toLowerCase(Locale.ENGLISH).equals(account.toLowerCase(Locale.ENGLISH))) {
            return;
        }
        deletePasswordFile(path, "the password of administrator \"" + account + "\" was changed");
    }

    /**
     * Never throws: a failed deletion is only logged, with a request to delete the file by hand. A
     * file that was already gone logs nothing.
     */
    static void deletePasswordFile(Path path, String reason) {
        try {
            if (Files.deleteIfExists(path)) {
                ILog.INFO(InitialAdminPassword.class,
                        "The initial administrator password file " + path + " was deleted: " + reason);
            }
        }
        catch (IOException e) {
            ILog.WARNING(InitialAdminPassword.class,
                    "The initial administrator password file " + path + " could not be deleted (" + reason
                            + "): delete it",
                    ILog.developmentStack(e));
        }
    }

    /**
     * Creates the password file accessible by its owner only: with POSIX permissions where supported,
     * otherwise with an ACL.
     */
    static Path createOwnerOnlyFile(Path path) throws IOException {
        // POSIX file systems get their owner-only mode from PushKeyFiles; the ACL steps below
        // serve the other file systems.
        if (path.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            return PushKeyFiles.createOwnerOnly(path);
        }
        // When the process's user cannot be looked up, the file is created without an initial ACL
        // and gets one from its owner just below.
        UserPrincipal account = null;
        try {
            account = path.getFileSystem().getUserPrincipalLookupService()
                    .lookupPrincipalByName(System.getProperty("user.name"));
        }
        catch (UnsupportedOperationException | IOException ignored) {
        }
        Path created = account != null
                ? Files.createFile(path, aclAttribute(ownerOnlyAcl(account)))
                : Files.createFile(path);
        // The ACL is then set from the file's actual owner, replacing any entries inherited at
        // creation. Without an ACL view the file is left as created.
        AclFileAttributeView acl = Files.getFileAttributeView(created, AclFileAttributeView.class);
        if (acl != null) {
            acl.setAcl(ownerOnlyAcl(acl.getOwner()));
        }
        return created;
    }

    /** A single allow entry giving the principal all permissions. */
    static List<AclEntry> ownerOnlyAcl(UserPrincipal account) {
        return List.of(AclEntry.newBuilder()
                .setType(AclEntryType.ALLOW)
                .setPrincipal(account)
                .setPermissions(EnumSet.allOf(AclEntryPermission.class))
                .build());
    }

    private static FileAttribute<List<AclEntry>> aclAttribute(final List<AclEntry> acl) {
        return new FileAttribute<>() {
            @Override
            public String name() {
                // The "view:attribute" name that Files.createFile expects, so the ACL applies from
                // creation on.
                return "acl:acl";
            }

            @Override
            public List<AclEntry> value() {
                return acl;
            }
        };
    }

    /**
     * States a permission problem of the password file, or {@code null}. Besides the POSIX check of
     * {@link PushKeyFiles#posixRefusal PushKeyFiles.posixRefusal}, the ACL entries that allow access to a
     * principal other than the owner are reported.
     */
    public static String permissionProblem(Path path) {
        String problem = PushKeyFiles.posixRefusal(path);
        if (problem != null) {
            return problem;
        }
        // Without an ACL view, only the POSIX check counts.
        AclFileAttributeView acl = Files.getFileAttributeView(path, AclFileAttributeView.class);
        if (acl == null) {
            return null;
        }
        try {
            UserPrincipal owner = acl.getOwner();
            StringBuilder overBroad = new StringBuilder();
            for (AclEntry entry : acl.getAcl()) {
                // Only ALLOW entries for principals other than the owner count; DENY entries are
                // ignored. For example, two such entries give "is accessible by A, B".
                if (entry.type() == AclEntryType.ALLOW && !entry.principal().equals(owner)) {
                    overBroad.append(overBroad.length() > 0 ? ", " : "").append(entry.principal().getName());
                }
            }
            return overBroad.length() > 0 ? "is accessible by " + overBroad : null;
        }
        catch (IOException | UnsupportedOperationException ignored) {
            return null;
        }
    }

    public static final String FILE_NAME = "initial-admin-password.txt";

    /** The directory of the file: the working directory of the process. */
    static volatile Path workingDirectory = Path.of(System.getProperty("user.dir")).toAbsolutePath().normalize();

    /** Where the password is shown: the standard output. */
    static volatile Consumer<String> outputSink = Loggers::stdout_println;

    public static final int LENGTH = 32;

    /** The name of the system property for the administrator password reset. */
    public static final String RESET_PROPERTY = "iizi.admin.reset";

}
