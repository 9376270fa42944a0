/*
 * Paginates and prints an HTML layout. Each constructor lays the document out at the page format's
 * imageable size. getPageCount then re-lays it out at the current zoom, walks its box tree for
 * forced and natural break positions, and cuts the height into page rectangles. It also splits any
 * page crossed by a table wider than the page into more pages along column edges. The rectangles
 * are cached as four-point arrays; printPage clips and translates to one, paints the document,
 * then frames and embedded objects through fresh printers of their own, then page decorations.
 * Zoom, the page cache and the page format's changed-area flag are shared between these steps, so
 * getPageCount has to run after a page format or zoom change before pages are printed.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.Viewport;
import ice.storm.print.AbstractStormPrinter;
import ice.storm.print.PageDecoration;
import ice.storm.print.StormPageFormat;
import ice.util.Defs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

class ThePrinter extends AbstractStormPrinter {

    /**
     * An integer percentage read from the named setting with 77 as the given default, divided by
     * 100, so 0.77 by default; it shrinks the zoom whenever scale-to-fit is off, for example a
     * page scale of 1 becomes a zoom of round(256 * 0.77) = 197.
     */
    private final static double ZOOM_ADJUSTMENT_FACTOR = Defs.intProperty("ice.pilots.html4.printScaleAdjustment", 77) / 100.0;
    /**
     * One Point[4] per page in page order: top-left, top-right, bottom-left and bottom-right of
     * the page's region in document coordinates. printPage reads it by page index, so it must hold
     * numberOfPages entries.
     */
    private Vector pageLayoutCache = new Vector();
    private HTMLDocument htmlDocument;
    /**
     * Sorted natural break candidates with distinct y values; filled and read only inside
     * getPageCount, which sets it to null when done.
     */
    PageBreak[] naturalPageBreakArray = new PageBreak[0];
    /**
     * Integer y positions from blocks whose page break value is 1; recreated at the start of each
     * pagination because recordHorizontalPageBreaks adds to it, and set to null afterwards.
     */
    private Vector forcedPageBreaks = new Vector();
    /**
     * One entry per table wider than the imageable width, used to split pages sideways along
     * column edges.
     */
    private Vector naturalTablePageBreaks = new Vector();
    /**
     * Document width from the first layout at the imageable size; scale-to-fit divides the
     * imageable width by it, so it stays fixed as later zoom changes alter the layout width.
     */
    private int originalWidth = 0;

    /**
     * Filled with the viewport tree by the viewport constructor and only cleared by dispose.
     */
    private Vector viewports = null;
    /**
     * Root whose child frames and embedded objects are painted after the main document; null for
     * the constructors without a viewport.
     */
    private Viewport viewport = null;

    /**
     * Zoom in 256ths, so 256 is full size; the default is the adjustment factor applied to full
     * size.
     */
    private int zoom = (int) Math.round(256 * ZOOM_ADJUSTMENT_FACTOR);

    /**
     * Builds a print layout from the document data; the inherited page format must already be set,
     * since its imageable size drives the first layout and so originalWidth.
     */
    protected ThePrinter(StormData sdata, DDocument doc, CSSMatcher matcher) {
        htmlDocument = new HTMLDocument(this, sdata, doc, matcher);
        htmlDocument.layout((int) pageFormat.getImageableWidth(), (int) pageFormat.getImageableHeight());
        originalWidth = htmlDocument.getWidth();
    }

    /**
     * Reuses a layout that must already be an HTMLDocument; background printing follows the page
     * format before the layout is redone at the page size.
     */
    protected ThePrinter(CSSLayout layout) {

        htmlDocument = (HTMLDocument) layout;
        htmlDocument.setPrintBack(pageFormat.isBackgroundVisible());
        htmlDocument.layout((int) pageFormat.getImageableWidth(), (int) pageFormat.getImageableHeight());
        originalWidth = htmlDocument.getWidth();
    }

    /**
     * The frameset layout is sized to the imageable area before the document itself is laid out,
     * so frame positions match the printed page.
     */
    protected ThePrinter(CSSLayout layout, Viewport viewport) {
        viewports = new Vector();
        viewport.getViewAndAllChildren(viewports);
        this.viewport = viewport;
        htmlDocument = (HTMLDocument) layout;

        if (viewport.getPilot() instanceof ThePilot) {
            ThePilot thePilot = (ThePilot) viewport.getPilot();
            FramesetData framesData = thePilot.framesetData;
            if (framesData!=null) {
                framesData.layout(0,0, (int) pageFormat.getImageableWidth(), (int) pageFormat.getImageableHeight());
            }
        }
        htmlDocument.setPrintBack(pageFormat.isBackgroundVisible());
        htmlDocument.layout((int) pageFormat.getImageableWidth(), (int) pageFormat.getImageableHeight());
        originalWidth = htmlDocument.getWidth();
    }

    public void printPage(Graphics g, int pageIndex) {

        // A count of zero or less means pagination produced no pages, and a notice is drawn
        // instead.
        if (numberOfPages > 0) {

            // Out of range indices are clamped rather than rejected, so -1 prints the first page
            // and 7 on a five-page job prints the last.
            if (pageIndex < 0) {
                pageIndex = 0;
            } else if (pageIndex > numberOfPages - 1) {
                pageIndex = numberOfPages - 1;
            }

            // Page content is drawn in a graphics offset by two of the page format's margins and
            // sized to the imageable area.
            Graphics gg = g.create((int) pageFormat.getMargin(2), (int) pageFormat.getMargin(1), (int) pageFormat.getImageableWidth(), (int) pageFormat.getImageableHeight());
            Point[] tempPage = (Point[]) pageLayoutCache.elementAt(pageIndex);
            // Clip to this page's region only: width from top-right x minus top-left x, height
            // from bottom-left y minus top-left y, so a page narrowed for a wide table shows
            // nothing beyond its column break.
            gg.setClip(0, 0, tempPage[1].x - tempPage[0].x, tempPage[2].y - tempPage[0].y);
            // Shifting by the region's top-left moves that document point to the origin; for a
            // page from y 1000 to 2000, document y 1000 draws at the top of the imageable area.
            gg.translate(-tempPage[0].x, -tempPage[0].y);
            htmlDocument.setImageablePrintArea(tempPage[0].x, tempPage[0].y, (int) pageFormat.getImageableWidth(), (int) pageFormat.getImageableHeight());
            htmlDocument.paint(gg);

            // Failures while painting frames or embedded objects are logged and not rethrown, so
            // decorations still print; the content graphics is disposed either way.
            try {
                paintChildViewports(viewport, gg, null);
            } catch (RuntimeException re) {
                Debug.ex(re);
            } finally {
                gg.dispose();
            }

            // Decorations get a graphics covering the whole page, margins included, and are
            // painted from the last in the list to the first.
            Graphics gd = g.create(0, 0, (int) pageFormat.getPageWidth(), (int) pageFormat.getPageHeight());
            gd.translate(0, 0);
            gd.setClip(0, 0, (int) pageFormat.getPageWidth(), (int) pageFormat.getPageHeight());
            Vector pageDecorations = pageFormat.getDecoration();

            for (int i = pageDecorations.size() - 1; i >= 0; i--) {
                PageDecoration tmp = (PageDecoration) pageDecorations.elementAt(i);
                tmp.paint(gd, pageIndex, numberOfPages, pageFormat);
            }

            gd.dispose();

        } else {
            // With no pages a plain notice is drawn, starting at the centre of the imageable size.
            g.setColor(Color.black);
            g.setFont(new Font("dialog", Font.PLAIN, 14));
            g.drawString("No renderable content", (int) pageFormat.getImageableWidth() / 2, (int) pageFormat.getImageableHeight() / 2);
        }
    }

    /**
     * Paints a frameset by giving each frame its own printer, laid out and painted into the
     * frame's rectangle; nested framesets recurse at the current position. Frame sizes come in
     * pairs from viewportSizes, width then height for each child in order.
     */
    private void paintFrameset(FramesetInfo framesetdata, Graphics gg, int x, int y) {
        // Light gray over a full page size from the given offset, so gaps between frames show as
        // gray.
        gg.setColor(Color.lightGray);
        gg.fillRect(x,y,(int) pageFormat.getPageWidth(),(int) pageFormat.getPageHeight());

        int borderX=4;
        int borderY=4;

        int xFrame=x;
        int yFrame=y;
        int frameOffset=0;
        for(int i=0;i<framesetdata.children.size();i++) {

            int widthFrame = framesetdata.viewportSizes[frameOffset];
            int heightFrame= framesetdata.viewportSizes[frameOffset+1];
            // Two entries are consumed per child whatever its kind, keeping the pairs aligned with
            // the children.
            frameOffset+=2;

            if (framesetdata.children.elementAt(i) instanceof Viewport) {
                Viewport tmp = (Viewport)framesetdata.children.elementAt(i);
                borderX= ((FramesDivider)framesetdata.framesetDividers.elementAt(i)).x_width;
                borderY= ((FramesDivider)framesetdata.framesetDividers.elementAt(i)).y_width;

                if (tmp.getPilot() instanceof ThePilot) {
                    ThePilot pilot = (ThePilot) tmp.getPilot();

                    // A separate printer per frame so its zoom and layout size don't disturb the
                    // frame's own layout; it is disposed right after painting.
                    ThePrinter printer = (ThePrinter) pilot.createPrinter();
                    printer.setStormPageFormat(pageFormat);

                    Rectangle frameDim = new Rectangle(xFrame, yFrame, widthFrame, heightFrame);

                    int frameZoom=zoom;
                    if (pageFormat.isScaleToFitEnabled()) {
                        // With scale-to-fit the frame's zoom maps its current layout width onto
                        // the frame width: a layout 800 wide in a 400 wide frame gives scale 0.5
                        // and zoom 128.
                        double scale = 1 / (double) pilot.getCSSLayout().getWidth() * frameDim.width;
                        frameZoom = (int) Math.round(256 * scale);                    }

                    printer.getCSSLayout().setLayoutZoom(frameZoom);
                    printer.getCSSLayout().layout(frameDim.width, frameDim.height);
                    Graphics p = gg.create(frameDim.x, frameDim.y, frameDim.width, frameDim.height);
                    printer.htmlDocument.paint(p);
                    p.dispose();
                    printer.dispose();
                }

            } else if (framesetdata.children.elementAt(i) instanceof FramesetInfo) {

                FramesetInfo tmp = (FramesetInfo)framesetdata.children.elementAt(i);
                paintFrameset(tmp, gg, xFrame, yFrame);
            }

            // The next frame's position is taken from where the next viewport's component sits;
            // when the next child is a nested frameset, the position stays as it is.
            if (framesetdata.children.size()>i+1) {
                Object next= framesetdata.children.elementAt(i+1);
                if (next instanceof Viewport) {
                    Viewport nextViewport = (Viewport) next;
                    yFrame=    nextViewport.getPilotComponent().getY();
                    xFrame= nextViewport.getPilotComponent().getX();
                }
            }

        }
   }


    /**
     * Paints framesets and embedded objects under a viewport on top of the already painted
     * document. rect, when given, is the box of an embedded object holding a frameset and sizes
     * that frameset's layout; otherwise the imageable area is used.
     */
    private void paintChildViewports(Viewport viewport, Graphics gg, Rectangle rect) {
        // A printer built without a viewport has no child viewports to paint.
        if (viewport == null) return;

        if (viewport.getPilot() instanceof ThePilot) {
            ThePilot pilot = (ThePilot) viewport.getPilot();
            FramesetData framesetdata = pilot.framesetData;

            if (framesetdata!=null) {

                if (rect!=null)
                    framesetdata.layout(  0, 0, rect.width,rect.height       );
                else
                    framesetdata.layout(  0, 0, (int) pageFormat.getImageableWidth(),(int) pageFormat.getImageableHeight()  );

                paintFrameset(framesetdata.frameset, gg, 0,0);
            }
        }

        Enumeration nextView = viewport.getChildren();

        while (nextView != null && nextView.hasMoreElements()) {
                Object obj = nextView.nextElement();

            if (obj instanceof EmbeddedObject) {
                EmbeddedObject embObj = (EmbeddedObject) obj;
                ObjectBox b = embObj.box;
                CSSAttribs css = b.css;

                // Embedded objects whose CSS misc value has its lowest bit clear are skipped.
                if ((css.misc & 1) == 0) {
                    continue;
                }
                // Only objects shown by this pilot kind are printed here; others are left as the
                // document painted them.
                if (embObj.getPilot() instanceof ThePilot) {
                    ThePilot pilot = (ThePilot) embObj.getPilot();

                    ThePrinter printer = (ThePrinter) pilot.createPrinter();
                    printer.setStormPageFormat(pageFormat);

                    ObjectBox embBox = embObj.getBox();
                    if (embBox != null) {

                        // The embedded object's printer copy is laid out at the printer's zoom and
                        // at the size of its box on the page.
                        printer.getCSSLayout().setLayoutZoom(zoom);
                        Rectangle r = new Rectangle();
                        embBox.findAbsolutePosition(r);
                        printer.getCSSLayout().layout(r.width, r.height);
                        Graphics p = gg.create(r.x, r.y, r.width, r.height);

                        // An embedded object holding a frameset is painted through its own
                        // viewport with its box as the bounds, instead of painting its document.
                        FramesetData framesData = pilot.framesetData;
                        if (framesData!=null) {
                            paintChildViewports(pilot.getPilotViewport(), p, r);
                        } else {
                            printer.htmlDocument.paint(p);
                        }

                        p.dispose();
                        printer.dispose();
                    }
                }
            }
        }
    }

    /**
     * Size of the current layout, which depends on the last zoom and layout width.
     */
    public Dimension getDimension() {
        return new Dimension(htmlDocument.getWidth(), htmlDocument.getHeight());
    }

    /**
     * Paints the whole document in one pass at its full size, with no paging and no use of the
     * page cache.
     */
    public void print(Graphics g) {

        Graphics gg = g.create(0, 0, htmlDocument.getWidth(), htmlDocument.getHeight());
        htmlDocument.setImageablePrintArea(0, 0, htmlDocument.getWidth(), htmlDocument.getHeight());
        htmlDocument.paint(gg);
        paintChildViewports(viewport, gg, null);
        gg.dispose();
    }

    /**
     * Releases the layout and cached breaks; the forced break list may already be null after
     * pagination, hence the checks.
     */
    public void dispose() {
        htmlDocument.clear();

        if (viewports != null)
            viewports.removeAllElements();

        if (pageLayoutCache != null)
            pageLayoutCache.removeAllElements();

        naturalPageBreakArray = null;

        if (forcedPageBreaks != null)
            forcedPageBreaks.removeAllElements();

        if (naturalTablePageBreaks != null)
            naturalTablePageBreaks.removeAllElements();
    }

    /**
     * Background printing is set on the current layout from the new format before it is stored;
     * with print-selected on, the layout is then replaced by one holding only the selection.
     */
    public void setStormPageFormat(StormPageFormat pageFormat) {
            htmlDocument.setPrintBack(pageFormat.isBackgroundVisible());
            super.setStormPageFormat(pageFormat);
        if (pageFormat.isPrintSelected()) {
            shortenDocumentViaSelection();
        }
    }

    /**
     * zoom is in 256ths and its absolute value becomes the page scale, so 384 sets 1.5. The stored
     * zoom is the raw value under scale-to-fit and otherwise reduced by the adjustment factor, 384
     * giving round(384 * 0.77) = 296. getPageCount then repaginates if the format reports a
     * changed area, recomputing the zoom from the scale.
     */
    public void setZoom(int zoom) {
        double pageFormatZoom = Math.abs(zoom) / 256.0;
        pageFormat.setScale(pageFormatZoom);
        if (pageFormat.isScaleToFitEnabled()) {
            this.zoom = zoom;
        } else {
            this.zoom = (int) Math.round(zoom * ZOOM_ADJUSTMENT_FACTOR);
        }
        getPageCount();
    }

    public void paintCallback(Graphics g, ObjectPainter painter) {
        htmlDocument.paintCallback(g, painter);
    }

    /**
     * Returns the cached count unless the page format says its imageable area changed; only then
     * does it re-lay out and rebuild every page rectangle.
     */
    public int getPageCount() {

        // A default format is created when none was set.
        if (pageFormat == null) {
            pageFormat = new StormPageFormat();
        }

        if (pageFormat.hasImageableAreaChanged()) {

            if (pageFormat.isScaleToFitEnabled()) {
                // Scale-to-fit maps the original width onto the imageable width: 1000 wide into
                // 500 gives scale 0.5 and zoom 128.
                double scale = 1 / (double) originalWidth * pageFormat.getImageableWidth();
                pageFormat.setScale(scale);
                zoom = (int) Math.round(256 * pageFormat.getScale());
            } else {
                // Otherwise the format's scale is reduced by the adjustment factor: scale 1 gives
                // 197.
                zoom =  (int) Math.round(256 * ZOOM_ADJUSTMENT_FACTOR * pageFormat.getScale());
            }
            htmlDocument.setLayoutZoom(zoom);
            htmlDocument.layout((int) pageFormat.getImageableWidth(), (int) pageFormat.getImageableHeight());

            // Fresh collections must exist before the tree walk, since it adds forced breaks and
            // wide tables to them.
            pageLayoutCache = new Vector(5);
            forcedPageBreaks = new Vector(5);
            naturalTablePageBreaks = new Vector(5);
            // The TreeSet orders breaks by y through compareTo and treats two breaks at the same y
            // as one, so the first recorded at a given y is kept whatever its table flag.
            Set naturalPageBreaks = new TreeSet();
            recordHorizontalPageBreaks(htmlDocument.topBox, naturalPageBreaks);
            naturalPageBreakArray = (PageBreak[]) naturalPageBreaks.toArray(new PageBreak[naturalPageBreaks.size()]);

            // Forced breaks are sorted ascending with duplicates removed, so
            // findHorizontalPageBreak returns the earliest one on a page.
            sortPageBreaks(forcedPageBreaks, false);
            int nextBreak = 0;
            Point[] previousPage = {new Point(0, 0), new Point((int) pageFormat.getImageableWidth(), 0)};

            // Each page runs from the previous break to the next one found within one imageable
            // height, until a break reaches the document height. Without forced or smart breaks, a
            // 2500 high document and a 1000 high area give breaks 1000, 2000 and 3000: three
            // pages, the last reaching past the end. Each break lies below the last while the
            // imageable height is positive, which lets the loop finish.
            while (nextBreak < htmlDocument.getHeight()) {

                nextBreak = findHorizontalPageBreak(nextBreak, (int) pageFormat.getImageableHeight());

                Point[] tmpPage = {
                    new Point(previousPage[0].x, previousPage[0].y),
                    new Point(previousPage[1].x, previousPage[1].y),
                    new Point(0, nextBreak),
                    new Point((int) pageFormat.getImageableWidth(), nextBreak)
                };
                pageLayoutCache.addElement(tmpPage);
                previousPage[0] = new Point(tmpPage[2].x, tmpPage[2].y);
                previousPage[1] = new Point(tmpPage[3].x, tmpPage[3].y);
            }

            naturalPageBreakArray = null;
            forcedPageBreaks.removeAllElements();
            forcedPageBreaks = null;

            // Split pages horizontally where a table is wider than the page
            Vector allPageLayoutCache = (Vector) pageLayoutCache.clone();

            // When the document height is zero or less no page is produced, this block is skipped,
            // numberOfPages keeps its old value and the changed flag stays set, so the next call
            // paginates again.
            if (allPageLayoutCache.size() > 0) {
                // count is the current page's index in allPageLayoutCache; it moves past every
                // sideways page inserted after it, so later inserts land after the right page.
                int count = 0;

                for (int j = 0; j < pageLayoutCache.size(); j++) {

                    Point[] currentPage = (Point[]) pageLayoutCache.elementAt(j);

                    Vector naturalVerticalPageBreaks = new Vector(10);
                    VerticalTablePageBreaks maxTableWidth = new VerticalTablePageBreaks(0, 0, 0, 0, null);

                    // Finds the table with the rightmost edge among those overlapping this page;
                    // the column breaks of every table that beat the running maximum along the way
                    // are pooled, not only the final winner's.
                    for (int i = 0; i < naturalTablePageBreaks.size(); i++) {
                        VerticalTablePageBreaks temp =
                            (VerticalTablePageBreaks) naturalTablePageBreaks.elementAt(i);

                        if (temp.contains(currentPage) &&
                            temp.getTotalWidth() >
                            maxTableWidth.getTotalWidth()) {
                            maxTableWidth = temp;
                            Enumeration columnBreaks = maxTableWidth.getColumnBreaks().elements();
                            while (columnBreaks.hasMoreElements()) {
                                naturalVerticalPageBreaks.addElement(columnBreaks.nextElement());
                            }
                        }
                    }

                    sortPageBreaks(naturalVerticalPageBreaks, false);

                    // Only a table whose right edge passes the imageable width splits this page.
                    if (maxTableWidth.getTotalWidth() >
                        pageFormat.getImageableWidth()) {

                        Vector tableColumns = maxTableWidth.getColumnBreaks();

                        if (tableColumns != null) {

                            nextBreak = 0;
                            previousPage[0] =
                                currentPage[1];
                            previousPage[1] =
                                currentPage[3];

                            int page = 0;
                            // Slices from x 0 until a break passes the table's right edge. The
                            // first slice narrows the existing page to its break; each later slice
                            // becomes a new page inserted after it, starting at the previous
                            // slice's right edge. A right edge of 1500, a 600 wide area and no
                            // usable column break give 600, 1200 and 1800: one page becomes three
                            // side by side.
                            while (nextBreak <= maxTableWidth.getTotalWidth()) {
                                nextBreak = findVerticalPageBreak(nextBreak, (int) pageFormat.getImageableWidth(), naturalVerticalPageBreaks);
                                if (page == 0) {
                                    currentPage[1].x = nextBreak;
                                    currentPage[3].x = nextBreak;
                                    previousPage[0] = currentPage[1];
                                    previousPage[1] = currentPage[3];
                                } else {
                                    Point[] tmpPage = {
                                        previousPage[0],
                                        new Point(nextBreak,
                                                  previousPage[0].y),
                                        previousPage[1],
                                        new Point(nextBreak,
                                                  previousPage[1].y)
                                    };
                                    allPageLayoutCache.insertElementAt(tmpPage, count + 1);
                                    count++;
                                    previousPage[0] = tmpPage[1];
                                    previousPage[1] = tmpPage[3];

                                }
                                page++;
                            }
                        }
                    }
                    count++;
                }

                pageLayoutCache = allPageLayoutCache;
                numberOfPages = pageLayoutCache.size();
                currentPageIndex = -1;
                // Clearing the flag makes later calls return the cached count until the format
                // changes or a selection replaces the document.
                pageFormat.setImageableAreaChangedFlag(false);
            }
        }
        return numberOfPages;
    }

    /**
     * Replaces the layout with one whose document holds only the element selected in the source
     * pilot's layout; with no selection the layout stays. Either way the changed flag is raised so
     * the next getPageCount lays out and paginates, which this method does not do itself.
     */
    private void shortenDocumentViaSelection() {

        DElement element = htmlDocument.doc.getPilot().getCSSLayout().getSelectionDElement();
        if (element != null) {
            DOM dom = DOM.getInstance(htmlDocument.sdata);
            DDocument printDoc = new DDocument(htmlDocument.doc.getPilot(), dom);
            printDoc.appendDChild(element);
            htmlDocument = new HTMLDocument(this, htmlDocument.sdata, printDoc, htmlDocument.matcher);
        }
        pageFormat.setImageableAreaChangedFlag(true);

    }

    /**
     * Computes the zoom getPageCount would use without storing it; under scale-to-fit it also
     * writes the fitted scale into the page format.
     */
    public int getZoom() {
        if (pageFormat.isScaleToFitEnabled()) {
            double scale = 1 / (double) originalWidth * pageFormat.getImageableWidth();
            pageFormat.setScale(scale);
            return  (int) Math.round(pageFormat.getScale() * 256);
        } else {
            return (int) Math.round(pageFormat.getScale()*ZOOM_ADJUSTMENT_FACTOR * 256);
        }

    }

    protected CSSLayout getCSSLayout() {
        return htmlDocument.getCSSLayout();
    }

    /**
     * Picks where a page starting at startY ends. A forced break in (startY, startY + pageHeight]
     * wins first. With smart paging, a natural break inside the page and past its first quarter is
     * used when the next break lies within the following page, which makes it the last that fits.
     * Otherwise the page is cut at full height.
     */
    private int findHorizontalPageBreak(int startY, int pageHeight) {
        if (forcedPageBreaks.size() > 0) {
            for (int i = 0; i < forcedPageBreaks.size(); i++) {
                int horizontalBreak =
                    ((Integer) forcedPageBreaks.elementAt(i)).intValue();
                if (horizontalBreak > startY && horizontalBreak <=
                    startY + pageHeight) {
                    return horizontalBreak;
                }
            }
        }

        if (pageFormat.isHtmlSmartPagingEnabled()) {
            int oneTenthPageHeight = pageHeight / 10;
            for (int i = 0; i < naturalPageBreakArray.length - 1; i++) {
                PageBreak currentHorizontalBreak =
                    naturalPageBreakArray[i];
                PageBreak nextHorizontalBreak =
                    naturalPageBreakArray[i + 1];
                if (currentHorizontalBreak.y > startY &&
                    currentHorizontalBreak.y <= startY + pageHeight &&
                    currentHorizontalBreak.y > startY + pageHeight / 4 &&
                    nextHorizontalBreak.y > startY + pageHeight &&
                    nextHorizontalBreak.y < startY + pageHeight + pageHeight) {
                    // A non-table break gives way to a table row edge up to a tenth of the page
                    // height above it, searching back from the nearest. For a 1000 high page, a
                    // text break at 900 gives way to a row edge at 860, but the search stops at
                    // the first break more than 100 above.
                    if (!currentHorizontalBreak.tableBreak) {
                        for (int j = i - 1; j >= 0; j--) {
                            PageBreak tmpBreak =
                                naturalPageBreakArray[j];
                            if (currentHorizontalBreak.y - tmpBreak.y <=
                                oneTenthPageHeight &&
                                tmpBreak.tableBreak) {

                                return tmpBreak.y;
                            } else if (currentHorizontalBreak.y - tmpBreak.y >
                                       oneTenthPageHeight) {
                                break;
                            }
                        }
                    }
                    return currentHorizontalBreak.y;
                }
            }
        }
        return startY + pageHeight;
    }

    /**
     * Ends a sideways slice starting at startX. With smart paging, a column break strictly inside
     * the slice whose next break lies past it, within the following slice, is used only when past
     * half the width. For startX 0 and width 600, a break at 450 followed by 700 is used (ratio
     * 0.75); one at 250 followed by 650 is not.
     */
    private int findVerticalPageBreak(int startX, int pageWidth, Vector columnWidths) {
        if ((columnWidths.size() > 0) &&pageFormat.isHtmlSmartPagingEnabled()) {
            for (int i = 0; i < columnWidths.size() - 1; i++) {
                int currentVerticalBreak =
                    ((Integer) columnWidths.elementAt(i)).intValue();
                int nextVerticalBreak =
                    ((Integer) columnWidths.elementAt(i + 1)).intValue();
                if (currentVerticalBreak > startX &&
                    currentVerticalBreak < startX + pageWidth &&
                    nextVerticalBreak > startX + pageWidth &&
                    nextVerticalBreak < startX + pageWidth + pageWidth) {

                    double ratio = (double) (currentVerticalBreak - startX) /
                        pageWidth;
                    if (ratio > .5) {
                        return currentVerticalBreak;
                    }
                }
            }
        }

        return startX + pageWidth;
    }

    /**
     * Walks the box tree collecting break candidates: natural ones into the given set, forced ones
     * and wide tables into the instance lists, which must already exist.
     */
    private void recordHorizontalPageBreaks(CSSBox cssBox, Set naturalPageBreaks) {

        // With smart paging, each table row offers breaks at its top and bottom, adjusted for
        // border and cell spacing, and its cells are walked for breaks inside them.
        if ((cssBox instanceof TableBox) && pageFormat.isHtmlSmartPagingEnabled()) {
            TableBox tableBox = (TableBox) cssBox;

            // Tables wider than the imageable area with known column widths are kept for sideways
            // splitting.
            if ((tableBox.width > pageFormat.getImageableWidth()) && (tableBox.colWidth != null)) {
                naturalTablePageBreaks.addElement(new VerticalTablePageBreaks(tableBox));
            }

            CSSBox tableBoxFirstRowGroup = tableBox.getfirstRowGroup();

            // The row group walk stops at the first sibling that isn't a row group.
            while (tableBoxFirstRowGroup != null && (tableBoxFirstRowGroup instanceof TableRowGroupBox)) {

                CSSBox row = ((TableRowGroupBox) tableBoxFirstRowGroup).firstRow;
                CSSBox lastRow = ((TableRowGroupBox) tableBoxFirstRowGroup).lastRow;

                while (row != null) {

                    Point rowPosition = new Point();
                    row.findAbsolutePosition(rowPosition);

                    int tableBoxBorder = 0;
                    int tableBoxCellspacing = 0;

                    if (tableBox.element != null) {

                        // An attribute value of -1 is treated as 0 for border and cellspacing.
                        tableBoxBorder = tableBox.element.getAttributeAsInt("border");
                        if (tableBoxBorder == -1) {
                            tableBoxBorder = 0;
                        }
                        tableBoxCellspacing = tableBox.element.getAttributeAsInt("cellspacing");
                        if (tableBoxCellspacing == -1) {
                            tableBoxCellspacing = 0;
                        }
                    }

                    // The row's top break moves up by the CSS top border, or the border attribute
                    // when that is 0, plus the cell spacing: border 2 and spacing 3 put the break
                    // 5 above the row.
                    int topCorrection = tableBox.css.border_top_width;
                    if (topCorrection == 0) {
                        topCorrection = tableBoxBorder;

                    }

                    topCorrection += tableBoxCellspacing;

                    naturalPageBreaks.add(new PageBreak(rowPosition.y - topCorrection, true));

                    // Only the last row's bottom break moves down by border and spacing; other
                    // rows break right at their bottom.
                    if (row.equals(lastRow)) {
                        int bottomCorrection = tableBox.css.border_bottom_width;
                        if (bottomCorrection == 0) {
                            bottomCorrection = tableBoxBorder;
                        }
                        bottomCorrection += tableBoxCellspacing;
                        naturalPageBreaks.add(new PageBreak(rowPosition.y +
                            row.height + bottomCorrection, true));
                    } else {
                        naturalPageBreaks.add(new PageBreak(rowPosition.y + row.height, true));
                    }

                    for (CSSBox cBox = row.getFirstChild(); cBox != null; cBox = cBox.next) {
                        recordHorizontalPageBreaks(cBox, naturalPageBreaks);
                    }

                    row = row.next;

                }

                tableBoxFirstRowGroup = tableBoxFirstRowGroup.next;
            }

        } else if ((cssBox instanceof BreakBox) && pageFormat.isHtmlSmartPagingEnabled()) {
            // A break box offers a non-table break at its top.
            Point position = new Point();
            cssBox.findAbsolutePosition(position);
            naturalPageBreaks.add(new PageBreak(position.y, false));
        } else if (cssBox instanceof BlockBox) {

            BlockBox blockBox = (BlockBox) cssBox;

            // A value of 1 for the before entry adds a forced break at the block's top less its
            // top border; for the after entry, at that top plus the block's height.
            int before = blockBox.css.getPageBreak(0);
            int after = blockBox.css.getPageBreak(1);

            if (before != 0 || after != 0) {

                Point blockPosition = new Point();
                blockBox.findAbsolutePosition(blockPosition);
                blockPosition.y -= blockBox.css.border_top_width;

                if (before == 1) {
                    forcedPageBreaks.addElement(new Integer(blockPosition.y));
                }

                if (after == 1) {
                    forcedPageBreaks.addElement(new Integer(blockPosition.y + blockBox.height));
                }
            }

            if (pageFormat.isHtmlSmartPagingEnabled()) {

                Point blockPosition = new Point();

                // Table cells use their printing bounding box for position; other blocks use their
                // absolute position.
                if (blockBox instanceof TableCellBox) {
                    blockBox.findBoundingBoxForPrinting(blockPosition);
                } else {
                    blockBox.findAbsolutePosition(blockPosition);
                }

                naturalPageBreaks.add(new PageBreak(blockPosition.y, false));

                int count = 0;
                int newBreak = blockPosition.y;
                int lastBreak = blockPosition.y;

                // lines is read in groups of three, adding each group's third value to a running y
                // from the block top and recording each new position; the bound line + 3 < length
                // leaves out the last group.
                for (int line = 0; count < 10 && line + 3 < blockBox.lines.length; line += 3) {
                    newBreak += blockBox.lines[line + 2];
                    if (newBreak != lastBreak) {
                        lastBreak = newBreak;
                        naturalPageBreaks.add(new PageBreak(newBreak, false));
                    }
                }

                // The block's bottom is a candidate too.
                naturalPageBreaks.add(new PageBreak(blockPosition.y + blockBox.height, false));
            }

            for (CSSBox nextBlockBox = blockBox.first; nextBlockBox != null; nextBlockBox = nextBlockBox.next) {
                recordHorizontalPageBreaks(nextBlockBox, naturalPageBreaks);
            }

        } else if (cssBox instanceof InlineBox) {

            // Inline boxes add their top under smart paging; their children are walked either way.
            if (pageFormat.isHtmlSmartPagingEnabled()) {
                Point position = new Point();
                cssBox.findAbsolutePosition(position);
                naturalPageBreaks.add(new PageBreak(position.y, false));
            }

            for (CSSBox inlineChildBox = cssBox.getFirstChild(); inlineChildBox != null; inlineChildBox = inlineChildBox.next) {
                recordHorizontalPageBreaks(inlineChildBox, naturalPageBreaks);
            }
        }
    }

    /**
     * Sorts PageBreak or Integer elements, as the flag says, by y ascending, then drops equal
     * neighbours.
     */
    private static void sortPageBreaks(Vector breaks, boolean isNaturalBreaks) {
        quickSort(breaks, 0, breaks.size() - 1, isNaturalBreaks);
        removeDuplication(breaks, isNaturalBreaks);
    }

    /**
     * Quicksort with the middle element moved to the left end as pivot; smaller elements are
     * gathered after it, the pivot is swapped to the end of that run and each side is sorted. An
     * empty list gives right = -1 and returns at once.
     */
    private static void quickSort(Vector v, int left, int right, boolean isNaturalBreaks) {
        if (left >= right)
            return;

        swap(v, left, (left + right) / 2);
        int last = left;

        for (int i = left + 1; i <= right; i++) {
            int tmp;
            int leftValue;

            if (isNaturalBreaks) {
                tmp = ((PageBreak) v.elementAt(i)).y;
                leftValue = ((PageBreak) v.elementAt(left)).y;
            } else {
                tmp = ((Integer) v.elementAt(i)).intValue();
                leftValue = ((Integer) v.elementAt(left)).intValue();
            }

            if (tmp < leftValue) {
                swap(v, ++last, i);
            }
        }
        swap(v, left, last);
        quickSort(v, left, last - 1, isNaturalBreaks);
        quickSort(v, last + 1, right, isNaturalBreaks);
    }

    private static void swap(Vector v, int i, int j) {
        Object tmp = v.elementAt(i);
        v.setElementAt(v.elementAt(j), i);
        v.setElementAt(tmp, j);
    }

    /**
     * Walks from the end so removals don't shift elements not yet visited. Of two PageBreaks at
     * the same y the table break is kept; for Integers one copy stays.
     */
    private static void removeDuplication(Vector v, boolean isNaturalBreak) {
        for (int i = v.size() - 1; i > 0; i--) {

            if (isNaturalBreak) {
                PageBreak previousBreak = (PageBreak) v.elementAt(i - 1);
                PageBreak currentBreak = (PageBreak) v.elementAt(i);
                if (previousBreak.y == currentBreak.y) {
                    if (previousBreak.tableBreak != currentBreak.tableBreak &&
                        currentBreak.tableBreak) {
                        v.removeElementAt(i - 1);
                    } else {
                        v.removeElementAt(i);
                    }
                }
            } else {
                int previousBreak = ((Integer) v.elementAt(i - 1)).intValue();
                int currentBreak = ((Integer) v.elementAt(i)).intValue();
                if (previousBreak == currentBreak) {
                    v.removeElementAt(i);
                }
            }

        }
    }

    /**
     * A candidate y for a horizontal cut, flagged when it comes from a table row edge. equals and
     * hashCode use both fields but compareTo only y, so sorted sets treat breaks at the same y as
     * equal.
     */
    private class PageBreak implements Comparable {
        int y;
        boolean tableBreak;

        PageBreak(int y, boolean tableBreak) {
            this.y = y;
            this.tableBreak = tableBreak;
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final PageBreak pageBreak = (PageBreak) o;

            if (tableBreak != pageBreak.tableBreak) return false;
            if (y != pageBreak.y) return false;

            return true;
        }

        public int hashCode() {
            int result;
            result = y;
            result = 29 * result + (tableBreak ? 1 : 0);
            return result;
        }

        public int compareTo(Object o) {
            final PageBreak that = (PageBreak) o;
            return this.y - that.y;
        }
    }

    /**
     * A wide table's bounds and the absolute x of each column's right edge, used to split pages
     * sideways.
     */
    class VerticalTablePageBreaks {
        private int x;
        private int y;
        private int width;
        private int height;
        private Vector columnBreaks;

        VerticalTablePageBreaks(int x, int y, int width, int height, Vector columnBreaks) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.columnBreaks = columnBreaks;
        }

        /**
         * Builds column edges from the table origin: the first column adds left border, spacing
         * and width; middle columns add width and spacing; the last adds width, spacing, right
         * border and spacing again. Origin 10, border attribute 1, spacing 2 and widths 100, 200,
         * 300 give 113, 315 and 620.
         */
        VerticalTablePageBreaks(TableBox tableBox) {
            this.x = tableBox.ox;
            this.y = tableBox.oy;
            this.width = tableBox.width;
            this.height = tableBox.height;
            int[] tableColumnWidths = tableBox.colWidth;
            columnBreaks = new Vector(tableColumnWidths.length);
            int verticalOffset = x;
            DElement tableElement = tableBox.element;
            // A missing or negative cellspacing counts as 0, and a zero CSS border falls back to
            // the border attribute.
            int cellspacingWidth = (tableElement == null) ? 0 : Math.max(0, tableElement.getAttributeAsInt("cellspacing"));
            int leftBorderWidth = tableBox.css.border_left_width;
            if (leftBorderWidth == 0 && tableElement != null) {
                leftBorderWidth = Math.max(0, tableElement.getAttributeAsInt("border"));
            }
            int rightBorderWidth = tableBox.css.border_right_width;
            if (rightBorderWidth == 0 && tableElement != null) {
                rightBorderWidth = Math.max(0, tableElement.getAttributeAsInt("border"));
            }

            for (int i = 0; i < tableColumnWidths.length; i++) {
                if (i == 0) {
                    verticalOffset += leftBorderWidth + cellspacingWidth + tableColumnWidths[i];
                    if (tableColumnWidths.length == 1) {
                        verticalOffset += cellspacingWidth + rightBorderWidth;
                    }
                    columnBreaks.addElement(new Integer(verticalOffset));
                } else if (i == tableColumnWidths.length - 1) {
                    verticalOffset += tableColumnWidths[i] + cellspacingWidth + rightBorderWidth + cellspacingWidth;
                    columnBreaks.addElement(new Integer(verticalOffset));
                } else {
                    verticalOffset += tableColumnWidths[i] + cellspacingWidth;
                    columnBreaks.addElement(new Integer(verticalOffset));
                }
            }
        }

        /**
         * True when the table overlaps the page region: its top lies in the page's vertical span,
         * or it starts above and its bottom reaches at least the page top; and its left edge lies
         * in the horizontal span, or it starts to the left and its right edge reaches at least the
         * page left. A null page throws NullPointerException.
         */
        public boolean contains(Point[] pageDimension) {

            boolean contains = false;

            if (pageDimension == null) {
                throw new NullPointerException();
            }

            int y0 = pageDimension[0].y;
            int y2 = pageDimension[2].y;
            int x0 = pageDimension[0].x;
            int x1 = pageDimension[1].x;


            if (((y >= y0) & (y < y2)) | ((y < y0) & !(y + height < y2 && ((y + height < y2) & (y + height >= y0)) == false))) {
                if (((x >= x0) & (x < x1)) | ((x < x0) & !(x + width < x0 && ((x + width < x1) & (x + width >= x0)) == false))) {
                    contains = true;
                }
            }

            return contains;
        }

        /**
         * Debug text of the bounds and column edges.
         */
        public String toString() {
            String output = "";
            output += "Table x=" + x + " y=" + y + " w=" + width + " h=" +
                height + " ";

            output += "Colum Breaks: ";
            for (Enumeration columns = columnBreaks.elements();columns.hasMoreElements();) {
                output += columns.nextElement() + " ";
            }
            return output;
        }


        public void setX(int x) {
            this.x = x;
        }

        public int getTableArea() {
            return width * height;
        }

        /**
         * The right edge in absolute x, not the width; pagination compares it with the imageable
         * width and slices up to it.
         */
        public int getTotalWidth() {
            return x + width;
        }

        public void setColumnBreaks(Vector columnBreaks) {
            this.columnBreaks = columnBreaks;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setY(int y) {
            this.y = y;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public Vector getColumnBreaks() {
            return columnBreaks;
        }
    }

    /**
     * Print-mode layout using the printer font cache; the enclosing printer drives its layout and
     * painting.
     */
    static class HTMLDocument extends CSSLayout {

        private final ThePrinter owner;

        HTMLDocument(ThePrinter owner, StormData sdata, DDocument doc, CSSMatcher matcher) {
            super(sdata, doc, matcher);
            this.owner = owner;
            super.setFontCache(sdata.printerFontCache);
            inPrintMode = true;        // CSSLayout
            this.doc = doc;            // CSSLayout variable
        }

        /**
         * Components print themselves with printAll; an embedded object uses its pilot component
         * only when larger than 2 by 2 pixels, otherwise the layout's own painting.
         */
        void paintCallback(Graphics g, ObjectPainter painter) {

            if (painter instanceof Component) {
                Component c = (Component) painter;
                c.printAll(g);

            } else if (painter instanceof EmbeddedObject) {
                Component c = ((EmbeddedObject) painter).getPilotComponent();

                if (c != null && c.getSize().width>2 && c.getSize().height>2){
                    c.printAll(g);
                }else{
                    super.paintCallback(g, painter);
                }

            } else {
                super.paintCallback(g, painter);
            }
        }

        CSSLayout getCSSLayout() {
            return this;
        }

        void setImageablePrintArea(int x, int y, int width, int height) {
            super.setImageablePrintArea(new Rectangle(x, y, width, height));
        }

    }

}
