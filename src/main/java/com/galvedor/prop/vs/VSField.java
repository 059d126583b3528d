package com.galvedor.prop.vs;

import com.galvedor.Value;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.LongProp;
import com.galvedor.prop.NumberProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.ValueConversionException;
import com.galvedor.text.KString;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;

/**
 * A field of a virtual space: a value and a message to the user about it. The value is held by the
 * property {@link Atom#VALUE}, whose class gives the field's type: a value set is converted to it.
 * A field without a value property takes the type of the first value set; dates are held as their
 * ISO text. The get_ and set_ methods convert between the types, and throw
 * {@link ValueConversionException} for a value that does not convert.
 * <p>
 * A value set, by code or by the user, fires the {@link com.galvedor.api.vs.OnVSChange} handlers
 * of the field at once.
 */
public class VSField extends VSComponent {

	/** The message to the user about the value. */
	public static final Atom MESSAGE = Atom.get("$message"); //$NON-NLS-1$
	/** The level of the message: INFORMATION, WARNING or ERROR. */
	public static final Atom MESSAGE_LEVEL = Atom.get("$messageLevel"); //$NON-NLS-1$

	private volatile IVSFieldListener[] fieldListeners = {};

	public VSField() {
	}

	public VSField(Atom atom) {
		super(atom);
	}

	//
	// Value
	//

	/**
	 * @return the value with its type; a null value of the field's type when it has none
	 */
	public Value getRawValue() {
		final GProp<?> p = getProp(Atom.VALUE);
		final Object v = p != null ? p.getPropValue() : null;
		if(v != null)
			return new Value(v);
		if(p instanceof BoolProp)
			return Value.Type.Boolean.nullValue;
		if(p instanceof IntProp)
			return Value.Type.Integer.nullValue;
		if(p instanceof LongProp)
			return Value.Type.Long.nullValue;
		if(p instanceof NumberProp)
			return Value.Type.Double.nullValue;
		return Value.Type.String.nullValue;
	}

	public boolean isNull() {
		final GProp<?> p = getProp(Atom.VALUE);
		return p == null || p.getPropValue() == null;
	}

	private Object getValue() {
		final GProp<?> p = getProp(Atom.VALUE);
		return p != null ? p.getPropValue() : null;
	}

	/**
	 * @return the value as text; every value has one, so this does not fail
	 */
	public String get_String() {
		final Object v = getValue();
		return v == null ? null : v instanceof KString ks ? ks.getRawPLAINString() : v.toString();
	}

	public Boolean get_Boolean() throws ValueConversionException {
		return convert(getValue(), Boolean.class);
	}

	public Integer get_Integer() throws ValueConversionException {
		return convert(getValue(), Integer.class);
	}

	public Long get_Long() throws ValueConversionException {
		return convert(getValue(), Long.class);
	}

	/**
	 * @return whether the value changed
	 */
	public boolean set_String(String value) throws ValueConversionException {
		return setValue(value);
	}

	public boolean set_Boolean(Boolean value) throws ValueConversionException {
		return setValue(value);
	}

	public boolean set_Integer(Integer value) throws ValueConversionException {
		return setValue(value);
	}

	public boolean set_Long(Long value) throws ValueConversionException {
		return setValue(value);
	}

	public boolean set_Double(Double value) throws ValueConversionException {
		return setValue(value);
	}

	public boolean set_KString(KString value) throws ValueConversionException {
		return setValue(value);
	}

	public boolean set_LocalDateTime(LocalDateTime value) throws ValueConversionException {
		return setValue(value);
	}

	public boolean set_LocalDate(LocalDate value) throws ValueConversionException {
		return setValue(value);
	}

	@SuppressWarnings("unchecked")
	boolean setValue(Object value) throws ValueConversionException {
		GProp<Object> p = (GProp<Object>)getProp(Atom.VALUE);
		try {
			if(p == null) {
				if(value == null)
					return false;
				p = (GProp<Object>)(GProp<?>)(value instanceof Boolean ? new BoolProp(Atom.VALUE)
						: value instanceof Integer ? new IntProp(Atom.VALUE)
						: value instanceof Long ? new LongProp(Atom.VALUE)
						: value instanceof Double ? new NumberProp(Atom.VALUE)
						: value instanceof KString ? new KStringProp(Atom.VALUE)
						: new StringProp(Atom.VALUE));
				p.setPropValue(convert(value, valueClassOf(p)));
				addProp(p);
				return true;
			}
			return p.setPropValue(convert(value, valueClassOf(p)));
		}
		catch(final ValueConversionException e) {
			throw e;
		}
		catch(final PropException e) {
			throw new ValueConversionException(this, e.getMessage(), e);
		}
	}

