package com.ec.frmw.co.screens.util;

import java.awt.print.Pageable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.standard.PrinterName;

import org.apache.log4j.Logger;

/**
 * Class with helper methods to handle printing.
 */
public class PrintHelper {
    private static Logger log = Logger.getLogger(PrintHelper.class);

    /**
     * Read once when the class loads, so later changes to the log level do not affect this flag.
     */
    private static boolean isDebug = log.isDebugEnabled();

    /**
     * Print a document using the supplied printservice and jobName.
     * @param printServiceName name of the printservice to use
     * @param doc the document that should be printed
     * @param jobName the name of the print job
     * @throws PrintJobException if the job could not be printed.
     */
    public static void print(String printServiceName, Pageable doc, String jobName) throws PrintJobException {
        // Null means no printer matched the name, which is reported as PrintJobException.
        PrintService printService = getPrintServiceFromName(printServiceName);
        if (printService == null) {
            throw new PrintJobException("Did not find any print service for "+printServiceName);
        }
        PrinterJob printJob = PrinterJob.getPrinterJob();
        // A PrinterException from any step, including setting the service, is wrapped in
        // PrintJobException.
        try {
            printJob.setPrintService(printService);
            printJob.setJobName(jobName);
            printJob.setPageable(doc);
            if (isDebug) {
                log.debug("Sending print job "+jobName+" to printer "+printService.getName());
            }
            printJob.print();
        }
        catch (PrinterException e) {
            throw new PrintJobException("Not able to print "+e.getMessage(),e);
        }
    }
        
    //This method returns a printservice for a printer that has the supplied name
    private static PrintService getPrintServiceFromName(String printServiceName) {
        // Looks up printers by exact PrinterName with no locale. The null flavor accepts services
        // of any document flavor.
        AttributeSet aset = new HashAttributeSet();
        aset.add(new PrinterName(printServiceName,null));
        PrintService[] ps = PrintServiceLookup.lookupPrintServices(null,aset);
        if (ps.length > 0) {
            // When several printers share the name, the first one found is used and a warning is
            // logged.
            if (ps.length > 1) {
                log.warn("There are more than one print services ("+ps.length+") "+ " defined for name "+printServiceName+" returning the first one");
            }
            return ps[0];
        }
        return null;
    }
}
