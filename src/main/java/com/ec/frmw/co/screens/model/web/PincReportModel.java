package com.ec.frmw.co.screens.model.web;

import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PincReportModel extends AbstractWebModel implements DocumentModel {

	/** log */
  private static final Logger log = Logger.getLogger(PincReportModel.class);
	
  public String toXml() throws ViewEventException {
  	log.debug("\n\ntoXml\n\n");
  	
    ResultSet rs = null;
  	PreparedStatement stmt = null;
  	Connection conn = null;
  	// Counted in units of 1024 characters, not bytes, because the buffer below is a char array.
  	int maxKB = 5; // Default read maximum 5 KB of the log file
  	
  	Reader charStream = null;
  	
  	String xml = "<data>" +
		"  <class name=\"LOG\">" +
		"    <property name=\"TEXT\"/>" +
		"  </class>" +
		"  <object name=\"LOG\">" +
		"    <property name=\"TEXT\">no log found</property>" +
		"  </object>" +
		"</data>";  
  
  	try {
  		final XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
  		
  		// Arguments other than daytime, reportType and maxKB are ignored. A maxKB value that is
  		// not an integer throws NumberFormatException, which is not among the exceptions caught
  		// below.
  		final Iterator i = this.getConfiguration().elementIterator("arg");
      String daytime = "";
      String reportType = "";
      for (; i.hasNext();) {
	    final Element arg = (Element) i.next();
	    log.debug("Args: "+arg.attributeValue("name"));
	    if( "daytime".equalsIgnoreCase(arg.attributeValue("name")) ) {
	    	Object value = xmlResolveArgs.resolveArgumentValue(arg, getViewEvent());
	    	daytime = value.toString();
	    	log.debug("DAYTIME:"+daytime);
	    }
	    if( "reportType".equalsIgnoreCase(arg.attributeValue("name")) ) {
	    	Object value = xmlResolveArgs.resolveArgumentValue(arg, getViewEvent());
	    	reportType = value.toString();
	    	log.debug("REPORT TYPE:"+reportType);
	    }
	    
	    
	    if( "maxKB".equalsIgnoreCase(arg.attributeValue("name")) ) {
	    	Object value = xmlResolveArgs.resolveArgumentValue(arg, getViewEvent());
	    	maxKB = Integer.parseInt(value.toString());
	    	log.debug("MAXKB:"+maxKB);
	    }
      }
      
	    if(daytime.length() > 0) {
	    	conn = ConnectionFactory.getConnection(getViewEvent().getUserPrincipal());
		    // Matches the stored daytime by its text form, so daytime must be given exactly as
		    // year-month-day, a literal T, then hours, minutes and seconds. Only the first
		    // matching row is read.
		    final String sql = "select t.REPORT_TEXT from CTRL_PINC_REPORT t where to_char(t.daytime, 'YYYY-MM-DD\"T\"HH24:MI:SS') = ?" 
		    	+ " and t.REPORT_TYPE = ?";  
		    log.debug("CLOB SQL:\n"+sql);
		    stmt = conn.prepareStatement(sql);
		    stmt.setString(1, daytime);
		    stmt.setString(2, reportType);
		    rs = stmt.executeQuery();
		    if(rs.next()) {
		    	
		    	//Get Clob: -> java.sql.Clob
		    	Clob logClob = rs.getClob("REPORT_TEXT");
		    	if(logClob!=null) {
			    	
					// The chunk is cut to a third of the limit when three chunks would exceed it.
					// With maxKB 5 the limit is 5120, and the chunk becomes 1706 characters.
					int bufLen = 8*1024; // Read chunk of characters.
					// Reduce read chunk if maxKB is small
					if (3*bufLen > maxKB*1024 )
						bufLen = ((maxKB*1024) / 3);

					log.debug("Read chunk char_stream "+bufLen+" bytes.");
					log.debug("MaxKB char_stream "+maxKB+" KB.");

					int pos = 0;
					// Holds the limit plus one spare chunk, so each read of bufLen characters has
					// room: 5120 plus 1706 gives 6826.
					char cbuf[] = new char[ (maxKB*1024) + bufLen ];
					int chars_read = 0;
					boolean truncated = false;
					
					log.debug("About to read CLOB...");
					
					charStream = logClob.getCharacterStream();
					
		    	  // keep only the last part of the text when the buffer is full
		    	  while((chars_read = charStream.read(cbuf,pos,bufLen)) >= 0) {
		    	  	pos = pos + chars_read;
		    	  	// When the next read might not fit, the oldest chunk is dropped and the rest
		    	  	// moved to the front. With 1706-character reads, pos goes 1706, 3412, 5118,
		    	  	// 6824; at 6824 it shifts back to 5118, so roughly the last 5118 characters
		    	  	// are kept.
		    	  	if( pos + bufLen > cbuf.length ) {
		    	  		pos = pos - bufLen;
		    	  		System.arraycopy(cbuf, bufLen, cbuf, 0, pos);
		    	  		truncated = true;
		    	  	}
		    	  }
				
					log.debug("...done. Read ["+chars_read+"] bytes.");
		    	  
		    	  // CLOB => String
		    	  String logFileTxt = new String(cbuf,0,pos);
		    	  // The note reports pos, the number of characters actually kept after trimming.
		    	  if(truncated) {
		    	  	logFileTxt = "\nNOTE: Log file is to large to be shown. Only the last " + pos + " bytes will be shown below:\n\n" + logFileTxt;
		    	  }
		    	  // keep a CDATA end marker in the text from closing the section
		    	  logFileTxt = logFileTxt.replace("]]>", "]]]]><![CDATA[>");
		    
		    		//Put in xml string...
				    xml =  "<data>" +
							"  <class name=\"LOG\">" +
							"    <property name=\"TEXT\"/>" +
							"  </class>" +
							"  <object name=\"LOG\">" +
							"    <property name=\"TEXT\"><![CDATA[" + logFileTxt + "]]></property>" +
							"  </object>" +
							"</data>";
		    	}
		    }
	    }
  	}
  	catch(OutOfMemoryError m) {
  		// A large maxKB can make the buffer allocation fail with OutOfMemoryError, which is
  		// reported as a ViewEventException naming the configured size.
  		final String msg = "OutOfMemoryError error, not enought memory to handle log file buffer of size ["+maxKB+"KB]";
  		log.error(msg + ".",m);
			throw new ViewEventException(msg + ": " + m.getMessage(), m);				
  	}
  	catch (NamingException | SQLException | IOException e) {
  		log.debug(e.getMessage(),e);
			throw new ViewEventException(e.getMessage(), e);			
		} finally {
		  // The character stream is closed after the connection cleanup; a failure while closing
		  // it is only logged.
		  ConnectionFactory.cleanUp(conn, stmt, rs);
		  if(charStream != null) {
		  	try {
					charStream.close();
				} catch (IOException e1) {
					log.error("Got an exception: "+ e1.getMessage(),e1);
				}
		  }

		}
  	return xml;
  }
  
  /**
	 * Get current xml from the model as a DOM4J Document.
	 * 
	 * @return Document
	 */
	@Override
	public Document toDocument() throws ViewEventException {
  	
  	log.debug("\n\ntoDocument\n\n");
  	
    try {
    	// Whatever XML toXml builds, including text wrapped in CDATA, is parsed here; a parse
    	// failure becomes a ViewEventException.
    	final String xmlString = toXml();
      return DocumentHelper.parseText(xmlString);
    } catch (DocumentException e) {
      log.debug(e.getMessage(),e);
      throw new ViewEventException(e.getMessage(), e);
    }
  }
}
