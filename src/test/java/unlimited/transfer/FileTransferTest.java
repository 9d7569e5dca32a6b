/*
 * Runs FileTransfer on its own thread over in-memory or file streams: a full copy must be byte for
 * byte, slowed by the speed limit and observed, and a cancelled copy into a file that already has
 * data must stop and stay resumable.
 */
package unlimited.transfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTransferTest {

	@Test
	void copiesInBuffersWithinTheSpeedLimitAndNotifies() throws Exception {
		byte[] data = new byte[60000];
		// A fixed seed gives the same 60000 bytes on every run.
		new Random(3).nextBytes(data);
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		FileTransfer transfer = new FileTransfer("f", data.length, 0, new ByteArrayInputStream(data), sink);
		transfer.setReadBuffer(700);
		transfer.setWriteBuffer(2000);
		transfer.setSpeedLimit(100000);
		AtomicInteger notices = new AtomicInteger();
		transfer.addObserver((source, arg) -> notices.incrementAndGet());
		Thread thread = new Thread(transfer);
		thread.start();
		thread.join();
		assertArrayEquals(data, sink.toByteArray());
		assertEquals(data.length, transfer.getBytesDone());
		assertEquals(100, transfer.getPercent());
		// The limit must stretch the copy so that getElapsed reaches 500 and the measured rate
		// stays under 110; 60000 bytes in 700-byte reads also gives the observer room for at least
		// four notices.
		assertTrue(transfer.getElapsed() >= 500, "" + transfer.getElapsed());
		assertTrue(transfer.getRateKbps() < 110, "" + transfer.getRateKbps());
		assertTrue(notices.get() >= 4, "" + notices.get());
		assertFalse(transfer.hasError() || transfer.isResumable());
	}

	@Test
	void stopsWhenCancelledAndCanBeResumed(@TempDir Path dir) throws Exception {
		InputStream endless = new InputStream() {
			public int read() {
				return 'x';
			}
		};
		RandomAccessFile file = new RandomAccessFile(dir.resolve("part").toFile(), "rw");
		file.write(new byte[10]);
		// A length of 1 << 30 that the endless stream never fulfils, starting at offset 10 behind
		// the 10 bytes already in the file, so only a cancel can end the run.
		FileTransfer transfer = new FileTransfer("part", 1 << 30, 10, endless, file);
		transfer.setSpeedLimit(200000);
		Thread thread = new Thread(transfer);
		thread.start();
		while (transfer.getBytesDone() < 5000)
			Thread.sleep(10);
		transfer.setCancelled(true);
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertTrue(transfer.isCancelled() && transfer.isResumable());
		byte[] written = Files.readAllBytes(dir.resolve("part"));
		// getBytesDone counts the 10 starting bytes as well, because it must equal the whole
		// file's length.
		assertEquals(transfer.getBytesDone(), written.length);
		byte[] tail = Arrays.copyOfRange(written, 10, written.length);
		byte[] xs = new byte[tail.length];
		Arrays.fill(xs, (byte) 'x');
		assertArrayEquals(xs, tail);
	}
}
