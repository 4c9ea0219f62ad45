/*
 * Static helpers for a MIDP game. They cover readers that decode length-prefixed arrays and
 * strings from resource streams through DataInputStream, and random-number helpers built on one
 * shared Random. Small byte-array list operations treat -1 as an empty marker, and there is digit
 * and rectangle arithmetic and a PNG rebuilder. buildPng reads a compact image resource and writes
 * the PNG bytes into a buffer, recording each chunk's offset and length in the static chunks
 * table. It then patches the chunk CRCs through writeCrc, and loadPngImage hands the bytes to
 * Image.createImage. The static chunks, buffer and crcTable fields are shared by every call.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtils {

	/**
	 * Three system fonts, indexed 0 small, 1 medium, 2 large.
	 */
	public static final Font FONTS[] = new Font[] {
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE)
		};
	
	private static Random r = new Random();

	/**
	 * Stream layout: a big-endian short row count, then for each row a short length followed by
	 * that many bytes. A negative count keeps the caller's array and refills its rows. On a read
	 * error the exception is printed and the partly filled array is returned.
	 */
	public static final byte[][] readByteArrays(InputStream is, byte[][] objects) {
		try {
			DataInputStream dis = new DataInputStream(is);
			short s;
			if ((s = dis.readShort()) >= 0) {
				objects = new byte[s][];
			}
			
			for (int i = 0; i < objects.length; i++) {
				objects[i] = new byte[dis.readShort()];
				for (int j = 0; j < objects[i].length; j++) {
					objects[i][j] = dis.readByte();
				}
			}
			
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		
		return objects;
	}

	/**
	 * Lazily built 256-entry lookup table for writeCrc; null until the first CRC is computed.
	 */
	private static int[] crcTable;

	/**
	 * The name is resolved against the String class, so a name starting with "/" is taken from the
	 * root of the application's resources. The result is null when the resource is not found or
	 * the lookup throws.
	 */
	public static final InputStream getResourceStream(String name) {
		try {
			return "".getClass().getResourceAsStream(name);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same layout as readByteArrays, but every element is a short; a null stream returns the given
	 * array unchanged.
	 */
	public static final short[][] readShortArrays(InputStream is, short[][] objects) {
		if (is == null) {
			return objects;
		}
		
		try {
			DataInputStream dis = new DataInputStream(is);
			short s;
			if ((s = dis.readShort()) >= 0) {
				objects = new short[s][];
			}
			
			for (int i = 0; i < objects.length; i++) {
				objects[i] = new short[dis.readShort()];
				for (int j = 0; j < objects[i].length; j++) {
					objects[i][j] = dis.readShort();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return objects;
	}

	/**
	 * Same layout as readByteArrays with int elements; row lengths are still read as shorts.
	 */
	public static final int[][] readIntArrays(InputStream is, int[][] objects) {
		try {
			DataInputStream dis = new DataInputStream(is);
			short s;
			if ((s = dis.readShort()) >= 0) {
				objects = new int[s][];
			}
			
			for (int i = 0; i < objects.length; i++) {
				objects[i] = new int[dis.readShort()];
				for (int j = 0; j < objects[i].length; j++) {
					objects[i][j] = dis.readInt();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return objects;
	}

	/**
	 * Returns null instead of throwing when the image cannot be created.
	 */
	public static final Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public static final int indexOfInt(int value, int[] array) {
		for (int i = 0; i < array.length; i++)
			if (array[i] == value)
				return i;
		
		return -1;
	}
	
	/**
	 * Random.nextInt() may be negative, so the remainder lies in (-mod, mod); callers apply
	 * Math.abs to fold it into [0, mod). For example a draw of -7 with mod 5 gives -2, which
	 * becomes 2.
	 */
	private static int randomMod(int mod) {
		return r.nextInt() % mod;
	}
	
	/** Return a random integer in the range [0,max) */
	public static final int randomAbs(int max) {
		return Math.abs(randomMod(max));
	}

	/** Return a random integer in the range [0,5], skipping the value excludedValue */
	public static final int randomSmall(int excludedValue, int padding) {
		int rand;
		if ((rand = Math.abs(randomMod(5))) >= excludedValue) {
			rand++;
		}		
		return rand;
	}
	
	/** Return an integer in the range [min,max] */
	public static final int randomRange(int min, int max) {
		return Math.abs(randomMod(max - min + 1)) + min;
	}

	/**
	 * Counts every entry not equal to -1 across the whole array, not just a leading run.
	 */
	public static final int countNonEmpty(byte[] array) {
		int count = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i] != -1) count++;
		}
		return count;
	}

	/**
	 * Scans the full array length; the size argument does not bound the count.
	 */
	public static final int countOnes(byte[] array, int size) {
		int ones = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i] == 1) {
				ones++;
			}
		}
		
		return ones;
	}
	
	public static final boolean hasNonZero(byte[] array, int size) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] != 0) {
				return true;
			}
		}
		
		return false;
	}

	public static final int absValue(int number) {
		return Math.abs(number);
	}

	/**
	 * Layout: a short count, then for each string a signed length byte followed by that many
	 * shorts, each cast to one char. The count is always used and the stream is closed after a
	 * full read. A length byte above 127 reads as negative, which yields an empty string.
	 */
	public static final String[] readStrings(InputStream is, String[] stringData) {
		StringBuffer stringBuffer = new StringBuffer();
		try {
			DataInputStream dis = new DataInputStream(is);
			short s = dis.readShort();
			
			stringData = new String[s];
			for (int i = 0; i < stringData.length; i++) {
				byte length = dis.readByte();
				for (int j = 0; j < length; j++)
					stringBuffer.append((char)dis.readShort());
				
				stringData[i] = stringBuffer.toString();
				// A new buffer per string keeps characters of the previous string out of the next
				// one.
				stringBuffer = new StringBuffer();
			}
			
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return stringData;
	}

	/**
	 * Two-level form of readStrings. A short row count of zero returns null, and a negative count
	 * refills the caller's rows. Each row then has a short string count and strings encoded as in
	 * readStrings. This method does not close the stream.
	 */
	public static final String[][] readStringTable(InputStream is, String[][] matrix) {
		StringBuffer stringBuffer = new StringBuffer();
		try {
			DataInputStream dis = new DataInputStream(is);
			short s;
			if ((s = dis.readShort()) == 0) {
				return null;
			}

			if (s > 0) {
				matrix = new String[s][];
			}
			
			for (int i = 0; i < matrix.length; i++) {
				matrix[i] = new String[dis.readShort()];
				for (int j = 0; j < matrix[i].length; j++) {
					byte length = dis.readByte();
					for (int k = 0; k < length; k++)
						stringBuffer.append((char)dis.readShort());
					
					matrix[i][j] = stringBuffer.toString();
					stringBuffer = new StringBuffer();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		 
		return matrix;
	}

	/** Computes the CRC-32 over a PNG chunk's type and data and stores it after the chunk */
	private static final void writeCrc(byte[] pngBytes, int offset, int chunkLength) {
		int crcLength = chunkLength + 4;
		int crcStart = offset + 4;
		int crc = -1;
		// Standard reflected CRC-32 table for polynomial 0xEDB88320, built once and reused by
		// later calls.
		if (crcTable == null) {
			crcTable = new int[256];
			for (int i = 0; i < 256; i++) {
				int value = i;
				for (int k = 0; k < 8; k++)
					if ((value & 0x1) == 1) {
						value = value >>> 1 ^ 0xEDB88320;
					} else {
						value >>>= 1;
					} 
				crcTable[i] = value;
			}
		}
		for (int n = crcStart; n < crcStart + crcLength; n++)
			crc = crcTable[(crc ^ pngBytes[n]) & 0xFF] ^ crc >>> 8;
		// Final inversion; together with the -1 starting value this gives the CRC-32 the PNG
		// format requires.
		crc = crc ^ 0xFFFFFFFF;
		pngBytes[offset + 8 + chunkLength] = (byte)(crc >>> 24);
		pngBytes[offset + 8 + chunkLength + 1] = (byte)(crc >> 16);
		pngBytes[offset + 8 + chunkLength + 2] = (byte)(crc >> 8);
		pngBytes[offset + 8 + chunkLength + 3] = (byte)crc;
	}

	/**
	 * buildPng returns null after a read error; the length access then throws a
	 * NullPointerException to the caller.
	 */
	public static final Image loadPngImage(String path) {
		byte[] pngBytes = buildPng(path);
		return Image.createImage(pngBytes, 0, pngBytes.length);
	}

	/**
	 * Offset and data length of each written chunk, filled by buildPng and read by its CRC loop;
	 * replaced by a fresh 20x2 table on each build.
	 */
	private static int[][] chunks = new int[20][2];
	
	/**
	 * Shared output array of toBytes, reallocated only when the requested width changes.
	 */
	private static byte[] buffer = null;
	
	/**
	 * Emits the low byteCount bytes of longValue big-endian: 13 with width 4 uses shifts 24, 16,
	 * 8, 0 and gives 0,0,0,13. The returned array is the shared buffer, so it must be written out
	 * before the next call.
	 */
	private static byte[] toBytes(long longValue, int byteCount) {
		if (buffer == null || buffer.length != byteCount) {
			buffer = new byte[byteCount];
		}
		
		int k = byteCount - 1;
		for (int j = 0; k >= 0; j++) {
			buffer[j] = (byte)(longValue >> (k << 3) & 255L);
			k--;
		}
		
		return buffer;
	}

	/** Rebuilds a complete PNG file from the stripped image resource format */
	private static byte[] buildPng(String path) {
		byte[] pngBytes = null;
		try {
			int currentLength = 0, chunkCount = 0;
			InputStream in = "".getClass().getResourceAsStream(path);
			DataInputStream dataIn = new DataInputStream(in);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			// Eight fixed leading bytes, then the first chunk's length, 13, and its type.
			out.write(toBytes(-1991225785L, 4));
			out.write(toBytes(218765834L, 4));
			out.write(toBytes(13L, 4));
			out.write(toBytes(1229472850L, 4));
			// Width and height come straight from the resource, followed by one byte copied
			// unchanged.
			out.write(toBytes(dataIn.readInt(), 4));
			out.write(toBytes(dataIn.readInt(), 4));
			out.write(dataIn.readByte()); 

			byte colourType = dataIn.readByte();
			chunks = new int[20][2];
			
			// The colour-type byte plus three zero bytes complete the 13 data bytes (4+4+1+1+3);
			// the zero word after them is a CRC placeholder that writeCrc overwrites.
			out.write(colourType); out.write(toBytes(0L, 3));
			out.write(toBytes(0L, 4));
			
			// Each chunk takes its data length plus 12 bytes (length, type, CRC), so after the
			// first chunk at offset 8 the next starts at 8+13+12 = 33.
			chunks[0][0] = 8;
			chunks[0][1] = 13;
			int pos = 8 + chunks[0][1] + 12;
			chunkCount++;
			
			// For colour type 3 the resource holds a length-prefixed block that is copied whole as
			// its own chunk.
			if (colourType == 3) {
				currentLength = dataIn.readInt();
				out.write(toBytes(currentLength, 4));
				out.write(toBytes(1347179589L, 4));
				byte[] temp = new byte[currentLength];
				for (int i = 0; i < temp.length; i++) {
					temp[i] = (byte)dataIn.read();
				}
				out.write(temp);
				
				out.write(toBytes(0L, 4));
				chunks[1][0] = pos;
				chunks[1][1] = currentLength;
				pos += chunks[1][1] + 12;
				chunkCount++;
				// This int is either a chunk type constant, handled below, or the length of the
				// image data itself.
				currentLength = dataIn.readInt();
				
				if (currentLength == 1951551059) {
					// This chunk is expanded from two bytes: a count, where 0 means 256, and one
					// index. The output has count bytes of 255 except 0 at that index, so count 4
					// with index 1 gives 255,0,255,255.
					int trnsLength = dataIn.read();
					if (trnsLength == 0) {
						trnsLength = 256;
					}
					out.write(toBytes(trnsLength, 4));
					out.write(toBytes(1951551059L, 4));
					int transparentIndex = dataIn.read();
					for (int i = 0; i < trnsLength; i++) {
						if (i == transparentIndex) {
							out.write(0);
						} else {
							out.write(255);
						}
					}
					
					out.write(toBytes(0L, 4));
					chunks[2][0] = pos;
					chunks[2][1] = trnsLength;
					pos += chunks[2][1] + 12;
					chunkCount++;
					currentLength = dataIn.readInt();
				} else {
					// pos is not advanced here because the next chunk written is the data chunk,
					// which begins at this same position.
					chunks[2][0] = pos;
					chunks[2][1] = currentLength;
					chunkCount++;
				}
			} else if (colourType == 6) {
				// Colour type 6 has no extra chunk; the next int is the data length. Any other
				// colour type leaves currentLength at 0 and writes an empty data chunk.
				currentLength = dataIn.readInt();
			} 
			
			out.write(toBytes(currentLength, 4));
			out.write(toBytes(1229209940L, 4));
			
			byte[] temp = new byte[currentLength];
			
			for (int i = 0; i < temp.length; i++) {
				temp[i] = (byte)dataIn.read();
			}
			
			out.write(temp);
			
			out.write(toBytes(0L, 4));
			// The data chunk's entry uses chunkCount, so it lands after however many chunks the
			// colour type produced.
			chunks[chunkCount][0] = pos;
			chunks[chunkCount][1] = currentLength;
			chunkCount++;
			
			// Closing chunk with zero length, its type and a fixed CRC; it is never entered into
			// chunks, so writeCrc leaves it unchanged.
			out.write(toBytes(0L, 4));
			out.write(toBytes(1229278788L, 4));
			out.write(toBytes(-1371381630L, 4));
			
			pngBytes = out.toByteArray();
			
			in.close();
			out.close();
			
			// CRCs can be patched only once the whole file is in one array, which is why this runs
			// after toByteArray.
			for (int i = 0; i < chunkCount; i++) {
				writeCrc(pngBytes, chunks[i][0], chunks[i][1]);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return pngBytes;
	}

	/**
	 * Zeroes the whole array regardless of size; a null array is ignored.
	 */
	public static void clearInts(int[] array, int size) {
		if (array == null) return;
		for (int i = 0; i < array.length; i++) {
			array[i] = 0;
		}
	}

	/**
	 * value is truncated to a byte, so -1 stores 0xFF; null is ignored.
	 */
	public static void fillBytes(byte[] array, int value) {
		if (array == null) return;
		for (int i = 0; i < array.length; i++) {
			array[i] = (byte)value;
		}
	}

	/**
	 * Only the matrix itself may be null; each row must exist.
	 */
	public static void fillTable(byte[][] matrix, int value) {
		if (matrix == null) return;
		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < matrix[i].length; j++) {
				matrix[i][j] = (byte)value;
			}
		}
	}

	/**
	 * Column 0 of each row holds an id and column 1 a sort value, with -1 marking empty rows. The
	 * method finds the lowest id not used by the first freeColumn rows, then the first row that is
	 * empty or whose value is at least insertValue. It shifts later rows down and writes only the
	 * id into that row. With values 2,5,-1, inserting 4 returns 1, and row 1's old contents move
	 * to row 2. It returns -1 if insertValue is negative, no id is free, or no row fits.
	 */
	public static int insertSorted(byte[][] matrix, int insertValue, boolean inUse, int freeColumn) {
		if (insertValue < 0) return -1;
		
		// search for free slot
		int freeSlot = -1, insertIndex = -1;
		
		for (int i = 0; i < matrix.length; i++) {
			boolean exists = false;
			// freeColumn must not exceed matrix.length, since it indexes rows.
			for (int k = 0; k < freeColumn; k++) {
				if (i == matrix[k][0]) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				freeSlot = i;
				break;
			}
		}
		
		if (freeSlot >= 0) {
			// found a free slot
			for (int i = 0; i < matrix.length; i++) {
				if (matrix[i][1] == -1) {
					insertIndex = i;
					break;
				}
				if (i == 0) {
					if (insertValue < matrix[i][1] || insertValue == matrix[i][1]) {
						insertIndex = i;
						break;
					}
				}
				if (i > 0) {
					if (insertValue > matrix[i - 1][1]) {
						if (insertValue < matrix[i][1] || insertValue == matrix[i][1] || matrix[i][1] == -1) {
							insertIndex = i;
							break;
						}
					}
				}
			}
			
			if (insertIndex >= 0) {
				// Copying backwards from the second-to-last row moves each row before it is
				// overwritten; the last row's old contents are dropped, and rows with a negative
				// value are not copied.
				for (int i = matrix.length - 2; i >= insertIndex; i--) {
					if (matrix[i][1] >= 0) {
						for (int j = 0; j < matrix[i].length; j++) {
							matrix[i + 1][j] = matrix[i][j];
						}
					}
				}
				
				matrix[insertIndex][0] = (byte)freeSlot;
			}
		}

		return insertIndex;
	}

	/**
	 * Shifts the rows after rowToRemove up within the first rows rows and fills row rows-1 with
	 * -1; rows must be between 1 and matrix.length.
	 */
	public static void removeRow(byte[][] matrix, int rowToRemove, int rows) {
		for (int i = rowToRemove; i < rows - 1; i++)
			for (int j = 0; j < matrix[i].length; j++)
				matrix[i][j] = matrix[i + 1][j];

		for (int i = 0; i < matrix[rows - 1].length; i++)
			matrix[rows - 1][i] = -1;
	}

	/**
	 * Example: [4,7,9,-1] with start 1 and size 3 becomes [4,9,-1,-1].
	 */
	public static void removeAt(byte[] array, int startIndex, int size) {
		for (int i = startIndex; i < size - 1; i++) {
			array[i] = array[i + 1];
		}
		
		array[size - 1] = -1;
	}

	/**
	 * Only the first size entries are searched, and only the first match is removed; returns its
	 * index or -1.
	 */
	public static int removeValue(byte[] array, int value, int size) {
		int index = -1;
		for (int i = 0; i < size; i++)
			if (array[i] == value) {
				index = i;
				break;
			}
		
		if (index >= 0) {
			removeAt(array, index, size);
		}
		
		return index;
	}

	/**
	 * Positions past the end are ignored; a negative position still throws.
	 */
	public static void setAt(byte[] array, int element, int position) {
		if (position < array.length)
			array[position] = (byte)element;
	}

	/**
	 * Stops at the first -1, treating it as the end of the list, so searching for -1 itself always
	 * returns -1.
	 */
	public static int indexOfByte(byte[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == -1) {
				break;
			}
			if (value == array[i]) {
				return i;
			}
		}
		
		return -1;
	}

	public static final boolean rectsIntersect(
		int r1x, int r1y, int r1width, int r1height, 
		int r2x, int r2y, int r2width, int r2height) 
	{
		// Strict comparisons mean rectangles that only share an edge do not intersect: (0,0,10,10)
		// and (10,0,5,5) fail at 0+10 > 10.
		return r1x + r1width > r2x && r1y + r1height > r2y && 
			r2x + r2width > r1x && r2y + r2height > r1y;
	}

	/**
	 * Any negative value falls in the first branch and counts as one digit.
	 */
	public static int digitCount(int value) {
		int count = 0;
		if (value < 10) {
			count = 1;
		} else if (value < 100) {
			count = 2;
		} else if (value < 1000) {
			count = 3;
		} else if (value < 10000) {
			count = 4;
		} else if (value < 100000) {
			count = 5;
		} else if (value < 1000000) {
			count = 6;
		} else if (value < 10000000) {
			count = 7;
		} else if (value < 100000000) {
			count = 8;
		} else if (value < 1000000000) {
			count = 9;
		} else {
			count = 10;
		}

		return count;
	}

	/**
	 * Returns 10 to the power exponent-1, so exponent 1 gives 1 and exponent 2 gives 10; exponent
	 * 0 or below also gives 1.
	 */
	private static int powerOfTen(int exponent) {
		int value = 1;
		for (int i = 0; i < exponent - 1; i++)
			value *= 10;

		return value;
	}

	/**
	 * exponent counts 1-based from the right: digitAt(4725, 2) is 4725 % 100 / 10 = 2.
	 */
	public static int digitAt(int number, int exponent) {
		return number % powerOfTen(exponent + 1) / powerOfTen(exponent);
	}

	/**
	 * Unlike indexOfByte, this scans past -1 entries.
	 */
	public static int indexOfValue(int value, byte[] array) {
		for (int i = 0; i < array.length; i++) {
			if (value == array[i]) {
				return i;
			}
		}
		
		return -1;
	}

	public static short[] readShortArray(InputStream inputStream, short[] array) {
		if (inputStream == null) {
			return array;
		}
		
		try {
			DataInputStream dataInputStream = new DataInputStream(inputStream);
			short sizeX = dataInputStream.readShort();
			short sizeY = dataInputStream.readShort();

			if (sizeX >= 0) {
				// Flat layout: 3 by 4 gives 12 shorts in stream order; a negative sizeX reuses the
				// caller's array.
				array = new short[sizeX * sizeY];
			}

			for (int i = 0; i < array.length; i++) {
				array[i] = dataInputStream.readShort();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return array;
	}

	public static short[][] readShortMatrix(InputStream inputStream, short[][] matrix) {
		if (inputStream == null) {
			return matrix;
		}
		
		try {
			DataInputStream dataInputStream = new DataInputStream(inputStream);
			short sizeX = dataInputStream.readShort();
			short sizeY = dataInputStream.readShort();

			if (sizeX >= 0) {
				matrix = new short[sizeX][];
			}

			for (int i = 0; i < matrix.length; i++) {
				// Each row holds sizeY times a per-row short count, so sizeY 2 and a count of 5
				// give 10 shorts.
				matrix[i] = new short[sizeY * dataInputStream.readShort()];
				for (int j = 0; j < matrix[i].length; j++) {
					matrix[i][j] = dataInputStream.readShort();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return matrix;
	}

	public static void fillSequence(byte[] array, int startIndex) {
		for (int i = 0; i < array.length; i++) {
			// startIndex 3 on length 4 yields 3,4,5,6; values wrap once they pass 127.
			array[i] = (byte)(i + startIndex);
		}
	}

	public static void copyBytes(byte[] from, byte[] to) {
		// to must be at least as long as from.
		for (int i = 0; i < from.length; i++) {
			to[i] = from[i];
		}
	}

	public static int randomElement(byte[] values) {
		int count = 0;
		for (int i = 0; i < values.length; i++)
			if (values[i] != -1)
				count++;
			else
				break;

		// Chooses only from the leading run before the first -1; an empty run makes the modulus
		// zero, and randomMod throws ArithmeticException.
		return values[Math.abs(randomMod(count))];
	}

	public static void copyReversed(byte[] from, byte[] to, int length) {
		// to is cleared to -1 first, so from 1,2,3 with length 3 yields 3,2,1 followed by -1
		// entries.
		fillBytes(to, -1);
		for (int i = 0; i < length; i++) {
			to[length - 1 - i] = from[i];
		}
	}

	public static void wrapPosition(BaseScreen baseScreen, int negativeBound, int upperBound, int unusedMin, int unusedMax) {
		// Applies a single shift of one screen size (240 wide, 320 high), so positions more than
		// one size out of range stay out of range.
		if (baseScreen.posX < 0) {
			baseScreen.posX += 240;
		}
		if (baseScreen.posX > 240) {
			baseScreen.posX -= 240;
		}
		if (baseScreen.posY < 0) {
			baseScreen.posY += 320;
		}
		if (baseScreen.posY > 320) {
			baseScreen.posY -= 320;
		}
	}

	public static int hitTestRects(short[] rects, int x, int y) {
		// rects is a flat list of 5-short records: x, y, width, height, id. It returns the id of
		// the first record containing the point, edges included, or -1.
		for (int i = 0; i < rects.length; i += 5) {
			if (x >= rects[i] && x <= rects[i] + rects[i + 2] && y >= rects[i + 1] && y <= rects[i + 1] + rects[i + 3]) {
				return rects[i + 4];
			}
		}
		
		return -1;
	}

	public static void drawMessage(Graphics graphics, String text, int x, int lines, int y, int width, Font font) {
		graphics.setColor(0xff0000);
		graphics.setFont(font);
		graphics.setClip(0, 0, 240, 320);
		// The text is drawn in red with its bottom-left corner at x and a fixed baseline of 285;
		// y, lines and width do not affect the output.
		graphics.drawString(text, x, 285, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Digit entries are Java character literals, so '0' to '9' are stored as 48 to 57.
	 */
	public static int[] keyCodes = new int[] {
		-1983, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', -1, -2, -3, -4, -21, -22, -5, 35, 42, -11
	};

	/**
	 * Index n holds 2 to the power n-1 for n from 1 to 32, with 2 to the power 31 wrapping to
	 * Integer.MIN_VALUE; index 0 holds -1.
	 */
	public static final int[] powersOfTwo = new int[]{
		-1, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 
		2048, 4096, 8192, 16384, 32768, 65536, 131072, 
		262144, 524288, 1048576, 2097152, 4194304, 
		8388608, 16777216, 33554432, 67108864, 
		134217728, 268435456, 536870912, 1073741824, 
		-2147483648
	};

	/*
	 * Key codes grouped by game action, indexed by group.
	 */
	public static int[][] keyGroups = new int[][]{
		new int[]{53, -21, -5},
		new int[]{-22, -11},
		new int[]{-21, -22, 53, -5},
		new int[]{-1, 50},
		new int[]{-2, 56},
		new int[]{-3, 52},
		new int[]{-4, 54},
		new int[]{53, -5},
		new int[]{-21},
		new int[]{-22},
		new int[]{49},
		new int[]{51},
		new int[]{55},
		new int[]{57},
		new int[]{48},
		new int[]{42},
		new int[]{35},
		new int[]{50},
	};
	
}
