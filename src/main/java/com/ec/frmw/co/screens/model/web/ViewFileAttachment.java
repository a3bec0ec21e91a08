/*
 * Serves a stored file attachment as a download, keyed on the ATTACHMENT_NO and FILE_NAME request
 * parameters that init captures. The header methods give a fixed spreadsheet content type and an
 * attachment disposition built from the file name. writeContent loads the matching file_content
 * blob from FILE_ATTACHMENT and streams it to the output.
 */
package com.ec.frmw.co.screens.model.web;

import com.ec.eccore.util.download.AbstractStreamingDownloadContent;
import com.ec.eccore.util.download.DownloadContentException;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ViewFileAttachment extends AbstractStreamingDownloadContent {

	private static final Logger log = Logger.getLogger(ViewFileAttachment.class);

	private String attachNo;
	private String fileName;

	public void init(Map parameterMap) throws DownloadContentException {

		// A parameter that is absent is stored as null. A null FILE_NAME matches no row.
		attachNo = (String) parameterMap.get("ATTACHMENT_NO");
		fileName = (String) parameterMap.get("FILE_NAME");

		log.debug("AttachmentNo: " + attachNo);
		log.debug("FileName: " + fileName);
	}

	public String getContentType() throws DownloadContentException {
		return "application/vnd.ms-excel";
	}

	public String getContentDisposition() throws DownloadContentException {
		// The file name passes through TextResourceHelper.removeCRLF before it goes into the
		// header.
		return "attachment; filename=" + TextResourceHelper.removeCRLF(fileName) + ";";
	}

	public InputStream getInputStream() throws DownloadContentException {
		// Returns no stream; the bytes are delivered only through writeContent.
		return null;
	}

	public void writeContent(OutputStream out) throws DownloadContentException {
		try {
			write(out, attachNo, fileName);
		} catch (IOException | SQLException | NamingException e) {
			// SQL, I/O and JNDI failures are all reported as one DownloadContentException with the
			// cause attached.
			throw new DownloadContentException("Error while writing file content to output.", e);
		}
	}

	private void write(OutputStream os, String attachNo, String fileName) throws IOException, SQLException, NamingException {

		byte[] content = load(attachNo, fileName);

		// When no row matched, or the blob is null or empty, a short text message in the platform
		// default charset is written in place of the file.
		if ((content == null) || (content.length == 0)) {
			content = "No file has been uploaded to EC yet.".getBytes();
		}

		os.write(content);
		os.flush();
	}

	private byte[] load(String attachNo, String fileName) throws IOException, SQLException, NamingException {
		log.debug(">> ViewAttachment.load()");

		byte[] result = null;

		String sql = "SELECT file_content FROM FILE_ATTACHMENT WHERE attachment_no=? AND file_name=?";

		// Get Connection
		try (Connection conn = ConnectionFactory.getConnection()) {

			try (PreparedStatement stmt = conn.prepareStatement(sql)) {

				// Parameters are bound in the order of the SQL placeholders: attachment number,
				// then file name.
				stmt.setString(1, attachNo);
				stmt.setString(2, fileName);

				log.debug("Running sql=" + sql);

				try (ResultSet rs = stmt.executeQuery()) {

					// Only the first matching row is used.
					if (rs.next()) {
						Blob blob = rs.getBlob(1);

						if (blob != null) {
							result = IOUtils.toByteArray(blob.getBinaryStream());
						}
					}
				}
			}
		}

		return result;
	}
}
