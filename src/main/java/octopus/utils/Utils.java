package octopus.utils;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.persistence.Transient;

import octopus.utils.logger2.Logger;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Static helpers shared by the launcher and the library: strings, collections, time, files and
 * streams, XML, reflection, logging and icons.
 */
public class Utils {

    //////////
    // strings and objects
    //////////

    /** Null for null or blank text, otherwise the text as it is. */
    public static String blankToNull(String str) {
        // Blank means trim() leaves nothing, so whitespace-only text gives null; other text comes
        // back untrimmed.
        return str == null || str.trim().isEmpty() ? null : str;
    }

    public static String nullToBlank(String str) {
        return str == null ? "" : str;
    }

    public static <T> T deNull(T value, T def) {
        return value == null ? def : value;
    }

    public static boolean nullEquals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String joinStrings(Iterable<String> strings, String separator) {
        // A null iterable or iterator gives ""; null items are appended as "null".
        return strings == null ? "" : joinStrings(strings.iterator(), separator);
    }

    public static String joinStrings(Iterator<String> strings, String separator) {
        StringBuilder res = new StringBuilder();
        boolean first = true;
        while (strings != null && strings.hasNext()) {
            if (!first) {
                res.append(separator);
            }
            first = false;
            res.append(strings.next());
        }
        return res.toString();
    }

    /** Joins the items that are neither null nor empty. */
    public static String joinNonEmptyStrings(Iterator<String> strings, String separator) {
        List<String> nonEmpty = new ArrayList<>();
        // Unlike joinStrings, a null iterator throws here; whitespace-only items are kept.
        while (strings.hasNext()) {
            String str = strings.next();
            if (str != null && !str.isEmpty()) {
                nonEmpty.add(str);
            }
        }
        return joinStrings(nonEmpty, separator);
    }

    public static String joinPaths(String parent, String child) {
        return new File(parent, child).getPath();
    }

    /** Pretty print of a Props, a collection, a map or an array. */
    public static String pp(Object obj) {
        if (obj instanceof Props) {
            StringBuilder res = new StringBuilder("{");
            for (Props.Value value : ((Props) obj).sortedValues()) {
                // Props values come in sorted order, each printed recursively. length() > 1 puts
                // the separator before every item but the first.
                res.append(res.length() > 1 ? ", " : "").append(value.getName()).append("=").append(pp(value.getValue()));
            }
            return res.append("}").toString();
        }
        if (obj instanceof Object[]) {
            // Only object arrays; an int[] is not an Object[] and prints through String.valueOf.
            return pp(Arrays.asList((Object[]) obj));
        }
        if (obj instanceof Collection) {
            StringBuilder res = new StringBuilder("[");
            for (Object item : (Collection<?>) obj) {
                res.append(res.length() > 1 ? ", " : "").append(pp(item));
            }
            return res.append("]").toString();
        }
        return String.valueOf(obj);
    }

    public static String getExceptionStackTrace(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter str = new StringWriter();
        e.printStackTrace(new PrintWriter(str));
        return str.toString();
    }

    /** Cuts the text to maxLen characters and then appends the suffix, if one is given. */
    public static String trim(String str, int maxLen, String suffix) {
        // trim("abcdef", 3, "...") gives "abc...", so the result can be longer than maxLen. A
        // negative maxLen with non-null text throws.
        if (str == null || str.length() <= maxLen) {
            return str;
        }
        return str.substring(0, maxLen) + nullToBlank(suffix);
    }

