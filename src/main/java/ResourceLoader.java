/*
 * Reads packed resource files opened through Main's class resources. Each file has two header
 * bytes followed by entries, and each entry is a 3-byte big-endian length and then that many data
 * bytes. openEntry and readEntry walk this list, skipping entries until they reach the requested
 * index. readChunk reads from c.pcf, readShort reads the first two bytes of a resource, and all of
 * them read through readFully.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ResourceLoader {

	public static byte[] readChunk(int idx) {

		// Only indices below 19 are looked up; larger ones return null without opening the file.
		if (idx < 19)
			return readEntry("c.pcf", idx);

		return null;
	}

	public static final int readShort(String name) {

		int n = 0;

		try {
			byte[] tmp = new byte[2];
			// Any failure, including a missing resource, leaves n at 0.
			InputStream in = Class.forName("Main").getResourceAsStream(name);

			try {
				readFully(in, tmp, 0, 2);
			}
			finally {
				in.close();
			}

			// big-endian 16-bit value
			n = ((tmp[0] & 0xFF) << 8) | ((tmp[1] & 0xFF));
		}
		catch (Exception ex) { }

		return n;
	}

	public static final InputStream openEntry(String name, int idx) {

		InputStream in = null;

		int i = 0;
		int data_len = 0;
		int skip_read = 0;
		byte[] tmp = new byte[3];

		try {

			in = Class.forName("Main").getResourceAsStream(name);

			if (in != null) {

				// Skips the two header bytes before the first length field.
				readFully(in, tmp, 0, 2);

				while (readFully(in, tmp, 0, 3) == 3) {

					// 24-bit big-endian entry length
					data_len = ((((tmp[0] & 0xFF) << 16) | ((tmp[1] & 0xFF) << 8) | (tmp[2] & 0xFF)));

					// The stream is returned positioned at the first data byte of entry idx, so
					// the caller reads data_len bytes from it and must close it.
					if (idx == i) 
						return in;

					// skip this entry's data
					skip_read = 0;

					// skip may move less than asked, so it repeats until the whole entry is
					// passed.
					while (skip_read < data_len)
						skip_read += in.skip(data_len - skip_read);

					i++;
				}
			}
		}
		catch (Exception ex) { }

		// No entry matched, or the scan failed: the stream is closed here.
		try {
			in.close();
		}
		catch (Exception ex) { }

		return null;
	}

	public static final byte[] readEntry(String name, int idx) {

		InputStream in = null;
		byte[] buf = null;

		int i = 0;
		int data_len = 0;
		int skip_read = 0;
		byte[] tmp = new byte[3];

		try {

			in = Class.forName("Main").getResourceAsStream(name);

			if (in != null) {

				readFully(in, tmp, 0, 2);

				while (readFully(in, tmp, 0, 3) == 3) {

					// 24-bit big-endian entry length
					data_len = ((((tmp[0] & 0xFF) << 16) | ((tmp[1] & 0xFF) << 8) | (tmp[2] & 0xFF)));

					if (idx == i) {

						buf = new byte[data_len];

						// After a short read the buffer is dropped, so the result is either the
						// full entry or null.
						if (data_len == readFully(in, buf, 0, data_len))
							break;

						buf = null;
						break;
					}

					// skip this entry's data
					skip_read = 0;

					while (skip_read < data_len)
						skip_read += in.skip(data_len - skip_read);

					i++;
				}

				in.close();
			}
		}
		catch (Exception ex) {

			try {
				in.close();
			}
			catch (Exception e) { }
		}

		return buf;
	}

	public static final int readFully(InputStream in, byte[] b, int off, int len) throws IOException {

		int ret = -1;
		int tmp = off;
		int read_len = 0;

		// Returns -1 when b cannot hold len bytes from off, and also when the stream ends before
		// len bytes arrive.
		if (b.length - off < len) {

			ret = -1;
			}

		else {

			do {

				off += (read_len = in.read(b, off, len - (off - tmp)));

			} while (read_len != -1 && (off - tmp) < len);

			if ((off - tmp) == len)
				ret = len;
		}

		return ret;
	}
}
