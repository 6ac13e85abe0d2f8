/*
 * Scans pages from the default TWAIN source through its automatic feeder, saves each page as a
 * JPEG in the configured temp directory and returns an XML document listing the file names grouped
 * into documents. doScan requests duplex where it is supported, opens the source without its user
 * interface and acquires images while the source reports more. With barcode recognition enabled, a
 * barcode found on a page other than the first of a document starts a new document. The source
 * manager is closed in every outcome; a failure is logged, sets the status to error and is
 * returned wrapped as a document. init must run first to supply the Status.
 */
package de.lanritro.integration.adapter.twain;

import com.asprise.util.jtwain.Source;
import com.asprise.util.jtwain.SourceManager;
import com.asprise.util.jtwain.lowlevel.ItemTypeInteger;
import com.asprise.util.jtwain.lowlevel.ValueContainerOneValue;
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
import java.io.File;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TWAIN Adapter.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class TwainAdapter implements Adapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(TwainAdapter.class);

    private final Configuration configuration = new Configuration();
    private Status status;

    public void init(final Status status, final long adapterExecutionId) throws AdapterException {
        this.status = status;
    }

    /**
     * Scans documents.
     */
    public X4Document doScan(final X4Document doc) {
        status.setOk();
        try {
            Source source = SourceManager.instance().getDefaultSource();
            // A failure to set duplex is only logged, so sources without that capability still
            // scan.
            try {
                // CAP_DUPLEX
                source.setCapability(4115, new ValueContainerOneValue( new ItemTypeInteger(6, 1L)));
            } catch (Exception e) {
                LOGGER.warn("CAP_DUPLEX Unsupported: " + e);
                LOGGER.warn("ADF may not work");
            }
            source.open();
            source.setUIEnabled(false);
            source.setFeederEnabled(true);
            source.setAutoFeed(true);
            source.setTransferCount(-1);

            int counter = 0;
            // File names are built as timeStamp_counter.jpg; for example, a three-page document
            // yields <ts>_0.jpg, <ts>_1.jpg and <ts>_2.jpg.
            long timeStamp = System.currentTimeMillis();

            Document result = DocumentFactory.getInstance().createDocument();
            Element root = result.addElement("Dokumente");
            Element currentDocument = root.addElement("Dokument");

            // The do-while acquires at least one image before hasMoreImages is checked.
            do {
                source.acquireImage();

                //separate documents by BARCODE
                if (counter > 0 && configuration.isBarcodeRecognition()) {
                    // The JPEG stream is decoded only for barcode recognition; the saved file
                    // comes from a separate call.
                    InputStream is = source.outputLastAcquiredImageAsJPEG();
                    BufferedImage image = ImageIO.read(is);
                    is.close();
                    OCR ocr = new OCR();
                    String barcode = ocr.recognizeBarcode(image);
                    if (barcode != null && barcode.length() > 0) {
                        // Resetting the counter and renewing the timestamp makes the new
                        // document's files start again at _0 under a fresh prefix.
                        counter = 0;
                        currentDocument = root.addElement("Dokument");
                        timeStamp = System.currentTimeMillis();
                    }
                }
                String name = timeStamp + "_" + counter + ".jpg";
                // When tempDir is null, the File(String, String) constructor resolves the name on
                // its own, relative to the working directory.
                File file = new File(configuration.getTempDir(), name);
                source.saveLastAcquiredImageIntoFile(file);
                currentDocument.addElement("Seite").setText(name);
                counter++;
            } while (source.hasMoreImages());

            return X4DocumentFactory.createX4Document(result);
        } catch (Exception e) {
            LogHelper.generalError(e);
            status.setError();
            return X4DocumentFactory.createX4Document(e);
        } finally {
            // Runs after both the success and the error return, so the source manager is closed
            // even when acquisition throws.
            SourceManager.closeSourceManager();
        }
    }

    @Override
    public Object getConfigurationBean() {
        return configuration;
    }

    @Override
    public void cleanup() throws AdapterException {
    }

    @Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
    public static class Configuration {
        private String tempDir;
        private boolean barcodeRecognition;

        public boolean isBarcodeRecognition() {
            return barcodeRecognition;
        }

        public void setBarcodeRecognition(boolean barcodeRecognition) {
            this.barcodeRecognition = barcodeRecognition;
        }

        public String getTempDir() {
            return tempDir;
        }

        public void setTempDir(String tempDir) {
            this.tempDir = tempDir;
        }
    }
}
