package com.galvedor.server.user;

import com.galvedor.server.push.engine.store.ConnectionSource;
import com.galvedor.user.SignInRecordInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The successful sign-ins in the table IZS.SIGNIN_RECORDS.
 */
public final class SignInRecordStore {

	/**
	 * A sign-in.
	 *
	 * @param id the record ID, 0 before it is written
	 * @param uid the user
	 * @param appID the application
	 * @param deviceID the device
	 * @param deviceName the name of the device, may be null
	 * @param time the time of the sign-in in milliseconds since the epoch
	 * @param zoneID the time zone of the client, may be null
	 * @param zoneOffsetSeconds the offset of the client's time zone, may be null
	 * @param address the client address, may be null
	 * @param country the country of the address, may be null
	 * @param countryISO the ISO code of the country, may be null
	 * @param region the region of the address, may be null
	 * @param city the city of the address, may be null
	 * @param latitude the latitude of the device, NaN for none
	 * @param longitude the longitude of the device, NaN for none
	 * @param accuracy the accuracy of the device location in meters, NaN for none
	 * @param locationSource where the location was had from ("BROWSER", "CORDOVA", "IP" or "NONE")
	 * @param signAgain whether the user signed in again
	 * @param details the server's side of the sign-in
	 */
	public record Record(long id, long uid, String appID, String deviceID, String deviceName, long time,
			String zoneID, Integer zoneOffsetSeconds, String address, String country, String countryISO,
			String region, String city, double latitude, double longitude, double accuracy,
			String locationSource, boolean signAgain, AttemptDetails details) {

		/**
		 * @return the place of the address, null if unknown
		 */
		public String place() {
			return placeOf(city, region, country);
		}
	}

	private final ConnectionSource connections;

	/**
	 * @param connections the connections of the server database
	 */
	public SignInRecordStore(ConnectionSource connections) {
		this.connections = Objects.requireNonNull(connections, "connections");
	}

	/**
	 * @return the place made of the parts that are known, e.g. "Lyon, Auvergne-Rhône-Alpes, France";
	 *         null if none is
	 */
	public static String placeOf(String city, String region, String country) {
		StringBuilder sb = new StringBuilder();
		for (String part : new String[] { city, region, country }) {
			if (part == null || part.isBlank() || part.trim().equals("-"))
				continue;
			if (!sb.isEmpty())
				sb.append(", ");
			sb.append(part.trim());
		}
		return sb.isEmpty() ? null : sb.toString();
	}

	/**
	 * Writes a new record.
	 *
	 * @param rec the record, its ID is ignored
	 * @return the record with its ID, null if it was not kept
	 * @throws SQLException on a database failure
	 */
	public Record write(Record rec) throws SQLException {
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO IZS.SIGNIN_RECORDS (uid,app_id,device_id,device_name,signed_in,"
					+ "zone_id,zone_offset,address,country,country_iso,region,city,latitude,longitude,accuracy,location_source,"
					+ "sign_again,server,build) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
				ps.setLong(1, rec.uid());
				ps.setString(2, rec.appID());
				ps.setString(3, rec.deviceID());
				ps.setString(4, rec.deviceName());
				ps.setLong(5, rec.time());
				ps.setString(6, rec.zoneID());
				if (rec.zoneOffsetSeconds() != null)
					ps.setInt(7, rec.zoneOffsetSeconds());
				else
					ps.setNull(7, Types.INTEGER);
				ps.setString(8, rec.address());
				ps.setString(9, rec.country());
				ps.setString(10, rec.countryISO());
				ps.setString(11, rec.region());
				ps.setString(12, rec.city());
				setDouble(ps, 13, rec.latitude());
				setDouble(ps, 14, rec.longitude());
				setDouble(ps, 15, rec.accuracy());
				ps.setString(16, rec.locationSource());
				ps.setBoolean(17, rec.signAgain());
				ps.setString(18, rec.details() != null ? rec.details().server() : null);
				ps.setString(19, rec.details() != null ? rec.details().build() : null);
				long id = 0;
				if (ps.executeUpdate() == 1) {
					try (ResultSet rs = ps.getGeneratedKeys()) {
						if (rs.next())
							id = rs.getLong(1);
					}
				}
				con.commit();
				return id != 0 ? new Record(id, rec.uid(), rec.appID(), rec.deviceID(), rec.deviceName(), rec.time(),
						rec.zoneID(), rec.zoneOffsetSeconds(), rec.address(), rec.country(), rec.countryISO(), rec.region(),
						rec.city(), rec.latitude(), rec.longitude(), rec.accuracy(), rec.locationSource(), rec.signAgain(),
						rec.details()) : null;
			}
		}
	}

	private static void setDouble(PreparedStatement ps, int index, double value) throws SQLException {
		if (Double.isNaN(value))
			ps.setNull(index, Types.DOUBLE);
		else
			ps.setDouble(index, value);
	}

	/**
	 * Sets the device of a record.
	 *
	 * @param recordId the record
	 * @param deviceId the device
	 * @throws SQLException on a database failure
	 */
	public void assignDevice(long recordId, String deviceId) throws SQLException {
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			try (PreparedStatement ps = con.prepareStatement("UPDATE IZS.SIGNIN_RECORDS SET device_id=? WHERE id=?")) {
				ps.setString(1, deviceId);
				ps.setLong(2, recordId);
				ps.executeUpdate();
			}
			con.commit();
		}
	}

	/**
	 * The first and the last sign-in of the user on each device and application, the device last
	 * signed in on first.
	 *
	 * @param uid the user
	 * @return the sign-ins
	 * @throws SQLException on a database failure
	 */
	public List<SignInRecordInfo> firstAndLastPerDevice(long uid) throws SQLException {
		Map<String, SignInRecordInfo> byDevice = new LinkedHashMap<>();
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			try (PreparedStatement ps = con.prepareStatement("SELECT app_id,device_id,device_name,signed_in,address,city,region,country,"
					+ "location_source FROM IZS.SIGNIN_RECORDS WHERE uid=? ORDER BY signed_in,id")) {
				ps.setLong(1, uid);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						String appID = rs.getString(1), deviceID = rs.getString(2);
						long time = rs.getLong(4);
						String place = placeOf(rs.getString(6), rs.getString(7), rs.getString(8));
						SignInRecordInfo first = byDevice.remove(appID + '\t' + deviceID);
						byDevice.put(appID + '\t' + deviceID, new SignInRecordInfo(appID, deviceID, rs.getString(3),
								first != null ? first.firstTime() : time, first != null ? first.firstPlace() : place,
								time, place, rs.getString(5), rs.getString(9)));
					}
				}
			}
			con.commit();
		}
		List<SignInRecordInfo> list = new ArrayList<>(byDevice.values());
		return list.reversed();
	}

	/**
	 * Deletes the records older than the retention.
	 *
	 * @param retainDays the days kept
	 * @return the records deleted
	 * @throws SQLException on a database failure
	 */
	public int purge(int retainDays) throws SQLException {
		try (Connection con = connections.open()) {
			UserTables.ensure(con);
			try (PreparedStatement ps = con.prepareStatement("DELETE FROM IZS.SIGNIN_RECORDS WHERE signed_in<?")) {
				ps.setLong(1, System.currentTimeMillis() - retainDays * 86_400_000L);
				int n = ps.executeUpdate();
				con.commit();
				return n;
			}
		}
	}
}
