/*
 * Checks little-endian writing and reading, full reads and skips over a stream that moves one byte
 * per call, and reading resources and entries of the l.wad resource.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class StreamUtilTest {

	/** A stream that hands out one byte a call, as a slow one may. */
	static InputStream trickle(byte[] data) {
		// Both bulk read and skip move at most one byte per call, so readFully, skipFully and
		// TextMenuCanvas.readFully must loop to finish.
		return new ByteArrayInputStream(data) {
			public int read(byte[] buffer, int offset, int length) {
				return super.read(buffer, offset, Math.min(length, 1));
			}

			public long skip(long n) {
				return super.skip(Math.min(n, 1));
			}
		};
	}

	@Test
	public void valuesAreLittleEndian() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamUtil.writeInt(out, 0x12345678);
		StreamUtil.writeShort(out, (short) -2);
		byte[] bytes = out.toByteArray();
		// 0x12345678 is written low byte first; the short -2 becomes FE FF.
		assertArrayEquals(new byte[] {0x78, 0x56, 0x34, 0x12, (byte) 0xFE, (byte) 0xFF}, bytes);
		InputStream in = new ByteArrayInputStream(bytes);
		assertEquals(0x12345678, StreamUtil.readInt(in));
		assertEquals(-2, StreamUtil.readShort(in));
		// readChar reads the same two bytes unsigned: 0xFFFE where readShort gives -2.
		assertEquals(0xFFFE, StreamUtil.readChar(new ByteArrayInputStream(bytes, 4, 2)));
	}

	@Test
	public void readsAndSkipsWholeLengthsAcrossShortReads() throws Exception {
		InputStream in = trickle(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9});
		byte[] head = new byte[3];
		assertTrue(StreamUtil.readFully(in, head));
		assertArrayEquals(new byte[] {1, 2, 3}, head);
		StreamUtil.skipFully(in, 3);
		byte[] tail = new byte[2];
		TextMenuCanvas.readFully(in, tail, 2);
		assertArrayEquals(new byte[] {7, 8}, tail);
		// Only one byte is left, so a two-byte read returns false.
		assertFalse(StreamUtil.readFully(in, new byte[2]));
	}

	@Test
	public void resourcesAndTheirEntriesAreRead() throws Exception {
		Phone.start();
		byte[] wad = StreamUtil.readResource("/l.wad");
		assertEquals(5, wad[3]);
		assertEquals('B', StreamUtil.readResourceAt(0, "/n.bmp")[0]);
		// A missing resource gives null rather than an exception.
		assertNull(StreamUtil.readResource("/missing"));

		InputStream entry = TextMenuCanvas.openResourceEntry("l.wad", 2);
		ByteArrayOutputStream rest = new ByteArrayOutputStream();
		for (int b = entry.read(); b != -1; b = entry.read()) {
			rest.write(b);
		}
		assertEquals("Indietro", new String(rest.toByteArray(), "UTF-8").split("\r\n")[101]);
	}
}
