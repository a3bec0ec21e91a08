package com.ec.frmw.co.screens.model.web;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccommon.dao.model.ejb.util.DAO;
import com.ec.eccommon.dao.model.ejb.util.DAOUtil;
import com.ec.eccommon.genericmodel.model.web.GenericUtilModel;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

public class GroupModelNavSubModel extends AbstractWebModel implements DocumentModel
{
  private final static Logger log = Logger.getLogger(GroupModelNavSubModel.class.getName());

  private DAO dao;
  private ViewEvent viewEvent;
  private String viewId;

  /**
   * Compiled once and shared by all instances; they select the CLASS_NAME property whose datavalue
   * holds the parenthesized class list, the where element that gets the extra SQL, and the query's
   * two date bounds.
   */
  private static XPath propertyXPath = DocumentHelper.createXPath("/data/object/property[@name='CLASS_NAME']");
  private static XPath sqlXPath = DocumentHelper.createXPath("/data/object/sql/where");
  private static XPath fromDateXPath = DocumentHelper.createXPath("/data/query/fromdate");
  private static XPath toDateXPath = DocumentHelper.createXPath("/data/query/todate");

  /**
   * Regex patterns, with the dollar signs escaped, for the placeholders replaced in the target
   * condition; $DATE$ is replaced by the from date.
   */
  private static final String ARG_FROMDATE = "\\$FROMDATE\\$";
  private static final String ARG_TODATE   = "\\$TODATE\\$";
  private static final String ARG_DATE     = "\\$DATE\\$";
  
  /**
   * Set from the request in init; target is the class name that is taken out of the class list and
   * added back under the date and condition filter.
   */
  private String condition;
  private String target;

  @Override
  public void init(ViewEvent viewEvent) throws WebModelInitException
  {
    super.init(viewEvent);
    this.viewId = viewEvent.getViewID();
    try
    {
      log.debug("Initializing GroupModelNavSubModel");
      this.viewEvent = viewEvent;

      this.dao = DAOUtil.getDAO();

    }
    catch (NamingException e)
    {
      // A failed DAO lookup is wrapped, so the model cannot be used unless init succeeds.
      throw new WebModelInitException("Failed to initialize GroupModelNavSubModel", e);
    }
    // Read after the try; either one is null when the request lacks the parameter, and changeQuery
    // treats a null or empty condition as 1 = 1.
    this.condition = viewEvent.getParameter("RetrieveArgs.TARGETCONDITION");
    this.target    = viewEvent.getParameter("RetrieveArgs.TARGET");
  }
 
