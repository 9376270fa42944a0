/*
 * Matches CSS style rules to document elements and turns the result into layout boxes. build()
 * files the rules of the user-agent sheet, the user sheet and the document's sheets into linked
 * lists sorted by ascending weight. There is one list per selector key and one per class for
 * universal class selectors, plus a proxy rule that applies HTML attributes as style. For each
 * element, createCSSBox gathers the matching declaration blocks through makeStyleBlocks and
 * makeInlineStyle into the shared blocks and pseudo_value arrays. It applies them to a new
 * CSSAttribs that inherits from the parent box and picks a box class from the display and position
 * values. It also builds :before and :after content on the layout, settles counters through
 * checkCounters and stores hover, active and focus styles; because those arrays and counter fields
 * are overwritten per element, calls must not overlap.
 */
package ice.pilots.html4;

import ice.debug.Debug;

import java.awt.Color;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * Keeps the sorted rule lists between calls to build and reuses one set of block arrays for every
 * element it styles.
 */
class CSSMatcher {

    private String         media;
    private DDocument      doc;
    /**
     * Supplies the tag-name table that sizes curSelectors and the user style sheet, and is passed
     * to every font-size computation.
     */
    private StormData      sdata;
    /**
     * Heads of the rule lists, indexed by selector key; each list is linked through _next in
     * ascending selector weight, and index 0 holds universal rules and the HTML proxy.
     */
    private DCSSRule[]     curSelectors;
    /**
     * Maps a class name to the head of a list of universal selectors keyed by that class, kept in
     * the same ascending-weight order as curSelectors.
     */
    private Hashtable      universalSelectorsByClass;
    /**
     * Declaration chains matched for the current element, in the order they are applied; grown by
     * appendBlock and overwritten for the next element.
     */
    private CSSDecl[]      blocks = new CSSDecl[50];
    /**
     * Pseudo bits of the rule behind each entry of blocks, at the same index: 1 hover, 2 active, 4
     * focus, 8 :before, 0x10 :after, and 0 for plain rules and inline style.
     */
    private byte[]         pseudo_value = new byte[50];
    /**
     * Count of valid entries in blocks and pseudo_value; makeStyleBlocks resets it to zero for
     * each element.
     */
    private int            numBlocks = 0;
    /**
     * Rule whose single marker declaration with id 1000 makes createCSSBox call HtmlToCss.apply at
     * the proxy's place in the cascade.
     */
    private DCSSRule       htmlProxy;

    /* countersToReset in Vector with contents: name1, value1(Integer), name2, value2,...
       countersToInc   in Vector with contents: name1, value1(Integer), name2, value2,... */
    private Vector countersToInc = null;
    /**
     * Filled while declarations are scanned and consumed by checkCounters, which clears them. Each
     * matching declaration overwrites the field, so only the last one of each kind survives.
     */
    private Vector countersToReset = null;

    /**
     * Builds the HTML proxy once, with a one-part selector at weight 20000, then fills the rule
     * lists; insertHtmlProxyStyle puts the proxy straight into list 0.
     */
    CSSMatcher(String media, StormData sdata, DDocument doc) {
        this.media = media;
        this.sdata = sdata;
        this.doc = doc;

        htmlProxy = new DCSSRule(CSSRule.STYLE_RULE, null, null);
        htmlProxy.sel = new Selector();
        // Weight 20000 is the offset added to document sheets, so the proxy sorts at or below
        // every document rule whose weight was raised.
        htmlProxy.sel.weight = 20000;
        htmlProxy.sel.addSimpleSelector(new SimpleSelector(sdata.names, 0));
        htmlProxy.decl = doc.getDom().createDStyleDeclaration(htmlProxy, null);
        htmlProxy.decl.firstDecl = new CSSDecl(1000, 0, null); // marker declaration: applies the HTML attributes as style
        // The lists must exist before createCSSBox runs, since makeStyleBlocks reads curSelectors
        // directly.
        build();

    } // constructor


    /**
     * Can run more than once: the old heads are dropped with the fresh array and map, and the
     * reused proxy's links are cleared first.
     */
    final void build() {

        // The proxy object is reused, so its link from an earlier build must be cut or the new
        // list 0 would still reach old rules.
        htmlProxy._next = null;
        // Keeps the marker as the proxy's only declaration.
        htmlProxy.decl.firstDecl.next = null;

        // One list head per tag number; selector keys outside this range are not filed by
        // build_rlist.
        curSelectors = new DCSSRule[sdata.names.getNumTags()];
        universalSelectorsByClass = new Hashtable();

        // Origins are added in rising order of weight offset: user agent 0, user 10000, then the
        // proxy, then document sheets at 20000.
        DStyleSheet ss = CSSManager.getUaStyle(doc);
        if (ss != null) build_ss(ss, 0);

        ss = CSSManager.getUserStyle(sdata);
        if (ss != null) build_ss(ss, 10000);

        // Inserted before the document sheets, so a document rule of equal weight lands after the
        // proxy, because insertion puts equal weights behind existing ones.
        insertHtmlProxyStyle();

        // Each document sheet is checked for its disabled state and media in build_ss.
        StyleSheetList list = doc.getStyleSheets();
        for (int i = 0; i < list.getLength(); i++) {
            ss = (DStyleSheet) list.item(i);
            build_ss(ss, 20000);
        }
    }


    /**
     * Inserts the proxy into list 0 with the same ordered insertion build_rlist uses: at the head
     * when the list is empty or the head weighs more, otherwise after the last entry whose weight
     * is not greater.
     */
    private void insertHtmlProxyStyle() {
        DCSSRule r = htmlProxy;
        Selector s = htmlProxy.sel;
        int key = 0;

        DCSSRule t = curSelectors[key];
        if ((t == null) || (s.weight < t.sel.weight)) {
            curSelectors[key] = r;
            r._next = t;
        } else {
            // Walking with <= keeps insertion stable, so equal weights stay in insertion order;
            // for example weights 0, 20000, 30000 with the proxy at 20000 become 0, 20000, proxy,
            // 30000.
            while ((t._next != null) && (t._next.sel.weight <= s.weight)) {
                t = t._next;
            }
            r._next = t._next;
            t._next = r;
        }
    } // insertHtmlProxyStyle


    /**
     * Skips disabled sheets and sheets whose media list does not work with the matcher's media;
     * otherwise walks their rules with the given origin offset.
     */
    private void build_ss(DStyleSheet ss, int origin) {
        if (ss.getDisabled()) return;
        if (!ss.mediaList.worksWith(media)) return;
        build_rlist(ss.getCssRules(), origin);
    }


