/*
 * Draws browser screen parts with the MIDP Graphics API and builds the built-in pages for
 * properties, download, help, history and settings. Most drawing methods add the shared offset in
 * BrowserCanvas.drawOffsetX/drawOffsetY, which setOffset sets, to their coordinates. A single
 * static slot holds a saved clip and another holds a saved colour, stroke and font, so each save
 * must be followed by its restore before the next save. Page builders fill a PageContext through a
 * RequestBuilder (level, alignment, content, then closeBlock and build) and drop any exception.
 * drawTextRun and findLineBounds read the item and line tables of a laid-out PageContext, and
 * drawSoftKeys paints the soft-key bar with clock, labels and progress.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil {
    /**
     * Slots used only by saveState and restoreState; a second saveState before restoreState
     * overwrites them.
     */
    private static int savedColor = 0;
    private static int savedStrokeStyle = 0;
    /**
     * One clip slot, shared by saveClip/restoreClip and by drawAlignedText, which saves and
     * restores through it; a clip saved by a caller is lost if drawAlignedText runs before that
     * caller's restoreClip.
     */
    private static int clipX = 0;
    private static int clipY = 0;
    private static int clipWidth = 0;
    private static int clipHeight = 0;
    /**
     * Holds the StringUtil.fontKey of style and size, not a Font; restoreState turns it back into
     * a font with StringUtil.fontFor.
     */
    private static int savedFont;

    public static final void resetOffset() {
        // After this, offset-aware calls draw at the raw coordinates they are given.
        setOffset(0, 0);
    }

    /**
     * Only colour, stroke style and font style and size are kept, in static fields, so save and
     * restore calls must not be nested.
     */
    public static final void saveState(Graphics graphics) {
        savedColor = graphics.getColor();
        savedStrokeStyle = graphics.getStrokeStyle();
        // The font is reduced to style and size, so a face other than the one fontFor returns is
        // not kept.
        savedFont = StringUtil.fontKey(graphics.getFont().getStyle(), graphics.getFont().getSize());
    }

    public static final void restoreState(Graphics graphics) {
        graphics.setColor(savedColor);
        graphics.setStrokeStyle(savedStrokeStyle);
        graphics.setFont(StringUtil.fontFor(savedFont));
    }

    /**
     * Must be paired with restoreClip before any further saveClip, including the one inside
     * drawAlignedText.
     */
    public static final void saveClip(Graphics graphics) {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
    }

    public static final void restoreClip(Graphics graphics) {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Every offset-aware drawing call in this class adds this pair to its coordinates: x goes to
     * drawOffsetX and y to drawOffsetY.
     */
    public static void setOffset(int x, int y) {
        BrowserCanvas.drawOffsetX = x;
        BrowserCanvas.drawOffsetY = y;
    }

    public static void drawAlignedText(String text, int x, int y, int width, int height, int hAlign, int vAlign, Graphics graphics) {
        // Shorthand that always adds the shared draw offset.
        drawAlignedText(text, x, y, width, height, hAlign, vAlign, true, graphics);
    }

    /**
     * Clips to the box, places text by alignment codes (horizontal 2 centre, 3 right, anything
     * else left; vertical 2 centre, 3 bottom), draws it TOP|LEFT and puts back the caller's clip.
     * For example, width 100, text width 40: hAlign 2 gives dx 30, hAlign 3 gives dx 60.
     */
    public static void drawAlignedText(String text, int x, int y, int width, int height, int hAlign, int vAlign, boolean applyOffset, Graphics graphics) {
        int font = StringUtil.fontKey(graphics.getFont().getStyle(), graphics.getFont().getSize());
        saveClip(graphics);
        if (applyOffset) {
            // The clip starts 2 pixels above y and is 2 pixels taller, covering y - 2 through y +
            // height - 1.
            graphics.setClip(x + BrowserCanvas.drawOffsetX, (y - 2) + BrowserCanvas.drawOffsetY, width, height + 2);
        } else {
            graphics.setClip(x, y - 2, width, height + 2);
        }
        int textWidth = StringUtil.stringWidth(font, text);
        int textHeight = StringUtil.fontHeight(font);
        int effectiveHAlign = hAlign;
        int effectiveVAlign = vAlign;
        // Forcing left alignment makes dx 0, so text wider than the box starts at x and the clip
        // cuts off its end.
        if (textWidth >= width) {
            effectiveHAlign = 1;
        }
        // When the text is taller than the box the negative branch below runs anyway, so this only
        // changes the result when the heights are equal: dy becomes 0.
        if (textHeight >= height) {
            effectiveVAlign = 3;
        }
        int dx = 0;
        if (effectiveHAlign == 2) {
            dx = (width - textWidth) >> 1;
        }
        if (effectiveHAlign == 3) {
            dx = width - textWidth;
        }
        int drawX = x + (dx > 0 ? dx : 0);
        int dy = 0;
        // Centring halves the spare height but never gives 0: height 20, text 13 gives delta 7, dy
        // 3; a spare of 1 gives dy 1. A spare of 0 leaves dy at 0 unless vAlign is 3.
        int verticalDelta = height - textHeight;
        if (verticalDelta >= 0) {
            if (effectiveVAlign == 2) {
                if ((verticalDelta >> 1) != 0) {
                    verticalDelta >>= 1;
                } else {
                    verticalDelta = 1;
                }

                dy = verticalDelta;
            }
            if (effectiveVAlign == 3) {
                dy = height - textHeight;
            }
        } else {
            // Too-tall text is raised by half the overflow, at least 1 pixel: height 10, text 15
            // gives delta -5 and dy -2.
            if ((-verticalDelta >> 1) != 0) {
                verticalDelta = -verticalDelta >> 1;
            } else {
                verticalDelta = 1;
            }

            dy = -verticalDelta;
        }
        // One pixel is always added, so centred text in the 20/13 case lands at y + 4.
        int drawY = y + (dy + 1);
        if (applyOffset) {
            graphics.drawString(text, drawX + BrowserCanvas.drawOffsetX, drawY + BrowserCanvas.drawOffsetY, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawString(text, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
        // Restores the clip saved at the start of this method.
        restoreClip(graphics);
    }

    /**
     * When every channel of base is within 49 of the matching channel of reference, each channel
     * of base is raised by 64 modulo 255; otherwise base comes back unchanged. For example base
     * 0x202020 against 0x303030 gives 0x606060, and a channel of 200 becomes 9. Bits above the low
     * 24 are dropped only in the changed case.
     */
    public static final int adjustColor(int base, int reference) {
        int r1 = (base >> 16) & 0xFF;
        int g1 = (base >> 8) & 0xFF;
        int b1 = base & 0xFF;
        int r2 = (reference >> 16) & 0xFF;
        int g2 = (reference >> 8) & 0xFF;
        int b2 = reference & 0xFF;
        if (Math.abs(r1 - r2) < 50 && Math.abs(g1 - g2) < 50 && Math.abs(b1 - b2) < 50) {
            return ((r1 + 64) % 255 << 16) | ((g1 + 64) % 255 << 8) | ((b1 + 64) % 255);
        }
        return base;
    }

    /**
     * Splits height into colors.length stacked bands, the first band taking the remainder: height
     * 10 with 3 colours gives bands of 4, 3 and 3. colors must be non-empty, as the division
     * throws ArithmeticException on length 0.
     */
    public static final void fillColorBands(int[] colors, int x, int y, int width, int height, boolean applyOffset, Graphics graphics) {
        int originalColor = graphics.getColor();
        int segmentHeight = height / colors.length;
        int remainder = height % colors.length;
        for (int i = 0; i < colors.length; i++) {
            int bandHeight = segmentHeight + (i == 0 ? remainder : 0);
            graphics.setColor(colors[i]);
            if (applyOffset) {
                graphics.fillRect(x + BrowserCanvas.drawOffsetX, y + BrowserCanvas.drawOffsetY, width, bandHeight);
            } else {
                graphics.fillRect(x, y, width, bandHeight);
            }
            // y advances by each band so bands touch with no gap or overlap.
            y += bandHeight;
        }
        // The caller's colour is put back after the bands.
        graphics.setColor(originalColor);
    }

    /**
     * Draws lightColors.length nested frames, frame i inset by i pixels, with top and left edges
     * in lightColors[i] and bottom and right edges in darkColors[i]; darkColors needs at least as
     * many entries. The shared offset is added to every line here.
     */
    public static final void drawBorder(int x, int y, int width, int height, int[] lightColors, int[] darkColors, boolean applyOffset, Graphics graphics) {
        int steps = lightColors.length;
        int originalColor = graphics.getColor();
        int right = x + width - 1;
        int bottom = y + height - 1;
        for (int i = 0; i < steps; i++) {
            graphics.setColor(lightColors[i]);
            graphics.drawLine(x + i + BrowserCanvas.drawOffsetX, y + i + BrowserCanvas.drawOffsetY, right - i + BrowserCanvas.drawOffsetX, y + i + BrowserCanvas.drawOffsetY);
            graphics.drawLine(x + i + BrowserCanvas.drawOffsetX, y + i + BrowserCanvas.drawOffsetY, x + i + BrowserCanvas.drawOffsetX, bottom - i + BrowserCanvas.drawOffsetY);
            graphics.setColor(darkColors[i]);
            // The bottom edge starts one pixel right of x + i and the right edge one pixel below y
            // + i, so the dark edges leave the light edges' end pixels alone.
            graphics.drawLine(x + 1 + i + BrowserCanvas.drawOffsetX, bottom - i + BrowserCanvas.drawOffsetY, right - i + BrowserCanvas.drawOffsetX, bottom - i + BrowserCanvas.drawOffsetY);
            graphics.drawLine(right - i + BrowserCanvas.drawOffsetX, y + 1 + i + BrowserCanvas.drawOffsetY, right - i + BrowserCanvas.drawOffsetX, bottom - i + BrowserCanvas.drawOffsetY);
            // The top-right and bottom-left corner pixels of each frame are set to the light
            // colour.
            graphics.setColor(lightColors[i]);
            graphics.drawLine(right - i + BrowserCanvas.drawOffsetX, y + i + BrowserCanvas.drawOffsetY, right - i + BrowserCanvas.drawOffsetX, y + i + BrowserCanvas.drawOffsetY);
            graphics.drawLine(x + i + BrowserCanvas.drawOffsetX, bottom - i + BrowserCanvas.drawOffsetY, x + i + BrowserCanvas.drawOffsetX, bottom - i + BrowserCanvas.drawOffsetY);
        }
        graphics.setColor(originalColor);
    }

    /**
     * The outline is drawn with width - 1 and height - 1, so it covers exactly width by height
     * pixels; a ticked box also gets an inner block inset by 4 pixels.
     */
    public static final void drawCheckBox(boolean active, int x, int y, int width, int height, Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        // The fill is one pixel narrower and shorter than the box, inside the outline drawn next.
        graphics.fillRect(x + BrowserCanvas.drawOffsetX, y + BrowserCanvas.drawOffsetY, width - 1, height - 1);
        graphics.setColor(0x677CA7);
        graphics.drawRect(x + BrowserCanvas.drawOffsetX, y + BrowserCanvas.drawOffsetY, width - 1, height - 1);
        if (active) {
            graphics.setColor(0x333A49);
            // The inner block is width - 8 by height - 8 starting 4 pixels in.
            graphics.fillRect(x + 4 + BrowserCanvas.drawOffsetX, y + 4 + BrowserCanvas.drawOffsetY, width - 8, height - 8);
        }
    }

    /**
     * Fills context with a properties page for the current tab's current item: its title, its URL,
     * and, when an item is focused, the focused image URL and focused link URL. Any builder
     * exception leaves context partly filled with nothing reported.
     */
    public static final void showPageProperties(BrowserCanvas canvas, PageContext context) {
        PageContext page = canvas.getCurrentTab().getCurrentItem();
        context.setUrl("ext:pgatt");
        // Sets bit 0x10 in flags, as showHelp and showHistory also do for their pages.
        context.flags |= 0x10;
        context.contentType = 4;
        try {
            RequestBuilder builder = RequestBuilder.create(context, true);
            builder.setLevel(0);
            builder.setAlign((byte) 0);
            builder.addHeading("页面属性");
            builder.addText("页面标题:");
            builder.addText(StringUtil.toSingleLine(page.title));
            builder.addBreak();
            // An ext: URL is replaced by a single space, which the next check treats like null, so
            // internal pages show no URL line.
            String url = page.url != null && page.url.startsWith("ext:") ? " " : page.url;
            if (url != null && !" ".equals(url)) {
                builder.addText("页面URL:");
                builder.addLink(url, url);
                builder.addBreak();
            }
            // The focus lines are added only when page.selected is not -1.
            if (page.selected != -1) {
                String imageUrl = MenuScreen.getImageUrl(page, page.selected);
                if (imageUrl != null) {
                    builder.addText("焦点图片URL:");
                    builder.addLink(imageUrl, imageUrl);
                    builder.addBreak();
                }
                Object[] texts = MenuScreen.getTextAndFlagCurrent(page);
                // The first element of the returned array is taken as the focused link text; ext:
                // links are left out like the page URL above.
                String text = texts == null ? null : (String) texts[0];
                boolean hidden = text == null || text.startsWith("ext:");
                if (!hidden) {
                    builder.addText("焦点链接URL:");
                    builder.addLink(text, text);
                    builder.addBreak();
                }
            }
            // closeBlock comes before build here as in every page built in this class.
            builder.closeBlock();
            builder.build();
        } catch (Exception ignored) {
        }
    }

    public static void showDownloadDialog(BrowserCanvas canvas, MenuScreen target, String fileName) {
        try {
            // With no target given, the dialog replaces the canvas's current page.
            MenuScreen screen = target == null ? canvas.getCurrentPage() : target;
            PageContext context = new PageContext();
            RequestBuilder builder = RequestBuilder.create(context);
            builder.setLevel(0);
            builder.setAlign((byte) 0);
            builder.addHeading("下载");
            builder.addText(" 文件名: " + UrlUtils.displayName(fileName));
            builder.addBreak();
            builder.addText(" ");
            // The confirm link carries the file name after the ext:dwbywap: prefix, joined by
            // StringUtil.joinParts with a double bar.
            builder.addLink("确定", StringUtil.joinParts("ext:dwbywap:", "||", fileName));
            builder.addText("  ");
            builder.addLink("取消", "ext:back");
            if (StringUtil.hasFlag(3, 1)) {
                builder.setDownloadMode(1);
            }
            // Checked after flag 1, so when both flag bits are set the last setDownloadMode call
            // passes 2.
            if (StringUtil.hasFlag(3, 2)) {
                builder.setDownloadMode(2);
            }
            builder.closeBlock();
            builder.build();
            // contentType is set after build, then the finished context is handed to the screen.
            context.contentType = 4;
            screen.setPage(context);
            // A screen waiting on a load is put into state 0 so the dialog takes over, and its
            // commands are refreshed for the new page.
            if (screen.isLoadPending()) {
                screen.setState(0);
            }
            screen.refreshCommands();
        } catch (Exception ignored) {
        }
    }

    public static final void showHelp(PageContext context) {
        try {
            // Rows 0 to 10 are key-binding lines; rows 11 to 13 serve as a link label, a plain
            // label and a dial link label.
            String[] rows = {
                "0：主页",
                "1：快捷菜单",
                "2：上移",
                "3：窗口切换",
                "4：页面向上卷动",
                "5：确认",
                "6：页面向下卷动",
                "7：后退",
                "8：下移",
                "9：前进",
                "*：刷新",
                "获得更多帮助",
                "客服电话：",
                "(000)55500100"
            };
            context.setUrl("ext:lp:lp_help");
            context.flags |= 0x10;
            RequestBuilder builder = RequestBuilder.create(context);
            builder.setLevel(0);
            builder.setAlign((byte) 0);
            // The version line combines fixed text with BrowserCanvas.versionCode.
            builder.addText("版本信息:NIMBUS V6.7.0.32 JAVA pf" + BrowserCanvas.versionCode + "(CN) (Build time " + "09101919" + ")");
            builder.addBreak();
            // Only the first 11 rows go out as plain lines; the loop bound must match the number
            // of key rows.
            for (int i = 0; i < 11; i++) {
                builder.addText(rows[i]);
                builder.addBreak();
            }
            builder.addLink(rows[11], "ext:e:http://wap.nimbus.example/dl_platform/publish/scripts/ota/waphelp/index.wml");
            builder.addText(rows[12]);
            builder.addBreak();
            builder.addLink(rows[13], "wtai://wp/mc;00055500100");
            builder.closeBlock();
            builder.build();
        } catch (Exception ignored) {
        }
    }

    public static final void showHistory(PageContext context) {
        try {
            context.title = "历史";
            context.setUrl("ext:lp:lp_history");
            context.contentType = 0;
            context.flags |= 0x10;
            RequestBuilder builder = RequestBuilder.create(context);
            builder.setLevel(0);
            builder.setAlign((byte) 0);
            // addHistory supplies the whole body; this method only sets the page identity and
            // wraps it.
            builder.addHistory();
            builder.closeBlock();
            builder.build();
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the settings form: each setting becomes a choice list or toggle whose preselected
     * entry matches the current value held in StringUtil. Each option's value is its index as a
     * string, and each field name is a short ASCII byte array passed as both name arguments.
     */
    public static final void showSettings(PageContext context) {
        try {
            context.contentType = 4;
            RequestBuilder builder = RequestBuilder.create(context);
            builder.setLevel(0);
            builder.setAlign((byte) 0);
            builder.addHeading("系统设置");
            String[] options = {"小", "中", "大", "无图", "微缩", "低彩", "标准", "全彩", "移动梦网", "直联互联网", "关", "开"};
            builder.addText("字体大小");
            // Option i is marked selected when it equals the stored setting, so an out-of-range
            // setting leaves none marked.
            Vector choices = new Vector(3);
            for (int i = 0; i < 3; i++) {
                choices.addElement(RequestBuilder.makeOption(options[i], String.valueOf(i), StringUtil.fontSizeSetting == i));
            }
            // getBytes with an encoding name can throw UnsupportedEncodingException, which the
            // catch below absorbs with the page left unfinished.
            byte[] fontSizeField = "ef".getBytes("UTF-8");
            builder.addChoice(fontSizeField, fontSizeField, false, false, -1, -1, StringUtil.fontSizeSetting, choices, BrowserCanvas.contentWidth);
            builder.addText("文字分段");
            String[] segmentLabels = {"不使用分段", "8K", "15K", "25K", "50K", "100K", "200K"};
            Vector segmentChoices = new Vector(7);
            for (int i = 0; i < 7; i++) {
                segmentChoices.addElement(RequestBuilder.makeOption(segmentLabels[i], String.valueOf(i), StringUtil.pageSplitSetting == i));
            }
            byte[] splitField = "ed".getBytes("UTF-8");
            builder.addChoice(splitField, splitField, false, false, -1, -1, StringUtil.pageSplitSetting, segmentChoices, BrowserCanvas.contentWidth);
            builder.addText("图片质量");
            Vector imageChoices = new Vector(5);
            for (int i = 0; i < 5; i++) {
                // Image quality labels start at options[3]; prefetch labels start at options[10].
                imageChoices.addElement(RequestBuilder.makeOption(options[i + 3], String.valueOf(i), StringUtil.imageMode == i));
            }
            byte[] imageField = "ei".getBytes("UTF-8");
            builder.addChoice(imageField, imageField, false, false, -1, -1, StringUtil.imageMode, imageChoices, BrowserCanvas.contentWidth);
            byte[] fullScreenField = "es".getBytes("UTF-8");
            // The full-screen toggle is checked from StringUtil.fullScreen and its label is added
            // after it.
            builder.addToggle(fullScreenField, fullScreenField, -1, StringUtil.fullScreen, 2, fullScreenField, false, false);
            builder.addText("全屏浏览");
            builder.addBreak();
            builder.addText("User-Agent");
            Vector uaChoices = new Vector(5);
            String[] uaLabels = {"不使用", "PHONE UA", "OPENWAVE", "OPERA"};
            // The User-Agent option count follows uaLabels.length, so adding a label adds an
            // option.
            for (int i = 0; i < uaLabels.length; i++) {
                uaChoices.addElement(RequestBuilder.makeOption(uaLabels[i], String.valueOf(i), StringUtil.userAgentSetting == i));
            }
            byte[] userAgentField = "eu".getBytes("UTF-8");
            builder.addChoice(userAgentField, userAgentField, false, false, -1, -1, StringUtil.userAgentSetting, uaChoices, BrowserCanvas.contentWidth);
            builder.addBreak();
            builder.addText("预读类型");
            Vector prefetchChoices = new Vector(2);
            for (int i = 0; i < 2; i++) {
                prefetchChoices.addElement(RequestBuilder.makeOption(options[i + 10], String.valueOf(i), StringUtil.prefetchMode == i));
            }
            byte[] prefetchField = "ep".getBytes("UTF-8");
            builder.addChoice(prefetchField, prefetchField, false, false, -1, -1, StringUtil.prefetchMode, prefetchChoices, BrowserCanvas.contentWidth);
            byte[] relayField = "eh".getBytes("UTF-8");
            // This toggle is checked when pages go through the WAP relay, i.e. WML is not fetched directly.
            builder.addToggle(relayField, relayField, -1, !StringUtil.wmlEnabled, 2, relayField, false, false);
            builder.addText("WAP压缩中转");
            builder.addBreak();
            builder.closeBlock();
            builder.build();
            // Saving runs each time the page is built and only when nothing above threw; it stores
            // the settings as they stand then.
            StringUtil.saveSettings();
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws text item index of context: reads its colour and text index from context.stream,
     * remaps the colour for theme and night mode, and draws either one run or one run per wrapped
     * line from its segment table, with a highlight for the focused or last focused item. The font
     * in use before the call is put back at the end.
     */
    public static final void drawTextRun(int index, PageContext context, Graphics graphics, BrowserCanvas canvas) {
        char[] chars = null;
        try {
            // The item record holds a colour, then 8 skipped bytes, a 4-byte text index and a
            // line-segment index; a leading 4-byte field comes first only when the item is a
            // link.
            int offset = context.itemOffset[index];
            boolean isLink = StringUtil.isLink(context.itemType[index], context.itemSubtype[index]);
            if (isLink) {
                offset += 4;
            }
            // The colour word starts four bytes later for links, as the leading field comes first
            // for them.
            int color = StringUtil.readInt(context.stream, offset);
            // remap reserved link colours to the current theme
            if ((color != 260985 || context.contentType != 1) && color != 13639824) {
                if (color == -1577058305 || (canvas.nightMode && !isLink)) {
                    color = canvas.nightMode ? 4147541 : 0;
                } else if (color == -1560281089 || canvas.nightMode && isLink) {
                    color = canvas.nightMode ? 2508917 : 1602765;
                }
            }
            offset += 8 + 4;
            int dataIndex = StringUtil.readInt(context.stream, offset);
            offset += 4;
            boolean focused = index == context.selected;
            boolean hovered = index == context.lastSelected;
            // An out-of-range text index leaves chars null; the drawing below then throws, the
            // catch takes it, and nothing is drawn.
            if (context.textChars != null && dataIndex >= 0 && dataIndex < context.textChars.size()) {
                chars = (char[]) context.textChars.elementAt(dataIndex);
            }
            int tableIndex = StringUtil.readLength(context.stream, offset);
            // segments holds the wrap table: segments[0] is one more than the number of segments
            // and segments[1..] are the end character indexes of each segment.
            int[] segments = tableIndex < context.lineGlyphs.length && tableIndex >= 0 ? (int[]) context.lineGlyphs[tableIndex] : null;
            if (segments == null) {
                // Returning here happens before the font is changed, so no restore is needed.
                return;
            }
            int previousFont = StringUtil.fontKey(graphics.getFont().getStyle(), graphics.getFont().getSize());
            int fontHeight = StringUtil.fontHeight(previousFont);
            int font = context.font;
            // The page font is used only when fontFor resolves it; otherwise drawing keeps the
            // current font and its height.
            if (StringUtil.fontFor(font) != null) {
                graphics.setFont(StringUtil.fontFor(font));
                fontHeight = StringUtil.fontHeight(font);
            }
            // A focused item uses a fixed highlight colour; others use the colour of the item's
            // line, falling back to the background colour for a marker value or in night mode.
            int highlight = focused ? (canvas.nightMode ? 2508917 : 4286945) : context.lineColors[context.itemLine[index]];
            if (highlight == -1140850689 || (!focused && canvas.nightMode)) {
                highlight = BrowserCanvas.backgroundColor;
            }
            // A single-line item is drawn in one call; when it is focused or was focused before, it
            // gets a background 1 pixel wider on each side.
            if (segments.length <= 1) {
                if (focused || hovered) {
                    graphics.setColor(highlight);
                    graphics.fillRect(context.itemX[index] - 1 + BrowserCanvas.drawOffsetX, context.itemY[index] + BrowserCanvas.drawOffsetY, StringUtil.charsWidth(font, chars, 0, chars.length) + 2, fontHeight);
                    if (focused) {
                        // Focused text switches to a contrasting colour after its background is
                        // filled.
                        color = canvas.nightMode ? 4491491 : 16777215;
                    }
                }
                graphics.setColor(color);
                graphics.drawString(new String(chars), context.itemX[index] + BrowserCanvas.drawOffsetX, context.itemY[index] + BrowserCanvas.drawOffsetY, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setColor(color);
                // The first segment is drawn at the item's stored position, read negated; later
                // segments start at RequestBuilder.padding and at lineStarts of the following
                // lines.
                int segX = -context.itemX[index];
                int segY = -context.itemY[index];
                int lineIndex = context.itemLine[index];
                int start = 0;
                // With segments {3, 5, 12}, segment 1 draws characters 0 to 4 at the item's
                // position and segment 2 draws characters 5 to 11 on the next line.
                for (int seg = 1; seg < segments[0]; seg++) {
                    lineIndex++;
                    boolean visible = false;
                    // A segment counts as visible when its top or its bottom edge, one font height
                    // lower, falls inside the view that scrollBounds[1] and viewHeight describe.
                    if (StringUtil.isRowVisible(segX + BrowserCanvas.drawOffsetX, segY + BrowserCanvas.drawOffsetY, 0, context.scrollBounds[1], BrowserCanvas.contentWidth, context.viewHeight()) || StringUtil.isRowVisible(segX + BrowserCanvas.drawOffsetX, segY + BrowserCanvas.drawOffsetY + fontHeight, 0, context.scrollBounds[1], BrowserCanvas.contentWidth, context.viewHeight())) {
                        visible = true;
                    }
                    // The last segment takes its y from itemHeight, as the wrapped item ends on a
                    // different line.
                    if (seg == segments[0] - 1) {
                        segY = -context.itemHeight[index];
                    }
                    if ((focused || hovered) && visible) {
                        graphics.setColor(highlight);
                        graphics.fillRect(segX - 1 + BrowserCanvas.drawOffsetX, segY + BrowserCanvas.drawOffsetY, StringUtil.charsWidth(font, chars, start, segments[seg] - start) + 2, fontHeight);
                        if (focused) {
                            color = canvas.nightMode ? 4491491 : 16777215;
                        }
                        graphics.setColor(color);
                    }
                    if (visible) {
                        graphics.drawString(new String(chars, start, segments[seg] - start), segX + BrowserCanvas.drawOffsetX, segY + BrowserCanvas.drawOffsetY, Graphics.TOP | Graphics.LEFT);
                    }
                    // start advances even for hidden segments so later character ranges stay
                    // aligned with the table.
                    start = segments[seg];
                    segX = RequestBuilder.padding;
                    segY = context.lineStarts[lineIndex];
                }
            }
            // The previous font is restored only when no exception was thrown above.
            graphics.setFont(StringUtil.fontFor(previousFont));
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns {first line, last line, first item, last item} for the range from scrollY down
     * targetY pixels; all four default to 0 if anything fails.
     */
    public static final short[] findLineBounds(PageContext context, int targetY, BrowserCanvas canvas) {
        short[] result = new short[4];
        try {
            short itemCount = context.itemCount;
            short lineCount = context.lineCount;
            int startLine = 0;
            int endLine = lineCount;
            int topY = context.scrollY;
            int bottomY = topY + targetY;
            int firstLine = -1;
            int lastLine = -1;
            // delta is the scroll change since the last paint; when the last visible lines are
            // known, its sign narrows the search window around them.
            int delta = context.scrollY - context.paintedScrollY;
            if (context.firstVisibleLine != -1 && context.lastVisibleLine != -1) {
                int visibleLines = targetY / (StringUtil.fontHeight(canvas.defaultFont) + 2);
                if (delta > 0) {
                    startLine = context.firstVisibleLine + (visibleLines >> 1);
                    endLine = context.lastVisibleLine + visibleLines;
                } else if (delta < 0) {
                    startLine = context.firstVisibleLine - visibleLines;
                    endLine = context.lastVisibleLine - (visibleLines >> 1);
                } else if (delta == 0) {
                    startLine = context.firstVisibleLine;
                    endLine = context.lastVisibleLine;
                }
                if (startLine < 0) {
                    startLine = 0;
                }
                if (endLine > lineCount - 1) {
                    endLine = lineCount - 1;
                }
            }
            int index = startLine;
            // Without known visible lines the search runs over all lines; lineStarts needs an
            // entry at index + 1 for every searched index.
            while (index < endLine) {
                // The first line is the one whose start is at or above topY and whose next start
                // is at or below it.
                if (firstLine == -1 && context.lineStarts[index] <= topY && context.lineStarts[index + 1] >= topY) {
                    firstLine = index;
                }
                if (index != lineCount - 1) {
                    if (lastLine == -1 && context.lineStarts[index] <= bottomY && context.lineStarts[index + 1] >= bottomY) {
                        // The last line is the one after the line containing bottomY, so a partly
                        // shown line at the bottom is included.
                        lastLine = index + 1;
                    }
                } else if (lastLine == -1) {
                    lastLine = index;
                }
                if (firstLine != -1 && lastLine != -1) {
                    break;
                }
                index++;
            }
            // With no match the first line defaults to 0 and the last line to lineCount - 1.
            result[0] = (short) (firstLine < 0 ? 0 : firstLine);
            result[1] = (short) (lastLine < 0 ? lineCount - 1 : lastLine);
            // The first item is the first item of the first line, a negative entry meaning 0.
            result[2] = context.lineFirstItem[result[0]] < 0 ? 0 : context.lineFirstItem[result[0]];
            // lastLine may still be -1 here when result[1] was defaulted, but then result[1] is
            // lineCount - 1 and the itemCount branch is taken.
            result[3] = result[1] >= lineCount - 1 ? (short) (itemCount - 1) : context.lineFirstItem[lastLine];
            if (result[3] < 0) {
                result[3] = (short) (itemCount - 1);
            }
            return result;
        } catch (Exception ignored) {
            return result;
        }
    }

    public static void drawSoftKeys(MenuScreen menu, Graphics graphics) {
        // By default the bar fills the toolbar band given by toolbarBounds.
        int y = BrowserCanvas.toolbarBounds[0];
        int width = BrowserCanvas.screenWidth;
        int height = BrowserCanvas.toolbarBounds[1] - BrowserCanvas.toolbarBounds[0];
        // In layout mode 2 the bar is drawn only while a load is pending, as a strip one
        // small-font line plus 2 high at the bottom of the list area with a top rule.
        if (menu.canvas.layoutMode == 2) {
            if (!menu.isLoadPending()) {
                return;
            }
            int barHeight = StringUtil.fontHeight(menu.canvas.smallFont) + 2;
            y = BrowserCanvas.listTop + BrowserCanvas.listHeight - barHeight;
            height = barHeight;
            graphics.setColor(menu.canvas.nightMode ? 1645086 : 1315860);
            graphics.fillRect(0, y, width, height);
            graphics.setColor(0);
            graphics.drawLine(0, y, width, y);
        }
        // The clip is set to the bar and left that way on return, so later drawing by the caller
        // stays clipped unless it sets its own clip.
        graphics.setClip(0, y, width, height);
        saveState(graphics);
        graphics.setColor(menu.canvas.nightMode ? 4869461 : 16777215);
        graphics.setFont(StringUtil.fontFor(menu.canvas.defaultFont));
        String leftLabel = null;
        String rightLabel = null;
        int rightAreaWidth = width;
        long now = System.currentTimeMillis();
        if (!menu.isLoading()) {
            // The clock text is recomputed at most once a minute and cached in StringUtil; it is
            // drawn centred and hidden while loading.
            if (now - StringUtil.lastClockTime > 60000L) {
                StringUtil.lastClockTime = now;
                StringUtil.clockText = StringUtil.formatClock(0, now);
            }
            drawAlignedText(StringUtil.clockText, 2, y, width - 2, height, 2, 2, false, graphics);
        }
        Command left = menu.leftCommand;
        Command right = menu.rightCommand;
        if (left != null) {
            leftLabel = left.getLabel();
        }
        if (right != null) {
            rightLabel = right.getLabel();
        }
        // While the soft-key menu or a popup list is open, the left key reads Select.
        if ((!menu.isLoading() && menu.mainMenu != null && menu.mainMenu.state == 1) || (menu.popup != null && menu.popup.state == 1)) {
            leftLabel = "选择";
        }
        // During a load the left label becomes progressLabel when that is non-empty, and the
        // progress characters from nextProgress are appended on every paint.
        if (menu.isLoading()) {
            if (menu.progressLabel != null && menu.progressLabel.length() > 0) {
                leftLabel = menu.progressLabel;
            }
            leftLabel = leftLabel + new String(menu.canvas.nextProgress());
        }
        // During a load the right label's width plus 5 is reserved so the progress bar stops short
        // of it.
        if (rightLabel != null && menu.isLoading()) {
            rightAreaWidth -= StringUtil.stringWidth(menu.canvas.defaultFont, rightLabel) + 5;
        }
        if (menu.isLoading() && menu.progressDone > 0) {
            // The bar's clip is saved so the narrowing clips below can be undone before the labels
            // are drawn.
            saveClip(graphics);
            graphics.setClip(0, y, rightAreaWidth, height);
            graphics.setColor(menu.canvas.nightMode ? 855310 : 3092531);
            graphics.fillRect(0, y + 1, width, height - 1);
            graphics.setColor(menu.canvas.nightMode ? 597818 : 2377348);
            // The progress bar fills rightAreaWidth * progressDone / progressTotal pixels, minus 2 for
            // the border; for example 100 * 3 / 4 - 2 = 73. progressTotal must be non-zero.
            graphics.setClip(1, y + 1, rightAreaWidth * menu.progressDone / menu.progressTotal - 2, height - 2);
            graphics.fillRect(0, y, width, height);
            restoreClip(graphics);
            if (leftLabel != null) {
                graphics.setColor(menu.canvas.nightMode ? 4869461 : 12699857);
                drawAlignedText(leftLabel, 2, y, rightAreaWidth - 2, height, 1, 2, false, graphics);
            }
        } else if (leftLabel != null) {
            // When not loading, the left label's box shrinks by the right label's width so the two
            // do not overlap.
            int maxWidth = width - 2;
            if (rightLabel != null) {
                maxWidth -= StringUtil.stringWidth(menu.canvas.defaultFont, rightLabel);
            }
            drawAlignedText(leftLabel, 2, y, maxWidth, height, 1, 2, false, graphics);
        }
        if (rightLabel != null) {
            graphics.setColor(menu.canvas.nightMode ? 4869461 : 16777215);
            // The right label is right-aligned in a box starting at 2 and ending 2 pixels before
            // the screen edge.
            drawAlignedText(rightLabel, 2, y, width - 4, height, 3, 2, false, graphics);
        }
        // Colour and font return to the values saved by saveState above.
        restoreState(graphics);
    }
}
