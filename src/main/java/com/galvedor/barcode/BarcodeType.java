package com.galvedor.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.function.Supplier;

/**
 * The kinds of barcodes the server draws, with the ZXing writer of each.
 */
public enum BarcodeType {

	/** A QR code. */
	QR_CODE(BarcodeFormat.QR_CODE, QRCodeWriter::new);

	/** The ZXing format. */
	public final BarcodeFormat format;

	private final Supplier<Writer> writer;

	BarcodeType(BarcodeFormat format, Supplier<Writer> writer) {
		this.format = format;
		this.writer = writer;
	}

	/**
	 * @return A builder of the parameters of a barcode of this kind.
	 */
	public BarcodeBuilder createBuilder() {
		return new BarcodeBuilder(this);
	}

	/**
	 * @return A writer of barcodes of this kind.
	 */
	public Writer getWriter() {
		return writer.get();
	}
}
