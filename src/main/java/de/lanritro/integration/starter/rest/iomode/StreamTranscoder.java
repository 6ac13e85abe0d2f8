package de.lanritro.integration.starter.rest.iomode;

import de.lanritro.Copyright;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Transcoder for binary data embedded into PlainText documents.
 */

@Copyright("Copyright by Example Vendor. All rights reserved.")
public abstract class StreamTranscoder
{
    /** Transcoder name to constructor mapping for all known transcoders. */

    private static final Map<String, Constructor<? extends StreamTranscoder>> LOOKUP =
        new HashMap<>();

    /**
     * Constructors are resolved once at class load. Each transcoder needs a public constructor
     * taking a Charset, otherwise class initialization fails with an AssertionError.
     */
    static
    {
        try
        {
            LOOKUP.put("RAW",
                       RawTranscoder.class.getConstructor(Charset.class));
            LOOKUP.put("HEX",
                       HexTranscoder.class.getConstructor(Charset.class));
            // BASE16 is an alias and builds the same HexTranscoder as HEX.
            LOOKUP.put("BASE16",
                       HexTranscoder.class.getConstructor(Charset.class));
            LOOKUP.put("BASE64",
                       Base64Transcoder.class.getConstructor(Charset.class));
        }
        catch (Exception e)
        {
            AssertionError err = new AssertionError("Unable to access owned classes");
            err.initCause(e);
            throw err;
        }
    }

    /**
     * Create a StreamTranscoder instance that embeds binary data as specified.
     *
     * @param selector  The code by which a StreamTranscoder shall be selected. Valid selectors are
     *                  given by the following table.
     * <table border="1">
     *   <tr><th>selector                                                  </th><th>explanation                                                                                                             </th></tr>
     *   <tr><td>RAW (case-insensitive), optional "-"&lt;charset&gt;          </td><td>The binary data is included in the bytes in which it was received.                                                  </td></tr>
     *   <tr><td>HEX, BASE16 (both case-insensitive), required "-"&lt;charset&gt;</td><td>The binary data is included as a sequence of hexadecimal digits in the given charset.                                               </td></tr>
     *   <tr><td>BASE64 (case-insensitive), required "-"&lt;charset&gt;         </td><td>The binary data is included as its BASE64 encoding in the given charset.                                                    </td></tr>
     * </table>
     *
     * @return  the instance created
     *
     * @throws IllegalArgumentException  if the transcoder is not recognized, a required charset
     *                                   is missing or the charset is not usable.
     */

    public static StreamTranscoder selectTranscoder(String selector)
    {
        // With a limit of 2, the charset part keeps any further dashes. For example,
        // "base64-UTF-8" gives ["base64", "UTF-8"].
        String[] parts = selector.split("-", 2);
        Constructor<? extends StreamTranscoder> con = LOOKUP.get(parts[0].toUpperCase());
        if (con == null)
        {
            throw new IllegalArgumentException("unrecognized transcoder: " + selector);
        }

        // Only RAW may omit the charset. It is then constructed with a null Charset.
        if ((!parts[0].equalsIgnoreCase("RAW")) && parts.length == 1)
        {
            throw new IllegalArgumentException("transcoder requires a charset: " + selector);
        }

        try
        {
            Charset charset = null;
            if (parts.length == 2)
            {
                charset = Charset.forName(parts[1]);
            }
            // Unknown charset names and constructor failures both surface as
            // IllegalArgumentException.
            return con.newInstance(charset);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("unrecognized transcoder: " + selector, e);
        }
    }

    /**
     * Copy the contents from an InputStream to an OutputStream, embedding possible binary data as
     * defined by the selected transcoder.
     *
     * @param input  the stream to read from
     * @param output  the stream to write to
     *
     * @throws IOException  on underlying I/O errors
     */

    public abstract void transcode(InputStream input, OutputStream output)
        throws IOException;
}
