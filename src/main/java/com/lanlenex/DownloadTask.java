package com.lanlenex;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Base class for tasks
 *
 */
public class DownloadTask implements Runnable, DownloadTaskInfo{

    /**
     * Log tag prefix; methods append the thread id and method name so interleaved tasks can be
     * told apart.
     */
    private static final String TAG = "DownloadTask";

    private URI uri = null;
    private String destination = null;
    /**
     * Full file size which must be downloaded in case GET with RANGE
     */
    private long fileSize = -1;
    private String data = null;
    private DownloadTaskStatus status = null;
    private DownloadTaskOwner owner = null;
    private final Activity ownerActivity = null;
    private Runnable progressChanged = null;
    private Runnable statusChanged = null;

    // --- this fields intended to be used for overriding values of DownloadTaskInfo protocol

    private long bytesDownloaded = 0;
    /**
     * Byte count at the last 206 restart; a new restart happens only if bytesDownloaded has grown
     * past it.
     */
    private long bytesDownloadedPreviousValue = 0;
    private boolean isProgressNotificationsEnabled = true;
    private boolean isStatusNotificationsEnabled = true;
    private AOSError error = null;
    private String key = null;

    //------ End of DownloadTaskInfo fields

    private String ContentType = null;
    private HTTPMethods httpMethod = HTTPMethods.GET;

    // FILE writes the response to destination, MEMORY keeps the result of execution in data member of the task
    private DestinationTypes destinationType = DestinationTypes.MEMORY;

    private HttpEntity postParameters = null;

    /**
     * In current function headers add to request when request submitted
     */
    private final ArrayList<BasicHeader> headers = new ArrayList<BasicHeader>();

    /**
     * Cancellation flag, polled before and after the request and inside both read loops; a set
     * flag makes those places throw into connect()'s catch block.
     */
    private boolean isInterrupted = false;

    public DownloadTask() {
        // Status starts as NEW; no owner exists yet, so no notification is posted.
        setStatus(DownloadTaskStatus.NEW);
    }

    /**
     * Cancels a task. Sets the cancellation flag of this task.
     */
    public void cancel() {
        // Only sets a flag; a blocked execute() or read() keeps going until the next point that
        // checks it.
        isInterrupted = true;
    }

    /**
     * Sets the URI.
     * @param _uri the URI
     */
    public void setUri(URI _uri) {
        this.uri = _uri;
    }

    /**
     * Returns the URI.
     * @return the URI
     */
    public URI getUri() {
        return this.uri;
    }

    /**
     * Sets the destination.
     * @param _destination the destination absolute path
     */
    public void setDestination(String _destination) {
        this.destination = _destination;
    }

    /**
     * Returns the destination.
     * @return the destination absolute path
     */
    public String getDestination() {
        return this.destination;
    }

    /**
     * Returns the json.
     * @return the json string
     */
    public String getData() {
        return this.data;
    }

    /**
     * Sets the json.
     * @param _data the json string
     */
    public void setData(String _data) {
        this.data = _data;
    }

    /**
     * Returns the current task's status.
     * @return the current task's status
     */
    public DownloadTaskStatus getStatus() {
        return status;
    }

    /**
     * Sets the task's status.
     * @param _status the task's status
     */
    public void setStatus(DownloadTaskStatus _status) {
        // Status is stored even without an owner; notification only happens once setOwner() has
        // created the statusChanged runnable.
        status = _status;
        if (statusChanged != null) {
            NotifyStatus();
        }
    }

    /**
     * Sets the owner of the task.
     * @param _owner the owner of the task
     */
    public void setOwner(DownloadTaskOwner _owner) {
        owner = _owner;
        // The callbacks are posted to the owner's Handler, so OnProgressChanged and
        // OnStatusChanged run on the handler's thread, not the download thread.
        progressChanged = new Runnable() {
            public void run() {
                owner.OnProgressChanged(DownloadTask.this);
            }
        };
        statusChanged = new Runnable() {
            public void run() {
                owner.OnStatusChanged(DownloadTask.this);
            }
        };
    }

    /**
     * Returns the owner of the task.
     * @return the owner of the task
     */
    public DownloadTaskOwner getOwner() {
        return owner;
    }