    private void build_rlist(CSSRuleList rules, int origin) {
        for (int i = 0; i < rules.getLength(); i++) {
            DCSSRule r = (DCSSRule) rules.item(i);
            switch (r.getType()) {
                case CSSRule.STYLE_RULE: {
                    // The copy carries the _next link, so the user-agent sheet's own rule objects
                    // are never relinked; the selector and declarations are shared.
                    if (origin == 0) {
                        DCSSRule r1 = new DCSSRule(CSSRule.STYLE_RULE, null, null); // UA rules are linked through a copy
                        r1.sel = r.sel;
                        r1.decl = r.decl;
                        r = r1;
                    }
                    // The selector object belongs to the sheet, so the raise below is permanent.
                    // The < 10000 test stops a rebuild from adding the offset again: an author
                    // weight of 11 becomes 20011 and stays 20011 on the next build.
                    Selector s = r.sel;
                    if ((s.weight < 10000) && (origin > 0)) s.weight += origin;  // raise the weight by the origin of the style sheet

                    // Key 0 is the universal list; negative keys and keys at or beyond the tag
                    // count are not filed, so such rules never match.
                    int key = s.getSelectorKey();
                    if ((key >= 0) && (key < curSelectors.length)) {
                        if (key == 0) {
                            // A universal selector with a class goes to that class's list instead,
                            // so only elements whose class attribute names it visit the rule.
                            String cn = s.getUniversalClassKey();
                            if (cn != null) {
                                DCSSRule t = (DCSSRule) universalSelectorsByClass.get(cn);
                                if ((t == null) || (s.weight < t.sel.weight)) {
                                    universalSelectorsByClass.put(cn, r);
                                    r._next = t;
                                } else {
                                    while ((t._next != null) && (t._next.sel.weight <= s.weight)) {
                                        t = t._next;
                                    }
                                    r._next = t._next;
                                    t._next = r;
                                }
                                // Skips the general insertion so the rule is filed only once.
                                continue;
                            }
                        }
                        DCSSRule t = curSelectors[key];
                        if ((t == null) || (s.weight < t.sel.weight)) {
                            curSelectors[key] = r;
                            r._next = t;
                        } else {
                            while ((t._next != null) && (t._next.sel.weight <= s.weight)) {
                                t = t._next;
                            }
                            r._next = t._next;
                            t._next = r;
                        }
                    }
                    break;
                }
                case CSSRule.IMPORT_RULE: {
                    // An import whose sheet is null is skipped.
                    if (r.importedStyleSheet != null) build_ss(r.importedStyleSheet, origin);
                    break;
                }
                case CSSRule.MEDIA_RULE: {
                    if (r.mediaList.worksWith(media)) build_rlist(r.ruleList, origin);
                    break;
                }
            }
        }
    }


