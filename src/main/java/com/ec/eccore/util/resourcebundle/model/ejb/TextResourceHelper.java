package com.ec.eccore.util.resourcebundle.model.ejb;

import com.ec.eccore.util.CacheMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.customise.model.ejb.PropertyIsNotAUserTypeException;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Text resources of the screens.
 */
public class TextResourceHelper {

    private static final Logger log = Logger.getLogger(TextResourceHelper.class);

    /** The preference holding the language of the texts a user sees. */
    public static final String LANGUAGE_PROPERTY_KEY = "/com/ec/eccore/locale/language";

    private static final Pattern SQL_OBJECT_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*(\\.[A-Za-z][A-Za-z0-9_$#]*)?");

    /** Removes CR and LF, so that a value cannot break a header line. */
    public static String removeCRLF(String text) {
        return text == null ? null : text.replace("\r", "").replace("\n", "");
    }

    /**
     * The session user's language from the preferences; the default locale when the preference
     * cannot be read.
     */
    public static String findLanguageCustomProperty() {
        try {
            Object language = CustomiseMgr.getCustomiseView().getProperty(LANGUAGE_PROPERTY_KEY).getUserValue();
            if (language != null) {
                return language.toString();
            }
        } catch (NamingException | FinderException | PropertyIsNotAUserTypeException e) {
            log.warn("Cannot read the preference " + LANGUAGE_PROPERTY_KEY, e);
        }
        return Locale.getDefault().toString();
    }

    /** True for a table, view, column or function name, optionally with its schema: no quotes, spaces or SQL. */
    public static boolean isValidSqlObjectName(String name) {
        return name != null && SQL_OBJECT_NAME.matcher(name).matches();
    }

    /**
     * The text resources of the session user's locale: source text to translation, read from the
     * translation tables once per locale and kept in "TextResourceBundle::resourceBundles".
     */
    public ResourceBundle getResource() {
        Locale locale = getUserLocale();
        ResourceBundle bundle = (ResourceBundle) CacheMgr.get("TextResourceBundle::resourceBundles", locale.toString());
        if (bundle == null) {
            bundle = new TranslationBundle(locale, loadTranslations(locale));
            CacheMgr.put("TextResourceBundle::resourceBundles", locale.toString(), bundle);
        }
        return bundle;
    }

    /** The translation of a text into the session user's language, or the text itself when there is none. */
    public String doTranslation(String text) {
        ResourceBundle bundle = getResource();
        return bundle.containsKey(text) ? bundle.getString(text) : text;
    }

    private static Locale getUserLocale() {
        String userId = ECSessionContext.getUserId();
        Locale locale = (Locale) CacheMgr.get("TextResourceHelper::userLocaleCache", userId);
        if (locale == null) {
            locale = Locale.forLanguageTag(findLanguageCustomProperty().replace('_', '-'));
            CacheMgr.put("TextResourceHelper::userLocaleCache", userId, locale);
        }
        return locale;
    }

    private static Map<String, String> loadTranslations(Locale locale) {
        Map<String, String> translations = new HashMap<String, String>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionFactory.getConnection();
            stmt = conn.prepareStatement("select s.source, t.target from t_basis_language_source s, t_basis_language_target t "
                    + "where t.source_id = s.source_id and t.language_id = ?");
            stmt.setString(1, locale.toString());
            rs = stmt.executeQuery();
            while (rs.next()) {
                translations.put(rs.getString(1), rs.getString(2));
            }
            log.debug("Loaded " + translations.size() + " text resources for " + locale);
        } catch (SQLException | NamingException e) {
            throw new IllegalStateException("Cannot load the text resources of " + locale, e);
        } finally {
            ConnectionFactory.cleanUp(conn, stmt, rs);
        }
        return translations;
    }

    /** Translations of one locale. */
    private static class TranslationBundle extends ResourceBundle {

        private final Locale locale;
        private final Map<String, String> translations;

        TranslationBundle(Locale locale, Map<String, String> translations) {
            this.locale = locale;
            this.translations = translations;
        }

        @Override
        public Locale getLocale() {
            return locale;
        }

        @Override
        protected Object handleGetObject(String key) {
            return translations.get(key);
        }

        @Override
        public Enumeration<String> getKeys() {
            return Collections.enumeration(translations.keySet());
        }
    }
}
