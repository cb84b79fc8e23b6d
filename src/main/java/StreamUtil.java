import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream and resource I/O utilities.
 */
public final class StreamUtil {

	public StreamUtil() {}

	/**
	 * Skips exactly the specified number of bytes from an input stream.
	 */
	public static final void skipFully(InputStream inputStream, int length) throws Exception {
		// skip may skip fewer bytes than asked, so the running total decides when to stop. A
		// length of 0 or less exits after one call.
		long skipcount = 0;
		int skipsize = length;
		do {
			long size = inputStream.skip(skipsize);
			skipcount += size;
			if (skipcount >= length) {
				break;
			}
			skipsize -= size;
		} while (true);
	}

	/**
	 * Reads exactly buffer.length bytes from an input stream.
	 * @return true if successfully read
	 */
	public static final boolean readFully(InputStream inputStream, byte[] buffer) throws Exception {
		int pos = 0;
		int fullLength = buffer.length;
		int remaining = fullLength;
		do {
			// read may return fewer bytes than asked, so this loops. A short stream returns false
			// with the buffer part filled. An empty buffer returns true.
			int size = inputStream.read(buffer, pos, remaining);
			if (pos >= fullLength || size == -1)
				break;
			pos += size;
			remaining = fullLength - pos;
		} while (true);
		return pos == fullLength;
	}

	/** Loads a resource from the MIDlet JAR by name. */
	private static byte[] loadResource(String resourcePath) {
		InputStream inputStream = null;
		byte[] resourceBytes = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			// getResourceAsStream returns null for a missing resource; the read then throws, is
			// caught, and the method returns null.
			inputStream = TextMenuCanvas.instance.getClass().getResourceAsStream(resourcePath);

			byte[] readBuffer = new byte[256];
			byteArrayOutputStream = new ByteArrayOutputStream();
			int readSize;
			while ((readSize = inputStream.read(readBuffer)) != -1) {
				byteArrayOutputStream.write(readBuffer, 0, readSize);
			}
			resourceBytes = byteArrayOutputStream.toByteArray();
		} catch (Exception e) {
			// Any failure yields null to the caller.
			System.out.println("StreamUtil.readResource: e = " + e);
		}
		try {
			if (inputStream != null) {
				inputStream.close();
			}
			if (byteArrayOutputStream != null) {
				byteArrayOutputStream.close();
			}
			// A collection is requested after every load.
			System.gc();
		} catch (Exception e) {
		}
		return resourceBytes;
	}

	/** Loads a resource from the MIDlet JAR by name. */
	public static final byte[] readResource(String resourcePath) {
		return loadResource(resourcePath);
	}

	/** Writes a 32-bit integer in little-endian byte order. */
	public static final void writeInt(OutputStream outputStream, int value) throws Exception {
		byte[] data = new byte[4];
		// Lowest byte first; for example, 0x12345678 is written as 78 56 34 12.
		data[3] = (byte) ((value >> 24) & 0xFF);
		data[2] = (byte) ((value >> 16) & 0xFF);
		data[1] = (byte) ((value >> 8) & 0xFF);
		data[0] = (byte) ((value >> 0) & 0xFF);
		outputStream.write(data);
	}

	/** Writes a 16-bit short in little-endian byte order. */
	public static final void writeShort(OutputStream outputStream, short value) throws Exception {
		byte[] buffer = new byte[2];
		buffer[1] = (byte) ((value >> 8) & 0xFF);
		buffer[0] = (byte) ((value >> 0) & 0xFF);
		outputStream.write(buffer);
	}

	/** Reads a 32-bit integer from the stream in little-endian byte order. */
	public static final int readInt(InputStream inputStream) throws Exception {
		int data = 0;
		byte[] buffer = new byte[4];
		// The result is ignored; bytes not read stay 0.
		readFully(inputStream, buffer);
		data = (buffer[3] & 0xFF) << 24;
		data = data | (buffer[2] & 0xFF) << 16;
		data = data | (buffer[1] & 0xFF) << 8;
		data = data | (buffer[0] & 0xFF);
		return data;
	}

	/** Reads a 16-bit short from the stream in little-endian byte order. */
	public static final short readShort(InputStream inputStream) throws Exception {
		// At end of stream read() gives -1, which becomes 0xFF here. For example, bytes 0x34, 0x12
		// give 0x1234.
		int byte0 = (inputStream.read() & 0xFF);
		int byte1 = (inputStream.read() & 0xFF);
		return (short) (byte0 + (byte1 << 8));
	}

	/** Reads a 16-bit character from the stream in little-endian byte order. */
	public static final char readChar(InputStream inputStream) throws Exception {
		int byte0 = (inputStream.read() & 0xFF);
		int byte1 = (inputStream.read() & 0xFF);
		return (char) (byte0 + (byte1 << 8));
	}

	/** Loads a resource from the MIDlet JAR by name. */
	public static final byte[] readResourceAt(int unused, String resourcePath) {
		// The int argument is ignored.
		return loadResource(resourcePath);
	}
}