    /**
     * Computes the element's style and builds its box, or returns null for display none. Order:
     * gather blocks, settle font size, apply the rest, settle counters, adjust borders, color,
     * display and direction, choose the box class, link it into the tree, then build :before and
     * :after content and dynamic styles. The returned box may be a scroll box nested inside the
     * element's block.
     */
    CSSBox createCSSBox(DElement e, CSSBox parentBox, CSSLayout cssLayout) {
        // executes only for element nodes

        byte pseudo = makeStyleBlocks(e);
        // Inline style is appended after all sheet blocks, so the plain pass applies it last.
        makeInlineStyle(e);

        byte dynamic = (byte) (pseudo & 7);  // hover | active | focus bits

        CSSBox box = null;
        CSSAttribs css;
        CSSAttribs parentCss = null;


        // A child inherits from its parent's attributes; without a parent the attributes start
        // from the zoom, and the document element also gets misc bit 1.
        if (parentBox != null) {
            parentCss = parentBox.css;
            css = new CSSAttribs(cssLayout.getFontCache(), parentCss);

            if ((parentBox.dynamic > 0) && (dynamic == 0)) {  // inherit the dynamic state of the parent
                dynamic = parentBox.dynamic;
                // pseudo gets the inherited bits too, so the dynamic section below still builds
                // hover, active or focus styles from the parent's state when no rule of this
                // element names that state.
                pseudo |= dynamic;
            }
        } else {
            css = new CSSAttribs(cssLayout.getFontCache(), cssLayout.zoom);
            if (e == cssLayout.doc.getDocumentElement()) css.misc |= 1;
        }

        // Font size is settled before other declarations so they can resolve against it. Each
        // computeFontSize call sees css with its inherited size, since css.font_size is written
        // only after the loop, and the last declaration with id 46 wins.
        int font_size = css.font_size;
        for (int i = 0; i < numBlocks; i++) {
            if (pseudo_value[i] == 0) {
                for (CSSDecl d = blocks[i]; d != null; d = d.next) {
                    if (d.id == 46) font_size = CSSLookup.computeFontSize(sdata, d, css, cssLayout.zoom);
                }
            }
        }
        css.font_size = font_size;
        // Second pass over plain blocks in cascade order: counter lists are kept for
        // checkCounters, the proxy marker applies HTML attributes at its position, and everything
        // else goes to CSSLookup.apply.
        for (int i = 0; i < numBlocks; i++) {
            if (pseudo_value[i] == 0) {
                for (CSSDecl d = blocks[i]; d != null; d = d.next) {
                    if (d.id == 36) {
                        if (d.type == -13) {
                            countersToReset = (Vector)d.value;
                        }
                    }
                    else if (d.id == 35) {
                        if (d.type == -13)
                            countersToInc = (Vector)d.value;
                    }
                    else if (d.id == 1000) {  // HTML attribute proxy
                        HtmlToCss.apply(e, css, parentBox, cssLayout.zoom);
                    }
                    else
                        CSSLookup.apply(css, d, cssLayout.zoom, parentCss);
                }
            }
        }
        // Counters are settled before the display test, so an element that ends with display none
        // still resets and increments them.
        checkCounters(e, cssLayout);


        // A border whose style is code 8 keeps no width, so layout reserves no room for it.
        if ((css.border_top_width > 0) && (css.border_top_style == 8)) css.border_top_width = 0;
        if ((css.border_left_width > 0) && (css.border_left_style == 8)) css.border_left_width = 0;
        if ((css.border_right_width > 0) && (css.border_right_style == 8)) css.border_right_width = 0;
        if ((css.border_bottom_width > 0) && (css.border_bottom_style == 8)) css.border_bottom_width = 0;
        // Drops or records the outline in the same way, updating the layout's widest outline.
        checkOutline(css, cssLayout);
        // without printed backgrounds, white text becomes black
        if ((css.color != Color.black) && !cssLayout.getPrintBack() && Color.white.equals(css.color)) css.color = Color.black;
        // the root element is a block unless it is a table
        if ((css.display != 41) && (css.display != 46) && (e == cssLayout.doc.getDocumentElement()))
            css.display = 41;
        else if ((e.getNameId() == 79) && (css.display == 40))
            css.display = 47;

        boolean tableReq = false;  // does the box need a table as its parent box
        if (ThePilot.viewNoframes && ((58 == e.getNameId()) || (34 == e.getNameId())))
            css.display = 41;  // frame elements shown as blocks


        // for right-to-left languages
        if (css.directionFlag == 1) {
            // Alignment codes 15 and 130 both map to 3 under direction flag 1.
            if (css.text_align == 15)
                css.text_align = 3;
            else if (css.text_align == 130) css.text_align = 3;

            // Left and right margins and paddings trade places whenever direction flag 1 is set,
            // whatever the alignment.
            int tmp = css.margin_left;
            css.margin_left = css.margin_right;
            css.margin_right = tmp;

            tmp = css.padding_left;
            css.padding_left = css.padding_right;
            css.padding_right = tmp;
        }
        else if (css.directionFlag == 2) {
            // Under direction flag 2 the swap happens only for alignment 3, which becomes 1; for
            // example margin_left 10 and margin_right 0 become 0 and 10.
            if (css.text_align == 3) {
                css.text_align = 1;
                int tmp = css.margin_right;
                css.margin_right = css.margin_left;
                css.margin_left = tmp;

                tmp = css.padding_right;
                css.padding_right = css.padding_left;
                css.padding_left = tmp;
            }
        }


        // For element name id 87, positions 6, 126 and 125 are replaced by 124, the position whose
        // boxes go into the parent's child list below.
        if ((css.position == 6) || (css.position == 126)
            || (css.position == 125)) {
            if (e.getNameId() == 87) {
                css.position = 124;
            }
        }

        // The display value picks the box class; table parts set tableReq so they can be wrapped
        // in an anonymous table when their parent is a block.
        switch (css.display) {
    
            case 8:  // none
                // No box and no :before, :after or dynamic style is produced for this element.
                return null;

            case 41:  // block
                // Positions 126 and 6 get a PositionedBox with floating cleared, given the
                // parent's last child, or null at the root.
                if ((css.position != 126) && (css.position != 6))
                    box = new BlockBox(e, css, cssLayout, dynamic);
                else {
                    css.do_floats = 0;
                    box = new PositionedBox(e, css, cssLayout, dynamic, (parentBox == null) ? null : parentBox.getLast());
                }
                break;
            case 46:
            case 47:
                box = new TableBox(e, css, cssLayout);
                break;
            case 48:
            case 49:
            case 50:
                box = new TableRowGroupBox(e, css, cssLayout);
                tableReq = true;
                break;
            case 51:
                box = new TableRowBox(e, css, cssLayout);
                tableReq = true;
                break;
            case 52:
                box = new TableColBox(e, css, cssLayout, true);
                tableReq = true;
                break;
            case 53:
                box = new TableColBox(e, css, cssLayout, false);
                tableReq = true;
                break;
            case 54:
                box = new TableCellBox(e, css, cssLayout);
                tableReq = true;
                break;
            case 55:
                box = new TableCellBox(e, css, cssLayout);
                tableReq = true;
                break;
            default:
                // Other displays become a BlockBox when floated, a ButtonBox for tag id 15, or an
                // InlineBox otherwise, unless positioned with 126 or 6.
                if ((css.position != 126) && (css.position != 6)) {
                    if ((css.do_floats & 3) != 0) {
                        box = new BlockBox(e, css, cssLayout, dynamic);
                    }
                    else if (e.tagId == 15)
                        box = new ButtonBox(e, css, cssLayout, dynamic);
                    else
                        box = new InlineBox(e, css, cssLayout, dynamic);
                } else {
                    css.do_floats = 0;
                    box = new PositionedBox(e, css, cssLayout, dynamic, (parentBox == null) ? null : parentBox.getLast());
                }
        }


        //  -- absolute & float  -- determines the position where the box is to be added to the box hierarchy

        if (css.position == 126) {
            // Absolute boxes are handed to the layout with their parent instead of joining the
            // parent's children here.
            cssLayout.addAbsoluteBox(box, parentBox);
        }
        else if ((css.do_floats & 3) != 0) {
            // A floated box joins the tree through a FloatBox placeholder; the box itself is not
            // added to the parent here.
            CSSBox floatPlaceholder = new FloatBox(e, box);
            // parentBox becomes whatever addChild returns, and that value is what addRelativeBox
            // receives below.
            if (parentBox != null) parentBox = parentBox.addChild(floatPlaceholder);
        }
        else if ((css.position == 124)      || (css.position == 125))  {
            if (parentBox != null) {
                // For example, a table cell whose parent is a BlockBox gets an anonymous TableBox
                // with display 46, inheriting css, between the two.
                if (tableReq && (parentBox instanceof BlockBox)) {
                    // table part inside a block -- create anonymous table
                    CSSAttribs a = new CSSAttribs(cssLayout.getFontCache(), css);
                    a.display = 46;
                    TableBox tb = new TableBox(null, a, cssLayout);
                    parentBox.addChild(tb);
                    parentBox = tb.addChild(box);
                }
                else
                    parentBox = parentBox.addChild(box);
            }
            // else - it is the root then
        }
        else if (css.position == 6) {
            // Fixed boxes are only registered with the layout, not added under the parent.
            cssLayout.addFixedBox(box);
        }

        // Relative boxes are placed in the tree like static ones above and are also registered
        // with the layout together with that parent.
        if (css.position == 125) {
            cssLayout.addRelativeBox(box, parentBox);
        }

        // Style of the last counter token, passed to doList.
        int listStyle = 0;
        CSSBox nodeToAdd = null;

        //  ---- pseudo elements :before :after

        // :before
        if ((pseudo & 8) != 0) {
            // c inherits from the element's final css and receives only the :before blocks;
            // counter and content declarations are pulled out rather than applied.
            String content = null;
            CSSAttribs c = new CSSAttribs(cssLayout.getFontCache(), css);

            for (int i = 0; i < numBlocks; i++) {
                if ((pseudo_value[i] & 8) != 0) {
                    for (CSSDecl d = blocks[i]; d != null; d = d.next) {
                        if (d.id == 36) {
                            if (d.type == -13) {
                                countersToReset = (Vector)d.value;
                            }
                        }
                        else if (d.id == 35) {
                            if (d.type == -13)
                                countersToInc = (Vector)d.value;
                        }
                        else if (d.id == 34) {
                            if (d.type == -1)
                                content = (String)d.value;
                        }
                        else
                            CSSLookup.apply(c, d, cssLayout.zoom, parentCss);
                    }
                }
            }
            // Counters named in :before blocks are settled before the content is read, so
            // counter() values include them.
            checkCounters(e, cssLayout);

            if (content != null) {
                EnumeratedText[] tokens = parseContentTokens(content);

                // Each token becomes a child of cssLayout.pseudoBefore, which is created on
                // demand; counter tokens go through doList instead.
                for (int idx=0; idx<tokens.length; idx++) {

                    String token = tokens[idx].getContent();
                    nodeToAdd = null;

                    switch(tokens[idx].getType()) {
                        case EnumeratedText.TEXT:
                            DTextNode tn = e.getOwnerDDocument().createDTextNode(token);
                            nodeToAdd = new TextBox(tn, cssLayout);
                            break;

                        case EnumeratedText.ATTR:
                            // token = attr(value)
                            token = token.substring((token.indexOf('('))+1, token.indexOf(')'));
                            String stemp = e.getAttribute(token);
                            tn = e.getOwnerDDocument().createDTextNode(stemp);
                            nodeToAdd = new TextBox(tn, cssLayout);
                            break;

                        case EnumeratedText.COUNTER:
                            // token = counter(name, numbering_scheme)
                            String counterName = null;
                            int tmp1 = token.indexOf(',');
                            // counter( is eight characters, so the name starts at 8. For example
                            // counter(item, lower-roman) has its comma at 12, giving name item and
                            // scheme lower-roman, while counter(item) gives name item and the
                            // element's listStyleType.
                            if (tmp1 > 8) {
                                counterName = token.substring(8, tmp1).trim();
                                String style = token.substring(tmp1 + 1, token.length() - 1).trim();
                                listStyle = CSSLookup.getListStyle(style);
                            } else {
                                // in case there is only one param, take the css numbering scheme...
                                counterName = token.substring(8, token.length() - 1).trim();
                                listStyle = css.listStyleType;
                            }
                            // Styles 97, 98, 99 and 8 give a null token, which makes doList draw a
                            // BulletBox; other styles give the formatted value followed by a
                            // period.
                            if ((listStyle == 97) || (listStyle == 98)
                                    || (listStyle == 99) || (listStyle == 8))
                                token = null;
                            else {
                                token = cssLayout.getCounterValue(counterName, false, null, listStyle) + ".";
                            }
                            doList(token, listStyle, e, cssLayout, c, css, box, true);
                            continue; // the list box is filled already

                        case EnumeratedText.COUNTERS:
                            // token = counters(name, string[, scheme])
                            String listStyleType = "disc";
                            tmp1 = token.indexOf(',');
                            // counters( is nine characters. For example counters(item, '.') gives
                            // name item, separator '.' with its quotes stripped below, and style
                            // 100; a third argument replaces 100 with its looked-up style. Without
                            // a comma after the name nothing is added.
                            if (tmp1 > 9) {
                                counterName = token.substring(9, tmp1).trim();
                                String sep = null;
                                listStyle = 100;
                                int tmp2 = token.indexOf(',', tmp1 + 1);
                                if (tmp2 > 0) {
                                    sep = token.substring(tmp1 + 1, tmp2).trim();
                                    listStyleType = token.substring(tmp2 + 1, token.length() - 1).trim();
                                    listStyle = CSSLookup.getListStyle(listStyleType);
                                } else {
                                    sep = token.substring(tmp1 + 1, token.length() - 1).trim();
                                }
                                // The separator is a CSS string, and its quotes are not part of the text.
                                if ((sep.length() > 1) && ((sep.charAt(0) == '"') || (sep.charAt(0) == '\'')))
                                    sep = sep.substring(1, sep.length() - 1);
                                if (counterName != null) {
                                    token = cssLayout.getCounterValue(counterName, true, sep, listStyle);
                                }
                                doList(token, listStyle, e, cssLayout, c, css, box, true);
                            }
                            continue;

                        case EnumeratedText.URL:
                            // token = url(url)
                            int spos = token.indexOf("(");
                            int epos = token.indexOf(")");
                            if (spos > 0 && epos > 0) {
                                token = token.substring(spos + 1, epos);
                            }
                            break;

                        case EnumeratedText.OPEN_QUOTE:
                            // Open and close quotes both render as a straight double quote.
                            tn = e.getOwnerDDocument().createDTextNode("\"");
                            nodeToAdd = new TextBox(tn, cssLayout);
                            break;

                        case EnumeratedText.CLOSE_QUOTE:
                            tn = e.getOwnerDDocument().createDTextNode("\"");
                            nodeToAdd = new TextBox(tn, cssLayout);
                            break;


                        case EnumeratedText.NO_OPEN_QUOTE:
                        case EnumeratedText.NO_CLOSE_QUOTE:
                            // currently not supported: quotes
                            break;
                        case EnumeratedText.BREAK:
                            // A line break replaces any :before content built so far with a
                            // BreakBox and adds no child.
                            cssLayout.pseudoBefore = new BreakBox(e, c, cssLayout);
                            nodeToAdd = null;
                            break;
                        default:
                            // Unknown token types are only logged; nothing is added for them.
                            Debug.p("Unknown start tag: " + tokens[idx].getType() + ", -> " + tokens[idx].getContent());
                    }

                    if (nodeToAdd != null) {
                        // The wrapper uses the :before style c with no dynamic state.
                        if (cssLayout.pseudoBefore == null) cssLayout.pseudoBefore = new InlineBox(e, c, cssLayout, (byte) 0);
                        cssLayout.pseudoBefore.addChild(nodeToAdd);
                    }
                }
            }
        }


        // :after
        if ((pseudo & 0x10) != 0) {
            // :after follows the :before steps, but its counter declarations go to CSSLookup.apply
            // rather than checkCounters, and its content becomes children of
            // cssLayout.pseudoAfter.
            String content = null;
            CSSAttribs c = new CSSAttribs(cssLayout.getFontCache(), css);
            for (int i = 0; i < numBlocks; i++) {
                if ((pseudo_value[i] & 0x10) != 0) {
                    for (CSSDecl d = blocks[i]; d != null; d = d.next) {
                        if (d.id == 34) {
                            if (d.type == -1)
                                content = (String)d.value;
                        }
                        else
                            CSSLookup.apply(c, d, cssLayout.zoom, parentCss);
                    }
                }
            }
            if (content != null) {
                EnumeratedText[] tokens = parseContentTokens(content);
                for (int idx=0; idx<tokens.length; idx++) {
                    String token = tokens[idx].getContent();
                    nodeToAdd = null;
                    switch(tokens[idx].getType()) {
                        case EnumeratedText.TEXT:
                            DTextNode tn = e.getOwnerDDocument().createDTextNode(token);
                            nodeToAdd = new TextBox(tn, cssLayout);
                            break;

                        case EnumeratedText.ATTR:
                            // token = attr(value)
                            token = token.substring((token.indexOf('('))+1, token.indexOf(')'));
                            // Unlike :before, the attribute value is trimmed here.
                            String stemp = e.getAttribute(token).trim();
                            tn = e.getOwnerDDocument().createDTextNode(stemp);
                            nodeToAdd = new TextBox(tn, cssLayout);
                            break;

                        case EnumeratedText.COUNTER:
                            // token = counter(name, numbering_scheme)
                            String counterName = null;
                            int tmp1 = token.indexOf(',');
                            // Same parsing as in :before: the name starts after the eight
                            // characters of counter(.
                            if (tmp1 > 8) {
                                counterName = token.substring(8, tmp1).trim();
                                String style = token.substring(tmp1 + 1, token.length() - 1).trim();
                                listStyle = CSSLookup.getListStyle(style);
                            } else {
                                // in case there is only one param, take the css numbering scheme...
                                counterName = token.substring(8, token.length() - 1).trim();
                                listStyle = css.listStyleType;
                            }
                            if ((listStyle == 97) || (listStyle == 98)
                                    || (listStyle == 99) || (listStyle == 8))
                                token = null;
                            else
                                token = cssLayout.getCounterValue(counterName, false, null, listStyle) + ".";
                            doList(token, listStyle, e, cssLayout, c, css, box, false);
                            continue; // the list box is filled already

                        case EnumeratedText.COUNTERS:
                            // token = counters(name, string[, scheme])
                            String listStyleType = "disc";
                            tmp1 = token.indexOf(',');
                            // Same parsing as in :before: the name starts after the nine
                            // characters of counters(.
                            if (tmp1 > 9) {
                                counterName = token.substring(9, tmp1).trim();
                                String sep = null;
                                listStyle = 100;
                                int tmp2 = token.indexOf(',', tmp1 + 1);
                                if (tmp2 > 0) {
                                    sep = token.substring(tmp1 + 1, tmp2).trim();
                                    listStyleType = token.substring(tmp2 + 1, token.length() - 1).trim();
                                    listStyle = CSSLookup.getListStyle(listStyleType);
                                } else {
                                    sep = token.substring(tmp1 + 1, token.length() - 1).trim();
                                }
                                // The separator is a CSS string, and its quotes are not part of the text.
                                if ((sep.length() > 1) && ((sep.charAt(0) == '"') || (sep.charAt(0) == '\'')))
                                    sep = sep.substring(1, sep.length() - 1);
                                if (counterName != null) token = cssLayout.getCounterValue(counterName, true,
                                                                                    sep, listStyle);
                                doList(token, listStyle, e, cssLayout, c, css, box, false);
                            }
                            continue;

                        case EnumeratedText.URL:
                            // token = url(url)
                            int spos = token.indexOf("(");
                            int epos = token.indexOf(")");
                            if (spos > 0 && epos > 0) {
                                token = token.substring(spos + 1, epos);
                            }
                            break;

                        case EnumeratedText.OPEN_QUOTE:
                            tn = e.getOwnerDDocument().createDTextNode("\"");
                            nodeToAdd = new TextBox(tn, cssLayout);
                            break;

                        case EnumeratedText.CLOSE_QUOTE:
                            tn = e.getOwnerDDocument().createDTextNode("\"");
                            nodeToAdd = new TextBox(tn, cssLayout);
                            break;

                        case EnumeratedText.NO_OPEN_QUOTE:
                        case EnumeratedText.NO_CLOSE_QUOTE:
                            // currently not supported: quotes
                            break;
                        case EnumeratedText.BREAK:
                            // Here a break is added as a child of the :after box rather than
                            // replacing it.
                            nodeToAdd = new BreakBox(e, c, cssLayout);
                            break;
                        default:
                            break;
                    }

                    if (nodeToAdd != null) {
                        if (cssLayout.pseudoAfter == null) cssLayout.pseudoAfter = new InlineBox(e, c, cssLayout, (byte) 0);
                        cssLayout.pseudoAfter.addChild(nodeToAdd);
                    }
                }
            }
        }

         // atrs holds the plain style at 0 and, when the matching bit is set, the hover, active
         // and focus styles at 1, 2 and 3; it is stored per element in cssLayout.dynamicStyles.
         if (dynamic > 0) {
             // Children read this through parentBox.dynamic to inherit the state.
             box.dynamic = dynamic;
             CSSAttribs[] atrs = new CSSAttribs[4];
             atrs[0] = css;
             cssLayout.dynamicStyles.put(e, atrs);

             if ((pseudo & 1) != 0) {  // hover
                 // The hover style starts from the parent's hover style when there is one,
                 // otherwise from the element's plain style; fromParent marks the first case.
                 CSSAttribs pcss = css;
                 boolean fromParent = false;
                 if (parentBox != null) {
                     pcss = cssLayout.getDynamicStyle(parentBox, 1);
                     if (pcss == null) {
                         pcss = css;
                     } else {
                         fromParent = true;
                     }
                 }

                 // Font sizes come first: from hover blocks, and also from plain blocks when
                 // starting from the parent's hover style, because c then holds the parent's hover
                 // size rather than the element's.
                 CSSAttribs c = new CSSAttribs(cssLayout.getFontCache(), pcss);
                 for (int i = 0; i < numBlocks; i++) {
                     int pv = pseudo_value[i];
                     if (((pv & 1) != 0) || (fromParent && (pv == 0))) updateFontSize(c, blocks[i], cssLayout);
                 }

                 // Plain blocks, including the HTML proxy, are reapplied on top of the starting
                 // style, then hover blocks last so they take effect over them.
                 for (int i = 0; i < numBlocks; i++) {
                     int pv = pseudo_value[i];
                     if (pv == 0) {
                         for (CSSDecl d = blocks[i]; d != null; d = d.next) {
                             if (d.id == 1000)  // HTML attribute proxy
                                 HtmlToCss.apply(e, c, parentBox, cssLayout.zoom);
                             else
                                 CSSLookup.apply(c, d, cssLayout.zoom, pcss);
                         }
                     }
                 }

                 for (int i = 0; i < numBlocks; i++) {
                     int pv = pseudo_value[i];
                     if ((pv & 1) != 0) {
                         for (CSSDecl d = blocks[i]; d != null; d = d.next) CSSLookup.apply(c, d, cssLayout.zoom, pcss);
                     }
                 }

                 atrs[1] = c;
                 checkOutline(c, cssLayout);
             }

             // Active follows the hover steps with the parent's active style (index 2), but mask 3
             // makes hover blocks count too, so an active style also carries hover declarations.
             if ((pseudo & 2) != 0) {  // active
                 CSSAttribs pcss = css;
                 boolean fromParent = false;
                 if (parentBox != null) {
                     pcss = cssLayout.getDynamicStyle(parentBox, 2);
                     if (pcss == null) {
                         pcss = css;
                     } else {
                         fromParent = true;
                     }
                 }

                 CSSAttribs c = new CSSAttribs(cssLayout.getFontCache(), pcss);
                 for (int i = 0; i < numBlocks; i++) {
                     int pv = pseudo_value[i];
                     if (((pv & 3) != 0) || (fromParent && (pv == 0))) updateFontSize(c, blocks[i], cssLayout);
                 }

                 for (int i = 0; i < numBlocks; i++) {
                     int pv = pseudo_value[i];
                     if (pv == 0) {
                         for (CSSDecl d = blocks[i]; d != null; d = d.next) {
                             if (d.id == 1000)  // HTML attribute proxy
                                 HtmlToCss.apply(e, c, parentBox, cssLayout.zoom);
                             else
                                 CSSLookup.apply(c, d, cssLayout.zoom, pcss);
                         }
                     }
                 }

                 for (int i = 0; i < numBlocks; i++) {
                     int pv = pseudo_value[i];
                     if ((pv & 3) != 0) {
                         for (CSSDecl d = blocks[i]; d != null; d = d.next) CSSLookup.apply(c, d, cssLayout.zoom, pcss);
                     }
                 }

                 atrs[2] = c;
                 checkOutline(c, cssLayout);
             }

             // Focus follows the same steps with only focus blocks (mask 4) and the parent's focus
             // style (index 3).
             if ((pseudo & 4) != 0) {  // focus
                 CSSAttribs pcss = css;
                 boolean fromParent = false;
                 if (parentBox != null) {
                     pcss = cssLayout.getDynamicStyle(parentBox, 3);
                     if (pcss == null) {
                         pcss = css;
                     } else {
                         fromParent = true;
                     }
                 }

                 CSSAttribs c = new CSSAttribs(cssLayout.getFontCache(), pcss);
                 for (int i = 0; i < numBlocks; i++) {
                     int pv = pseudo_value[i];
                     if (((pv & 4) != 0) || (fromParent && (pv == 0))) updateFontSize(c, blocks[i], cssLayout);
                 }

                 for (int i = 0; i < numBlocks; i++) {
                     int pv = pseudo_value[i];
                     if (pv == 0) {
                         for (CSSDecl d = blocks[i]; d != null; d = d.next) {
                             if (d.id == 1000)  // HTML attribute proxy
                                 HtmlToCss.apply(e, c, parentBox, cssLayout.zoom);
                             else
                                 CSSLookup.apply(c, d, cssLayout.zoom, pcss);
                         }
                     }
                 }

                 for (int i = 0; i < numBlocks; i++) {
                     int pv = pseudo_value[i];
                     if ((pv & 4) != 0) {
                         for (CSSDecl d = blocks[i]; d != null; d = d.next) CSSLookup.apply(c, d, cssLayout.zoom, pcss);
                     }
                 }

                 atrs[3] = c;
                 checkOutline(c, cssLayout);
             }
         }

        // Without printed backgrounds any set background becomes white; atrs[0] is this same
        // object, so the stored plain style changes too, while the hover, active and focus copies
        // keep theirs.
        if (!cssLayout.getPrintBack() && (css.background_color != null)) css.background_color = Color.white;

         // wrap the content of a block into a scroll box
         if (((css.misc & 0x10) != 0) && (box instanceof BlockBox)) {
             // Misc bit 0x10 wraps the block's content in a ScrollBox filling 100% of its width
             // and height, which takes over the background of css; the scroll box is returned in
             // place of the block.
             CSSAttribs a = new CSSAttribs(cssLayout.getFontCache(), css);
             a.display = 41;
             a.percentage_flag |= 0x100008;  // width and height in percent
             a.width = 100;
             a.height = 100;
             a.stealBackgroundFrom(css);
             CSSBox b = new ScrollBox(e, a, cssLayout, (byte) 0);
             box.addChild(b);
             box = b;
         }

        return box;
    } // createCSSBox


