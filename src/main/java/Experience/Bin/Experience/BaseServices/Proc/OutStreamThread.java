/*
 * Reads one child-process stream line by line and logs each line under the given name until end of
 * stream. On exit it closes the reader, and with it the stream, and prints any IOException.
 */
package Experience.Bin.Experience.BaseServices.Proc;

import Experience.Lib.Util.O;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OutStreamThread extends Thread {

	private InputStream	m_isOut;
	private String		m_pName;

	public OutStreamThread(String pName, InputStream isOut) {
		m_isOut = isOut;
		m_pName = pName;
	}

	public void run() {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(m_isOut))) {
			String read;
			while ((read = r.readLine()) != null)
				O.log(m_pName + " --> " + read);
		} catch (IOException e) {
			O.log("ECCEZIONE in " + m_pName);
			e.printStackTrace();
		}
	}
}
