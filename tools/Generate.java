// Makes the game's resources (src/main/resources): texts, animations, fonts, sounds and placeholder art.
// Run: java tools/Generate.java src/main/resources
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class Generate
{
    /**
     * Root folder for every output file. It must be set, as main does first, before any writer
     * runs, because each resource path drops its leading slash and is resolved under this folder.
     */
    static File out;

    /**
     * The array index is the text id, as the markers count. strings() requires exactly 130
     * entries, so empty entries still hold their slot: removing one would shift every later id and
     * fail that check.
     */
    static final String[] TEXTS = {
        /* 0 */ "Use 2, 4, 6 and 8 to move, 1, 3, 7 and 9 to move aslant.",
        "Press 5 to fire.",
        "Press 0 to throw a grenade.",
        "Press * to switch weapons.",
        "Clear the camp and reach the exit.",
        /* 5 */ "Enemy patrol ahead.",
        "Keep the medic alive and bring him to the truck.",
        "Take the jeep: walk into it.",
        "Lightning! Keep moving.",
        "The bridge is mined.",
        /* 10 */ "Reinforcements are coming.",
        "The exit is open.",
        "Well done, soldier.",
        "We are pinned down here!",
        "Follow me.",
        /* 15 */ "Radio: the convoy^leaves at dawn.",
        "Sergeant: stay low^and move fast.",
        "Commander: the last^bunker is ahead.",
        "Water slows you down.",
        "Ammo crate found.",
        /* 20 */ "Heavy gun found.",
        "Rocket launcher found.",
        "Objective complete.",
        "The medic is down.",
        "Your vehicle is lost.",
        /* 25 */ "BIA team^presents",
        "Behind the lines a squad^is cut off from its unit.^^One soldier sets out^to bring them home.",
        "An action game^in ten levels",
        "BIA^version |^^An action game^in ten levels.^^Design^BIA team^^Code^BIA team^^Art^BIA team^^Sound^BIA team^^Testing^BIA team^^Thanks for playing!",
        "Move: 2 4 6 8^Aslant: 1 3 7 9^Fire: 5^Grenade: 0^Switch weapon: *^Pause: right soft key",
        /* 30 */ "Beat the enemies and^reach the exit of^each level. Score^raises your rank:^more health, clips^and grenades.",
        "",
        "New game",
        "Continue",
        "Options",
        /* 35 */ "High scores",
        "Help",
        "About",
        "Exit",
        "Sound",
        /* 40 */ "Hints",
        "Level",
        "Mission",
        "Your name",
        "On",
        /* 45 */ "Off",
        "No",
        "Yes",
        "Back",
        "Select",
        /* 50 */ "Skip",
        "Next",
        "Next",
        "",
        "Change",
        /* 55 */ "Mission over",
        "Enable sound?",
        "PvtCplSgtLtnCpt",
        "Hold the line!",
        "Grenade!",
        /* 60 */ "Man down!",
        "They are everywhere!",
        "Stop him!",
        "Tip: grenades fly over walls.",
        "Tip: water slows you down.",
        /* 65 */ "Tip: a kill streak scores more.",
        "Tip: reload before you run dry.",
        "Tip: a higher rank carries more.",
        "Tip: keep moving in a storm.",
        "",
        /* 70 */ "Try again, soldier.",
        "Do not give up.",
        "The squad needs you.",
        "Once more.",
        "Stay sharp.",
        /* 75 */ "",
        "Resume",
        "Options",
        "Help",
        "Restart",
        /* 80 */ "Main menu",
        "Exit",
        "Continue",
        "Killed in action",
        "Mission failed",
        /* 85 */ "Level 1^^Forest^^Reach the camp.",
        "Level 2^^River^^Clear the bank.",
        "Level 3^^Village^^Escort the medic.",
        "Level 4^^Bridge^^Take the bridge.",
        "Level 5^^Road^^Drive the jeep.",
        /* 90 */ "Level 6^^Storm^^Cross the plain.",
        "Level 7^^Convoy^^Stop the convoy.",
        "Level 8^^Depot^^Blow up the depot.",
        "Level 9^^Bunker^^Take the bunker.",
        "Rookie",
        /* 95 */ "Soldier",
        "Veteran",
        "Hero",
        "Elite",
        "Legend",
        /* 100 */ "Hero",
        "Score",
        "Bonus",
        "Rating",
        "2-9 letters, * deletes",
        /* 105 */ "High scores",
        "Use a continue?",
        "Checkpoint reached.",
        "Enemy tank!",
        "Take cover!",
        /* 110 */ "Move out!",
        "Area clear.",
        "Hurry up!",
        "The road is blocked.",
        "You found a medal.",
        /* 115 */ "Follow the river.",
        "Press 5",
        "Exit the game?",
        "Back to the menu?",
        "Restart the level?",
        /* 120 */ "ACE",
        "BRAVO",
        "COBRA",
        "DELTA",
        "EAGLE",
        /* 125 */ "FOX",
        "Over here!",
        "Cover me!",
        "5: skip",
        "Loading",
    };

    /**
     * The order of steps matters. font() must run before anims(), because anims() reads the glyph
     * rectangles that font() stores in glyphRects; run the other way, those rows would still be
     * null.
     */
    public static void main(String[] args) throws Exception
    {
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        strings();
        // Glyphs for chars 33 to 126 ('!' to '~', 94 of them), each 8 pixels tall.
        font("/font0.bin", 33, 94, new Font("DejaVu Sans", Font.PLAIN, 8), 8);
        // Twenty glyphs from char 43 ('+') to 62 ('>'), covering digits and a few signs, in
        // 6-pixel rows although the font size is 7.
        font("/font1.bin", 43, 20, new Font("DejaVu Sans Condensed", Font.BOLD, 7), 6);
        anims();
        flat("/gameloft.png", 130, 80, 0x203a6a);
        flat("/splash.png", 130, 130, 0x1e3a22);
        flat("/ending.png", 110, 60, 0x4a3a1a);
        // Each step adds 0x10 to every channel, so bmap2 is 0x4e6a4e.
        for (int idx = 0; idx < 3; idx++)
            flat("/bmap" + idx + ".png", 130, 40, 0x2e4a2e + idx * 0x101010);
        // Ids 132 and 140 to 142 are skipped here because sheet() writes palette sheets for them
        // below. Ids 130 to 156 become flat images sized from SIZES, and 157 to 161 become
        // tilesets. The masked product keeps each channel below 0x40, so with the 0x60 base every
        // channel lands in 0x60..0x9f and never carries into its neighbour.
        for (int id = 130; id < 162; id++)
            if (id == 132 || id >= 140 && id <= 142)
                continue;
            else if (id < 157)
                flat(imagePath(id), SIZES[id - 130][0], SIZES[id - 130][1], 0x606060 + (id * 0x2f1b0d & 0x3f3f3f));
            else
                tileset(imagePath(id), id);
        // The id selects the image size from SIZES. Each colour becomes one palette, so sheet2
        // holds six.
        sheet("/sheet2.bin", 142, new int[] { 0x6a6a30, 0x30506a, 0x6a3030, 0x506a30, 0x404040, 0x6a506a });
        sheet("/sheet3.bin", 132, new int[] { 0xa05030, 0x7050a0 });
        sheet("/sheet4.bin", 140, new int[] { 0xc08020, 0x20a0c0 });
        sheet("/sheet5.bin", 141, new int[] { 0xe0e0e0, 0xe0c0a0 });
        levels();
        sounds();
    }

    // width and height of images 130..156: hero, menu, enemies, shots, shadows, HUD effects, HUD,
    // lightning, exit marker, held weapons, barrel, companion, vehicle, pickups, ..., rank insignia
    static final int[][] SIZES = { { 12, 16 }, { 130, 32 }, { 12, 16 }, { 4, 4 }, { 10, 4 }, { 16, 8 }, { 32, 32 },
        { 6, 6 }, { 10, 10 }, { 10, 4 }, { 10, 12 }, { 12, 16 }, { 24, 20 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 },
        { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 16, 8 } };

    /**
     * Resource path of image id, for example 157 gives /i157.png. strings() records it and flat()
     * and tileset() write to it, so both agree on names.
     */
    static String imagePath(int id)
    {
        return "/i" + id + ".png";
    }

    /**
     * Produces string.bin as a 16-bit count of 162, then the 130 texts, then the 32 image paths
     * for ids 130 to 161. Each entry is in writeUTF form: a 16-bit length and modified UTF-8
     * bytes.
     */
    static void strings() throws IOException
    {
        // Fails fast if the table length drifts, since the paths must start exactly at id 130.
        if (TEXTS.length != 130)
            throw new IllegalStateException("texts: " + TEXTS.length);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(162);
        for (String text : TEXTS)
            data.writeUTF(text);
        for (int id = 130; id < 162; id++)
            data.writeUTF(imagePath(id));
        write("/string.bin", bytes.toByteArray());
    }

    // SpriteData records: rectangles, frames of (rect, flip, dx, dy), parts of (frame, duration).
    static final class Anim
    {
        /**
         * Written as the record's first short. The glyph tables use 0 here.
         */
        int id;
        ByteArrayOutputStream rects = new ByteArrayOutputStream();
        java.util.List<byte[]> frames = new java.util.ArrayList<>();
        java.util.List<byte[]> parts = new java.util.ArrayList<>();

        Anim(int id) { this.id = id; }

        /**
         * Stores x, y, w and h as one byte each, so values above 255 lose their high bits; the
         * 130-wide menu bar still fits. Returns the new rectangle's index, for example 2 for the
         * third call.
         */
        int rect(int x, int y, int w, int h)
        {
            rects.write(x); rects.write(y); rects.write(w); rects.write(h);
            return rects.size() / 4 - 1;
        }

        /**
         * Each argument is cut to a signed byte, so offsets must stay within -128..127; -65 fits.
         * write() emits length/4 as the command count, so callers pass groups of four.
         */
        int frame(int... cmds)
        {
            byte[] frame = new byte[cmds.length];
            for (int idx = 0; idx < cmds.length; idx++)
                frame[idx] = (byte)cmds[idx];
            frames.add(frame);
            return frames.size() - 1;
        }

        void part(int... pairs)
        {
            byte[] part = new byte[pairs.length];
            for (int idx = 0; idx < pairs.length; idx++)
                part[idx] = (byte)pairs[idx];
            parts.add(part);
        }

        /**
         * The frame count goes out as 2n+1 with the low bit set, for example 33 for sixteen
         * frames. Part and command counts are single bytes, so at most 255 parts fit, and the 64
         * parts used fit.
         */
        void write(DataOutputStream data) throws IOException
        {
            data.writeShort(id);
            data.writeShort(rects.size() / 4);
            data.write(rects.toByteArray());
            data.writeShort(frames.size() << 1 | 1);
            for (byte[] frame : frames)
            {
                data.writeByte(frame.length / 4);
                data.write(frame);
            }
            data.writeByte(parts.size());
            for (byte[] part : parts)
            {
                data.writeByte(part.length / 2);
                data.write(part);
            }
        }
    }

    // A body standing on its feet (or centred), sixteen frames of it, and parts that show them.
    static Anim body(int id, boolean centred, int parts)
    {
        // The size comes from SIZES, so id must lie in 130..156. One whole-image rectangle is
        // shown by sixteen identical frames anchored at bottom centre, or at the centre when
        // centred. For example, image 141 at 12x16 standing gives the offset (-6, -16).
        Anim anim = new Anim(id);
        int w = SIZES[id - 130][0], h = SIZES[id - 130][1];
        int rect = anim.rect(0, 0, w, h);
        for (int idx = 0; idx < 16; idx++)
            anim.frame(rect, 0, -w / 2, centred ? -h / 2 : -h);
        // Part idx shows frame idx mod 16 and then the next frame, two units each. Part 17 shows
        // frames 1 and 2.
        for (int idx = 0; idx < parts; idx++)
            anim.part(idx % 16, 2, (idx + 1) % 16, 2);
        return anim;
    }

    /**
     * Fills all 34 slots: 0 to 27 in the loop (with 24 replaced), then 28 to 33 one by one. The
     * writing loop therefore never meets a null.
     */
    static void anims() throws IOException
    {
        Anim[] anims = new Anim[34];
        // Only 18 images are listed; slots 18 to 27 fall back to image 143.
        int[] images = { 143, 130, 132, 132, 132, 133, 133, 133, 141, 142, 134, 137, 140, 156, 143, 143, 139, 139 };
        // Slots 0 to 4 and 8, 9 and 12 stand on their feet, and every other slot is centred.
        for (int idx = 0; idx < 28; idx++)
            anims[idx] = body(idx < images.length ? images[idx] : 143, idx >= 5 && idx != 8 && idx != 9 && idx != 12, 64);
        // Slot 24 is replaced by image 138 at 10x10, centred, with only two parts.
        anims[24] = body(138, true, 2);
        anims[28] = new Anim(136);
        Anim hud = anims[28];
        // Three 20x9 bars stacked 10 pixels apart. Each rectangle's index equals its frame's
        // index, which holds because the rectangles and frames are added in step.
        for (int idx = 0; idx < 3; idx++)
            hud.frame(hud.rect(0, idx * 10, 20, 9), 0, 0, 0);
        hud.frame(hud.rect(20, 0, 8, 8), 0, 0, -4);
        hud.frame(hud.rect(20, 10, 8, 8), 0, 0, -4);
        hud.frame(hud.rect(0, 0, 8, 6), 0, -4, -3);
        hud.frame(hud.rect(28, 0, 3, 8), 0, 0, 0);
        anims[29] = body(143, true, 1);
        anims[30] = body(135, true, 15);
        // The glyph tables hold rectangles only, with no frames or parts, and are copied from what
        // font() recorded.
        for (int font = 0; font < 2; font++)
        {
            Anim glyphs = new Anim(0);
            // These counts must match those passed to font() in main, or the loop reads past the
            // end of glyphRects.
            int count = font == 0 ? 94 : 20;
            for (int idx = 0; idx < count; idx++)
                glyphs.rect(glyphRects[font][idx * 4], glyphRects[font][idx * 4 + 1], glyphRects[font][idx * 4 + 2], glyphRects[font][idx * 4 + 3]);
            anims[31 + font] = glyphs;
        }
        Anim menu = new Anim(131);
        menu.frame(menu.rect(0, 0, 130, 10), 0, -65, -1);
        menu.frame(menu.rect(0, 10, 130, 1), 0, -65, 9);
        menu.frame(menu.rect(0, 20, 3, 6), 0, -1, 1);
        menu.frame(menu.rect(3, 20, 6, 6), 0, 0, 1);
        menu.frame(menu.rect(9, 20, 8, 6), 0, -4, -3);
        menu.frame(menu.rect(17, 20, 5, 5), 0, -2, -2);
        // Squares of 3, 5, 7 and 9 pixels centred on their anchor. Size 4 gives rectangle (22, 20,
        // 9, 9) at offset (-4, -4).
        for (int size = 1; size <= 4; size++)
            menu.frame(menu.rect(22, 20, size * 2 + 1, size * 2 + 1), 0, -size, -size);
        menu.frame(menu.rect(17, 20, 3, 3), 0, -1, -1);
        anims[33] = menu;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(anims.length);
        for (Anim anim : anims)
            anim.write(data);
        write("/anim.bin", bytes.toByteArray());
    }

    /**
     * Row 0 holds the glyph rectangles of font0 and row 1 those of font1, four ints per glyph.
     * font() fills them and anims() reads them.
     */
    static final int[][] glyphRects = new int[2][];
    static final int[] FONT_COLOURS = { 0xffffff, 0x9fd0ff, 0xffe060, 0xff6040, 0xfff0c0, 0x80ff80 };

    // One indexed PNG cut at its palette chunk, and a palette chunk for each of six colours.
    static void font(String path, int first, int count, Font awtFont, int height) throws IOException
    {
        // Glyphs sit in 10-pixel-wide cells, sixteen per row. font0 needs (94+15)/16 = 6 rows, so
        // its image is 160x48; font1 needs 2 rows, giving 160x12.
        int perRow = 16;
        int cell = 10;
        int rows = (count + perRow - 1) / perRow;
        // A two-entry palette: index 0 is fully transparent black, and index 1 is opaque white
        // ink.
        byte[] r = { 0, (byte)255 }, g = { 0, (byte)255 }, b = { 0, (byte)255 }, a = { 0, (byte)255 };
        BufferedImage image = new BufferedImage(perRow * cell, rows * height, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 2, r, g, b, a));
        Graphics2D graphics = image.createGraphics();
        graphics.setFont(awtFont);
        graphics.setColor(Color.WHITE);
        int[] rects = new int[count * 4];
        for (int idx = 0; idx < count; idx++)
        {
            char ch = (char)(first + idx);
            int x = idx % perRow * cell;
            int y = idx / perRow * height;
            // The clip stops a wide glyph from spilling into the cell next to it, since the
            // measuring loop below reads only this cell.
            graphics.setClip(x, y, cell, height);
            // The baseline sits on the cell's bottom row, so anything below the baseline is
            // clipped away.
            graphics.drawString(String.valueOf(ch), x, y + height - 1);
            rects[idx * 4] = x;
            rects[idx * 4 + 1] = y;
            // The width is the rightmost column holding any ink, plus one; a glyph with no ink
            // keeps width 1. Ink in columns 0 to 4 gives 5.
            int ink = 1;
            for (int col = 0; col < cell; col++)
                for (int row = 0; row < height; row++)
                    if (image.getRaster().getSample(x + col, y + row, 0) != 0)
                        ink = col + 1;
            rects[idx * 4 + 2] = ink;
            rects[idx * 4 + 3] = height;
        }
        graphics.dispose();
        glyphRects[first == 33 ? 0 : 1] = rects;
        // Each palette keeps two entries, with black at index 0 and a colour at index 1, so it
        // matches the image's two-index PLTE and can replace it chunk for chunk.
        int[][] palettes = new int[FONT_COLOURS.length][];
        for (int idx = 0; idx < palettes.length; idx++)
            palettes[idx] = new int[] { 0, FONT_COLOURS[idx] };
        split(path, image, palettes);
    }

    // A palette sheet of one flat image: one palette a level or a look.
    static void sheet(String path, int id, int[] colours) throws IOException
    {
        // The new image's pixels are all index 0, and both entries of each palette are one colour,
        // so every palette shows the whole image as that flat colour.
        byte[] c = new byte[2];
        BufferedImage image = new BufferedImage(SIZES[id - 130][0], SIZES[id - 130][1], BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 2, c, c, c));
        int[][] palettes = new int[colours.length][];
        for (int idx = 0; idx < colours.length; idx++)
            palettes[idx] = new int[] { colours[idx], colours[idx] };
        split(path, image, palettes);
    }

    // Header (head, tail and chunk sizes, little-endian), head, tail, palette count, palette chunks.
    static void split(String path, BufferedImage image, int[][] palettes) throws IOException
    {
        // The image is encoded as PNG and cut around its PLTE chunk. If ImageIO writes no PLTE,
        // chunk() throws.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        byte[] file = png.toByteArray();
        int plte = chunk(file, "PLTE");
        // A chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, so it spans 12
        // bytes plus its data length. Two RGB entries give 6 + 12 = 18 bytes.
        int plteEnd = plte + 12 + readInt(file, plte);
        ByteArrayOutputStream sheet = new ByteArrayOutputStream();
        byte[] head = java.util.Arrays.copyOfRange(file, 0, plte);
        // The tail holds IDAT and IEND, and any tRNS chunk too, since PNG places tRNS after PLTE;
        // the transparency of index 0 therefore stays out of the swapped chunk.
        byte[] tail = java.util.Arrays.copyOfRange(file, plteEnd, file.length);
        int chunkSize = plteEnd - plte;
        // Each size is kept in 16 bits little-endian, so a head or tail of 65536 bytes or more
        // would lose its high bits.
        sheet.write(new byte[] { (byte)head.length, (byte)(head.length >> 8), (byte)tail.length, (byte)(tail.length >> 8),
                (byte)chunkSize, (byte)(chunkSize >> 8) });
        sheet.write(head);
        sheet.write(tail);
        sheet.write(0);
        sheet.write(palettes.length);
        for (int[] palette : palettes)
            sheet.write(plteChunk(palette));
        write(path, sheet.toByteArray());
    }

    static byte[] plteChunk(int[] colours) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The type bytes come first because the PNG CRC covers the chunk type and its data.
        // write(int) keeps the low 8 bits, so colour >> 16 yields red.
        body.write("PLTE".getBytes("ISO-8859-1"));
        for (int colour : colours)
        {
            body.write(colour >> 16);
            body.write(colour >> 8);
            body.write(colour);
        }
        byte[] typed = body.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(typed);
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(chunk);
        // The length excludes the type, so two colours give 6; the whole chunk is 18 bytes, equal
        // to the chunkSize recorded in split().
        data.writeInt(typed.length - 4);
        data.write(typed);
        data.writeInt((int)crc.getValue());
        return chunk.toByteArray();
    }

    static int readInt(byte[] data, int at)
    {
        // A big-endian unsigned 32-bit value, the form of PNG chunk lengths.
        return (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | data[at + 3] & 0xff;
    }

    static int chunk(byte[] png, String type) throws IOException
    {
        // Starts after the 8-byte PNG signature and hops chunk by chunk. It returns the offset of
        // the matching chunk's length field.
        int at = 8;
        while (at < png.length)
        {
            if (new String(png, at + 4, 4, "ISO-8859-1").equals(type))
                return at;
            at += 12 + readInt(png, at);
        }
        throw new IOException("no " + type);
    }

    // Eight 8x8 tiles, one flat colour each: grass, water, deep water, wall, rock, fence, sand, road.
    static final int[] TILES = { 0x3c7a30, 0x2a5ab0, 0x1a3a80, 0x707070, 0x4a4a4a, 0x8a5a2a, 0xb0a060, 0x605040 };

    static void tileset(String path, int id) throws IOException
    {
        // A 64x8 strip holding eight tiles in TILES order. Each later id brightens every channel
        // by 8, so id 161 adds 0x20; the brightest channel, 0xb0, reaches 0xd0 without carrying.
        BufferedImage image = new BufferedImage(64, 8, BufferedImage.TYPE_INT_RGB);
        for (int tile = 0; tile < 8; tile++)
            for (int x = 0; x < 8; x++)
                for (int y = 0; y < 8; y++)
                    image.setRGB(tile * 8 + x, y, TILES[tile] + (id - 157) * 0x080808);
        ImageIO.write(image, "png", new File(out, path.substring(1)));
    }

    static final int COLS = 48, ROWS = 36;

    // pf.bin: 8 maps; each: tileset A and B ids, columns, rows, then a cell is [flips|set B|type, tile].
    static byte[] map(int index) throws IOException
    {
        // A 48x36 grid of types. The border walls are tested first, so they win at the edge; the
        // inner features do not overlap one another.
        int[] types = new int[COLS * ROWS];
        for (int y = 0; y < ROWS; y++)
            for (int x = 0; x < COLS; x++)
            {
                int type = 0;
                if (x == 0 || y == 0 || x == COLS - 1 || y == ROWS - 1)
                    type = 3;
                else if (x >= 20 && x < 26 && y >= 6 + index && y < 14 + index)
                    type = 1;
                else if (x == 14 && y > 12 && y < 30)
                    type = 3;
                else if (y == 24 && x > 28 && x < 40)
                    type = 5;
                else if (x >= 32 && x < 36 && y > 4 && y < 10)
                    type = 7;
                types[y * COLS + x] = type;
            }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Tileset A and the next one after it, wrapping within 157..161. Map 4 gets 161 and 157.
        data.writeShort(157 + index % 5);
        data.writeShort(157 + (index + 1) % 5);
        data.writeShort(COLS);
        data.writeShort(ROWS);
        for (int type : types)
        {
            // In every case the tile equals the type, so each cell shows the tile of the same
            // number. Only type 7 cells add bit 0x20 to their first byte.
            int tile = type == 7 ? 7 : type == 5 ? 5 : type;
            data.writeByte(type | (type == 7 ? 0x20 : 0));
            data.writeByte(tile);
        }
        return bytes.toByteArray();
    }

    // A scene record: size, kind, script flag, presence flags, x, y, bounds in 2-pixel units, properties.
    static byte[] record(int kind, int flags, int x, int y, int... properties)
    {
        // Holds 13 header bytes plus the properties. Byte 0 counts the bytes after itself, so
        // record(1, 12, 60, 60, 1, 0, 24, 0, 0) is 18 bytes with 17 in byte 0. Bytes 2 and 4 stay
        // 0 unless the caller sets them. x and y are big-endian 16-bit values.
        byte[] record = new byte[13 + properties.length];
        record[0] = (byte)(record.length - 1);
        record[1] = (byte)kind;
        record[3] = (byte)flags;
        record[5] = (byte)(x >> 8); record[6] = (byte)x;
        record[7] = (byte)(y >> 8); record[8] = (byte)y;
        // A fixed box for every record: -4, -8, 4, 0 in 2-pixel units, that is from (-8, -16) to
        // (8, 0) pixels.
        record[9] = -4; record[10] = -8; record[11] = 4; record[12] = 0;
        for (int idx = 0; idx < properties.length; idx++)
            record[13 + idx] = (byte)properties[idx];
        return record;
    }

    // Kind 14: a script trigger; skip 9 makes its cutscene unskippable.
    static byte[] script(int x, int y, int index, int skip)
    {
        // The script index and skip value are the fourth and fifth properties.
        byte[] record = record(14, 8, x, y, -1, 0, 0, index, skip);
        record[2] = 1;
        return record;
    }

    // Script commands: 1 text priority, 2 anim frame text, 3 four key bytes text, 4 frames.
    static final int[][] SCRIPTS = {
        { 3, 0, 0, 0xaa, 0x0f, 0 },
        { 4, 40, 1, 5, 3, 1, 126, 15 },
        { 4, 30, 1, 115, 5 },
        { 1, 1, 12 },
        { 2, 1, 0, 16 },
    };

    static byte[] scene(int level) throws IOException
    {
        java.util.List<byte[]> records = new java.util.ArrayList<>();
        // Every level starts with a kind-0 record at the origin and a kind-1 record at (60, 60).
        // Level 9 gets nothing more.
        records.add(record(0, 12, 0, 0, -1, 0, 0, 0, 0));
        records.add(record(1, 12, 60, 60, 1, 0, 24, 0, 0));
        if (level == 2)
            records.add(record(1, 12, 80, 70, 8, 1, 20, 0, 0));
        // Levels 0 to 8 share the same set of kinds 2 to 5 and 12. Only levels 4 and 6 add a kind
        // 7.
        if (level < 9)
        {
            records.add(record(2, 8, 200, 80, 2, 0, 20, 0, 0));
            records.add(record(3, 8, 300, 200, 3, 0, 30, 0, 0));
            records.add(record(4, 8, 90, 230, 4, 0, 40, 0, 0));
            records.add(record(5, 8, 100, 100, 14, 0, 0, 1, 0));
            records.add(record(5, 8, 130, 100, 14, 0, 0, 2, 0));
            if (level == 4 || level == 6)
                records.add(record(7, 8, 100, 60, 9, 0, 100, 0, 0));
            records.add(record(12, 8, 150, 60, 12, 0, 10, 0, 0));
        }
        if (level == 0)
        {
            // one message a trigger along the way: a queued one would cut the one before it short
            records.add(script(60, 60, 0, 0));
            records.add(script(100, 60, 3, 0));
            records.add(script(260, 60, 4, 0));
            records.add(script(40, 200, 1, 0));
        }
        else if (level == 1)
        {
            records.add(script(60, 60, 2, 9));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // The count is a 16-bit value, followed by the records back to back. Each record carries
        // its own length in its first byte.
        data.writeShort(records.size());
        for (byte[] record : records)
            data.write(record);
        return bytes.toByteArray();
    }

    static void levels() throws IOException
    {
        // pf.bin holds eight maps and nothing after them. scene.bin holds ten scenes, followed by
        // the script table as the tail that packed() appends.
        byte[][] maps = new byte[8][];
        for (int idx = 0; idx < 8; idx++)
            maps[idx] = map(idx);
        write("/pf.bin", packed(maps, new byte[0]));
        byte[][] scenes = new byte[10][];
        for (int idx = 0; idx < 10; idx++)
            scenes[idx] = scene(idx);
        ByteArrayOutputStream scripts = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(scripts);
        data.writeShort(SCRIPTS.length);
        for (int[] script : SCRIPTS)
        {
            // Each script is written as a 16-bit length followed by one byte per value.
            data.writeShort(script.length);
            for (int value : script)
                data.writeByte(value);
        }
        write("/scene.bin", packed(scenes, scripts.toByteArray()));
    }

    static final int RATE = 8000;

    // sound.bin: effects 0-4 (rifle shot, other weapons, unplayed, pickup, explosion) as 8 kHz 8-bit
    // WAV, then tunes 5-11 (continue, rank up, level complete, unplayed, menu, select, intro) as MIDI.
    static void sounds() throws Exception
    {
        // Five WAV effects fill slots 0 to 4, and seven tunes fill slots 5 to 11, which accounts
        // for all twelve slots.
        byte[][] entries = new byte[12][];
        entries[0] = wav(noise(0.08, 1.0, 0));
        entries[1] = wav(noise(0.16, 0.5, 1));
        entries[2] = wav(sweep(0.12, 900, 300));
        entries[3] = wav(sweep(0.15, 600, 1400));
        entries[4] = wav(noise(0.5, 0.15, 2));
        // tunes: MIDI program, then note and length pairs (note 0 is a rest; 12 ticks an eighth)
        int[][] tunes = {
            { 48, 69, 24, 67, 24, 64, 24, 62, 48, 57, 48 },
            { 56, 60, 12, 64, 12, 67, 12, 72, 36 },
            { 56, 67, 12, 72, 12, 76, 12, 79, 24, 76, 12, 79, 48 },
            { 48, 60, 24, 64, 24, 67, 24, 72, 48, 67, 24, 72, 72 },
            { 56, 60, 12, 60, 12, 67, 24, 65, 12, 64, 12, 62, 24, 60, 12, 62, 12, 64, 24, 67, 12, 65, 12,
              64, 24, 0, 12, 55, 12, 60, 12, 64, 12, 67, 24, 72, 24, 67, 12, 64, 12, 60, 48 },
            { 80, 76, 6, 84, 12 },
            { 56, 55, 12, 60, 12, 62, 12, 64, 24, 60, 12, 64, 12, 67, 48, 0, 12, 67, 12, 72, 48 },
        };
        for (int idx = 0; idx < tunes.length; idx++)
            entries[5 + idx] = midi(tunes[idx]);
        byte[] data = packed(entries, new byte[0]);
        // Subtracting the count and the 12 offsets leaves the total entry bytes, which is the last
        // 16-bit offset before it would wrap.
        if (data.length - 2 - entries.length * 2 > 0xffff)
            throw new IOException("sound.bin is past its 16-bit offsets");
        write("/sound.bin", data);
    }

    // a burst of noise that dies away; a bright below 1 runs it through a one-pole low-pass
    static double[] noise(double seconds, double bright, long seed)
    {
        // A fixed seed makes each run produce the same bytes.
        Random random = new Random(seed);
        // 0.08 seconds at 8000 Hz gives 640 samples.
        double[] samples = new double[(int)(seconds * RATE)];
        double last = 0;
        for (int idx = 0; idx < samples.length; idx++)
        {
            // A one-pole low-pass: last moves toward a fresh value in -1..1 by the fraction
            // bright. With bright 1 it is raw white noise.
            last += (random.nextDouble() * 2 - 1 - last) * bright;
            // A linear fade from full level to near zero at the end.
            samples[idx] = last * (1 - (double)idx / samples.length);
        }
        return samples;
    }

    // a square wave gliding from one pitch to another
    static double[] sweep(double seconds, double from, double to)
    {
        double[] samples = new double[(int)(seconds * RATE)];
        double phase = 0;
        for (int idx = 0; idx < samples.length; idx++)
        {
            // Phase advances by the current frequency over RATE cycles per sample, and the
            // frequency moves linearly from from to to.
            phase += (from + (to - from) * idx / samples.length) / RATE;
            samples[idx] = (phase % 1 < 0.5 ? 0.6 : -0.6) * (1 - (double)idx / samples.length);
        }
        return samples;
    }

    static byte[] wav(double[] samples) throws IOException
    {
        byte[] pcm = new byte[samples.length];
        for (int idx = 0; idx < pcm.length; idx++)
            pcm[idx] = (byte)(128 + (int)Math.round(Math.max(-1, Math.min(1, samples[idx])) * 120));
        // 8000 Hz, 8-bit, mono, unsigned, little-endian: the unsigned layout that WAV uses for
        // 8-bit audio.
        AudioFormat format = new AudioFormat(RATE, 8, 1, false, false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length),
                AudioFileFormat.Type.WAVE, bytes);
        return bytes.toByteArray();
    }

    static byte[] midi(int[] tune) throws Exception
    {
        // 24 ticks per quarter note, so the 12 ticks in the tune tables make an eighth.
        Sequence sequence = new Sequence(Sequence.PPQ, 24);
        Track track = sequence.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, tune[0], 0), 0));
        long tick = 0;
        for (int idx = 1; idx < tune.length; idx += 2)
        {
            if (tune[idx] > 0)
            {
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, tune[idx], 100), tick));
                // The note ends one tick early so that a repeated pitch does not overlap the next
                // note. Note 60 of length 12 at tick 0 is on at 0 and off at 11.
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, tune[idx], 0), tick + tune[idx + 1] - 1));
            }
            // Rests only advance the tick.
            tick += tune[idx + 1];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Written as a type 0 MIDI file, the one-track form.
        MidiSystem.write(sequence, 0, bytes);
        return bytes.toByteArray();
    }

    // u16 count, count u16 cumulative end offsets, the entries, then what follows them.
    static byte[] packed(byte[][] entries, byte[] after) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // A count, then each entry's cumulative end offset. Entries of 10, 20 and 5 bytes give 10,
        // 30 and 35. writeShort keeps 16 bits, so totals past 65535 wrap.
        data.writeShort(entries.length);
        int end = 0;
        for (byte[] entry : entries)
            data.writeShort(end += entry.length);
        for (byte[] entry : entries)
            data.write(entry);
        data.write(after);
        return bytes.toByteArray();
    }

    static void flat(String path, int w, int h, int colour) throws IOException
    {
        // A solid fill of one RGB colour with no palette, unlike the sheets.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(colour));
        graphics.fillRect(0, 0, w, h);
        graphics.dispose();
        ImageIO.write(image, "png", new File(out, path.substring(1)));
    }

    static void write(String path, byte[] data) throws IOException
    {
        // Replaces any earlier file at the same path.
        try (FileOutputStream stream = new FileOutputStream(new File(out, path.substring(1))))
        {
            stream.write(data);
        }
    }
}
