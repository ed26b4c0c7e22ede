package jp.co.calvotor.flicklive.telebeenadogs;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import jp.co.calvotor.flicklive.util.DebugLog;

/**
 * The constructor is not released, you can not create a new instance.
 * Please get an instance of newInstance () method.
 */
public class DlManager {

	private static final String mContentsName = "TelebeenaDogs";
	/**
	 * Used for both connect and read timeouts, which gives 7 seconds each.
	 */
	private static final int TIMEOUT_MILLIS = 7*1000;
	private static final int BUFF_READ_SIZE = 4096;

	private String mKS = "test.ks";
	private char[] mKSPASS = "testtest".toCharArray();

	private String mBasicAuthUserId = "userid";
	private String mBasicAuthPassword = "password";
	private String mSecureSocketProtocol = "TLS";

	private DlCallBackBase mCallbacks = null;
	private boolean mIsComplete = false;
	private boolean mIsBasicAuthentication = false;
	AsyncDownloadTask mTask = null;

	public enum CDM_ERROR {
		NON,
		IO,
		MALFORMED_URL,
		PROTOCOL,
		HTTP_CODE,
		ANY,
		NO_ONLINE,
		HTTP_NOT_FOUND,
		TIMEOUT,
		NO_SUCH_ALGORITHM,
		KEY_STORE,
		KEY_MANAGEMENT,
		UNRECOVERABLE_KEY,
		UNAUTHORIZED,
	};

	public enum EXEC_TYPE {
		EXEC_TYPE_DOWNLOAD,
		EXEC_TYPE_TIMESTAMP,
	};

	/**
	 * Please set the CallBack object to DlCallBackBase.
	 * Create a new instance.
	 * @param Callbacks callback object.
	 */
	private DlManager(DlCallBackBase Callbacks){
		mCallbacks = Callbacks;
	}

	/**
	 * Create a new instance.
	 * @param Callbacks callback object.
	 * @return instance.
	 */
	public static DlManager newInstance(DlCallBackBase Callbacks){
		return new DlManager(Callbacks);
	}

	/**
	 * Proxy settings
	 */
	public static void setProxy(String host , String port){
		// These are JVM-wide system properties, so they apply to every connection made afterwards,
		// not just this manager's.
		System.setProperty( "proxySet", "true");
		System.setProperty( "proxyHost", host);
		System.setProperty( "proxyPort", port);
	}

	/**
	 * To obtain the success or failure of the download completed.
	 * @return Acquired a download completion, it returns true otherwise false and get failure.
	 */
	public boolean isComplete(){
		return mIsComplete;
	}

	private void setStatus(boolean is_complete){
		mIsComplete = is_complete;
	}

	/**
	 * Set the CallBack object.
	 * @param callbacks callback object.
	 */
	public void setCallBacks(DlCallBackBase callbacks){
		mCallbacks = callbacks;
	}

	/**
	 * keystore File Path Setting
	 * @param ks File Path
	 */
	public void setKeyStore(String ks){
		mKS = ks;
	}

	/**
	 * Set the password keystore file.
	 * @param password
	 */
	public void setKeyStorePassword(String password){
		mKSPASS = password.toCharArray();
	}

	/**
	 * Basic authentication settings
	 * @param userid
	 * @param password
	 */
	public void setBasicAuthentication(String userid , String password){
		mBasicAuthUserId = userid;
		mBasicAuthPassword = password;
		mIsBasicAuthentication = true;
	}

	/**
	 * SecureSocketProtocol name settings
	 * @param protocol_name  PROTOCOL Name.
	 */
	public void setSecureSocketProtocolName(String protocol_name){
		mSecureSocketProtocol = protocol_name;
	}

