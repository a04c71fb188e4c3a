/*
 * Recolors a paletted PNG in place, without decoding its pixels, by walking its chunks and
 * overwriting the PLTE and tRNS data from the {a, r, g, b} table. After each edit, writeCrc
 * recomputes that chunk's checksum using a lookup table built once and shared.
 */
package game;

public final class PNGLoader
{
	private static int[] crcTable;

	// rewrites the palette (PLTE) and its transparency (tRNS) from the {a, r, g, b} table, in place
	public static final void recolor(byte[] png, short[][] table)
	{
		// Skips the 8-byte PNG signature before the first chunk.
		int pos = 8;

		// Each chunk needs 8 bytes for its length and type; the loop also ends here if no IEND is
		// found.
		while (pos + 8 <= png.length)
		{
			int length = readInt(png, pos);
			int type = readInt(png, pos + 4);
			int data = pos + 8;

			if (type == 0x504C5445) // PLTE
			{
				// Writes only as many entries as both the table and the chunk hold: a 13-entry
				// table into a 30-byte PLTE writes 10.
				for (int i = 0; i < table.length && i * 3 + 2 < length; i++)
				{
					png[data + i * 3] = (byte)table[i][1];
					png[data + i * 3 + 1] = (byte)table[i][2];
					png[data + i * 3 + 2] = (byte)table[i][3];
				}
				writeCrc(png, pos + 4, length + 4);
			}
			else if (type == 0x74524E53) // tRNS
			{
				for (int i = 0; i < table.length && i < length; i++)
				{
					png[data + i] = (byte)table[i][0];
				}
				writeCrc(png, pos + 4, length + 4);
			}
			else if (type == 0x49454E44) // IEND
			{
				return;
			}

			// Skips the data and the 4-byte CRC: a chunk at 8 with length 13 puts the next one at
			// 33.
			pos = data + length + 4;
		}
	}

	private static int readInt(byte[] data, int pos)
	{
		return (0xFF & data[pos]) << 24 | (0xFF & data[pos + 1]) << 16 | (0xFF & data[pos + 2]) << 8 | 0xFF & data[pos + 3];
	}

	private static void writeCrc(byte[] data, int start, int length)
	{
		if (crcTable == null)
		{
			crcTable = new int[256];
			for (int n = 0; n < 256; n++)
			{
				int c = n;
				for (int k = 0; k < 8; k++)
				{
					c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
				}
				crcTable[n] = c;
			}
		}

		// Standard CRC-32 over the type and data, stored right after the data as the chunk's CRC
		// field.
		int crc = 0xFFFFFFFF;
		for (int i = start; i < start + length; i++)
		{
			crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
		}
		crc ^= 0xFFFFFFFF;

		int end = start + length;
		data[end] = (byte)(crc >>> 24);
		data[end + 1] = (byte)(crc >>> 16);
		data[end + 2] = (byte)(crc >>> 8);
		data[end + 3] = (byte)crc;
	}
}