    /**
     * Returns the number of downloaded bytes. This value could be changed during the download of the data (i.e. File is not downloaded
     * completely)
     * @return the number of downloaded bytes
     */
    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    public void setBytesDownloaded(long size) {
        bytesDownloaded = size;
    }

    /**
     * Protocol method Sets AOSError to DownloadTaskInfo implementor
     * @param error AOSError instance associated to this DownloadTaskInfo implementor
     */
    public void setError(AOSError error) {
        this.error = error;
    }

    /**
     * Protocol method Returns AOSError associated to this DownloadTaskInfo implementor
     * @return AOSError object or null when there is no error
     */
    public AOSError getError() {
        return error;
    }

    /**
     * Protocol method Sets Key to DownloadTaskInfo implementor. The key is intended to be used for filtering of tasks.
     * @param key Key associated to this DownloadTaskInfo implementor
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Protocol method Returns Key associated to this DownloadTaskInfo implementor
     * @return Key object associated to this DownloadTaskInfo implementor
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns whether only Wi-Fi may be used, as set in DownloadManager
     */
    public boolean isWiFiOnly(){
        // Read from the DownloadManager singleton on every call, so a change there applies to the
        // next check.
        return DownloadManager.getInstance().isUseWiFiOnly();
    }

    /**
     * Returns whether sync in roaming is allowed, as set in DownloadManager
     */
    public boolean isSyncInRoaming(){
        // Inverted: returns true when roaming sync is not disabled.
        return !DownloadManager.getInstance().isDisableSyncInRoaming();
    }

    /**
     * Use this method to disable pull status events to implementor of DownloadTaskInfo protocol.
     */
    public void setStatusNotificationsEnabled(boolean isStatusNotificationsEnabled) {
        this.isStatusNotificationsEnabled = isStatusNotificationsEnabled;
    }

    /**
     * By default push status events to implementor of DownloadTaskInfo protocol is enabled.
     */
    public boolean isStatusNotificationsEnabled() {
        return isStatusNotificationsEnabled;
    }

    /**
     * Use this method to disable pull notification of implementor of DownloadTaskInfo protocol.
     */
    public void setProgressNotificationsEnabled(boolean isProgressNotificationsEnabled) {
        this.isProgressNotificationsEnabled = isProgressNotificationsEnabled;
    }

    /**
     * By default notification of implementor of DownloadTaskInfo protocol is enabled.
     */
    public boolean isProgressNotificationsEnabled() {
        return isProgressNotificationsEnabled;
    }

