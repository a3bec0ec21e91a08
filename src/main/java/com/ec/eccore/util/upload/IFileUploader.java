package com.ec.eccore.util.upload;

/**
 * Marker of the file upload plug-ins.
 */
public interface IFileUploader {
}
