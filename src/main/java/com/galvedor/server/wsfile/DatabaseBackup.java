package com.galvedor.server.wsfile;

import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.urn.URNResourceType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * The database copy of the files of a file provider whose resource type is kept in the database
 * ({@link com.galvedor.urn.URNLocation#DATABASE}): the table IZS.EXT_FILES holds a row per file,
 * keyed by the resource type, the ID of the file and its name. The root directory of the provider
 * holds the local copies, which {@link #createFile} reads back from the database.
 */
public final class DatabaseBackup {

	private final URNResourceType type;

	private final File root;

	/** The names of the local copies stored or read back by this backup. */
	private final Set<String> localCopies = new HashSet<>();

	/**
	 * @param pType The resource type of the files.
	 * @param pRoot The root directory of the file provider.
	 * @param pSettings The server settings; the files go to the server's database.
	 */
	DatabaseBackup(URNResourceType pType, File pRoot, ServerSettings pSettings) {
		type = pType;
		root = pRoot;
	}

	/**
	 * Stores a copy of the file in the database.
	 *
	 * @param pId The ID of the file.
	 * @param pFile The file.
	 * @param pDescription The description of the file.
	 * @param pReplace Whether a copy already stored under the same ID and name is replaced.
	 */
	void storeFile(Object pId, File pFile, String pDescription, boolean pReplace) throws SQLException {
		try (Connection con = DBUtilities.getPooledConnection()) {
			if (pReplace) {
				delete(con, pId, pFile.getName());
			}
			try (PreparedStatement ps = con.prepareStatement(
					"INSERT INTO IZS.EXT_FILES (res_type, client_id, file_name, descr, created, data) VALUES (?, ?, ?, ?, ?, ?)");
					InputStream in = Files.newInputStream(pFile.toPath())) {
				ps.setString(1, type.name());
				ps.setString(2, String.valueOf(pId));
				ps.setString(3, pFile.getName());
				ps.setString(4, pDescription);
				ps.setLong(5, System.currentTimeMillis());
				ps.setBinaryStream(6, in, pFile.length());
				ps.executeUpdate();
			}
			catch (IOException ex) {
				throw new SQLException("Failed reading file " + pFile, ex);
			}
			con.commit();
		}
		synchronized (localCopies) {
			localCopies.add(pFile.getName());
		}
	}

	/**
	 * Deletes the database copy of a file.
	 *
	 * @return {@code true} if a copy was deleted.
	 */
	boolean deleteFile(Object pId, String pFileName) throws SQLException {
		try (Connection con = DBUtilities.getPooledConnection()) {
			boolean deleted = delete(con, pId, pFileName) > 0;
			con.commit();
			return deleted;
		}
	}

	private int delete(Connection pCon, Object pId, String pFileName) throws SQLException {
		try (PreparedStatement ps = pCon.prepareStatement(
				"DELETE FROM IZS.EXT_FILES WHERE res_type = ? AND client_id = ? AND file_name = ?")) {
			ps.setString(1, type.name());
			ps.setString(2, String.valueOf(pId));
			ps.setString(3, pFileName);
			return ps.executeUpdate();
		}
	}

	/**
	 * Gets the local copy of a file in the root directory: its content is read back from the
	 * database when a copy is stored there, else the file is created empty.
	 *
	 * @param pId The ID of the file.
	 * @param pFileName The name of the file.
	 * @return The file.
	 */
	File createFile(Object pId, String pFileName) throws SQLException, IOException {
		File file = new File(root, pFileName);
		Files.createDirectories(root.toPath());
		try (Connection con = DBUtilities.getPooledConnection()) {
			try (PreparedStatement ps = con.prepareStatement(
					"SELECT data FROM IZS.EXT_FILES WHERE res_type = ? AND client_id = ? AND file_name = ?")) {
				ps.setString(1, type.name());
				ps.setString(2, String.valueOf(pId));
				ps.setString(3, pFileName);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						try (InputStream in = rs.getBinaryStream(1)) {
							Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
						}
					}
					else {
						Files.write(file.toPath(), new byte[0]);
					}
				}
			}
			con.commit();
		}
		synchronized (localCopies) {
			localCopies.add(pFileName);
		}
		return file;
	}

	/**
	 * Disposes of the backup. The database copies stay.
	 *
	 * @param pDeleteLocalCopies Whether the local copies stored or read back by this backup are deleted.
	 */
	void dispose(boolean pDeleteLocalCopies) throws SQLException {
		if (pDeleteLocalCopies) {
			synchronized (localCopies) {
				for (String name : localCopies) {
					new File(root, name).delete();
				}
				localCopies.clear();
			}
		}
	}
}
