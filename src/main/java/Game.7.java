import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class Game extends Canvas implements Runnable, Drawable {
	private static int[][] grids;
	public static int state;
	static int counter;
	public static int mode;
	static boolean enabled;
	public static long startTime;
	public static long lastTime;
	static boolean paused;
	public static int selection;
	static byte flags;
	public static String message;
	public static int total;
	public static short[] shortValues;
	private static BitmapFont[] fonts;
	static int[] values;
	private static BitmapFont font;
	public static Graphics graphics = null;
	private static Display display;
	static MIDlet midlet;
	static Game instance;

	private static short blockCount;
	private static short[] indexOffsets;
	private static short indexCount;

	private static int currentBlock;

	private static String currentResource;

	private static String[] labels;

	private static byte[] skipBuffer;
	private static int bytesConsumed;
	private static int[] blockPositions;

	private static boolean compressedFlag;
	static int lastByte;
	private static int inputPos;
	private static int readCount;

	private static short[] probabilities;
	private static byte[] inputBuffer;
	private static long rangeValue;
	private static long codeValue;

	private static InputStream resourceStream;
	private static int loadState;

	private static byte[][] dataChunks;

	// Reads the table of item offsets for the current block
	private static void buildBlockPositions() {
		int blockSize;

		// The last block runs to blockCount. With offsets {0, 10} and blockCount 25, block 0 holds
		// 10 items and block 1 holds 15.
		if( currentBlock == indexCount - 1 )
			blockSize = blockCount - indexOffsets[currentBlock];
		else
			blockSize = indexOffsets[currentBlock + 1] - indexOffsets[currentBlock];

		blockPositions = new int[blockSize + 1];

		// The table has one more entry than there are items, so an item's size is the next entry
		// minus its own. Entries are little-endian ints.
		for( int i = 0; i < blockSize + 1;  i++ )
			blockPositions[i] = (readUnsignedByte() & 0xff) | ((readUnsignedByte() & 0xff) << 8) | ((readUnsignedByte() & 0xff) << 16) | ((readUnsignedByte() & 0xff) << 24);
	}

	private static InputStream openResource( String resName ) {
		return "".getClass().getResourceAsStream( resName );
	}

	static final void loadResource( String name ) {
		loadState = 1;

		// The file is reopened only when the name changes; a null on either side always reopens.
		if( currentResource == null || name == null || name.compareTo(currentResource) != 0 ) {
			releaseResources();

			currentResource = name;

			resourceBytes = null;
			streamOffset = 0;

			resourceStream = openStream( currentResource );

			// Header layout: item count (u16), block count (u16), then one u16 start index per
			// block, all little-endian.
			blockCount = (short)readUnsignedShort();
			indexOffsets = new short[indexCount = (short)readUnsignedShort()];

			for( int i = 0; i < indexCount; i++ )
				indexOffsets[i] = (short)readUnsignedShort();

			currentBlock = 0;

			buildBlockPositions();
		}
	}

	private static byte[] resourceBytes;
	private static int streamOffset;

	private static InputStream openStream( String resName ) {
		InputStream istr = null;

		if( loadState == 3 )
			istr = new ByteArrayInputStream( resourceBytes, streamOffset, resourceBytes.length - streamOffset );
		else if( loadState == 2 ){

		}
		else if( loadState == 1 )
			istr = openResource( resName );

		return istr;
	}

	static final void releaseResources() {
		closeStream();

		if( loadState == 3 )
			resourceBytes = null;

		System.gc();
	}

	private static final void closeStream() {
		if( resourceStream != null ) {
			try { resourceStream.close(); } catch( Exception ignored ) { }

			resourceStream = null;
		}

		// A new stream starts at offset 0, so the consumed count restarts too.
		bytesConsumed = 0;
	}

	// Positions the stream at the given item and returns its remaining size
	private static int seekToPosition( int position )
	{
		int newBlock;

		// Picks the last block whose first index is not above position. If position is below every
		// offset, this ends at -1.
		for( newBlock = indexCount - 1; newBlock >= 0 && indexOffsets[newBlock] > position; --newBlock )
			;

		if( currentBlock != newBlock )	{
			currentBlock = newBlock;

			releaseResources();

			if( currentBlock == 0 ) {
				String saveResource = currentResource;

				// Clearing currentResource forces loadResource to reopen the base file, because
				// block 0 lives there behind the header.
				currentResource = null;

				loadResource( saveResource );
			}
			else{
				resourceStream = openStream( currentResource + "." + currentBlock  );
				buildBlockPositions();
			}
		}
		else if( resourceStream == null ) {
			if( currentBlock == 0 ) {
				String saveResource = currentResource;

				currentResource = null;

				loadResource( saveResource );
			}
			else
				resourceStream = openStream( currentResource + "." + currentBlock  );
		}

		int blockIndex = position - indexOffsets[currentBlock];

		int itemOffset = blockPositions[blockIndex];
		int itemEnd = blockPositions[blockIndex + 1];
		int itemSize = itemEnd - itemOffset;

		// The stream only moves forward. When it is already past the item, it is reopened at
		// offset 0 and the full offset is skipped; otherwise only the gap is skipped.
		if( bytesConsumed != itemOffset ) {
			if( bytesConsumed > itemOffset )	{
				closeStream();

				if( currentBlock == 0 )
					resourceStream = openStream( currentResource );
				else
					resourceStream = openStream( currentResource + "." + currentBlock );
			}
			else
				itemOffset -= bytesConsumed;

			skipBytes( itemOffset );
		}

		// The first byte of each item is a tag. A value of 127 or more marks a compressed item and
		// leaves the tag minus 127 in lastByte. The returned size excludes this tag byte.
		compressedFlag = false;

		if( itemSize > 0 )	{
			lastByte = readUnsignedByte() & 0xff;

			if( lastByte >= 127 ) {
				lastByte -= 127;
				compressedFlag = true;
			}

			--itemSize;
		}

		return itemSize;
	}

	static final byte[] readBlockBytes( int index ) {
		int size = index;
		return loadResource( size );
	}

	private static void skipBytes( int skipCount ) {
		if( skipCount == 0 )
			return;

		if( loadState == 3 )	{
			bytesConsumed += skipCount;
			try { while( skipCount > 0 )
				skipCount -= resourceStream.skip( skipCount );
			}
			catch( Exception ignored ) { }
		}
		else	{
			// Outside in-memory mode, bytes are skipped by reading them into a 256-byte scratch
			// buffer; readFully keeps the count.
			if( skipBuffer == null )
				skipBuffer = new byte[256];

			for( ; skipCount > 256; skipCount -= 256 )
				readFully( skipBuffer, 0, 256 );

			if( skipCount > 0 )
				readFully( skipBuffer, 0, skipCount );
		}
	}

	private static int readUnsignedByte()  {
		int ret = 0;

		try { ret = resourceStream.read(); }
		catch( Exception ignored ) { }

		// The counter advances even if the read failed, so it tracks where the stream is expected
		// to be.
		++bytesConsumed;

		return ret;
	}

	private static int readUnsignedShort()  {
		return (readUnsignedByte() & 0xff) | ((readUnsignedByte() & 0xff) << 8);
	}

	private static int readFully( byte buffer[], int pos, int len )  {
		int readbytes = 0;
		int remaining = len;

		try {
			while( remaining > 0 ) {
				int count = resourceStream.read( buffer, readbytes, remaining );

				remaining -= count;
				readbytes += count;
			}
		}
		catch( Exception ignored ) { }

		// The full requested length is counted regardless of how many bytes the stream returned.
		bytesConsumed += len;

		return len;
	}

	static final Object readObject( int index ) {
		seekToPosition( index );

		// readStreamByte counts into readCount, so it is reset before every item.
		readCount = 0;

		Object result;

		if( compressedFlag )  {
			byte[] temp = loadResource( index );

			result = readValue( new ByteArrayInputStream(temp) );
		}
		else
		{
			result = readValue( resourceStream );
			// The item was read straight from resourceStream, so its bytes are added to keep
			// bytesConsumed in step with the stream position.
			bytesConsumed += readCount;
		}

		return result;
	}

	static void loadStringTable( String name ) {
		// The table is loaded once; later calls do nothing.
		if( dataChunks != null ) return;

		// The open item stream is saved and restored so loading the table does not disturb it.
		InputStream saveStream = resourceStream;

		resourceStream = openStream(name);
		dataChunks = new byte[readUnsignedByte()][];

		for( int i = 0; i < dataChunks.length; ++i )  {
			// Each string is at most 255 bytes, since its length is stored in one byte.
			int size = readUnsignedByte();
			dataChunks[i] = new byte[size];

			readFully(dataChunks[i], 0, size);
		}

		try { resourceStream.close(); } catch( Exception ignored ) { }
		resourceStream = saveStream;
	}
	static String getString( int index ) {
		// An index past the table, or a decoding failure, yields an empty string.
		if( index >= dataChunks.length ) return "";

		try	 {
			return new String( dataChunks[index], "UTF-8");
		}
		catch( Exception ignored ) {
			return "";
		}
	}

	// Range decoder: decodes one bit and adapts its probability
	private static int decodeBit( int index ) {
		// The range is split in proportion to an 11-bit probability (2048 = certain). With range
		// 0xFFFFFFFF and probability 1024, bound is 0x1FFFFF * 1024 = 0x7FFFFC00, about half.
		long bound = (rangeValue >> 11) * probabilities[index];
		int bit;

		if( codeValue < bound ) 	{
			rangeValue = bound;
			// A 0 moves the probability 1/32 of the way toward 2048; a 1 moves it 1/32 toward 0.
			probabilities[index] += (2048 - probabilities[index]) >> 5;
			bit = 0;
			// Once the range drops below 2^24, one input byte is shifted in so the top byte of the
			// range stays filled. Each call reads at most one byte from inputBuffer.
			if( rangeValue < 1<<24 )  	{
				codeValue = (codeValue << 8) | (inputBuffer[inputPos++] & 255);
				rangeValue <<= 8;
			}
		}
		else  {
			rangeValue -= bound;
			codeValue -= bound;
			probabilities[index] -= probabilities[index] >> 5;
			bit = 1;
			if( rangeValue < 1<<24 ) {
				codeValue = (codeValue << 8) | (inputBuffer[inputPos++] & 255);
				rangeValue <<= 8;
			}
		}

		return bit;
	}
	/**
	 * Walks a binary tree from node 1, so a 3-bit tree visits nodes 1..15 and ends at 8..15.
	 * Subtracting 1 << numBits maps that to 0..7.
	 */
	private static int decodeBitTree( int base, int numBits ) {
		int i =  1;

		for( int j = numBits; j > 0; --j )
			i = 2 * i + decodeBit(base + i);

		return i - (1 << numBits);
	}

	/**
	 * Two choice bits pick the low range (0-7) or mid range (8-15), each with eight tree slots per
	 * posState, or the high range (16-271) from an 8-bit tree. The low trees start at indexBase +
	 * 2 and the mid trees 128 slots later.
	 */
	private static int decodeLength( int indexBase, int posState ) {
		int len;

		if( decodeBit(indexBase) == 0 )
			len = decodeBitTree(indexBase + 2 + (posState << 3), 3);
		else if( decodeBit(indexBase + 1) == 0 )
			len = 8 + decodeBitTree(indexBase + 2 + 128 + (posState << 3), 3);
		else
			len = 16 + decodeBitTree(indexBase + 2 + 128 + 128, 8);

		return len;
	}

	/**
	 * The first decoded bit becomes the least significant bit of the result.
	 */
	private static int decodeReverseBits( int base, int numBits )  {
		int i = 1;
		int result = 0;

		for( int j = 0; j < numBits; ++j )	{
			int k = decodeBit(base + i);

			i = 2 * i + k;
			result |= k << j;
		}

		return result;
	}
	static int screenHeight = 240;

	static final int getClipStart( javax.microedition.lcdui.Graphics g, boolean yAxis ) {
		return yAxis ? g.getClipY() : g.getClipX();
	}

	static final int getClipEnd( javax.microedition.lcdui.Graphics g, boolean yAxis )
	{
		return yAxis ? BitmapFont.lastPaintTime - g.getClipX() - g.getClipWidth() : g.getClipY();
	}

	static final int getClipExtent( javax.microedition.lcdui.Graphics g, boolean yAxis )
	{
		return yAxis ? g.getClipHeight() : g.getClipWidth();
	}

	static final int getClipSize( javax.microedition.lcdui.Graphics g, boolean yAxis )
	{
		return yAxis ? g.getClipWidth() : g.getClipHeight();
	}

	/**
	 * These helpers draw in a frame turned a quarter turn: y is reflected against
	 * BitmapFont.lastPaintTime and becomes x, x becomes y, and width and height swap.
	 */
	static final void clipRectMirrored( javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, boolean yAxis ) {
		g.clipRect(BitmapFont.lastPaintTime - y - height, x, height, width);
	}

	static final void setClipMirrored( javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, boolean yAxis ) {
		g.setClip(BitmapFont.lastPaintTime - y - height, x, height, width);
	}

	static final void drawLineMirrored( javax.microedition.lcdui.Graphics g, int x, int y, int xe, int ye, boolean yAxis ) {
		g.drawLine( BitmapFont.lastPaintTime - y - 1, x, BitmapFont.lastPaintTime - ye - 1, xe);
	}

	static final void fillRectMirrored( javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, boolean yAxis ) {
		g.fillRect(BitmapFont.lastPaintTime - y - height, x, height, width);
	}

	static final void drawRectMirrored( javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, boolean yAxis ) {
		// The extra -1 allows for drawRect covering height + 1 pixels.
		g.drawRect(BitmapFont.lastPaintTime - y - height - 1, x, height, width);
	}

	static final void drawRoundRectMirrored( javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, int cr, int ca, boolean yAxis ) {
		g.drawRoundRect(screenHeight - y - height, x, height, width, ca, cr);
	}

	static final void fillRoundRectMirrored( javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, int cr, int ca, boolean yAxis ) {
		g.fillRoundRect(screenHeight - y - height, x, height, width, 20, 20);
	}

	static final void fillArcMirrored( javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle, boolean yAxis ) {
		// The start angle is turned back by 90 degrees to match the rotated frame.
		g.fillArc((BitmapFont.lastPaintTime - y) - height, x, height, width, startAngle - 90, arcAngle);
	}

	static final void drawArcMirrored( javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle, boolean yAxis ) {
		g.drawArc((BitmapFont.lastPaintTime - y) - height, x, height, width, startAngle - 90, arcAngle);
	}

	static final void drawImageSafe( javax.microedition.lcdui.Graphics g, javax.microedition.lcdui.Image img, int x, int y, int anchor, boolean yAxis ) {
		try {
			// The image is always anchored at TOP|LEFT (20). Any exception, such as from a null
			// image, is swallowed.
			g.drawImage( img, x, y, 20 );
		}
		catch( Exception ignored ) {
		}
	}

	static final void fillTriangleMirrored( javax.microedition.lcdui.Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, boolean yAxis ) {
		// The edges are drawn as lines first so the outline pixels are always painted along with
		// the fill.
		drawLineMirrored( g, x1, y1, x2, y2, true );
		drawLineMirrored( g, x1, y1, x3, y3, true );
		drawLineMirrored( g, x3, y3, x2, y2, true );

		g.fillTriangle(BitmapFont.lastPaintTime - y1 - 1, x1, BitmapFont.lastPaintTime - y2 - 1, x2, BitmapFont.lastPaintTime - y3 - 1, x3);
	}

	static final void drawRgbMirrored( javax.microedition.lcdui.Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean yAxis, int transform, int anchor, boolean rotate ) {
		if( rotate ) {
			int mirroredExtent = height;

			// A rotated transform swaps the meaning of both flip bits
			if(( transform & 4 ) != 0 ) {
				mirroredExtent = width;

				int bits = transform & ~4;

				if(( bits & 2 ) != 0 )
					bits &= ~2;
				else
					bits |= 2;

				if(( bits & 1 ) != 0 )
					transform = bits & ~1;
				else
					transform = bits | 1;
			}
			else
				transform |= 4;

			// The position is rotated the same way as the other mirrored helpers, using the extent
			// that applies after the transform.
			int oldX = x;
			x = BitmapFont.lastPaintTime - y - mirroredExtent;
			y = oldX;
		}

		if( transform != 0 ) {
			int savedWidth = 0;

			if(( transform & 4 ) != 0 ) {
				savedWidth = width;
				width = height;
				height = scanlength;
				scanlength = width;
			}

			rgbData = BitmapFont.transformPixels( rgbData, width, height, transform, null );

			if(( transform & 4 ) != 0 )
				height = savedWidth;
		}

		g.drawRGB( rgbData, offset, scanlength, x, y, width, height, processAlpha );
	}

	static final void getImageRgb( javax.microedition.lcdui.Image image, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height ) {
		image.getRGB( rgbData, offset, scanlength, x, y, width, height );
	}

	static int writeByte(byte[] arr, int pos, byte val) {
		arr[pos++] = val;
		return pos;
	}

	/**
	 * All writers store values little-endian and return the position after the last byte. For
	 * example, 0x1234 becomes 0x34, 0x12 and pos advances by 2.
	 */
	static int writeShort(byte[] arr, int pos, short val) {
		arr[pos++] = (byte)val;
		arr[pos++] = (byte)(val >>> 8);
		return pos;
	}

	static int writeInt(byte[] array, int pos, int val) {
		array[pos++] = (byte) (val);
		array[pos++] = (byte) (val >>> 8);
		array[pos++] = (byte) (val >>> 16);
		array[pos++] = (byte) (val >>> 24);

		return pos;
	}

	static int writeLong(byte[] array, int pos, long val) {
		array[pos++] = (byte) ((val) & 0xFF);
		array[pos++] = (byte) ((val >>> 8) & 0xFF);
		array[pos++] = (byte) ((val >>> 16) & 0xFF);
		array[pos++] = (byte) ((val >>> 24) & 0xFF);
		array[pos++] = (byte) ((val >>> 32) & 0xFF);
		array[pos++] = (byte) ((val >>> 40) & 0xFF);
		array[pos++] = (byte) ((val >>> 48) & 0xFF);
		array[pos++] = (byte) ((val >>> 56) & 0xFF);

		return pos;
	}

	static byte readByte(byte[] array, int pos) {
		return (array[pos]);
	}

	static short readShort(byte[] array, int pos) {
		return (short) ( (array[pos++] & 0xFF) | ((array[pos] & 0xFF) << 8) );
	}

	static int readInt(byte[] array, int pos) {
		return (array[pos++] & 0xFF) | ((array[pos++] & 0xFF) << 8) | ((array[pos++] & 0xFF) << 16) | ((array[pos] & 0xFF) << 24);
	}

	static long readLong(byte[] array, int pos) {
		return (long) (array[pos++] & 0xFF) | ((long) (array[pos++] & 0xFF) << 8) | ((long) (array[pos++] & 0xFF) << 16) | ((long) (array[pos++] & 0xFF) << 24) |
		       ((long) (array[pos++] & 0xFF) << 32) | ((long) (array[pos++] & 0xFF) << 40) | ((long) (array[pos++] & 0xFF) << 48) | ((long) (array[pos] & 0xFF) << 56);
	}

	static void copyArray(Object src, int srcOffset, Object dst, int dstOffset, int size) {
		System.arraycopy(src, srcOffset, dst, dstOffset, size);
	}

	static int writeByteArray(byte[] dstArray, int pos, byte[] srcArray) {
		copyArray( srcArray, 0, dstArray, pos, srcArray.length);
		pos += srcArray.length;

		return pos;
	}

	/**
	 * Copies srcArray.length bytes from dstArray starting at pos into srcArray.
	 */
	static int readByteArray(byte[] dstArray, int pos, byte[] srcArray) {
		copyArray(dstArray, pos, srcArray, 0, srcArray.length);
		pos += srcArray.length;

		return pos;
	}

	// Reads a typed value: header low bits give the element type, high nibble the element width or nesting
	private static Object readValue( InputStream inStream ) {
		Object result = null;

		try	 {
			int header = readStreamByte( inStream );

			// Header bits 0-2 hold the type, bit 3 selects a 16-bit count over an 8-bit count, and
			// bits 4 and up hold the label. For example, 0x1A gives type 2, a 16-bit count and
			// label 1: an int[] stored as signed shorts.
			int label = header >> 4;
			int type = header & 7;
			int size;

			if(( header & 8 ) != 0 )
				size = readStreamShort(inStream);
			else
				size = readStreamByte(inStream);

			switch( type )   {
				case 0:
					{
						byte[] arr = new byte[size];
						for( int i = 0; i < size; i++ )
							arr[i] = (byte)readStreamByte(inStream);

						result = arr;

						break;
					}
				case 1:
					{
						short[] arr = new short[size];

						// Label 0 stores each element as one signed byte, sign-extended on read.
						if( label == 0 )
							for( int i = 0; i < size; i++ )
								arr[i] = (byte)readStreamByte( inStream );
						else
							for( int i = 0; i < size; i++ )
								arr[i] = (short)readStreamShort( inStream );

						result = arr;

						break;
					}
				case 2:
					{
						int[] arr = new int[size];

						if( label == 0 )
							for( int i = 0; i < size; i++ )
								arr[i] = (byte)readStreamByte( inStream );
						else if( label == 1 )
							for( int i = 0; i < size; i++ )
								arr[i] = (short)readStreamShort( inStream );
						else
							for( int i = 0; i < size; i++ )
								arr[i] = readStreamInt( inStream );

						result = arr;

						break;
					}
				default:
					{
						Object[] arr;
						int type2 = type & 3;

						switch( type2 ) 		{
							case 0:
								// Label 2 gives a two-level array and any other label a
								// three-level one. Each element is read recursively with its own
								// header.
								if( label == 2 )
									arr = new byte[size][];
								else
									arr = new byte[size][][];
								break;
							case 1:
								if( label == 2 )
									arr = new short[size][];
								else
									arr = new short[size][][];
								break;
							default:
								if( label == 2 )
									arr = new int[size][];
								else
									arr = new int[size][][];
								break;
						}

						for( int i = 0; i < size; i++ )
							arr[i] = readValue( inStream );

						result = arr;

						break;
					}
			}
		}
		catch( Exception ignored ) { }

		return result;
	}

	private static int readStreamByte( InputStream inStream ) throws IOException {
		int byteRead = inStream.read();

		// End of stream (-1) is not counted.
		if( byteRead >= 0 )
			readCount++;

		return byteRead;
	}

	private static int readStreamShort( InputStream inStream ) throws IOException {
		return (readStreamByte( inStream ) & 0xff) | ((readStreamByte( inStream ) & 0xff) << 8);
	}

	private static int readStreamInt( InputStream inStream ) throws IOException {
		return (readStreamByte( inStream ) & 0xff) | ((readStreamByte(inStream) & 0xff) << 8) | ((readStreamByte( inStream ) & 0xff) << 16) | ((readStreamByte( inStream ) & 0xff) << 24);
	}

	private static int readStreamFully( InputStream inStream, byte[] buffer, int pos, int count ) {
		int readbytes = 0;
		int remaining = count;

		try {
			while( remaining > 0 ) {
				int read = inStream.read( buffer, readbytes, remaining );

				remaining -= read;
				readbytes += read;
			}
		}
		catch( Exception ignored ) { }

		readCount += count;

		return count;
	}

	private static byte[] intsToBytes( int[] intArray, boolean trimNulls, byte[] altArray ) {
		byte[] byteArray = null;

		int size = intArray.length << 2;
		int nullCount;

		// When set, the last element holds the real byte length
		if( trimNulls )	{
			nullCount = size;
			// The last int holds the byte length. A length larger than the array's total byte
			// capacity yields null.
			size = intArray[intArray.length - 1];
			if( size > nullCount )
				return null;
		}

		byteArray = new byte[size];

		for( int i = 0; i < size; i++ )
			byteArray[i] = (byte)(intArray[i >>> 2] >>> ((i & 3) << 3));

		return byteArray;
	}

	private static int[] bytesToInts( byte[] byteArray, boolean addSize, int[] altArray ) {
		int[] intArray;

		// Rounds up, so 5 bytes need 2 ints, plus one more holding 5 when addSize is set.
		int pos = (byteArray.length & 3) == 0 ? byteArray.length >>> 2 : (byteArray.length >>> 2) + 1;

		if( addSize )	{
			intArray = new int[pos + 1];
			intArray[pos] = byteArray.length;
		}
		else
			intArray = new int[pos];

		int size = byteArray.length;

		for( int i = 0; i < size; i++ )
			intArray[i >>> 2] |= (0xff & byteArray[i]) << ((i & 3) << 3);

		return intArray;
	}
}
