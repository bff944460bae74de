/*
 * Turns a server response into a rendered page in one of two ways. loadDocument detects the
 * character encoding of a raw markup stream, primes the XmlReader of a PageLoader and lets the
 * loader parse it. parseTags walks a binary stream of typed records: documents made of numbered
 * tag opcodes, images, and navigation data. It feeds each element to the RequestBuilder held in
 * renderer. Both paths share context, pageView, renderer and the two streams, and parseTags may
 * swap inputStream for a length-limited view of responseStream. finish, cancel and release each
 * close the renderer; cancel and release also close both streams.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class WmlStreamParser
{
    /**
     * Page state that parsing writes into: the page mode and WML flag, the form entries copied
     * from the loader, and the cards read when navigation is applied.
     */
    private PageContext context = null;
    /**
     * Reader for the current record stream. parseTags may replace it with a DataInputStream over a
     * length-limited slice of responseStream and later point it back at responseStream, so it is
     * not always the stream given to the constructor.
     */
    private DataInputStream inputStream = null;
    /**
     * Underlying response. Its position feeds the progress calls and marks where image data
     * started, so a failed image can be skipped up to its end.
     */
    private LimitedInputStream responseStream = null;

    /**
     * Receives every parsed element. It stays null if RequestBuilder.create threw in the
     * constructor, and it is set to null once closed by finish, cancel or release.
     */
    public RequestBuilder renderer = null;
    /**
     * Starts at 1 and is overwritten by each document header. It is the progress total and the
     * byte limit of a document's slice.
     */
    private int  documentLength = 1;
    /**
     * Running sum of image content lengths. It starts at 1 rather than 0, so the first progress
     * estimate is one byte larger than the data.
     */
    private int  bytesRead = 1;
    /**
     * Expected number of images. It is seeded from context.contentHeight when that is positive and
     * replaced by each document header.
     */
    private int  imageCount = 1;
    /**
     * Number of image records seen so far. It is the divisor of the progress estimate and is
     * incremented before that division, so it is at least 1 there.
     */
    private int  chunkCount = 0;

    BrowserCanvas canvas = null;
    private MenuScreen     displayHost = null;
    public  PageView       pageView = null;
    /**
     * Set by a "dwurl" event and opened by a later "dwcookie" event, so the two events only work
     * in that order.
     */
    private String               downloadUrl = null;
    /**
     * Set only while loadDocument runs. It is stopped and cleared in that method's finally block,
     * and again by release if still present.
     */
    private PageLoader    pageLoader  = null;
    /**
     * Created lazily when the first navigation record (type 40002 or 40003) arrives, and cleared
     * by release.
     */
    private Hashtable variables = null;
    /**
     * Tested through StringUtil.hasFlag. Flag 1 turns off paragraph closing and alignment and is
     * passed negated to setLayout; flag 2 chooses alignment 1 instead of 0.
     */
    private int                  flags = 0;

    public WmlStreamParser(BrowserCanvas canvas, MenuScreen display,
                      PageContext pageContext,
                      DataInputStream in, LimitedInputStream limitedIn)
    {
        // Uses flags 0, so documents are laid out with paragraph blocks and alignment 0.
        this(canvas, display, pageContext, in, limitedIn, 0);
    }

    public WmlStreamParser(BrowserCanvas canvas, MenuScreen display,
                      PageContext pageContext,
                      DataInputStream in, LimitedInputStream limitedIn, int flags)
    {
        this.context = pageContext;
        this.inputStream = in;
        this.responseStream = limitedIn;
        this.canvas = canvas;
        this.displayHost = display;
        this.flags = flags;
        try
        {
            // Any exception here is swallowed and leaves renderer null. The null checks in
            // release, cancel, finish and setRenderPaused allow for that.
            renderer = RequestBuilder.create(context);
        }
        catch(Exception e){}
    }

    /**
     * Tears down in a fixed order: the page loader is stopped first, then the host references are
     * dropped, the renderer is closed, the variables cleared and the streams closed last. A second
     * call finds every field null and only repeats the null checks.
     */
    public final void release()
    {
        if (pageLoader != null)
        {
            pageLoader.stop();
            pageLoader = null;
        }
        displayHost = null;
        canvas = null;
        if (renderer != null) { renderer.close(); renderer = null; }
        context = null;
        if (variables != null) variables.clear();
        variables = null;
        downloadUrl = null;
        closeStreams();
    }

    /**
     * Each close runs in its own try block, so a failure closing inputStream still lets
     * responseStream close. A field is set to null only when its close returned normally.
     */
    private final void closeStreams()
    {
        try { if (inputStream != null) { inputStream.close(); inputStream = null; } }
        catch(Exception e){}
        try { if (responseStream != null) { responseStream.close(); responseStream = null; } }
        catch(Exception e){}
    }

    /**
     * Aborts a load. It marks progress 99 in stage 3, waits 50 ms, pauses rendering and forces a
     * redraw and repaint so the partial page is shown. Then it closes the streams and the
     * renderer. Unlike finish, it requires displayHost to be non-null.
     */
    void cancel()
    {
        if (pageView != null)
            pageView.setProgress(99, 3);
        StringUtil.sleep(50L);
        setRenderPaused(true);
        displayHost.requestRedraw(30);
        if (displayHost.canvas != null)
            displayHost.canvas.serviceRepaints();
        closeStreams();
        if (renderer != null) { renderer.close(); renderer = null; }
    }

    /**
     * Parses a markup document through a PageLoader that shares this object's renderer, context
     * and pageView. The encoding is detected first and the reader state is reset, then the loader
     * parses. The finally block always finishes the page and applies form navigation, even after a
     * failure. On each path shown, the method returns -1.
     */
    int loadDocument()
    {
        PageLoader loader = new PageLoader(canvas, displayHost, pageView, renderer, context);
        pageLoader = loader;
        loader.page = pageView;
        try
        {
            InputStream source = responseStream;
            String address = context.url;
            String referer = pageView.referer;
            loader.status.begin(4);
            loader.address = address;
            loader.referer = referer;
            loader.pending = null;
            loader.status.setPhase((byte) 0);
            try
            {
                XmlReader parser = loader.parser;
                String defaultCharset = loader.browser.charset;
                // Detection starts at the front of the parser's buffer. Every byte read here is
                // kept as a char, so the parser can replay it later.
                parser.bufferPos = 0;
                parser.bufferCount = 0;
                String encoding = null;
                // A missing source throws here. The inner catch swallows this, so status.end and
                // the finally block still run.
                if (source == null)
                    throw new IllegalArgumentException();
                // detect the encoding from the first four bytes
                int magic = 0;
                int read;
                // Up to four bytes are read, each packed big-endian into magic. For example, bytes
                // 3C 3F 78 6D give magic 0x3C3F786D. A stream shorter than four bytes leaves
                // bufferCount below 4 and skips detection, so the fallback charset is used.
                while (parser.bufferCount < 4 && (read = source.read()) != -1)
                {
                    magic = magic << 8 | read;
                    parser.buffer[parser.bufferCount++] = (char) read;
                }
                detect:
                {
                    if (parser.bufferCount == 4)
                    {
                        declaration:
                        switch (magic)
                        {
                            // Each case is a four-byte byte order mark or the characters '<' or
                            // '<?' in a wide encoding. A mark is dropped by setting bufferCount to
                            // 0. Where the bytes are already markup, the buffer is rewritten with
                            // the decoded characters; for example, 00 3C 00 3F becomes '<','?'
                            // with bufferCount 2.
                            case 0xFFFE0000:
                                encoding = "UTF-32LE";
                                parser.bufferCount = 0;
                                break detect;
                            case 0x0000003C:
                                encoding = "UTF-32BE";
                                parser.buffer[0] = '<';
                                parser.bufferCount = 1;
                                break detect;
                            case 0x0000FEFF:
                                encoding = "UTF-32BE";
                                parser.bufferCount = 0;
                                break detect;
                            case 0x003C003F:
                                encoding = "UTF-16BE";
                                parser.buffer[0] = '<';
                                parser.buffer[1] = '?';
                                parser.bufferCount = 2;
                                break detect;
                            case 0x3C000000:
                                encoding = "UTF-32LE";
                                parser.buffer[0] = '<';
                                parser.bufferCount = 1;
                                break detect;
                            case 0x3C003F00:
                                encoding = "UTF-16LE";
                                parser.buffer[0] = '<';
                                parser.buffer[1] = '?';
                                parser.bufferCount = 2;
                                break detect;
                            case 0x3C3F786D:
                            {
                                // "<?xm": read the declaration and take its encoding attribute
                                int c;
                                // Reads up to the closing '>' into the buffer. End of stream
                                // leaves the switch with encoding still null, and the checks for
                                // two-byte marks below do not match "<?xm".
                                do
                                {
                                    if ((c = source.read()) == -1)
                                        break declaration;
                                    parser.buffer[parser.bufferCount++] = (char) c;
                                }
                                while (c != '>');
                                String header = new String(parser.buffer, 0, parser.bufferCount);
                                // The value is the text between the first quote after the word
                                // encoding and the matching quote. For example, <?xml
                                // version="1.0" encoding='ISO-8859-1'?> gives ISO-8859-1. The
                                // whole declaration stays in the buffer for the parser to read.
                                int index = header.indexOf("encoding");
                                if (index != -1)
                                {
                                    while (header.charAt(index) != '"' && header.charAt(index) != '\'')
                                        index++;
                                    char quote = header.charAt(index++);
                                    int end = header.indexOf(quote, index);
                                    encoding = header.substring(index, end);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // Reached only when no four-byte case above exited the block. The low two
                        // bytes form the first character. For example, FE FF 00 3C gives (0x00<<8
                        // | 0x3C) = '<'. For the little-endian mark, FF FE 3C 00 gives
                        // buffer[3]<<8 | buffer[2] = '<'.
                        if ((magic & ~0xffff) == 0xFEFF0000)
                        {
                            encoding = "UTF-16BE";
                            parser.buffer[0] = (char) (parser.buffer[2] << 8 | parser.buffer[3]);
                            parser.bufferCount = 1;
                        }
                        else if ((magic & ~0xffff) == 0xFFFE0000)
                        {
                            encoding = "UTF-16LE";
                            parser.buffer[0] = (char) (parser.buffer[3] << 8 | parser.buffer[2]);
                            parser.bufferCount = 1;
                        }
                        else if ((magic & ~0xff) == 0xEFBBBF00)
                        {
                            encoding = "UTF-8";
                            parser.buffer[0] = parser.buffer[3];
                            parser.bufferCount = 1;
                        }
                    }
                }
                // With no mark or declared encoding, the browser's charset is used, or UTF-8 when
                // that is empty.
                if (encoding == null)
                {
                    if (StringUtil.isEmpty(defaultCharset))
                        encoding = "UTF-8";
                    else
                        encoding = defaultCharset;
                }
                // Saves how many characters were already taken from the source. The reset below
                // zeroes bufferCount, and the saved count is put back at the end of that reset.
                int pending = parser.bufferCount;
                String upper = encoding;
                String lower = encoding;
                try
                {
                    // Case variants are prepared for the retry below. If the case change throws,
                    // both stay the original spelling.
                    upper = encoding.toUpperCase();
                    lower = encoding.toLowerCase();
                }
                catch (Exception e) {}
                try
                {
                    // UTF-8 and any UTF-16 variant are handed over as the raw byte stream in
                    // parser.input. Every other encoding is wrapped in an InputStreamReader, which
                    // throws when the platform does not support the name.
                    if (!"UTF-8".equals(upper) && !upper.startsWith("UTF-16"))
                        parser.reader = new InputStreamReader(source, encoding);
                    else
                        parser.input = source;
                }
                catch (Exception e)
                {
                    // retry with the upper and lower case spelling of the encoding name
                    boolean retry = true;
                    Exception upperError = null;
                    Exception lowerError = null;
                    // The upper-case spelling is tried only when it differs from the original. The
                    // lower-case spelling is tried only if that did not succeed and it also
                    // differs.
                    if (upper != null && !encoding.equals(upper))
                    {
                        try
                        {
                            parser.reader = new InputStreamReader(source, upper);
                            retry = false;
                        }
                        catch (Exception e1)
                        {
                            upperError = e1;
                        }
                    }
                    if (retry && lower != null && !encoding.equals(lower))
                    {
                        try
                        {
                            parser.reader = new InputStreamReader(source, lower);
                        }
                        catch (Exception e1)
                        {
                            lowerError = e1;
                        }
                    }
                    // An encoding error is raised only when no reader was built and at least one
                    // retry failed as unsupported. If neither retry ran, nothing is thrown, the
                    // reset below is skipped and parsing still starts.
                    if (parser.reader == null && (lowerError != null && lowerError instanceof UnsupportedEncodingException
                        || upperError != null && upperError instanceof UnsupportedEncodingException))
                        throw new UnsupportedEncodingException();
                }
                // Resets the reader for a new document. The entity table is rebuilt with a fixed
                // set in which "nbsp" maps to a plain space and "shy" to a hyphen.
                if (parser.reader != null || parser.input != null)
                {
                    parser.line = 1;
                    parser.column = 0;
                    parser.depth = 0;
                    parser.name = null;
                    parser.text = null;
                    parser.emptyElement = false;
                    parser.peekChar = -1;
                    parser.defaultCharset = null;
                    parser.bufferPos = 0;
                    parser.bufferCount = 0;
                    parser.attributeCount = 0;
                    parser.eventType = 0;
                    parser.entities = new Hashtable();
                    parser.entities.put("amp", "&");
                    parser.entities.put("apos", "'");
                    parser.entities.put("gt", ">");
                    parser.entities.put("lt", "<");
                    parser.entities.put("quot", "\"");
                    parser.entities.put("nbsp", " ");
                    parser.entities.put("shy", "-");
                    parser.entities.put("copy", "\u00a9");
                    parser.encoding = encoding;
                    parser.defaultCharset = defaultCharset;
                    parser.bufferCount = pending;
                }
                // Mode 0 is set and the first event is read before the loader parses the document
                // into the page.
                loader.parser.setMode(0);
                loader.parser.next();
                loader.parse();
            }
            catch (Throwable e)
            {
                // The inner catch swallows every failure except an unsupported encoding. That one
                // is rethrown to the outer catch, which returns -1 and skips status.end.
                if (e instanceof UnsupportedEncodingException)
                    throw new UnsupportedEncodingException();
            }
            loader.status.end();
        }
        catch(Throwable e)
        {
            return -1;
        }
        finally
        {
            try
            {
                // The form entries must reach the context before applyNavigation runs, because
                // that method reads only context.formEntries. Any failure in this block is
                // swallowed so the loader is still stopped.
                finishPage(loader.page);
                context.formEntries = loader.formEntries;
                applyNavigation(loader);
                // A nested page view takes the loader's page view as its display host.
                if (pageView != null && pageView.isNested())
                    pageView.displayHost = loader.pageView;
            }
            catch (Throwable e){}
            if (pageLoader != null)
            {
                pageLoader.stop();
                pageLoader = null;
            }
            System.gc();
        }
        return -1;
    }
    /**
     * Ends the progress display. A page with a non-empty image list moves progress to 60 in stage
     * 2 and fetches its images. Rendering is paused whenever the image list exists, empty or not,
     * and pageView must then be non-null.
     */
    private void finishPage(PageView pageLoaded)
    {
        if (pageView != null) pageView.finishProgress();
        if (pageLoaded != null && pageLoaded.imageEntries != null)
        {
            if (pageLoaded.imageEntries.size() > 0)
            {
                pageView.setProgress(60, 2);
                pageView.fetchImages();
            }
            setRenderPaused(true);
        }
    }
    /**
     * Looks for a timer or forward event in the form entries and turns it into a pending redirect
     * on pageView. Each entry is an Object[] holding the event name, an int[] with the card index
     * and a flag, and optionally a Hashtable of assignments. The scan stops at the first "ontimer"
     * entry, or at the first "onenterforward" entry whose card index is not -1.
     */
    private final void applyNavigation(PageLoader loader)
    {
        if (context.formEntries == null || context.formEntries.size() == 0)
            return;
        int size = context.formEntries.size();
        boolean hasTimer = false;
        boolean hasOnEnter = false;
        Object[] target = null;
        boolean gatewayUrlDropped = false;
        for (int i = 0; i < size; i++) 
        {
            target = (Object[])context.formEntries.elementAt(i);
            if ("ontimer".equals(target[0]))
            {
                hasTimer = true;
                break;
            }
            if ("onenterforward".equals(target[0]) && ((int[])target[1])[0] != -1)
            {
                hasOnEnter = true;
                break;
            }
            // Only onenterforward entries with card index -1 reach this test, because the others
            // stop the scan first. Their assignments run when the flag is 1.
            if ("onenterforward".equals(target[0]) && ((int[])target[1])[1] == 1 &&
                target[2] instanceof Hashtable)
            {
                StringUtil.applyAssignments((Hashtable)target[2], context, 1);
            }
        }
        if (!hasTimer && !hasOnEnter)
            return;
        String url = null;
        Card card = null;
        // target is the entry that stopped the scan. A timer entry with card index -1 leaves url
        // null, so no redirect is set.
        if (target != null && ((int[])target[1])[0] != -1)
        {
            try
            {
                card = (Card)context.cards.elementAt(((int[])target[1])[0]);
                url = StringUtil.toText((byte[])card.attributes.elementAt(0));
                // The card's first attribute is resolved against the page's base URL. A result
                // that starts with a fixed local gateway prefix is discarded, and
                // gatewayUrlDropped records that.
                if ((url = UrlUtils.resolve(pageView.baseUrl, url)) != null && url.startsWith("http://10.0.0.172"))
                {
                    url = null;
                    gatewayUrlDropped = true;
                }
                // Timer redirects carry the WML timer value (tenths of a second) as a "value;" prefix on the URL.
                if (loader != null && loader.timerValue != -1 && url != null && hasTimer)
                    url = loader.timerValue + ";" + url;
            }
            catch(Exception e){}
        }
        try
        {
            // The redirect resets the post data and parameters. Method 0 is the default, and a
            // card replaces it with its own method and the parameters filled from the context for
            // that card.
            if (pageView != null && StringUtil.isNotBlank(url))
            {
                pageView.postData = "";
                pageView.baseUrl = url;
                pageView.timerRedirect = hasTimer;
                pageView.forwardRedirect = hasOnEnter;
                pageView.paramNames = null;
                pageView.paramValues = null;
                pageView.method = 0;
                if (card != null)
                {
                    pageView.method = card.params[0];
                    String[][] param = new String[2][];
                    StringUtil.fillNavParams(param, context, ((int[])target[1])[0], 0);
                    pageView.paramNames = param[0];
                    pageView.paramValues = param[1];
                }
            }
            else if (gatewayUrlDropped)
                pageView.forwardRedirect = true;
        }
        catch(Exception e){}
    }

    /**
     * Reads typed records until an unknown type, a load state of 0, or any exception such as end
     * of stream. Types 1, 20001 and 20003 to 20005 are documents; 2 and 10010 to 10012 are images;
     * 40001 opens a slice; 40002 and 40003 carry navigation data. The streams are closed on every
     * exit and the result is always -1.
     */
    public final int parseTags(boolean displayWhenEOF)
    {
        try
        {
            try
            {
                // Memory is requested before parsing starts; the result is not checked.
                if (canvas != null)
                    canvas.ensureMemory(81920, 3);
                if (context.contentHeight > 0)
                    imageCount = context.contentHeight;
                while (true)
                {
                    int recordType = inputStream.readInt();
                    // Cancellation is checked only after the record type is read, so that record
                    // is consumed but not handled.
                    if (pageView != null && pageView.loadState == 0)
                        break;
                    if (recordType == 1 || recordType == 20001 || recordType == 20003
                        || recordType == 20004 || recordType == 20005)
                    {
                        // In strict mode, document record types set the WML flag in the context. A
                        // page mode of -9 is never overwritten by later documents.
                        if (StringUtil.isDocumentRecord(recordType) && StringUtil.strictMode)
                            context.wmlFlag = 1;
                        if (context.pageMode != -9)
                            context.pageMode = (short)recordType;
                        // every document type except 1 and 20003 is read from its own slice
                        boolean sliced = (recordType != 1 && recordType != 20003);
                        try
                        {
                            // The header is a length, a string, a document length and an image count,
                            // in that order. The length and the string are read only to advance the
                            // stream.
                            inputStream.readInt(); // ignore contentLength
                            inputStream.readUTF();
                            documentLength = inputStream.readInt();
                            imageCount = inputStream.readInt();
                            // Four bytes per byte of the document are requested before layout. For
                            // example, a length of 240 asks for 960 bytes.
                            WebClient.canvas.ensureMemoryFor(documentLength << 2);
                            // The layout is sized from the header. The flag is negated, so flag 1
                            // turns that layout option off.
                            renderer.setLayout(documentLength, imageCount,
                                !StringUtil.hasFlag(flags, 1), true);
                            // Attribute slots filled by readOpcode. The sizes match the slots it
                            // keeps: five strings, four ints, two bytes and four flags.
                            byte[][] strings = { null, null, null, null, null };
                            int[] ints = new int[4];
                            byte[] bytes = new byte[2];
                            boolean[] attrFlags = new boolean[4];
                            ByteArrayOutputStream stream = null;
                            try
                            {
                                LimitedInputStream slice = null;
                                if (sliced)
                                {
                                    // The slice reads at most documentLength bytes of
                                    // responseStream. A closing paragraph tag skips what is left
                                    // of it and points inputStream back at responseStream.
                                    inputStream = null;
                                    slice = new LimitedInputStream((byte) 1, responseStream);
                                    slice.limit = documentLength;
                                    inputStream = new DataInputStream(slice);
                                }
                                // Per-document state: whether text is being collected for bold, a
                                // link, an anchor or an option; the current section and group (-1
                                // for none); list nesting; and the select being built.
                                boolean inBold = false;
                                int linkIndex = -1;
                                boolean inAnchor = false;
                                int sectionId = -1;
                                int groupId = -1;
                                boolean pendingStyleEnd = false;
                                Stack stack = null;
                                int listType = -1;
                                int tokenCount = 0;
                                boolean firstScreen = true;
                                byte[] selectName = null;
                                byte[] selectKey = null;
                                boolean selectMultiple = false;
                                boolean selectAutoSubmit = false;
                                Vector options = null;
                                byte selectedIndex = -1;
                                byte optionIndex = -1;
                                int optionWidth = 0;
                                boolean inOption = false;
                                Object[] option = null;
                                // Pending text bytes. They are flushed as plain text, bold text,
                                // link text, an anchor field or option text, depending on which
                                // element is open.
                                stream = new ByteArrayOutputStream();
                                loop: while (true)
                                {
                                    // readOpcode clears all attribute slots on each call, so
                                    // values from the previous tag never carry over. A negative
                                    // opcode closes a tag. It is turned positive below, and opening
                                    // records whether the tag was an opening one.
                                    int opcode = readOpcode(inputStream, strings, ints, bytes, attrFlags, null);
                                    tokenCount++;
                                    boolean opening = opcode >= 0;
                                    // The memory check and yield run while bit 6 of the counter is
                                    // clear: tokens 1 to 63 are checked, 64 to 127 are not, 128 to
                                    // 191 are, and so on.
                                    if ((tokenCount & 0x40) == 0)
                                    {
                                        // If memory stays low after both attempts to free it, the
                                        // tag loop ends and the rest of the document is not
                                        // parsed.
                                        if (BrowserCanvas.isLowMemory(1024) && !canvas.ensureMemory(0, 1)
                                            && !canvas.ensureFreeMemory())
                                            break;
                                        Thread.yield();
                                    }
                                    // show the page as soon as the first screen is filled
                                    if (firstScreen && renderer.totalHeight > context.viewHeight() && displayHost != null)
                                    {
                                        displayHost.refresh();
                                        firstScreen = false;
                                    }
                                    // The response position is passed as both the first and second
                                    // value, with the document length as the total.
                                    if (pageView != null)
                                        pageView.updateProgress(responseStream.position,
                                            responseStream.position, documentLength, 1, 1);
                                    if (!opening) opcode = -opcode;
                                    // Opcode 0 is a text block. Blocks that are empty, a single
                                    // space or two spaces are dropped.
                                    if (opcode == 0)
                                    {
                                        byte[] text = StringUtil.readBlock(inputStream);
                                        if (text == null || text.length == 0 ||
                                            text.length == 1 && text[0] == 0x20 ||
                                            text.length == 2 && text[0] == 0x20 && text[1] == 0x20)
                                            continue;
                                        if (linkIndex == -1 && !inAnchor)
                                        {
                                            // Outside links and anchors, pending text is flushed
                                            // before it passes 1500 bytes. For example, with 1600
                                            // bytes pending, those bytes go out and the new block
                                            // starts a fresh buffer. Inside a link or anchor the
                                            // text keeps growing so it stays whole.
                                            if (stream.size() > 1500)
                                            {
                                                renderer.addText(stream.toByteArray());
                                                stream.reset();
                                            }
                                            stream.write(text, 0, text.length);
                                        }
                                        else
                                            stream.write(text, 0, text.length);
                                    }
                                    else if (!inBold && !inAnchor && !inOption && linkIndex == -1 && stream.size() > 0)
                                    {
                                        renderer.addText(stream.toByteArray());
                                        stream.reset();
                                    }
                                    // Even opcodes are handled by the first switch and odd opcodes
                                    // by the second.
                                    if ((opcode & 1) == 0)
                                        switch (opcode)
                                        {
                                            // The bold state follows the tag. On closing, all text
                                            // collected since the opening is added as one bold
                                            // run.
                                            case 2:
                                                inBold = opening;
                                                if (!opening)
                                                {
                                                    renderer.addBoldText(StringUtil.toText(stream.toByteArray()));
                                                    stream.reset();
                                                }
                                                break;
                                            case 4: // link
                                                if (opening)
                                                {
                                                    // attrFlags[1] marks an anchor. An anchor only sets
                                                    // inAnchor and moves to the next token. A link still
                                                    // open is abandoned by resetting its index before a
                                                    // new one begins.
                                                    boolean b_1 = attrFlags[0];
                                                    boolean isAnchor = attrFlags[1];
                                                    if (linkIndex != -1)
                                                        linkIndex = -1;
                                                    if (isAnchor)
                                                    {
                                                        inAnchor = true;
                                                        continue;
                                                    }
                                                    linkIndex = renderer.beginLink(sectionId, isAnchor, b_1,
                                                        context.wmlFlag, strings[0]);
                                                    break;
                                                }
                                                // On closing, collected text becomes the link's
                                                // label. An anchor is turned into a field labelled
                                                // "wml:anchor" whose value is the collected text. A
                                                // style end deferred inside the link is applied
                                                // last.
                                                if (linkIndex != -1)
                                                {
                                                    if (stream.size() > 0)
                                                        renderer.setLinkText(stream.toByteArray(), linkIndex);
                                                    linkIndex = -1;
                                                }
                                                if (inAnchor)
                                                {
                                                    byte[] label = StringUtil.toBytes("wml:anchor");
                                                    renderer.addField(label, stream.toByteArray(), groupId, 4, label);
                                                    inAnchor = false;
                                                }
                                                stream.reset();
                                                // a style end that arrived inside the link
                                                if (pendingStyleEnd)
                                                {
                                                    pendingStyleEnd = false;
                                                    renderer.endStyle();
                                                }
                                                break;
                                            case 6:
                                                if (opening)
                                                {
                                                    // Inline image with source and alt text in the
                                                    // string slots and its size in ints[0] and ints[1].
                                                    // It is tied to the link open at the time, or -1.
                                                    byte[] src = strings[0];
                                                    byte[] alt = strings[1];
                                                    renderer.addInlineImage(src, ints[0], ints[1],
                                                        attrFlags[0], linkIndex, alt);
                                                }
                                                break;
                                            case 12: // input
                                                if (opening)
                                                {
                                                    // Name and key stand in for each other when one is
                                                    // missing. An input with neither is dropped.
                                                    byte inputType = bytes[1];
                                                    byte[] name = strings[2];
                                                    byte[] value = strings[3];
                                                    byte[] key = strings[4];
                                                    if (name == null) name = key;
                                                    if (key == null && name != null) key = name;
                                                    if (key == null && name == null) break;
                                                    // Types 0 and 1 become input fields, 2 and 3
                                                    // checkables, 7 hidden fields and 8 an image input. Type 6
                                                    // is dropped, and any other type becomes a plain
                                                    // field.
                                                    switch (inputType)
                                                    {
                                                        case 0:
                                                        case 1:
                                                            renderer.addInput(name, value, key, 1, ints[2], ints[3],
                                                                inputType, groupId, sectionId, attrFlags[0], attrFlags[1], attrFlags[2]);
                                                            break;
                                                        case 2:
                                                        case 3:
                                                            renderer.addToggle(name, value, groupId,
                                                                attrFlags[0], inputType, key,
                                                                attrFlags[1], attrFlags[3]);
                                                            break;
                                                        case 6:
                                                            break;
                                                        case 7:
                                                            renderer.addHidden(name, value, groupId, key);
                                                            break;
                                                        case 8:
                                                        {
                                                            byte[] imagePrefix = strings[0];
                                                            byte[] timeStamp  = strings[1];
                                                            // In image mode 0, the image input's two ints are
                                                            // replaced with the default font's character
                                                            // width and height.
                                                            if (StringUtil.imageMode == 0)
                                                            {
                                                                ints[0] = StringUtil.charWidth(canvas.defaultFont, '\u7f2c');
                                                                ints[1] = StringUtil.fontHeight(canvas.defaultFont);
                                                            }
                                                            renderer.addImageInput(groupId, name, key,
                                                                       imagePrefix, timeStamp, ints[0], ints[1], attrFlags[0]);
                                                            break;
                                                        }
                                                        default:
                                                            renderer.addField(name, value,
                                                                       groupId, inputType, key);
                                                            break;
                                                    }
                                                }
                                                break;
                                            case 14: // select
                                                if (opening)
                                                {
                                                    // Opening a select resets the options and indices.
                                                    // The name falls back to the key. Whether multiple
                                                    // options may be chosen and whether the select
                                                    // submits automatically come from the first two
                                                    // flags.
                                                    selectName = strings[0];
                                                    selectKey = strings[4];
                                                    if (selectName == null)
                                                        selectName = selectKey;
                                                    selectMultiple = attrFlags[0];
                                                    selectAutoSubmit = attrFlags[1];
                                                    options = new Vector();
                                                    selectedIndex = -1;
                                                    optionIndex = -1;
                                                    break;
                                                }
                                                // On closing, the collected options and the widest
                                                // option text go to the renderer, and the width is
                                                // reset for the next select.
                                                renderer.addChoice(selectName, selectKey, selectMultiple, selectAutoSubmit,
                                                    groupId, sectionId, selectedIndex, options, optionWidth);
                                                optionWidth = 0;
                                                options = null;
                                                break;
                                            case 16: // option
                                                if (opening)
                                                {
                                                    // Each option is an array of text, value and
                                                    // selected flag. In a single select only the first
                                                    // selected option counts; for example, with options
                                                    // 1 and 2 both selected, selectedIndex is 1.
                                                    inOption = true;
                                                    optionIndex++;
                                                    option = new Object[3];
                                                    option[1] = strings[0];
                                                    option[2] = new Boolean(attrFlags[0]);
                                                    if (!selectMultiple && attrFlags[0] && selectedIndex == -1)
                                                        selectedIndex = optionIndex;
                                                    break;
                                                }
                                                else
                                                {
                                                    inOption = false;
                                                    String optionText = StringUtil.toText(stream.toByteArray());
                                                    stream.reset();
                                                    int opwidth;
                                                    // optionWidth keeps the widest option text measured
                                                    // in the renderer's font.
                                                    if ((opwidth = StringUtil.stringWidth(renderer.font, optionText)) > optionWidth)
                                                    {
                                                        optionWidth = opwidth;
                                                    }
                                                    option[0] = optionText;
                                                    options.addElement(option);
                                                    option = null;
                                                }
                                                break;
                                            case 18:
                                                if (opening)
                                                {
                                                    // The attributes are copied into locals first,
                                                    // because each readOpcode call below clears the
                                                    // shared slots.
                                                    byte[] key = strings[4];
                                                    byte[] name = strings[0];
                                                    boolean b_0 = attrFlags[0];
                                                    boolean submitOnOk = attrFlags[1];
                                                    boolean readOnly = attrFlags[2];
                                                    int rows = ints[0];
                                                    int cols = ints[1];
                                                    StringBuffer sb = new StringBuffer();
                                                    if (name == null) name = key;
                                                    byte innerOpcode;
                                                    // collect the text up to the closing tag
                                                    do
                                                    {
                                                        // Reads tokens up to the closing text-area tag. Text
                                                        // blocks are appended; any other tag is read with
                                                        // its attributes and ignored.
                                                        innerOpcode = readOpcode(inputStream, strings, ints, bytes, attrFlags, null);
                                                        if (innerOpcode == 0)
                                                            sb.append(StringUtil.toText(StringUtil.readBlock(inputStream)));
                                                    }
                                                    while (innerOpcode != -18);
                                                    renderer.addTextArea(name, sb.toString(), key, rows, cols, -1, 18,
                                                        groupId, sectionId, b_0, submitOnOk, readOnly, 0, (byte)1);
                                                }
                                                break;
                                            case 26: // paragraph
                                                if (!opening)
                                                {
                                                    // Closing a paragraph ends this document.
                                                    if (!StringUtil.hasFlag(flags, 1))
                                                        renderer.closeBlock();
                                                    if (sliced)
                                                    {
                                                        // skip what is left of the slice
                                                        int skip = slice.limit - slice.consumed;
                                                        // For example, a slice with limit 500 and 480 bytes
                                                        // consumed discards 20 bytes, so the next record
                                                        // starts at the right position.
                                                        if (skip > 0)
                                                            slice.discard(skip);
                                                        inputStream = null;
                                                        inputStream = new DataInputStream(responseStream);
                                                    }
                                                    break loop;
                                                }
                                                // Opening a paragraph sets alignment 1 under flag 2
                                                // and 0 otherwise, unless flag 1 is set.
                                                if (!StringUtil.hasFlag(flags, 1))
                                                {
                                                    if (StringUtil.hasFlag(flags, 2))
                                                        renderer.setAlign((byte)1);
                                                    else
                                                        renderer.setAlign((byte)0);
                                                }
                                                break;
                                            case 28:
                                            {
                                                byte[] name = strings[0];
                                                byte[] value = strings[1];
                                                byte[] label = null;
                                                byte[] key = strings[4];
                                                byte buttonType = bytes[0];
                                                // The button label is the last text block read
                                                // before the closing tag. Type 1 gives button kind
                                                // 5, and every other type gives 4.
                                                if (name == null) name = key;
                                                byte innerOpcode;
                                                do
                                                {
                                                    innerOpcode = readOpcode(inputStream, strings, ints, bytes, attrFlags, null);
                                                    if (innerOpcode == 0)
                                                        label = StringUtil.readBlock(inputStream);
                                                }
                                                while (innerOpcode != -28);
                                                int buttonKind = 4;
                                                if (buttonType == 1)
                                                    buttonKind = 5;
                                                if (opening)
                                                    renderer.addFormButton(name, value, label, groupId, buttonKind, key);
                                                break;
                                            }
                                            case 34: // title
                                            {
                                                // Only an opening tag with a label adds a heading.
                                                byte[] labelText = strings[0];
                                                if (opening && labelText != null)
                                                {
                                                    String title = StringUtil.toText(labelText);
                                                    renderer.addHeading(title);
                                                }
                                                break;
                                            }
                                            case 36:
                                                // Both opening and closing tags add a tab with the
                                                // two int slots.
                                                renderer.addTab(ints[0], ints[1]);
                                                break;
                                            case 38:
                                                // A style that ends while a link is open is deferred
                                                // until the link closes, so the link text keeps its
                                                // style.
                                                if (opening)
                                                    renderer.beginStyle(ints[0]);
                                                else if (linkIndex != -1)
                                                    pendingStyleEnd = true;
                                                else
                                                    renderer.endStyle();
                                                break;
                                            case 40:
                                                // The band is opened with ints[0] and closed on the
                                                // closing tag.
                                                if (opening)
                                                    renderer.beginBand(ints[0], true);
                                                else
                                                    renderer.endBand(true);
                                                break;
                                            case 50:
                                                // Opcode 50 is followed by a UTF string. It is read
                                                // and discarded to keep the stream aligned; opcode
                                                // 51 below is handled the same way.
                                                inputStream.readUTF();
                                                break;
                                            default:
                                                break;
                                        }
                                    else
                                        switch (opcode)
                                        {
                                            case 1:
                                                // Adds a line break for both the opening and the
                                                // closing form of this opcode.
                                                renderer.addBreak();
                                                break;
                                            case 3:
                                                // Opening a group takes its id from the renderer.
                                                // Closing clears the id and adds a break only when
                                                // no section is open.
                                                if (opening)
                                                    groupId = renderer.beginGroup(strings[0], strings[1],
                                                        strings[2], bytes[0], context.wmlFlag);
                                                else
                                                {
                                                    if (sectionId == -1)
                                                        groupId = -1;
                                                    if (sectionId == -1)
                                                        renderer.addBreak();
                                                }
                                                break;
                                            case 5:
                                                if (opening)
                                                {
                                                    // Each list item starts its own block, then indents
                                                    // by two no-break spaces per list that encloses the
                                                    // current one. For example, an item in a list nested
                                                    // inside one other list has one stack entry and gets
                                                    // two spaces.
                                                    renderer.startBlock();
                                                    renderer.endBlock();
                                                    // indent by the list nesting depth, at most four levels
                                                    StringBuffer spaces = new StringBuffer(2);
                                                    if (stack != null)
                                                        for (int index = 0; index < stack.size() && index < 4; index++)
                                                            spaces.append('\u00a0').append('\u00a0');
                                                    renderer.addText(spaces.toString());
                                                }
                                                break;
                                            case 7:
                                            case 9:
                                                if (opening)
                                                {
                                                    // The current list type is pushed only when a list
                                                    // is already open. Opcode 9 makes type 1 and opcode
                                                    // 7 type 0, so an outermost list leaves the stack
                                                    // null.
                                                    if (listType >= 0)
                                                    {
                                                        if (stack == null)
                                                            stack = new Stack();
                                                        stack.push(new Integer(listType));
                                                    }
                                                    if (opcode == 9)
                                                        listType = 1;
                                                    else
                                                        listType = 0;
                                                }
                                                else if (stack != null)
                                                {
                                                    // Closing restores the enclosing list's type. An
                                                    // emptied stack is set to null, so the next close
                                                    // resets the type to -1.
                                                    try
                                                    {
                                                        listType = ((Integer)stack.pop()).intValue();
                                                    }
                                                    catch(Exception e){}
                                                    if (stack.empty())
                                                        stack = null;
                                                }
                                                else listType = -1;
                                                break;
                                            case 19:
                                                // Only opening event tags are handled, with the
                                                // event name and value from the first two string
                                                // slots.
                                                if (opening)
                                                    handleOnEvent(strings[0], strings[1]);
                                                break;
                                            case 23:
                                                renderer.addBreak();
                                                break;
                                            case 27:
                                                if (opening)
                                                    renderer.addSeparator();
                                                break;
                                            case 41:
                                                // The section id is the renderer's while a section
                                                // is open, and -1 after it closes.
                                                if (opening)
                                                    sectionId = renderer.openSection();
                                                else
                                                    sectionId = -1;
                                                break;
                                            case 51:
                                                inputStream.readUTF();
                                                break;
                                            default:
                                                break;
                                        }
                                    if (opcode == -1) break loop;
                                }
                            }
                            catch (Exception e) {}
                            finally
                            {
                                try
                                {
                                    if (stream != null)
                                        stream.close();
                                }
                                catch(Exception e){}
                            }
                        }
                        catch (Throwable e) {}
                        if (displayHost != null)
                            displayHost.requestRedraw(30);
                    }
                    else if (recordType == 2 || recordType == 10010 || recordType == 10011 || recordType == 10012)
                    {
                        int pos = 0;
                        int dataLength = 0;
                        try
                        {
                            // Image records hold a content length, a source string and then that
                            // many image bytes.
                            dataLength = inputStream.readInt(); // content length
                            // bytesRead starts at 1 and chunkCount counts image records. For
                            // example, with a first image of 1000 bytes and an image count of 1:
                            // bytesRead is 1001, estimatedTotal is 1001, norm2 is 600, and the reported
                            // value is 300 + 600 = 900.
                            bytesRead += dataLength;
                            ++chunkCount;
                            if (pageView != null)
                            {
                                int estimatedTotal = this.bytesRead * imageCount / chunkCount;
                                int norm2 = (estimatedTotal * 3) / 5;
                                pageView.updateProgress(responseStream.position,
                                          (this.bytesRead * 3) / 10 + norm2,
                                           estimatedTotal, 2, 1);
                            }
                            String src = inputStream.readUTF();
                            // The image is skipped only when both checks fail. For example, a
                            // 10000-byte image first asks for 50024 bytes, and is skipped only if
                            // that fails and 30240 bytes count as low memory.
                            if (!canvas.ensureMemory((dataLength << 1) + 30024, 3) &&
                                BrowserCanvas.isLowMemory(dataLength + 20240))
                            {
                                inputStream.skipBytes(dataLength); // discard image binary
                                continue;
                            }
                            // Recorded before the image bytes are read, so the error handlers can
                            // skip to pos + dataLength.
                            pos = responseStream.position;
                            byte[] contentBytes = StringUtil.readBytes(inputStream, dataLength, -1);
                            int imgw = 0;
                            int imgh = 0;
                            // the source may carry the size as "#width,height"
                            int ix = src.lastIndexOf('#');
                            if (ix != -1)
                            {
                                // For example, "icon.png#40,30" gives the source "icon.png" with
                                // size 40 by 30, and the bytes are not decoded. A suffix without a
                                // comma is still cut off, and the size is then 0.
                                String urlpart = src.substring(ix + 1, src.length());
                                int comma = urlpart.indexOf(',');
                                if (comma != -1)
                                {
                                    imgw = StringUtil.parseNumber(urlpart.substring(0, comma));
                                    imgh = StringUtil.parseNumber(urlpart.substring(comma + 1, urlpart.length()));
                                }
                                src = src.substring(0, ix);
                            }
                            Image image = null;
                            // Image bytes are decoded only when either size is missing or not
                            // positive. Otherwise image stays null and only the raw bytes are
                            // passed on.
                            if (imgw <= 0 || imgh <= 0)
                            {
                                image = Image.createImage(contentBytes, 0, dataLength);
                                imgw = image.getWidth();
                                imgh = image.getHeight();
                            }
                            renderer.addImage(src, image, contentBytes, imgw, imgh);
                        }
                        catch(OutOfMemoryError e)
                        {
                            // After running out of memory, space is requested for twice the image
                            // size plus a margin before the skip below.
                            canvas.ensureMemoryFor((dataLength << 1) + 10025);
                            // the image bytes not read yet are skipped, as after a failed read
                            if (pos != 0)
                                responseStream.discard(pos + dataLength - responseStream.position);
                        }
                        catch(Exception e)
                        {
                            // read img failed, skip the rest of the image data
                            try
                            {
                                // After a failed read, the stream is advanced to the end of this
                                // image's data. That end is the start position plus dataLength. Nothing is
                                // skipped if the position was never recorded.
                                if (pos != 0 && dataLength != 0)
                                {
                                    int remaining = pos + dataLength - responseStream.position;
                                    if (remaining > 0) responseStream.skip(remaining);
                                }
                            }
                            catch(Exception e1){}
                        }
                    }
                    else if (recordType == 40001)
                    {
                        try
                        {
                            // Every later record is read from a slice of the given length. This
                            // record does not point the stream back at responseStream; only the
                            // paragraph close of a sliced document does that.
                            int length = inputStream.readInt();
                            inputStream.readUTF();
                            inputStream = null;
                            LimitedInputStream part = new LimitedInputStream((byte) 1, responseStream);
                            part.limit = length;
                            inputStream = new DataInputStream(part);
                        }
                        catch (Exception e) {}
                    }
                    else if (recordType == 40002 || recordType == 40003)
                    {
                        try
                        {
                            // A length and a string lead each navigation record and are skipped.
                            inputStream.readInt();
                            inputStream.readUTF();
                            if (variables == null)
                                variables = new Hashtable();
                            if (recordType == 40002)
                                applyNaviLink();
                            else
                                readNaviProfile();
                        }
                        catch (Exception e) {}
                    }
                    else
                        break;
                }
            }
            catch (Throwable e)
            {
                // Memory is freed after an OutOfMemoryError, and the error is rethrown to the
                // outer catch, which closes the streams.
                if (e instanceof OutOfMemoryError)
                    canvas.ensureFreeMemory();
                throw e;
            }
        }
        catch (Throwable e)
        {
            closeStreams();
            return -1;
        }
        closeStreams();
        return -1;
    }

    /**
     * Marks progress 99 in stage 3, pauses rendering, redraws and closes the renderer. Unlike
     * cancel and release, it leaves the streams open.
     */
    public final void finish()
    {
        if (pageView != null)
            pageView.setProgress(99, 3);
        setRenderPaused(true);
        if (displayHost != null) displayHost.requestRedraw(30);
        if (renderer != null) { renderer.close(); renderer = null; }
    }

    /**
     * Reads one tag token and fills the attribute slots. A byte of 60 or more means the tag is
     * followed by attributes, so closing tags, which are negative, never carry any. For example,
     * 64 then attribute 80 with a block, attribute 41, then -1, gives tag 4 with strings[0] set
     * and attrFlags[1] true. dummyResult is never read.
     */
    private static byte readOpcode(
        DataInputStream   dataInputStream,
        byte[][]          strings,          // get string value
        int[]             ints,
        byte[]            bytes,            // get byte value
        boolean[]         attrFlags,
        int[]             dummyResult) throws IOException
    {
        // Every slot is cleared first, so a value left unset by this tag reads as null, 0 or
        // false.
        for (int i = 0; i < strings.length; i++)
            strings[i] = null;
        for (int i = 0; i < ints.length; i++)
            ints[i] = 0;
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = 0;
        for (int i = 0; i < attrFlags.length; i++)
            attrFlags[i] = false;
        byte opcode = dataInputStream.readByte();
        // tags with attributes are offset by 60 and followed by an attribute list ending in -1
        if (opcode >= 60)
        {
            opcode -= 60;
            byte attrType;
            // Attribute types 80 and above are string blocks for slots 0 to 4, 60 to 79 ints for
            // slots 0 to 3, 40 to 59 flags for slots 0 to 3, and 20 to 39 bytes for slots 0 to 1.
            // A value whose slot is out of range is still read, which keeps the stream aligned,
            // and is then dropped.
            while ((attrType = dataInputStream.readByte()) != -1)
            {
                if (attrType >= 80)
                {
                    byte slot = (byte)(attrType - 80);
                    byte[] value = StringUtil.readBlock(dataInputStream);
                    if (slot >= 0 && slot < 5)
                        strings[slot] = value;
                }
                else if (attrType >= 60)
                {
                    byte slot = (byte)(attrType - 60);
                    int intVal = dataInputStream.readInt();
                    if (slot >= 0 && slot < 4)  ints[slot] = intVal;
                }
                else if (attrType >= 40)
                {
                    byte slot = (byte)(attrType - 40);
                    if (slot >= 0 && slot < 4)
                        attrFlags[slot] = true;
                }
                else if (attrType >= 20)
                {
                    byte slot = (byte)(attrType - 20);
                    byte byteVal = dataInputStream.readByte();
                    if (slot >= 0 && slot < 2)
                        bytes[slot] = byteVal;
                }
                else
                {
                    // Lower types carry a count followed by that many ints, which are read and
                    // discarded. A negative count ends the read with an IOException.
                    int count = dataInputStream.readInt();
                    if (count < 0)
                        throw new IOException();
                    for (int i = 0; i < count; i++)
                        dataInputStream.readInt();
                }
            }
        }
        return opcode;
    }

    /**
     * Handles an event name and value given as bytes. The name is matched without regard to case.
     * Any exception, including one from a missing renderer or canvas, is swallowed.
     */
    private void handleOnEvent(byte[] name, byte[] value)
    {
        try
        {
            String nameText = StringUtil.toText(name);
            String valueText = StringUtil.toText(value);
            try
            {
                nameText = nameText.toLowerCase();
                if ("show_model".equals(nameText))
                {
                    renderer.setModel(valueText);
                }
                else if ("dwurl".equals(nameText))
                {
                    downloadUrl = valueText;
                }
                else if (nameText.equals("dwcookie"))
                {
                    canvas.openExternal(downloadUrl);
                }
                else if (nameText.equals("download_prompt"))
                {
                    // "prompt" sets download mode 1, "install" or "open" mode 2, and "transform"
                    // mode 16. Any other value leaves the mode unchanged.
                    if (valueText.equals("prompt")) {
                        renderer.setDownloadMode(1);
                    } else if (valueText.equals("install") || valueText.equals("open")) {
                        renderer.setDownloadMode(2);
                    } else if (valueText.equals("transform")) {
                        renderer.setDownloadMode(16);
                    }
                }
                else if (nameText.toLowerCase().equals("favorec"))
                {
                    BookmarkScreen.addLine(valueText);
                }
                else if (nameText.equals("pt") && valueText.toLowerCase().equals("favoinfo") && renderer != null)
                {
                    // adds the upload-favourites link and a download link
                    byte[] uploadHref = StringUtil.toBytes("ext:upload_favo");
                    renderer.setLinkText("\u4e0a\u4f20", renderer.beginLink(-1, false, false, (byte)0, uploadHref));
                    renderer.addBreak();
                    byte[] downloadHref = StringUtil.toBytes("u:bsd");
                    int linkIndex = renderer.beginLink(-1, false, false, (byte)0, downloadHref);
                    renderer.setLinkText("\u4e0b\u8f7d", linkIndex);
                    renderer.addBreak();
                }
            }
            catch (Exception e) {}
        }
        catch (Exception e)
        {
            return;
        }
    }
    /**
     * Has no effect once the renderer is closed or was never created.
     */
    public final void setRenderPaused(boolean paused)
    {
        if (renderer != null)
            renderer.setPaused(paused);
    }
    /**
     * Each entry holds a key, a name, a value, a data length and that many bytes. Only the first
     * entry named "lp_navi" whose value is not blank and differs from the current setting is saved
     * as an item. The method then returns, leaving any later entries unread in the stream.
     */
    private void readNaviProfile()
    {
        try
        {
            try
            {
                int n = inputStream.readInt();
                for (int idx = 0; idx < n; ++idx)
                {
                    inputStream.readUTF(); // key
                    String name = inputStream.readUTF();
                    String value = inputStream.readUTF();
                    int length = inputStream.readInt();
                    if ("lp_navi".equals(name) && StringUtil.isNotBlank(value) &&
                        BrowserCanvas.differsFromSetting(name, value))
                    {
                        byte[] data = readBlockOfLength(inputStream, length);
                        BookmarkItem item = new BookmarkItem();
                        item.name = name;
                        item.url = value;
                        item.data = data;
                        StringUtil.saveNaviItem(item);
                        return;
                    }
                    // Data of entries that do not match is skipped by length, so the next entry
                    // starts after it.
                    inputStream.skip(length);
                }
            }
            catch (Exception e) {}
        }
        finally {}
    }
    /**
     * Reads exactly length bytes in chunks of at most 4096. For example, 10000 bytes take reads of
     * 4096, 4096 and 1808 when each read is filled. A length of 0 returns an empty array, a
     * negative length throws, and an early end of stream throws EOFException.
     */
    private static byte[] readBlockOfLength(DataInputStream in, int length) throws IOException
    {
        if (length < 0)
            throw new IOException();
        byte[] chunk = new byte[Math.min(length, 4096)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0)
        {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n == -1)
                throw new EOFException();
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
    /**
     * Each entry is a key and a value. Pairs whose key is "lp_navi", whose value is not blank and
     * differs from the current setting are passed to the page view in stream order. Nothing is
     * applied while pageView is null.
     */
    private void applyNaviLink()
    {
        try
        {
            try
            {
                int n = inputStream.readInt();
                for (int i = 0; i < n; ++i)
                {
                    String key = inputStream.readUTF();
                    String value = inputStream.readUTF();
                    if (!"lp_navi".equals(key) || !StringUtil.isNotBlank(key) ||
                        !StringUtil.isNotBlank(value) ||
                        !BrowserCanvas.differsFromSetting(key, value) ||
                        pageView == null)
                        continue; // skip
                    pageView.setNaviLink(value);
                }
            }
            catch (Exception e) {}
        }
        finally {}
    }
}
