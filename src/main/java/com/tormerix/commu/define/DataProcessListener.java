package com.tormerix.commu.define;

import java.io.IOException;
import java.io.InputStream;

/**
 * The socket message framing an app may set on Commu. Without it a message is a 2-byte big-endian
 * length followed by that many bytes, both ways.
 */
public interface DataProcessListener {
	/** The bytes written for one request. */
	byte[] packData(byte[] data);

	/** Reads one response from the stream. */
	byte[] unpackData(InputStream in) throws IOException;
}
