/*
 * Turns an image document into plain text by optical character recognition. doRecognize reads the
 * input document's stream as an image, runs recognition over the whole image and wraps the
 * resulting text as a UTF-8 text/plain document. init must run before doRecognize, because it
 * stores the Status that doRecognize marks as ok or error. On any exception the error is logged,
 * the status is set to error, and the exception's text is returned as the document body instead of
 * being thrown.
 */
package de.lanritro.integration.adapter.ocr;

import com.asprise.util.ocr.OCR;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

/**
 * OCR Adapter.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class OCRAdapter implements Adapter {

    private Status status;
    private final Configuration configuration = new Configuration();

    public void init(final Status status, final long adapterExecutionId)throws AdapterException {
        this.status = status;
    }

    @Override
    public Object getConfigurationBean() {
        return configuration;
    }

    @Override
    public void cleanup() throws AdapterException {
    }

    public X4Document doRecognize(final X4Document doc) {
        try {
            // Status is set to ok before the work starts, so success leaves it ok and any later
            // failure overwrites it with error in the catch block.
            status.setOk();

            // ImageIO.read returns null rather than throwing when no registered reader recognizes
            // the bytes.
            final BufferedImage bi = ImageIO.read(doc.getAsInputStream());
            OCR ocr = new OCR();
            String text = ocr.recognizeEverything(bi);

            return X4DocumentFactory.createX4Document(text, "UTF-8", "text/plain");
        } catch (Exception e) {
            LogHelper.generalError(e);
            status.setError();
            // The error document is built with a null content type, which sets it apart from the
            // text/plain success result.
            return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
        }
    }

    @Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
    public static class Configuration {
        private String searchString;
        private String replaceString;

        public String getSearchString() {
            return searchString;
        }

        public void setSearchString(String searchString) {
            this.searchString = searchString;
        }

        public String getReplaceString() {
            return replaceString;
        }

        public void setReplaceString(String replaceString) {
            this.replaceString = replaceString;
        }
    }
}
