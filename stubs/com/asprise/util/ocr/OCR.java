/*
 * STAND-IN for com.asprise.util.ocr.OCR of asprise OCR (not served by a package registry): only the members this project
 * calls. It hands the work on to served engines: recognizeEverything to Tesseract through Tess4J (Debian's tesseract-ocr
 * and tesseract-ocr-eng, English; the language data in TESSDATA_PREFIX if set, else Debian's), recognizeBarcode to ZXing.
 */
package com.asprise.util.ocr;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.util.Objects;

import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;

public class OCR {

	private static final String TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";

	/** The text in the image, without leading and trailing white space. */
	public String recognizeEverything(BufferedImage image) throws TesseractException {
		Tesseract tesseract = new Tesseract();
		tesseract.setDatapath(Objects.requireNonNullElse(System.getenv("TESSDATA_PREFIX"), TESSDATA));
		return tesseract.doOCR(image).trim();
	}

	/** The value of the barcode in the image; the empty text when it has none. */
	public String recognizeBarcode(BufferedImage image) {
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)))).getText();
		} catch (NotFoundException e) {
			return "";
		}
	}
}
