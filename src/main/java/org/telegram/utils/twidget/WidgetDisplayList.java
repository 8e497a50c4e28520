/*
 * Validates and reads a packed little-endian list of drawing commands, and turns it into a JSON
 * dump. parse checks the header and walks the string table once, recording each string's offset
 * and length. A Cursor then reads command words in order, from the end of the header up to the
 * table, and throws IllegalArgumentException on any overrun. String ids are decoded on first use.
 * toJson drives one Cursor through count commands and dispatches each on its type byte.
 */
package org.telegram.utils.twidget;

import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Packed display list: a fixed header, the command words, then a table of
 * strings. The whole buffer is validated once in parse; commands are read
 * through a bounds-checked cursor and strings are decoded lazily.
 */
final class WidgetDisplayList {

	static final int MAGIC = 0x4C445754; // "TWDL" in little-endian byte order

	static final int VERSION = 1;

    static final int HAS_RECT = 1;

    static final int HAS_RADII = 2;

    static final int HAS_CLIP = 4;

    /**
     * Upper bounds passed to Cursor.count; a larger length in the data fails the read instead of
     * starting a loop of that size.
     */
    static final int MAX_PATH_OPS = 1 << 20;

    static final int MAX_DASHES = 1 << 10;

    static final int MAX_FILTERS = 1 << 6;

    static final int MAX_STOPS = 1 << 12;

    /**
     * Byte size of the header: magic, version, command count, flags and table offset, five 32-bit
     * words read at offsets 0 to 16.
     */
    private static final int HEADER = 20;

    final int count;

	final boolean hasBackdrop;

	private final ByteBuffer data;

	/**
	 * Byte offset of the string table, which is also the limit that every Cursor read must stay
	 * below.
	 */
	private final int end;

	/**
	 * Absolute byte offsets into the wrapped array, and UTF-8 byte lengths, of each string, filled
	 * in by parse.
	 */
	private final int[] stringOffsets;

	private final int[] stringLengths;

	/**
	 * Decoded strings cached by id; each entry stays null until string(id) first decodes it.
	 */
	private final String[] strings;

	private WidgetDisplayList(ByteBuffer data, int count, boolean hasBackdrop, int end,
							  int[] stringOffsets, int[] stringLengths) {
		this.data = data;
		this.count = count;
        this.hasBackdrop = hasBackdrop;
		this.end = end;
        this.stringOffsets = stringOffsets;
		this.stringLengths = stringLengths;
		this.strings = new String[stringOffsets.length];
	}

	static WidgetDisplayList parse(byte[] raw, int maxCount) {
		// Every field is a 32-bit word, so the length must be a multiple of four and hold at least
		// the header plus the string count word.
		if (raw == null || raw.length < HEADER + 4 || (raw.length & 3) != 0) {
            throw invalid();
        }
		ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
		if (buffer.getInt(0) != MAGIC || buffer.getInt(4) != VERSION) {
            throw invalid();
        }
		int count = buffer.getInt(8);
		int flags = buffer.getInt(12);
		// The table position is stored in words and scaled in long arithmetic, so a large stored
		// value cannot overflow; a stored 5 gives byte 20, right after the header, leaving no
		// command words.
		long tableOffset = 4L * buffer.getInt(16);
		if (count < 0 || count > maxCount || tableOffset < HEADER
				|| tableOffset + 4 > raw.length) {
			throw invalid();
		}
		int table = (int) tableOffset;
		int stringCount = buffer.getInt(table);
		int position = table + 4;
		// Each string needs at least its 4-byte length word, so more entries than the remaining
		// words cannot fit.
		if (stringCount < 0 || stringCount > count || stringCount > (raw.length - position) / 4) {
            throw invalid();
        }
		int[] offsets = new int[stringCount];
		int[] lengths = new int[stringCount];
		int item = position;
		for (int a = 0; a < stringCount; a++) {
			int first = item + 4;
			if (first > raw.length) {
                throw invalid();
            }
			int length = buffer.getInt(item);
			// Compares the length with the bytes left after the length word; writing it as a
			// subtraction keeps a huge length from overflowing a sum.
			if (length < 0 || length > raw.length - item - 4) {
                throw invalid();
            }
			offsets[a] = first;
			lengths[a] = length;
			// String data is padded to a word boundary: length 5 takes (5+3)&~3 = 8 bytes, so the
			// next entry begins 12 bytes after this one's length word.
			item = first + ((length + 3) & ~3);
		}
		if (item > raw.length) {
            throw invalid();
        }
		// Bit 0 of the header flags becomes hasBackdrop, and the table offset becomes the end of
		// the command area for every cursor.
		return new WidgetDisplayList(buffer, count, (flags & 1) != 0, table, offsets, lengths);
	}

	static IllegalArgumentException invalid() {
		return new IllegalArgumentException("Display list");
	}

