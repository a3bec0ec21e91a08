/*
 * A checked download failure that carries its message and cause.
 */
package com.ec.eccore.util.download;

public class DownloadContentException extends Exception {

    public DownloadContentException(String message, Throwable cause) {
        super(message, cause);
    }
}
