package com.ec.eccore.util.download;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * A download: initialised with the request parameters, it names its content type and
 * disposition and writes its content.
 */
public abstract class AbstractStreamingDownloadContent {

    public abstract void init(Map parameterMap) throws DownloadContentException;

    public abstract String getContentType() throws DownloadContentException;

    public abstract String getContentDisposition() throws DownloadContentException;

    public abstract InputStream getInputStream() throws DownloadContentException;

    public abstract void writeContent(OutputStream out) throws DownloadContentException;
}
