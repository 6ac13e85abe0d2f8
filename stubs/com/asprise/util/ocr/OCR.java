/*
 * STAND-IN for com.asprise.util.ocr.OCR of asprise OCR (not served by a package registry): only the members this project
 * calls. NO RECOGNITION: there is no OCR engine here, so this stand-in recognizes nothing. Both methods give the empty
 * text for every image.
 */
package com.asprise.util.ocr;

import java.awt.image.BufferedImage;

public class OCR {

	public String recognizeEverything(BufferedImage image) {
		return "";
	}

	public String recognizeBarcode(BufferedImage image) {
		return "";
	}
}
