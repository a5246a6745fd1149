/*
 * Abstract HTTP request body that holds a content type, a declared length and the parameter map it
 * was built from. The length is passed in rather than computed here. Subclasses provide the
 * content both as a stream and by writing it to an output stream.
 */
package com.alvebex.payment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

abstract class BossGameHttpBody {
    protected final String contentType;
    protected final int contentLength;
    protected final Map<String,Object> parameters;

    public BossGameHttpBody( String contentType, int contentLength, Map<String,Object> parameters) {
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.parameters = parameters;
    }

    public int getContentLength() {
        return contentLength;
    }

    public String getContentType() {
        return contentType;
    }

    abstract public InputStream getContent();

    abstract public void writeTo( OutputStream out ) throws IOException;
}
