/*
 * verifySignedDocument takes the signed XML text, a date and the expected plain text. It parses
 * the first XML signature, validates it through a key selector, checks that selector's certificate
 * at the date and compares the referenced object's text with the plain text. The selector and the
 * method share a one-element array, so the certificate is read only after validate has called the
 * selector. Outcomes come back as int codes, which getStatusString turns into messages, while
 * unreadable input is raised as PKIException. updateSignatureStatus is independent and writes a
 * boolean result to the row with the given sign id.
 */
package com.ec.eccore.controller.web.pki;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.io.StringReader;
import java.security.Key;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

import javax.naming.NamingException;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Verifies enveloping XML signatures (the signed text in a ds:Object, the signer's X.509
 * certificate in the KeyInfo) and records the result on {@code pki_signature}.
 */
public class SignatureHelper {

    /**
     * Codes returned by verifySignedDocument, tested in this order so the first failing check
     * wins; getStatusString gives the text for each.
     */
    public static final int VERIFIED = 0;
    public static final int NO_SIGNATURE = 1;
    public static final int INVALID_SIGNATURE = 2;
    public static final int CERTIFICATE_EXPIRED = 3;
    public static final int CERTIFICATE_NOT_YET_VALID = 4;
    public static final int DOCUMENT_MISMATCH = 5;

    private static final Logger log = Logger.getLogger(SignatureHelper.class);

    /**
     * Checks the signature over the signed document, the signer certificate at the given date and
     * that the signed content is the plain document; 0 when all hold, else the first failure.
     */
    public static int verifySignedDocument(String signedDocument, Date at, String plainText) throws PKIException {
        // Null, empty or whitespace-only input counts as no signature rather than a parse error.
        if (signedDocument == null || signedDocument.trim().isEmpty()) {
            return NO_SIGNATURE;
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Needed for the namespace-qualified lookup of Signature below and for DOM signature
            // validation.
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(signedDocument)));
            NodeList nodes = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
            // Only the first Signature element in the document is checked; any further ones are
            // ignored.
            if (nodes.getLength() == 0) {
                return NO_SIGNATURE;
            }
            // Shared with the key selector, which stores the certificate whose public key it hands
            // to validation.
            X509Certificate[] signer = new X509Certificate[1];
            DOMValidateContext context = new DOMValidateContext(new CertificateKeySelector(signer), nodes.item(0));
            XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
            // If the selector finds no certificate, it throws, which ends in a PKIException rather
            // than a status code.
            if (!signature.validate(context)) {
                return INVALID_SIGNATURE;
            }
            try {
                // Reached only after validation succeeded, so signer[0] holds the certificate the
                // key came from; a certificate valid until the end of one year is expired for any
                // at in the next.
                signer[0].checkValidity(at);
            } catch (CertificateExpiredException e) {
                return CERTIFICATE_EXPIRED;
            } catch (CertificateNotYetValidException e) {
                return CERTIFICATE_NOT_YET_VALID;
            }
            String signedText = signedContent(signature);
            // Exact string equality: a null plainText or any whitespace difference yields
            // DOCUMENT_MISMATCH.
            if (signedText == null || !signedText.equals(plainText)) {
                return DOCUMENT_MISMATCH;
            }
            return VERIFIED;
        } catch (MarshalException | XMLSignatureException e) {
            throw new PKIException("Not a valid signature: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new PKIException("Cannot read the signed document: " + e.getMessage(), e);
        }
    }

    /** Stores the result of a verification on the signature's row. */
    public static void updateSignatureStatus(String signId, boolean verified) throws SQLException, NamingException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            // The connection and statement go to ConnectionFactory.cleanUp in finally, whether or
            // not the update throws.
            conn = ConnectionFactory.getConnection();
            stmt = conn.prepareStatement("update pki_signature set status = ? where sign_id = ?");
            stmt.setString(1, verified ? "VERIFIED" : "NOT_VERIFIED");
            stmt.setString(2, signId);
            // An unknown signId updates zero rows without any error; the count is only logged.
            int rows = stmt.executeUpdate();
            if (log.isDebugEnabled()) {
                log.debug("Signature " + signId + " verified=" + verified + ", rows updated: " + rows);
            }
        } finally {
            ConnectionFactory.cleanUp(conn, stmt, null);
        }
    }

    /**
     * Codes outside 0 to 5 give a generic message that includes the number.
     */
    public static String getStatusString(int status) {
        switch (status) {
        case VERIFIED:
            return "Document verified";
        case NO_SIGNATURE:
            return "No signed document found";
        case INVALID_SIGNATURE:
            return "The signature is not valid";
        case CERTIFICATE_EXPIRED:
            return "The signer's certificate has expired";
        case CERTIFICATE_NOT_YET_VALID:
            return "The signer's certificate is not yet valid";
        case DOCUMENT_MISMATCH:
            return "The signed document differs from the stored document";
        default:
            return "Unknown signature status " + status;
        }
    }

    /** The text of the ds:Object that the signature's references cover. */
    private static String signedContent(XMLSignature signature) {
        // Returns the text of the first ds:Object that any reference points to; null when none is
        // referenced, which the caller treats as a mismatch.
        for (Object object : signature.getObjects()) {
            XMLObject xmlObject = (XMLObject) object;
            boolean referenced = false;
            for (Object ref : signature.getSignedInfo().getReferences()) {
                // Same-document references name an object by fragment, so an object with Id obj1
                // needs a reference URI of #obj1.
                referenced |= ("#" + xmlObject.getId()).equals(((Reference) ref).getURI());
            }
            if (referenced) {
                StringBuilder text = new StringBuilder();
                for (Object content : xmlObject.getContent()) {
                    // Only DOM content counts; the text of each node is appended in order, so any
                    // child markup is flattened to its text.
                    if (content instanceof DOMStructure) {
                        text.append(((DOMStructure) content).getNode().getTextContent());
                    }
                }
                return text.toString();
            }
        }
        return null;
    }

    /** Takes the verifying key from the X.509 certificate in the KeyInfo and keeps the certificate. */
    private static class CertificateKeySelector extends KeySelector {

        private final X509Certificate[] signer;

        CertificateKeySelector(X509Certificate[] signer) {
            this.signer = signer;
        }

        /**
         * Uses the first certificate found in any X509Data of the KeyInfo, whatever the purpose or
         * algorithm; the result returns that certificate's public key.
         */
        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
                XMLCryptoContext context) throws KeySelectorException {
            if (keyInfo != null) {
                for (Object info : keyInfo.getContent()) {
                    if (info instanceof X509Data) {
                        for (Object data : ((X509Data) info).getContent()) {
                            if (data instanceof X509Certificate) {
                                // Stored before returning so verifySignedDocument can later check
                                // the validity dates of this same certificate.
                                signer[0] = (X509Certificate) data;
                                final Key key = signer[0].getPublicKey();
                                return () -> key;
                            }
                        }
                    }
                }
            }
            // Thrown when the KeyInfo is missing or holds no certificate, so validation cannot
            // proceed.
            throw new KeySelectorException("No X.509 certificate in the signature");
        }
    }
}
