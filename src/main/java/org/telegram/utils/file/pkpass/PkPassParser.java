/*
 * Turns a pass archive file into a PkPass object with decoded images, localized text, formatted
 * field values and a rendered barcode bitmap. parse checks the file length, then readArchive
 * streams the zip and keeps only pass.json, manifest.json, wanted-language pass.strings files and
 * image entries in the shared files map. build then reads everything from that map. build must
 * load the strings table before any text is read, because text() localizes through it, and it
 * checks the manifest and decodes images before it clears the map. Every input is bounded by the
 * size, count, depth and length limits declared at the top of the class.
 */
package org.telegram.utils.file.pkpass;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.FileLog;

/**
 * Instances are single use: parse creates one per file, fills its two maps and drops it once build
 * returns.
 */
public class PkPassParser {

    /**
     * Carries every parse failure as a short message; IOExceptions from the zip stream are wrapped
     * into it with their message appended.
     */
    public static class PkPassException extends Exception {
        public PkPassException(String message) {
            super(message);
        }
    }

    /**
     * Public so callers can reject a file by length before calling parse; parse applies the same
     * check to the compressed file length.
     */
    public static final long MAX_ARCHIVE_SIZE     = 2L * 1024 * 1024;
    /**
     * Caps the sum of decompressed bytes across all entries, including entries that are read only
     * to be discarded, so a 2 MiB archive cannot inflate past 16 MiB.
     */
    private static final long MAX_INFLATED_TOTAL  = 16L * 1024 * 1024;
    private static final int MAX_ENTRIES          = 512;
    private static final int MAX_FIELDS           = 16;
    private static final int MAX_TEXT             = 512;
    private static final int MAX_MANIFEST         = 128 * 1024;
    private static final int MAX_PASS_JSON        = 512 * 1024;
    private static final int MAX_IMAGE            = 2 * 1024 * 1024;
    private static final int MAX_STRINGS          = 256 * 1024;
    /**
     * Compared against width times height from the bounds-only decode, so a 4096 by 4096 image is
     * the largest square one accepted.
     */
    private static final int MAX_BITMAP_PIXELS    = 16 * 1024 * 1024;
    /**
     * Nesting limit enforced by the bracket scan in parseJson before the text reaches JSONObject.
     */
    private static final int MAX_JSON_DEPTH       = 32;
    private static final int MAX_BARCODE_MESSAGE  = 2048;
    /**
     * Largest barcode width or height in modules; each module becomes one pixel.
     */
    private static final int MAX_BARCODE_MODULES  = 1024;
    private static final int MAX_STRINGS_PAIRS    = 2048;
    private static final int MAX_STRINGS_KEY      = 4096;
    private static final int MAX_STRINGS_VALUE    = 8192;

    private static final Pattern IMAGE_NAME = Pattern.compile(
            "^(?:([A-Za-z0-9_-]{1,24})\\.lproj/)?(icon|logo|strip|thumbnail|background|footer)(@[23]x)?\\.png$");
    private static final Pattern STRINGS_NAME = Pattern.compile(
            "^([A-Za-z0-9_-]{1,24})\\.lproj/pass\\.strings$");
    /**
     * Groups 1 to 3 are year, month and day, 4 to 6 the optional hour, minute and second, and 7
     * the optional zone, either Z or an offset such as +05:30, +0530 or +05; fractional seconds
     * are matched but dropped.
     */
    private static final Pattern ISO_DATE = Pattern.compile(
            "^(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2}))?(?:\\.\\d{1,9})?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?$");
    /**
     * Accepts rgb() and rgba() with up to three digits per channel; the alpha part is matched but
     * parseColor ignores it.
     */
    private static final Pattern RGB = Pattern.compile(
            "^rgba?\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*(?:,\\s*[0-9.]+\\s*)?\\)$");

    /**
     * Lower-cased language tag, en when none is given, used to rank lproj folders.
     */
    private final String lang;
    /**
     * Screen density that decides which image scale findImage tries first.
     */
    private final float density;
    /**
     * Kept entry bytes keyed by their path in the archive; filled by readArchive, read by build
     * and its helpers, and cleared at the end of build.
     */
    private final HashMap<String, byte[]> files = new HashMap<>();
    /**
     * Localization table from the chosen pass.strings, mapping keys found in pass.json to display
     * text.
     */
    private final HashMap<String, String> strings = new HashMap<>();

