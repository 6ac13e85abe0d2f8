/*
 * Holds one decoded image between calls. A setImage overload decodes MIME Base64 text into a
 * BufferedImage, the size getters report on it, and the getImage overloads re-encode it as JPEG
 * Base64, one of them also writing the JPEG to a file. Images with alpha are flattened onto white
 * first so the JPEG writer accepts them. The image is per instance, and clearImage drops it.
 */
package de.lanritro.integration.adapter.report.util;

import de.lanritro.integration.logging.LogHelper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles a binary image as string (base64 encoded)
 *
 */
public class ImageManipulation {
	  private static final Logger LOGGER = LoggerFactory.getLogger(ImageManipulation.class);

  	static
  	{
  		// keep ImageIO from using a disk cache for its streams
  		ImageIO.setUseCache(false);
  	}
    /**
     * Null until a setImage succeeds, and also null when ImageIO finds no reader for the decoded
     * bytes.
     */
    BufferedImage image;

    public void setImage(String input)
    {
      // The MIME decoder skips line breaks, so Base64 wrapped at 76 characters decodes as is; any
      // failure is rethrown unchecked.
      try (ByteArrayInputStream stream = new ByteArrayInputStream(Base64.getMimeDecoder().decode(input)))
      {
        image = ImageIO.read(stream);
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }

    public void setImage(String input, String fileName) {

		try {

			byte[] imageByte = Base64.getMimeDecoder().decode(input);

			try (ByteArrayInputStream stream = new ByteArrayInputStream(imageByte);) {
				image = ImageIO.read(stream);

				// The decoded source bytes are written, not a re-encoded image, so the file keeps
				// the source format even when ImageIO could not read it.
				try (FileOutputStream fos = new FileOutputStream(fileName);) {
					fos.write(imageByte);
				}
			}
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

    public int getWidth()
    {
        // -1 stands for no image loaded.
        if(image!=null) {
        	return image.getWidth();
        } else {
        	return -1;
        }
    }

    public int getHeight()
    {
        if(image!=null) {
        	return image.getHeight();
        } else {
        	return -1;
        }
    }

    public String getImage()
    {
      try
      {
        ByteArrayOutputStream out = new ByteArrayOutputStream(50000);
        // Always emits JPEG, whatever format was loaded.
        write(withoutAlpha(image), "JPEG", out);

        return Base64.getMimeEncoder().encodeToString(out.toByteArray());
      }
      catch (IOException e)
      {
        throw new RuntimeException(e);
      }
    }

    /**
     * Returns null when no image is loaded, when JPEG encoding fails, or when return_value is not
     * 1; a failed file write is only logged, and the Base64 string is still returned if
     * return_value is 1.
     */
    public String getImage(String fileName,int return_value) {
    	String tmpString = null;
		if (image != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream(50000);
			try {
				write(withoutAlpha(image), "JPEG", out);
			} catch (IOException ioe) {
				LogHelper.generalError(ioe);
				return null;
			}
			File f = new File(fileName);

			// Parent directories are created only for a path that does not exist yet.
			if (!f.exists()) {
				File parent = f.getParentFile();
				if (parent != null) {
					parent.mkdirs();
				}
			}

			try {
				FileOutputStream fos = new FileOutputStream(f);
				fos.write(out.toByteArray());
				fos.close();
			} catch (java.io.IOException ioe) {
				LogHelper.generalError(ioe);
			}

			if (return_value == 1) {
				tmpString = Base64.getMimeEncoder().encodeToString(out
						.toByteArray());
			}
		}
    	return tmpString;
    }

    public void clearImage()
    {
        image = null;
    }

    private static BufferedImage withoutAlpha(BufferedImage src)
    {
        if (src == null || !src.getColorModel().hasAlpha()) {
            return src;
        }
        // Drawing with a white background fills transparent pixels with white, so a
        // half-transparent red pixel comes out pink.
        BufferedImage rgb = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(src, 0, 0, Color.WHITE, null);
        g.dispose();
        return rgb;
    }

    /**
     * ImageIO.write returns false rather than throwing when no writer matches the format, so that
     * case becomes an exception here.
     */
    public static void write(BufferedImage image, String format, OutputStream output) throws IOException {
      boolean success = ImageIO.write(image, format, output);
      
      if (!success) {
        throw new IIOException("No writer for the format: " + format);
      }
    }


    public static void main(String[] args)
    {
        ImageManipulation manip = new ImageManipulation();
        String output = "<?xml version=\"1.0\"?>\n<Data>\n<pictures>\n";
        LOGGER.debug("manipulating image1...");
        try
        {
            // Reads Base64 text from image1.txt in the working directory, turned into a string
            // with the platform default charset.
            FileInputStream file = new FileInputStream("image1.txt");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            int i = 0;
            byte temp[] = new byte[1024];
            while ((i = file.read(temp)) != -1)
            {
                stream.write(temp, 0, i);
            }            
            String input = new String(stream.toByteArray());            
            manip.setImage(input);
            output += "<picture height=\"" + manip.getHeight() + "\" width=\"" + manip.getWidth() + "\"><content>"
                    + manip.getImage() + "</content></picture>";
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
