package com.ec.frmw.co.screens.model.web;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccommon.dao.model.ejb.navigator.NavigatorModel;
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

public class NavigationSubModel extends AbstractWebModel implements DocumentModel
{
  private final static Logger log = Logger.getLogger(NavigationSubModel.class.getName());
  private DAO dao;
  private ViewEvent viewEvent;
  private String viewId;
  /**
   * Shared compiled XPaths for the CLASS_NAME property holding the parenthesized class list and
   * for the where element that gets the extra SQL.
   */
  private static XPath propertyXPath = DocumentHelper.createXPath("/data/object/property[@name='CLASS_NAME']");
  private static XPath sqlXPath = DocumentHelper.createXPath("/data/object/sql/where");

  /**
   * Filled from the request in init; bfprofile is turned into a class name through NavigatorModel
   * when changeQuery runs.
   */
  private String condition;
  private String target;
  private String bfprofile;


  @Override
  public void init(ViewEvent viewEvent) throws WebModelInitException
  {
    this.viewId = viewEvent.getViewID();
    try
    {
      log.debug("Initializing NavigationSubModel");
      this.viewEvent = viewEvent;

      this.dao = DAOUtil.getDAO();

    }
    catch (NamingException e)
    {
      // A failed DAO lookup is wrapped, so the model cannot be used unless init succeeds.
      throw new WebModelInitException("Failed to initialize NavigationSubModel", e);
    }
    this.condition = viewEvent.getParameter("RetrieveArgs.TARGETCONDITION");
    this.target = viewEvent.getParameter("RetrieveArgs.TARGET");
    // Any of these may be null when the parameter is absent; changeQuery skips a step whose value
    // is null or empty.
    this.bfprofile = viewEvent.getParameter("RetrieveArgs.BFPROFILE");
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
      log.debug("condition: " + condition + ",target: " + target + ", bfprofile: " + bfprofile);
    }

    GenericUtilModel genericUtilModel = new GenericUtilModel();
    XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
    XMLFormatHelper result = new XMLFormatHelper();

    long daoStartTime = 0;