    /**
     * Builds a counter marker: a TextBox for a nonempty token, a BulletBox when the token is null
     * but listStyle is nonzero, nothing when both are absent. The marker is wrapped in a BlockBox
     * when c's display is 41 or 45 and the alignment is 1 or 15 or the direction flag is 1,
     * otherwise in an InlineBox.
     */
    private void doList(String token, int listStyle, DElement e, CSSLayout cssLayout, CSSAttribs c, CSSAttribs css, CSSBox box, boolean toBeforeHierarchy) {
        // An empty string counts as no token.
        if ((token != null) && (token.length() == 0)) token = null;

        CSSBox b = null;
        CSSBox b2 = null;
        if (token != null || listStyle != 0) {
            if (token != null) {
                DTextNode tn = e.getOwnerDDocument().createDTextNode(token);
                b = new TextBox(tn, cssLayout);
            }
            else b = new BulletBox(e, c, listStyle, cssLayout);

            if (((c.display != 41) && (c.display != 45))
                    || ((css.text_align != 1) && (css.text_align != 15)
                    && (css.directionFlag != 1)))
                b2 = new InlineBox(e, c, cssLayout, (byte) 0);
            else
                b2 = new BlockBox(e, c, cssLayout, (byte) 0);

            b2 = b2.addChild(b);
            // Display 45 with that alignment makes the wrapper the block's markerBefore; if box is
            // not a BlockBox, the wrapper is attached nowhere.
            if ((c.display == 45) && ((css.text_align == 1)
                    || (css.text_align == 15) || (css.directionFlag == 1))) {

                if (box instanceof BlockBox) {
                    ((BlockBox) box).markerBefore = (BlockBox) b2;
                    b2.setParentBox(box);
                }
            }
            else {
                // Otherwise the wrapper becomes the pseudo box when none exists yet, or a child of
                // it.
                if (toBeforeHierarchy) {
                    if (cssLayout.pseudoBefore == null) cssLayout.pseudoBefore = b2;
                    else cssLayout.pseudoBefore.addChild(b2);
                }
                else {
                    if (cssLayout.pseudoAfter == null) cssLayout.pseudoAfter = b2;
                    else cssLayout.pseudoAfter.addChild(b2);
                }
            }
        }
    }

