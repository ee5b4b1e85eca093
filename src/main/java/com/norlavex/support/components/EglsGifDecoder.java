/*
 * Reads the whole stream into memory, then walks the GIF blocks once in file order. A graphic
 * control extension sets delay, disposal and transparency for the next image only. Each image is
 * LZW-decoded and painted onto one persistent full-screen pixel buffer, and a bitmap of that
 * buffer becomes a frame. After read() the byte data and buffer are dropped and only the frame
 * list remains. getFrame(), nextFrame() and reset() then move over that list, which is empty until
 * read() returns STATUS_OK.
 */
package com.norlavex.support.components;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes a whole GIF (87a/89a) into full-size frames: LZW image data, global and local colour
 * tables, interlacing, transparency, frame delays and the disposal methods. read() returns
 * STATUS_OK, or a failure status after which no frame is available.
 */
public class EglsGifDecoder {

    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;

    private static final int MAX_CODES = 4096;
    /**
     * Delays under 20 ms (0 included) are shown for 100 ms, as browsers do.
     */
    private static final int MIN_DELAY = 20;
    private static final int DEFAULT_DELAY = 100;

    /**
     * One composed frame and how long it stays on screen (ms).
     */
    public static class GifFrame {
        public Bitmap image;
        public int delay;

        GifFrame(Bitmap image, int delay) {
            this.image = image;
            this.delay = delay;
        }
    }

    /**
     * Filled only by readImage(); cleared at the start of each read() and again on any failure.
     */
    private final List<GifFrame> frames = new ArrayList<>();
    private boolean isLoop = true;
    /**
     * -1 makes the first nextFrame() call return frame 0.
     */
    private int frameIndex = -1;

    // parser state
    private byte[] data;
    private int pos;
    private int width;
    private int height;
    private int[] globalColors;
    private int[] screen;
    private int delay;
    private int dispose;
    private boolean transparency;
    private int transIndex;

