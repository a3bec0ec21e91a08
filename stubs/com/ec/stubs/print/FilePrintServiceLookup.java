// Stand-in for the printers of the operating system: javax.print lookup of the printers named in the settings.
package com.ec.stubs.print;

import com.ec.eccore.util.ECProperties;

import java.util.ArrayList;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.standard.PrinterName;

/**
 * Offers one {@link FilePrintService} for each name in the setting {@code ec.printers} (comma
 * separated); registered in META-INF/services/javax.print.PrintServiceLookup.
 */
public class FilePrintServiceLookup extends PrintServiceLookup {

    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        PrinterName wanted = attributes == null ? null : (PrinterName) attributes.get(PrinterName.class);
        List<PrintService> services = new ArrayList<PrintService>();
        for (PrintService service : getPrintServices()) {
            if ((flavor == null || service.isDocFlavorSupported(flavor))
                    && (wanted == null || wanted.getValue().equals(service.getName()))) {
                services.add(service);
            }
        }
        return services.toArray(new PrintService[0]);
    }

    public PrintService[] getPrintServices() {
        List<PrintService> services = new ArrayList<PrintService>();
        String names = ECProperties.get("ec.printers");
        if (names != null) {
            for (String name : names.split(",")) {
                if (!name.trim().isEmpty()) {
                    services.add(new FilePrintService(name.trim()));
                }
            }
        }
        return services.toArray(new PrintService[0]);
    }

    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    /**
     * This lookup names no default printer and always gives null. The platform lookup gives the
     * system's default printer when one is set.
     */
    public PrintService getDefaultPrintService() {
        return null;
    }
}