	/**
	 * Run the download process.
	 * @param exec_type EXEC_TYPE_DOWNLOAD,EXEC_TYPE_TIMESTAMP
	 * @param url URL
	 * @param files File List
	 * @param dir Directory Path
	 */
	public void run(EXEC_TYPE exec_type ,String url, String[] files, String dir) {
		// Only one task runs per manager. A running task is cancelled before the new one starts.
		if(mTask != null){
			cancel();
		}

		mTask = new AsyncDownloadTask(exec_type, url, files, dir , mCallbacks);
		mTask.execute(Integer.valueOf(0));
	}

	/**
	 * Cancellation of the download
	 */
	public void cancel() {
		if (mTask != null) {
			mTask.cancel(true);
			// Once the task is dropped, CheckFinish returns true, GetError returns NON and
			// GetDateList returns null.
			mTask = null;
		}
	}

	/**
	 * It is checked whether the downloading process is complete.
	 */
	public boolean CheckFinish() {
		boolean ret = true;
		if(mTask != null){
			ret = mTask.CheckFinish();
		}
		return ret;
	}

	/**
	 * Returns an error that occurred.
	 */
	public CDM_ERROR GetError() {
		CDM_ERROR ret = CDM_ERROR.NON;
		if(mTask != null){
			ret = mTask.GetError();
		}
		return ret;
	}

	/**
	 * Get a list of the corresponding file time stamp.
	 */
	public Date[] GetDateList() {
		return (mTask != null)? mTask.GetDateList(): null;
	}

	public class AsyncDownloadTask extends AsyncTask<Integer, Integer, Integer> {
		private EXEC_TYPE mType = EXEC_TYPE.EXEC_TYPE_DOWNLOAD;
		private String mDownloadFileUrl = "http://hocalhost/";
		private Integer[] mFileSize = null;
		private Integer mFileSizeCount = 0;
		private Integer mTotalFileSize = 0;
		private Integer mTotalFileSizeCount = 0;
		private String mSrcFiles[] = null;
		private String mDstDir = "";
		private boolean mIsHttps = true;
		private boolean mIsDownloadFile[] = null;
		/**
		 * The callback is weakly held, so every use checks get() again and skips the call once it
		 * is collected.
		 */
		private WeakReference<DlCallBackBase> m_Callbacks = null;
		private byte buff_read_bytes[] = new byte[BUFF_READ_SIZE];
		private Date mDate[] = null;		// 各ファイルの最終更新日付
		private boolean mIsFinish = false;
		private CDM_ERROR mError = CDM_ERROR.NON;

		/**
		 * Please set the CallBack object to DlCallBackBase.
		 * The download process
		 * 1.Obtain the file size before downloading the file
		 * 2.Check the file after downloading (file size checking)
		 * @param Callbacks callback object.
		 */
		public AsyncDownloadTask(EXEC_TYPE type ,String url , String[] files, String dir , DlCallBackBase Callbacks){

			mType = type;

			mDownloadFileUrl = url;
			mSrcFiles = files;
			mDstDir = dir;
			if(mSrcFiles != null){
				int max = mSrcFiles.length;
				mFileSize = new Integer[max];
				mIsDownloadFile = new boolean[max];
				// java.sql.Date is a subclass of Date, so the array still satisfies Date[].
				mDate = new java.sql.Date[max];
			}

			// Any "https:" in the URL, not just at the start, selects the SSL path.
			if(url.indexOf("https:") != -1){
				mIsHttps = true;
			}else{
				mIsHttps = false;
			}

			m_Callbacks = new WeakReference<DlCallBackBase>(Callbacks);
			// Resets the manager's completion flag for each new task, so isComplete reflects only
			// the latest run.
			this.setError(null, CDM_ERROR.NON);
			DlManager.this.setStatus(false);
		}

		@Override
		public void onPreExecute() {
			if(m_Callbacks.get() != null){
				m_Callbacks.get().onPreExecute(this);
			}
		}