	private static Class<?> valueClassOf(GProp<?> p) {
		return p instanceof BoolProp ? Boolean.class
				: p instanceof IntProp ? Integer.class
				: p instanceof LongProp ? Long.class
				: p instanceof NumberProp ? Double.class
				: p instanceof KStringProp ? KString.class
				: String.class;
	}

	/**
	 * Converts a value to a class of the field values; null stays null.
	 */
	private <T> T convert(Object v, Class<T> c) throws ValueConversionException {
		if(v == null || c.isInstance(v))
			return c.cast(v);
		try {
			final Object r;
			if(c == String.class)
				r = v instanceof KString ks ? ks.getRawPLAINString() : v.toString();
			else if(c == KString.class)
				r = KString.newPlainKString(v.toString());
			else if(c == Boolean.class) {
				if(v instanceof Number n)
					r = n.doubleValue() != 0;
				else if("true".equalsIgnoreCase(v.toString().trim()) || "false".equalsIgnoreCase(v.toString().trim())) //$NON-NLS-1$ //$NON-NLS-2$
					r = Boolean.valueOf(v.toString().trim());
				else
					throw new IllegalArgumentException("not a boolean"); //$NON-NLS-1$
			}
			else if(c == Integer.class)
				r = v instanceof Number n ? new BigDecimal(n.toString()).intValueExact() : Integer.valueOf(v.toString().trim());
			else if(c == Long.class)
				r = v instanceof Number n ? new BigDecimal(n.toString()).longValueExact() : Long.valueOf(v.toString().trim());
			else if(c == Double.class)
				r = v instanceof Number n ? n.doubleValue() : Double.valueOf(v.toString().trim());
			else if(c == LocalDateTime.class)
				r = v instanceof LocalDate d ? d.atStartOfDay() : LocalDateTime.parse(v.toString().trim());
			else if(c == LocalDate.class)
				r = v instanceof LocalDateTime dt ? dt.toLocalDate() : LocalDate.parse(v.toString().trim());
			else
				throw new IllegalArgumentException("unknown type"); //$NON-NLS-1$
			return c.cast(r);
		}
		catch(final IllegalArgumentException | DateTimeParseException | ArithmeticException e) {
			throw new ValueConversionException(this, "Value \"" + v + "\" of field " + getFullPropName() + " does not convert to " + c.getSimpleName() + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}

	//
	// Message
	//

	/**
	 * Sets the message to the user about the value.
	 *
	 * @param message the message, null to clear it
	 * @param level {@link #INFORMATION}, {@link #WARNING} or {@link #ERROR}; {@link #NONE} clears it
	 */
	public void setMessage(KString message, int level) {
		if(message == null || level == NONE) {
			clearMessage();
			return;
		}
		setProp2(new KStringProp(MESSAGE, message));
		setInt(MESSAGE_LEVEL, level);
	}

	public void setMessage(String message, int level) {
		setMessage(message != null ? KString.newPlainKString(message) : null, level);
	}

	/**
	 * Sets an error message, or clears the message for null.
	 */
	public void setErrorMessage(String message) {
		setMessage(message, ERROR);
	}

	public void clearMessage() {
		removeProp2(MESSAGE);
		removeProp2(MESSAGE_LEVEL);
	}

	//
	// Listeners
	//

	/**
	 * @return the components bound to this field, such as the UI components showing it
	 */
	public IVSFieldListener[] getFieldListeners() {
		return fieldListeners;
	}

	@Override
	public void onEventSelf(GEvent event) {
		for(final IVSFieldListener l : getFieldListeners())
			l.onVSComponentChanged(this, event);
	}

	@Override
	public VSField clone() throws CloneNotSupportedException {
		final VSField copy = (VSField)super.clone();
		copy.fieldListeners = new IVSFieldListener[0];
		return copy;
	}
}
