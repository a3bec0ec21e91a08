package com.ec.eccommon.dao.model.ejb.ecdb;

import java.sql.Types;

/**
 * One property of a DAO class, as a row of dao_meta describes it.
 */
public class DAOProperty {

    private final String propertyName;
    private final String dataType;
    private final boolean key;
    private final String alias;
    private final String presentation;
    private final boolean viewTranslate;

    public DAOProperty(String propertyName, String dataType, boolean key, String alias, String presentation,
            boolean viewTranslate) {
        this.propertyName = propertyName;
        this.dataType = dataType == null ? "STRING" : dataType.toUpperCase();
        this.key = key;
        this.alias = alias;
        this.presentation = presentation;
        this.viewTranslate = viewTranslate;
    }

    public String getPropertyName() {
        return propertyName;
    }

    /** STRING, NUMBER, DATE or BOOLEAN. */
    public String getDataType() {
        return dataType;
    }

    /** The java.sql.Types code of the data type. */
    public int getSqlDataType() {
        if ("DATE".equals(dataType)) {
            return Types.DATE;
        }
        if ("NUMBER".equals(dataType)) {
            return Types.NUMERIC;
        }
        return Types.VARCHAR;
    }

    public boolean isKey() {
        return key;
    }

    /** The source expression read under the property's name, or null when it is a column. */
    public String getAlias() {
        return alias;
    }

    /** The expression that presents the value, or null. */
    public String getPresentation() {
        return presentation;
    }

    public boolean isViewTranslateOn() {
        return viewTranslate;
    }

    public String toString() {
        return propertyName;
    }
}
