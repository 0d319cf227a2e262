/*
 * Wraps an HTTP entity whose body is gzip-compressed. decorate layers a GZIPInputStream over the
 * raw stream, and the content encoding is reported as null because reading through this wrapper
 * already yields decoded bytes.
 */
package com.pelvovo.smartmetro.download.xutils.http.client.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

@SuppressWarnings("deprecation")
public class GZipDecompressingEntity extends DecompressingEntity {

    public GZipDecompressingEntity(final HttpEntity entity) {
        super(entity);
    }

    @Override
    InputStream decorate(final InputStream wrapped) throws IOException {
        return new GZIPInputStream(wrapped);
    }

    @Override
    public Header getContentEncoding() {
        /* This HttpEntityWrapper has dealt with the Content-Encoding. */
        return null;
    }
}
