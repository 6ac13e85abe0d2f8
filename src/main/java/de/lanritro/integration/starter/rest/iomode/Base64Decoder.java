/*
 * Base64 decoder built on TextDecoder with 4-character blocks: filterForValidChars keeps only the
 * standard alphabet and '=', and write hands the rest to the JDK basic decoder.
 */
package de.lanritro.integration.starter.rest.iomode;

import de.lanritro.Copyright;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Decodes base64 text (RFC 4648 section 4) embedded in a document; blocks are 4 characters.
 */

@Copyright("Copyright by Example Vendor. All rights reserved.")
class Base64Decoder extends TextDecoder
{
    Base64Decoder()
    {
        super(4);
    }

    /**
     * A block may end with '=' padding. The last, partial block of a sequence may lack its
     * padding; a single dangling character cannot be decoded and throws IllegalArgumentException.
     */
    @Override
    protected void write(String content, OutputStream target)
        throws IOException
    {
        if (!content.isEmpty())
        {
            // The basic decoder accepts missing final padding, e.g. three characters decode to two
            // bytes, but throws IllegalArgumentException for '=' followed by more data.
            target.write(Base64.getDecoder().decode(content));
        }
    }

    @Override
    protected String filterForValidChars(StringBuilder contentBuilder)
    {
        StringBuilder result = new StringBuilder(contentBuilder.length());
        for (int i = 0; i < contentBuilder.length(); i++)
        {
            char c = contentBuilder.charAt(i);
            // Whitespace, line breaks and the URL-safe characters '-' and '_' are all dropped
            // here, so they never reach the decoder.
            if (('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z') || ('0' <= c && c <= '9') || c == '+'
                || c == '/' || c == '=')
            {
                result.append(c);
            }
        }
        return result.toString();
    }
}
