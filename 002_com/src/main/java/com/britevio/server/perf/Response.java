package com.britevio.server.perf;

import java.io.File;
import java.io.InputStream;

/**
 * Answer of {@link NanoHTTPD#serve}: status line (e.g. "200 OK"), MIME type and body. A file named
 * in toDeleteAfterProcessing is deleted once the body was sent.
 */
public class Response {
    public String status = NanoHTTPD.HTTP_OK;
    public String mimeType = NanoHTTPD.MIME_HTML;
    public InputStream data = null;
    public File toDeleteAfterProcessing = null;

    public Response() {
    }
}
