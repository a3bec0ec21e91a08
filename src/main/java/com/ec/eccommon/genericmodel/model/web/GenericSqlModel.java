/*
 * Turns one SQL query into a data document. Each sqlXml arg loads a query document, and runQuery
 * replaces the result with the rows of that query. Each xmlMerge arg then merges a layout into
 * whatever the result holds at that point. runQuery opens its own connection on every call, builds
 * the class properties from the result set metadata and adds one object per row. It uses dataType
 * to fold JDBC column types into the names DATE, NUMBER and STRING.
 */
package com.ec.eccommon.genericmodel.model.web;

import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.List;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Screen model over one SQL query. Its args are read when the document is built, in order:
 * {@code sqlXml} names a query document {@code <data><class name="C"/><sql>select ...</sql></data>}
 * whose rows become C objects, one property per column; {@code xmlMerge} merges a layout into the
 * result.
 */
public class GenericSqlModel extends AbstractWebModel implements DocumentModel {

    private static final Logger log = Logger.getLogger(GenericSqlModel.class);

    public Document toDocument() throws ViewEventException {
        XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
        GenericUtilModel genericUtilModel = new GenericUtilModel();
        XMLFormatHelper result = new XMLFormatHelper();
        try {
            // Args are handled in document order; a second sqlXml replaces the rows of the first,
            // and other arg names are skipped.
            for (Element param : (List<Element>) getConfiguration().elements("arg")) {
                String name = param.attributeValue("name");
                if ("sqlXml".equalsIgnoreCase(name)) {
                    XMLFormatHelper queryXml = new XMLFormatHelper();
                    queryXml.getDocumentFromUrl((String) xmlResolveArgs.resolveArgumentValue(param, getViewEvent()));
                    result.setDocument(runQuery(queryXml.getDocument()));
                } else if ("xmlMerge".equalsIgnoreCase(name)) {
                    String url = (String) xmlResolveArgs.resolveArgumentValue(param, getViewEvent());
                    genericUtilModel.performeXmlMerge(result, url, param, getViewEvent());
                }
            }
        } catch (DocumentException | TransformerException | SQLException | NamingException e) {
            log.error("Got an exception: " + e.getMessage(), e);
            throw new ViewEventException(e.getMessage(), e);
        }
        return result.getDocument();
    }

    private Document runQuery(Document query) throws SQLException, NamingException {
        // The class name and the SQL are read by XPath from the query document, and the SQL runs
        // exactly as written, with no bound parameters.
        String className = query.valueOf("/data/class/@name");
        String sql = query.valueOf("/data/sql");
        if (log.isDebugEnabled()) {
            log.debug("Running query of " + className + ": " + sql);
        }
        Element dataEl = DocumentHelper.createElement("data");
        Element classEl = dataEl.addElement("class").addAttribute("name", className);
        try (Connection conn = ConnectionFactory.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql);
                ResultSet rs = pstmt.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                // Column labels are used rather than column names, and they are upper-cased, so
                // "select id as obj_id" yields a property named OBJ_ID.
                classEl.addElement("property").addAttribute("name", meta.getColumnLabel(i).toUpperCase())
                        .addAttribute("datatype", dataType(meta.getColumnType(i)));
            }
            while (rs.next()) {
                Element objectEl = dataEl.addElement("object").addAttribute("name", className)
                        .addAttribute("status", "unchanged");
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // SQL NULL becomes an empty datavalue, so a null and an empty string look the
                    // same in the document.
                    String value = rs.getString(i) == null ? "" : rs.getString(i);
                    // For DATE, TIMESTAMP and TIMESTAMP_WITH_TIMEZONE columns, the getString text
                    // is replaced by the timestamp in ISO form, through a calendar in the default
                    // time zone. A null timestamp keeps the empty value.
                    Timestamp time = "DATE".equals(dataType(meta.getColumnType(i))) ? rs.getTimestamp(i) : null;
                    if (time != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(time);
                        value = DateHelper.toIsoDate(calendar);
                    }
                    objectEl.addElement("property").addAttribute("name", meta.getColumnLabel(i).toUpperCase())
                            .addAttribute("datavalue", value);
                }
            }
        }
        return DocumentHelper.createDocument(dataEl);
    }

    /**
     * Every JDBC type not listed, such as VARCHAR, CHAR, BOOLEAN or TIME, becomes STRING. For
     * example, Types.BIGINT gives NUMBER and Types.TIME gives STRING.
     */
    private static String dataType(int sqlType) {
        switch (sqlType) {
        case Types.DATE:
        case Types.TIMESTAMP:
        case Types.TIMESTAMP_WITH_TIMEZONE:
            return "DATE";
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.SMALLINT:
        case Types.DOUBLE:
        case Types.FLOAT:
        case Types.REAL:
            return "NUMBER";
        default:
            return "STRING";
        }
    }
}