    try
    {
      // parse arguments
      Iterator<Element> i = this.getConfiguration().elementIterator("arg");
      // Args are processed in document order; merges and transforms act on the result of the
      // preceding daoQueryXml, and a later daoQueryXml replaces the result.
      while (i.hasNext())
      {
        Element param = i.next();
        if ("daoQueryXml".equalsIgnoreCase(param.attributeValue("name")))
        {
          // get query document
          XMLFormatHelper queryXml = new XMLFormatHelper();
          queryXml.getDocumentFromUrl((String) xmlResolveArgs.resolveArgumentValue(param, this.viewEvent), true);
          // check for arguments
          List<Element> argNodes = param.selectNodes("arg");
          Map<String, Object> arguments = new HashMap<String, Object>();
          for (Element arg : argNodes)
          {
            String name = arg.attributeValue("name");
            Object value = xmlResolveArgs.resolveArgumentValue(arg, viewEvent);

            // substituteAllArgs is applied to the query immediately; the other children are
            // collected by name, with the last value kept for a repeated name, and replaced in one
            // pass below.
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
          queryXml.addFunctionalObject(this.viewId);
          // The where text and class list are adjusted only after arguments are substituted, so
          // they are read in resolved form.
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
    catch (DocumentException | TransformerException | NamingException | DAOException | SQLException | IOException ex)
    {
      // Checked failures from any step are logged and rethrown with the same message, stopping at
      // the first failing arg.
      log.error("Got an exception: " + ex.getMessage(), ex);
      throw new ViewEventException(ex.getMessage(), ex);
    }
    return result.getDocument();
  }

  /**
   * Both steps can apply in the same call, and then the profile SQL is appended after the
   * condition SQL.
   */
  private void changeQuery(XMLFormatHelper helper) throws SQLException, NamingException
  {
    Document doc = helper.getDocument();
    Element propertyElement = (Element) propertyXPath.selectSingleNode(doc);
    Element sqlElement = (Element) sqlXPath.selectSingleNode(doc);

    if (this.condition != null && !"".equals(this.condition))
    {
      String classes = propertyElement.attributeValue("datavalue");
      String sql = sqlElement.getTextTrim();
      // The list starts with an opening parenthesis, so a listed name is found at index 1 or
      // later; when the name is absent, indexOf gives -1 and the step is skipped.
      if (classes.indexOf("'" + target + "'") > 0)
      {
        // Removes the CLASS_NAME property from the query document; the class filter is then
        // carried by the SQL appended below.
        propertyElement.detach();
        // For example, target B turns ('A','B') into ('A',) and then ('A'), while ('B') becomes ()
        // and takes the single-class branch.
        classes = DAOHelper.replaceString(classes, "'" + target + "'", "");
        classes = DAOHelper.replaceString(classes, ",)", ")");
        classes = DAOHelper.replaceString(classes, "(,", "(");
        classes = DAOHelper.replaceString(classes, ",,", ",");

        String addSql;
        if ("()".equals(classes))
        {
          // Unlike the group model, the condition is inserted as given, with no date placeholders
          // replaced and no 1 = 1 fallback, because this branch runs only for a non-empty
          // condition.
          addSql = " and class_name = '"
            + toLiteral(target)
            + "' and exists (select 'a' from "
            + getSourceName()
            + " o where o.object_id = TV_NAV_MODEL_OBJ_RELATION.object_id and "
            + condition
            + ")";
        }
        else
        {
          addSql = " and (class_name in "
            + classes
            + " or (class_name = '"
            + toLiteral(target)
            + "' and exists (select 'a' from "
            + getSourceName()
            + " o where o.object_id = TV_NAV_MODEL_OBJ_RELATION.object_id and "
            + condition
            + ")))";
        }
        sqlElement.setText(sql + addSql);
      }
    }
    if (this.bfprofile != null && !"".equals(this.bfprofile))
    {
      // The profile step reads the CLASS_NAME attribute again from the element, which keeps its
      // value after being detached, so it starts from the original list and not from the one
      // reduced above.
      String className = NavigatorModel.getProfileClassName(this.bfprofile);
      String classes = propertyElement.attributeValue("datavalue");
      if (classes.indexOf("'" + className + "'") > 0)
      {
        propertyElement.detach();
        String sql = sqlElement.getTextTrim();
        classes = DAOHelper.replaceString(classes, "'" + className + "'", "");
        classes = DAOHelper.replaceString(classes, ",)", ")");
        classes = DAOHelper.replaceString(classes, "(,", "(");
        classes = DAOHelper.replaceString(classes, ",,", ",");
        String addSql;
        if ("()".equals(classes))
        {
          // An object of the profile class passes only if its id appears in that class's source
          // table with a bf_profile equal to a profile_code set up for the requested bf_code.
          addSql = " and class_name = '"
            + toLiteral(className)
            + "' and object_id in (select c.object_id from bf_profile_setup b, "
            + getSourceName(className)
            + " c where b.bf_code = '"
            + toLiteral(bfprofile)
            + "' and b.profile_code = c.bf_profile)";
        }
        else
        {
          addSql = " and (class_name in "
            + classes
            + " or (class_name = '"
            + toLiteral(className)
            + "' and object_id in (select c.object_id from bf_profile_setup b, "
            + getSourceName(className)
            + " c where b.bf_code = '"
            + toLiteral(bfprofile)
            + "' and b.profile_code = c.bf_profile)))";
        }
        sqlElement.setText(sql + addSql);
      }
    }
  }

  /**
   * Doubles each single quote for use inside SQL string literals; null passes through unchanged.
   */
  private static String toLiteral(String value)
  {
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Uses the target class taken from the request.
   */
  private String getSourceName() throws SQLException, NamingException
  {
    return getSourceName(this.target);
  }

  /**
   * Reads the first dao_meta row for the class and returns its SOURCE_NAME, or null when there is
   * no row or the value is null or empty; try-with-resources closes the connection, statement and
   * result set.
   */
  private String getSourceName(String className) throws SQLException, NamingException
  {
    String sql = "select SOURCE_NAME from dao_meta where class_name = ? and rownum = 1";
    String source = null;

    if (log.isDebugEnabled())
    {
      log.debug("sql used to get source name: " + sql + "\nclassName: " + className);
    }

    try (Connection conn = ConnectionFactory.getConnection();
         PreparedStatement pstmt = conn.prepareStatement(sql))
    {
      pstmt.setString(1, className);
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