		protected Integer execDownload(Integer... params) {

			mIsFinish = false;
			int max = 0;
			if(mSrcFiles != null){
				max = mSrcFiles.length;
			}

			if(max != 0){
				mTotalFileSize = 0;
				int num;

				// First pass: a HEAD request for every file, so the progress total is known before
				// any body is fetched. A non-200 HEAD sets an error, and the next iteration
				// returns.
				for(num = 0; num < max; num++){

					// 中断処理
					if (isCancelled() || mError != CDM_ERROR.NON) {
						mIsFinish = true;
						return 0;
					}

					int tmpsize = calcFileSize(num);

					if (tmpsize < 0) {
						tmpsize = 0;
					}
					mTotalFileSize += tmpsize;
					mIsDownloadFile[num] = false;
				}

				for (num = 0; num < max; num++) {

					if (isCancelled() || mError != CDM_ERROR.NON) {
						mIsFinish = true;
						return 0;
					}

					downloadFiles(num);
				}

				// Completion is assumed first, then cleared by the first file that was not
				// downloaded or whose size on disk differs from the HEAD size.
				DlManager.this.setStatus(true);
				for (num = 0; num < max; num++) {

					if (isCancelled()) {
						DlManager.this.setStatus(false);
						break;
					}

					if (!mIsDownloadFile[num]) {
						DlManager.this.setStatus(false);
						break;
					}

					String filename = getFileName(mSrcFiles[num].toString());
					File localfile = new File(mDstDir.toString() + filename);
					// A size mismatch deletes the file, so the next run downloads it again.
					if (!localfile.exists() || (mFileSize[num] != localfile.length())) {
						if (!localfile.exists()) {
							DebugLog.e("", "@@@@@@@ [Error] Download Post Check Error. Not Found File.->" + localfile.getAbsolutePath());
							this.setError(null, CDM_ERROR.IO);
						}
						else {
							DebugLog.e("", "@@@@@@@ [Error] Download Post Check. Error. Mismatch File Size. ( " + mFileSize[num] + "!=" + localfile.length() + " )->" + localfile.getAbsolutePath());
							this.setError(null, CDM_ERROR.IO);
							localfile.delete();
						}
						DlManager.this.setStatus(false);
						break;
					}
				}
				// The callback's doInBackground runs on the worker thread after the checks,
				// whether they passed or failed.
				if(m_Callbacks.get() != null){
					m_Callbacks.get().doInBackground(this,params);
				}
				mIsFinish = true;
				return 0;
			}
			// With no files there is nothing to fetch. Progress is reported as (100, 100) and the
			// run counts as complete. This call goes straight to the callback on the background
			// thread, not through publishProgress.
			this.onProgressUpdate(100,0,100);
			DlManager.this.setStatus(true);

			mIsFinish = true;
			return 0;
		}

		protected Integer execGetTimeStamp(Integer... params) {

			mIsFinish = false;
			// Stops at the first error, and the remaining entries of mDate stay null.
			for(int i = 0;i < mSrcFiles.length;i++){
				if(mError != CDM_ERROR.NON) break;
				mDate[i] = getFileLastModified(i);
			}
			mIsFinish = true;
			return 0;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			return (mType == EXEC_TYPE.EXEC_TYPE_DOWNLOAD)?execDownload(params):execGetTimeStamp(params);
		}

		//終了状態check
		public boolean CheckFinish() {
			return mIsFinish;
		}

		//時刻のgetter(全部)
		public Date[] GetDateList() {
			return mDate;
		}

		//時刻のgetter(個別)
		public Date GetDate(int i) {
			return mDate[i];
		}

