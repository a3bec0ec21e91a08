/*
 * Tests the PInC report, view generation, share validation, signature checks, text resource cache
 * clearing and printing, mostly by running screens through FrontController's action and view
 * commands and checking printed statuses and database rows. Screens are built inline per test, and
 * actions that need no objects get the EMPTY event. sign makes real enveloping XML signatures from
 * a PKCS12 keystore on the test classpath, so VerifySignatureAction sees a valid, a mismatched, an
 * altered and an expired case. The print test calls PrintHelper directly and reads back the page
 * images it writes under the directory named by ec.print.dir.
 */
package com.ec.frmw.co.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ec.EcTestCase;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.frmw.co.screens.util.PrintHelper;
import com.ec.frmw.co.screens.util.PrintJobException;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.imageio.ImageIO;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Reports, view generation, share validation, signatures and printing, run through FrontController.
 */
public class ReportsSignaturesTest extends EcTestCase {

    /**
     * A data root with no objects, passed through file each time an action needs an event but no
     * objects.
     */
    private static final String EMPTY = "<data/>";

    @Test
    public void pincReportIsGeneratedAndShown() throws Exception {
        String screen = file("<screen id='/co/pinc'><model class='com.ec.frmw.co.screens.model.web.PincReportModel'>"
                + "<arg name='daytime' value='RetrieveArgs.DAYTIME' valuetype='requestParam'/>"
                + "<arg name='reportType' value='RetrieveArgs.REPORT_TYPE' valuetype='requestParam'/>"
                + "<arg name='maxKB' value='5'/></model>"
                + "<action name='generate'><businessaction class='com.ec.frmw.co.screens.model.ejb.PInCReportAction'/></action></screen>");
        // The generate action takes REPORT_TYPE and DAYTIME as plain request parameters, while the
        // view reads RetrieveArgs.DAYTIME and RetrieveArgs.REPORT_TYPE.
        String out = run("action", screen, "generate", file(EMPTY), "REPORT_TYPE=FULL", "DAYTIME=2026-03-01T08:00:00");
        assertTrue(out, out.contains("status 0") && out.contains("committed"));
        // The report was generated at 08:00 and is still found by a daytime at the end of the same
        // day.
        String report = run("view", screen, "RetrieveArgs.DAYTIME=2026-03-01T23:59:59", "RetrieveArgs.REPORT_TYPE=FULL");
        // The FULL report lists applications in this order and then tables, one line each with a
        // type prefix.
        assertTrue(report, report.contains("APPLICATION - frmw\nAPPLICATION - co\n"));
        assertTrue(report, report.contains("TABLE - CTRL_PINC_REPORT\n") && report.contains("TABLE - PKI_SIGNATURE\n"));

        // A RELEASE report is refused with status 2 when no release tag is present, and the action
        // rolls back.
        out = run("action", screen, "generate", file(EMPTY), "REPORT_TYPE=RELEASE", "DAYTIME=2026-03-02T08:00:00");
        assertTrue(out, out.contains("status 2: Release tag is missing!") && out.contains("rolled back"));
    }

    @Test
    public void viewGenerationReportsLoggedErrors() throws Exception {
        // Each action runs GenerateViewsAction with one sql arg: a valid view, a view over a
        // missing table, and an insert that logs a GENCODEERROR line the way a failed generation
        // would.
        String screen = file("<screen id='/co/gen'>"
                + "<action name='good'><businessaction class='com.ec.frmw.co.screens.model.ejb.GenerateViewsAction'>"
                + "<arg name='sql' value='CREATE OR REPLACE VIEW v_test_split AS SELECT owner_id, split_share FROM objects_split'/>"
                + "</businessaction></action>"
                + "<action name='bad'><businessaction class='com.ec.frmw.co.screens.model.ejb.GenerateViewsAction'>"
                + "<arg name='sql' value='CREATE OR REPLACE VIEW v_test_bad AS SELECT x FROM no_such_table'/>"
                + "</businessaction></action>"
                + "<action name='logs'><businessaction class='com.ec.frmw.co.screens.model.ejb.GenerateViewsAction'>"
                + "<arg name='sql' value=\"insert into t_temptext (id, text, line_number) values ('GENCODEERROR', 'View V_A is invalid', 1)\"/>"
                + "</businessaction></action></screen>");
        String out = run("action", screen, "good", file(EMPTY));
        assertTrue(out, out.contains("status 0"));
        // The view exists and can be queried after the good action; no split row has owner NONE,
        // so the count is 0.
        assertEquals("0", query("select count(*) from v_test_split where owner_id = 'NONE'"));

        out = run("action", screen, "bad", file(EMPTY));
        // The database's own error message is passed through as the status 2 text.
        assertTrue(out, out.contains("status 2: Table \"NO_SUCH_TABLE\" not found"));

        // The error the generation logs in its own transaction is found, and rolled back with it.
        out = run("action", screen, "logs", file(EMPTY));
        // The message is a fixed heading, a blank line, then the logged text, here View V_A is
        // invalid.
        assertTrue(out, out.contains("status 2: Building the view(s) failed!!\n Invalid view(s) in DB!\n\nView V_A is invalid")
                && out.contains("rolled back"));
        // The logged row is gone, so the rollback covered the GENCODEERROR insert too.
        assertEquals("0", query("select count(*) from t_temptext where id = 'GENCODEERROR'"));
    }