	/**
	 * Decodes the UTF-8 bytes for id on the first request and returns the cached String after
	 * that; an id outside the table throws IllegalArgumentException.
	 */
	String string(int id) {
		if (id < 0 || id >= strings.length) {
            throw invalid();
        }
		String value = strings[id];
		if (value == null) {
			// data.array() is the raw array given to parse, so the absolute offsets recorded there
			// index it directly.
			value = new String(data.array(), stringOffsets[id], stringLengths[id],
					StandardCharsets.UTF_8);
			strings[id] = value;
		}
		return value;
	}

	/**
	 * Each call starts its own independent read position just after the header.
	 */
	Cursor cursor() {
		return new Cursor();
	}

	/**
	 * Parses with no command limit and emits one JSON object per command: k holds the type; r, q
	 * and l hold the optional rect, eight radii and clip; other keys hold the payload for that
	 * type. Any failure is caught and returned as an object with an error string instead of the
	 * array.
	 */
	static String toJson(byte[] raw) {
		try {
			WidgetDisplayList primitives = parse(raw, Integer.MAX_VALUE);
			Cursor cursor = primitives.cursor();
			JSONArray commands = new JSONArray();
			RectF tmp = new RectF();
			for (int a = 0; a < primitives.count; a++) {
				int first = cursor.i();
				// The first word packs the type in its low byte and the HAS_* bits above it; for
				// example, 0x309 gives type 9 with flags 3, a rect followed by radii.
				int type = first & 255;
				int flags = first >>> 8;
				JSONObject item = new JSONObject().put("k", type);
				// The optional parts sit back to back, so they must be read in this order: rect,
				// radii, clip.
				if ((flags & HAS_RECT) != 0) {
                    item.put("r", rect(cursor.rect(tmp)));
                }
				if ((flags & HAS_RADII) != 0) {
                    item.put("q", floats(cursor, 8));
                }
				if ((flags & HAS_CLIP) != 0) {
                    item.put("l", rect(cursor.rect(tmp)));
                }
				// Types with no case here, such as 10 or 13, read no payload words, so the next
				// command starts right after the optional parts.
				switch (type) {
					// Colors are widened to unsigned, so a word with the top bit set prints as a
					// positive number rather than a negative one.
					case 0, 2 -> item.put("c", cursor.i() & 0xffffffffL);
					case 1, 3 -> item.put("c", cursor.i() & 0xffffffffL)
								.put("w", cursor.f());
					case 4 -> item.put("c", cursor.i() & 0xffffffffL).put("f", cursor.i())
								.put("x", cursor.f())
								.put("y", cursor.f())
								.put("t", primitives.string(cursor.i()));
					// Java evaluates the key argument first, so the first word picks the key and
					// the second word becomes its value.
					case 5 -> item.put(cursor.i() != 0 ? "cv" : "i", cursor.i());
					case 6, 7, 8 -> item.put("a", floats(cursor, 4)).put("s", stops(cursor));
					case 9 -> {
						// A zero flag means no path follows.
						if (cursor.i() != 0) {
							item.put("p", path(cursor));
						}
					}
					case 11 -> {
						if (cursor.i() != 0) {
							JSONObject path = path(cursor);
							svg(cursor, path);
							item.put("p", path);
						}
					}
					case 12 -> {
						item.put("m", floats(cursor, 6)).put("o", cursor.f());
						// A nonzero word sets h to 1; the word itself is not stored.
						if (cursor.i() != 0) {
                            item.put("h", 1);
                        }
					}
					case 14 -> {
						item.put("c", cursor.i() & 0xffffffffL).put("a", floats(cursor, 4));
						if (cursor.i() != 0) {
                            item.put("n", 1);
                        }
					}
					case 15, 17 -> {
						// Each filter is five words, so the count check requires 20 bytes per
						// filter before the loop starts.
						int group = cursor.count(MAX_FILTERS, 5);
						JSONArray filters = new JSONArray();
						for (int b = 0; b < group; b++) {
							filters.put(new JSONArray().put(cursor.i())
									.put(cursor.f())
									.put(cursor.f())
									.put(cursor.f())
									.put(cursor.i() & 0xffffffffL));
						}
						item.put("fl", filters);
					}
				}
				commands.put(item);
			}
			return commands.toString();
		} catch (Exception ignored) {
            return "{\"error\":" + JSONObject.quote(String.valueOf(ignored)) + "}";
        }
	}

	/**
	 * Converts the left/top/right/bottom RectF built by Cursor.rect back to the stored x, y, width
	 * and height.
	 */
	private static JSONArray rect(RectF rect) throws Exception {
		return new JSONArray().put(rect.left).put(rect.top)
                .put(rect.width()).put(rect.height());
	}

	private static JSONArray floats(Cursor cursor, int count) throws Exception {
		JSONArray out = new JSONArray();
		for (int a = 0; a < count; a++) {
            out.put(cursor.f());
        }
		return out;
	}

