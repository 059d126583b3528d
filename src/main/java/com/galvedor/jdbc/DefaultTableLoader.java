package com.galvedor.jdbc;

import com.galvedor.ILog;
import com.galvedor.Value;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * The default SQL table loader, for populating tables from CSV files, simply imports given CSV file
 * contents into an already existing SQL table.
 * <p>
 * Details:
 * <ul>
 * <li>Tables are optionally cleared first (prior to import).
 * <li>The imported CSV column order must match the specified columns.
 * <li>"NULL": SQL NULL values are specified as "NULL", case insensitive, optionally surrounded by white space.
 * <li>Timestamp format: YYYY-MM-DD HH:MM:SS[.fraction], with '-' or '/' date separators and ':' or '.' time separators.
 * <li>Date format: either YYYY-MM-DD or YYYY/MM/DD
 * <li>Time format: either HH:MM:SS or HH.MM.SS
 * <li>Integer values must include no decimal point.
 * </ul>
 *
 */
public class DefaultTableLoader implements AutoCloseable
{
	/**
	 * Immutable N-U-L-L, either-case, value pattern. Returns <i>group 1</i> on matching e.g. <b>null</b> / <b>NULL</b>
	 * / <b>Null</b> etc.
	 */
	public static final Pattern nullPattern = Pattern.compile("\\s*(null)\\s*", Pattern.CASE_INSENSITIVE);

	/**
	 * Immutable time match pattern in the form <b>"hh:mm:ss"</b> or <b>"hh.mm.ss"</b>.
	 */
	public static final Pattern timePattern = Pattern.compile("([01]?\\d|2[0-3])[:.]([0-5]\\d)[:.]([0-5]\\d)");

	/**
	 * Immutable date match pattern, in either of <b>"yyyy/mm/dd"</b> or <b>"yyyy-mm-dd"</b>,
	 * e.g. limited to 1000..2999-01..12-01..31
	 */
	public static final Pattern datePattern =
			Pattern.compile("[12]\\d{3}[-/](0[1-9]|1[0-2])[-/](0[1-9]|[12]\\d|3[01])");

	/**
	 * Immutable date-time match pattern in the form <b>"yyyy-mm-dd HH:MM:SS[.fraction]"</b>,
	 * e.g. limited to 1000..2999-01..12-01..31 00..23:00..59:00..59 with up to 9 fraction digits
	 */
	public static final Pattern timestampPattern =
			Pattern.compile("[12]\\d{3}[-/](0?[1-9]|1[0-2])[-/](0?[1-9]|[12]\\d|3[01])\\s+"
					+ "([01]?\\d|2[0-3])[:.]([0-5]\\d)[:.]([0-5]\\d)(\\.[0-9]{1,9})?");

	/**
	 * The separators between the fields of date-times.
	 */
	public static final Pattern dateTimeSeparatorPattern = Pattern.compile("[-/:.\\s]+");

	/**
	 * The default number of records before executing SQL insert batch.
	 */
	public static final int DEFAULT_BATCH_COUNT = 1000;

	/**
	 * The CSV parser object for "raw" line parsing, merely produces string values.
	 */
	protected final CSVParser parser;

	/**
	 * The insert statement of all lines read as records from CSV input.
	 */
	protected final PreparedStatement insertStatement;

	/**
	 * The underlying SQL connection used.
	 */
	protected final Connection conn;

	/**
	 * The specified CSV file columns to import, in their SQL table ordering, since no table creation is occurring.
	 */
	protected final String[] columns;

	/**
	 * Internal cache of the SQL column types corresponding to <b>columns</b>,
	 * SQL type being one of <b>java.sql.Types.*</b> constant values.
	 */
	private int[] columnTypes;

	/**
	 * Constructor.
	 * <p>
	 * @param is - the input stream to parse the table CSV records from
	 * @param charset - the charset to use for <b>InputStream</b> parsing
	 * @param conn - the SQL connection to use for table row population
	 * @param tableName - the SQL table name to populate
	 * @param clearTable - were true then the table is fully cleared of any rows
	 * @param columns - the CSV file columns which match same-named SQL table columns, must appear in same order!
	 * @throws SQLException
	 * @throws IOException
	 */
	public DefaultTableLoader(InputStream is, Charset charset, Connection conn, String tableName,
			boolean clearTable, String... columns) throws SQLException, IOException
	{
		// The stream is decoded through this reader and is closed only when the parser is closed
		// in close().
		this(new InputStreamReader(is, charset), conn, tableName, clearTable, columns);
	}

