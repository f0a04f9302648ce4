/*
 * Renders a set of browser viewports onto one Flash writer, one viewport after another. export
 * takes the page format and writer from the document properties and fixes the paging options. For
 * each viewport it then creates a printer, picks a scale with setAppropriateScale so the content
 * fits one page where it can, and prints onto a single shared Graphics2D, saving writer state
 * after each print. The graphics and writer are released at the end whether or not printing
 * failed. The variant taking headers and footers ignores them, and the sectioned variant is
 * unsupported.
 */
package coldfusion.document;

import coldfusion.document.spi.DocumentExportException;
import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.DocumentSectionProperties;
import coldfusion.document.spi.Exporter;
import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.document.spi.PageNoCallbackHandler;
import coldfusion.tagext.lang.PresentationTag;

import com.lowagie.text.DocumentException;

import ice.pilots.notsupported.ThePilot;
import ice.storm.Pilot;
import ice.storm.StormPrinter;
import ice.storm.Viewport;
import ice.storm.print.StormPageFormat;

import java.awt.Graphics2D;
import java.io.IOException;
import java.net.URL;
import java.util.List;

public class BreezeSlideExporter implements Exporter {

    /**
     * Starts from the caller's scale, or 2.0 when scale is not positive, and lowers it until the
     * content fits one page. The page count is read after each setStormPageFormat call, so it is
     * taken at the scale just set.
     */
    private static void setAppropriateScale(StormPrinter printer, StormPageFormat pageFormat, double scale) {
        double defaultScale = 2.0;
        if (scale > 0)
            defaultScale = scale;
        //use default scale (2.0) unless pages would be too small
        double vscale = pageFormat.getImageableHeight() / printer.getDimension().getHeight();
        double hscale = pageFormat.getImageableWidth() / printer.getDimension().getWidth();

        //a user scale that fits on one page is used as is
        if (scale > 0) {
            pageFormat.setScale(scale);
            printer.setStormPageFormat(pageFormat);
            if (printer.getPageCount() == 1) {
                return;
            }
        }
        // calcScale is the smaller fit ratio, capped at defaultScale. Example: imageable 600x800
        // over content 400x500 gives hscale 1.5 and vscale 1.6, so calcScale is 1.5; with no user
        // scale, defaultScale stays 2.0 because 1.5 is not below 1.0. A calcScale of 0.8 would set
        // defaultScale to 1.0.
        double calcScale = hscale < vscale ? hscale : vscale;
        calcScale = calcScale < defaultScale ? calcScale : defaultScale;
        defaultScale = calcScale < 1.0 ? 1.0 : defaultScale;
        pageFormat.setScale(defaultScale);
        printer.setStormPageFormat(pageFormat);
        // Bisects between defaultScale, which gave more than one page, and calcScale. A midpoint
        // giving more than one page becomes the new upper limit, otherwise the new lower limit,
        // until the two are within 0.001. defaultScale is left at the last midpoint tried.
        if (printer.getPageCount() > 1) {
            // Use binary search to get max scale for 1 page
            double ulimit = defaultScale;
            double llimit = calcScale;
            while (ulimit - llimit > 0.001) {
                defaultScale = (ulimit + llimit) / 2;
                pageFormat.setScale(defaultScale);
                printer.setStormPageFormat(pageFormat);
                if (printer.getPageCount() > 1) {
                    ulimit = defaultScale;
                } else {
                    llimit = defaultScale;
                }
            }
        }
        //shrink further if the content is still wider than the imageable area
        hscale = pageFormat.getImageableWidth() / printer.getDimension().getWidth();
        // The width ratio is re-read after the scale has been applied; if the content is still
        // wider, the scale shrinks by that ratio, e.g. 1.5 times 0.9 gives 1.35.
        if (hscale < 1) {
            defaultScale *= hscale;
        }

        // Truncates to three decimals: 1.23789 becomes 1237, then 1.237.
        defaultScale = (int) (defaultScale * 1000);
        defaultScale /= 1000;
        pageFormat.setScale(defaultScale);
        printer.setStormPageFormat(pageFormat);

    }

    public void export(Viewport[] viewports, DocumentProperties documentProps,
                    HeaderFooterContentProvider headerCP, HeaderFooterContentProvider footerCP,
                    PageNoCallbackHandler pageCBH, URL externalCfm) throws DocumentExportException {
        // Headers, footers, the page-number callback and the external template are ignored; only
        // the viewports and document properties are used.
        export(viewports, documentProps);
    }

    public void export(Viewport[] viewports, DocumentProperties documentProps,
                    DocumentSectionProperties documentSectionProps, HeaderFooterContentProvider headerCP,
                    HeaderFooterContentProvider footerCP, PageNoCallbackHandler pageCBH, URL externalCfm,
                    List sectionList) throws DocumentExportException {
        throw new UnsupportedOperationException();
    }


    public void export(Viewport[] viewports, DocumentProperties documentProps) throws DocumentExportException {

        StormPageFormat pageFormat = documentProps.getStormPageFormat();
        Graphics2D g2d = null;
        FlashWriter fw = null;
        try {

            fw = (FlashWriter) documentProps.getWriter();

            double scale = documentProps.getScale();
            // Scale-to-fit is off so that the scale later set by setAppropriateScale is the one
            // applied.
            pageFormat.setScaleToFitEnabled(false);

            pageFormat.setTextWrapping(true);
            pageFormat.setHtmlSmartPaging(false);
            double sWidth = pageFormat.getPageWidth();
            double sHeight = pageFormat.getPageHeight();

            // One graphics context of full page size, with the layout margin passed to the writer,
            // is shared by every viewport.
            g2d = fw.createGraphics((float) sWidth, (float) sHeight, documentProps.getPageLayout().getMargin());

            for (int i = 0; i < viewports.length; i++) {
                Pilot pilot = viewports[i].getPilot();
                if (pilot instanceof ThePilot) // skip content that has no supporting pilot
                {
                    continue;
                }
                StormPrinter printer = pilot.createPrinter();
                printer.setStormPageFormat(pageFormat);
                setAppropriateScale(printer, pageFormat, scale);
                try {
                    printer.print(g2d);
                } catch (Exception ex) {
                    // Any print failure aborts the whole export; the finally still saves writer
                    // state for this viewport.
                    throw new PresentationTag.PresentationException(ex);
                } finally {
                    fw.saveState();
                }
            }
        } catch (DocumentException ex) {
            throw new DocumentExportException(ex);
        } finally {
            // Cleanup runs on success and on failure; an IOException from close replaces any
            // exception already thrown.
            if (g2d != null) {
                g2d.dispose();
            }
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException ex) {
                    throw new DocumentExportException(ex);
                }
            }
        }
    }
}
