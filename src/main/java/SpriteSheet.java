/*
 * Parses a sprite sheet from a stream into a rectangle table, per-frame part lists and
 * per-animation step tables, then draws frames part by part through the canvas's shared graphics
 * objects. load must run first, and selectImage after it, because drawFrame reads the image size
 * for flipped parts. getFrame and getTicks look up one animation step and return -1 when it is out
 * of range. Each part is drawn by clipping to its rectangle and drawing the whole image shifted so
 * the source rectangle lands there.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
	Image image;      // chosen by selectImage from imageId
	int imageId = -1; // read by load
	byte[] coords;
	byte[] offsets;
	byte[][] frames;
	byte[][] pairs;
	byte[] counts;
	byte[] flags;
	short[] extras;
	
	/**
	 * Returns the number of bytes consumed, summed step by step; for example, coordsLength 3 reads
	 * 12 coordinate bytes, four per rectangle.
	 */
	public final int load(DataInputStream stream) throws IOException {
		int animCount;
		int count;
		int frame;
		int frameFlags;
		int partCount;
		int anim;
		int extra;
		int bytesRead = 0;
		imageId = stream.readUnsignedShort();
		bytesRead += 2;
		int coordsLength = stream.readUnsignedShort();
		bytesRead += 2;
		coords = new byte[coordsLength * 4];
		stream.readFully(coords, 0, coordsLength * 4);
		bytesRead += coordsLength * 4;
		int frameCount = stream.readUnsignedShort();
		bytesRead += 2;
		offsets = new byte[frameCount * 8];
		frames = new byte[frameCount][];
		for (frame = 0; frame < frameCount; frame++) {
			// The first byte of each frame header is read and discarded.
			stream.readUnsignedByte();
			frameFlags = stream.readUnsignedByte();
			partCount = stream.readUnsignedByte();
			bytesRead += 3;
			frames[frame] = new byte[partCount * 4];
			stream.readFully(frames[frame], 0, partCount * 4);
			bytesRead += partCount * 4;
			// Bit 0x80 fills the first four bytes of this frame's 8-byte offsets slot, and bit
			// 0x40 fills the last four; a half whose bit is clear stays zero.
			if ((frameFlags & 0x80) != 0) {
				stream.readFully(offsets, frame * 8, 4);
				bytesRead += 4;
			}
			if ((frameFlags & 0x40) != 0) {
				stream.readFully(offsets, frame * 8 + 4, 4);
				bytesRead += 4;
			}
		}
		animCount = stream.readUnsignedShort();
		bytesRead += 2;
		counts = new byte[animCount];
		pairs = new byte[animCount][];
		flags = new byte[animCount];
		extras = new short[animCount * 4];
		for (anim = 0; anim < animCount; anim++) {
			int recordLength = stream.readUnsignedByte();
			count = stream.readUnsignedByte();
			bytesRead += 2;
			counts[anim] = (byte) count;
			pairs[anim] = new byte[count * 2];
			stream.readFully(pairs[anim], 0, count * 2);
			bytesRead += count * 2;
			flags[anim] = (byte) stream.readUnsignedByte();
			bytesRead++;
			// remaining bytes of the record are shorts
			count = (recordLength - 1 - count * 2 - 1) / 2;
			for (extra = 0; extra < count; extra++) {
				extras[anim * 4 + extra] = stream.readShort();
				bytesRead += 2;
			}
		}
		return bytesRead;
	}
	
	final void selectImage() {
		switch (imageId) {
			case 18:
				image = PrinceOfPersiaCanvas.miscImage;
				break;
			case 19:
				image = PrinceOfPersiaCanvas.princeImage;
				break;
			case 20:
				image = PrinceOfPersiaCanvas.sandmanImage;
		}
	}
	
	public final int getTicks(int anim, int step) {
		if (anim < 0 || anim >= counts.length) {
			return -1;
		}
		if (step < 0 || step >= counts[anim]) {
			return -1;
		}
		// Each step is stored as a frame byte followed by a ticks byte, so step 3 reads index 7.
		return pairs[anim][step * 2 + 1];
	}
	
	public final int getFrame(int anim, int step) {
		if (anim < 0 || anim >= counts.length) {
			return -1;
		}
		if (step < 0 || step >= counts[anim]) {
			return -1;
		}
		return pairs[anim][step * 2];
	}
	
	public final void drawFrame(int x, int y, boolean flipX, boolean flipY, int frameIndex) {
		byte[] parts = frames[frameIndex];
		for (int part = 0; part < parts.length; part += 4) {
			// Each 4-byte part holds a rectangle index, flag bits and signed x and y offsets.
			int rectOffset = (parts[part] & 255) * 4;
			int partFlags = parts[part + 1] & 255;
			int srcX = coords[rectOffset] & 255;
			int srcY = coords[rectOffset + 1] & 255;
			int width = coords[rectOffset + 2] & 255;
			int height = coords[rectOffset + 3] & 255;
			boolean partFlipX = flipX;
			boolean partFlipY = flipY;
			// A mirrored sprite mirrors the part's place, so the part ends at the negated offset; its
			// own flip flags turn only the image.
			int drawX = x + (flipX ? -parts[part + 2] - width : parts[part + 2]);
			int drawY = y + (flipY ? -parts[part + 3] - height : parts[part + 3]);
			if ((partFlags & 1) != 0) {
				partFlipX = !flipX;
			}
			if ((partFlags & 2) != 0) {
				partFlipY = !flipY;
			}
			int transform = 0;
			if (partFlipX) {
				transform |= DirectGraphics.FLIP_HORIZONTAL;
				// The flip applies to the whole image drawn at drawX-srcX, so the source x is
				// mirrored; for example, image width 100, srcX 20 and width 10 give 70.
				srcX = image.getWidth() - srcX - width;
			}
			if (partFlipY) {
				transform |= DirectGraphics.FLIP_VERTICAL;
				srcY = image.getHeight() - srcY - height;
			}
			// only the rows between y=16 and y=112 are drawn
			if (drawY + height < 16 || drawY >= 112) continue;
			// For example, drawY 10 with height 20 becomes drawY 16, height 14 and srcY+6.
			if (drawY < 16) {
				srcY = srcY + (16 - drawY);
				height -= 16 - drawY;
				drawY = 16;
			} else if (drawY + height > 112) {
				height = 112 - drawY;
			}
			PrinceOfPersiaCanvas.graphics.setClip(drawX, drawY, width, height);
			// Untransformed parts use plain Graphics, and flipped ones use DirectGraphics with the
			// transform bits.
			if (transform == 0) {
				PrinceOfPersiaCanvas.graphics.drawImage(image, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
				continue;
			}
			PrinceOfPersiaCanvas.directGraphics.drawImage(image, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT, transform);
		}
	}
}
