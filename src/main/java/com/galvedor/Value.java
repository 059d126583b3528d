package com.galvedor;

import java.sql.JDBCType;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * A typed value, such as a table cell or the raw value of a field.
 */
public final class Value {

	/** The type of a value. */
	public enum Type {
		String, Boolean, Integer, Long, Double, LocalDateTime, Object;

		/** The null value of this type. */
		public final Value nullValue = new Value(this, null);
	}

	/** The type. */
	public final Type type;

	/** The value, null for a null value. */
	public final Object value;

	/** A value of the type of the object: a String, Boolean, Integer, Long, Double or LocalDateTime, else Object; null is a null String. */
	public Value(Object value) {
		this(value == null || value instanceof String ? Type.String
				: value instanceof Boolean ? Type.Boolean
				: value instanceof Integer ? Type.Integer
				: value instanceof Long ? Type.Long
				: value instanceof Double ? Type.Double
				: value instanceof LocalDateTime ? Type.LocalDateTime
				: Type.Object, value);
	}

	/** A value of a given type. */
	public Value(Type type, Object value) {
		this.type = type;
		this.value = value;
	}

	/** @return a LocalDateTime value of a time in milliseconds, in the local time zone. */
	public static Value fromLocalDateTime(long millis) {
		return new Value(Type.LocalDateTime, LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()));
	}

	/** @return a LocalDateTime value of a date, in the local time zone. */
	public static Value fromLocalDateTime(Date date) {
		return fromLocalDateTime(date.getTime());
	}

	/** @return the name of a java.sql.Types code, e.g. "VARCHAR". */
	public static String getSQLTypeName(int sqlType) {
		try {
			return JDBCType.valueOf(sqlType).getName();
		} catch (IllegalArgumentException e) {
			return "SQL type " + sqlType;
		}
	}

	/** @return whether the value is null. */
	public boolean isNull() {
		return value == null;
	}

	/** @return the boolean value (a text is read as {@link Boolean#parseBoolean(String)}), null for a null value. */
	public Boolean toBoolean() {
		return value == null ? null : value instanceof Boolean b ? b : Boolean.valueOf(value.toString().trim());
	}

	/** @return the integer value (a text is parsed), 0 for a null value. */
	public int toInteger() {
		return value == null ? 0 : value instanceof Number n ? n.intValue() : Integer.parseInt(value.toString().trim());
	}

	/** @return the date and time (a text is parsed in ISO format), null for a null value. */
	public LocalDateTime toLocalDateTime() {
		return value == null ? null : value instanceof LocalDateTime ldt ? ldt : LocalDateTime.parse(value.toString().trim());
	}

	/** @return the value as text, "" for a null value. */
	@Override
	public String toString() {
		return value == null ? "" : value.toString();
	}
}
