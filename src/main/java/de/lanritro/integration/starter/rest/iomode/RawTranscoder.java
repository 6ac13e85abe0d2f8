package de.lanritro.integration.starter.rest.iomode;

import de.lanritro.Copyright;
import de.lanritro.integration.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Transcodes a pure byte sequence by copying it unchanged.
 */

@Copyright("Copyright by Acme Integration Ltd. All rights reserved.")
class RawTranscoder extends StreamTranscoder
{

    /**
     * The charset is not needed, the bytes are copied as they are.
     */
    public RawTranscoder(Charset charset)
    {
    }

    /**
     * The bytes pass through unchanged. The charset given to the constructor is ignored, so the
     * output equals the input whatever its encoding.
     */
    @Override
    public void transcode(InputStream is, OutputStream responseStream) throws IOException
    {
        StreamUtil.streamCopy(is, responseStream);
    }
}
