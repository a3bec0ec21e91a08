package com.ec.eccore.util.resourcebundle.model.ejb;

/**
 * Text resources of the screens.
 */
public class TextResourceHelper {

    /** Removes CR and LF, so that a value cannot break a header line. */
    public static String removeCRLF(String text) {
        return text == null ? null : text.replace("\r", "").replace("\n", "");
    }
}