    @Test
    public void sharesMustAddUpToHundredPercent() throws Exception {
        // OIL shares of 0.7 and 0.3 add up to 1.0 for SPLIT_OWNER on one day, while the single GAS
        // share is 0.5.
        sql("insert into objects_split (object_id, owner_id, class_name, fluid_type, daytime, split_share) values "
                + "('S1', 'SPLIT_OWNER', 'WELL_SPLIT', 'OIL', timestamp '2026-01-01 00:00:00', 0.7),"
                + "('S2', 'SPLIT_OWNER', 'WELL_SPLIT', 'OIL', timestamp '2026-01-01 00:00:00', 0.3),"
                + "('S3', 'SPLIT_OWNER', 'WELL_SPLIT', 'GAS', timestamp '2026-01-01 00:00:00', 0.5)");
        String screen = file("<screen id='/co/split'><action name='save'>"
                + "<businessaction class='com.ec.frmw.co.screens.model.ejb.ValidateShareBusinessAction'/></action></screen>");
        // The event modifies only S1, and its DAYTIME is the date at which the shares are checked.
        String event = file("<data><class name='WELL_SPLIT'/><object name='WELL_SPLIT' status='modify'><id>S1</id>"
                + "<property name='DAYTIME' datavalue='2026-02-01T00:00:00'/></object></data>");
        // The navigator parameters pick the owner and fluid type whose shares are summed; for OIL,
        // 0.7 + 0.3 = 1.0 passes.
        String out = run("action", screen, "save", event, "RetrieveArgs.nav.NAV_OBJECT_ID=SPLIT_OWNER",
                "RetrieveArgs.nav.FLUID_TYPE=OIL");
        assertTrue(out, out.contains("status 0") && out.contains("committed"));
        out = run("action", screen, "save", event, "RetrieveArgs.nav.NAV_OBJECT_ID=SPLIT_OWNER",
                "RetrieveArgs.nav.FLUID_TYPE=GAS");
        // For GAS the one share of 0.5 is shown as 50 %, and the date comes from the event's
        // DAYTIME, printed to the minute.
        assertTrue(out, out.contains("status 2: The shares of SPLIT_OWNER at 2026-02-01T00:00 add up to 50 %, not 100 %"));
    }

    @Test
    public void signaturesAreVerified() throws Exception {
        // verify reads sign_id from the RetrieveArgs.SIGN_ID request parameter; noid has no arg,
        // to show the refusal when there is no id.
        String screen = file("<screen id='/co/sign'><action name='verify'>"
                + "<businessaction class='com.ec.frmw.co.screens.model.ejb.VerifySignatureAction'>"
                + "<arg name='sign_id' value='RetrieveArgs.SIGN_ID' valuetype='requestParam'/></businessaction></action>"
                + "<action name='noid'><businessaction class='com.ec.frmw.co.screens.model.ejb.VerifySignatureAction'/></action></screen>");
        // One signature over the March text, made with the signer entry, is reused for the first
        // three rows.
        String signed = sign("Approved: well W1 March", "signer");
        // SIG1 stores the text that was signed; SIG2 stores a different text under the same
        // signature; SIG3 has its signed XML altered after signing, so the digest no longer
        // matches; SIG4 is signed with the expired entry.
        sql("insert into pki_signature (sign_id, document, signed_document) values ('SIG1', 'Approved: well W1 March', '" + signed + "'),"
                + "('SIG2', 'Approved: well W2 March', '" + signed + "'),"
                + "('SIG3', 'Approved: well W1 March', '" + signed.replace("well W1 March", "well W1 April") + "'),"
                + "('SIG4', 'Approved: well W1 March', '" + sign("Approved: well W1 March", "expired") + "')");
        String out = run("action", screen, "verify", file(EMPTY), "RetrieveArgs.SIGN_ID=SIG1");
        assertTrue(out, out.contains("status 0: Document verified"));
        // A verified signature sets the row's status column to VERIFIED.
        assertEquals("VERIFIED", query("select status from pki_signature where sign_id = 'SIG1'"));

        // Failed checks end with status 1, while missing input at noid ends with status 2.
        out = run("action", screen, "verify", file(EMPTY), "RetrieveArgs.SIGN_ID=SIG2");
        assertTrue(out, out.contains("status 1: The signed document differs from the stored document"));
        // The failed check still writes NOT_VERIFIED to the row.
        assertEquals("NOT_VERIFIED", query("select status from pki_signature where sign_id = 'SIG2'"));
        out = run("action", screen, "verify", file(EMPTY), "RetrieveArgs.SIGN_ID=SIG3");
        assertTrue(out, out.contains("status 1: The signature is not valid"));
        out = run("action", screen, "verify", file(EMPTY), "RetrieveArgs.SIGN_ID=SIG4");
        assertTrue(out, out.contains("status 1: The signer's certificate has expired"));
        out = run("action", screen, "noid", file(EMPTY));
        assertTrue(out, out.contains("status 2: No signature id to verify"));
    }