		@Override
		protected void onProgressUpdate(Integer... integers) {
			if(m_Callbacks.get() != null){
				m_Callbacks.get().onProgressUpdate(this,integers[0],integers[1]+integers[2]);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		public void onPostExecute(Integer result) {
			// The sizes are only needed during the run, so they are cleared once the task ends.
			mFileSize = null;
			if(m_Callbacks.get() != null){
				m_Callbacks.get().onPostExecute(this,result);
			}
		}

		/**
		 * To create a URL
		 * @param num file array number of the target
		 * @return URL
		 */
		private URL createURL(int num){

			URL url = null;
			try {
				url = new URL( mDownloadFileUrl + mSrcFiles[num].toString());
			} catch (MalformedURLException e) {
				setError(e, CDM_ERROR.MALFORMED_URL);
			}

			return url;
		}

		/**
		 * To build the SSL socket.
		 */
		private void setSSL(){

			try {
				SSLContext ssl_context = SSLContext.getInstance(mSecureSocketProtocol);
				// The same keystore supplies both the client key material and the trusted
				// certificates, and mKSPASS opens both the store and its keys.
				KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				ks.load(new FileInputStream(mKS), mKSPASS);
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, mKSPASS);
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(ks);
				ssl_context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

				  // These are process-wide defaults, replaced on every HTTPS connection, and they
				  // affect all HttpsURLConnection use in the process. The host name check is left
				  // to the callback and fails once the callback has been collected.
				  HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
					  @Override
					  public boolean verify(String hostname, SSLSession session) {
						  if(m_Callbacks.get() == null) return false;
						  return m_Callbacks.get().verifierHostname(hostname,session);
					  }
				  });

				  HttpsURLConnection.setDefaultSSLSocketFactory(ssl_context.getSocketFactory());

			} catch (NoSuchAlgorithmException e) {
				this.setError(e, CDM_ERROR.NO_SUCH_ALGORITHM);
			} catch (KeyStoreException e) {
				this.setError(e, CDM_ERROR.KEY_STORE);
			} catch (CertificateException e) {
				this.setError(e, CDM_ERROR.KEY_STORE);
			} catch (IOException e) {
				this.setError(e, CDM_ERROR.IO);
			} catch (UnrecoverableKeyException e) {
				this.setError(e, CDM_ERROR.UNRECOVERABLE_KEY);
			} catch (KeyManagementException e) {
				this.setError(e, CDM_ERROR.KEY_MANAGEMENT);
			} catch (Exception e) {
				this.setError(e, CDM_ERROR.ANY);
			}
		}

		// 最初に見つかった NO_PROXY 以外のプロキシを返す
		private Proxy getProxy( URI uri ) {
			ProxySelector sel = ProxySelector.getDefault();
			final List<Proxy> list = sel.select( uri );
			for ( Proxy item : list ) {
				if ( !item.equals( Proxy.NO_PROXY ) ) {
					return item;
				}
			}
			return null;
		}


