package de.lanritro.integration.starter.rest.iomode;

import de.lanritro.Copyright;

import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.Node;

/**
 * Super class for all decoders that handle embedded binary data inside PlainText documents.
 */

@Copyright("Copyright by Example Vendor. All rights reserved.")
public abstract class TextDecoder
{
    /**
     * chunkSize is the divisor in decode(), so it must be positive.
     */
    private final int chunkSize;
    /**
     * Holds filtered characters that do not yet form a whole block. Between calls it is always
     * shorter than chunkSize.
     */
    protected String remainder;

    protected TextDecoder(int chunkSize)
    {
        this.remainder = "";
        this.chunkSize = chunkSize;
    }

    /**
     * Process the content of the given node, as it is given by its complete getText() method.
     */

    public void decodeNodeText(Node node, OutputStream target)
        throws IOException
    {
        String text = node.getText();
        // Null or empty text is skipped and leaves the remainder untouched.
        if (text != null && text.length() > 0)
        {
            decode(text, target);
        }
    }

    public void decode(String text, OutputStream target)
        throws IOException
    {
        // Filter just the sequence we need to process

        StringBuilder contentBuilder = new StringBuilder(this.remainder.length() + text.length());
        // The remainder goes first, so a block may span several calls. Example with chunkSize 4:
        // remainder "ab" plus "cdefg" gives "abcdefg". "abcd" is written and "efg" is kept.
        contentBuilder.append(this.remainder);
        contentBuilder.append(text);
        String content = filterForValidChars(contentBuilder);

        // Split at each whole block that can be processed and the remaining characters that do not
        // form a whole block. The remaining ones must be parked in this.remainder.

        int rest = content.length() % this.chunkSize;
        int decodableBlock = content.length() - rest;
        this.remainder = content.substring(decodableBlock);
        content = content.substring(0, decodableBlock);
        assert this.remainder.length() < this.chunkSize;

        // Content may be empty here when fewer than chunkSize characters have accumulated. write()
        // must accept that.
        write(content, target);
    }

    /**
     * Indicates that the input sequence is finished. The remaining characters are written.
     *
     * @param target  the target stream for output
     *
     * @throws IOException  on underlying I/O errors
     */

    public void endSequence(OutputStream target)
        throws IOException
    {
        // Only here may write() get a partial block. Clearing the remainder lets the decoder start
        // a new sequence.
        write(this.remainder, target);
        this.remainder = "";
    }

    /**
     * Write the given data to the output. Except at the end of a sequence, this method is called
     * with an amount of data that fits completely into the block size of the decoder.
     *
     * @param content  the text to decode
     * @param target   the target stream for output
     *
     * @throws IOException  on underlying I/O errors -- usually errors when writing the output
     *                      stream.
     */

    protected abstract void write(String content, OutputStream target)
        throws IOException;

    /**
     * Remove all characters that cannot be part of a block from the input. A block is always a
     * sequence that can be decoded through the write() method.
     */

    protected abstract String filterForValidChars(StringBuilder contentBuilder);
}
