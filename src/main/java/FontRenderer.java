/*
 * Draws text from an indexed PNG font sheet that has one image per colour scheme. load builds
 * every palette variant once, setPalette picks one, and drawChar copies one glyph from it. Glyph
 * rectangles are taken lazily from GameCanvas.anims the first time a glyph is drawn.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A font sheet holds one indexed PNG split at its palette chunk: the head, the tail, and one
// palette chunk a colour scheme. Glyph rectangles are the rects of anims[31] or anims[32].
public final class FontRenderer
{
    /**
     * Line height in pixels for text layout.
     */
    public static int charHeight = 8;

    /**
     * One decoded image per palette chunk, in file order; setPalette indexes this array.
     */
    private Image[] sheets;
    private Image sheet;
    private int anim;
    /**
     * Four unsigned bytes per glyph: source x, source y, width, height within the sheet.
     */
    private byte[] rects;

    public final void load(String path)
    {
        try
        {
            // The first six bytes are three 16-bit sizes: the PNG part before the palette chunk,
            // the part after it, and one palette chunk.
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            byte[] header = new byte[6];
            stream.readFully(header);
            int head = GameCanvas.toShort(header[0], header[1]);
            int tail = GameCanvas.toShort(header[2], header[3]);
            int chunk = GameCanvas.toShort(header[4], header[5]);
            // The buffer leaves a gap for the palette chunk. For example, head 100, chunk 20 and
            // tail 50 give 170 bytes, with the tail at 120 to 169 and the gap at 100 to 119.
            byte[] png = new byte[head + chunk + tail];
            stream.readFully(png, 0, head);
            stream.readFully(png, head + chunk, tail);
            int count = stream.readUnsignedShort();
            sheets = new Image[count];

            for (int idx = 0; idx < count; idx++)
            {
                // Each palette chunk overwrites the gap, and the whole buffer is decoded again, so
                // every image shares the head and tail.
                stream.readFully(png, head, chunk);
                sheets[idx] = Image.createImage(png, 0, png.length);
            }

            stream.close();
            anim = path == GameCanvas.sheetPaths[0] ? 31 : 32;
            sheet = sheets[0];
        }
        catch (Exception ex)
        {
            // On a read or decode failure, sheets and sheet stay as they were. If sheets is still
            // null, later calls fail.
            ex.printStackTrace();
        }
    }

    public final void setPalette(int palette)
    {
        // palette must be below the count read in load.
        sheet = sheets[palette];
    }

    public final void drawChar(int glyph, int x, int y, Graphics target)
    {
        if (rects == null)
        {
            // Rects are looked up on first draw, because the animation table may not be loaded
            // when load runs.
            if (GameCanvas.anims == null || GameCanvas.anims[anim] == null)
                return;

            rects = GameCanvas.anims[anim].rects;
        }

        // Glyph 3, for example, reads its rect at bytes 12 to 15.
        int offset = glyph << 2;
        int clipX = target.getClipX();
        int clipY = target.getClipY();
        int clipW = target.getClipWidth();
        int clipH = target.getClipHeight();
        // clipRect intersects the current clip with the glyph cell. Drawing the whole sheet
        // shifted by the glyph's source corner then shows only that glyph at x, y.
        target.clipRect(x, y, rects[offset + 2] & 0xff, rects[offset + 3] & 0xff);
        target.drawImage(sheet, x - (rects[offset] & 0xff), y - (rects[offset + 1] & 0xff), Graphics.TOP | Graphics.LEFT);
        // The saved clip is restored so later drawing is not limited to the glyph cell.
        target.setClip(clipX, clipY, clipW, clipH);
    }
}