    public static String firstUp(String str, Locale locale) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        // Only the first char changes, by the given locale's rules; the rest is untouched.
        return str.substring(0, 1).toUpperCase(locale) + str.substring(1);
    }

    public static int parseHex(String hex) throws NumberFormatException {
        // parseHex("ff") is 255; "ffffffff" overflows int and throws, as does an empty or null
        // string.
        return Integer.parseInt(hex, 16);
    }

    /** Pads the text with zeros on the left up to the given width. */
    public static String leadZero(int width, String str) {
        StringBuilder res = new StringBuilder();
        // Text already at or past the width comes back unchanged; leadZero(4, "7") is "0007".
        for (int i = str.length(); i < width; i++) {
            res.append('0');
        }
        return res.append(str).toString();
    }

    public static String makeIndent(int shift) {
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < shift; i++) {
            res.append("  ");
        }
        return res.toString();
    }

    /** Groups the digits by thousands, as in 1,234,567. */
    public static String formatLongNumber(long number) {
        // Locale.ENGLISH fixes the comma separator: -1234567 gives "-1,234,567" whatever the
        // default locale.
        return String.format(Locale.ENGLISH, "%,d", number);
    }

    //////////
    // collections
    //////////

    @SafeVarargs
    public static <T> Set<T> createSet(T... items) {
        // A LinkedHashSet keeps first-seen order and drops duplicates.
        return new LinkedHashSet<>(Arrays.asList(items));
    }

    @SafeVarargs
    public static <T> List<T> createList(T... items) {
        // A mutable ArrayList copy, so adding works, unlike the fixed-size Arrays.asList.
        return new ArrayList<>(Arrays.asList(items));
    }

    public static <T> T firstFromList(Collection<T> items) {
        // The first in iteration order, which a HashSet or HashMap does not fix.
        return items == null || items.isEmpty() ? null : items.iterator().next();
    }

    public static <K, V> V firstValueFromMap(Map<K, V> map) {
        return map == null ? null : firstFromList(map.values());
    }

    /** Compares two values of which either may be null; nulls go last when nullsLast is set. */
    public static <T extends Comparable<T>> int compareNullables(T a, T b, boolean ascending, boolean nullsLast) {
        if (a == null || b == null) {
            // Null placement ignores ascending. With nullsLast, a null a gives 1 and a null b
            // gives -1; without it, the reverse. Two nulls give 0.
            return a == b ? 0 : (a == null) == nullsLast ? 1 : -1;
        }
        return ascending ? a.compareTo(b) : b.compareTo(a);
    }

    //////////
    // time
    //////////

    /** Sleeps; an interrupt ends the sleep early and is swallowed. */
    public static void sleep(long millis) {
        try {
            // The exception clears the thread's interrupted status, and it is not set again.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // swallowed
        }
    }

    public static long nanoTimeDiff(long start, long end) {
        // Subtraction stays correct across nanoTime wraparound; compare differences, never the raw
        // values.
        return end - start;
    }

    public static long nanoTimeDiffInMillis(long start, long end) {
        // Truncates: 1,999,999 ns gives 1 ms.
        return nanoTimeDiff(start, end) / 1000000;
    }

    public static Date addToDate(Date date, int calendarField, int amount) {
        // Uses the default time zone; the given date is not changed and a new one is returned.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(calendarField, amount);
        return cal.getTime();
    }

    /** Sets the time of day to midnight. */
    public static void cutTime(Calendar cal) {
        // HOUR_OF_DAY, not HOUR, so afternoon times go to midnight too, in the calendar's own time
        // zone.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    //////////
    // files and streams
    //////////

    public static Charset getUTF8() {
        return StandardCharsets.UTF_8;
    }

    /** Reads a whole file; a null charset means the default one. A missing file throws FileNotFoundException. */
    public static String readFile(String path, Charset cs) throws IOException {
        try (InputStream is = new FileInputStream(path)) {
            return readInputStreamProper(is, cs);
        }
    }

    public static void writeFile(String path, String content, Charset cs) throws IOException {
        try (OutputStream os = new FileOutputStream(path)) {
            // A null charset means the platform default, as in readFile.
            os.write(content.getBytes(deNull(cs, Charset.defaultCharset())));
        }
    }

    /** Reads a text file in the charset its byte order mark names, UTF-8 when it has none. */
    public static String readUnicodeFile(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // & 0xFF reads the bytes unsigned for comparison with 0xFE and the like; -1 stands for a
        // missing byte and matches no mark, so an empty file gives "".
        int b0 = bytes.length > 0 ? bytes[0] & 0xFF : -1;
        int b1 = bytes.length > 1 ? bytes[1] & 0xFF : -1;
        // FE FF marks UTF-16 big-endian and FF FE little-endian; the two mark bytes are skipped.
        if (b0 == 0xFE && b1 == 0xFF) {
            return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
        }
        if (b0 == 0xFF && b1 == 0xFE) {
            return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE);
        }
        // EF BB BF is the UTF-8 mark; its three bytes are skipped.
        int skip = b0 == 0xEF && b1 == 0xBB && bytes.length > 2 && (bytes[2] & 0xFF) == 0xBF ? 3 : 0;
        return new String(bytes, skip, bytes.length - skip, StandardCharsets.UTF_8);
    }

    /** Reads the stream to its end; a null charset means the default one. */
    public static String readInputStreamProper(InputStream is, Charset cs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // close=false keeps the caller's stream open; readFile closes its own.
        copy(is, bytes, false);
        return new String(bytes.toByteArray(), deNull(cs, Charset.defaultCharset()));
    }

    public static void copy(InputStream in, OutputStream out, boolean close) throws IOException {
        try {
            // transferTo reads to the end of the stream; flush pushes out anything the output
            // buffers.
            in.transferTo(out);
            out.flush();
        } finally {
            // Both streams are closed only when asked, and then also after a failure.
            if (close) {
                in.close();
                out.close();
            }
        }
    }

    public static void copyFile(File source, File target) throws IOException {
        SysUtils.getInstance().fileCopy(source, target);
    }

    //////////
    // XML
    //////////

    /** Indented XML of the element, without a declaration. */
    public static String formatXml(Element element) {
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setSuppressDeclaration(true);
        // trim drops the line breaks the pretty printer puts around the element.
        return writeXml(element, format).trim();
    }

    /** The whole document as XML, with its declaration. */
    public static String documentToString(Document doc) {
        return doc.asXML();
    }

    /** The root element as XML, with no declaration and its whitespace kept as it is. */
    public static String documentToStringNoTrim(Document doc) {
        // A plain OutputFormat adds no indentation or line breaks, so text and whitespace stay as
        // in the tree.
        return writeXml(doc.getRootElement(), new OutputFormat());
    }

    private static String writeXml(Element element, OutputFormat format) {
        StringWriter str = new StringWriter();
        try {
            XMLWriter writer = new XMLWriter(str, format);
            writer.write(element);
            writer.close();
        } catch (IOException e) {
            // A StringWriter does no real I/O, so this branch is not expected to run.
            throw new CannotHappenException(e);
        }
        return str.toString();
    }

    /** True when both documents have the same elements, attributes and text, in the same order. */
    public static boolean compareDocuments(Document a, Document b) {
        // Two null documents are equal; one null and one not are unequal.
        return a == null || b == null ? a == b : compareElements(a.getRootElement(), b.getRootElement());
    }

    private static boolean compareElements(Element a, Element b) {
        // getText is the element's own text, not its children's. Qualified names compare prefix
        // and local name. Equal counts plus every attribute of a found in b make the attribute
        // sets equal, whatever their order.
        if (!a.getQualifiedName().equals(b.getQualifiedName()) || a.attributeCount() != b.attributeCount()
                || !a.getText().equals(b.getText())) {
            return false;
        }
        for (Attribute attr : a.attributes()) {
            if (!attr.getValue().equals(b.attributeValue(attr.getQName()))) {
                return false;
            }
        }
        // elements() skips comments and other non-element nodes; children must match in order.
        List<Element> aChildren = a.elements();
        List<Element> bChildren = b.elements();
        if (aChildren.size() != bChildren.size()) {
            return false;
        }
        for (int i = 0; i < aChildren.size(); i++) {
            if (!compareElements(aChildren.get(i), bChildren.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** A new element whose text is the value; a null value gives an empty element. */
    public static Element createElement(String name, Object value) {
        Element element = DocumentHelper.createElement(name);
        if (value != null) {
            element.setText(value.toString());
        }
        return element;
    }

    /** Adds the text as CDATA; a "]]>" inside is split across two sections so that it survives. */
    public static void addStringAsCDATA(Element element, String text) {
        int start = 0;
        int end;
        // "a]]>b" is written as CDATA "a]]" then ">b": no section holds "]]>", and the text still
        // joins to "a]]>b". Empty text gives one empty section.
        while ((end = text.indexOf("]]>", start)) != -1) {
            element.addCDATA(text.substring(start, end + 2));
            start = end + 2;
        }
        element.addCDATA(text.substring(start));
    }

    public static List<Element> nodesToElements(List<Node> nodes) {
        List<Element> elements = new ArrayList<>();
        for (Node node : nodes) {
            // Text, comments and other node kinds are dropped.
            if (node instanceof Element) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    public static Iterable<Element> nodesToElementIterator(List<Node> nodes) {
        // Returns a new list built now, not a lazy view of the nodes.
        return nodesToElements(nodes);
    }

    /**
     * Parses XML text and keeps the documents of recent texts, so the same text is parsed once.
     * The documents are shared: callers copy before they change one.
     */
    public static class ParseCache {

        private static final int MAX_SIZE = 100;
        private static final ParseCache inst = new ParseCache();

        /**
         * Access order (true) moves an entry to the end on each get, so removeEldestEntry drops
         * the least recently used one once more than 100 texts are held.
         */
        private final Map<String, Document> docs = new LinkedHashMap<String, Document>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Document> eldest) {
                return size() > MAX_SIZE;
            }
        };

        public static ParseCache getInst() {
            return inst;
        }

        /**
         * Synchronized because an access-order get changes the map, so even lookups need the lock.
         * A parse failure throws and caches nothing.
         */
        public synchronized Document parseText(String xml) throws DocumentException {
            Document doc = docs.get(xml);
            if (doc == null) {
                doc = DocumentHelper.parseText(xml);
                docs.put(xml, doc);
            }
            return doc;
        }
    }

    //////////
    // reflection, used by Props and ClassProps
    //////////

    /** The fields of the class and its superclasses by name; a subclass field hides its parent's. */
    public static Map<String, Field> getFields(Class<?> clazz) {
        Map<String, Field> fields = new HashMap<>();
        // Subclasses are visited first, so putIfAbsent keeps the subclass field. Object and
        // interfaces are not searched; static fields are included.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                fields.putIfAbsent(field.getName(), field);
            }
        }
        return fields;
    }

    /** The field of the class or of its nearest superclass that declares it, or null. */
    public static Field findField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                // getDeclaredField also finds private fields, which getField would miss.
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    /** A field is persistent unless it is static, transient or marked @Transient. */
    public static boolean fieldIsPersistent(Field field) {
        int modifiers = field.getModifiers();
        // Transient here is the javax.persistence annotation; the transient modifier is checked
        // separately.
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && field.getAnnotation(Transient.class) == null;
    }

    //////////
    // logging
    //////////

    public static void installDefaultUncaughtExceptionHandler(final Enum<?> topic) {
        // Replaces the JVM-wide default handler; threads with their own handler keep it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Logger.getLogger(topic).error("Uncaught exception in thread " + thread.getName(), e);
            }
        });
    }

    /** Logs every live thread with its state. */
    public static void logThreadReport(Logger log) {
        // getAllStackTraces captures every thread's stack, though only names and states are
        // logged; threads may end between the snapshot and the report.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        StringBuilder report = new StringBuilder().append(threads.size()).append(" threads");
        for (Thread thread : threads) {
            report.append("\n").append(thread.getName()).append(" [").append(thread.getState()).append(thread.isDaemon() ? ", daemon]" : "]");
        }
        log.trace(report.toString());
    }

    /**
     * Appends the message with each {n} replaced by params[n]. Returns how many params the
     * message used, counted up to the highest index it names.
     */
    public static int appendFormattedMessage(String msg, Object[] params, StringBuilder out) {
        // Example: "a {1} {x} {0}" with params [p, q] gives "a q {x} p" and returns 2.
        int used = 0;
        int pos = 0;
        while (pos < msg.length()) {
            int open = msg.indexOf('{', pos);
            int close = open == -1 ? -1 : msg.indexOf('}', open);
            // An open brace with no closing brace ends the scan; the rest is appended as it is.
            if (close == -1) {
                break;
            }
            String index = msg.substring(open + 1, close);
            // At most nine digits keeps parseInt within int range. A non-numeric or out-of-range
            // index, or null params, copies up to the brace and rescans just after it, so "{{0}}"
            // still finds "{0}".
            if (params == null || !index.matches("\\d{1,9}") || Integer.parseInt(index) >= params.length) {
                out.append(msg, pos, open + 1);
                pos = open + 1;
                continue;
            }
            int paramNum = Integer.parseInt(index);
            out.append(msg, pos, open).append(params[paramNum]);
            // The count is the highest index plus one: a message with only {2} returns 3.
            used = Math.max(used, paramNum + 1);
            pos = close + 1;
        }
        out.append(msg.substring(pos));
        return used;
    }

    //////////
    // icons
    //////////

    /** Writes a Windows .ico file that holds the PNG image scaled to the given size. */
    public static void writeWindowsIconFile(InputStream png, int width, int height, OutputStream out) throws IOException {
        byte[] image = scalePng(png, width, height);
        // 22 bytes: a 6-byte directory header and one 16-byte entry; the PNG starts right after,
        // at offset 22.
        ByteBuffer header = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
        header.putShort((short) 0).putShort((short) 1).putShort((short) 1); // reserved, icon type, image count
        // A size byte of 0 means 256; sizes of 256 or more are all written as 0.
        header.put((byte) (width >= 256 ? 0 : width)).put((byte) (height >= 256 ? 0 : height));
        header.put((byte) 0).put((byte) 0); // no palette, reserved
        header.putShort((short) 1).putShort((short) 32); // colour planes, bits per pixel
        header.putInt(image.length).putInt(22); // image size and offset
        out.write(header.array());
        out.write(image);
    }

    /** Writes a macOS .icns file that holds the PNG image scaled to the given square size. */
    public static void writeMacIcnsFile(InputStream png, int width, int height, OutputStream out) throws IOException {
        String type;
        // Only the width picks the type code; the height goes to scaling as given.
        switch (width) {
            case 16: type = "icp4"; break;
            case 32: type = "icp5"; break;
            case 64: type = "icp6"; break;
            case 128: type = "ic07"; break;
            case 256: type = "ic08"; break;
            case 512: type = "ic09"; break;
            default: throw new IllegalArgumentException("No icns type for size " + width + "x" + height);
        }
        byte[] image = scalePng(png, width, height);
        DataOutputStream data = new DataOutputStream(out);
        data.writeBytes("icns");
        // Big-endian lengths: file = 8-byte file header + 8-byte element header + PNG, element = 8
        // + PNG; a 1000-byte PNG gives 1016 and 1008.
        data.writeInt(8 + 8 + image.length);
        data.writeBytes(type);
        data.writeInt(8 + image.length);
        data.write(image);
        // Flushed, not closed, so the caller's stream stays open.
        data.flush();
    }

    private static byte[] scalePng(InputStream png, int width, int height) throws IOException {
        BufferedImage source = ImageIO.read(png);
        // ImageIO.read returns null when no reader accepts the data.
        if (source == null) {
            throw new IOException("Not an image");
        }
        // ARGB keeps transparency; bicubic interpolation smooths the resize.
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(source, 0, 0, width, height, null);
        // Frees the graphics resources before encoding.
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * The memory in use: the JVM heap and, on Linux, the system memory and swap from /proc/meminfo.
     * The caller logs it with log(Logger).
     */
    public static DebugUtils.ProcessReport getMemoryReport() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free; bytes are divided by 1024 for kB.
        StringBuilder report = new StringBuilder("Memory: heap used=")
                .append(formatLongNumber((runtime.totalMemory() - runtime.freeMemory()) / 1024))
                .append(" kB, heap total=").append(formatLongNumber(runtime.totalMemory() / 1024))
                .append(" kB, heap max=").append(formatLongNumber(runtime.maxMemory() / 1024)).append(" kB");
        if (Platform.getPlatform() == Platform.LINUX) {
            // The four values are used as total, free, swap total and swap free, already in kB.
            long[] info = DebugUtils.LinuxProcess.getExtendedMemoryInfo();
            report.append(", system total=").append(formatLongNumber(info[0]))
                    .append(" kB, system free=").append(formatLongNumber(info[1]))
                    .append(" kB, swap total=").append(formatLongNumber(info[2]))
                    .append(" kB, swap free=").append(formatLongNumber(info[3])).append(" kB");
        }
        return new DebugUtils.ProcessReport(report.toString());
    }
}
