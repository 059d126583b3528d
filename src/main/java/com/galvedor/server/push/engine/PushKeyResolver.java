package com.galvedor.server.push.engine;

import com.galvedor.ILog;
import com.galvedor.prop.PushProps;
import com.galvedor.push.PushKeyFiles;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves the Push Notification key file properties of an application to the
 * <em>content</em> of the files — the VAPID private key and the Firebase service account
 * JSON — set on a copy of the settings.
 * <p>
 * Any reference that cannot be resolved (invalid path, refused file, content not matching
 * public key or project) resolves to an empty value: the push channel is off for the
 * application until the file issue is corrected. Errors are logged with SEVERE and
 * de-duplicated (one log line per distinct error message).
 */
public final class PushKeyResolver {
    private final PushKeyFiles keyFiles;
    private final PushKeyFiles.VapidStorage vapidStorage;
    /** "application key/property" -> message of the last reported error. */
    private final Map<String, String> errors = new ConcurrentHashMap<>();

    public PushKeyResolver(PushKeyFiles keyFiles, PushKeyFiles.VapidStorage vapidStorage) {
        this.keyFiles = Objects.requireNonNull(keyFiles, "keyFiles");
        this.vapidStorage = Objects.requireNonNull(vapidStorage, "storage");
    }

    public PushKeyFiles getKeyFiles() {
        return keyFiles;
    }

    /**
     * Resolves all key file properties of the given effective settings into a copy that
     * carries their resolved content. Returns null for null settings, and the settings
     * itself if neither of the two key file properties is set.
     */
    public PushProps resolve(String applicationKey, PushProps effective) {
        if (effective == null)
            return null;
        String vapidFile = effective.getPrivateVAPIDKeyFile();
        String fcmFile = effective.getFCMServiceAccountFile();
        // A blank reference counts as not set.
        boolean vapid = !isMissing(vapidFile);
        boolean fcm = !isMissing(fcmFile);
        // Nothing to resolve: the same instance is returned, not a copy.
        if (!vapid && !fcm)
            return effective;
        // Resolved content goes on a copy so the effective settings stay unchanged. The copy is
        // made writable for setString.
        PushProps result = effective.clone();
        result.setPropReadOnly(false);
        if (vapid)
            result.setString("VPrivKey", resolveVapidKey(applicationKey, vapidFile.strip(), effective.getPublicVAPIDKey()));
        if (fcm)
            result.setString("fcmServiceAccount", resolveFcmAccount(applicationKey, fcmFile.strip(), effective.getFCMProjectID()));
        return result;
    }

    private String resolveVapidKey(String applicationKey, String reference, String publicKey) {
        String keyName = "VPrivKeyFile";
        Path path = keyFiles.resolve(reference);
        if (path == null)
            return reportError(applicationKey, keyName, reference, null, "is not a valid path", "VAPID");
        // Taken before the load, so the INFO line below is logged only when the file was not yet
        // held.
        boolean initialLook = !keyFiles.isHeld(path);
        try {
            PushKeyFiles.VapidKeyFile keyFile = keyFiles.vapid(path, vapidStorage);
            if (initialLook)
                ILog.INFO(getClass(), "Push Notification key file for application '" + applicationKey + "' (" + keyName + " = " + reference + ", " + path + ") read");
            // Without a public key no match can be checked, so the private key is withheld rather
            // than used unchecked.
            if (isMissing(publicKey))
                return reportError(applicationKey, keyName, reference, path, "cannot be checked: the application's .iiziPush carries no VPubKey", "VAPID");
            if (!keyFile.publicKey().equals(publicKey.strip()))
                return reportError(applicationKey, keyName, reference, path, "does not match the application's public key (VPubKey)", "VAPID");
            clearError(applicationKey, keyName);
            return keyFile.privateKey();
        } catch (PushKeyFiles.Refusal refusal) {
            return reportError(applicationKey, keyName, reference, path, refusal.getMessage(), "VAPID");
        }
    }

    private String resolveFcmAccount(String applicationKey, String reference, String projectID) {
        String keyName = "fcmServiceAccountFile";
        Path path = keyFiles.resolve(reference);
        if (path == null)
            return reportError(applicationKey, keyName, reference, null, "is not a valid path", "FCM");
        boolean initialLook = !keyFiles.isHeld(path);
        try {
            PushKeyFiles.ServiceAccountFile serviceAccount = keyFiles.serviceAccount(path);
            if (initialLook)
                ILog.INFO(getClass(), "Push Notification key file for application '" + applicationKey + "' (" + keyName + " = " + reference + ", " + path + ") read");
            // The project check applies only when both the file and the settings name a project.
            // If either lacks one, the account is accepted.
            if ((serviceAccount.projectId() != null) && !isMissing(projectID) && !serviceAccount.projectId().equals(projectID.strip()))
                return reportError(applicationKey, keyName, reference, path, "belongs to Firebase project '" + serviceAccount.projectId() + "', not to the application's fcmProject '" + projectID.strip() + "'", "FCM");
            clearError(applicationKey, keyName);
            return serviceAccount.json();
        } catch (PushKeyFiles.Refusal refusal) {
            return reportError(applicationKey, keyName, reference, path, refusal.getMessage(), "FCM");
        }
    }

    private String reportError(String applicationKey, String keyName, String reference, Path path, String problem, String notificationType) {
        String message = "Push Notification key file for application '" + applicationKey + "' (" + keyName + " = " + reference + (path != null ? ", " + path : "") + ") " + problem + "; " + notificationType + " for '" + applicationKey + "' is off until it is fixed";
        // put returns the previous message for this application/property, so an unchanged error is
        // logged once. After clearError, a recurrence logs again.
        if (!message.equals(errors.put(applicationKey + '/' + keyName, message)))
            ILog.SEVERE(getClass(), message);
        // The empty value is what turns the channel off for the application.
        return "";
    }

    private void clearError(String applicationKey, String keyName) {
        errors.remove(applicationKey + '/' + keyName);
    }

    private static boolean isMissing(String property) {
        return (property == null) || property.isBlank();
    }
}
