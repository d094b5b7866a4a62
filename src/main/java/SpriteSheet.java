import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One sprite sheet from a pack: palettes, cells (colour-index pixels, index 0 transparent) and
 * animations (frames of cell, offset and duration). The same class draws tiles and, for the font
 * sheet (cell = character code - 32), lines and blocks of text. Images are built per palette by
 * prepare(), or on first use while the pixel data is still there.
 */
final class SpriteSheet {

    public static SpriteSheet[] menuSheets = new SpriteSheet[11];
    public static SpriteSheet[] buttonSheets = new SpriteSheet[11];
    public static SpriteSheet[] dialogSheets = new SpriteSheet[3];
    /**
     * When textX >= 0, drawText draws (and measures) only characters textX..textY-1; both -1 is
     * the whole string.
     */
    public static int textX = -1;
    public static int textY = -1;
    /**
     * Width of the string last given to setText, as one line.
     */
    public static int textWidth;
    /**
     * Line height of the font: its cell height + 1.
     */
    public static int textHeight;

    private static final int WRAP_WIDTH = 140;
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    /**
     * Transform for each value of drawTile's mirror bits.
     */
    private static final int[] TILE_TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };

    /**
     * Built images as [palette][cell]; null until prepared or first drawn.
     */
    public Image[][] images;
    /**
     * Palette used to draw (the font's mode).
     */
    public int currentPalette;

    // Colours 0xAARRGGBB per palette; cells' sizes, offsets and colour indexes (row-major, null
    // after release()); per animation four ints a frame: cell, dx, dy, duration.
    private int[][] palettes;
    private int cellCount;
    private int[] cellW, cellH, cellX, cellY;
    private byte[][] pixels;
    private int[][] anims;
    // Font: advance of a space, line height (tallest cell + 1), and the start and end of each line
    // found by wrap().
    private int spacing;
    private int lineHeight = 1;
    private int[] lines = new int[32];

    /**
     * Parses a sheet entry: u8 palette count, each palette u8 colour count and u32 colours; u16
     * cell count, each cell u8 w, u8 h, s8 ox, s8 oy and w * h colour indexes; u16 animation
     * count, each u8 frame count and per frame u16 cell, s16 dx, s16 dy, u8 duration. All
     * little-endian. index is the entry's number in its pack; null data gives an empty sheet.
     */
    public void load(byte[] data, int offset, int index) {
        if (data == null) {
            data = new byte[] { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0 };
            offset = 0;
        }
        int pos = offset;
        int paletteCount = data[pos++] & 0xFF;
        palettes = new int[paletteCount][];
        for (int p = 0; p < paletteCount; p++) {
            palettes[p] = new int[data[pos++] & 0xFF];
            for (int c = 0; c < palettes[p].length; c++) {
                palettes[p][c] = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16 | (data[pos + 3] & 0xFF) << 24;
                pos += 4;
            }
        }

        cellCount = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
        pos += 2;
        cellW = new int[cellCount];
        cellH = new int[cellCount];
        cellX = new int[cellCount];
        cellY = new int[cellCount];
        pixels = new byte[cellCount][];
        int tallest = 0;
        for (int i = 0; i < cellCount; i++) {
            int w = cellW[i] = data[pos] & 0xFF;
            int h = cellH[i] = data[pos + 1] & 0xFF;
            cellX[i] = data[pos + 2];
            cellY[i] = data[pos + 3];
            pos += 4;
            pixels[i] = new byte[w * h];
            System.arraycopy(data, pos, pixels[i], 0, w * h);
            pos += w * h;
            if (h > tallest) {
                tallest = h;
            }
        }
        lineHeight = tallest + 1;

        int animCount = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
        pos += 2;
        anims = new int[animCount][];
        for (int a = 0; a < animCount; a++) {
            int frames = data[pos++] & 0xFF;
            int[] anim = anims[a] = new int[frames * 4];
            for (int f = 0; f < frames * 4; f += 4) {
                anim[f] = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
                anim[f + 1] = (short) ((data[pos + 2] & 0xFF) | (data[pos + 3] & 0xFF) << 8);
                anim[f + 2] = (short) ((data[pos + 4] & 0xFF) | (data[pos + 5] & 0xFF) << 8);
                anim[f + 3] = data[pos + 6] & 0xFF;
                pos += 7;
            }
        }

        images = new Image[paletteCount][cellCount];
        currentPalette = 0;
    }

    /**
     * Selects the palette to draw with; out-of-range palettes draw with palette 0.
     */
    public void setMode(int mode) {
        currentPalette = mode;
    }

    /**
     * The palette drawn with.
     */
    public int getMode() {
        return currentPalette;
    }

    /**
     * Builds images[palette][firstCell..lastCell]; lastCell -1 means up to the last cell. Cells
     * whose pixels were released or that have no area stay null.
     */
    public void prepare(int palette, int firstCell, int lastCell, int unused) {
        int pal = paletteIndex(palette);
        if (lastCell < 0 || lastCell >= cellCount) {
            lastCell = cellCount - 1;
        }
        for (int i = firstCell < 0 ? 0 : firstCell; i <= lastCell; i++) {
            image(pal, i);
        }
    }

    /**
     * Drops the pixel data. Built images stay; images not built by then are never built.
     */
    public void release() {
        pixels = null;
    }

    /**
     * Draws a cell with its top-left at (x + ox, y + oy); with flags bit 0 mirrored horizontally
     * at (x - ox - w, y + oy). a and b are unused (always 0).
     */
    public void drawCell(Graphics g, int cell, int x, int y, int flags, int a, int b) {
        if (cell >= 0 && cell < cellCount) {
            boolean mirrored = (flags & 1) != 0;
            blit(g, cell, mirrored ? x - cellX[cell] - cellW[cell] : x + cellX[cell], y + cellY[cell], mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
        }
    }

    /**
     * Draws a frame's cell at (x + dx, y + dy), or mirrored at (x - dx, y + dy) with flags bit 0.
     * A missing animation, frame or cell draws nothing.
     */
    public void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int a, int b) {
        if (frame < 0 || frame >= frameCount(anim)) {
            return;
        }
        int[] data = anims[anim];
        int f = frame * 4;
        drawCell(g, data[f], (flags & 1) != 0 ? x - data[f + 1] : x + data[f + 1], y + data[f + 2], flags, a, b);
    }

    /**
     * Number of frames of an animation, 0 when it does not exist.
     */
    public int frameCount(int anim) {
        if (anims == null || anim < 0 || anim >= anims.length) {
            return 0;
        }
        return anims[anim].length >> 2;
    }

    /**
     * Duration of a frame in ticks; 1 when the frame does not exist or holds 0.
     */
    public int frameDuration(int anim, int frame) {
        if (frame < 0 || frame >= frameCount(anim)) {
            return 1;
        }
        int duration = anims[anim][frame * 4 + 3];
        return duration > 0 ? duration : 1;
    }

    /**
     * Fills out[0..3] with the left, top, right and bottom of the cell drawFrame would draw for
     * these arguments. False, with out untouched, when the frame or its cell does not exist.
     */
    public boolean frameBounds(int anim, int frame, int x, int y, int flags, int[] out) {
        if (frame < 0 || frame >= frameCount(anim)) {
            return false;
        }
        int[] data = anims[anim];
        int cell = data[frame * 4];
        if (cell < 0 || cell >= cellCount) {
            return false;
        }
        if ((flags & 1) != 0) {
            out[0] = x - data[frame * 4 + 1] - cellX[cell] - cellW[cell];
        } else {
            out[0] = x + data[frame * 4 + 1] + cellX[cell];
        }
        out[1] = y + data[frame * 4 + 2] + cellY[cell];
        out[2] = out[0] + cellW[cell];
        out[3] = out[1] + cellH[cell];
        return true;
    }

    /**
     * Draws a tile with its top-left at (x, y). mirror bit 0 flips horizontally, bit 1
     * vertically, both together rotate by 180 degrees.
     */
    public void drawTile(Graphics g, int tile, int x, int y, int mirror) {
        if (tile >= 0 && tile < cellCount) {
            blit(g, tile, x, y, TILE_TRANSFORMS[mirror & 3]);
        }
    }

    /**
     * Sets the advance of a space (and of characters the font lacks). Called once on the font
     * right after loading, so the line height is published here too.
     */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
        textHeight = lineHeight;
    }

    /**
     * Sets textWidth to the width of s as one line, and textHeight to the line height.
     */
    public void setText(String s) {
        textHeight = lineHeight;
        textWidth = s == null ? 0 : lineWidth(s, 0, s.length());
    }

    /**
     * Draws s as one line; anchor as in MIDP (HCENTER, LEFT, RIGHT with TOP, VCENTER, BOTTOM).
     * While textX >= 0 only characters textX..textY-1 are drawn and measured.
     */
    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        textHeight = lineHeight;
        if (s == null) {
            return;
        }
        int start = 0;
        int end = s.length();
        // drawCredits passes textX -1 for its first line, which starts at 0.
        if (textX >= 0 || textY >= 0) {
            start = textX < 0 ? 0 : textX;
            if (textY >= 0 && textY < end) {
                end = textY;
            }
        }
        if (start >= end) {
            return;
        }
        // The glyphs are a line height less the 1-px gap between lines.
        int glyphHeight = lineHeight - 1;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= glyphHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= glyphHeight;
        }
        drawLine(g, s, start, end, x, y, anchor);
    }

    /**
     * Draws a block of lines, broken at backslash + 'n' and wrapped at spaces to 140 px. Each
     * line is aligned horizontally by anchor; the block's top is at y (TOP), its middle at y
     * (VCENTER) or its bottom at y (BOTTOM).
     */
    public void drawTextCentered(Graphics g, String s, int x, int y, int anchor) {
        textHeight = lineHeight;
        if (s == null) {
            return;
        }
        int count = wrap(s);
        int height = count * lineHeight;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        for (int i = 0; i < count; i++) {
            drawLine(g, s, lines[i * 2], lines[i * 2 + 1], x, y + i * lineHeight, anchor);
        }
    }

    /**
     * Height in px of the block drawTextCentered draws for s: lines * textHeight.
     */
    public int measureText(String s) {
        textHeight = lineHeight;
        return s == null ? 0 : wrap(s) * lineHeight;
    }

    /**
     * Sets the range of characters drawText draws, textX..textY-1.
     */
    public static void setTextPosition(int start, int end) {
        textX = start;
        textY = end;
    }

    private int paletteIndex(int palette) {
        return (palette < 0 || palette >= palettes.length) ? 0 : palette;
    }

    /**
     * Draws a whole cell, transformed, with its top-left at (x, y) in the current palette.
     */
    private void blit(Graphics g, int cell, int x, int y, int transform) {
        Image img = image(paletteIndex(currentPalette), cell);
        if (img != null) {
            g.drawRegion(img, 0, 0, cellW[cell], cellH[cell], transform, x, y, TOP_LEFT);
        }
    }

    /**
     * Returns images[pal][cell], building it first when the pixels are still there.
     */
    private Image image(int pal, int cell) {
        Image img = images[pal][cell];
        if (img != null || pixels == null) {
            return img;
        }
        int w = cellW[cell];
        int h = cellH[cell];
        if (w == 0 || h == 0) {
            return null;
        }
        byte[] src = pixels[cell];
        int[] colours = palettes[pal];
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            int c = src[i] & 0xFF;
            // Index 0, and any index past the palette, is transparent.
            argb[i] = (c == 0 || c >= colours.length) ? 0 : colours[c];
        }
        return images[pal][cell] = Image.createRGBImage(argb, w, h, true);
    }

    /**
     * Advance of one character: its cell width - 1 (outlines overlap), or the spacing for a
     * space and for characters the font lacks.
     */
    private int advance(char c) {
        int cell = c - 32;
        if (c == ' ' || cell < 0 || cell >= cellCount || c > 126) {
            return spacing;
        }
        return cellW[cell] - 1;
    }

    /**
     * Width of characters start..end-1 as one line, counting the last outline column.
     */
    private int lineWidth(String s, int start, int end) {
        int width = advances(s, start, end);
        return width > 0 ? width + 1 : 0;
    }

    private int advances(String s, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += advance(s.charAt(i));
        }
        return width;
    }

    /**
     * Draws characters start..end-1 with their top at y, x taken as left, centre or right edge.
     */
    private void drawLine(Graphics g, String s, int start, int end, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= lineWidth(s, start, end) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= lineWidth(s, start, end);
        }
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c != ' ' && c <= 126) {
                drawCell(g, c - 32, x, y, 0, 0, 0);
            }
            x += advance(c);
        }
    }

    /**
     * Splits s into lines at backslash + 'n' and at the last space before a line passes 140 px
     * (a word wider than that is cut). Leaves start and end of each line in lines and returns
     * the line count.
     */
    private int wrap(String s) {
        int count = 0;
        int length = s.length();
        int pos = 0;
        while (true) {
            int breakAt = pos;
            while (breakAt < length && !(s.charAt(breakAt) == '\\' && breakAt + 1 < length
                    && (s.charAt(breakAt + 1) == 'n' || s.charAt(breakAt + 1) == 'N'))) {
                breakAt++;
            }
            int lineStart = pos;
            int lastSpace = -1;
            int width = 0;
            for (int i = pos; i < breakAt; i++) {
                char c = s.charAt(i);
                if (c == ' ') {
                    lastSpace = i;
                }
                width += advance(c);
                // A space never starts a new line itself; the next word that overflows breaks there.
                if (width + 1 > WRAP_WIDTH && c != ' ' && i > lineStart) {
                    if (lastSpace > lineStart) {
                        count = addLine(count, lineStart, lastSpace);
                        lineStart = lastSpace + 1;
                    } else {
                        count = addLine(count, lineStart, i);
                        lineStart = i;
                    }
                    lastSpace = -1;
                    width = advances(s, lineStart, i + 1);
                }
            }
            count = addLine(count, lineStart, breakAt);
            if (breakAt >= length) {
                return count;
            }
            pos = breakAt + 2;
        }
    }

    private int addLine(int count, int start, int end) {
        if (count * 2 + 2 > lines.length) {
            int[] grown = new int[lines.length * 2];
            System.arraycopy(lines, 0, grown, 0, lines.length);
            lines = grown;
        }
        lines[count * 2] = start;
        lines[count * 2 + 1] = end;
        return count + 1;
    }
}
