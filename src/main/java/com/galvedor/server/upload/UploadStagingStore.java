package com.galvedor.server.upload;

import com.galvedor.ILog;
import com.galvedor.gyro.UploadState;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store of the upload staging area.
 *
 * <p>{@link #writeJsonAtomically} writes metadata to a temporary file in the same location and
 * moves it over the destination, atomically where the file system supports it.</p>
 */
public final class UploadStagingStore {

    /** Subfolder of the upload staging area. */
    public static final String XFER = "xfer";

    public static final String RESERVATION_JSON = "reservation.json";

    /** Buffer size (64 KiB). */
    public static final int BUFFER_SIZE = 0x10000;

    private final Path root;
    private final long serverBoot;

    /**
     * Initialises the store and creates the <code>xfer</code> subfolder when missing.
     * @param uploadDirectory The upload directory.
     * @param serverBoot ID of the current server instance.
     * @throws IOException An I/O error occurred.
     */
    public UploadStagingStore(File uploadDirectory, long serverBoot) throws IOException {
        final Path xfer = uploadDirectory.toPath().resolve(XFER);
        Files.createDirectories(xfer);
        // The folder is created first because toRealPath requires an existing path; the resolved
        // real path becomes the root every other path is built on.
        this.root = xfer.toRealPath();
        this.serverBoot = serverBoot;
    }

    /**
     * @return Real path of the <code>xfer</code> subfolder.
     */
    public Path getRoot() {
        return root;
    }

    /**
     * @return ID of the current server instance.
     */
    public long getServerBoot() {
        return serverBoot;
    }

    /**
     * Validates a reservation id: 32 lower-case hex characters.
     * @param rid Reservation id.
     */
    public static void checkReservationID(String rid) {
        // Only exactly 32 characters from 0-9 and a-f pass, so an id can hold no separator or dot
        // and resolves to a direct child of root.
        if (rid == null || rid.length() != 32) {
            throw new IllegalArgumentException("Invalid reservation ID");
        }
        for (int i = 0; i < 32; i++) {
            final char c = rid.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
                throw new IllegalArgumentException("Invalid reservation ID");
            }
        }
    }

    /**
     * Creates the folder path of the reservation, with no filesystem access.
     * @param rid Reservation id.
     * @return The folder path.
     */
    public Path reservationDirectory(String rid) {
        checkReservationID(rid);
        return root.resolve(rid);
    }

    /**
     * Computes the data file path.
     * @param rid Reservation id.
     * @param fid File index.
     * @return The data file path.
     */
    public Path partFile(String rid, int fid) {
        // A negative index is rejected before any path is built.
        if (fid < 0) {
            throw new IllegalArgumentException("Negative file index");
        }
        return reservationDirectory(rid).resolve(fid + ".part");
    }

    /**
     * Computes the sidecar file path.
     * @param rid Reservation id.
     * @param fid File index.
     * @return The sidecar file path.
     */
    public Path sidecarFile(String rid, int fid) {
        if (fid < 0) {
            throw new IllegalArgumentException("Negative file index");
        }
        return reservationDirectory(rid).resolve(fid + ".json");
    }

    private static void writeJsonAtomically(Path destination, JSONObject json) throws IOException {
        // The temporary file sits in the same folder, so the move is a rename there. Example:
        // 3.json is written via 3.json.tmp.
        final Path temporary = destination.resolveSibling(destination.getFileName() + ".tmp");
        Files.writeString(temporary, json.toString(), StandardCharsets.UTF_8);
        try {
            Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // Without atomic move support this falls back to a plain replace, which is not
            // guaranteed to be atomic.
            Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static JSONObject readJson(Path file) throws IOException {
        final String text;
        try {
            text = Files.readString(file, StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            // Unparsable content is treated as missing.
            return null;
        }
    }

    /**
     * Creates the folder of a new reservation and writes its metadata and every slot sidecar.
     * @param reservation Reservation.
     * @param slots All slot files of the reservation.
     * @throws IOException An I/O error occurred.
     */
    public void createReservation(ReservationRecord reservation, List<FileRecord> slots) throws IOException {
        final Path directory = reservationDirectory(reservation.rid);
        // createDirectory fails when the folder already exists, so an existing reservation folder
        // is never reused; reservation.json is written before the sidecars.
        Files.createDirectory(directory);
        writeJsonAtomically(directory.resolve(RESERVATION_JSON), reservation.toJSON());
        for (FileRecord slot : slots) {
            writeJsonAtomically(sidecarFile(slot.rid, slot.fid), slot.toJSON());
        }
    }

    /**
     * Writes the reservation metadata.
     * @param reservation Reservation.
     * @throws IOException An I/O error occurred.
     */
    public void writeReservation(ReservationRecord reservation) throws IOException {
        writeJsonAtomically(reservationDirectory(reservation.rid).resolve(RESERVATION_JSON), reservation.toJSON());
    }

    /**
     * Writes the file metadata.
     * @param file File.
     * @throws IOException An I/O error occurred.
     */
    public void writeFile(FileRecord file) throws IOException {
        writeJsonAtomically(sidecarFile(file.rid, file.fid), file.toJSON());
    }

    /**
     * Reads the reservation metadata.
     * @param rid Reservation id.
     * @return Reservation or {@code null} when the metadata do not exist or cannot be parsed.
     * @throws IOException An I/O error occurred.
     */
    public ReservationRecord readReservation(String rid) throws IOException {
        final JSONObject json = readJson(reservationDirectory(rid).resolve(RESERVATION_JSON));
        if (json == null) {
            return null;
        }
        try {
            return ReservationRecord.fromJSON(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Reads metadata of a single file.
     * @param rid Reservation id.
     * @param fid File index.
     * @return File or {@code null} when the metadata of the slot do not exist or cannot be parsed.
     * @throws IOException An I/O error occurred.
     */
    public FileRecord readFile(String rid, int fid) throws IOException {
        final JSONObject json = readJson(sidecarFile(rid, fid));
        if (json == null) {
            return null;
        }
        try {
            return FileRecord.fromJSON(json);
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * @param rid Reservation id.
     * @param fid File index.
     * @return Current length of the data file or zero when it does not exist.
     * @throws IOException An I/O error occurred.
     */
    public long partLength(String rid, int fid) throws IOException {
        final Path part = partFile(rid, fid);
        return Files.exists(part) ? Files.size(part) : 0L;
    }

    /**
     * Opens the data file for appending and verifies that it holds at least the acknowledged bytes.
     * @param rid Reservation id.
     * @param fid File index.
     * @param hwm Acknowledged byte count.
     * @return The data file channel positioned at the end of the acknowledged part.
     * @throws IOException An I/O error occurred.
     */
    public FileChannel openForAppend(String rid, int fid, long hwm) throws IOException {
        final Path part = partFile(rid, fid);
        final FileChannel channel = FileChannel.open(part, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            final long length = channel.size();
            // A data file shorter than the acknowledged count is an error. Bytes past it were
            // never acknowledged and are cut off. Example: hwm 4096 with a 5000-byte file
            // truncates to 4096 and writes resume at 4096.
            if (length < hwm) {
                throw new IllegalStateException("Part " + rid + "/" + fid + " is " + length + " bytes but " + hwm + " are acknowledged");
            } else if (length > hwm) {
                channel.truncate(hwm);
            }
            channel.position(hwm);
            return channel;
        } catch (IOException | RuntimeException e) {
            channel.close();
            throw e;
        }
    }

    /**
     * Deletes data file and sidecar of a slot.
     * @param rid Reservation id.
     * @param fid File index.
     * @throws IOException An I/O error occurred.
     */
    public void deleteFile(String rid, int fid) throws IOException {
        // Both deletions tolerate a file that is already gone.
        Files.deleteIfExists(partFile(rid, fid));
        Files.deleteIfExists(sidecarFile(rid, fid));
    }

    /**
     * Deletes a reservation folder. A slot in {@link UploadState#CONSUMED} state whose data file
     * still exists is kept, and the folder is then kept as well.
     * @param rid Reservation id.
     * @return A value indicating whether the whole folder has been deleted. {@code true} when it did not exist.
     * @throws IOException An I/O error occurred.
     */
    public boolean deleteReservation(String rid) throws IOException {
        final Path directory = reservationDirectory(rid);
        if (!Files.isDirectory(directory)) {
            return true;
        }
        boolean orphanedData = false;
        for (FileRecord slot : readFiles(rid)) {
            // A CONSUMED slot whose data still exists is kept while the other slots are still
            // deleted; the folder then stays and the method returns false.
            if (slot.state == UploadState.CONSUMED && Files.exists(partFile(rid, slot.fid))) {
                orphanedData = true;
                continue;
            }
            deleteFile(rid, slot.fid);
        }
        if (orphanedData) {
            return false;
        }
        // Remove whatever remains, such as the reservation metadata and temporary files.
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory)) {
            for (Path entry : entries) {
                Files.deleteIfExists(entry);
            }
        }
        Files.deleteIfExists(directory);
        return true;
    }

    /**
     * Reads the sidecars of all file slots of a reservation in slot order.
     * @param rid Reservation id.
     * @return The sidecars.
     * @throws IOException An I/O error occurred.
     */
    public List<FileRecord> readFiles(String rid) throws IOException {
        final List<FileRecord> files = new ArrayList<>();
        final Path directory = reservationDirectory(rid);
        if (!Files.isDirectory(directory)) {
            return files;
        }
        // The glob also matches reservation.json, which is skipped below; .tmp files do not match.
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory, "*.json")) {
            for (Path entry : entries) {
                final String name = entry.getFileName().toString();
                if (name.equals(RESERVATION_JSON)) {
                    continue;
                }
                final int fid;
                try {
                    // Strips the 5-character ".json" suffix, e.g. "12.json" gives 12; names that
                    // are not numbers are ignored.
                    fid = Integer.parseInt(name.substring(0, name.length() - 5));
                } catch (NumberFormatException e) {
                    continue;
                }
                // Unreadable sidecars are left out of the result silently.
                final FileRecord file = readFile(rid, fid);
                if (file != null) {
                    files.add(file);
                }
            }
        }
        // Directory stream order is unspecified, hence the sort by file index.
        files.sort((a, b) -> Integer.compare(a.fid, b.fid));
        return files;
    }

    /**
     * Lists every reservation folder under the <code>xfer</code> subfolder.
     * @return The reservation ids, sorted.
     * @throws IOException An I/O error occurred.
     */
    public List<String> listReservations() throws IOException {
        final List<String> rids = new ArrayList<>();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(root)) {
            for (Path entry : entries) {
                final String name = entry.getFileName().toString();
                try {
                    checkReservationID(name);
                    if (Files.isDirectory(entry)) {
                        rids.add(name);
                    }
                } catch (IllegalArgumentException ignored) {
                    // Entries that are not reservations are skipped.
                }
            }
        }
        // Ids are sorted in natural string order.
        rids.sort(null);
        return rids;
    }

    /**
     * Deletes every entry under the <code>xfer</code> subfolder except reservations of the current
     * server instance that are in flight or closed (their verified files await the application),
     * and whose session UUID the predicate accepts.
     * @param inFlight Predicate receiving the application-defined session UUID of a reservation.
     * @param now Current time in epoch milliseconds.
     * @return Names of the deleted folders.
     * @throws IOException An I/O error occurred.
     */
    public List<String> sweep(Predicate<String> inFlight, long now) throws IOException {
        final List<String> deleted = new ArrayList<>();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(root)) {
            for (Path entry : entries) {
                final String name = entry.getFileName().toString();
                try {
                    // Any plain file directly under root is deleted, whatever its name.
                    if (!Files.isDirectory(entry)) {
                        Files.deleteIfExists(entry);
                    } else {
                        boolean validRid = true;
                        try {
                            checkReservationID(name);
                        } catch (IllegalArgumentException ignored) {
                            validRid = false;
                        }
                        if (!validRid) {
                            // Not a reservation folder.
                            deleteTree(entry);
                            deleted.add(name);
                        } else {
                            final ReservationRecord reservation = readReservation(name);
                            // Missing or unreadable metadata means the folder is not kept; so does
                            // a record from another server instance, which is never in flight.
                            final boolean keep = reservation != null && (reservation.isInFlight(serverBoot, now)
                                    || ReservationRecord.STATE_CLOSED.equals(reservation.state) && reservation.serverBoot == serverBoot)
                                    && inFlight.test(reservation.appSession);
                            // A folder kept back for consumed data is not reported as deleted.
                            if (!keep && deleteReservation(name)) {
                                deleted.add(name);
                            }
                        }
                    }
                } catch (IOException e) {
                    // One damaged entry must not keep the others from being processed.
                    ILog.WARNING(this.getClass(), "Upload staging sweep failed for " + entry, ILog.developmentStack(e));
                }
            }
        }
        return deleted;
    }

    /**
     * Deletes depth-first, so every folder is empty by the time it is removed.
     */
    private static void deleteTree(Path root) throws IOException {
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(root)) {
            for (Path entry : entries) {
                if (Files.isDirectory(entry)) {
                    deleteTree(entry);
                } else {
                    Files.deleteIfExists(entry);
                }
            }
        }
        Files.deleteIfExists(root);
    }

}
