/*
 * Stand-in for Gregory Guerin's MacBinary Toolkit (no registry serves it).
 * Written from the MacBinary format; only what FtpSession.decodeMacBinary uses.
 */
package glguerin.macbinary;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Decodes a MacBinary I, II or III file: its data fork goes to a new file,
 * named from the header, in the directory of the MacBinary file. The
 * resource fork and the Finder information are skipped.
 */
public class MBFileDecoder {

	private static final int HEADER = 128;

	private final boolean useAcceptance;
	private final MacBinaryReceiver receiver;
	private final byte[] buffer;
	private String outputPath;

	/**
	 * useAcceptance: apply the receiver's acceptance (false: any version is
	 * taken). bufSize: size of the copy buffer.
	 */
	public MBFileDecoder(boolean useAcceptance, MacBinaryReceiver receiver, int bufSize) {
		this.useAcceptance = useAcceptance;
		this.receiver = receiver;
		buffer = new byte[Math.max(bufSize, 1024)];
	}

	/**
	 * Returns the file's MacBinary version (1, 2 or 3), or 0 when it is not
	 * MacBinary or its version is not accepted. complete: the file must also
	 * hold the whole data fork.
	 */
	public int sniffFile(File file, boolean complete) throws IOException {
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			return readVersion(in, new byte[HEADER], complete);
		}
	}

	/**
	 * Writes the data fork to a new file (see getOutputPath()). complete:
	 * a file shorter than its data fork is an error (false: write what there is).
	 */
	public void decodeFile(File file, boolean complete) throws IOException {
		outputPath = null;
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			byte[] header = new byte[HEADER];
			int found = readVersion(in, header, complete);
			if (found == 0)
				throw new IOException(file + " is not an accepted MacBinary file");
			in.seek(dataStart(header, found));
			File out = receiver.createOutput(file.getAbsoluteFile().getParentFile(), fileName(header));
			boolean done = false;
			try (OutputStream os = new FileOutputStream(out)) {
				long left = readInt(header, 83);
				while (left > 0) {
					int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
					if (n < 0) {
						if (complete)
							throw new EOFException(file + ": data fork cut short");
						break;
					}
					os.write(buffer, 0, n);
					left -= n;
				}
				done = true;
			} finally {
				if (!done)
					out.delete();
			}
			outputPath = out.getPath();
		}
	}

	/** The file written by the last decodeFile(), or null. */
	public String getOutputPath() {
		return outputPath;
	}

	/** Reads the header; returns the accepted version, or 0. */
	private int readVersion(RandomAccessFile in, byte[] h, boolean complete) throws IOException {
		long fileLength = in.length();
		if (fileLength < HEADER)
			return 0;
		in.readFully(h);
		if (h[0] != 0 || h[1] < 1 || h[1] > 63 || h[74] != 0 || h[82] != 0)
			return 0;
		int dataLength = readInt(h, 83);
		if (dataLength < 0 || readInt(h, 87) < 0)
			return 0;
		int stored = (h[124] & 0xFF) << 8 | (h[125] & 0xFF);
		int found;
		if (stored == crc16(h, 124))
			found = h[102] == 'm' && h[103] == 'B' && h[104] == 'I' && h[105] == 'N' ? 3 : 2;
		else if (stored == 0)
			found = 1;
		else
			return 0;
		if (complete && dataStart(h, found) + dataLength > fileLength)
			return 0;
		if (useAcceptance && !receiver.accepts(found))
			return 0;
		return found;
	}

	/** MacBinary II and later may put a secondary header, padded to 128 bytes, before the data fork. */
	private static long dataStart(byte[] h, int version) {
		int secondary = version >= 2 ? (h[120] & 0xFF) << 8 | (h[121] & 0xFF) : 0;
		return HEADER + ((secondary + 127) & ~127);
	}

	private static int readInt(byte[] h, int at) {
		return (h[at] & 0xFF) << 24 | (h[at + 1] & 0xFF) << 16 | (h[at + 2] & 0xFF) << 8 | (h[at + 3] & 0xFF);
	}

	/** CRC-16/XMODEM (polynomial 0x1021, start 0) of bytes 0..len-1. */
	private static int crc16(byte[] b, int len) {
		int crc = 0;
		for (int i = 0; i < len; i++) {
			crc ^= (b[i] & 0xFF) << 8;
			for (int k = 0; k < 8; k++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			crc &= 0xFFFF;
		}
		return crc;
	}

	/** The header's file name, made safe as a local file name. */
	private static String fileName(byte[] h) {
		Charset mac = Charset.isSupported("x-MacRoman") ? Charset.forName("x-MacRoman") : StandardCharsets.ISO_8859_1;
		StringBuilder name = new StringBuilder(new String(h, 2, h[1], mac));
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c < ' ' || c == 0x7F || "/\\:*?\"<>|".indexOf(c) >= 0)
				name.setCharAt(i, '_');
		}
		return name.toString().replace(".", "").isEmpty() ? "_" + name : name.toString();
	}
}