	/**
	 * Constructor.
	 * <p>
	 * @param rdr - the CSV reader for CSV table parsing
	 * @param conn - the SQL connection to use for table row population
	 * @param tableName - the SQL table name to populate
	 * @param clearTable - were true then the table is fully cleared of any rows
	 * @param columns - the CSV file columns which match same-named SQL table columns, must appear in same order!
	 * @throws SQLException
	 * @throws IOException
	 */
	public DefaultTableLoader(Reader rdr, Connection conn, String tableName, boolean clearTable, String... columns)
			throws SQLException, IOException
	{
		// Auto-commit is switched on for the optional DELETE and the metadata query; processReader
		// later turns it off and restores whatever value it finds.
		conn.setAutoCommit(true);

		final int colCount = columns.length;
		// An empty column list would produce "SELECT  FROM" and an INSERT without parameters, so
		// it is rejected up front.
		if (colCount == 0)
			throw new IllegalArgumentException("No columns are specified");
		// Indexed like columns: columnTypes[i] is the SQL type of columns[i].
		this.columnTypes = new int[colCount];

		// Clear table first, if so requested

		if (clearTable)
		{
			String sql = "DELETE FROM " + tableName;
			ILog.INFO(getClass(), "Clearing table " + tableName + ", executing " + sql);
			try (Statement st = conn.createStatement())
			{
				st.execute(sql);
				if (!conn.getAutoCommit())
					conn.commit();
			}
			catch (SQLException ex)
			{
				ILog.SEVERE(getClass(),
						"Failed clearing table " + tableName + ", SQL statement = [" + sql + "]: " + ex.getMessage());
				throw ex;
			}
		}

		// Get column types of the specified columns.

		String sql = "SELECT " + String.join(",", columns) + " FROM " + tableName;
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql))
		{
			ResultSetMetaData rsmd = rs.getMetaData();
			// Only the result metadata is read, no rows are fetched; JDBC columns are 1-based and
			// follow the SELECT list order, hence i + 1.
			for (int i = 0; i < colCount; ++i)
				columnTypes[i] = rsmd.getColumnType(i + 1);
		}
		catch (SQLException ex)
		{
			ILog.SEVERE(getClass(), "Failed retrieving table " + tableName + " meta data" +
					", SQL statement = [" + sql + "]: " + ex.getMessage());
			throw ex;
		}

		// Prepare our SQL insert statement, based on columns array.

		sql = "INSERT INTO " + tableName + " (" + String.join(", ", columns) + ") VALUES (";
		// Produces one placeholder per column, e.g. 3 columns give "VALUES (?,?,?)".
		for (int i = 0; i < colCount; ++i)
			sql += (i == 0) ? "?" : ",?";
		sql += ")";

		ILog.INFO(getClass(), "Insert rows in table " + tableName + " with " + sql);
		this.insertStatement = conn.prepareStatement(sql);

		this.conn = Objects.requireNonNull(conn);
		this.columns = columns;
		// createParser is overridable and called from the constructor, so an override sees the
		// fields assigned above but not fields of its own subclass.
		this.parser = createParser(new BufferedReader(rdr));
	}

	/**
	 * Creates a default <b>parser</b> object for parsing a CSV input reader.
	 * <p>
	 * Override for changing CSV parsing options and capabilities.
	 * <p>
	 * @param rdr - the buffered reader to use for parsing
	 * @return a CSV parser object
	 * @throws IOException
	 */
	public CSVParser createParser(BufferedReader rdr) throws IOException
	{
		// The format decides quoting and which fields arrive as null; processLine treats a null
		// field like "NULL".
		return CSVParser.builder().setFormat(CSVFormat.ORACLE).setReader(rdr).get();
	}

	@Override
	public void close() throws IOException, SQLException
	{
		// Both resources are always closed; if both fail, the SQLException is thrown with the
		// IOException attached as suppressed.
		IOException ioEx = null;
		try { parser.close(); } catch (IOException ex) { ioEx = ex; }
		try { insertStatement.close(); } catch (SQLException ex)
		{
			if (ioEx != null)
				ex.addSuppressed(ioEx);
			throw ex;
		}
		if (ioEx != null)
			throw ioEx;
	}

	/**
	 * Processes reader using default batch count, executing a SQL call only every <b>DEFAULT_BATCH_COUNT</b> records.
	 * <p>
	 * @throws IOException
	 * @throws SQLException
	 */
	public void processReader() throws IOException, SQLException
	{
		processReader(DEFAULT_BATCH_COUNT);
	}

	/**
	 * Processes reader for the given batch count, executing a SQL call only every <b>batchCount</b> records.
	 * <p>
	 * @param batchCount - the batch call execution number of records
	 * @throws IOException
	 * @throws SQLException
	 */
	public void processReader(int batchCount) throws IOException, SQLException
	{
		boolean oldAutoCommit = conn.getAutoCommit();
		// Auto-commit is off so all batches are committed once at the end instead of per
		// statement.
		conn.setAutoCommit(false);
		boolean executed = false;  // false if nothing to commit
		int batchCnt = 0; // count records since batch last executed
		try
		{
			// The parser is single-pass: a second call finds no remaining records.
			for (CSVRecord record : parser)
			{
				// Sets all parameters for this row; if it throws, the row is never added to the
				// batch.
				processLine(record);

				try
				{
					insertStatement.addBatch();
					executed = true;
					++batchCnt;
					// Only exact equality triggers an execute, so a batchCount of 0 or less queues
					// every row until the finally block; a batchCount of 1 executes each row at
					// once.
					if (batchCnt == batchCount)
					{
						batchCnt = 0;
						insertStatement.executeBatch();
					}
				}
				catch (SQLException ex)
				{
					ILog.SEVERE(getClass(), "Failed adding record as new row", record, ex);
					throw ex;
				}
			}
		}
		finally
		{
			// Also runs when the loop exits with an exception: rows queued before the failing
			// record are still executed and committed, then the original exception propagates
			// unless this block throws first.
			try
			{
				if (batchCnt > 0)
					insertStatement.executeBatch();
			}
			finally
			{
				try
				{
					if (executed)
						conn.commit();
				}
				finally
				{
					// Restores the caller's auto-commit mode on every exit path.
					conn.setAutoCommit(oldAutoCommit);
				}
			}
		}
	}

	/**
	 * Processes a single CSV record line as an additional row to a SQL table.
	 * <p>
	 * @param record - the CSV record to set as insert statement parameters
	 * @throws IOException - if any CSV record parsing error occurred
	 * @throws SQLException - if any error occurring in an underlying SQL call
	 */
	protected void processLine(CSVRecord record) throws IOException, SQLException
	{
		// Single record handling.

		int colIdx = 0;
		for (String value : record)
		{
			// A record with more values than columns is rejected.
			if (colIdx == columns.length)
				throw new IOException("End of record not found after last column, record = " + record);

			// colIdx is advanced here, so from now on it is the 1-based JDBC parameter index of
			// this column and columns[colIdx - 1] is its name.
			int colType = columnTypes[colIdx++];
			String msg = null;

			try
			{
				// Use the "NULL" value to "evaluate" as SQL NULL value.

				if (value == null || nullPattern.matcher(value).matches())
				{
					// The column's own SQL type is passed for the NULL; continue skips the message
					// check below.
					insertStatement.setNull(colIdx, colType);
					continue;
				}

				// Parse value string according to correct data type format.

				switch (colType)
				{
					case Types.LONGNVARCHAR:
					case Types.NCHAR:
					case Types.NVARCHAR:
						insertStatement.setNString(colIdx, value);
						break;

					case Types.BIT:	case Types.BOOLEAN:
					{
						// Accepts "true"/"false" in any case, otherwise an integer that must be 0
						// or 1.
						boolean flag = value.equalsIgnoreCase("true");
						if (!flag && !value.equalsIgnoreCase("false"))
						{
							// Parse byte if numeric.

							try
							{
								int b = Integer.parseInt(value);
								if (b >= 0 && b <= 1)
									flag = (b == 1);
								else
									msg = "SQL data type " + Value.getSQLTypeName(colType) + " expected 1 or 0";
							}
							catch (NumberFormatException ex)
							{
								msg = "SQL data type " + Value.getSQLTypeName(colType) + " expected 1 or 0";
							}
						}
						if (msg == null)
							insertStatement.setBoolean(colIdx, flag);
						break;
					}
					case Types.TINYINT:
					{
						try
						{
							short s = Short.parseShort(value);
							// Short.parseShort accepts -32768..32767, so the TINYINT range 0..255
							// is checked separately, e.g. "300" parses but is rejected.
							if (s >= 0 && s <= 255)
								insertStatement.setShort(colIdx, s);
							else
								msg = "SQL data type TINYINT, expected value 0 to 255";
						}
						catch (NumberFormatException ex)
						{
							msg = "SQL data type TINYINT, expected Short value 0 to 255";
						}
						break;
					}
					case Types.BIGINT:
					{
						try {	insertStatement.setLong(colIdx, Long.parseLong(value));	}
						catch (NumberFormatException ex) { msg = "SQL data type BIGINT, expected Long value"; }
						break;
					}
					case Types.LONGVARCHAR:
					case Types.CHAR:
					case Types.VARCHAR:
						insertStatement.setString(colIdx, value);
						break;

					case Types.NULL:
						msg = "NULL SQL type is not supported: NULL value was expected";
						break;

					case Types.NUMERIC:	case Types.DECIMAL:
					{
						try {	insertStatement.setBigDecimal(colIdx, new BigDecimal(value));	}
						catch (NumberFormatException ex)
						{
							msg = "SQL data type " + Value.getSQLTypeName(colType) + ", expected BigDecimal value"; }
						break;
					}
					case Types.INTEGER:
					{
						// Integer.parseInt rejects a decimal point, so "12.0" fails here, as the
						// class rules require.
						try {	insertStatement.setInt(colIdx, Integer.parseInt(value));	}
						catch (NumberFormatException ex) { msg = "SQL data type INTEGER, got " + value; }
						break;
					}
					case Types.SMALLINT:
					{
						try {	insertStatement.setShort(colIdx, Short.parseShort(value));	}
						catch (NumberFormatException ex) { msg = "SQL data type SMALLINT, expected Short value"; }
						break;
					}
					case Types.FLOAT:
					case Types.DOUBLE:
					{
						try {	insertStatement.setDouble(colIdx, Double.parseDouble(value));	}
						catch (NumberFormatException ex)
						{
							msg = "SQL data type " + Value.getSQLTypeName(colType) + ", expected Double value"; }
						break;
					}
					case Types.REAL:
					{
						try {	insertStatement.setFloat(colIdx, Float.parseFloat(value));	}
						catch (NumberFormatException ex) { msg = "SQL data type REAL, expected Float value"; }
						break;
					}
					case Types.DATE:
					{
						// find() can match inside a longer value; anything left over is then
						// rejected by Date.valueOf.
						if (!datePattern.matcher(value).find())
						{
							msg = "SQL data type DATE, expected DATE format value";
							break;
						}
						try
						{
							// Date.valueOf accepts only '-' separators, so "yyyy/mm/dd" is
							// rewritten to "yyyy-mm-dd".
							insertStatement.setDate(colIdx, Date.valueOf(value.replace('/', '-')));
						}
						catch (IllegalArgumentException ex)
						{
							msg = "SQL data type DATE is illegal";
						}
						break;
					}
					case Types.TIME:
					{
						if (!timePattern.matcher(value).find())
						{
							msg = "SQL data type TIME, expected TIME format value";
							break;
						}
						try
						{
							// Time.valueOf accepts only ':' separators, so "hh.mm.ss" is rewritten
							// to "hh:mm:ss".
							insertStatement.setTime(colIdx, Time.valueOf(value.replace('.', ':')));
						}
						catch (IllegalArgumentException ex)
						{
							msg = "SQL data type TIME is illegal";
						}
						break;
					}
					case Types.TIMESTAMP:
					{
						if (!timestampPattern.matcher(value).find())
						{
							msg = "SQL data type TIMESTAMP, expected TIMESTAMP format value";
							break;
						}

						// Split into date, time and optional fraction parts, then rebuild in JDBC timestamp format.

						String[] parts = dateTimeSeparatorPattern.split(value);
						// "yyyy/mm/dd hh.mm.ss.123" splits into 7 parts (yyyy, mm, dd, hh, mm, ss,
						// 123); without a fraction there are 6. Stray text picked up by find()
						// adds parts and fails this check.
						int num = parts.length;
						if (num < 6 || num > 7)
						{
							msg = "SQL data type TIMESTAMP, expected 6 or 7 'parts', got " + num;
							break;
						}
						// The rebuild gives "yyyy-mm-dd hh:mm:ss.123", which is the only form
						// Timestamp.valueOf accepts.
						String text = parts[0] + "-" + parts[1] + "-" + parts[2] + " "
								+ parts[3] + ":" + parts[4] + ":" + parts[5];
						if (num == 7)
							text += "." + parts[6];
						try
						{
							insertStatement.setTimestamp(colIdx, Timestamp.valueOf(text));
						}
						catch (IllegalArgumentException ex)
						{
							msg = "SQL data type TIMESTAMP is illegal";
						}
						break;
					}
					case Types.TIME_WITH_TIMEZONE:
						msg = "TIME_WITH_TIMEZONE SQL type is not yet supported";
						break;

					case Types.TIMESTAMP_WITH_TIMEZONE:
						msg = "TIMESTAMP_WITH_TIMEZONE SQL type is not yet supported";
						break;

					default:
						msg = "unsupported SQL data type " + Value.getSQLTypeName(colType);
						break;
				}
				// The single point where a collected message becomes an IOException naming the
				// column.
				if (msg != null)
					throw new IOException("Parsing error for column '" + columns[colIdx - 1] + "': " + msg
							+ ", value = " + value + ", CSV record = " + record);
			}
			catch (IOException ex) { throw ex; } // propagate parsing error
			catch (SQLException ex) {	throw ex; } // propagate SQL error
			catch (Throwable ex)
			{
				// Any other throwable, such as an unchecked exception from a driver setter, is
				// reported as an IOException with the record and keeps the cause.
				throw new IOException("Internal error parsing record: '" + record + "'", ex);
			}
		}
		// Fewer values than columns: colIdx is below columns.length here, so columns[colIdx] names
		// the first missing column.
		if (colIdx != columns.length)
			throw new IOException("End of record not found instead of column '" + columns[colIdx]
					+ "' value, record = " + record);
	}
}