    private PkPassParser(String language, float density) {
        lang = language == null ? "en" : language.toLowerCase(Locale.ROOT);
        this.density = density;
    }

    public static PkPass parse(File file, String language, float density) throws PkPassException {
        if (file == null || !file.isFile()) {
            throw new PkPassException("no file");
        }
        // Checks the compressed length only; the decompressed size is bounded separately while
        // reading.
        if (file.length() > MAX_ARCHIVE_SIZE) {
            throw new PkPassException("archive too large");
        }
        PkPassParser parser = new PkPassParser(language, density);
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            parser.readArchive(input);
        } catch (IOException e) {
            throw new PkPassException("bad archive: " + e.getMessage());
        }
        return parser.build();
    }

    /**
     * Decides while reading whether an lproj folder is kept: top-level files (null tag), the
     * requested language or its regional variants, English and Base. Underscores become dashes, so
     * with lang pt a folder named pt_BR becomes pt-br and is kept, while de is dropped.
     */
    private boolean isWantedLproj(String lproj) {
        if (lproj == null) {
            return true;
        }
        String tag = lproj.toLowerCase(Locale.ROOT).replace('_', '-');
        return tag.equals(lang)
                || tag.startsWith(lang + "-")
                || tag.equals("en")
                || tag.startsWith("en-")
                || tag.equals("base");
    }

    /**
     * Reads the zip once and stores only entries that build can use; each entry gets a byte limit,
     * where zero means read through and discard.
     */
    private void readArchive(InputStream input) throws IOException, PkPassException {
        ZipInputStream zip = new ZipInputStream(input);
        HashSet<String> names = new HashSet<>();
        byte[] buffer = new byte[16 * 1024];
        long inflatedTotal = 0;
        int entries = 0;
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            if (++entries > MAX_ENTRIES) {
                throw new PkPassException("too many entries");
            }
            String name = entry.getName();
            // Duplicate names are rejected outright, so a second pass.json or image can never
            // replace the first in the files map.
            if (!names.add(name)) {
                throw new PkPassException("duplicate entry");
            }
            int limit;
            if (entry.isDirectory()) {
                limit = 0;
            } else if ("pass.json".equals(name)) {
                limit = MAX_PASS_JSON;
            } else if ("manifest.json".equals(name)) {
                limit = MAX_MANIFEST;
            } else {
                Matcher image = IMAGE_NAME.matcher(name);
                if (image.matches()) {
                    // Images in unwanted language folders get limit zero and are discarded, which
                    // also keeps them out of findImage and checkManifest.
                    limit = isWantedLproj(image.group(1)) ? MAX_IMAGE : 0;
                } else {
                    Matcher strings = STRINGS_NAME.matcher(name);
                    limit = strings.matches() && isWantedLproj(strings.group(1)) ? MAX_STRINGS : 0;
                }
            }
            // Entries without a buffer are still read to their end so the stream reaches the next
            // entry, and their bytes still count toward the inflated total.
            ByteArrayOutputStream out = limit > 0 ? new ByteArrayOutputStream() : null;
            int entryTotal = 0;
            int read;
            while ((read = zip.read(buffer)) > 0) {
                // The running total spans all entries and is checked on every read, so the limit
                // trips partway through an entry rather than after it.
                inflatedTotal += read;
                if (inflatedTotal > MAX_INFLATED_TOTAL) {
                    throw new PkPassException("inflated size limit");
                }
                if (out != null) {
                    entryTotal += read;
                    // Per-entry cap: a 600 KiB pass.json fails as soon as its bytes pass 512 KiB.
                    if (entryTotal > limit) {
                        throw new PkPassException("entry too large: " + name);
                    }
                    out.write(buffer, 0, read);
                }
            }
            if (out != null) {
                files.put(name, out.toByteArray());
            }
        }
    }

    /**
     * Returns true only when manifest.json exists, parses, and lists a matching SHA-1 hex digest
     * for every other kept entry; a missing key, a mismatch or any exception gives false instead
     * of failing the parse. Entries dropped while reading are not checked, and manifest keys
     * without a kept entry are ignored.
     */
    private boolean checkManifest() {
        byte[] manifestBytes = files.get("manifest.json");
        if (manifestBytes == null) {
            return false;
        }
        try {
            JSONObject manifest = parseJson(manifestBytes);
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            for (Map.Entry<String, byte[]> entry : files.entrySet()) {
                if ("manifest.json".equals(entry.getKey())) {
                    continue;
                }
                String expected = manifest.optString(entry.getKey(), null);
                if (expected == null) {
                    return false;
                }
                digest.reset();
                String actual = hex(digest.digest(entry.getValue()));
                // Comparison ignores case because hex() writes lower-case digits.
                if (!expected.equalsIgnoreCase(actual)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Two lower-case digits per byte, high nibble first, so the bytes 0x0A and 0xF3 give 0af3.
     */
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length << 1);
        for (byte b : bytes) {
            builder.append(Character.forDigit((b >> 4) & 0xF, 16));
            builder.append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }

    /**
     * Decodes UTF-8, drops a leading byte order mark and counts brackets before building the
     * JSONObject, so input nested deeper than 32 levels is rejected with a PkPassException before
     * the parser sees it.
     */
    private static JSONObject parseJson(byte[] bytes) throws Exception {
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        int depth = 0;
        boolean inString = false;
        for (int i = 0, n = text.length(); i < n; i++) {
            char c = text.charAt(i);
            // Inside a string a backslash skips the next character, so an escaped quote does not
            // end the string, and brackets within strings are never counted.
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                if (++depth > MAX_JSON_DEPTH) {
                    throw new PkPassException("json too deep");
                }
            } else if (c == '}' || c == ']') {
                depth--;
            }
        }
        return new JSONObject(text);
    }

    /**
     * Reads a display string: strings go through the localization table and then clip, numbers are
     * written with String.valueOf, and any other type or a missing key gives null.
     */
    private String text(JSONObject object, String key) {
        Object value = object.opt(key);
        if (value instanceof String) {
            return clip(localize((String) value));
        }
        if (value instanceof Number) {
            return clip(String.valueOf(value));
        }
        return null;
    }

    /**
     * Cuts text to its first 512 chars; null passes through unchanged.
     */
    private static String clip(String value) {
        if (value == null) {
            return null;
        }
        return value.length() > MAX_TEXT ? value.substring(0, MAX_TEXT) : value;
    }

    /**
     * Picks one pass.strings and loads it into strings. Scores rank an exact language match 0, a
     * regional variant 1, en 2, other English variants 3 and anything else, Base included, 4; with
     * lang de, de.lproj beats de-AT.lproj, which beats en.lproj. On a tie the first name met in
     * the map's iteration order wins.
     */
    private void loadStrings() {
        String best = null;
        int bestScore = Integer.MAX_VALUE;
        for (String name : files.keySet()) {
            Matcher matcher = STRINGS_NAME.matcher(name);
            if (!matcher.matches()) {
                continue;
            }
            String tag = matcher.group(1).toLowerCase(Locale.ROOT).replace('_', '-');
            int score = tag.equals(lang) ? 0
                    : tag.startsWith(lang + "-") ? 1
                    : tag.equals("en") ? 2
                    : tag.startsWith("en-") ? 3 : 4;
            if (score < bestScore) {
                bestScore = score;
                best = name;
            }
        }
        if (best == null) {
            return;
        }
        // Only the winning file is loaded; keys missing from it are not looked up in other
        // languages.
        parseStrings(decodeStrings(files.get(best)));
    }

    /**
     * Scans for "key" = "value" pairs, skipping block and line comments and every character
     * outside a quoted key. Parsing stops at 2048 entries, at an unterminated comment or string,
     * or when a key or value passes its length limit; pairs already read stay in the table, and a
     * later duplicate key overwrites the earlier one.
     */
    private void parseStrings(String content) {
        int length = content.length();
        StringBuilder key = new StringBuilder();
        StringBuilder value = new StringBuilder();
        int i = 0;
        while (i < length && strings.size() < MAX_STRINGS_PAIRS) {
            char c = content.charAt(i);
            if (c == '/' && i + 1 < length && content.charAt(i + 1) == '*') {
                int end = content.indexOf("*/", i + 2);
                if (end < 0) {
                    return;
                }
                i = end + 2;
                continue;
            }
            if (c == '/' && i + 1 < length && content.charAt(i + 1) == '/') {
                int end = content.indexOf('\n', i + 2);
                if (end < 0) {
                    // A line comment at the very end of the text with no newline ends the scan.
                    return;
                }
                i = end + 1;
                continue;
            }
            if (c != '"') {
                i++;
                continue;
            }
            int afterKey = readQuoted(content, i, key, MAX_STRINGS_KEY);
            if (afterKey < 0) {
                return;
            }
            i = skipSpaces(content, afterKey);
            // A key not followed by = is dropped and scanning resumes at the current position.
            if (i >= length || content.charAt(i) != '=') {
                continue;
            }
            i = skipSpaces(content, i + 1);
            if (i >= length || content.charAt(i) != '"') {
                continue;
            }
            int afterValue = readQuoted(content, i, value, MAX_STRINGS_VALUE);
            if (afterValue < 0) {
                return;
            }
            i = afterValue;
            // No semicolon is required; whatever follows the value is skipped by the non-quote
            // branch.
            strings.put(key.toString(), value.toString());
        }
    }

    private static int skipSpaces(String s, int offset) {
        while (offset < s.length() && Character.isWhitespace(s.charAt(offset))) {
            offset++;
        }
        return offset;
    }

    /**
     * Reads a double-quoted string with backslash escapes starting at the opening quote.
     * Returns the index just after the closing quote, or -1 on corrupt input or overflow.
     */
    private static int readQuoted(String s, int offset, StringBuilder out, int maxChars) {
        // Clearing first lets the caller reuse one builder for every key and value.
        out.setLength(0);
        int length = s.length();
        int i = offset + 1;
        while (i < length) {
            char c = s.charAt(i++);
            if (c == '"') {
                return i;
            }
            // The limit is checked before each character is appended, so at most maxChars
            // characters are kept; with maxChars 4, "abcd" succeeds and "abcde" returns -1.
            if (out.length() >= maxChars) {
                return -1;
            }
            // A backslash as the last character falls to the else branch and is appended as is,
            // and the loop then ends without a closing quote.
            if (c == '\\' && i < length) {
                char escaped = s.charAt(i++);
                switch (escaped) {
                    case 'n':
                        out.append('\n');
                        break;
                    case 'r':
                        out.append('\r');
                        break;
                    case 't':
                        out.append('\t');
                        break;
                    case 'u':
                    case 'U':
                        if (i + 4 <= length) {
                            int code = parseHex4(s, i);
                            if (code >= 0) {
                                out.append((char) code);
                                i += 4;
                                break;
                            }
                        }
                        out.append(escaped);
                        break;
                    default:
                        out.append(escaped);
                        break;
                }
            } else {
                out.append(c);
            }
        }
        return -1;
    }

    /**
     * Returns the value of four hex digits at offset, or -1 at the first non-hex character; the
     * caller ensures four characters exist.
     */
    private static int parseHex4(String s, int offset) {
        int result = 0;
        for (int j = 0; j < 4; j++) {
            int digit = Character.digit(s.charAt(offset + j), 16);
            if (digit < 0) {
                return -1;
            }
            result = (result << 4) | digit;
        }
        return result;
    }

    /**
     * Chooses the charset from the first bytes: a UTF-16 byte order mark is honoured and skipped;
     * without one, a zero second byte means little-endian UTF-16 (ASCII text stored as 22 00 ...)
     * and a zero first byte means big-endian; anything else is UTF-8 with an optional BOM
     * stripped.
     */
    private static String decodeStrings(byte[] bytes) {
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
            return new String(bytes, 2, bytes.length - 2, Charset.forName("UTF-16LE"));
        }
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
            return new String(bytes, 2, bytes.length - 2, Charset.forName("UTF-16BE"));
        }
        if (bytes.length >= 2 && bytes[1] == 0) {
            return new String(bytes, Charset.forName("UTF-16LE"));
        }
        if (bytes.length >= 2 && bytes[0] == 0) {
            return new String(bytes, Charset.forName("UTF-16BE"));
        }
        String result = new String(bytes, StandardCharsets.UTF_8);
        if (result.length() > 0 && result.charAt(0) == '\uFEFF') {
            result = result.substring(1);
        }
        return result;
    }

    /**
     * Returns the translation when the key is in the table, otherwise the key itself as literal
     * text.
     */
    private String localize(String key) {
        if (key == null) {
            return null;
        }
        String value = strings.get(key);
        return value != null ? value : key;
    }

    /**
     * Assembles the PkPass from the kept files. It throws only for a missing or unreadable
     * pass.json or a pass without any style object; a bad manifest, image or barcode just leaves
     * the matching field false or unset.
     */
    private PkPass build() throws PkPassException {
        byte[] passBytes = files.get("pass.json");
        if (passBytes == null) {
            throw new PkPassException("no pass.json");
        }
        // Must run before any text() call, since those localize through the strings table.
        loadStrings();
        JSONObject json;
        try {
            json = parseJson(passBytes);
        } catch (PkPassException e) {
            throw e;
        } catch (Exception e) {
            throw new PkPassException("bad pass.json");
        }

        PkPass pass = new PkPass();
        pass.manifestValid = checkManifest();
        pass.organizationName = text(json, "organizationName");
        pass.description = text(json, "description");
        pass.logoText = text(json, "logoText");
        pass.voided = json.optBoolean("voided", false);
        pass.backgroundColor = parseColor(json.optString("backgroundColor", null), 0xFFFFFFFF);
        pass.foregroundColor = parseColor(json.optString("foregroundColor", null), 0xFF000000);
        // Default label colour is the foreground colour with its alpha set to 0x99, so a black
        // foreground gives 0x99000000.
        pass.labelColor = parseColor(json.optString("labelColor", null), (0x99000000) | (pass.foregroundColor & 0x00FFFFFF));

        // Style objects are tried in this order and the first present one wins; the parallel array
        // gives the code stored in pass.style, with generic as 0.
        final String[] styleKeys = {"boardingPass", "eventTicket", "coupon", "storeCard", "generic"};
        final int[] styleValues = {1, 2, 3, 4, 0};
        JSONObject style = null;
        for (int i = 0; i < styleKeys.length; i++) {
            JSONObject candidate = json.optJSONObject(styleKeys[i]);
            if (candidate != null) {
                style = candidate;
                pass.style = styleValues[i];
                break;
            }
        }
        if (style == null) {
            throw new PkPassException("no pass style");
        }
        pass.transitType = style.optString("transitType", null);
        pass.headerFields = fields(style.optJSONArray("headerFields"));
        pass.primaryFields = fields(style.optJSONArray("primaryFields"));
        pass.secondaryFields = fields(style.optJSONArray("secondaryFields"));
        pass.auxiliaryFields = fields(style.optJSONArray("auxiliaryFields"));
        pass.backFields = fields(style.optJSONArray("backFields"));

        // The second argument is the longest side in pixels each decoded image may keep.
        pass.icon = image("icon", 160);
        pass.logo = image("logo", 480);
        pass.strip = image("strip", 1200);
        pass.thumbnail = image("thumbnail", 360);
        pass.background = image("background", 480);
        pass.footer = image("footer", 1200);

        readBarcode(json, pass);

        // Drops the archive bytes once the manifest and images are done, so the parser cannot
        // serve another build.
        files.clear();
        return pass;
    }

    /**
     * Converts at most 16 entries of a fields array; non-object entries and fields with neither
     * label nor value are skipped, and the array is shrunk to the kept count. A missing array
     * gives an empty array, never null. Alignment becomes 1 left, 2 center, 3 right and 0 for
     * anything else.
     */
    private PkPass.Field[] fields(JSONArray array) {
        if (array == null) {
            return new PkPass.Field[0];
        }
        int count = Math.min(array.length(), MAX_FIELDS);
        PkPass.Field[] result = new PkPass.Field[count];
        int size = 0;
        for (int i = 0; i < count; i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }
            PkPass.Field field = new PkPass.Field();
            // The key is clipped but not localized; a missing key becomes the empty string.
            field.key = clip(object.optString("key", ""));
            field.label = text(object, "label");
            field.value = formatValue(object);
            String alignment = object.optString("textAlignment", "");
            field.align = "PKTextAlignmentLeft".equals(alignment) ? 1
                    : "PKTextAlignmentCenter".equals(alignment) ? 2
                    : "PKTextAlignmentRight".equals(alignment) ? 3
                    : 0;
            if (field.value != null || field.label != null) {
                result[size++] = field;
            }
        }
        return size == count ? result : java.util.Arrays.copyOf(result, size);
    }

    /**
     * Tries, in order, a date format when the value is a string and a date or time style is set, a
     * currency, percent or plain number format for numeric values, and finally the raw or
     * localized text. For example 0.25 with the percent style is written as 25% by the device
     * locale.
     */
    private String formatValue(JSONObject object) {
        Object value = object.opt("value");
        String dateStyle = object.optString("dateStyle", null);
        String timeStyle = object.optString("timeStyle", null);
        if (value instanceof String && (dateStyle != null || timeStyle != null)) {
            String formatted = formatDate((String) value, dateStyle, timeStyle, object.optBoolean("ignoresTimeZone", false));
            if (formatted != null) {
                return formatted;
            }
        }
        if (value instanceof Number) {
            String currency = object.optString("currencyCode", null);
            try {
                if (currency != null) {
                    // The device default locale decides the layout while the pass's code sets the
                    // currency; Currency.getInstance throws for an unknown code.
                    NumberFormat format = NumberFormat.getCurrencyInstance();
                    format.setCurrency(Currency.getInstance(currency));
                    return format.format(((Number) value).doubleValue());
                }
                if ("PKNumberStylePercent".equals(object.optString("numberStyle", ""))) {
                    return NumberFormat.getPercentInstance().format(((Number) value).doubleValue());
                }
                return NumberFormat.getInstance().format(((Number) value).doubleValue());
            } catch (Exception e) {
                // Unknown currency code, fall back to plain text
            }
        }
        return text(object, "value");
    }

    /**
     * Maps a pass style name to a DateFormat constant, or -1 for a missing or unlisted name, which
     * leaves that part out of the output.
     */
    private static int dateFormatStyle(String name) {
        if (name == null) {
            return -1;
        }
        switch (name) {
            case "PKDateStyleShort":
                return DateFormat.SHORT;
            case "PKDateStyleMedium":
                return DateFormat.MEDIUM;
            case "PKDateStyleLong":
                return DateFormat.LONG;
            case "PKDateStyleFull":
                return DateFormat.FULL;
            default:
                return -1;
        }
    }

    /**
     * Parses an ISO-like date and formats it in the device locale; returns null when the text does
     * not match or neither style maps to a constant, so formatValue falls back to plain text.
     */
    private static String formatDate(String value, String dateStyle, String timeStyle, boolean ignoresTimeZone) {
        Matcher matcher = ISO_DATE.matcher(value.trim());
        if (!matcher.matches()) {
            return null;
        }
        // Without an offset, or with Z, the time is read as UTC.
        TimeZone zone = TimeZone.getTimeZone("UTC");
        String offset = matcher.group(7);
        if (offset != null && !"Z".equals(offset)) {
            String sign = offset.replace(":", "");
            // Offset example: +05:30 becomes +0530, giving 5 times 60 plus 30, so 330 minutes and
            // 19800000 milliseconds for the zone; +05 alone gives 300 minutes.
            int minutes = Integer.parseInt(sign.substring(1, 3)) * 60
                    + (sign.length() >= 5 ? Integer.parseInt(sign.substring(3, 5)) : 0);
            int offsetMs = minutes * 60 * 1000 * (sign.charAt(0) == '-' ? -1 : 1);
            zone = new SimpleTimeZone(offsetMs, "pass");
        }
        Calendar calendar = Calendar.getInstance(zone);
        // Clears every field so milliseconds and missing time parts are zero rather than the
        // current time.
        calendar.clear();
        calendar.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1,
                Integer.parseInt(matcher.group(3)),
                matcher.group(4) != null ? Integer.parseInt(matcher.group(4)) : 0,
                matcher.group(5) != null ? Integer.parseInt(matcher.group(5)) : 0,
                matcher.group(6) != null ? Integer.parseInt(matcher.group(6)) : 0);

        int dateStylePolicy = dateFormatStyle(dateStyle);
        // A time style counts only when the value has a time part; a date-only value with just a
        // time style returns null.
        int timeStylePolicy = matcher.group(4) != null ? dateFormatStyle(timeStyle) : -1;
        DateFormat format;
        if (dateStylePolicy >= 0) {
            format = timeStylePolicy >= 0 ? DateFormat.getDateTimeInstance(dateStylePolicy, timeStylePolicy) : DateFormat.getDateInstance(dateStylePolicy);
        } else if (timeStylePolicy >= 0) {
            format = DateFormat.getTimeInstance(timeStylePolicy);
        } else {
            return null;
        }
        // With ignoresTimeZone or no offset in the value, the wall-clock time is shown as written;
        // otherwise the instant is converted to the device time zone.
        format.setTimeZone(ignoresTimeZone || offset == null ? zone : TimeZone.getDefault());
        return format.format(calendar.getTime());
    }

    /**
     * Accepts rgb(r, g, b), rgba with its alpha ignored, #rrggbb and #rgb; channels above 255 are
     * clamped, so rgb(300, 0, 0) is pure red. The result is always fully opaque, and anything
     * unparsable gives the fallback.
     */
    private static int parseColor(String value, int fallback) {
        if (TextUtils.isEmpty(value)) {
            return fallback;
        }
        value = value.trim();
        Matcher matcher = RGB.matcher(value);
        if (matcher.matches()) {
            return Color.rgb(Math.min(255, Integer.parseInt(matcher.group(1))),
                    Math.min(255, Integer.parseInt(matcher.group(2))),
                    Math.min(255, Integer.parseInt(matcher.group(3))));
        }
        if (value.startsWith("#") && (value.length() == 7 || value.length() == 4)) {
            try {
                // The short form doubles each digit, so #fa0 becomes #ffaa00 and then 0xFFFFAA00.
                String hex = value.length() == 4
                        ? "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2) + value.charAt(3) + value.charAt(3)
                        : value;
                return (0xFF << 24) | Integer.parseInt(hex.substring(1), 16);
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }

    private byte[] findImage(String base) {
        String[] scales;
        if (density >= 2.5f) {
            scales = new String[]{"@3x", "@2x", ""};
        } else if (density >= 1.5f) {
            scales = new String[]{"@2x", "@3x", ""};
        } else {
            scales = new String[]{"", "@2x", "@3x"};
        }
        // Single pass: remember the best-localized lproj containing the image,
        // then try every scale for it before looking at base-level files.
        String bestLproj = null;
        int bestScore = Integer.MAX_VALUE;
        for (String name : files.keySet()) {
            Matcher matcher = IMAGE_NAME.matcher(name);
            if (!matcher.matches() || matcher.group(1) == null || !base.equals(matcher.group(2))) {
                continue;
            }
            String tag = matcher.group(1).toLowerCase(Locale.ROOT).replace('_', '-');
            // Same ranking as loadStrings: 0 exact language, 1 regional variant, 2 en, 3 other
            // English, 4 the rest.
            int rank = tag.equals(lang) ? 0
                    : tag.startsWith(lang + "-") ? 1
                    : tag.equals("en") ? 2
                    : tag.startsWith("en-") ? 3 : 4;
            if (rank < bestScore) {
                bestScore = rank;
                bestLproj = matcher.group(1);
            }
        }
        for (String scale : scales) {
            if (bestLproj != null) {
                byte[] data = files.get(bestLproj + ".lproj/" + base + scale + ".png");
                if (data != null) {
                    return data;
                }
            }
        }
        for (String scale : scales) {
            byte[] data = files.get(base + scale + ".png");
            if (data != null) {
                return data;
            }
        }
        return null;
    }

    /**
     * Decodes one image so its longest side is at most maxSize. Bounds are read first, so
     * unreadable or oversized images return null without a full decode; any decode error is logged
     * and also yields null.
     */
    private Bitmap image(String base, int maxSize) {
        byte[] data = findImage(base);
        if (data == null) {
            return null;
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            int width = bounds.outWidth, height = bounds.outHeight;
            if (width <= 0 || height <= 0 || (long) width * height > MAX_BITMAP_PIXELS) {
                return null;
            }
            int sample = 1;
            // Picks the largest power-of-two sample that keeps the decoded side at or above
            // maxSize. For a 2000-pixel side and maxSize 480: 2000/2 is 1000, sample 2; 2000/4 is
            // 500, sample 4; 2000/8 is 250, stop, so about 500 pixels are decoded and then scaled
            // to 480.
            while (Math.max(width, height) / (sample * 2) >= maxSize) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap == null) {
                return null;
            }
            int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (largest > maxSize) {
                float scale = (float) maxSize / largest;
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                // createScaledBitmap may hand back the same object, which must not be recycled.
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                return scaled;
            }
            return bitmap;
        } catch (Throwable e) {
            FileLog.e(e);
            return null;
        }
    }

    /**
     * Takes the first entry among the first eight in barcodes with a known format, else the single
     * barcode object, and renders it as an ALPHA_8 bitmap. An unknown format, empty message, a
     * message over 2048 chars, an oversized matrix or an encoder error leaves the barcode fields
     * unset.
     */
    private static void readBarcode(JSONObject json, PkPass pass) {
        JSONArray barcodes = json.optJSONArray("barcodes");
        JSONObject barcode = null;
        if (barcodes != null) {
            for (int i = 0, n = Math.min(barcodes.length(), 8); i < n && barcode == null; i++) {
                JSONObject candidate = barcodes.optJSONObject(i);
                if (candidate != null && barcodeFormat(candidate.optString("format", "")) != 0) {
                    barcode = candidate;
                }
            }
        }
        if (barcode == null) {
            barcode = json.optJSONObject("barcode");
        }
        if (barcode == null) {
            return;
        }
        int format = barcodeFormat(barcode.optString("format", ""));
        String message = barcode.optString("message", null);
        if (format == 0 || TextUtils.isEmpty(message) || message.length() > MAX_BARCODE_MESSAGE) {
            return;
        }
        // Unsupported charset names fall back to ISO-8859-1; Charset.isSupported throws for
        // illegal names, hence the catch.
        String messageEncoding = barcode.optString("messageEncoding", "iso-8859-1");
        try {
            if (!Charset.isSupported(messageEncoding)) {
                messageEncoding = "ISO-8859-1";
            }
        } catch (Exception e) {
            messageEncoding = "ISO-8859-1";
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // Zero margin keeps the bitmap to the code itself without a quiet zone.
        hints.put(EncodeHintType.MARGIN, 0);
        hints.put(EncodeHintType.CHARACTER_SET, messageEncoding);
        Writer writer;
        BarcodeFormat zxingFormat;
        switch (format) {
            case 1:
                writer = new QRCodeWriter();
                zxingFormat = BarcodeFormat.QR_CODE;
                // QR codes use error correction level M.
                hints.put(EncodeHintType.ERROR_CORRECTION, "M");
                break;
            case 2:
                writer = new PDF417Writer();
                zxingFormat = BarcodeFormat.PDF_417;
                break;
            case 3:
                writer = new AztecWriter();
                zxingFormat = BarcodeFormat.AZTEC;
                break;
            default:
                writer = new Code128Writer();
                zxingFormat = BarcodeFormat.CODE_128;
                // Code 128 gets no character set hint.
                hints.remove(EncodeHintType.CHARACTER_SET);
                break;
        }
        try {
            // Requesting 0 by 0 lets the writer's own minimal size decide the matrix dimensions,
            // which the module limit then checks.
            BitMatrix matrix = writer.encode(message, zxingFormat, 0, 0, hints);
            int width = matrix.getWidth(), height = matrix.getHeight();
            if (width <= 0 || height <= 0 || width > MAX_BARCODE_MODULES || height > MAX_BARCODE_MODULES) {
                return;
            }
            // One alpha byte per module: set modules become fully opaque pixels.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
            // Row bytes can exceed the width because of padding, so pixels are indexed by stride
            // rather than width.
            int stride = bitmap.getRowBytes();
            byte[] pixels = new byte[stride * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * stride + x] = (byte) 0xFF;
                    }
                }
            }
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
            pass.barcode = bitmap;
            // These fields are set only after rendering succeeds.
            pass.barcodeFormat = format;
            pass.barcodeAltText = clip(barcode.optString("altText", null));
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    /**
     * Codes stored in pass.barcodeFormat: 1 QR, 2 PDF417, 3 Aztec, 4 Code 128, and 0 for anything
     * unsupported.
     */
    private static int barcodeFormat(String format) {
        switch (format) {
            case "PKBarcodeFormatQR":
                return 1;
            case "PKBarcodeFormatPDF417":
                return 2;
            case "PKBarcodeFormatAztec":
                return 3;
            case "PKBarcodeFormatCode128":
                return 4;
            default:
                return 0;
        }
    }
}