    /**
     * Splits a content value into typed tokens. A value equal, ignoring case, to a backslash
     * followed by A becomes one BREAK token. Otherwise each step tries, at spos, a double-quoted
     * string, a single-quoted string, url(, counters(, counter(, attr( and the four quote
     * keywords, in that order.
     */
    private EnumeratedText[] parseContentTokens(String content) {
        Vector v = new Vector();
        int spos = 0;
        int epos = 0;

        if (!content.equalsIgnoreCase("\\A")) {
            char ar[] = content.toCharArray();
            EnumeratedText et = null;
            while (true) {
                et = new EnumeratedText();
                // For quoted strings spos and epos move inward to leave the quotes out; for the
                // value "ab" with its quotes, the search returns 4, giving text ab from 1 to 3.
                epos = findStartAndEndToken(ar, spos, "\"", '"');
                if (epos > 0) {
                    spos++;
                    epos--;
                    et.setType(EnumeratedText.TEXT);
                } else {
                    epos = findStartAndEndToken(ar, spos, "'", '\'');
                    if (epos > 0) {
                        spos++;
                        epos--;
                        et.setType(EnumeratedText.TEXT);
                    } else {
                        epos = findStartAndEndToken(ar, spos, "url", ')');
                        if (epos > 0) {
                            et.setType(EnumeratedText.URL);
                        } else {
                            // counters is tried before counter, since counter also matches the
                            // start of counters(.
                            epos = findStartAndEndToken(ar, spos, "counters", ')');
                            if (epos > 0) {
                                et.setType(EnumeratedText.COUNTERS);
                            } else {
                                epos = findStartAndEndToken(ar, spos, "counter", ')');
                                if (epos > 0) {
                                    et.setType(EnumeratedText.COUNTER);
                                } else {
                                    epos = findStartAndEndToken(ar, spos, "attr", ')');
                                    if (epos > 0) {
                                        et.setType(EnumeratedText.ATTR);
                                    } else {
                                        epos = findStartAndEndToken(ar, spos, "open-quote", (char) 0);
                                        if (epos > 0) {
                                            et.setType(EnumeratedText.OPEN_QUOTE);
                                        } else {
                                            epos = findStartAndEndToken(ar, spos, "close-quote", (char) 0);
                                            if (epos > 0) {
                                                et.setType(EnumeratedText.CLOSE_QUOTE);
                                            } else {
                                                epos = findStartAndEndToken(ar, spos, "no-open-quote", (char) 0);
                                                if (epos > 0) {
                                                    et.setType(EnumeratedText.NO_OPEN_QUOTE);
                                                } else {
                                                    epos = findStartAndEndToken(ar, spos, "no-close-quote", (char) 0);
                                                    if (epos > 0) {
                                                        et.setType(EnumeratedText.NO_CLOSE_QUOTE);
                                                    } else {
                                                        // When no form matches, the text up to the next
                                                        // double quote becomes an unquoted TEXT token, or
                                                        // the rest of the value when there is none.
                                                        et.setType(EnumeratedText.TEXT);
                                                        epos = content.indexOf('\"', spos);
                                                        if (epos <= 0) {
                                                            et.setContent(content.substring(spos));
                                                            v.addElement(et);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (spos < 0 || epos <= 0) break;

                String token = content.substring(spos, epos).trim();
                // Tokens that are empty after trimming are dropped.
                if (!token.equalsIgnoreCase("")) {
                    et.setContent(token);
                    v.addElement(et);
                }

                // Scanning stops once the token ends at or one character before the end.
                if (epos >= content.length() - 1) break;
                // For quoted strings epos sits on the closing quote, so +1 steps past it; for
                // function forms epos is already past the parenthesis, so +1 skips one separator.
                // With counter(a) counter(b), scanning restarts at 11.
                spos = epos + 1;
                while (spos < ar.length && ar[spos] == ' ') spos++;
            } // end while
        } else {
            EnumeratedText et = new EnumeratedText();
            et.setContent("\\A");
            et.setType(EnumeratedText.BREAK);
            v.addElement(et);
        }

        EnumeratedText[] returnVal= new EnumeratedText[v.size()];
        v.copyInto(returnVal);
        return returnVal;
    }

    /**
     * Returns -1 unless token appears at spos, compared ignoring ASCII case by shifting a to z
     * down by 32 on both sides. With endToken 0 it returns the index just after the keyword.
     * Otherwise it skips the one character after the keyword, normally the opening quote or
     * parenthesis, and returns the index just past the next endToken, or -1. Example: counter(x)
     * at 0 returns 10.
     */
    private int findStartAndEndToken(char[] buf, int spos, String token, char endToken) {

        // Too little input is left for the keyword to fit.
        if (spos + token.length() > buf.length) return -1;

        char c, c2;
        int pos = spos;

        for (int idx = 0; idx < token.length(); idx++) {
            c = token.charAt(idx);
            if (c >= 'a' && c <= 'z') c -= 32;

            c2 = buf[spos + idx];
            if (c2 >= 'a' && c2 <= 'z') c2 -= 32;

            if (c2 != c) return -1;
            pos++;
        }

        if (endToken == (char) 0) return pos;

        pos++;
        for (; pos < buf.length; pos++) {
            if (buf[pos] == endToken) {
                pos++;
                return pos;
            }
        }

        return -1;
    }

    /**
     * Applies and clears the pending counter lists, so each is used at most once. For tag id 61
     * with a nonnegative numeric attribute 104, the CSS reset is replaced by resetting _hcount to
     * one below the value (5 gives 4), and the return skips the increment step for this call. For
     * tag id 53, attribute 114 sets _hcount directly instead of the CSS increment.
     */
    private final void checkCounters(DElement e, CSSLayout cssLayout) {
        if (countersToReset != null) {
            if (e.tagId == 61) {  // a numeric attribute sets the start of the html list counter
                String  s = e.getAttribute(104);
                if (s != null) {
                    int t = CSSUtil.parseInt(s, -1);
                    if (0 <= t) {
                        Vector v = new Vector();
                        v.addElement("_hcount");
                        v.addElement(new Integer(t-1));
                        cssLayout.resetCounters(v);
                        countersToReset = null;
                        return;
                    }
                }
            }
            cssLayout.resetCounters(countersToReset);
            countersToReset = null;
        }

        if (countersToInc != null) {
            if (e.tagId == 53) {  // a numeric attribute sets the html list counter directly
                String  s = e.getAttribute(114);
                if (s != null) {
                    int t = CSSUtil.parseInt(s, -1);
                    if (0 <= t) {
                        Vector v = new Vector();
                        v.addElement("_hcount");
                        v.addElement(new Integer(t));
                        cssLayout.updateCounters(v);
                        countersToInc = null;
                        return;
                    }
                }
            }
            cssLayout.incCounters(countersToInc);
            countersToInc = null;
        }
    } // checkCounters


    /**
     * Outline style code 8 drops the width; any other outline with width sets misc bit 2 and
     * raises the layout's maxOutlineWidth to this width if larger.
     */
    private final void checkOutline(CSSAttribs c, CSSLayout cssLayout) {
        if (c.outline_width > 0) {
            if (c.outline_style == 8) c.outline_width = 0;
            else {
                c.misc |= 2;
                if (c.outline_width > cssLayout.maxOutlineWidth) cssLayout.maxOutlineWidth = c.outline_width;
            }
        }
    }

    /**
     * Recomputes c.font_size for each declaration with id 46 in one chain, each against c as left
     * by the previous one, so the last wins.
     */
    private final void updateFontSize(CSSAttribs c, CSSDecl d, CSSLayout cl) {
        for (; d != null; d = d.next) {
            if (d.id == 46) c.font_size = CSSLookup.computeFontSize(sdata, d, c, cl.zoom);
        }
    }

    /**
     * Fills blocks and pseudo_value for e and returns the union of their pseudo bits. The
     * universal list and, when e.tagId is in range, the tag list are merged in weight order. The
     * value of attribute 21 is split on whitespace, and each class's list is looked up, lowercased
     * unless DDocument.STRICT.
     */
    private final byte makeStyleBlocks(DElement e) {
        numBlocks = 0;
        DCSSRule universalRule = curSelectors[0];
        DCSSRule tagRule = null;

        if (e.tagId < curSelectors.length) tagRule = curSelectors[e.tagId];

        String classes = e.getAttribute(21);

        if ((classes == null) || (classes.length() <= 0)) {
            return sortCascadingStyles(universalRule, tagRule, null, e);
        }
        else {
            byte pseudo = 0;
            StringTokenizer tokenizer = new StringTokenizer(classes);

            // Each class gets its own merge whose blocks follow the previous class's, so weight
            // order holds within a merge, not across classes; with classes a b and no universal or
            // tag rules, all of a's blocks come before b's.
            while (tokenizer.hasMoreTokens()) {
                String cn = tokenizer.nextToken();
                DCSSRule classRule;
                if (!DDocument.STRICT) classRule = (DCSSRule) universalSelectorsByClass.get(cn.toLowerCase());
                else classRule = (DCSSRule) universalSelectorsByClass.get(cn);

                pseudo |= sortCascadingStyles(universalRule, tagRule, classRule, e);
                // Universal and tag rules are merged with the first class only.
                universalRule = null;
                tagRule = null;
            }
            return pseudo;
        }
    } // makeStyleBlocks


    /**
     * Three-way merge of weight-sorted lists into blocks. Each round picks the list with the
     * lowest head weight, ties going to universal, then tag, then class, and takes entries up to
     * the next-lowest head weight; empty lists count as 99999999. Example: universal 0, 30 and tag
     * 10 give 0, then 10, then 30.
     */
    private byte sortCascadingStyles(DCSSRule universalRule, DCSSRule tagRule, DCSSRule classRule, DElement e) {

        DCSSRule r = null;
        byte pseudo = (byte) 0;

        while ((universalRule != null) || (tagRule != null) || (classRule != null)) {

            int toupdate;
            int classRuleWeight = 99999999;
            int tagRuleWeight = 99999999;
            int universalRuleWeight = 99999999;
            int next_change = 99999999;

            if (universalRule != null) universalRuleWeight = universalRule.sel.weight;
            if (tagRule != null) tagRuleWeight = tagRule.sel.weight;
            if (classRule != null) classRuleWeight = classRule.sel.weight;

            if (universalRuleWeight <= tagRuleWeight) {
                if (universalRuleWeight <= classRuleWeight) {
                    r = universalRule;
                    toupdate = 0;
                    if (tagRuleWeight <= classRuleWeight) next_change = tagRuleWeight;
                    else next_change = classRuleWeight;
                } else {
                    r = classRule;
                    toupdate = 2;
                    next_change = universalRuleWeight;
                }
            }
            else {
                if (tagRuleWeight <= classRuleWeight) {
                    r = tagRule;
                    toupdate = 1;
                    if (universalRuleWeight <= classRuleWeight) next_change = universalRuleWeight;
                    else next_change = classRuleWeight;
                } else {
                    r = classRule;
                    toupdate = 2;
                    next_change = tagRuleWeight;
            }
        }

        // Only rules whose selector matches e add a block, and pseudo_value records that rule's
        // pseudo bits at the same index.
        while ((r != null) && (r.sel.weight <= next_change)) {
            if (r.sel.match(e)) {
                appendBlock(r.decl.firstDecl);
                pseudo_value[numBlocks-1] = r.sel.pseudo;
                pseudo |= r.sel.pseudo;
            }
            r = r._next;
        }

        // The chosen list resumes at the first rule not taken.
        if (toupdate == 0) universalRule = r;
        else if (toupdate == 1) tagRule = r;
        else if (toupdate == 2) classRule = r;
    }

    return pseudo;

    }


    /**
     * Appends the element's inline declarations as a plain block after all sheet blocks; an inline
     * style with no declarations adds nothing.
     */
    private void makeInlineStyle(DElement e) {
        DStyleDeclaration s = e.inlineStyle;
        if (s != null) {
            CSSDecl d = s.firstDecl;
            if (d != null) {
                appendBlock(d);
                pseudo_value[numBlocks-1] = 0;
            }
        }
    }


    /**
     * Doubles blocks and pseudo_value together when full, for example from 50 to 100, so their
     * indices stay paired; callers write pseudo_value[numBlocks-1] right after the call.
     */
    private final void appendBlock(CSSDecl d) {
        if (numBlocks >= blocks.length) {
            CSSDecl[] tmp = new CSSDecl[blocks.length * 2];
            System.arraycopy(blocks, 0, tmp, 0, blocks.length);
            blocks = tmp;

            byte[] tmp1 = new byte[pseudo_value.length * 2];
            System.arraycopy(pseudo_value, 0, tmp1, 0, pseudo_value.length);
            pseudo_value = tmp1;
        }
        blocks[numBlocks++] = d;
    }


    /**
     * One token of a content value: its type code and its text.
     */
    class EnumeratedText {

        /**
         * Type codes stored in type; createCSSBox switches on them for both :before and :after.
         */
        static final int TEXT    = 0;
        static final int ATTR    = 1;
        static final int COUNTER = 2;
        static final int COUNTERS= 3;
        static final int URL     = 4;
        static final int OPEN_QUOTE      = 5;
        static final int CLOSE_QUOTE     = 6;
        static final int NO_OPEN_QUOTE   = 7;
        static final int NO_CLOSE_QUOTE  = 8;
        static final int BREAK   = 9;

        /**
         * Quoted strings are stored without quotes, while function forms keep their whole text,
         * such as counter(x), which createCSSBox parses again.
         */
        String text;
        int type;

        public void setContent(String content) {
            this.text = content;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getContent() {
            return text;
        }

        public int getType() {
            return type;
        }
    } // class EnumeratedText
}