    public int read(InputStream is) {
        frames.clear();
        frameIndex = -1;
        if (is == null) {
            return STATUS_OPEN_ERROR;
        }
        // The try-with-resources closes the caller's stream whether reading succeeds or not.
        try (InputStream in = is) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            data = out.toByteArray();
        } catch (IOException e) {
            return STATUS_OPEN_ERROR;
        }
        pos = 0;
        int status;
        try {
            status = readContents();
        } catch (IndexOutOfBoundsException e) {
            // Truncated file
            status = frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
        }
        // Any failure status discards frames already decoded, so callers get either a full result
        // or nothing.
        if (status != STATUS_OK) {
            frames.clear();
        }
        data = null;
        screen = null;
        return status;
    }

    private int readContents() {
        // 13 bytes are the 6-byte signature plus the 7-byte logical screen descriptor read next.
        if (data.length < 13 || !new String(data, 0, 6).matches("GIF8[79]a")) {
            return STATUS_FORMAT_ERROR;
        }
        pos = 6;
        width = readShort();
        height = readShort();
        int packed = readByte();
        pos += 2; // background colour index, pixel aspect ratio
        // Table size is 2 << (low three bits): 0 gives 2 entries and 7 gives 256, each 3 bytes.
        globalColors = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : null;
        if (width <= 0 || height <= 0) {
            return STATUS_FORMAT_ERROR;
        }
        // The canvas every image is drawn onto; pixels an image does not cover keep what earlier
        // frames left.
        screen = new int[width * height];
        // Images with no control extension before them get a 100 ms delay, no transparency and
        // disposal 0.
        resetControl();
        int lastDispose = 0;
        int[] lastRect = null;
        int[] saved = null;
        while (true) {
            int code = readByte();
            if (code == 0x2C) {
                // Undo the previous frame as its disposal method says
                if (lastDispose == 2 && lastRect != null) {
                    // Disposal 2 clears the previous image's rectangle to 0, fully transparent.
                    fillRect(lastRect, 0);
                } else if (lastDispose == 3 && saved != null) {
                    System.arraycopy(saved, 0, screen, 0, screen.length);
                }
                // Disposal 3 snapshots the screen before this image so it can be restored before
                // the next one.
                saved = dispose == 3 ? screen.clone() : null;
                lastRect = readImage();
                if (lastRect == null) {
                    return STATUS_FORMAT_ERROR;
                }
                lastDispose = dispose;
                // Control values apply to one image only.
                resetControl();
            } else if (code == 0x21) {
                int label = readByte();
                if (label == 0xF9) {
                    readByte(); // block size
                    int flags = readByte();
                    // Bits 2-4 hold the disposal method, bit 0 the transparency flag.
                    dispose = (flags >> 2) & 7;
                    transparency = (flags & 1) != 0;
                    // The delay is stored in hundredths of a second: 5 gives 50 ms, while 1 gives
                    // 10 ms, which is below MIN_DELAY and becomes 100 ms.
                    int d = readShort() * 10;
                    delay = d < MIN_DELAY ? DEFAULT_DELAY : d;
                    transIndex = readByte();
                    readByte(); // terminator
                } else {
                    skipBlocks();
                }
            } else if (code == 0x3B) {
                break;
            } else if (code == 0x00) {
                continue;
            } else {
                // An unknown block byte ends parsing; any frames already decoded count as success.
                return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
            }
        }
        return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
    }

    private void resetControl() {
        delay = DEFAULT_DELAY;
        dispose = 0;
        transparency = false;
        transIndex = 0;
    }

    /**
     * Draws the image onto the screen, adds the composed frame and returns the image's rectangle
     * {x, y, w, h}, or null when it has no colour table.
     */
    private int[] readImage() {
        int ix = readShort();
        int iy = readShort();
        int iw = readShort();
        int ih = readShort();
        int packed = readByte();
        boolean interlace = (packed & 0x40) != 0;
        // A local table replaces the global one for this image only.
        int[] colors = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalColors;
        if (colors == null) {
            return null;
        }
        int minCodeSize = readByte();
        // Asks for exactly iw * ih indices; codes that run short leave index 0.
        byte[] pixels = decodeLzw(minCodeSize, readBlocks(), iw * ih);
        for (int row = 0; row < ih; row++) {
            int y = iy + (interlace ? interlacedRow(row, ih) : row);
            if (y >= height) {
                continue;
            }
            for (int col = 0; col < iw; col++) {
                int x = ix + col;
                int index = pixels[row * iw + col] & 0xFF;
                // Clipped pixels and the transparent index leave the screen pixel unchanged, so
                // the previous frame shows through.
                if (x >= width || (transparency && index == transIndex) || index >= colors.length) {
                    continue;
                }
                screen[y * width + x] = colors[index];
            }
        }
        // Each image adds one frame of the whole composed screen, not just its rectangle.
        frames.add(new GifFrame(Bitmap.createBitmap(screen, width, height, Bitmap.Config.ARGB_8888), delay));
        return new int[]{ix, iy, iw, ih};
    }

    /**
     * The image row that the n-th row of interlaced data fills (passes start at 0, 4, 2, 1 and
     * step 8, 8, 4, 2).
     */
    private static int interlacedRow(int n, int h) {
        int[] start = {0, 4, 2, 1};
        int[] step = {8, 8, 4, 2};
        for (int pass = 0; pass < 4; pass++) {
            // Rows in a pass are ceil((h - start) / step). For h = 10 the passes hold 2, 1, 2 and
            // 5 rows, so n = 3 skips 2 and 1 rows and returns row 2.
            int rows = (h - start[pass] + step[pass] - 1) / step[pass];
            if (n < rows) {
                return start[pass] + n * step[pass];
            }
            n -= rows;
        }
        return h;
    }

    /**
     * Variable-length-code LZW as the GIF format uses it: codes start at minCodeSize + 1 bits, grow
     * up to 12 bits, and a clear code resets the table. Missing pixels stay 0.
     */
    private static byte[] decodeLzw(int minCodeSize, byte[] block, int count) {
        byte[] out = new byte[count];
        // codeSize starts at minCodeSize + 1 and may not exceed 12, so other sizes yield all-zero
        // pixels.
        if (minCodeSize < 1 || minCodeSize > 11) {
            return out;
        }
        // For minCodeSize 8: clear is 256, end is 257, the first new code is 258, and codes start
        // at 9 bits.
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        int old = -1;
        int first = 0;
        int bits = 0;
        int bitCount = 0;
        int bytePos = 0;
        int outPos = 0;
        while (outPos < count) {
            while (bitCount < codeSize) {
                if (bytePos >= block.length) {
                    return out;
                }
                // Bytes are added above the bits already held, so codes are read least significant
                // bit first.
                bits |= (block[bytePos++] & 0xFF) << bitCount;
                bitCount += 8;
            }
            int code = bits & ((1 << codeSize) - 1);
            bits >>>= codeSize;
            bitCount -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            // A code beyond the next free entry cannot be decoded, so the remaining pixels stay 0.
            if (code == end || code > next) {
                break;
            }
            // The first code after a clear is a single byte and defines no entry.
            if (old == -1) {
                out[outPos++] = suffix[code];
                old = code;
                first = code;
                continue;
            }
            int in = code;
            int sp = 0;
            if (code == next) {
                // The code being defined: the previous string plus its own first byte
                stack[sp++] = (byte) first;
                code = old;
            }
            // Follows the prefix chain back to a root code, pushing suffixes in reverse order.
            while (code > end) {
                stack[sp++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xFF;
            stack[sp++] = (byte) first;
            // Once 4096 entries exist, no more are added and codes stay 12 bits.
            if (next < MAX_CODES) {
                prefix[next] = (short) old;
                suffix[next] = (byte) first;
                next++;
                // With codeSize 9, the width grows to 10 bits when next reaches 512.
                if (next == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            old = in;
            // A string longer than the pixels left is cut at count.
            while (sp > 0 && outPos < count) {
                out[outPos++] = stack[--sp];
            }
        }
        return out;
    }

    private void fillRect(int[] rect, int color) {
        // Rows and columns are clamped to the screen, since an image rectangle may extend past it.
        for (int y = rect[1]; y < Math.min(height, rect[1] + rect[3]); y++) {
            int from = y * width + rect[0];
            int to = y * width + Math.min(width, rect[0] + rect[2]);
            if (from < to) {
                Arrays.fill(screen, from, to, color);
            }
        }
    }

    private int[] readColorTable(int size) {
        int[] table = new int[size];
        for (int i = 0; i < size; i++) {
            // Alpha is forced opaque. Operands are evaluated left to right, so bytes are read in
            // red, green, blue order.
            table[i] = 0xFF000000 | readByte() << 16 | readByte() << 8 | readByte();
        }
        return table;
    }

    private byte[] readBlocks() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size;
        // Data sub-blocks carry a length byte each, and a zero length ends the sequence.
        while ((size = readByte()) > 0) {
            out.write(data, pos, size);
            pos += size;
        }
        return out.toByteArray();
    }

    private void skipBlocks() {
        int size;
        while ((size = readByte()) > 0) {
            pos += size;
        }
    }

    private int readByte() {
        // Reading past the data throws IndexOutOfBoundsException, which read() handles as
        // truncation.
        return data[pos++] & 0xFF;
    }

    private int readShort() {
        // GIF stores 16-bit values low byte first.
        return readByte() | readByte() << 8;
    }

    public void setLoop(boolean isLoop) {
        this.isLoop = isLoop;
    }

    /**
     * The frame at index, or null when there is none.
     */
    public GifFrame getFrame(int index) {
        return index >= 0 && index < frames.size() ? frames.get(index) : null;
    }

    /**
     * The next frame (the first one after read() or reset()). After the last frame a looping
     * decoder starts again at the first; otherwise the last frame stays.
     */
    public GifFrame nextFrame() {
        if (frames.isEmpty()) {
            return null;
        }
        // At the last frame without looping, frameIndex stays put and the last frame repeats.
        if (frameIndex < frames.size() - 1) {
            frameIndex++;
        } else if (isLoop) {
            frameIndex = 0;
        }
        return frames.get(frameIndex);
    }

    public void reset() {
        frameIndex = -1;
    }
}
