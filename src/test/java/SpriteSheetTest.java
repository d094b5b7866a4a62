/*
 * Tests SpriteSheet two ways. The game's font is read back as text through Phone.Screen to check
 * wrapped-block height and substring drawing. A small sheet built from bytes is read back pixel by
 * pixel to check mirroring. The font tests need the main menu so fontRenderer is loaded; the
 * mirror test needs only a boot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * SpriteSheet's drawing rules, on the font the game loads from pack /1 and on a small sheet built
 * here whose cell is two colours side by side.
 */
public class SpriteSheetTest {

    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;

    /**
     * Uses the game's loaded font rather than a new sheet, so its glyph images are the ones
     * Phone.Screen compares against.
     */
    private static SpriteSheet font() throws Exception {
        Phone.toMenu();
        return (SpriteSheet) Phone.field("fontRenderer");
    }

    /**
     * One palette (transparent, red, blue), cell 0 of 2x2 pixels: red on the left, blue on the
     * right, and cell 0 drawn by animation 0 at (3, 0).
     */
    private static SpriteSheet twoColourSheet() {
        byte[] data = { 1, 3, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, (byte) 0xFF,
                1, 0, 2, 2, 0, 0, 1, 2, 1, 2,
                1, 0, 1, 0, 0, 3, 0, 0, 0, 1 };
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(data, 0, 0);
        return sheet;
    }

    /**
     * Reads one ARGB pixel with getRGB, so colours compare with their alpha byte, as RED and BLUE
     * hold it.
     */
    private static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void aWrappedBlocksMeasuredHeightMatchesTheLinesDrawn() throws Exception {
        SpriteSheet font = font();
        // The backslash and n in this string act as a line break, which is why the first run read
        // back must be one on its own.
        String text = "one\\ntwo words that are far too long to stand on a single line of this small screen";
        Phone.Screen g = new Phone.Screen(Phone.screen.getGraphics());
        font.drawTextCentered(g, text, 88, 20, Graphics.HCENTER | Graphics.TOP);
        // Phone.Screen starts a new bar-separated run on each new row, so each split piece is one
        // drawn line.
        String[] lines = g.text.toString().split("\\|");
        assertTrue(g.text.toString(), lines.length >= 3 && lines[0].equals("one"));
        // measureText must give textHeight per drawn line; three or more lines mean three or more
        // heights.
        assertEquals(lines.length * SpriteSheet.textHeight, font.measureText(text));
    }

    @Test
    public void aSubstringRangeDrawsOnlyThoseCharacters() throws Exception {
        SpriteSheet font = font();
        Phone.Screen g = new Phone.Screen(Phone.screen.getGraphics());
        // Positions 2 and 5 select cde from abcdefg, so the end is exclusive; -1, -1 makes the
        // next call draw the whole string again.
        SpriteSheet.setTextPosition(2, 5);
        font.drawText(g, "abcdefg", 88, 20, Graphics.HCENTER | Graphics.TOP);
        SpriteSheet.setTextPosition(-1, -1);
        font.drawText(g, "xyz", 88, 60, Graphics.HCENTER | Graphics.TOP);
        assertEquals("cde|xyz", g.text.toString());
    }

    @Test
    public void mirroredCellsFramesAndTilesAreDrawnMirrored() throws Exception {
        Phone.boot();
        SpriteSheet sheet = twoColourSheet();
        Image img = Image.createImage(20, 20);
        Graphics g = img.getGraphics();

        // Unmirrored at x 0, the two-pixel cell reads red then blue; mirrored at x 10, it covers x
        // 8 and 9 with blue first.
        sheet.drawCell(g, 0, 0, 0, 0, 0, 0);
        sheet.drawCell(g, 0, 10, 0, 1, 0, 0);
        assertEquals(RED, pixel(img, 0, 0));
        assertEquals(BLUE, pixel(img, 1, 0));
        assertEquals("mirrored, it ends at x", BLUE, pixel(img, 8, 0));
        assertEquals(RED, pixel(img, 9, 0));

        // The cell's offset of 3 is flipped about x 10, so it covers x 5 and 6 (10 - 3 - 2), blue
        // first.
        sheet.drawFrame(g, 0, 0, 10, 5, 1, 0, 0);
        assertEquals("the frame offset is mirrored too", BLUE, pixel(img, 5, 5));
        assertEquals(RED, pixel(img, 6, 5));

        // Flags 1 and 3 both come out mirrored left to right. Both rows of the cell are alike, so
        // a vertical flip from flag 3 would not change the pixel checked on row 11.
        sheet.drawTile(g, 0, 0, 10, 1);
        assertEquals(BLUE, pixel(img, 0, 10));
        assertEquals(RED, pixel(img, 1, 10));
        sheet.drawTile(g, 0, 4, 10, 3);
        assertEquals(BLUE, pixel(img, 4, 11));
        assertEquals(RED, pixel(img, 5, 11));
    }
}
