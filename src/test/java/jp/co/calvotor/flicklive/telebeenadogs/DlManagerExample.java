/*
 * Runs DlManager by hand against any reachable server, under Robolectric. It reads the base URL, a
 * comma-separated list of file names and the target folder from system properties. It downloads
 * the files and prints the state of the manager and the folder's listing, then runs a time-stamp
 * pass over the same files and prints the dates it got. The callback prints each event as it
 * arrives. waitForFinish pumps the main looper so that callbacks on the main thread are delivered
 * while the run goes on.
 */
package jp.co.calvotor.flicklive.telebeenadogs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.Arrays;

import javax.net.ssl.SSLSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Example of a caller, run under Robolectric, which stands in for Android:
 * mvn -q test -Dtest=DlManagerExample -Durl=http://127.0.0.1:8000/ -Dfiles=a.txt,b.txt -Ddir=/some/folder/
 */
@RunWith(RobolectricTestRunner.class)
public class DlManagerExample {

	@Test
	public void example() throws InterruptedException {
		// Sends the output that Robolectric captures from android.util.Log, which DebugLog writes
		// to, to the console.
		ShadowLog.stream = System.out;
		String url = System.getProperty("url");
		// Splits on plain commas with no trimming, and throws NullPointerException if -Dfiles is
		// not given.
		String[] files = System.getProperty("files").split(",");
		String dir = System.getProperty("dir");

		DlManager manager = DlManager.newInstance(new DlCallBackBase() {
			@Override public void onPreExecute(DlManager.AsyncDownloadTask task) { System.out.println("onPreExecute"); }
			@Override public void doInBackground(DlManager.AsyncDownloadTask task, Integer... params) { System.out.println("doInBackground"); }
			@Override public void onProgressUpdate(DlManager.AsyncDownloadTask task, int total, int done) { System.out.println("onProgressUpdate " + done + "/" + total); }
			@Override public void onPostExecute(DlManager.AsyncDownloadTask task, Integer result) { System.out.println("onPostExecute " + result); }
			@Override public void onError(Exception e, DlManager.CDM_ERROR error) { System.out.println("onError " + error + " " + e); }
			// Returning false rejects every HTTPS connection whose host name does not match its
			// certificate.
			@Override public boolean verifierHostname(String hostname, SSLSession session) { return false; }
		});

		manager.run(DlManager.EXEC_TYPE.EXEC_TYPE_DOWNLOAD, url, files, dir);
		waitForFinish(manager);
		System.out.println("isComplete() " + manager.isComplete() + ", GetError() " + manager.GetError());
		System.out.println("files in " + dir + ": " + Arrays.toString(new File(dir).list()));

		// The same manager is reused for a second run over the same URL, files and folder.
		manager.run(DlManager.EXEC_TYPE.EXEC_TYPE_TIMESTAMP, url, files, dir);
		waitForFinish(manager);
		System.out.println("GetDateList() " + Arrays.toString(manager.GetDateList()));
	}

	/** Waits for the run, letting the main looper deliver the callbacks. */
	private static void waitForFinish(DlManager manager) throws InterruptedException {
		// Running the looper's pending tasks delivers onPreExecute, progress and onPostExecute;
		// without it they would wait in the queue.
		while (!manager.CheckFinish()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One more pause and drain after CheckFinish turns true, so callbacks posted around the
		// finish are printed before the results.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
