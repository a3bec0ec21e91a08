package com.ec.eccommon.dao.model.ejb.util;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;

import java.sql.Connection;

import org.dom4j.Document;

/**
 * Reads and saves the objects of DAO classes as data documents.
 */
public interface DAO {

    String JNDI_GLOBAL_NAME = "EcDAO";

    /** The objects of the query's class, filtered by its property values and its sql/where text. */
    Document getObjects(Document query, Connection conn) throws DAOException;

    /** Creates, modifies and removes the document's objects, in document order. */
    void changeObjects(Document doc, Connection conn) throws DAOException;

    /** The class of the query with one blank create object. */
    Document getEmptyRow(Document query) throws DAOException;

    /** The revision columns of the object with that id (and daytime, when given). */
    Document getRevisionInfo(String className, String id, String daytime) throws DAOException;
}
