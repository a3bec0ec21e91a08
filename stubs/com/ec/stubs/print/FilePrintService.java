// Stand-in for a printer: a javax.print service that renders each page to a PNG file.
package com.ec.stubs.print;

import com.ec.eccore.util.ECProperties;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * A printer that takes Pageable and Printable documents and writes page n of job J to
 * {@code <ec.print.dir>/<printer>/J-n.png}, at 72 dots per inch.
 */
public class FilePrintService implements PrintService {

    private static final DocFlavor[] FLAVORS = { DocFlavor.SERVICE_FORMATTED.PAGEABLE,
            DocFlavor.SERVICE_FORMATTED.PRINTABLE };

    private final String name;
    private final PrintServiceAttributeSet attributes = new HashPrintServiceAttributeSet();

    public FilePrintService(String name) {
        this.name = name;
        attributes.add(new PrinterName(name, null));
        attributes.add(PrinterIsAcceptingJobs.ACCEPTING_JOBS);
    }

    public String getName() {
        return name;
    }

    public DocPrintJob createPrintJob() {
        return new FilePrintJob();
    }

    public PrintServiceAttributeSet getAttributes() {
        return new HashPrintServiceAttributeSet(attributes);
    }

    public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
        return category.cast(attributes.get(category));
    }

    public DocFlavor[] getSupportedDocFlavors() {
        return FLAVORS.clone();
    }

    public boolean isDocFlavorSupported(DocFlavor flavor) {
        for (DocFlavor supported : FLAVORS) {
            if (supported.equals(flavor)) {
                return true;
            }
        }
        return false;
    }

    public Class<?>[] getSupportedAttributeCategories() {
        return new Class<?>[] { JobName.class };
    }

    public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
        return category == JobName.class;
    }

    public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
        return null;
    }

    public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor,
            AttributeSet attributes) {
        return null;
    }

    public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
        return attrval instanceof JobName;
    }

    public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
        return null;
    }

    public ServiceUIFactory getServiceUIFactory() {
        return null;
    }

    /**
     * The service's attribute listeners are kept nowhere here. So they never hear of any change,
     * unlike a platform print service, which reports changes to its printer state to them.
     */
    public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FilePrintService && name.equals(((FilePrintService) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /** One job on this printer. */
    private class FilePrintJob implements DocPrintJob {

        public PrintService getPrintService() {
            return FilePrintService.this;
        }

        public PrintJobAttributeSet getAttributes() {
            return null;
        }

        /**
         * Job listeners are dropped, so no print job event, such as the job being completed, ever
         * reaches them. A platform print job sends these events as it runs.
         */
        public void addPrintJobListener(PrintJobListener listener) {
        }

        public void removePrintJobListener(PrintJobListener listener) {
        }

        public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
        }

        public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
        }

        /**
         * Each page is drawn in black on a white image at 72 dots per inch and saved as a PNG file
         * instead of going to a device. Of the request attributes only the job name is read. Any
         * character in it other than letters, digits, dot, underscore and hyphen becomes an
         * underscore, and with no name the files start with "job".
         */
        public void print(Doc doc, PrintRequestAttributeSet request) throws PrintException {
            JobName jobName = request == null ? null : (JobName) request.get(JobName.class);
            String job = (jobName == null ? "job" : jobName.getValue()).replaceAll("[^A-Za-z0-9._-]", "_");
            File dir = new File(ECProperties.get("ec.print.dir"), name);
            dir.mkdirs();
            try {
                Object data = doc.getPrintData();
                Pageable pageable = data instanceof Pageable ? (Pageable) data : null;
                int pages = pageable == null ? Pageable.UNKNOWN_NUMBER_OF_PAGES : pageable.getNumberOfPages();
                for (int i = 0; pages == Pageable.UNKNOWN_NUMBER_OF_PAGES || i < pages; i++) {
                    PageFormat format = pageable == null ? new PageFormat() : pageable.getPageFormat(i);
                    Printable printable = pageable == null ? (Printable) data : pageable.getPrintable(i);
                    BufferedImage image = new BufferedImage((int) Math.ceil(format.getWidth()),
                            (int) Math.ceil(format.getHeight()), BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = image.createGraphics();
                    g.setColor(Color.WHITE);
                    g.fillRect(0, 0, image.getWidth(), image.getHeight());
                    g.setColor(Color.BLACK);
                    int result = printable.print(g, format, i);
                    g.dispose();
                    if (result == Printable.NO_SUCH_PAGE) {
                        break;
                    }
                    ImageIO.write(image, "png", new File(dir, job + "-" + (i + 1) + ".png"));
                }
            } catch (IOException | PrinterException e) {
                throw new PrintException(e);
            }
        }
    }
}
