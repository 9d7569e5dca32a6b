/*
 * Stand-in for Gregory Guerin's MacBinary Toolkit (no registry serves it).
 * Written from the MacBinary format; only what FtpSession.decodeMacBinary uses.
 */
package glguerin.macbinary;

import glguerin.io.NamingStrategyUnique;

import java.io.File;
import java.io.IOException;

/**
 * What MBFileDecoder asks about the output: which MacBinary versions are
 * taken, and how the output file is named.
 */
public class MacBinaryReceiver {

	private boolean orLater = true;
	private int version = 1;
	private NamingStrategyUnique strategy = new NamingStrategyUnique();

	/** Takes MacBinary version (1, 2 or 3), and the later ones too when orLater. */
	public void setAcceptance(boolean orLater, int version) {
		this.orLater = orLater;
		this.version = version;
	}

	public void setStrategy(NamingStrategyUnique strategy) {
		this.strategy = strategy;
	}

	boolean accepts(int found) {
		return found == version || (orLater && found > version);
	}

	File createOutput(File dir, String name) throws IOException {
		return strategy.createUnique(dir, name);
	}
}
