/*
 * Hex decoder built on TextDecoder with a block size of 2: filterForValidChars strips everything
 * but ASCII hex digits, and write turns the remaining digit string into bytes in one call to the
 * target.
 */
package de.lanritro.integration.starter.rest.iomode;

import de.lanritro.Copyright;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Decodes hex text (base16, RFC 4648 section 8, either letter case) embedded in a document; each
 * block of 2 digits gives one byte.
 */

@Copyright("Copyright by Example Vendor. All rights reserved.")
class Base16Decoder extends TextDecoder
{
    Base16Decoder()
    {
        super(2);
    }

    /**
     * An odd digit left at the end of a sequence cannot form a byte and throws an IOException.
     */
    @Override
    protected void write(String content, OutputStream target)
        throws IOException
    {
        // Checked before anything is written, so a failing sequence produces no output, e.g. "abc"
        // throws before "ab" is written.
        if (content.length() % 2 != 0)
        {
            throw new IOException("hex content has an odd number of digits, the last one is " + content.charAt(content.length() - 1));
        }
        byte[] bytes = new byte[content.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            int high = Character.digit(content.charAt(2 * i), 16);
            int low = Character.digit(content.charAt(2 * i + 1), 16);
            // The first digit fills the upper four bits, e.g. "7F" gives 7 << 4 | 15 = 127 and
            // "ff" gives 255, stored as byte -1.
            bytes[i] = (byte) ((high << 4) | low);
        }
        target.write(bytes);
    }

    @Override
    protected String filterForValidChars(StringBuilder contentBuilder)
    {
        StringBuilder result = new StringBuilder(contentBuilder.length());
        for (int i = 0; i < contentBuilder.length(); i++)
        {
            char c = contentBuilder.charAt(i);
            // Character.digit also accepts non-ASCII digits and full-width letters, so the c < 128
            // test keeps only 0-9, a-f and A-F; write depends on this, as it never checks for -1.
            if (Character.digit(c, 16) >= 0 && c < 128)
            {
                result.append(c);
            }
        }
        return result.toString();
    }
}