    @Test
    public void clearedTextResourcesShowChangedTranslations() throws Exception {
        // The language id comes from the helper's own locale, so the inserted translations match
        // whatever locale it loads.
        String language = new TextResourceHelper().getResource().getLocale().toString();
        sql("insert into t_basis_language_source (source_id, source) values (11001, 'Close'), (11002, 'Open')",
                "insert into t_basis_language_target (source_id, language_id, target) values (11001, '" + language
                        + "', 'Lukk'), (11002, '" + language + "', 'Opne')");
        String screen = file("<screen id='/co/text'><action name='clear'>"
                + "<businessaction class='com.ec.frmw.co.screens.model.ejb.ClearTextResourceCache'/></action></screen>");
        // The finally block deletes the seeded rows even when an assertion fails.
        try {
            // The first clear makes sure the helper reads the newly inserted translations.
            run("action", screen, "clear", file(EMPTY));
            assertEquals("Lukk", new TextResourceHelper().getResource().getString("Close"));
            sql("update t_basis_language_target set target = 'Steng' where source_id = 11001");
            // After the update the old translation is still returned, which shows that texts are
            // served from a cache until it is cleared.
            assertEquals("Lukk", new TextResourceHelper().getResource().getString("Close"));
            String out = run("action", screen, "clear", file(EMPTY));
            assertTrue(out, out.contains("ClearTextResourceCache: status 0"));
            // After the second clear the changed translation is read, and the unchanged one is
            // still there.
            assertEquals("Steng", new TextResourceHelper().getResource().getString("Close"));
            assertEquals("Opne", new TextResourceHelper().getResource().getString("Open"));
        } finally {
            sql("delete t_basis_language_target where source_id in (11001, 11002)",
                    "delete t_basis_language_source where source_id in (11001, 11002)");
        }
    }

    @Test
    public void printHelperRendersPagesOfTheNamedPrinter() throws Exception {
        // ec.print.dir is a process-wide system property and is left set after the test.
        File dir = Files.createTempDirectory("print").toFile();
        System.setProperty("ec.print.dir", dir.getPath());
        // The printable draws its one-based page number an inch (72 points) in from the top left
        // and answers PAGE_EXISTS for any index; the Book decides how many pages there are.
        Printable printable = (g, format, page) -> {
            g.drawString("Page " + (page + 1), 72, 72);
            return Printable.PAGE_EXISTS;
        };
        Book book = new Book();
        // Two pages with the default PageFormat, which is US Letter, 612 points wide.
        book.append(printable, new PageFormat(), 2);
        // ECPRINTER is the print service name; the pages are written under a subdirectory of that
        // name as report-1.png and report-2.png.
        PrintHelper.print("ECPRINTER", book, "report");
        File[] pages = new File(dir, "ECPRINTER").listFiles();
        assertEquals(2, pages.length);
        // A width of 612 pixels for 612 points means the page is drawn at one pixel per point.
        assertEquals(612, ImageIO.read(new File(dir, "ECPRINTER/report-2.png")).getWidth());
        // An unknown printer name must throw PrintJobException naming the printer; fail() catches
        // the case where no exception is thrown.
        try {
            PrintHelper.print("NO_PRINTER", book, "report");
            fail();
        } catch (PrintJobException e) {
            assertEquals("Did not find any print service for NO_PRINTER", e.getMessage());
        }
    }

    /** An enveloping XML signature of the text with the keystore entry's key and certificate. */
    private static String sign(String text, String alias) throws Exception {
        // Loads the keystore from the test classpath; the alias picks both the private key and the
        // certificate.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(ReportsSignaturesTest.class.getResourceAsStream("/reports/signer.p12"), "changeit".toCharArray());
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // XML signatures need namespace-aware DOM nodes.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().newDocument();
        // Inclusive canonicalisation, RSA with SHA-256, and one SHA-256 reference to #doc, which
        // points at the Object given the Id doc below.
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                Collections.singletonList(factory.newReference("#doc", factory.newDigestMethod(DigestMethod.SHA256, null))));
        KeyInfoFactory kif = factory.getKeyInfoFactory();
        // The certificate goes into the KeyInfo as X509Data, so a verifier can read it from the
        // signed XML and check its validity dates.
        X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
        // The text is placed in an Object inside the Signature, which makes it enveloping, and
        // signing appends the whole Signature element to the empty document.
        factory.newXMLSignature(signedInfo, kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(cert)))),
                Collections.singletonList(factory.newXMLObject(Collections.singletonList(new DOMStructure(doc.createTextNode(text))), "doc", null, null)),
                null, null).sign(new DOMSignContext((PrivateKey) keyStore.getKey(alias, "changeit".toCharArray()), doc));
        StringWriter xml = new StringWriter();
        // An identity transform turns the DOM into text; the result is put inside single-quoted
        // SQL literals, so the signed text must not contain an apostrophe.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
        return xml.toString();
    }
}
