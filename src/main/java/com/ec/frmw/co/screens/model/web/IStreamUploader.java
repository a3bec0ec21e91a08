package com.ec.frmw.co.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.upload.IFileUploader;

public interface IStreamUploader extends IFileUploader
{
  /**
   * Called to initialize uploader for use.
   * 
   * @param viewEvent the current view event
   */
  public void init(ViewEvent viewEvent);

  /**
   * Returns whether the transferred data can be loaded.
   * 
   * @return true if the data can be loaded.
   */
  public boolean canLoad();

  /**
   * Returns the number of transferred bytes.
   * 
   * @return Number of bytes transferred.
   */
  public long getByteCount();

  /**
   * Returns a summary of the uploaded file.
   * 
   * @return Summary of the uploaded file.
   */
  public String getSummary();
}
