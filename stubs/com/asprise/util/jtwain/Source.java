/*
 * STAND-IN for com.asprise.util.jtwain.Source of asprise JTwain (TWAIN scanner access, not served by a package registry):
 * only the members this project calls, plus feed (stand-in only). A local scanner with no device behind it: each
 * acquireImage takes the next page a test put into the feeder with feed; with an empty feeder it scans a blank white
 * page (A4 at 75 dpi).
 */
package com.asprise.util.jtwain;

import com.asprise.util.jtwain.lowlevel.ValueContainerOneValue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.imageio.ImageIO;

public class Source {

	private static final int BLANK_WIDTH = 620;
	private static final int BLANK_HEIGHT = 877;

	private final Deque<BufferedImage> feeder = new ArrayDeque<>();
	private BufferedImage lastAcquiredImage;

	Source() {
	}

	/** Stand-in only: puts a page into the feeder. */
	public synchronized void feed(BufferedImage page) {
		feeder.add(page);
	}

	// The local source has no UI and no settings: it accepts every capability, its feeder is always on and it transfers
	// every page in it.
	public void setCapability(int capability, ValueContainerOneValue value) {
	}

	public void open() {
	}

	public void setUIEnabled(boolean uiEnabled) {
	}

	public void setFeederEnabled(boolean feederEnabled) {
	}

	public void setAutoFeed(boolean autoFeed) {
	}

	public void setTransferCount(int transferCount) {
	}

	public synchronized void acquireImage() {
		BufferedImage page = feeder.poll();
		if (page == null) {
			page = new BufferedImage(BLANK_WIDTH, BLANK_HEIGHT, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = page.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, BLANK_WIDTH, BLANK_HEIGHT);
			g.dispose();
		}
		lastAcquiredImage = page;
	}

	public synchronized boolean hasMoreImages() {
		return !feeder.isEmpty();
	}

	public synchronized InputStream outputLastAcquiredImageAsJPEG() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(rgb(lastAcquiredImage), "jpg", out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	/** Writes the last image in the format named by the file's extension (jpg when it has none). */
	public synchronized void saveLastAcquiredImageIntoFile(File file) throws IOException {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String format = dot < 0 ? "jpg" : name.substring(dot + 1).toLowerCase();
		if (!ImageIO.write(rgb(lastAcquiredImage), format, file)) {
			throw new IOException("Unsupported image format: " + format);
		}
	}

	// the JPEG writer takes no alpha channel
	private static BufferedImage rgb(BufferedImage image) {
		if (image.getType() == BufferedImage.TYPE_INT_RGB) {
			return image;
		}
		BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = copy.createGraphics();
		g.drawImage(image, 0, 0, Color.WHITE, null);
		g.dispose();
		return copy;
	}
}
