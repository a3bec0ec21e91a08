package com.ec.frmw.workflow.screens.model.web;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOClass;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOProperty;
import com.ec.eccommon.dao.model.ejb.ecdb.DaoMetaClassEJB;
import com.ec.eccommon.dao.model.ejb.util.DAO;
import com.ec.eccommon.dao.model.ejb.util.DAOUtil;
import com.ec.eccommon.genericmodel.model.web.GenericUtilModel;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.view.web.ViewEventException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;

public class ApprovalVersions extends AbstractWebModel implements DocumentModel {
  private static final Logger log = Logger.getLogger(ApprovalVersions.class);

  private ViewEvent viewEvent;
  private DAO dao;

  @Override
  public Document toDocument() throws ViewEventException {

    XMLFormatHelper result = new XMLFormatHelper();

    String recId = viewEvent.getParameter("RetrieveArgs.taskListDetail.RECORD_REF_ID");
    String className = viewEvent.getParameter("RetrieveArgs.taskListDetail.CLASS_NAME");

    GenericUtilModel genericUtilModel;

    try {

      DAOClass daoClass = getDaoClass(className);

      String id = null;

      // Collected from the matched row but only written to the debug log.
      List<String> allValues = new ArrayList<String>();
      List<DAOProperty> allProp = daoClass.getAllProperties();

      String language = TextResourceHelper.findLanguageCustomProperty();
      // The language code is pasted into SQL string literals, so it is limited to letters, digits,
      // hyphens and underscores.
      if (!Pattern.compile("[-a-zA-Z_0-9]*").matcher(language.trim()).matches()) {
        throw new ViewEventException("'" + language + "' is not a valid language code.");
      }

      StringBuffer sb = new StringBuffer();

      sb.append("select ");
      for (int i = 0; i < allProp.size(); i++) {
        DAOProperty daoproperty = allProp.get(i);
        String propertyName = daoproperty.getPropertyName();

        // Property names are concatenated into the select list, so each is checked before use.
        if (!TextResourceHelper.isValidSqlObjectName(propertyName)) {
          throw new ViewEventException("'" + propertyName + "' is not a valid property name. ");
        }
        if (i > 0) {
          sb.append(", ");
        }

        // Types.DATE columns come back as text: year-month-day, a literal T,
        // then 24-hour time. The text is aliased to the property name so reading by that name
        // still works.
        if (daoproperty.getSqlDataType() == Types.DATE) {
          // The alias, when set, is the source expression, and the formatted text takes the
          // property name. Example: alias s.start_date on START_DATE gives to_char(s.start_date,
          // 'YYYY-MM-DD"T"HH24:MI:SS') START_DATE.
          sb.append("to_char(").append(daoproperty.getAlias() != null ? daoproperty.getAlias() : propertyName).append(", ").append("'YYYY-MM-DD\"T\"HH24:MI:SS'").append(") ").append(propertyName);
        } else if (daoproperty.isViewTranslateOn()) {
          if (daoproperty.getAlias() != null) {
            // Translated properties are passed through ecdp_language.translate in the chosen
            // language, still named after the property.
            sb.append("ecdp_language.translate(" + daoproperty.getAlias() + ", '" + language + "') ");
            sb.append(propertyName);
          } else {
            sb.append("ecdp_language.translate(" + propertyName + ", '" + language + "') ");
            sb.append(propertyName);
          }
        } else {
          if (daoproperty.getAlias() != null) {
            // Produces "alias PROPERTY", so the expression is read back under the property name
            // below.
            sb.append(daoproperty.getAlias());
            sb.append(" ");
          }
          sb.append(propertyName);
        }

        if (daoproperty.getPresentation() != null) {
          // The presentation expression becomes an extra column named pres_<property>; it is not
          // read from the result set below.
          sb.append(", ").append(daoproperty.getPresentation()).append(" pres_").append(propertyName);
        }
      }
      // Record status and approval state are code values, translated to display text in the same
      // language.
      sb.append(", ecdp_language.translate(ec_prosty_codes.code_text(RECORD_STATUS, 'RECORD_STATUS'), '" + language
          + "') RECORD_STATUS ");

      sb.append(", REV_NO");
      sb.append(", REV_TEXT");
      sb.append(", APPROVAL_BY");
      sb.append(", to_char(APPROVAL_DATE, 'YYYY-MM-DD\"T\"HH24:MI:SS') APPROVAL_DATE");

      sb.append(", ecdp_language.translate(ec_prosty_codes.code_text(APPROVAL_STATE, 'APPROVAL_STATE'), '" + language
          + "') APPROVAL_STATE ");

      // The source name from the class metadata is also concatenated into the FROM clause, so it
      // is validated too.
      if (!TextResourceHelper.isValidSqlObjectName(daoClass.getSourceName())) {
        throw new ViewEventException("Source Name '" + daoClass.getSourceName() + "' given by DAO_META is not valid. ");
      }
      sb.append(" from ");
      sb.append(daoClass.getSourceName());
      sb.append(" where ");
      // The record id is bound as a parameter rather than concatenated.
      sb.append("rec_id = ?");

      if (log.isDebugEnabled()) {
        log.debug("sql: " + sb.toString() + ", recId: " + recId);
      }

      try (Connection conn = ConnectionFactory.getConnection();
          PreparedStatement pstmt = conn.prepareStatement(sb.toString());) {

        pstmt.setString(1, recId);

        try (ResultSet rs = pstmt.executeQuery();) {
          // Only the first matching row is read; with no row, id stays null.
          if (rs.next()) { // check that we have something
            // The object key is derived from the row using the class's key properties and is later
            // passed to getRevisionInfo.
            id = daoClass.getKey(rs);

            for (int i = 0; i < allProp.size(); i++) {
              allValues.add(rs.getString(allProp.get(i).getPropertyName()));
            }
            allValues.add(rs.getString("RECORD_STATUS"));
            allValues.add(rs.getString("REV_NO"));
            allValues.add(rs.getString("REV_TEXT"));
            allValues.add(rs.getString("APPROVAL_BY"));
            allValues.add(rs.getString("APPROVAL_DATE"));
            allValues.add(rs.getString("APPROVAL_STATE"));
          }
        }
      }
      if (log.isDebugEnabled()) {
        log.debug("allValues: " + allValues + ", id: " + id);
      }
      // No matching record yields a null document instead of an error.
      if (id == null) {
        return null;
      }

      if (log.isDebugEnabled()) {
        log.debug("Calling DAO.getRevisionInfo(" + className + ", " + recId + ")....");
      }
      // Revision info is fetched by class name and the derived key, not by the raw record id.
      result.setDocument(dao.getRevisionInfo(className, id, null));

      genericUtilModel = new GenericUtilModel();

      // The approval_version layout is merged into the revision document held by result.
      genericUtilModel.performeXmlMerge(result, "/com.ec.frmw.workflow.screens/layout/approval_version.xml", null,
          viewEvent);

    } catch (TransformerException | DAOException | SQLException | NamingException ae) {
      log.error("Got an exception: " + ae.getMessage(), ae);
      throw new ViewEventException(ae.getMessage(), ae);
    }

    return result.getDocument();
  }

  @Override
  public void init(ViewEvent viewEvent) throws WebModelInitException {
    try {
      log.debug("Initializing GenericDaoModel");
      this.viewEvent = viewEvent;

      // A failed DAO lookup makes initialisation fail, without the naming exception attached.
      dao = DAOUtil.getDAO();

    } catch (NamingException e) {
      throw new WebModelInitException();
    }
  }

  public String toXml() throws ViewEventException {

    try {
      return XMLFormatHelper.toXml(this.toDocument());
    } catch (IOException e) {
      // Serialization IOExceptions are reported as a ViewEventException.
      throw new ViewEventException("Error parsing document", e);
    }

  }

  private DAOClass getDaoClass(String className) {
    // Object ids are defined on the DaoClass

    return DaoMetaClassEJB.getInstance().getClassObject(className);

  }
}