		/**
		 * HttpURLConnection create an object to.
		 * Basic settings are made.
		 * @param url URL object of the target.
		 * @return HttpURLConnection the created object.
		 */
		private HttpURLConnection createHttpURLConnection(URL url , int timeoutmillis){

			// createURL has already set MALFORMED_URL.
			if(url == null) return null;

			/* BASIC認証 */
			if(mIsBasicAuthentication){
				// Authenticator.setDefault is process-wide, so these credentials answer every
				// authentication challenge in the process.
				Authenticator.setDefault(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(mBasicAuthUserId, mBasicAuthPassword.toCharArray());
					}
				});
			}

			/* Proxy  Auto*/
			URI uri;
			try {
				uri = url.toURI();
			} catch (URISyntaxException e) {
				this.setError(e, CDM_ERROR.PROTOCOL);
				return null;
			}

			Proxy proxy = getProxy(uri);
			HttpURLConnection http_url_connection = null;
			try {

				// For HTTPS the selected proxy is not passed to openConnection, only for plain
				// HTTP.
				if(mIsHttps){
					this.setSSL();
					http_url_connection = (HttpsURLConnection) url.openConnection();
				}else{

					if(proxy == null){
						http_url_connection = (HttpURLConnection) url.openConnection();
					}else{
						DebugLog.i("DL","Use Proxy:" + proxy.toString());
						http_url_connection = (HttpURLConnection) url.openConnection(proxy);
					}
				}

				// Redirects are not followed, so a 3xx answer ends as a HTTP_CODE error.
				http_url_connection.setInstanceFollowRedirects(false);
				http_url_connection.setUseCaches(false);

				http_url_connection.setRequestProperty( "Accept-Encoding" , "" ) ;

				// タイムアウト設定
				http_url_connection.setConnectTimeout(timeoutmillis);
				http_url_connection.setReadTimeout(timeoutmillis);
			} catch (IOException e) {
				this.setError(e, CDM_ERROR.IO);
			} catch (Exception e) {
				this.setError(e, CDM_ERROR.ANY);
			}
			return http_url_connection;
		}

		private void HttpUrlConnectionSetRequestMethod(HttpURLConnection connection,String method){
			if(this.IsError() == false){
				try {
					connection.setRequestMethod(method);
				} catch (ProtocolException e) {
					DebugLog.e(mContentsName, "@@@@@@ [Error] HttpURLConnection setRequestMethod Error !! method :" + method);
					DebugLog.e(mContentsName, " -> The method cannot be reset or if the requested method isn't valid for HTTP.");
					this.setError(e, CDM_ERROR.PROTOCOL);
				}
			}
		}

		private void HttpUrlConnectionConnect(HttpURLConnection connection){
			if(this.IsError() == false){
				try {
					connection.connect();
				} catch (SocketTimeoutException e) {
					DebugLog.e(mContentsName, "@@@@@@ [Error] HttpURLConnection connect Error !!");
					DebugLog.e(mContentsName, " -> Signals that a TIMEOUT has occurred on a socket read or accept.");
					this.setError(e, CDM_ERROR.TIMEOUT);
				} catch (IOException e) {
					DebugLog.e(mContentsName, "@@@@@@ [Error] HttpURLConnection connect Error !!");
					DebugLog.e(mContentsName, " -> An error occurs while connecting to the resource.");
					this.setError(e, CDM_ERROR.IO);
				}
			}
		}

		private Integer HttpUrlConnectionGetResponseCode(HttpURLConnection connection){

			Integer ret_code = -1;
			if(this.IsError() == false){
				try {
					ret_code = connection.getResponseCode();
					// Only 200 and 206 pass, and every other code sets an error. If an error
					// already exists, -1 is returned without a request.
					switch (ret_code) {
						case HttpURLConnection.HTTP_OK:             // 200       OK request successful
						case HttpURLConnection.HTTP_PARTIAL:        // 206       Partial content
							break;
						case HttpURLConnection.HTTP_UNAUTHORIZED:   // 401       The server returns this if credentials are invalid
							DebugLog.e(mContentsName, "@@@@@@ [Error] HttpURLConnection Error !! (HTTP_UNAUTHORIZED)");
							DebugLog.e(mContentsName, " -> Check UserName or Passward of setBasicAuthentication()");
							DebugLog.e(mContentsName, " -> Check ENABLE_BASIC_AUTHENTICATION set false");
							this.setError(null, CDM_ERROR.UNAUTHORIZED);
							break;
						case HttpURLConnection.HTTP_NOT_FOUND:      // 404       Resource not found The file is not found
							DebugLog.e(mContentsName, "@@@@@@ [Error] HttpURLConnection Error !! (HTTP_NOT_FOUND)" + " -> " + connection.toString());
							DebugLog.e(mContentsName, " -> Check file is uploaded On Server. / Check Path Matches.");
							this.setError(null, CDM_ERROR.HTTP_NOT_FOUND);
							break;
						default:
							DebugLog.e(mContentsName, "@@@@@@ [Error] HttpURLConnection Error !! (UNSUPPORT)" + " ResponseCode: " + ret_code);
							DebugLog.e(mContentsName, " ->" + "Please add the program code to the ResponseCode.");
							this.setError(null, CDM_ERROR.HTTP_CODE);
							break;
					}
				} catch (IOException e) {
					DebugLog.e(mContentsName, "@@@@@@ [Error] HttpURLConnection getResponseCode Error !!");
					DebugLog.e(mContentsName, " ->  There is an IO error during the retrieval.");
					this.setError(e, CDM_ERROR.IO);
				}
			}

			return ret_code;
		}

		/**
		 * To calculate the file size of the target
		 * Must HEAD method is implemented
		 * @return file size, or 0 if it could not be obtained.
		 */
		private Integer calcFileSize(int num){
			Integer ret_size = 0;

			URL url = createURL(num);
			HttpURLConnection http_url_connection = createHttpURLConnection(url,TIMEOUT_MILLIS);

			HttpUrlConnectionSetRequestMethod(http_url_connection,"HEAD");
			HttpUrlConnectionConnect(http_url_connection);

			if(HttpUrlConnectionGetResponseCode(http_url_connection)==HttpURLConnection.HTTP_OK){

				ret_size = http_url_connection.getContentLength();
				// A HEAD response without a length (-1) is an error, because later size checks
				// need a real length.
				if(ret_size<0){
					this.setError(null, CDM_ERROR.ANY);
				}

				mFileSize[num] = ret_size;

			}
			if(http_url_connection != null) http_url_connection.disconnect();

			return  ret_size;
		}


		/**
		 * Get the timestamp file.
		 * Must HEAD method is implemented.
		 * @return timestamp.
		 */
		private java.sql.Date getFileLastModified(int num){

			java.sql.Date ret = null;
			URL url = createURL(num);
			HttpURLConnection http_url_connection = createHttpURLConnection(url,TIMEOUT_MILLIS);

			HttpUrlConnectionSetRequestMethod(http_url_connection,"HEAD");
			HttpUrlConnectionConnect(http_url_connection);

			if(HttpUrlConnectionGetResponseCode(http_url_connection)==HttpURLConnection.HTTP_OK){
				ret = new java.sql.Date(http_url_connection.getLastModified());
			}
			if(http_url_connection != null) http_url_connection.disconnect();

			return ret;
		}


		/**
		 * Check for file because there is whether the file has been downloaded.
		 * @param num files array.
		 */
		private void downloadFiles(int num){

			// ファイルの存在チェック
			if (checkFile(num)){
				mIsDownloadFile[num] = true;
			}else{
				// A download is attempted only if the temporary file could be found or created.
				File temporary = checkTemporary(num);
				if (mError == CDM_ERROR.NON){
					doDownload(temporary, num);
				}
			}
		}

		/**
		 * Check whether the downloaded file already exists and is up to date.
		 * @param num files array.
		 * @return true if the download can be skipped.
		 */
		private boolean checkFile(int num){

			boolean is_downloaded = false;
			String filename = getFileName(mSrcFiles[num].toString());
			File down_file = new File(mDstDir.toString() + filename);

			if(down_file.exists()){

				// A HEAD size of 0 or less lets any existing file count as downloaded without
				// further checks.
				if(mFileSize[num] <= 0){
					mFileSizeCount = 0;

					// ファイルサイズが0なので存在している扱いとして通過させる.
					is_downloaded = true;
				}else{

					int localfilesize = (int) down_file.length();

					// サイズ不一致なら削除して再ダウンロード.
					if(localfilesize != mFileSize[num]){
						down_file.delete();
						File temporary = new File(mDstDir.toString() + filename + "tmp");
						if(temporary.exists()){
							temporary.delete();
						}
					}else{
						java.sql.Date datelocal = new java.sql.Date(down_file.lastModified());
						java.sql.Date dateserver = getFileLastModified(num);

						if(dateserver != null){
							// A local file at least as new as the server copy is kept and counted
							// into the progress totals as if just downloaded.
							if(datelocal.compareTo(dateserver) >= 0){

								// サーバー上のファイルより新しい.
								mFileSizeCount = localfilesize;
								publishProgress( mTotalFileSize , mTotalFileSizeCount , mFileSizeCount);
								mTotalFileSizeCount += localfilesize;
								is_downloaded = true;
							}else{
								down_file.delete();
								File temporary = new File(mDstDir.toString() + filename + "tmp");
								if(temporary.exists()){
									temporary.delete();
								}
							}
						}else{

							// 更新日付取得エラー
							mFileSizeCount = 0;

							// ファイルが存在している扱いとして通過させる.
							is_downloaded = true;
						}
					}
				}
			}
			return is_downloaded;
		}


		/**
		 * If you were downloading files to check the temporary file.
		 * @param num files array.
		 * @return temporary file.
		 */
		private File checkTemporary(int num){
			String filename = getFileName(mSrcFiles[num].toString());
			File temporary = new File(mDstDir.toString() + filename +"tmp");
			if(temporary.exists()){

				// An existing temporary file means a partial earlier download, and its length
				// becomes the resume offset.
				mFileSizeCount = (int) temporary.length();

			}else{
				mFileSizeCount = 0;

				// 一時ファイル生成.
				try {
					temporary.createNewFile();
				} catch (IOException e) {
					this.setError(e, CDM_ERROR.IO);
				} catch (Exception e) {
					this.setError(e, CDM_ERROR.ANY);
				}
			}
			return temporary;
		}

		private void doDownload(File temporary, int num){
			boolean is_canceled = false;

			URL url = createURL(num);
			HttpURLConnection http_url_connection = createHttpURLConnection(url,TIMEOUT_MILLIS);

			try {

				// RANGE 設定
				// 一時ファイルのサイズが0バイトの場合はRANGE指定を行わない.
				if(mFileSizeCount > 0){
					http_url_connection.setRequestProperty("Range", "bytes="+mFileSizeCount+"-");
				}

				HttpUrlConnectionSetRequestMethod(http_url_connection,"GET");
				HttpUrlConnectionConnect(http_url_connection);

				int code = HttpUrlConnectionGetResponseCode(http_url_connection);
				if((code != HttpURLConnection.HTTP_OK)
						&& (code != HttpURLConnection.HTTP_PARTIAL)){

					if(code == HttpURLConnection.HTTP_UNAUTHORIZED){          // 401       The server returns this if credentials are invalid
						this.setError(null, CDM_ERROR.UNAUTHORIZED);
					}else if(code == HttpURLConnection.HTTP_NOT_FOUND){       // 404       Resource not found
						DebugLog.e(mContentsName, "@@@@@@ [Error] HttpURLConnection Error !! (HTTP_NOT_FOUND)" + " -> " + url.toString());
						DebugLog.e(mContentsName, " -> Check file is uploaded On Server. / Check Path Matches.");
						this.setError(null, CDM_ERROR.HTTP_NOT_FOUND);
					}else{
						this.setError(null, CDM_ERROR.HTTP_CODE);
					}
					return;
				}

				{

					// The file is opened in append mode only when the server answers 206 or sends
					// "Accept-Ranges: bytes". Otherwise it is reopened empty and the body is written
					// from the start.
					boolean is_range_accept = (code == HttpURLConnection.HTTP_PARTIAL) || ("bytes".equals(http_url_connection.getHeaderField("Accept-Ranges")));

					try {

						InputStream input_stream = new BufferedInputStream(http_url_connection.getInputStream());
						FileOutputStream file_output_stream = new FileOutputStream(temporary, is_range_accept);

						int size_read_bytes = input_stream.read(buff_read_bytes);

						while (size_read_bytes != -1) {

							try {
								file_output_stream.write(buff_read_bytes, 0, size_read_bytes);

								// mFileSizeCount counts bytes of the current file, resume offset
								// included, while mTotalFileSizeCount counts bytes of files
								// already finished.
								mFileSizeCount = mFileSizeCount + size_read_bytes;
								publishProgress(mTotalFileSize, mTotalFileSizeCount, mFileSizeCount);

								if(isCancelled()){
									is_canceled = true;
									break;
								}
							} catch (IOException e) {
								this.setError(e, CDM_ERROR.IO);
								break;
							} catch (Exception e) {
								this.setError(e, CDM_ERROR.ANY);
								break;
							}

							size_read_bytes = input_stream.read(buff_read_bytes);
						}
						file_output_stream.close();
						if (mError == CDM_ERROR.NON) {
							mIsDownloadFile[num] = true;
						}

					} catch (SocketTimeoutException e) {
						DebugLog.e(mContentsName, "@@@@@@ [Error] doDownload InputStream::read Error !!");
						DebugLog.e(mContentsName, " -> Signals that a TIMEOUT has occurred on a socket read or accept.");
						DebugLog.e(mContentsName, " -> Target File:" + temporary.getAbsolutePath());
						this.setError(e, CDM_ERROR.TIMEOUT);
					} catch (IOException e) {
						DebugLog.e(mContentsName, "@@@@@@ [Error] doDownload InputStream::read Error !!");
						DebugLog.e(mContentsName, " -> File read failed." + temporary.getAbsolutePath());
						this.setError(e, CDM_ERROR.IO);
					} catch (Exception e) {
						DebugLog.e(mContentsName, "@@@@@@ [Error] doDownload BufferedInputStream or FileOutputStream Error !!");
						DebugLog.e(mContentsName, " -> File read failed." + temporary.getAbsolutePath());
						this.setError(e, CDM_ERROR.ANY);
					}
				}
			} catch (Exception e) {
				this.setError(e, CDM_ERROR.ANY);
			}finally{
				// The temporary file becomes the final file only when every chunk was written
				// without error or cancellation. Otherwise it stays in place so the next run can
				// resume from its length.
				if(mIsDownloadFile[num] && !is_canceled){
					String filename = getFileName(mSrcFiles[num].toString());
					String rename = mDstDir.toString() + filename;

					// ファイルのリネーム(一時ファイル)
					if(temporary.renameTo(new File(rename))){

						// ファイルの更新日付
						// A failed HEAD has set an error and leaves the file's time as it is.
						java.sql.Date svr_date = getFileLastModified(num);
						File down_file = new File(rename);
						if(svr_date != null && down_file.setLastModified(svr_date.getTime())){

							// ログ出力
							DebugLog.d(mContentsName, "@@@@@@@@@@@@@ [Download] DL File:" + rename + " LastModified:" + new java.sql.Date(down_file.lastModified()));
						}
					}

					// ログ出力
					if(new File(rename).exists()){
						DebugLog.d(mContentsName, "@@@@@@@@@@@@@ [Download] DL SUCCESS!! " + rename);
					}else{
						DebugLog.d(mContentsName, "@@@@@@@@@@@@@ [Download][ERROR] DL FAILED!! " + rename);
					}

					mTotalFileSizeCount = mTotalFileSizeCount + mFileSizeCount;
				}
			}
		}

		/**
		 * Error settings.
		 */
		private void setError(Exception e,CDM_ERROR error){
			// Only the first real error is kept. It is reported to the callback once and cancels
			// the task, and later calls do nothing. Passing NON, as the constructor does, is a
			// no-op.
			if( (error != CDM_ERROR.NON) && (mError == CDM_ERROR.NON) ){
				mError = error;
				if(m_Callbacks.get() != null){
					m_Callbacks.get().onError(e,error);
				}
				cancel(true);
			}
		}

		/**
		 * To retrieve the error status.
		 * The error occurs, you can know whether
		 */
		public CDM_ERROR GetError(){
			return mError;
		}

		/**
		 * To check if an error has occurred.
		 * Returns true if an error occurs.
		 */
		public boolean IsError(){
			return (mError != CDM_ERROR.NON);
		}

		/**
		 * Extract the file path, to get the file name.
		 * @parameter file path.
		 * @return the last path element.
		 */
		private String getFileName(String path){
			// Callers join the result straight onto mDstDir with no separator, so mDstDir must
			// end with "/".
			final String[] parts = path.split("/");
			return parts[parts.length-1];
		}


	}
}
