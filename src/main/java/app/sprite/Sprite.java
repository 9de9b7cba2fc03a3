/*
 * Loads a packed sprite set from a byte array and draws its frames, composed parts and timed
 * sequences to an LCDUI Graphics. One constructor decodes frames as run-length cells over rows of
 * 16-bit 4444 ARGB pixels, which drawFrame expands into a per-instance or static shared cache and
 * blits through Nokia DirectGraphics; the other rebuilds each frame as a PNG Image from shared
 * header, data and tail chunks. Both read the same part table (frame index with x and y shifts)
 * and sequence table (part index with duration), so paintParts and playSequence work in either
 * mode. Sizes and coordinates take one byte each, or two when wideCoords is set.
 */
package app.sprite;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	/**
	 * Reads from the start of the array and unpacks every row sequence in stored order (frames
	 * null gives the identity list), without keeping the raw row bytes.
	 */
	public Sprite(byte binaryData[], int currentSize, boolean cacheBuffOn) {
		this(binaryData, 0, null, false, currentSize, false, cacheBuffOn);
	}
	
	public Sprite(byte binaryData[], int offset, int frames[], boolean readRaw, int currentSize, boolean cacheBuffOn) {
		this(binaryData, offset, frames, readRaw, currentSize, false, cacheBuffOn);
	}
	
	/**
	 * Parses the run-length layout in stream order: format and width flag, frame sizes, row
	 * sequences, per-frame cells, part table, sequence table. The cache is sized here. Any
	 * exception during parsing is printed and construction finishes with only the fields read so
	 * far.
	 */
	private Sprite(byte binaryData[], int offset, int frames[], boolean readRaw, int rawSize, boolean dir, boolean cacheBuffOn)
	{
		// Set before parsing so the cache choice at the end and the later clearCache calls see the
		// mode.
		sharedCache = cacheBuffOn;
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(binaryData, offset, binaryData.length - offset);
			DataInputStream dis = new DataInputStream(bais);
			int sequenceMax = 0;
			useImages = false;
			int format = dis.readByte();
			if(format == 1)
			{
				wideCoords = dis.readByte() == 1;
			}
			int n_SpriteFrames = dis.readShort();
			spriteCount = n_SpriteFrames;
			// Two bytes per frame (width, height), doubled in wide mode because readPixel then
			// writes at addr<<1.
			frameSizes = (wideCoords)?new byte[n_SpriteFrames<<2]:new byte[n_SpriteFrames<<1];
			for(int i = 0; i < n_SpriteFrames; i++)
			{
				int addr = i<<1;
				readPixel(dis, frameSizes, addr);
				readPixel(dis, frameSizes, addr+1);
				// Tracks the largest width*height, e.g. frames 10x8 and 6x20 give 120, the least
				// cache room one decoded frame can need.
				int area = readUnsigned(frameSizes, addr) * readUnsigned(frameSizes, addr+1);
				sequenceMax = area > sequenceMax ? area : sequenceMax;
			}

			int nSeqLen = dis.readByte();
			frameHeight = dis.readByte() & 0xff;
			frameBits = dis.readByte() & 0xff;
			// Equals 2 to the power frameBits, e.g. frameBits 3 gives 8, which is also the longest
			// run a cell can encode, so every copy in drawFrame stays inside one row's replicated
			// block.
			stride = frameBits == 0 ? 1 : 2 << (frameBits - 1);

			if(frames == null)
			{
				frames = new int[nSeqLen];
				for(int i = 0; i < nSeqLen; i++)
				{
					frames[i] = i;
				}
			}
			// frames picks which stored sequences are unpacked and in what order; its length
			// bounds setFrame.
			sequenceLength = (byte)frames.length;

			rowPixels = new short[sequenceLength * frameHeight * stride];

			// Read raw pixels
			byte rawBmpData[] = new byte[frameHeight * nSeqLen * 2];
			dis.read(rawBmpData);

			// Unpack indexed pixels
			if(frames != null)
			{
				// Each row value is a big-endian short repeated stride times, so a run of any
				// length up to stride can be taken with one arraycopy from the row's start.
				for(int seqIndex = 0; seqIndex < frames.length; seqIndex++)
				{
					int dataOffset = frames[seqIndex] * frameHeight * 2;
					for(int i = 0; i < frameHeight; i++)
					{
						short pixelData = readBigEndianShort(rawBmpData, dataOffset);
						for(int j = 0; j < stride; j++)
						{
							rowPixels[seqIndex * frameHeight * stride + i * stride + j] = pixelData;
						}
						dataOffset += 2;
					}
				}
			}

			// Keep raw data
			if(readRaw)
			{
				rawPixels = new byte[nSeqLen * frameHeight * 2];
				System.arraycopy(rawBmpData, 0, rawPixels, 0, nSeqLen * frameHeight * 2);
			}

			// One slot per (sequence, frame) pair, indexed spriteCount*currentFrame + frame; -1
			// means not yet decoded into the cache.
			cacheOffsets = new int[n_SpriteFrames * sequenceLength];
			invalidateCache();

			int nIndices = dis.readInt();
			// The extra last entry holds the total cell count, so frame f's cells are always
			// frameStarts[f] up to frameStarts[f+1].
			frameStarts = new int[n_SpriteFrames+1];
			for(int i = 0; i < n_SpriteFrames; i++)
			{
				frameStarts[i] = dis.readInt();
			}
			frameStarts[n_SpriteFrames] = nIndices;

			cellIndices = new byte[nIndices];
			for(int i = 0; i < nIndices; i++)
			{
				cellIndices[i] = (byte)dis.readByte();
			}

			// Each cell byte holds the run length in its high bits and the row index in its low bits
			cellShift = (byte)(8 - frameBits);
			// With frameBits 3, cellShift is 5 and cellMask 0x1f: cell 0x65 selects row 5 with a
			// run of (0x65>>>5)+1 = 4 pixels.
			cellMask = 0xff >>> frameBits;

			// Read overlays lookup table
			int offsetTableLen = dis.readShort();
			frameOffsets = new short[offsetTableLen+1];

			// First record index is 0, last one offset is total blocks len
			frameOffsets[0] = 0;
			int offsetTotal = 0;
			for(int i = 0; i < offsetTableLen; i++)
			{
				// Each stored value is an end position counted in three-entry records, so it is
				// multiplied by 3 rather than summed; entry 0 stays 0 as the first start.
				offsetTotal = dis.readShort() * 3;
				frameOffsets[i+1] = (short)offsetTotal;
			}

			// Read overlays
			if(wideCoords)
			{
				// In wide mode each of the three entries takes two bytes, so the buffer is doubled
				// and the loop counts records as length/6.
				frameParts = new byte[frameOffsets[offsetTableLen] << 1];
				for(int i = 0; i < frameParts.length / 6; i++)
				{
					int addr = i*3;
					readPixel(dis, frameParts, addr);		//	frame index
					readPixel(dis, frameParts, addr+1);		//	x shift
					readPixel(dis, frameParts, addr+2);		//	y shift
				}
			}
			else
			{
				frameParts = new byte[frameOffsets[offsetTableLen]];
				for(int i = 0; i < frameParts.length / 3; i++)
				{
					int addr = i*3;
					readPixel(dis, frameParts, addr);		//	frame index
					readPixel(dis, frameParts, addr+1);		//	x shift
					readPixel(dis, frameParts, addr+2);		//	y shift
				}
			}

			sequenceCount = dis.readShort();
			sequenceOffsets = new short[sequenceCount+1];
			sequenceOffsets[0] = 0;
			int animTotal = 0;
			for(int i = 0; i < sequenceCount; i++)
			{
				// Same cumulative record counts as the part table; each sequence record is three
				// bytes, with byte 0 the part index and byte 1 the duration.
				animTotal = dis.readShort() * 3;
				sequenceOffsets[i+1] = (short)animTotal;
			}
			sequenceData = new byte[sequenceOffsets[sequenceCount]];
			dis.read(sequenceData);

			//	anim durations table
			sequenceDurations = new int[sequenceOffsets.length-1];
			for(int i = 0; i < sequenceDurations.length; i++)
			{
				sequenceDurations[i] = 0;
				int animLen = (sequenceOffsets[i+1] - sequenceOffsets[i]) / 3;
				for(int j = 0; j < animLen; j++)
				{
					int duration = 0xFF & sequenceData[sequenceOffsets[i]+j*3 + 1];
					sequenceDurations[i] += duration;
				}
			}

			// Shared mode always uses a fixed 16000-entry buffer; otherwise the larger of the
			// biggest frame area and the size the caller passes.
			cacheCapacity = sharedCache ? 16000 : (sequenceMax > rawSize ? sequenceMax : rawSize);
			if(sharedCache)
			{
				// Only the first shared-mode instance allocates the static buffer; later ones
				// reuse it along with its current fill level.
				if(sharedBuffer == null)
				{
					sharedBuffer = new short[cacheCapacity];
					sharedCacheUsed = 0;
				}
				cacheBuffer = sharedBuffer;
			}
			else
			{
				cacheBuffer = new short[cacheCapacity];
			}

			if(sharedCache)
			{
				if(instances == null)
				{
					instances = new Vector();
				}
				// Registered so that when the shared buffer overflows, every instance drawing into
				// it drops its cached offsets.
				instances.addElement(this);
			}
			System.gc();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called when a frame will not fit. In shared mode every registered instance's offsets are
	 * invalidated, since their pixels are about to be overwritten, and the fill level restarts at
	 * 0.
	 */
	private void clearCache()
	{
		if(sharedCache)
		{
			invalidateShared();
			sharedCacheUsed = 0;
			return;
		}
		invalidateCache();
		
		cacheUsed = 0;
	}

	private void invalidateCache()
	{
		int len = cacheOffsets.length;
		for(int i = 0; i < len; i++)
		{
			cacheOffsets[i] = -1;
		}
	}

	private static void invalidateShared()
	{
		Sprite item;
		for(Enumeration e = instances.elements(); e.hasMoreElements(); )
		{
			item = (Sprite)e.nextElement();
			item.invalidateCache();
		}
	}
	
	/**
	 * Selects which unpacked row sequence supplies pixel values for later draws; values at or
	 * above sequenceLength are ignored.
	 */
	public final void setFrame(int value)
	{
		if(value >= sequenceLength)
		{
			return;
		}
		currentFrame = (byte)value;
	}
	
	/**
	 * Decodes a frame into the cache on first use for the current sequence, then blits from there.
	 * The cache is filled in append order and only reset when full.
	 */
	private void drawFrame(Graphics g, int frame, int x, int y, int mirror)
	{
		if(sharedCache)
		{
			// In shared mode the fill level lives in the static field, since other instances may
			// have appended since this one last drew.
			cacheUsed = sharedCacheUsed;
		}
		int w = getFrameWidth(frame);
		int h = getFrameHeight(frame);
		int cachedAddress = cacheOffsets[spriteCount * currentFrame + frame];
		if(cachedAddress == -1)
		{
			// Rounds the start up to a multiple of w, e.g. cacheUsed 10 and w 4 give 12; 0 stays
			// 0.
			int addr = cacheUsed == 0 ? cacheUsed : ((cacheUsed-1) / w + 1) * w;
			// If the frame does not fit after rounding, the whole cache is cleared and the frame
			// goes at 0, which also drops offsets cached earlier.
			if(cacheCapacity - (addr + w * h) < 0)
			{
				clearCache();
				addr = 0;
			}
			cacheOffsets[spriteCount * currentFrame + frame] = addr;
			cachedAddress = addr;
			for(int k = frameStarts[frame]; k < frameStarts[frame+1]; k++)
			{
				int x_s = cellMask & cellIndices[k];
				int len = ((0xff & cellIndices[k]) >>> cellShift) + 1;

				// Copies len pixels from row x_s of the current sequence; runs are laid end to
				// end, so w*h pixels make the frame with scanlength w.
				System.arraycopy(rowPixels, currentFrame*stride*frameHeight + x_s * stride, cacheBuffer,  addr, len);
				addr += len;
			}
			cacheUsed = addr;

			if(sharedCache)
			{
				sharedCacheUsed = cacheUsed;
			}
		}

		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		// Format 4444 is DirectGraphics' 16-bit ARGB type with alpha honoured; only the horizontal
		// flip value 8192 is passed through, any other mirror draws unflipped.
		dg.drawPixels(drawBuffer = cacheBuffer, true, cachedAddress, w, x, y, w, h, mirror == 8192 ? mirror : 0, 4444);
	}
	
	/**
	 * Moves the top-left point by the frame size per the Graphics anchor bits, e.g. HCENTER with w
	 * 20 shifts x by -10; horizontal centre wins over RIGHT, vertical centre over BOTTOM.
	 */
	private void drawFrameAnchored(Graphics g, int frame, int x, int y, int mirror, int anchor)
	{
		int w = getFrameWidth(frame);
		int h = getFrameHeight(frame);
		if((anchor & Graphics.HCENTER) != 0)
		{
			x -= w >> 1;
		}
		else if((anchor & Graphics.RIGHT) != 0)
		{
			x -= w;
		}
		if((anchor & Graphics.VCENTER) != 0)
		{
			y -= h >> 1;
		}
		else if((anchor & Graphics.BOTTOM) != 0)
		{
			y -= h;
		}
		drawFrame(g, frame, x, y, mirror);
	}
	
	/**
	 * Image mode: each frame becomes a PNG Image, with an optional mirrored copy. The image array
	 * holds spriteCount entries followed by spriteCount mirror slots, the latter filled only for
	 * the indices listed after the main images.
	 */
	public Sprite(byte binaryData[], int dataOffset)
	{
		useImages = true;
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(binaryData, dataOffset, binaryData.length - dataOffset);
			DataInputStream dis = new DataInputStream(bais);
			int format = dis.readByte();
			if(format == 1)
			{
				wideCoords = dis.readByte() == 1;
			}
			spriteCount = dis.readShort();
			frameSizes = new byte[wideCoords?spriteCount<<2:spriteCount<<1];
			int addr = 0;
			for(int i = 0; i < spriteCount; i++)
			{
				addr = i<<1;
				readPixel(dis, frameSizes, addr);
				readPixel(dis, frameSizes, addr+1);
			}

			images = new Image[spriteCount<<1];

			byte headerBytes[] = new byte[dis.readInt()];
			dis.read(headerBytes);
			byte dataBytes[] = new byte[dis.readInt()];
			dis.read(dataBytes);
			byte tailBytes[] = new byte[dis.readInt()];
			dis.read(tailBytes);

			// The next int is the room needed for the largest per-image chunk
			byte imageBytes[] = new byte[dis.readInt() + headerBytes.length + dataBytes.length + tailBytes.length];
			System.arraycopy(headerBytes, 0, imageBytes, 0, headerBytes.length);
			System.arraycopy(dataBytes,  0, imageBytes, headerBytes.length, dataBytes.length);

			for(int i = 0; i < spriteCount; i++)
			{
				images[i] = readImage(dis, imageBytes, headerBytes, dataBytes, tailBytes,
						readUnsigned(frameSizes, i<<1),
						readUnsigned(frameSizes, (i<<1)+1));
			}
			int additionalImages = 0xFF & dis.readByte();

			for(int i = 0; i < additionalImages; i++)
			{
				int k = 0xFF & dis.readByte();
				images[k + spriteCount] = readImage(dis, imageBytes, headerBytes, dataBytes, tailBytes, getFrameWidth(k),
						getFrameHeight(k));
			}

			int offsetTableLen = dis.readShort();
			frameOffsets = new short[offsetTableLen+1];

			// First record index is 0, last one offset is total blocks len
			frameOffsets[0] = 0;
			int offsetTotal = 0;
			for(int i = 0; i < offsetTableLen; i++)
			{
				offsetTotal = dis.readShort() * 3;
				frameOffsets[i+1] = (short)offsetTotal;
			}

			// Read overlays
			frameParts = wideCoords ? new byte[frameOffsets[offsetTableLen] << 1] : new byte[frameOffsets[offsetTableLen]];
			dis.read(frameParts);

			sequenceCount = dis.readShort();
			sequenceOffsets = new short[sequenceCount+1];
			sequenceOffsets[0] = 0;
			int animTotal = 0;

			for(int i = 0; i < sequenceCount; i++)
			{
				animTotal = dis.readShort() * 3;
				sequenceOffsets[i+1] = (short)animTotal;
			}

			sequenceData = new byte[sequenceOffsets[sequenceCount]];
			dis.read(sequenceData);

			// anim durations table
			sequenceDurations = new int[sequenceOffsets.length-1];
			for(int i = 0; i < sequenceDurations.length; i++)
			{
				sequenceDurations[i] = 0;
				int animLen = (sequenceOffsets[i+1] - sequenceOffsets[i]) / 3;
				for(int j = 0; j < animLen; j++)
				{
					sequenceDurations[i]+= 0xFF & sequenceData[sequenceOffsets[i]+j*3 + 1];
				}
			}
			// Image mode has a single sequence, so setFrame only accepts 0.
			sequenceLength = 1;
			currentFrame = 0;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Assembles one PNG in the scratch buffer: shared header and data, this image's chunk, then
	 * the shared tail. Per the PNG layout, 0x10 and 0x14 are the IHDR width and height and 0x1D
	 * its CRC, which covers the 17 bytes of chunk type and data from 0xC.
	 */
	private static Image readImage(DataInputStream dis, byte[] imageBytes, byte[] headerBytes, byte[] dataBytes, byte[] tailBytes, int width, int height)
			throws IOException
	{
		int imageBytesAddr = headerBytes.length + dataBytes.length;
		int lineLen = dis.readInt();
		dis.read(imageBytes, imageBytesAddr, lineLen);
		System.arraycopy(tailBytes, 0, imageBytes, imageBytesAddr+lineLen, tailBytes.length);
		// Patch the PNG header's width and height, then its CRC
		writeBigEndianInt(width, imageBytes, 0x10);
		writeBigEndianInt(height, imageBytes, 0x14);
		long crc = crc32(imageBytes, 0xC, 17);
		writeBigEndianInt((int)crc, imageBytes, 0x1D);
		Image image = Image.createImage(imageBytes, 0, imageBytesAddr + lineLen + tailBytes.length);
		return image;
	}

	/**
	 * Uses the stored mirrored image when flipping is asked for and one exists; otherwise draws
	 * the plain image unflipped.
	 */
	private void drawImage(Graphics g, int frame, int x, int y, int mirror)
	{
		if(mirror == 8192 && images[frame+spriteCount] != null)
		{
			frame += spriteCount;
		}
		g.drawImage(images[frame], x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	private void drawImageAnchored(Graphics g, int frame, int x, int y, int mirror, int anchor)
	{
		if((anchor & Graphics.HCENTER) != 0)
		{
			x -= images[frame].getWidth() >> 1;
		} else
		if((anchor & Graphics.RIGHT) != 0)
		{
			x -= images[frame].getWidth();
		}
		if((anchor & Graphics.VCENTER) != 0)
		{
			y -= images[frame].getHeight() >> 1;
		} else
		if((anchor & Graphics.BOTTOM) != 0)
		{
			y -= images[frame].getHeight();
		}
		drawImage(g, frame, x, y, mirror);
	}

	/**
	 * Standard CRC-32 as used by PNG chunks, with a 256-entry table built on the first call and
	 * kept in a static field. The result is returned as an unsigned value in a long.
	 */
	private static long crc32(byte[] bs, int offset, int length)
	{
		int crc = ~0;
		if(crcTable == null)
		{
			crcTable = new int[256];
			for(int n = 0; n < 256; n++)
			{
				int c = n;
				for(int k = 8; --k >= 0;)
				{
					if((c & 1) != 0)
					{
						c = 0xedb88320 ^ (c >>> 1);
					}
					else
					{
						c >>>= 1;
					}
				}
				crcTable[n] = c;
			}
		}
		while (--length >= 0) {
			crc = crcTable[(crc ^ bs[offset++]) & 0xff] ^ (crc >>> 8);
		}
		crc ^= ~0;
		return crc & 0xffffffffL;
	}	

	private static short readBigEndianShort(byte[] rawData, int offset)
	{
		return (short)(((0xFF & rawData[offset]) << 8) | (0xFF & rawData[offset+1]));
	}

	/**
	 * Stores one value as one byte, or in wide mode as two bytes at index addr<<1, matching
	 * readUnsigned and readCoordinate. Returns the bytes stored, or 0 after printing a read
	 * failure.
	 */
	private int readPixel(DataInputStream dis, byte data[], int addr)
	{
		try
		{
			if(wideCoords)
			{
				data[addr<<1] = (byte)dis.readByte();
				data[(addr<<1)+1] = (byte)dis.readByte();
				return 2;
			}
			
			data[addr] = (byte)dis.readByte();
			return 1;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return 0;
	}
	
	private static void writeBigEndianInt(int value, byte bs[], int offset) 
	{
		bs[offset	] = (byte)((value & 0xFF000000) >> 24);
		bs[offset + 1] = (byte)((value & 0x00FF0000) >> 16);
		bs[offset + 2] = (byte)((value & 0x0000FF00) >> 8);
		bs[offset + 3] = (byte) (value & 0xFF);
	}

	public final int getFrameWidth(int frameIndex)
	{
		return readUnsigned(frameSizes, frameIndex<<1);
	}
	
	public final int getFrameHeight(int frameIndex)
	{
		return readUnsigned(frameSizes, (frameIndex<<1)+1);
	}

	/**
	 * Horizontal span covered by a part's pieces, e.g. pieces at x -5 width 10 and x 8 width 4
	 * give 12 - (-5) = 17.
	 */
	public final int getFrameExtent(int frameIndex)
	{
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for(int k = frameOffsets[frameIndex]; k < frameOffsets[frameIndex + 1]; k += 3)
		{
			int x 		= readCoordinate(frameParts, k + 1);
			int width	= getFrameWidth(readUnsigned(frameParts, k));
			min = Math.min(min, x);
			max = Math.max(max, x + width);
		}
		return max - min;
	}
	
	/**
	 * Signed read: one sign-extended byte, or in wide mode a signed high byte joined to an
	 * unsigned low byte, so shifts can be negative.
	 */
	private int readCoordinate(byte _b[], int addr)
	{
		if(wideCoords)
		{
			addr<<=1;
			return (_b[addr] << 8) | (0xff & _b[addr+1]);
		}
		return _b[addr];
	}

	/**
	 * Unsigned read used for sizes and frame indices: 0 to 255, or 0 to 65535 in wide mode.
	 */
	private int readUnsigned(byte[] _b, int addr)
	{
		if(wideCoords)
		{
			addr<<=1;
			return ((0xff & _b[addr]) << 8) | (0xff & _b[addr+1]);
		}
		return 0xff & _b[addr];
	}
	
	public final void paint(Graphics g, int frame, int x, int y, int mirror)
	{
		if(useImages)
		{
			drawImage(g, frame, x, y, mirror);
		}
		if(!useImages)
		{
			drawFrame(g, frame, x, y, mirror);
		}
	}
	
	public final void paintAnchored(Graphics g, int frame, int x, int y, int mirror, int anchor)
	{
		if(useImages)
		{
			drawImageAnchored(g, frame, x, y, mirror, anchor);
		}
		if(!useImages)
		{
			drawFrameAnchored(g, frame, x, y, mirror, anchor);
		}
	}
	
	/**
	 * Draws every piece of a part at its shift from (x, y). When flipped, each piece is reflected
	 * about x: shift 10 with width 20 at x 100 lands at 70 to 90 instead of 110 to 130.
	 */
	public final void paintParts(Graphics g, int partIndex, int x, int y, int aMirror)
	{
		for(int k = frameOffsets[partIndex]; k < frameOffsets[partIndex + 1]; k += 3)
		{
			int imageIndex	= readUnsigned(frameParts, k);
			if(aMirror == 8192)
			{
				paint(g, imageIndex, x - readCoordinate(frameParts, k+1) - getFrameWidth(imageIndex), y + readCoordinate(frameParts, k+2), aMirror);
			}
			else
			{	
				paint(g, imageIndex, x + readCoordinate(frameParts, k+1), y + readCoordinate(frameParts, k+2), aMirror);
			}
		}
	}
	
	/**
	 * Draws the part active at time gtime and returns the record index within the sequence, or -1
	 * once a non-looping sequence has run past its total.
	 */
	public final int playSequence(Graphics g, int seqIndex, long gtime, int x, int y, int aMirror, boolean aCycled)
	{
		int frameId = findSequenceFrame(seqIndex, gtime, aCycled);
		paintParts(g, sequenceData[frameId] & 0xFF,	x, y, aMirror);
		return sequenceEnded ? -1 : sequenceFrame;
	}
	
	public final void playSequence(Graphics g, int seqIndex, long gtime, int x, int y, boolean aCycled)
	{
		playSequence(g, seqIndex, gtime, x, y, 0, aCycled);
	}
	
	/**
	 * Time units are gtime/10. Walks the records adding durations until the sum reaches the
	 * elapsed time: durations 5, 3, 4 at gtime 70 give 7, passing 5 then 8, so record 1. At time 0
	 * record 0 is chosen. Past the end without looping, time is clamped to the total, which
	 * selects the last record and sets sequenceEnded.
	 */
	private int findSequenceFrame(int seqIndex, long gtime, boolean looped)
	{
		int elapsed = 0;
		sequenceEnded = false;
		long elapsedTime = gtime / 10;
		if(looped) {
			elapsedTime %= sequenceDurations[seqIndex];
		} else if(elapsedTime >= sequenceDurations[seqIndex])
		{
			sequenceEnded = true;
			elapsedTime = sequenceDurations[seqIndex];
		}
		int j = 0;
		do
		{
			if(elapsed >= elapsedTime)
			{
				break;
			}
			elapsed += 0xFF & sequenceData[sequenceOffsets[seqIndex]+j*3 + 1];
			if(elapsed >= elapsedTime)
			{
				break;
			}
			j++;
		} while(true);
		sequenceFrame = j;
		return sequenceOffsets[seqIndex]+j*3;
	}
	
	/**
	 * Uses the same divide-by-10 time units as findSequenceFrame.
	 */
	public final boolean isSequenceEnded(int seqIndex, int seqPassed)
	{
		return seqPassed / 10 >= sequenceDurations[seqIndex];
	}

	/**
	 * Copy of the undecoded row bytes, kept only when readRaw is passed.
	 */
	public byte rawPixels[] = null;	
	public short rowPixels[];
	public int stride;
	public int frameBits;
	public int frameHeight;
	public byte cellIndices[];
	public int frameStarts[];
	public byte cellShift;
	public int cellMask;
	private short drawBuffer[];
	
	public Image images[];
	
	public byte sequenceData[];
	public short sequenceOffsets[];
	public int sequenceDurations[];
	public short sequenceCount;
	public boolean sequenceEnded;
	public int sequenceFrame;
	public boolean useImages;
	public boolean wideCoords;
	
	public int spriteCount;
	/**
	 * Start of each cached frame in cacheBuffer, or -1; in shared mode these are reset by any
	 * instance's clearCache.
	 */
	public int cacheOffsets[];
	public int cacheUsed;
	/**
	 * Fill level of the static shared buffer, copied into and out of cacheUsed around each decode.
	 */
	public static int sharedCacheUsed;
	public int cacheCapacity;
	public short cacheBuffer[] = null;
	public static short sharedBuffer[] = null;
	public boolean sharedCache = false;
	public static Vector instances;	
	public byte frameSizes[];
	public short frameOffsets[];
	public byte frameParts[];
	public byte sequenceLength;
	/**
	 * Index of the unpacked row sequence used by drawFrame, set through setFrame.
	 */
	public byte currentFrame = 0;
	private static int crcTable[];
}
