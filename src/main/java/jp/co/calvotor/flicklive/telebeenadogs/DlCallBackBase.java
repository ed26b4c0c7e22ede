package jp.co.calvotor.flicklive.telebeenadogs;

import javax.net.ssl.SSLSession;

/**
 * Callback of DlManager. The caller implements it and hands it to DlManager.newInstance() or
 * DlManager.setCallBacks().
 */
public abstract class DlCallBackBase {

	/**
	 * Called on the main thread before the task starts.
	 */
	public abstract void onPreExecute(DlManager.AsyncDownloadTask task);

	/**
	 * Called on the worker thread after the download and its post-check.
	 */
	public abstract void doInBackground(DlManager.AsyncDownloadTask task, Integer... params);

	/**
	 * Called with the bytes of all files and the bytes done so far: on the main thread, or on the
	 * worker thread with (100, 100) for an empty list.
	 */
	public abstract void onProgressUpdate(DlManager.AsyncDownloadTask task, int total, int done);

	/**
	 * Called on the main thread when the task ends without being cancelled.
	 */
	public abstract void onPostExecute(DlManager.AsyncDownloadTask task, Integer result);

	/**
	 * Called on the worker thread with the first error of the task.
	 */
	public abstract void onError(Exception e, DlManager.CDM_ERROR error);

	/**
	 * Decides an HTTPS connection whose host name does not match its certificate.
	 * @return true to accept the connection.
	 */
	public abstract boolean verifierHostname(String hostname, SSLSession session);
}
