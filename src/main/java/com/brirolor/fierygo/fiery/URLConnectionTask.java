/*
 * Runs HTTP and HTTPS requests, either in the background through AsyncTask or directly on the
 * caller's thread. Each async factory creates a task tagged with a request kind and passes its
 * arguments as a positional String array, which doInBackground unpacks by count. The background
 * step calls the first callback with status and body and returns a token or login status, which
 * onPostExecute hands to the UI-thread callback. The sync methods skip the task and call the same
 * private helpers: getConnectionObject builds the connection, setConnectionBody writes the body,
 * and getConnectionOutData sends the request and reads status and body. File upload builds a
 * multipart body whose exact length is computed beforehand.
 */
package com.brirolor.fierygo.fiery;

import android.app.Service;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.util.Base64;

import cz.msebera.android.httpclient.util.ByteArrayBuffer;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class URLConnectionTask extends AsyncTask<String, Integer, Object>
{
    /**
     * Set by postFileAsync before execution, because a Uri cannot be carried in the String
     * arguments. Read only in the URL_POST_FILE case.
     */
    public Uri mFileUri;
    /**
     * Typed as Object so it can hold either callback type. Every dispatch checks the type with
     * instanceof, so a callback of the wrong kind is simply not called.
     */
    private Object mURLInterface;
    private URLType mURLType;
    static private enum URLType {URL_CONNECT, URL_GET, URL_POST, URL_POST_FILE, URL_PUT};
    static private enum ConnectionType {HTTP, HTTPS};
    /**
     * Built on the first call to trustAllHosts and shared by every task in the process.
     */
    static private TrustManager[] trustManager;
    /**
     * Holds the task's own copy of the caller's list. In GET mode, a non-null list switches the
     * response to raw bytes, which are appended to it.
     */
    private ArrayList<Object> mCustomData;

    /**
     * Multipart boundary used both in the Content-Type header and in the part markers: each part
     * starts with "--FIERYGO", and the body ends with "--FIERYGO--".
     */
    static private String boundary = "FIERYGO";
    static private String delimiter = "--";

    //Allow self-signed certificates
    static public synchronized TrustManager[] trustAllHosts()
    {
        // Locking the method and checking for null means the setup runs once. Later calls return
        // the cached array without reinstalling the socket factory.
        if (null == trustManager)
        {
            trustManager = new TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException { }
                @Override
                public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException { }
                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            } };

            SSLContext sc;
            try {
                sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, trustManager, new SecureRandom());

                //wrap socket factory to support tlsv1.2
                HttpsURLConnection.setDefaultSSLSocketFactory(new MySSLSocketFactory(sc.getSocketFactory()));
            } catch (Exception e) {
                // The array is assigned before this try block, so a failure here is only printed
                // and is not retried on later calls.
                e.printStackTrace();
            }
        }
        return trustManager;
    }

    /**
     * Sends exactly two items, url and body, which is the count the URL_CONNECT case requires.
     */
    static public void connectAsync(String url, String body, URLConnectInterface urlInterface)
    {
        URLConnectionTask connectionTask = new URLConnectionTask(urlInterface, URLType.URL_CONNECT);
        connectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, body);
    }

    /**
     * Sends three items. The token does not go on the wire: it is passed back to both callbacks to
     * identify the request.
     */
    static public void getAsync(String url, String token, String cookie, URLInterface urlInterface, ArrayList<Object> customData)
    {
        URLConnectionTask connectionTask = new URLConnectionTask(urlInterface, URLType.URL_GET, customData);
        connectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, token, cookie);
    }

    /**
     * Blocks the calling thread until the response is read, so on Android it must run off the main
     * thread.
     */
    static public int getSync(String url, String cookie, String[] outData)
    {
        return get(url, cookie, outData);
    }

    /**
     * Always sends five items. A null fifth item means no Content-Type header is set.
     */
    static public void postAsync(String url, String body, String tag, String cookie, URLInterface urlInterface, ArrayList<Object> customData)
    {
        URLConnectionTask connectionTask = new URLConnectionTask(urlInterface, URLType.URL_POST, customData);
        connectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, body, tag, cookie, null);
    }

    /**
     * Same as postAsync, except the fifth item sets the Content-Type to JSON.
     */
    static public void postJSONAsync(String url, String body, String tag, String cookie, URLInterface urlInterface, ArrayList<Object> customData)
    {
        URLConnectionTask connectionTask = new URLConnectionTask(urlInterface, URLType.URL_POST, customData);
        connectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, body, tag, cookie, "application/json");
    }

    /**
     * The job name travels as the token handed back to the callbacks. The upload reports no
     * progress, because no import service is passed.
     */
    static public void postFileAsync(String url, String jobName, String cookie, Uri fileUri, String fileName, String params, URLInterface urlInterface, ArrayList<Object> customData)
    {
        URLConnectionTask connectionTask = new URLConnectionTask(urlInterface, URLType.URL_POST_FILE, customData);
        connectionTask.mFileUri = fileUri;
        connectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, jobName, cookie, fileName, params);
    }

    /**
     * This variant takes no custom data, so the callbacks receive a null list.
     */
    static public void putAsync(String url, String body, String token, String cookie, URLInterface urlInterface)
    {
        URLConnectionTask connectionTask = new URLConnectionTask(urlInterface, URLType.URL_PUT);
        connectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, body, token, cookie, null);
    }

    static public void putJSONAsync(String url, String body, String token, String cookie, URLInterface urlInterface)
    {
        URLConnectionTask connectionTask = new URLConnectionTask(urlInterface, URLType.URL_PUT);
        connectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, body, token, cookie, "application/json");
    }

    static public int putSync(String url, String body, String cookie, String[] outData)
    {
        return put(url, body, cookie, null, outData);
    }

    /**
     * Returns 0 if the connection cannot be built or the body cannot be written, and then outData
     * keeps whatever it held before.
     */
    static public int passportSigninSync(String url, String data, String[] outData)
    {
        int status = 0;
        HttpURLConnection httpConnection = getConnectionObject(url, "POST");
        if (null != httpConnection)
        {
            if (true == setConnectionBody(httpConnection, data))
                status = getConnectionOutData(httpConnection, outData);
        }
        return status;
    }

    static public int passportSendAnalytics(String url, String data, String basicAuth, String[] outData)
    {
        int status = 0;
        HttpURLConnection httpConnection = getConnectionObject(url, "POST");
        if (null != httpConnection)
        {
            // NO_WRAP keeps the encoded credentials on one line, as a single header value
            // requires. getBytes uses the platform's default charset.
            String encoded = Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP);
            httpConnection.setRequestProperty("Content-Type", "application/json");
            httpConnection.setRequestProperty("Authorization", "Basic " + encoded);

            if (true == setConnectionBody(httpConnection, data))
                status = getConnectionOutData(httpConnection, outData);
        }
        return status;
    }

    static public int gcmSendMessage(String url, String data, String authorization, String[] outData)
    {
        int status = 0;
        HttpURLConnection httpConnection = getConnectionObject(url, "POST");
        if (null != httpConnection)
        {
            httpConnection.setRequestProperty("Content-Type", "application/json");
            // The caller supplies the full Authorization value, including any scheme prefix.
            httpConnection.setRequestProperty("Authorization", authorization);
            if (true == setConnectionBody(httpConnection, data))
                status = getConnectionOutData(httpConnection, outData);
        }
        return status;
    }

    private URLConnectionTask(Object urlInterface, URLType urlType)
    {
        mURLInterface = urlInterface;
        mURLType = urlType;
        mCustomData = null;
    }

    /**
     * The list is copied so that appending the GET response does not change the caller's list.
     */
    private URLConnectionTask(Object urlInterface, URLType urlType, ArrayList<Object> customData)
    {
        mURLInterface = urlInterface;
        mURLType = urlType;
        mCustomData = null;
        //copy custom data
        if( customData != null) {
            mCustomData = new ArrayList<Object>(customData);
        }
    }

    @Override
    protected Object doInBackground(String... items)
    {
        // Each case runs only if the item count matches what its factory sends. Otherwise the
        // method returns null and onPostExecute does nothing.
        int numItems = items.length;
        switch(mURLType)
        {
        case URL_CONNECT:
            if(2 == numItems)
            {
                String url = items[0];
                String body = items[1];
                // Slot 0 receives the response body and slot 1 the Set-Cookie header value.
                String outData[] = {"",""};
                int status = connect(url, body, outData);
                // The LoginErrorStatus returned by the callback becomes onPostExecute's argument.
                // If the callback is of another type, control falls through to break and the
                // method returns null.
                if (mURLInterface instanceof URLConnectInterface)
                    return ((URLConnectInterface)mURLInterface).connectURLResponse(status, outData[0], outData[1]);
            }
            break;
        case URL_GET:
            if(3 == numItems)
            {
                String url = items[0];
                String token = items[1];
                String cookie = items[2];

                int status;
                // Without custom data the body is decoded as UTF-8 text. With it, the raw bytes
                // are kept.
                if (mCustomData == null) {
                    String outData[] = {""};
                    status = get(url, cookie, outData);
                    if (mURLInterface instanceof URLInterface)
                        ((URLInterface) mURLInterface).urlResponse(status, outData[0], token, mCustomData);
                } else {
                    // The callback receives a fixed marker string instead of the body. The bytes
                    // are added as the last element of the list, and they are null if the request
                    // failed before a response was read.
                    String outStr[] = {new String("CUSTOM DATA")};
                    ByteArrayBuffer outData[] = {null};
                    status = get(url, cookie, outData);
                    mCustomData.add(outData[0]);
                    if (mURLInterface instanceof URLInterface)
                        ((URLInterface) mURLInterface).urlResponse(status, outStr[0], token, mCustomData);
                }
                // The token is returned even when no matching callback exists, so onPostExecute
                // still runs its String branch.
                return token;
            }
            break;
        case URL_POST:
            if(5 == numItems)
            {
                String url = items[0];
                String body = items[1];
                String token = items[2];
                String cookie = items[3];
                String type = items[4];
                String outData[] = {""};
                int status = post(url, body, cookie, type, outData);
                if (mURLInterface instanceof URLInterface)
                    ((URLInterface)mURLInterface).urlResponse(status, outData[0], token, mCustomData);
                return token;
            }
            break;
        case URL_POST_FILE:
            if(5 == numItems)
            {
                String url = items[0];
                String jobName = items[1];
                String cookie = items[2];
                String fileName = items[3];
                String params = items[4];
                String outData[] = {""};
                // A null service argument means addFileContent reports no progress and takes its
                // Context from AppContext.
                int status = postFile(url, cookie, mFileUri, fileName, params, outData, null);
                if (mURLInterface instanceof URLInterface)
                    ((URLInterface)mURLInterface).urlResponse(status, outData[0], jobName, mCustomData);
                return jobName;
            }
            break;
        case URL_PUT:
            if(5 == numItems)
            {
                String url = items[0];
                String body = items[1];
                String token = items[2];
                String cookie = items[3];
                String type = items[4];
                String outData[] = {""};
                int status = put(url, body, cookie, type, outData);
                if (mURLInterface instanceof URLInterface)
                    ((URLInterface)mURLInterface).urlResponse(status, outData[0], token, mCustomData);
                return token;
            }
            break;
        }
        return null;
    }

    /**
     * Runs on the UI thread with doInBackground's return value. The value's runtime type picks the
     * callback: a status goes to connectURLUIResponse and a String token to urlUIResponse.
     */
    @Override
    protected void onPostExecute(Object info)
    {
        if(info instanceof FieryUIInterface.LoginErrorStatus)
        {
            FieryUIInterface.LoginErrorStatus status = (FieryUIInterface.LoginErrorStatus) info;
            if(mURLInterface instanceof URLConnectInterface)
            {
                ((URLConnectInterface)mURLInterface).connectURLUIResponse(status);
            }
        }
        else if(info instanceof String)
        {
            String token = (String)info;
            if(mURLInterface instanceof URLInterface)
            {
                ((URLInterface)mURLInterface).urlUIResponse(token, mCustomData);
            }
        }
    }

    static private ConnectionType getConnectionType(String url)
    {
        ConnectionType ct;
        if (true == url.startsWith("https"))
            ct = ConnectionType.HTTPS;
        else
            ct = ConnectionType.HTTP;
        return ct;
    }

    /**
     * Returns null only if opening the connection throws. An exception in a later setup step is
     * printed, and the partly configured connection is still returned.
     */
    static private HttpURLConnection getConnectionObject(String url, String method)
    {
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session)
            {
                return true;
            }
        };

        HttpURLConnection httpConnection = null;
        ConnectionType connectionType = getConnectionType(url);
        try {
            // Installs the shared default socket factory first, because a new HttpsURLConnection
            // takes the default factory when it is created.
            if (ConnectionType.HTTPS == connectionType)
                trustAllHosts();

            httpConnection = (HttpURLConnection) (new URL(url)).openConnection();

            if (ConnectionType.HTTPS == connectionType)
                ((HttpsURLConnection) httpConnection).setHostnameVerifier(hostnameVerifier);

            // Timeouts in milliseconds: 10 s to read and 15 s to connect.
            httpConnection.setReadTimeout(10000);
            httpConnection.setConnectTimeout(15000);
            //methods with a request body need output enabled
            if (method.equals("PUT") || method.equals("POST"))
                httpConnection.setDoOutput(true);

            //set Accept-Language in request header
            httpConnection.setRequestProperty("Accept-Language", AppContext.getLanguage());
            // The method is set last, after the output flag and headers. Callers then add cookies
            // or a content type before anything is sent.
            httpConnection.setRequestMethod(method);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return httpConnection;
    }

    /**
     * Upload variant of getConnectionObject: a 50 s read timeout for large uploads, always POST
     * with output enabled, and a multipart Content-Type carrying this class's boundary.
     */
    static private HttpURLConnection getPostFileConnectionObject(String url)
    {
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };

        HttpURLConnection httpConnection = null;
        ConnectionType connectionType = getConnectionType(url);
        try {
            if (ConnectionType.HTTPS == connectionType)
                trustAllHosts();

            httpConnection = (HttpURLConnection) (new URL(url)).openConnection();

            if (ConnectionType.HTTPS == connectionType)
                ((HttpsURLConnection) httpConnection).setHostnameVerifier(hostnameVerifier);

            httpConnection.setReadTimeout(50000);
            httpConnection.setConnectTimeout(15000);

            httpConnection.setDoOutput(true);

            //set Accept-Language in request header
            httpConnection.setRequestProperty("Accept-Language", AppContext.getLanguage());
            httpConnection.setRequestProperty("Connection", "Keep-Alive");
            httpConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            httpConnection.setRequestMethod("POST");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return httpConnection;
    }

    static private boolean setConnectionBody(HttpURLConnection httpConnection, String data)
    {
        boolean status = true;
        // A null or empty body writes nothing and still returns true, so the request goes ahead
        // without a body.
        if ((null != data) && (!data.equals("")))
        {
            try {
                OutputStream dataStream = httpConnection.getOutputStream();
                DataOutputStream dataStreamWriter = new DataOutputStream(dataStream);
                // writeBytes keeps only the low byte of each char, so the body is sent one byte
                // per character.
                dataStreamWriter.writeBytes(data);
                dataStreamWriter.flush();
                dataStreamWriter.close();

            } catch (IOException e) {
                status = false;
                e.printStackTrace();
            }
        }
        return status;
    }

    static private int getConnectionOutData(HttpURLConnection httpConnection, ByteArrayBuffer[] outBuff)
    {
        InputStream inputStream = null;
        int status = 0;
        try {

            // Asking for the response code is what sends the request, if it has not been sent
            // already.
            status = httpConnection.getResponseCode();
            if(status == HttpURLConnection.HTTP_OK)
            {
                inputStream = httpConnection.getInputStream();
            }
            else
            {
                // Every status other than 200 is read from the error stream, including other 2xx
                // codes.
                inputStream = httpConnection.getErrorStream();
            }

            BufferedInputStream bis = new BufferedInputStream(inputStream);
            int current = 0;
            // The buffer starts at 1024 bytes and grows as bytes are appended one at a time.
            outBuff[0] = new ByteArrayBuffer(1024);

            while ((current = bis.read()) != -1) {
                outBuff[0].append(current);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if(inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Stays 0 if an IOException came before the response code was read.
        return status;
    }


    static private int getConnectionOutData(HttpURLConnection httpConnection, String[] outData)
    {
        ByteArrayBuffer[] outBuff = {null};

        int status = getConnectionOutData(httpConnection, outBuff);

        if(null != outBuff[0])
        {
            try
            {
                // Decodes only the filled length of the buffer as UTF-8. If no buffer was created,
                // outData[0] keeps its old value.
                outData[0] = new String(outBuff[0].buffer(), 0, outBuff[0].length(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
        return status;
    }

    /**
     * Login-style POST that also captures the Set-Cookie response header into outData[1], so the
     * caller can reuse the session.
     */
    static private int connect(String url, String body, String[] outData)
    {
        int satus = 0;
        HttpURLConnection httpConnection = getConnectionObject(url, "POST");
        if (null != httpConnection)
        {
            if (true == setConnectionBody(httpConnection, body))
            {
                // Reading a header sends the request, so the cookie is available before the body
                // is read.
                outData[1] = httpConnection.getHeaderField("Set-Cookie");
                satus = getConnectionOutData(httpConnection, outData);
            }
        }
        return satus;
    }


    static private int get(String url, String cookie, String[] outData)
    {
        int status = 0;
        HttpURLConnection httpConnection = getConnectionObject(url, "GET");
        if (null != httpConnection)
        {
            httpConnection.addRequestProperty("Cookie", cookie);
            status = getConnectionOutData(httpConnection, outData);
        }
        return status;
    }

    /**
     * Byte-array overload of get. The type of outData's array picks which getConnectionOutData
     * runs.
     */
    static private int get(String url, String cookie, ByteArrayBuffer[] outBuff)
    {
        int status = 0;
        HttpURLConnection httpConnection = getConnectionObject(url, "GET");
        if (null != httpConnection)
        {
            httpConnection.addRequestProperty("Cookie", cookie);
            status = getConnectionOutData(httpConnection, outBuff);
        }
        return status;
    }

    static private int post(String url, String body, String cookie, String type, String[] outData)
    {
        int status = 0;
        HttpURLConnection httpConnection = getConnectionObject(url, "POST");
        if (null != httpConnection)
        {
            // Unlike get, post adds a cookie or content type only when one is given, so null
            // values are simply skipped.
            if (null != cookie)
                httpConnection.addRequestProperty("Cookie", cookie);

            if (null != type)
                httpConnection.setRequestProperty("Content-Type", type);

            if (true == setConnectionBody(httpConnection, body))
                status = getConnectionOutData(httpConnection, outData);
        }
        return status;
    }

    static private String getFileHeaderString(String fileName)
    {
        try {
            // URL-encodes the name inside the header, so "my file.pdf" becomes "my+file.pdf". If
            // encoding fails, the raw name is used.
            fileName = URLEncoder.encode(fileName,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return  delimiter + boundary + "\r\n" +
                "Content-Disposition: form-data; name=\"file\"; " +
                "filename=\"" + fileName +"\"\r\n" +
                "Content-Type: application/octet-stream\r\n" +
                "Content-Transfer-Encoding: binary\r\n\r\n";

    }

    static private String getFileFooterString()
    {
        // The CRLF after the file bytes ends the file part before the next boundary line.
        return   "\r\n";
    }


    /**
     * Copies the file in 8 KB chunks into the request stream. When an import service is given, it
     * reports progress as totalRead / fileSize scaled to 90: for example, 500,000 of 1,000,000
     * bytes reports 45. A non-null service must also be a Service, because it is cast to one to
     * obtain the Context.
     */
    public static void addFileContent (DataOutputStream stream, Uri fileUri, int fileSize, FieryJobImportServiceInterface jobImportServiceInterface) throws Exception
    {
        int thisRead = 0;
        int totalRead = 0;
        Context context = (null != jobImportServiceInterface) ? ((Service)jobImportServiceInterface).getApplicationContext() : AppContext.getContext();
        InputStream fileStream = context.getContentResolver().openInputStream(fileUri);
        final int MAX_BUFFER_SIZE = 8192;
        byte[] inBuff = new byte[MAX_BUFFER_SIZE];
        try {
            while ((thisRead = fileStream.read(inBuff)) > 0) {
                stream.write(inBuff, 0, thisRead);
                if (jobImportServiceInterface != null) {
                    totalRead += thisRead;
                    // postFile passes the whole request length, including the multipart text, so
                    // the reported value ends a little below 90.
                    int percentComplete = (int) (((float) totalRead / fileSize) * 90);  //upload covers up to 90%, the rest is reported after the server responds
                    jobImportServiceInterface.jobImportProgress(percentComplete);
                }
            }
        } finally {
            // Closed even when writing to the request fails, and the exception then passes on to
            // postFile.
            fileStream.close();
        }
    }


    static private String getKeyValueString(String key, String value)
    {
        try {
            // Only the value is URL-encoded; the key is inserted as given.
            value = URLEncoder.encode(value,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return  delimiter + boundary + "\r\n" +
                "Content-Type: text/plain\r\n" +
                "Content-Disposition: form-data; name=\"" + key + "\"\r\n" +
                "\r\n" + value + "\r\n";
    }

    static private String getFinishMultipartString()
    {
        return   delimiter + boundary + delimiter + "\r\n";
    }

    /**
     * Turns "a=1&b=x=y" into two parts: a with value "1" and b with value "x=y", encoded as
     * "x%3Dy". The split on '=' keeps anything after the first '='. params must not be null, and
     * each pair must contain '='.
     */
    static private String getParamDataString(String params)
    {
        String valueString = "";
        String[] paramArray = params.split("&");
        for (int i = 0; i < paramArray.length; i++)
        {
            String[] requestData = paramArray[i].split("=", 2);
            valueString += getKeyValueString(requestData[0], requestData[1]);
        }
        return valueString;
    }

    /**
     * Finds the size in up to three steps: the length of a local file path, then the SIZE column
     * from the content provider, then counting the bytes in the stream. Returns -1 if the size
     * exceeds int range and 0 if an exception escapes.
     */
    static private int getFileSize (Uri fileUri, Context context)
    {
        int fileSize  = 0;
        try {
            long lSize = 0;

            File localFile = new File(fileUri.getPath());
            lSize = localFile.length();

            //file length may be 0 for content uris, so ask the content provider
            if (lSize <= 0) {
                Cursor returnCursor = null;
                try {
                    returnCursor = context.getContentResolver().query(fileUri, null, null, null, null);
                    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    returnCursor.moveToFirst();
                    // A null cursor or a missing column throws here, and the catch below leads to
                    // the byte-count fallback.
                    lSize = returnCursor.getLong(sizeIndex);
                } catch (Exception e) {
                    //fall back to counting the bytes of the input stream below
                } finally {
                    if (returnCursor != null)
                        returnCursor.close();
                }
                if (lSize <= 0) {
                    // This fallback always uses AppContext's resolver, not the context passed in.
                    InputStream sizeStream = AppContext.getContext().getContentResolver().openInputStream(fileUri);
                    byte[] sizeBuff = new byte[8192];
                    int read;
                    while ((read = sizeStream.read(sizeBuff)) > 0)
                        lSize += read;
                    sizeStream.close();
                }
            }

            //sizes beyond int range are not supported
            if (lSize > Integer.MAX_VALUE) {
                fileSize  = -1;
            } else {
                fileSize = (int) lSize;
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileSize = 0;
        }
        return fileSize;
    }


    /**
     * Must build exactly the same strings that postFile writes, or the fixed-length stream will
     * not match the bytes sent. The string length equals the byte count because writeBytes sends
     * one byte per character.
     */
    static private int getStreamSize(Uri fileUri, String fileName, String params, Context context)
    {
        int streamSize = 0;
        StringBuilder str = new StringBuilder();

        streamSize = getFileSize(fileUri, context);

        // A size of 0 or -1 is returned unchanged, and postFile then leaves the streaming mode at
        // its default.
        if (streamSize > 0) {

            try {
                str.append(getFileHeaderString(fileName));
                str.append(getFileFooterString());
                str.append(getParamDataString(params));
                str.append(getFinishMultipartString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            streamSize += str.length();
        }

        return streamSize;
    }

    // Syncronous Job Post
    static public int postFile(String url, String cookie, Uri fileUri, String fileName, String params, String[] outData, FieryJobImportServiceInterface jobImportServiceInterface)
    {
        // Stays 0 if the connection could not be built or if writing the body failed.
        int status = 0;

        HttpURLConnection httpConnection = getPostFileConnectionObject(url);
        if (null != httpConnection)
        {
            httpConnection.addRequestProperty("Cookie", cookie);

            //determine the request size up front so the body can be streamed with a fixed length
            Context context = (null != jobImportServiceInterface) ? ((Service)jobImportServiceInterface).getApplicationContext() : AppContext.getContext();
            int streamSize = getStreamSize(fileUri, fileName, params, context);
            if (streamSize > 0) {
                // A fixed length lets the body stream without being buffered in memory. It is set
                // only for a positive size.
                httpConnection.setFixedLengthStreamingMode(streamSize);
            }
            //Set File Data To Upload
            try {
                OutputStream outputStream = httpConnection.getOutputStream();
                DataOutputStream outputStreamWriter = new DataOutputStream(outputStream);
                // The write order must stay the same as in getStreamSize: file header, file bytes,
                // footer, parameter parts, closing boundary.
                outputStreamWriter.writeBytes(getFileHeaderString(fileName));
                addFileContent(outputStreamWriter, fileUri, streamSize, jobImportServiceInterface);
                outputStreamWriter.writeBytes(getFileFooterString());
                outputStreamWriter.writeBytes(getParamDataString(params));
                outputStreamWriter.writeBytes(getFinishMultipartString());
                outputStreamWriter.flush();
                outputStreamWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
                // If the upload fails, the method returns without reading any response, so outData
                // is left untouched.
                return status;
            }
            status = getConnectionOutData(httpConnection, outData);
            // Reported after the response has been read, on top of the 90 reached during the
            // upload.
            if (null != jobImportServiceInterface) jobImportServiceInterface.jobImportProgress(95);
        }
        return status;
    }

    /**
     * PUT counterpart of post, with the same optional cookie and content type handling.
     */
    static private int put(String url, String body, String cookie, String type, String[] outData)
    {
        int status = 0;
        HttpURLConnection httpConnection = getConnectionObject(url, "PUT");
        if (null != httpConnection)
        {
            if (null != cookie)
                httpConnection.addRequestProperty("Cookie", cookie);

            if (null != type)
                httpConnection.setRequestProperty("Content-Type", type);

            if (true == setConnectionBody(httpConnection, body))
                status = getConnectionOutData(httpConnection, outData);

        }
        return status;
    }
}
