package lt.resource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the vendor resource library: resources are plain classpath files, read as they
 * are, with no decoding.
 */
public final class GRAS {
	public static InputStream getResourceAsStream(String name) {
		return GRAS.class.getResourceAsStream(name);
	}

	/** Fills the whole array from the stream; a stream that ends first throws. */
	public static void read(InputStream in, byte[] buffer) throws IOException {
		int done = 0;
		while (done < buffer.length) {
			int n = in.read(buffer, done, buffer.length - done);
			if (n < 0)
				throw new IOException("end of stream");
			done += n;
		}
	}
}
