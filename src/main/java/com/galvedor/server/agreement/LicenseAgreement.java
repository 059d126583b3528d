package com.galvedor.server.agreement;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Utilities;
import com.galvedor.server.db.DBFunctions;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

/**
 * A license agreement with its name, language code, description and text,
 * stored in the IZS.AGREEMENTS table.
 */
public class LicenseAgreement {

	/**
	 * << LicenseAgreement
	 * 
	 * @param agreementID
	 * @param agreementName
	 * @param languageCode
	 * @param created
	 * @param descr
	 * @param updatedByID
	 * @param agreementText
	 */
	LicenseAgreement(long agreementID, String agreementName, String languageCode, long created, String descr, long updatedByID, String agreementText) {
		// agreementText may be null, meaning getAgreementText reads it from the database on first
		// use; createLicenseAgreement passes the text it has just stored, so no read is needed.
		this.agreementId = agreementID;
		this.agreementName = agreementName;
		this.languageCode = languageCode;
		this.created = created;
		this.description = descr;
		this.updatedById = updatedByID;
		this.agreementText = agreementText;
	}

	/**
	 * The ID of the agreement.
	 */
	final long agreementId;
	
	/**
	 * The name of the agreement.
	 */
	final String agreementName;
	
	/**
	 * The language code in lower case.
	 */
	final String languageCode;
	
	/**
	 * The original user description of the agreement.
	 */
	final String description;
	
	/**
	 * When the agreement was created, 0 if not tracked.
	 */
	final long created;
	
	/**
	 * The ID of the agreement that made this agreement obsolete.
	 * (Obsolete agreements stay in the database.)
	 * 0 if not assigned.
	 */
	final long updatedById;

	/**
	 * The agreement, which may be of great size, so is read only on demand.
	 * Lock this object and confirm the value is not null before loading the
	 * agreement text! If loading fails, this is set to an error message, just
	 * to stop further attempts.
	 */
	private String agreementText;
	
	/**
	 * Returns whether this is the sentinel unique value, meaning no agreeement is required.
	 */
	public boolean isNotApplicable() {
		// Exact, case-sensitive match on the name "n/a" marks the sentinel agreement.
		return this.agreementName.equals("n/a");
	}

	/**
	 * Reads the agreement text from the database, on demand only, or uses
	 * the freshly prepared text when this agreement has just been set up.
	 * The returned string is cached in memory.
	 * 
	 * @return	Agreement text, possibly error if loading fails.
	 */
	public synchronized String getAgreementText() {
		// The method is synchronized and any non-null value is returned as is, so the database is
		// queried at most once per object, even when that query fails.
		if (this.agreementText==null) {
			// Mark upfront, so that a failed load is not attempted again.
			this.agreementText = "Failed loading agreement";
			try {
				// A failed query or a missing row leaves the error text in place. The exception is
				// logged and not rethrown, so callers always get a string back.
				DBFunctions.execute((conn) -> {
					try (PreparedStatement pst = conn.prepareStatement(
							"SELECT text FROM IZS.AGREEMENTS WHERE id="+this.agreementId+" AND name=? AND lang_code=?")) {
						pst.setString(1, agreementName);
						pst.setString(2, languageCode);
						try (ResultSet rs = pst.executeQuery()) {
							if (rs.next()) {
								this.agreementText = rs.getString(1);
							} else {
								throw new SQLException("Failed locating agreement in database, deleted?");
							}
						}
					}
					conn.commit();
					return null;
				});
			} catch (Throwable e) {
				ILog.SEVERE(getClass(), "Failed loading license agreement ID "+this.agreementId+" named "+this.agreementName+" in language code "+this.languageCode, e);
			}
		}
		return this.agreementText;
	}
	
	/**
	 * Returns a description of this agreement, including its text.
	 */
	@Override
	public String toString() {
		String result = getClass().getName()+
				"[id="+agreementId+
				",name=+"+agreementName+
				",languageCode=+"+languageCode+
				",description=+"+description+
				",created=+"+((created>0) ? Utilities.formatDate(created) : "n/a");
		if (updatedById>0) {
			result += ",updatedBy="+updatedById;
		}
		result += ",text=["+agreementText+"]]";
		return result;
	}
	
