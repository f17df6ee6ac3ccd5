import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Rects are 4-byte source rectangles (x, y, w, h). Each frame is a list of 4-byte
 * commands: rectangle index, flip bits, dx and dy. Parts are lists of byte pairs.
 */
public final class SpriteData
{
	public byte[] rects;
	public byte[] frameOffsets;

	public Image image;

	public int id;

	public byte[][] frames, parts;

	public int width, height;

	public SpriteData() { id = -1; }

	public final void release()
	{
		image = null;
		for(int i = 0; null != parts && i < parts.length; i++)
			parts[i] = null;
		parts = null;
		frameOffsets = null;
		rects = null;

		for(int i = 0; null != frames && i < frames.length; i++)
			frames[i] = null;
		frames = null;
	}
	public final void read(DataInputStream deserializer) throws Exception
	{
		id = deserializer.readShort();
        rects = new byte[deserializer.readShort() * 4];
        deserializer.readFully(rects);

        int pair = deserializer.readShort();
        // If the low bit is clear, every frame carries 8 offset bytes, and the rest of the bits
        // are the frame count. For example, 6 gives 3 frames with offsets and 7 gives 3 frames
        // without.
        boolean perFrame = (pair & 1) == 0;
        int frameCount = pair >> 1;
        if(perFrame) frameOffsets = new byte[frameCount * 8];

        frames = new byte[frameCount][];
        for(int i = 0; i < frameCount; i++)
        {
            if(perFrame)
                deserializer.readFully(frameOffsets, i * 8, 8);

            int cmdCount = deserializer.readByte() * 4;
            frames[i] = new byte[cmdCount];
            deserializer.readFully(frames[i]);
        }

        pair = deserializer.readUnsignedByte();
        parts = new byte[pair][];
        for(int i = 0; i < pair; i++)
        {
            parts[i] = new byte[deserializer.readByte() * 2];
            deserializer.readFully(parts[i]);
        }
	}

	public final void loadImage()
	{
		// Sprite ids start at 130 in the shared image table.
		image = GameCanvas.images[id - 130];
		if(image != null)
		{
			width = image.getWidth();
			height = image.getHeight();
		} else
		if(id != 156)
		{
			// With no image the drawing data is dropped, except for id 156.
			rects = null; frames = null;
		}
	}

	public final void draw(int frame, int x, int y, boolean flipX, boolean flipY)
	{
		if(frame < 0)
            return;
		if(image == null)
		{
			if(id - 130 < 0 || GameCanvas.images[id - 130] == null)
				return;
			loadImage();
		}
		int p = 0;
		byte[] cmd = frames[frame];
		for(int i = 0; i < cmd.length; i+=4)
		{
			p = (cmd[i] & 0xFF) * 4;
            int dir = cmd[i + 1] & 0xFF;
            int rx = rects[p + 0] & 0xFF, ry = rects[p + 1] & 0xFF, w = rects[p + 2] & 0xFF, h = rects[p + 3] & 0xFF;
            int drawX = x, drawY = y;
            // A horizontal flip mirrors the offset and toggles bit 2, and a vertical flip does the
            // same with bit 1.
            if(flipX) { drawX -= cmd[i + 2]; dir ^= 2; } else drawX += cmd[i + 2];
            if(flipY) { drawY -= cmd[i + 3]; dir ^= 1; } else drawY += cmd[i + 3];
            // Flipped pieces are anchored at their right or bottom edge.
            if((dir & 2) != 0) drawX -= w;
            if((dir & 1) != 0) drawY -= h;
            int rw = w, rh = h;
			// The source rectangle is cut to the image, while rw and rh keep the screen size used
			// for clipping.
			if(rx + w > width) w = width - rx;
			if(ry + h > height) h = height - ry;
			// clip against the play area (x 0..130, y 12..106)
			if(id != 136 && id != 131)
			{
				if(drawY + rh < 12 || drawY >= 106 || drawX + rw < 0 || drawX >= 130) continue;
				int skip;
				// Rows cut at the top come from the source bottom when the piece is flipped, so ry
				// moves only when it is unflipped. For example, drawY 7 and rh 10 skip 5 rows and
				// draw at 12.
				if((skip = 12 - drawY) > 0) { if((dir & 1) == 0) ry += skip; h -= skip; rh -= skip; drawY = 12; }
				else if((skip = drawY + rh - 12 - 94) > 0) { if((dir & 1) != 0) ry += skip; h -= skip; rh -= skip; }
				if((skip = 0 - drawX) > 0) { if((dir & 2) == 0) rx += skip; w -= skip; rw -= skip; drawX = 0; }
				else if((skip = drawX + rw - 0 - 130) > 0) { if((dir & 2) != 0) rx += skip; w -= skip; rw -= skip; }
			}

			if(h <= 0 || w <= 0 || rw <= 0 || rh <= 0)
				continue;
			int transform;
			// These values match the Sprite transforms: 1 flips vertically, 2 mirrors and 3
			// rotates by 180 degrees.
			switch(dir)
			{
				default:
					transform = 0;
				break;

				case 1:
					transform = 1;
				break;

				case 2:
					transform = 2;
				break;

				case 3:
					transform = 3;
				break;
			}
			GameCanvas.setClip(GameCanvas.graphics, drawX, drawY, rw, rh);
			// Unflipped pieces draw the whole image shifted, and the clip shows only the
			// rectangle.
			if(transform == 0)
				GameCanvas.graphics.drawImage(image, drawX - rx, drawY - ry, Graphics.TOP | Graphics.LEFT);
			else
				GameCanvas.graphics.drawRegion(image, rx, ry, w, h, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
		}
	}
}
