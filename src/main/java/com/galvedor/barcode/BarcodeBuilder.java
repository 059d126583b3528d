package com.galvedor.barcode;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

/**
 * The parameters of a barcode: its text and its error correction, checked before it is written.
 */
public final class BarcodeBuilder {

	private final BarcodeType type;
	private String text;
	private ErrorCorrectionLevel errorCorrection = ErrorCorrectionLevel.L;

	BarcodeBuilder(BarcodeType type) {
		this.type = type;
	}

	public BarcodeBuilder text(String barcodeText) {
		this.text = barcodeText;
		return this;
	}

	public BarcodeBuilder errorCorrection(ErrorCorrectionLevel level) {
		this.errorCorrection = level;
		return this;
	}

	/**
	 * @return This builder.
	 * @throws IllegalArgumentException if there is no text.
	 */
	public BarcodeBuilder checkParams() {
		if (text == null || text.isEmpty()) {
			throw new IllegalArgumentException("A " + type + " barcode needs a text");
		}
		return this;
	}

	public String getText() {
		return text;
	}

	/**
	 * @return The hints of the writer: the error correction, and UTF-8 for the text.
	 */
	public Map<EncodeHintType, Object> getHints() {
		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);
		hints.put(EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name());
		hints.put(EncodeHintType.MARGIN, 0);
		return hints;
	}
}