	/**
	 * Creates a new agreement.
	 * 
	 * @param agreementName
	 * @param languageCode
	 * @param descr
	 * @param agreementText
	 * @return A {@link LicenseAgreement} object
	 * @throws SQLException
	 * @throws NotFoundException 
	 */
	public static LicenseAgreement createLicenseAgreement(String agreementName, String  languageCode, String descr, final String agreementText) throws SQLException, NotFoundException {
		// Normalizes the code so that " en_US " becomes "en-us"; the code is stored and searched
		// in lower case with hyphens only.
		languageCode = languageCode.replace('_', '-').toLowerCase().trim();
		// Effectively final copy of the code, for use inside the lambda.
		final String fLanguageCode = languageCode;

		return DBFunctions.execute((conn) -> {
			/*
			 * Find next ID
			 */
			long agreementId = 1;
			String sql = "SELECT MAX(id) FROM IZS.AGREEMENTS WHERE lang_code=?";
			try (PreparedStatement pst = conn.prepareStatement(sql)) {
				pst.setString(1, fLanguageCode);
				try (ResultSet rs = pst.executeQuery()) {
					if (rs.next()) {
						agreementId = rs.getLong(1);
						agreementId++;
					}
				}
			}
			System.out.println("Found next ID = "+ agreementId+" for language code = '"+fLanguageCode+"'");
			
			long now = System.currentTimeMillis();

			try (PreparedStatement pst = conn.prepareStatement(
					"INSERT INTO IZS.AGREEMENTS (id,name,lang_code,created,descr,text) VALUES ("+agreementId+",?,?,"+now+",?,?)")) {
				pst.setString(1, agreementName);
				pst.setString(2, fLanguageCode);
				pst.setString(3, descr);
				// Replace CR LF and single CRs with LF.
				pst.setString(4, agreementText.replace("\r\n", "\n").replace('\r', '\n'));
				pst.executeUpdate();
			}

			// Number of earlier rows marked as replaced by the new ID; it is only used for the log
			// message.
			int updated = 0;
			// Must not overwrite updated_by_id=0 entries.
			try (PreparedStatement pst = conn.prepareStatement(
					"UPDATE IZS.AGREEMENTS SET updated_by_id="+agreementId+" WHERE updated_by_id!=0 AND name=? AND lang_code=?")) {
				pst.setString(1, agreementName);
				pst.setString(2, fLanguageCode);
				updated = pst.executeUpdate();
			}

			// Commits the insert and the update together, before the log entry and the returned
			// object are produced.
			conn.commit();
			String replacedDesc = 
					updated==0 ? "" :
						updated==1 ? ", replacing "+updated+" agreeement: " :
							", replacing "+updated+" agreeements";
			ILog.INFO(LicenseAgreement.class, "Added license agreement ID "+agreementId+" named "+agreementName+" in language code "+fLanguageCode+replacedDesc+":\n    "+agreementText.replace("\n","\n    "));
			return new LicenseAgreement(agreementId, agreementName, fLanguageCode, now, descr, 0, agreementText);
			});
	}
	
	/**
	 * << main
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Needs the name, the description and at least one pair of language code and file name, so
		// the count is even and at least 4. For example, 6 arguments give two languages.
		if ((args.length>=4) && (args.length % 2 <= 0)) {
			// Even number of parameters: name, description and pairs of language code and file name.
			String agreementName = args[0];
			String description = args[1];
			for (int i=2; i<args.length; ) {
				String languageCode = args[i++].toLowerCase().replace('_', '-');
				String agreementFileName = args[i++];
				// A code is accepted only if the Locale's tag, with '_' turned into '-', matches
				// it ignoring case. Otherwise the program exits with status 1, and pairs already
				// added stay in the database.
				Locale locale = Locale.forLanguageTag(languageCode);
				if (!locale.toLanguageTag().replace('_', '-').equalsIgnoreCase(languageCode)) {
					System.err.println("Language code '"+languageCode+"' is not found, but "+locale.toLanguageTag()+" was found instead");
					System.exit(1);
				}
				System.out.println("LicenseAgreement creation:");
				File file = Utilities.getCanonicalFile(new File(agreementFileName));
				// A failure for one pair is reported and the loop goes on with the next pair.
				try {
					LicenseAgreement agreement = createLicenseAgreement(
							agreementName, languageCode, description, Files.readString(file.toPath(), Utilities.UTF8));
					System.out.println("\nAdded license agreement:\n"+agreement);
				} catch (Throwable e) {
					System.err.println("Failure to add agreement '"+agreementName+"', language code '"+languageCode+"', descr='"+description+"' to file "+file.getPath());
					e.printStackTrace(System.err);
				}
			}
		} else {
			System.out.println("LicenseAgreement: syntax: LicenseAgreement 'name' 'descr' 'languageCode' 'fileName' ['languageCode' 'fileName'] ...");
			// Exit status 9 means a wrong argument count.
			System.exit(9);
		}
	}
}
