/*
 * Resolves one key value out of a composite object id by looking up the class's key properties in
 * the DAO metadata cache, and also offers a string replace that passes null through.
 */
package com.ec.eccommon.dao.model.ejb;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOClass;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOProperty;
import com.ec.eccommon.dao.model.ejb.ecdb.DaoMetaClassEJB;

import java.util.List;

import javax.ejb.EJBException;

/**
 * Helpers around DAO ids and text.
 */
public class DAOHelper {

    /** The value of one key property in an object id of the class. */
    public static String getKeyPropertyValueFromId(String className, String keyProperty, String id)
            throws DAOException {
        DAOClass daoClass;
        try {
            daoClass = DaoMetaClassEJB.getInstance().getClassObject(className);
        } catch (EJBException e) {
            // Metadata load failures are rewrapped so that callers only handle DAOException.
            throw new DAOException(e.getMessage(), e);
        }
        if (daoClass == null) {
            throw new DAOException("Unknown class " + className);
        }
        List<DAOProperty> keys = daoClass.getKeyProperties();
        List<String> values = daoClass.getId(id);
        // The id splits into one value per key, so A$7 against two keys gives A and 7; a count
        // mismatch is an error rather than a wrong pick.
        if (values.size() != keys.size()) {
            throw new DAOException("Id " + id + " does not match the keys " + keys + " of class " + className);
        }
        for (int i = 0; i < keys.size(); i++) {
            // Key names match without case, and the value at the same position is returned.
            if (keys.get(i).getPropertyName().equalsIgnoreCase(keyProperty)) {
                return values.get(i);
            }
        }
        throw new DAOException(keyProperty + " is not a key property of class " + className);
    }

    /** Replaces every occurrence of find in src. */
    public static String replaceString(String src, String find, String repl) {
        return src == null ? null : src.replace(find, repl);
    }
}