  public String toXml() throws ViewEventException
  {
    String xml = null;
    try
    {
      xml = XMLFormatHelper.toXml(toDocument());
    }
    catch (IOException e)
    {
      throw new ViewEventException("Error parsing document", e);
    }
    return xml;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.ec.eccore.model.DocumentModel#toDocument()
   */
  @Override
  public Document toDocument() throws ViewEventException
  {
    if (log.isDebugEnabled())
    {
      log.debug("condition: " + condition + ",target: "+ target);
    }

    // Helpers are created on each call, so no result or argument state carries over between calls.
    GenericUtilModel genericUtilModel = new GenericUtilModel();
    XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
    XMLFormatHelper result = new XMLFormatHelper();

    // Set only when info logging is on, and the elapsed time is computed only under the same
    // check.
    long daoStartTime = 0;

    try
    {
      // parse arguments
      Iterator<Element> i = this.getConfiguration().elementIterator("arg");
      // Args are handled in document order, so an xmlMerge or transform acts on whatever result
      // the preceding daoQueryXml produced, and a later daoQueryXml replaces the result document.
      while (i.hasNext())
      {
        Element param = i.next();
        if ("daoQueryXml".equalsIgnoreCase(param.attributeValue("name")))
        {
          // get query document
          XMLFormatHelper queryXml = new XMLFormatHelper();
          // The resolved value of the daoQueryXml arg itself is the URL of the query document.
          queryXml.getDocumentFromUrl((String) xmlResolveArgs.resolveArgumentValue(param, this.viewEvent), true);
          // check for arguments
          List<Element> argNodes = param.selectNodes("arg");
          Map<String, Object> arguments = new HashMap<String, Object>();
          for (Element arg : argNodes)
          {
            String name = arg.attributeValue("name");
            Object value = xmlResolveArgs.resolveArgumentValue(arg, viewEvent);

            // A child named substituteAllArgs is applied to the query at once; every other child
            // is collected by name and substituted in a single pass afterwards, and a duplicate
            // name keeps its last value.
            if ("substituteAllArgs".equalsIgnoreCase(name))
            {
              genericUtilModel.substituteAllArgs(queryXml, (String) value, viewEvent);
            }
            else
            {
              arguments.put(name, value);
            }
          }
          // substitute arguments in query document
          queryXml.replaceArguments(arguments);
          // changeQuery runs after substitution, so the date and where text that it reads are
          // already resolved.
          queryXml.addFunctionalObject(this.viewId);
          changeQuery(queryXml);

          if (log.isDebugEnabled())
          {
            log.debug("Calling DAO, with query:\n" + queryXml.toXml());
          }

          if (log.isInfoEnabled())
          {
            log.info("Calling DAO");
            daoStartTime = System.currentTimeMillis();
          }

          // perform query with DAO
          result.setDocument(this.dao.getObjects(queryXml.getDocument(), null));

          if (log.isInfoEnabled())
          {
            long totalTime = System.currentTimeMillis() - daoStartTime;
            log.info("DAO has returned ["+ totalTime+"ms]");
          }

          if (log.isDebugEnabled())
          {
            log.debug("DAO has returned: \n" + result.toXml());
          }
        } // XML MERGE
        else if ("xmlMerge".equalsIgnoreCase(param.attributeValue("name")))
        {
          String url = (String) xmlResolveArgs.resolveArgumentValue(param, this.viewEvent);
          genericUtilModel.performeXmlMerge(result, url, param, viewEvent);
        } // TRANSFORM
        else if ("transform".equalsIgnoreCase(param.attributeValue("name")))
        {
          genericUtilModel.doTransformation(result, param, viewEvent);
        }
      } // while
    }
    catch (DAOException | SQLException | NamingException | TransformerException | IOException | DocumentException ex)
    {
      // Any checked failure is logged and rethrown with the same message, so processing stops at
      // the first failing arg.
      log.error("Got an exception: " + ex.getMessage(), ex);
      throw new ViewEventException(ex.getMessage(), ex);
    }
    return result.getDocument();
  }

  /**
   * Appends SQL to the where text that drops the target from the class_name list and admits target
   * rows only through the exists check; the query must contain the CLASS_NAME property, the where
   * element and both date elements.
   */
  private void changeQuery(XMLFormatHelper helper) throws SQLException, NamingException
  {
    Document doc = helper.getDocument();
    Element propertyElement  = (Element) propertyXPath.selectSingleNode(doc);
    Element sqlElement       = (Element) sqlXPath.selectSingleNode(doc);
    Element fromDateElement  = (Element) fromDateXPath.selectSingleNode(doc);
    Element toDateElement    = (Element) toDateXPath.selectSingleNode(doc);
    String classes           = propertyElement.attributeValue("datavalue");
    String sql               = sqlElement.getTextTrim();
    String fromDate          = fromDateElement.getTextTrim();
    String toDate            = toDateElement.getTextTrim();
    
    // For example, with target B, ('A','B','C') becomes ('A',,'C') and then ('A','C'); ('B','C')
    // becomes (,'C') and then ('C'); ('B') becomes (), which selects the first branch below.
    classes = DAOHelper.replaceString(classes, "'" + target + "'", "");
    classes = DAOHelper.replaceString(classes, ",)", ")");
    classes = DAOHelper.replaceString(classes, "(,", "(");
    classes = DAOHelper.replaceString(classes, ",,", ",");

    // replace arguments in condition; without a condition the target is only kept to the date window.
    String resolvedCondition = this.condition == null || "".equals(this.condition) ? "1 = 1" : this.condition.replaceAll(ARG_FROMDATE, fromDate).replaceAll(ARG_TODATE, toDate).replaceAll(ARG_DATE, fromDate);

    // Quotes are doubled so that the values fit inside the single-quoted SQL literals below.
    String targetLiteral   = toLiteral(target);
    String fromDateLiteral = toLiteral(fromDate);
    String toDateLiteral   = toLiteral(toDate);

    // When the target was the only listed class, class_name is fixed to the target; otherwise the
    // other listed classes pass without the check and only the target must pass it.
    if ("()".equals(classes))
    {
      // A source row counts when its daytime is at or before the to date and its end_date is after
      // the from date; a null end_date falls back to the from date plus one day, so it always
      // passes that test.
      String addSql = " and class_name = '"
        + targetLiteral
        + "' and exists (select 'a' from "
        + getSourceName()
        + " o where o.object_id = tv_groups.object_id and"
        
        + " to_date('" + toDateLiteral + "','YYYY-MM-DD\"T\"HH24:MI:SS') >= o.daytime and"
        + " to_date('" + fromDateLiteral + "','YYYY-MM-DD\"T\"HH24:MI:SS') < nvl(o.end_date, to_date('" + fromDateLiteral + "','YYYY-MM-DD\"T\"HH24:MI:SS') + 1) and "

        + resolvedCondition + ")";
      sqlElement.setText(sql + "" + addSql);
    }
    else
    {
      String addSql = " and (class_name in "
        + classes
        + " or (class_name = '"
        + targetLiteral
        + "' and exists (select 'a' from "
        + getSourceName()
        + " o where o.object_id = tv_groups.object_id and"
        
        + " to_date('" + toDateLiteral + "','YYYY-MM-DD\"T\"HH24:MI:SS') >= o.daytime and"
        + " to_date('" + fromDateLiteral + "','YYYY-MM-DD\"T\"HH24:MI:SS') < nvl(o.end_date, to_date('" + fromDateLiteral + "','YYYY-MM-DD\"T\"HH24:MI:SS') + 1) and "
          
        + resolvedCondition + ")))";
      sqlElement.setText(sql + "" + addSql);
    }

  }

  /**
   * Doubles each single quote; null passes through unchanged.
   */
  private static String toLiteral(String value)
  {
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Looks up the source table for target in dao_meta and reads only the first row; returns null
   * when no row matches or the stored value is null or empty.
   */
  private String getSourceName() throws SQLException, NamingException
  {
    String sql = "select SOURCE_NAME from dao_meta where class_name = ? and rownum = 1";
    String source = null;

    if (log.isDebugEnabled())
    {
      log.debug("sql used to get source name: " + sql + "\nclassName: " + target);
    }

    // Connection, statement and result set are closed by try-with-resources, even when the query
    // throws.
    try (Connection conn = ConnectionFactory.getConnection();
         PreparedStatement pstmt = conn.prepareStatement(sql))
    {
      pstmt.setString(1, target);
      try (ResultSet rs = pstmt.executeQuery())
      {
        if (rs.next())
        {
          String data = rs.getString(1);
          if (data != null && !"".equals(data))
          {
            source = data;
          }
        }
      }
    }
    return source;
  }
}