	/**
	 * A count word, then that many pairs of offset and color, two words each.
	 */
	private static JSONArray stops(Cursor cursor) throws Exception {
		int stopCount = cursor.count(MAX_STOPS, 2);
		JSONArray out = new JSONArray();
		for (int a = 0; a < stopCount; a++) {
			out.put(cursor.f()).put(cursor.i() & 0xffffffffL);
		}
		return out;
	}

	/**
	 * Layout: op count, float count, op bytes packed four per word, the floats, then an end flag
	 * written as e. Width 0 checks the op count only against its cap; ops then checks that the
	 * padded bytes fit.
	 */
	private static JSONObject path(Cursor cursor) throws Exception {
		int ops = cursor.count(MAX_PATH_OPS, 0);
        int floats = cursor.count(MAX_PATH_OPS * 6, 1);
		int opsOffset = cursor.ops(ops);
		JSONArray operations = new JSONArray();
		JSONArray points = new JSONArray();
		for (int a = 0; a < ops; a++) {
            operations.put(cursor.op(opsOffset, a));
        }
		for (int a = 0; a < floats; a++) {
            points.put(cursor.f());
        }
		JSONObject path = new JSONObject().put("o", operations).put("v", points);
		if (cursor.i() != 0) {
            path.put("e", 1);
        }
		return path;
	}

    /**
     * Bit 0 of flags adds a fill, either a plain color when kind is 0 or a gradient of seven
     * floats plus stops. Bit 1 adds a stroke with color, an optional gradient, width, cap, join,
     * miter limit and dashes.
     */
    private static void svg(Cursor cursor, JSONObject object) throws Exception {
		int flags = cursor.i();
        if ((flags & 1) != 0) {
			int kind = cursor.i();
			if (kind == 0) {
                object.put("f", cursor.i() & 0xffffffffL);
            } else {
                object.put("g", kind).put("ga", floats(cursor, 7)).put("s", stops(cursor));
            }
		}
        if ((flags & 2) != 0) {
			object.put("sc", cursor.i() & 0xffffffffL);
			int kind = cursor.i();
            if (kind != 0) {
                object.put("sg", kind).put("sga", floats(cursor, 7)).put("ss", stops(cursor));
            }
            object.put("sw", cursor.f())
					.put("lc", cursor.i()).put("lj", cursor.i())
					.put("ml", cursor.f());
			int dashes = cursor.count(MAX_DASHES, 1);
            if (dashes > 0) {
                object.put("d", floats(cursor, dashes));
            }
            // The phase word is read even when there are no dashes, so the cursor stays aligned
            // with the next field.
            float dashPhase = cursor.f();
			if (dashes > 0) {
                object.put("do", dashPhase);
            }
		}
	}

	/**
	 * Sequential reader over the command area between the header and the string table; every read
	 * advances at and throws IllegalArgumentException rather than read past end.
	 */
	final class Cursor {

		private int at = HEADER;

		int i() {
			if (at + 4 > end) {
                throw invalid();
            }
			int value = data.getInt(at);
			at += 4;
			return value;
		}

        float f() {
			float value = Float.intBitsToFloat(i());
			// Non-finite values become 0, so NaN or infinity is never returned to callers.
			return Float.isNaN(value) || Float.isInfinite(value) ? 0f : value;
		}

		/**
		 * Reads a length word and checks it against max and against the space left, where width is
		 * words per item: count(MAX_STOPS, 2) reading 3 needs 24 bytes before end. The long
		 * product keeps the check from overflowing.
		 */
		int count(int max, int width) {
			int length = i();
			if (length < 0 || length > max || (long) length * width * 4 > end - at) {
                throw invalid();
            }
			return length;
		}

		/**
		 * Stored as x, y, width and height; right and bottom are found by adding the extents.
		 */
		RectF rect(RectF tmp) {
			float x = f();
            float y = f();
			tmp.set(x, y, x + f(), y + f());
			return tmp;
		}

		void floats(float[] out, int count) {
			for (int a = 0; a < count; a++) {
                out[a] = f();
            }
		}

		/**
		 * Reserves count one-byte ops, rounded up to whole words, and returns where they start: 5
		 * ops take 2 words, 8 bytes.
		 */
		int ops(int count) {
			int offset = at;
			long words = (count + 3L) / 4;
			if (words * 4 > end - at) {
                throw invalid();
            }
			at += (int) words * 4;
			return offset;
		}

		/**
		 * Reads op index as an unsigned byte; the caller keeps index below the count it gave to
		 * ops.
		 */
		int op(int offset, int index) {
			return data.get(offset + index) & 255;
		}

		/**
		 * Advances by count words, with the same bounds check that reads use.
		 */
		void skip(int count) {
			if (count < 0 || count * 4L > end - at) {
                throw invalid();
            }
			at += count * 4;
		}
	}
}
