/*
 * Downloads a URL's text into one string, appending a newline after each line only when asked, and
 * retries failed attempts after a five-second pause. When the last attempt fails, it throws an
 * unchecked exception that wraps the last IOException.
 */
package util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class FetchUrl
{
	/** Fetch the contents of a url, retrying up to MAXTRIES times.
	 * @param MAXTRIES
	 */
	public static String fetchURL(String urlstring, boolean includenewlines, int MAXTRIES)
	{
		boolean tryagain=false; int tries=0;
		Exception lastexception=null;
		String retval;

		do {
			tryagain=false;

			// Reset on each attempt, so text read before a failure does not carry over into the
			// next try.
			retval="";
			try {
				URL url = new URL(urlstring);

				URLConnection conn = url.openConnection();
				try (BufferedReader in = new BufferedReader(
						new InputStreamReader(
								conn.getInputStream()))) {
					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						retval+=inputLine;
						retval+=(includenewlines?"\n":"");
					}
				}
			} catch (IOException e) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				tryagain=true;
				lastexception=e;
				tries++;
			}
		} while (tryagain==true && tries<MAXTRIES);

		// Still true only if the final attempt failed: with MAXTRIES 3 and three failures, tries
		// reaches 3 and the loop stops. Because this is a do-while loop, a MAXTRIES of 0 still
		// makes one attempt.
		if (tryagain==true) {
			System.out.println("Failed after "+tries+" tries");
			System.out.println("was fetching "+urlstring);
			throw new UrlFetchFailedException(lastexception);
		}

		return retval;
	}

	public static class UrlFetchFailedException extends RuntimeException {

		public UrlFetchFailedException(Exception lastexception) {
			super(lastexception);
		}

	}

}