    /**
     * Sets the HTTP method (GET, PUT or POST).
     * @param httpMethod
     * @see HTTPMethods
     */
    public void setHttpMethod(HTTPMethods httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * Returns the HTTP method. Default one is GET.
     * @return the HTTP method
     * @see HTTPMethods
     */
    public HTTPMethods getHttpMethod() {
        return httpMethod;
    }

    /**
     * Sets the task's destination type.
     * @param destinationType - file or memory
     * @see DestinationTypes
     */
    public void setDestinationType(DestinationTypes destinationType) {
        this.destinationType = destinationType;
    }

    /**
     * Returns the task's destination type.
     * @return destination type: FILE or MEMORY. Default one is MEMORY
     * @see DestinationTypes
     */
    public DestinationTypes getDestinationType() {
        return destinationType;
    }

    /**
     * Sets post parameters using the HttpEntity object.
     * @param postParameters
     */
    public void setPostParameters(HttpEntity postParameters) {
        this.postParameters = postParameters;
    }

    /**
     * Returns the HttpEntity object with post parameters.
     * @return the HttpEntity object with post parameters
     */
    public HttpEntity getPostParameters() {
        return postParameters;
    }

    public void setContentType(String contentType) {
        this.ContentType = contentType;
    }

    public String getContentType() {
        return ContentType;
    }

    /**
     * Sets the full size of downloading file, used when a download is resumed with a Range request
     * @param fileSize
     */
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Gets the full size of downloading file, used when a download is resumed with a Range request
     * @return  fileSize
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * Kind of the task, e.g. "downloadfile", "putfile" or "push"
     */
    protected String kind;
    public String kind() {
        return kind;
    }
    public void setKind(String kind) {
        this.kind = kind;
    }


    /**
     * Adds additional header to HTTP request
     * @param _name -name
     * @param _value - value
     */
    public void addHeder (String _name, String _value) {
        headers.add(new BasicHeader(_name,  _value));
    }

    /**
     * Gets the value of header by its name
     * @param _name - name of header
     * @return the value of the header when found, otherwise null
     */
    public String getHeder (String _name) {
        // Returns the first header with this exact, case-sensitive name; later duplicates added by
        // addHeder are ignored.
        for ( BasicHeader header : headers) {
            if (header.getName().equals(_name)) {
                return header.getValue();
            }
        }
        return null;
    }


    private void NotifyProgress() {
        // Without an owner, progress is tracked in bytesDownloaded but nobody is notified.
        if (isProgressNotificationsEnabled && (owner != null)) {
            owner.getHandler().post(progressChanged);
        }
    }

    private void NotifyStatus() {
        if (isStatusNotificationsEnabled && (owner != null)) {
            owner.getHandler().post(statusChanged);
        }
    }

    /**
     * Decides whether the current network may be used. Wi-Fi and any type other than CELL or
     * TYPE_3G are always allowed. On cellular, Wi-Fi-only mode blocks just the file transfer kinds
     * ("downloadfile", "downloadimage", "backupfile", "putfile"), and other kinds go through.
     * Without Wi-Fi-only mode, roaming blocks every kind when sync in roaming is disabled.
     */
    private boolean isConnectionEnabled() {
        boolean isConnectionEnabled = true;
        try {
            DeviceHelper DH = new DeviceHelper(DownloadManager.getInstance().getApplicationContext());
            ConnectionType ct = DH.currentConnectionType();
            if (ct != ConnectionType.WIFI) {
                if ((ct == ConnectionType.CELL) || (ct == ConnectionType.TYPE_3G)) {
                    if (isWiFiOnly() ) {
                        // The roaming check is skipped here, so in Wi-Fi-only mode a non-transfer
                        // kind on cellular is allowed even while roaming.
                        if ("downloadfile".equals(kind) || "downloadimage".equals(kind) || "backupfile".equals(kind) || "putfile".equals(kind)) {
                            isConnectionEnabled = false;
                        }
                    } else {
                        NetworkUtilities NU = new NetworkUtilities(DownloadManager.getInstance().getApplicationContext());
                        if (NU.isRoaming() && !isSyncInRoaming()) {
                            isConnectionEnabled = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isConnectionEnabled;
    }

    /**
     * Reports false if the connectivity probe throws, so an error is then reported as a connection
     * error.
     */
    private boolean isOnline() {
        boolean res = false;
        try {
            NetworkUtilities NU = new NetworkUtilities(DownloadManager.getInstance().getApplicationContext());
            res = NU.isOnline();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public long timeStartCreationTask;
    public long timeStartTask;
    public long timeServerResponse;

    /**
     * Executes the task. Required for implementing of Runnable inteface.
     */
    public void run() {
        // Set on every run, including the recursive restarts from connect(), so it holds the start
        // time of the latest attempt.
        timeStartTask = System.currentTimeMillis();
        String subTAG = TAG + Thread.currentThread().getId() + " run()";
        Log.d(subTAG,"Task ran. " + uri.toString());
        // Marks the task IN_PROGRESS before any check, so owners see this state even when the task
        // fails at once.
        setStatus(DownloadTaskStatus.IN_PROGRESS);
        if (isConnectionEnabled()) {
            if (!isInterrupted) {
                connect();
                // After a failure other than a forbidden connection, a device that is offline
                // turns the error into a connection error. The original exception is kept as its
                // cause.
                if (getStatus().equals(DownloadTaskStatus.FAILURE) && (error != null) && !error.getType().equals(AOSErrorType.FORBIDDEN_CONNECTION_ERROR)) {
                    if (!isOnline()) {
                        error = AOSError.aosConnectionError(error.getException());
                        Log.e("DownloadTask", "!!!! no Internet connection - error changed to aosConnectionError");
                    }
                }
            } else {
                setStatus(DownloadTaskStatus.FAILURE);
                error = AOSError.aosInterruptedTaskError();
            }
        } else {
            setStatus(DownloadTaskStatus.FAILURE);
            error = AOSError.aosForbiddenConnectionError();
        }
        // connect() only changes the status on failure, so a status still IN_PROGRESS here means
        // success. The status is therefore set to COMPLITED only if nothing set FAILURE.
        if (getStatus() == DownloadTaskStatus.IN_PROGRESS) {
            setStatus(DownloadTaskStatus.COMPLITED);
        }
        Log.d(subTAG,"Task finished. " + uri.toString());
    }

    //Uses in connect() method
    private HttpUriRequest request = null;
    // Number of restarts after HTTP 416
    private int restartAttempts = 0;
    /**
     * Set from outside via setAborted(); treated like cancellation in connect()'s catch block.
     */
    private boolean isAborted = false;
    // Server temp file path (X-TempFileFullPath) per url, used to resume downloads
    static private Map<String, String> xTemp = new LinkedHashMap<String, String>();

    /**
     * Pass to getHttpClientInstance() to force a new shared client, for example to drop the
     * cookies of the old one.
     */
    static public final boolean CREATE_NEW_HTTPCLIENT = true;
    static public final boolean USE_EXISTING_HTTPCLIENT = false;
    /**
     * One client for every task; the thread-safe connection manager lets tasks on different
     * threads share it.
     */
    private static DefaultHttpClient httpClient = null;

    /**
     * Returns a default HTTP client instance, creating a new one if there is none or createNew is set.
     * The given client will be used for all network requests.
     * @return a default HTTP client
     */
    static DefaultHttpClient getHttpClientInstance(boolean createNew) {
        // Not synchronized: two threads that find it null together may each build a client, and
        // the later assignment wins.
        if ((httpClient == null) || createNew) {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            // Browser-compatible verification accepts a wildcard certificate for a subdomain at
            // any depth.
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            List<BasicHeader> httpHeaders = new ArrayList<BasicHeader>(2);

            // Set the maximum time the task will try to establish a connection to the server
            int timeoutConnection = 180000;
            HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);

            // Set the time the task will wait for data after connection is established
            int timeoutSocket = 180000;
            HttpConnectionParams.setSoTimeout(params, timeoutSocket);

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

            HttpProtocolParams.setContentCharset(params, "UTF-8");
            SchemeRegistry registry = new SchemeRegistry();
            // Register the "http" protocol scheme, it is required
            // by the default operator to look up socket factories.
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));



            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            httpClient = new DefaultHttpClient(ccm, params);
            // The "netscape" cookie policy applies to all requests that share this client.
            httpClient.getParams().setParameter("http.protocol.cookie-policy", "netscape");
        }
        return httpClient;
    }

    private void connect() {
        String subTAG = TAG + Thread.currentThread().getId() + " connect()";
        // Uses the shared client, so cookies from earlier tasks are sent with this request.
        DefaultHttpClient httpClient = DownloadTask.getHttpClientInstance(DownloadTask.USE_EXISTING_HTTPCLIENT);
        BasicHeader extH = null;
        boolean useTMP = false;


        request = null;
        // Any method other than GET, POST or PUT leaves request null.
        if(httpMethod == HTTPMethods.GET)
        {
            request = new HttpGet(uri);
            Log.d(subTAG, "http GET");
        }
        else if (httpMethod == HTTPMethods.POST)
        {
            request = new HttpPost(uri);
            Log.d(subTAG, "http POST");
            if(postParameters!=null){
                ((HttpPost) request).setEntity(postParameters);
            }
        }
        else if (httpMethod == HTTPMethods.PUT)
        {
            // PUT always uploads the file at getDestination(), starting at getBytesDownloaded().
            // This lets an interrupted upload continue from the recorded offset; the offset is 0
            // for a new task.
            request = new HttpPut(uri);
            ((HttpPut) request).setEntity(new FileOfsetEntity(new File(getDestination()), "binary/octet-stream", getBytesDownloaded()));
            Log.d(subTAG, "http PUT");

        }
        // gzip is requested for every method; the response is unwrapped below only when
        // Content-Encoding says gzip.
        request.addHeader("Accept-Encoding", "gzip");
        if (ContentType == null) {
            request.addHeader("Content-type", "application/x-www-form-urlencoded");
        } else {
            request.addHeader("Content-type", ContentType);
        }

        //byte ranges support file read ofset
        if (destinationType == DestinationTypes.FILE) {
            // Resume only when the partial file exists and an earlier response recorded a server
            // temp path for this exact URI. Otherwise the download starts over and the file is
            // overwritten.
            if (httpMethod == HTTPMethods.GET) {
                File f = new File(destination);
                if (f.exists() && (xTemp.get(uri.toString()) != null)) {
                    extH = new BasicHeader("X-TempFileFullPath", xTemp.get(uri.toString()));
                    request.addHeader(extH);
                    long fl = f.length();
                    long delta = getFileSize() - fl;
                    // Asks for everything from the current local length. Example: with 4096 bytes
                    // on disk the header is "bytes=4096-".
                    extH = new BasicHeader("Range", String.format("bytes=%s-", fl ));
                    request.addHeader(extH);
                    // Makes writeStreamToFile append instead of truncate.
                    useTMP = true;
                }
            }
        }


        // Caller headers go in last, after the defaults, so a Content-type given with addHeder is
        // sent in addition to the default one, not in its place.
        for ( BasicHeader header : headers) {
            request.addHeader(header);
        }
        Log.d(subTAG, "http HEADERS");
        Header[] allHeaders = request.getAllHeaders();
        for (Header header : allHeaders) {
            Log.d(subTAG, header.toString());
        }
        Log.d(subTAG, "http REQUEST");


        List<Cookie> cookies = httpClient.getCookieStore().getCookies();
        if (cookies.isEmpty()) {
            Log.d(subTAG, "Cookies None");
        } else {
            for (int i = 0; i < cookies.size(); i++) {
                Log.d(subTAG, "Cookies - " + cookies.get(i).getName());
            }
        }
        try {
            Log.d(subTAG, "HTTP prptpcol " + uri.toURL().getProtocol());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            error = AOSError.aosConnectionError(e);
        }
        boolean isExecuting = false;
        try {
            // Send request to server
            if (isInterrupted) {
                throw new Exception();
            }
            Log.w(subTAG, getUri().toString() + " httpClient.execute " + request.toString());
            // Stays true only while execute() runs, so the catch block can log that the request
            // itself failed.
            isExecuting = true;
            HttpResponse response = httpClient.execute(request);
            isExecuting = false;
            timeServerResponse = System.currentTimeMillis();
            Log.i(subTAG, getUri().toString() + " httpClient.executed " + request.toString());
            // The network may have changed during the request. FAILURE is recorded, but the
            // response is still processed below.
            if (!isConnectionEnabled()) {
                setStatus(DownloadTaskStatus.FAILURE);
                error = AOSError.aosForbiddenConnectionError();
            }


            if (isInterrupted) {
                this.request.abort();
                throw new Exception();
            }
            // Examine the response status
            Log.w(subTAG, getUri().toString());
            Log.i(subTAG, "HTTP status line " + response.getStatusLine().toString() + " " + getUri().toString());

            Log.d(subTAG, "RESPONSE");
            Log.d(subTAG, "http RESPONSE HEADERS");
            String xTMPFull = null;
            for (Header header : response.getAllHeaders()) {
                if (header.getName().equalsIgnoreCase("X-TempFileFullPath")) {
                    xTMPFull = header.getValue();
                }
                // Set-Cookie headers are logged by name only, so cookie values stay out of the
                // log.
                Log.d(subTAG, "Set-Cookie".equalsIgnoreCase(header.getName()) ? header.getName() : header.toString());
            }

            // Only 200 and 206 count as success; any other status ends the attempt here.
            if ((response.getStatusLine().getStatusCode() != 200)&&(response.getStatusLine().getStatusCode() != 206)) {

                // 416 means the requested range no longer fits the server's file. The task waits
                // 10 seconds and runs again, up to 3 times; run() re-checks the connection and
                // builds a new request.
                if ((response.getStatusLine().getStatusCode() == 416) && (restartAttempts < 3)) {
                    Log.w(TAG, "Restart download after 416 attempt " + restartAttempts);
                    Thread.sleep(10000L);
                    restartAttempts++;
                    this.request.abort();
                    Log.w(TAG, "TASK RESTART - it can make infinte cycle. This call is limited by " +
                            "restartAttempts = " + restartAttempts + " < 3 ");
                    // After run() returns, this call returns too, so the status set by the nested
                    // run stands.
                    run();
                    return;
                } else {
                    Log.w(TAG, "Stop download after 416 no resuming");
                    // Dropping the temp path makes the next attempt start a fresh download with no
                    // Range header.
                    if (xTemp.get(uri.toString()) != null) {
                        xTemp.remove(uri.toString());
                    }
                    error = AOSError.aosServerError(response.getStatusLine().getStatusCode());
                }
                // The body is not read, so the request is aborted to give its connection back.
                this.request.abort();
                setStatus(DownloadTaskStatus.FAILURE);
                return;
            }
            restartAttempts = 0;
            if ((destinationType == DestinationTypes.FILE) && (httpMethod == HTTPMethods.GET)) {
                // A temp path is remembered only from a fresh, non-resumed download whose full
                // size is already known (fileSize is not -1).
                if ((xTMPFull != null) && (!useTMP && (fileSize != -1))) {
                    xTemp.put(uri.toString(), xTMPFull);
                }
            }


            cookies = httpClient.getCookieStore().getCookies();
            if (cookies.isEmpty()) {
                Log.d(subTAG, "Cookies None");
            } else {
                for (int i = 0; i < cookies.size(); i++) {
                    Log.d(subTAG, "Cookies - " + cookies.get(i).getName());
                }
            }


            // Read receivedByte stream from response
            HttpEntity entityRecv = response.getEntity();
            // -1 when the server sends no length, for example with chunked encoding.
            long size =entityRecv.getContentLength();
            InputStream instream = null;

            Log.d(subTAG, "http size " + size);
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                Log.d(subTAG, "http gzip");
                instream = new GZIPInputStream(entityRecv.getContent());
            } else {
                if (entityRecv != null) instream = entityRecv.getContent();
            }

            Header contentType = response.getFirstHeader("Content-Type");

            // An exact match on this content type for a download kind means the server sent an
            // error body instead of the file. The body is read into data and turned into a service
            // error when it has an "error" key; otherwise it becomes a server error with code 0.
            if ((contentType != null) && ("application/json;charset=utf8".equals(contentType.getValue())) && (
                        ("downloadfile".equals(kind)) || ("downloadimage".equals(kind)
                ))) {
                Log.e(TAG, "Some JSON instead of file");
                writeStreamToMemory(instream);
                instream.close();
                Log.d("ANSWER", data);
                JSONObject reader = new JSONObject(getData());
                if (reader.has("error")) {
                    AOSServiceError se = new AOSServiceError();
                    se.parse(getData());
                    setError(AOSError.aosServiceError(se));
                } else {
                    error = AOSError.aosServerError(0);
                }

                setStatus(DownloadTaskStatus.FAILURE);
                entityRecv.consumeContent();
                return;
            }
            if (instream != null) {
                if (destinationType == DestinationTypes.FILE) {
                    writeStreamToFile(instream, useTMP);
                    instream.close();
                    // When fileSize was unknown it takes this response's length. For a ranged 206
                    // response that length covers only the remaining part.
                    if (fileSize == -1) {
                        fileSize = size;
                    }
                    // Example: fileSize 10000 with bytesDownloaded 10000 counts as complete and
                    // the resume entry is dropped.
                    if (bytesDownloaded >= fileSize) {
                        if (xTemp.get(uri.toString()) != null) {
                            xTemp.remove(uri.toString());
                        }
                    } else {
                        Log.w(TAG, "File downloading not finished. Downlaoded = " + bytesDownloaded + " size = " + fileSize);
                        // Restarts only on 206 and only when this pass added bytes. Example: 6000
                        // after a previous 4000 restarts, while a pass that stays at 4000 fails
                        // with a not-received-data error.
                        if ((response.getStatusLine().getStatusCode() == 206) && (bytesDownloaded - bytesDownloadedPreviousValue > 0)) {
                            bytesDownloadedPreviousValue = bytesDownloaded;
                            Log.w(TAG, "Restart download");
                            Thread.sleep(10000L);
                            this.request.abort();
                            Log.w(TAG, "TASK RESTART - it can make infinte cycle. " +
                                    "This call is limited by HTTP status only 206 and bytesDownloaded change more that 0. ");
                            run();
                        } else {
                            if (error == null) error = AOSError.aosNotReceivedDataTaskError();
                            setStatus(DownloadTaskStatus.FAILURE);
                        }
                    }
                }
                else if (destinationType == DestinationTypes.MEMORY) {
                    writeStreamToMemory(instream);
                    instream.close();
                    Log.d("ANSWER", data);
                }
            }
            entityRecv.consumeContent();
        } catch (Exception e) {
            if (isExecuting)
                Log.e(subTAG, getUri().toString() + " httpClient.fail" + request.toString());
            // When restart is enabled, a cancelled or aborted task clears both flags and runs
            // again from the start.
            if ((isInterrupted) || (isAborted)) {
                if (isRestart()) {
                    setRestart(true);
                    Log.w(TAG, "TASK RESTART - it can make infinte cycle. This call is limited by (isInterrupted || isAborted) && isRestart()");
                    isInterrupted = false;
                    isAborted = false;
                    run();
                } else {
                    Log.i(TAG, "Interrupted task");
                    error = AOSError.aosInterruptedTaskError();
                    setStatus(DownloadTaskStatus.FAILURE);
                }
            } else {
                Log.i(TAG, "Some exception");
                error = AOSError.aosConnectionError(e);
                setStatus(DownloadTaskStatus.FAILURE);
            }
            e.printStackTrace();
            Log.e(subTAG, getStatus().toString() + " " + getUri().toString());
        }
    }


    /**
     * Writes the response to destination. With useTMP the file is opened for append and counting
     * starts at its current length, so progress covers the whole file.
     */
    private void writeStreamToFile(InputStream is, boolean useTMP) {
        String subTAG = TAG + Thread.currentThread().getId() + " writeStreamToFile()";
        BufferedInputStream reader = null;
        BufferedOutputStream out = null;
        try {
            reader = new BufferedInputStream(is);
            File f = new File(destination);
            long of = 0;
            if (useTMP) {
                of = f.length();
            }
            bytesDownloaded = of;
            NotifyProgress();
            out = new BufferedOutputStream(new FileOutputStream(f, useTMP));
            int r;
            // Reads at most 2047 bytes into the 2048-byte buffer per call.
            byte[] b = new byte[2048];
            long delta = 0;
            // Progress is posted once more than 102400 bytes (100 KB) have arrived since the last
            // post, plus once at the start and once at the end.
            long et = 1024 * 100;
            while ((r = reader.read(b, 0, 2047)) > 0) {
                if (isInterrupted) {
                    throw new Exception();
                }
                delta += r;
                out.write(b, 0, r);

                bytesDownloaded += r;
                if (delta > et) {
                    delta = 0;
                    NotifyProgress();
                }
            }

            NotifyProgress();
        } catch (Exception e) {
            e.printStackTrace();
            if (isInterrupted) {
                Log.i(TAG, "Interrupted task");
                error = AOSError.aosInterruptedTaskError();
            } else {
                Log.i(TAG, "Some exception");
                error = AOSError.aosSystemError(e);
                // Low disk space is recognized only by this exact exception message.
                if ("No space left on device".equals(e.getMessage())) {
                    error.setType(AOSErrorType.NO_FREE_SPACE_ERROR);
                }
            }
            Log.d(subTAG, String.valueOf(e.getMessage()));
            setStatus(DownloadTaskStatus.FAILURE);
        } finally {
            // Closing the buffered writer flushes it, so a full disk can surface here rather than
            // in the loop.
            try {
                if (out != null) out.close();
                if (reader != null) reader.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                error = AOSError.aosSystemError(e);
                if ("No space left on device".equals(e.getMessage())) {
                    error.setType(AOSErrorType.NO_FREE_SPACE_ERROR);
                }
                Log.e(subTAG, String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Reads the whole body into data. bytesDownloaded grows by decoded characters, not bytes, and
     * progress is posted after every chunk.
     */
    private void writeStreamToMemory(InputStream is) {
        String subTAG = TAG + Thread.currentThread().getId() + " writeStreamToMemory()";
        BufferedReader reader = null;
        try {
            StringBuilder buffer = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(is));
            int r;
            char[] b = new char[2048];
            while ((r = reader.read(b, 0, 2047)) > 0) {
                if (isInterrupted) {
                    throw new Exception();
                }
                buffer.append(b, 0, r);
                bytesDownloaded+=r;

                if (DownloadTask.this instanceof StorageServiceFeederTask){
                    StorageServiceFeederTask task = (StorageServiceFeederTask)DownloadTask.this;
                    if (task.kind().equals("push")) {
                        // Only for StorageServiceFeederTask of kind "push": each chunk is logged.
                        // new String(b) converts the full buffer, not just the r characters read.
                        HttpEntity entity = new ByteArrayEntity(new String(b).getBytes("ISO-8859-1"));
                        String secondPacket = EntityUtils.toString(entity, "UTF-8");
                        Log.i("PUSH_**", secondPacket);
                        Log.i("PUSH__*", secondPacket);
                        Log.i("PUSH___", secondPacket);
                    }
                }

                NotifyProgress();
            }
            // data is set only when the read finishes; after a failure it keeps its previous
            // value.
            data = buffer.toString();
            NotifyProgress();
        } catch (Exception e) {
            e.printStackTrace();
            if (isInterrupted) {
                Log.i(TAG, "Interrupted task");
                error = AOSError.aosInterruptedTaskError();
            } else {
                Log.i(TAG, "Some exception");
                error = AOSError.aosSystemError(e);
            }
            Log.d(subTAG, String.valueOf(e.getMessage()));
            setStatus(DownloadTaskStatus.FAILURE);
        } finally {
            try {
                reader.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                error = AOSError.aosSystemError(e);
                Log.d(subTAG, String.valueOf(e.getMessage()));
            }
        }
    }


    public void setRequest(HttpUriRequest request) {
        this.request = request;
    }

    public HttpUriRequest getRequest() {
        return request;
    }

    private AOSProgressListener progressListener = null;

    public void setProgressListener(AOSProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public AOSProgressListener getProgressListener() {
        return progressListener;
    }

    public boolean isAborted() {
        return isAborted;
    }

    public void setAborted(boolean isAborted) {
        Log.w(TAG, "set ABORT " + isAborted);
        this.isAborted = isAborted;
    }

    private boolean restart = false;

    public boolean isRestart() {
        return restart;
    }

    public void setRestart(boolean restart) {
        this.restart = restart;
    }

    /**
     * Upload entity that sends the file from a byte offset, so a PUT can continue a partial
     * upload.
     */
    class FileOfsetEntity extends FileEntity {

        public FileOfsetEntity(File file, String contentType, long ofset) {
            super(file, contentType);
            this.ofset = ofset;
        }

        long ofset = 0;

        @Override
        public long getContentLength() {
            // Example: a 10000-byte file with offset 4000 reports 6000 bytes.
            return file.length() - ofset;
        }

        @Override
        public InputStream getContent() throws IOException {
            FileInputStream in = new FileInputStream(file);
            // skip() may skip fewer bytes than asked; the count actually skipped is only logged.
            long skiped = in.skip(ofset);
            Log.w("FileOfsetEntity.getContent", "skiped = " + skiped);
            return in;
        }

        /**
         * Streams the file after the offset and reports progress as an absolute position in the
         * file, starting at the bytes skipped.
         */
        public void writeTo(OutputStream outstream) throws IOException {
            if (outstream == null) {
                throw new IllegalArgumentException("Output stream may not be null");
            }
            InputStream instream = new FileInputStream(file);
            long size = this.file.length();
            long skiped = instream.skip(ofset);
            Log.w("FileOfsetEntity.writeTo", "skiped = " + skiped);

            try {
                byte[] tmp = new byte[4096];
                int l;
                long readed = skiped;
                // Progress is reported each time more than a tenth of the whole file has been sent
                // since the last report. For a 10000-byte file that is every 1000+ bytes.
                long et = size / 10;
                long delta = 0;

                while ((l = instream.read(tmp)) != -1) {
                    readed += l;
                    outstream.write(tmp, 0, l);
                    delta += l;
                    if (delta > et) {
                        delta = 0;
                        setBytesDownloaded(readed);
                        NotifyProgress();
                        Log.i("FileOfsetEntity.writeTo", file.getAbsolutePath() + " readed = " + readed + " skiped = " + skiped);
                    }

                }
                // Final report, so bytesDownloaded ends at the file length even if the last chunk
                // stayed under the threshold.
                setBytesDownloaded(readed);
                NotifyProgress();
                Log.i("FileOfsetEntity.writeTo", file.getAbsolutePath() + " readed = " + readed + " skiped = " + skiped);

                outstream.flush();
            } finally {
                instream.close();
            }
        }
    }
}
