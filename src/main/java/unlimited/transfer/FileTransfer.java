package unlimited.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.util.Observable;

/**
 * Copies one stream to its sink on its own thread, in buffers of the set
 * sizes, optionally limited in speed. Observers are notified as it goes (at
 * most ten times a second) and when it ends. Text is copied with the line ends
 * of this system. Closes both ends when done.
 */
public class FileTransfer extends Observable implements Runnable {

	private final String fileName;
	private final long totalSize;
	private final long offset;
	private InputStream in;
	private OutputStream out;
	private RandomAccessFile file;
	private Reader reader;
	private Writer writer;
	private int readBuffer = 4096;
	private int writeBuffer = 4096;
	private int speedLimit;
	private volatile boolean cancelled;
	private boolean error;
	private volatile long bytesDone;
	private volatile long startTime;
	private volatile long endTime;
	private long lastNotice;

	/** <i>offset</i>: bytes already in the sink (resume); counted as done. */
	public FileTransfer(String fileName, long totalSize, long offset,
			InputStream in, OutputStream out) {
		this.fileName = fileName;
		this.totalSize = totalSize;
		// Starting bytesDone at the offset makes the percent include the resumed part.
		this.offset = bytesDone = offset;
		this.in = in;
		this.out = out;
	}

	public FileTransfer(String fileName, long totalSize, long offset,
			Reader in, Writer out) {
		this(fileName, totalSize, offset, (InputStream) null, (OutputStream) null);
		reader = in;
		writer = out;
	}

	/** <i>out</i> is already at <i>offset</i>. */
	public FileTransfer(String fileName, long totalSize, long offset,
			InputStream in, RandomAccessFile out) {
		this(fileName, totalSize, offset, in, (OutputStream) null);
		file = out;
	}

	public void run() {
		startTime = System.currentTimeMillis();
		try {
			if (reader != null)
				copyText();
			else
				copyBytes();
		} catch (IOException e) {
			error = true;
		} catch (InterruptedException e) {
			// An interrupt during the speed-limit sleep counts as a cancel.
			cancelled = true;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				// Close failures count as errors only for a copy that was not cancelled.
				error |= !cancelled;
			}
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
				error |= !cancelled;
			}
			try {
				if (file != null)
					file.close();
			} catch (Exception e) {
				error |= !cancelled;
			}
			try {
				if (reader != null)
					reader.close();
			} catch (Exception e) {
				error |= !cancelled;
			}
			try {
				if (writer != null)
					writer.close();
			} catch (Exception e) {
				error |= !cancelled;
			}
			// The end time is taken after closing, so flushing counts toward the elapsed time.
			// Observers are notified last with the final state.
			endTime = System.currentTimeMillis();
			setChanged();
			notifyObservers();
		}
	}

	private void copyBytes() throws IOException, InterruptedException {
		// Both buffer sizes must be positive and set before run. A size of 0 makes the copy loop
		// forever.
		byte[] buffer = new byte[readBuffer];
		byte[] outBuffer = new byte[writeBuffer];
		// Reads are gathered into writes of exactly writeBuffer bytes. For example, with 4096 and
		// 10000, three reads give 12288 bytes: one write of 10000 bytes, with 2288 held back.
		int n, filled = 0;
		while (!cancelled && (n = in.read(buffer)) != -1) {
			for (int i = 0; i < n;) {
				int k = Math.min(n - i, outBuffer.length - filled);
				System.arraycopy(buffer, i, outBuffer, filled, k);
				i += k;
				filled += k;
				if (filled == outBuffer.length) {
					write(outBuffer, filled);
					filled = 0;
				}
			}
			progress();
		}
		// The held remainder is written even after a cancel. bytesDone counts only bytes actually
		// written.
		write(outBuffer, filled);
	}

	private void write(byte[] buffer, int length) throws IOException {
		if (file != null)
			file.write(buffer, 0, length);
		else
			out.write(buffer, 0, length);
		bytesDone += length;
	}

	/** Copies text, turning CR LF and LF into this system's line end. */
	private void copyText() throws IOException, InterruptedException {
		char[] buffer = new char[readBuffer];
		String lineEnd = System.lineSeparator();
		boolean cr = false;
		int n;
		while (!cancelled && (n = reader.read(buffer)) != -1) {
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < n; i++) {
				char c = buffer[i];
				// A CR is held back until the next character, even across buffers. CR LF becomes
				// one line end, and a lone CR stays a CR.
				if (cr && c != '\n')
					text.append('\r');
				cr = c == '\r';
				if (c == '\n')
					text.append(lineEnd);
				else if (!cr)
					text.append(c);
			}
			writer.write(text.toString());
			// This counts the characters written after conversion, not the source size.
			bytesDone += text.length();
			progress();
		}
		// A CR at the very end of the input is kept.
		if (cr)
			writer.write('\r');
	}

	/** Keeps to the speed limit and notifies the observers now and then. */
	private void progress() throws InterruptedException {
		long now = System.currentTimeMillis();
		if (speedLimit > 0) {
			// This is the time the bytes should take at the limit minus the time taken. For
			// example, 50,000 bytes at 10,000 B/s should take 5000 ms; after 3000 ms the copy
			// sleeps 2000.
			long ahead = (bytesDone - offset) * 1000 / speedLimit - (now - startTime);
			if (ahead > 0)
				Thread.sleep(ahead);
		}
		// lastNotice starts at 0, so the first call always notifies.
		if (now - lastNotice >= 100) {
			lastNotice = now;
			setChanged();
			notifyObservers();
		}
	}

	public void setReadBuffer(int size) {
		readBuffer = size;
	}

	public void setWriteBuffer(int size) {
		writeBuffer = size;
	}

	/** Bytes per second; 0 for no limit. */
	public void setSpeedLimit(int bytesPerSecond) {
		speedLimit = bytesPerSecond;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** Stops the copy after the buffer in hand. */
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public boolean hasError() {
		return error;
	}

	/** True if a binary copy stopped before its end, so it can go on from getBytesDone(). */
	public boolean isResumable() {
		// A text copy cannot resume, because its count is of converted characters.
		return reader == null && (cancelled || error);
	}

	public String getFileName() {
		return fileName;
	}

	public long getTotalSize() {
		return totalSize;
	}

	/** Bytes in the sink so far, the resume offset included. */
	public long getBytesDone() {
		return bytesDone;
	}

	/** Milliseconds since the start, up to the end. */
	public long getElapsed() {
		if (startTime == 0)
			return 0;
		return (endTime != 0 ? endTime : System.currentTimeMillis()) - startTime;
	}

	public int getPercent() {
		if (totalSize <= 0)
			return 0;
		// The percent is capped at 100 when more than totalSize arrives.
		return (int) Math.min(100, bytesDone * 100 / totalSize);
	}

	/** KB per second over the bytes copied here (the resume offset not counted). */
	public double getRateKbps() {
		long elapsed = getElapsed();
		if (elapsed == 0)
			return 0.0;
		// Bytes / 1.024 / ms equals KB per second. For example, 1,024,000 bytes in 1000 ms gives
		// 1000.
		return (bytesDone - offset) / 1.024 / elapsed;
	}
}
