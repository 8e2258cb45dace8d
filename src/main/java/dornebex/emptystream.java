/*
 * Drains an input stream on its own thread, sending each line to partenza.putlog with the Type
 * prefix until the stream ends.
 */
package dornebex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class emptystream extends Thread {
	private InputStream is;
	private String Type;

	public emptystream(InputStream is, String Type) {
		this.is = is;
		this.Type = Type;
	}

	public void run() {
		try {
			String Line = null;
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			// Stops at end of stream; the reader is not closed here.
			while ((Line = br.readLine()) != null)
			{
				partenza.putlog(Type + " > " + Line);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
