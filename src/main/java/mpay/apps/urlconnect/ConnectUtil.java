package mpay.apps.urlconnect;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import mpay.apps.sslfactory.SSLFactory12;

/**
 * A class to handle http connections. Unifies http and https.
 * Provides method to specify request type, header data, send data, read timeout and connect timeout.
 * Also provides method to specify desired type data returned.
 * Provides and option to cancel a connection: but canceling does not actually
 * stop the execution of the doInBackground task of the AsyncTask, therefore
 * this does not abort the connection per-se, but it ignores the response returned
 *
 */
public class ConnectUtil {

    public static final String TAG = ConnectUtil.class.getSimpleName();

    /**
     * With a null sendType no body is sent. With a null receiveType the response is not read, so a
     * 200 yields a null result.
     */
    private DataType sendType = null;
    private DataType receiveType = null;

    /**
     * Only the body matching sendType is sent, and whichever setter ran last wins.
     */
    private String stringSendData;
    private JsonObject jsonSendData;

    private Context mContext;
    /**
     * Timeouts are in milliseconds, and 0 waits without limit.
     */
    private int readTimeout = 30000; // Default is 30 seconds
    private int connectTimeout = 30000; // Default is 30 seconds

    /**
     * This flag is shared by every task this instance starts and is checked only when a task
     * finishes.
     */
    private boolean isCancel = false;

    private String urlString;
    private String requestType = POST_REQUEST;
    /**
     * Adding the same name again replaces its value. The JSON Content-Type and Accept headers are
     * set after these, so they override entries with the same names.
     */
    private HashMap<String, String> headerData = new HashMap<>();

    private ConnectUtilCallback connectUtilCallback;

    public static enum DataType {
        TYPE_STRING,
        TYPE_JSONOBJECT,
    }

    /**
     * requestType goes straight to setRequestMethod. An unsupported method throws there and
     * reaches the callback.
     */
    public final static String GET_REQUEST = "GET";
    public final static String POST_REQUEST = "POST";

    /*
     * Start of chainable methods
     */

    public ConnectUtil with(Context context) {
        this.mContext = context;
        return this;
    }

    public ConnectUtil load(String urlString) {
        this.urlString = urlString;
        return this;
    }

    public ConnectUtil setRequestType(String requestType) {
        this.requestType = requestType;
        return this;
    }

    public ConnectUtil setTimeout(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        return this;
    }

    public ConnectUtil addHeader(String header, String data) {
        headerData.put(header, data);
        return this;
    }

    public ConnectUtil setStringBody(String data) {
        this.sendType = DataType.TYPE_STRING;
        this.stringSendData = data;
        return this;
    }

    public ConnectUtil setJsonObjectBody(JsonObject data) {
        this.sendType = DataType.TYPE_JSONOBJECT;
        this.jsonSendData = data;
        return this;
    }

    public ConnectUtil asString() {
        this.receiveType = DataType.TYPE_STRING;
        return this;
    }

    public ConnectUtil asJsonObject() {
        this.receiveType = DataType.TYPE_JSONOBJECT;
        return this;
    }

    public ConnectUtil setCallback(ConnectUtilCallback callback) {
        this.connectUtilCallback = callback;
        return this;
    }

    /**
     * Execute the chain for the asynctask
     *
     * @return this instance, if we decide to cancel the request
     */
    public ConnectUtil execute() {
        // Because the flag is shared, resetting it here also un-cancels any task still running
        // from an earlier execute.
        this.isCancel = false;
        // The task reads the fields when it runs, so changing them after execute can still affect
        // this request. AsyncTask.execute must be called on the main thread.
        new ConnectUtilTask().execute();
        return this;
    }

    /**
     * This only suppresses the callback, and the request still runs to completion.
     */
    public void cancel() {
        this.isCancel = true;
    }

    public boolean isCancelled() {
        return isCancel;
    }

    /*
     * End of chainable methods
     */

    /**
     * AsyncTask class for method
     */
    private class ConnectUtilTask extends AsyncTask<Void, Void, Void> {

        /**
         * These are set in the background, and at most one of them ends up non-null.
         */
        Exception exception = null;
        Object returnData = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                URL url = new URL(urlString);

                // have to read whether or not we're using https or not
                if (urlString.startsWith("https")) {

                    HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

                    con.setRequestMethod(requestType);
                    con.setConnectTimeout(connectTimeout);
                    con.setReadTimeout(readTimeout);

                    // set header as specified
                    for (Map.Entry<String, String> headerEntry : headerData.entrySet()) {
                        con.setRequestProperty(headerEntry.getKey(), headerEntry.getValue());
                    }

                    // set header depending on what datatype is sent over
                    if (sendType != null && sendType.equals(DataType.TYPE_JSONOBJECT)) {
                        con.setRequestProperty("Content-Type", "application/json");
                    }

                    // set header depending on what datatype is returned
                    if (receiveType != null && receiveType.equals(DataType.TYPE_JSONOBJECT)) {
                        con.setRequestProperty("Accept", "application/json");
                    }

                    // This must stay before getOutputStream and getResponseCode, which open the
                    // connection.
                    con.setSSLSocketFactory(new SSLFactory12(con.getSSLSocketFactory()));

                    OutputStream outputStream = null;

                    if (sendType != null) {
                        // Android's connection allows the write without this; the JDK's needs it.
                        con.setDoOutput(true);
                        outputStream = con.getOutputStream();
                    }

                    if (DataType.TYPE_STRING.equals(sendType)) {
                        // The body is encoded with the platform default charset, and no charset
                        // header is set here.
                        outputStream.write(stringSendData.getBytes());
                    } else if (DataType.TYPE_JSONOBJECT.equals(sendType)) {
                        outputStream.write(jsonSendData.toString().getBytes());
                    }

                    String responseData = null;
                    if (receiveType != null) {

                        // use input stream from connection
                        InputStream inputStream;
                        // This call sends the request. Only 200 counts as success, so a 201 or 204
                        // becomes ResponseCodeNotOKException.
                        if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            inputStream = con.getInputStream();
                        } else {
                            // getErrorStream returns null when there is no error body. The reader
                            // then throws, and the callback gets that exception instead.
                            inputStream = con.getErrorStream();
                        }

                        // read input stream; not parse to json
                        responseData = readBody(con, inputStream);
                    }

                    if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        // Example message: "Response Code: 404, Not found". With a null
                        // receiveType, the body part reads "null".
                        exception = new ResponseCodeNotOKException("Response Code: " + con.getResponseCode() + ", " + responseData);
                    } else {
                        if (DataType.TYPE_STRING.equals(receiveType)) {
                            returnData = responseData;
                        } else if (DataType.TYPE_JSONOBJECT.equals(receiveType)) {
                            if (responseData == null) {
                                returnData = null;
                            } else {
                                // A body that is not a JSON object, such as an array, throws here
                                // and reaches the callback as the exception.
                                returnData = new JsonParser().parse(responseData).getAsJsonObject();
                            }
                        }
                    }
                } else {

                    // This branch mirrors the https branch without SSLFactory12, so keep the two
                    // in step.
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();

                    con.setRequestMethod(requestType);
                    con.setConnectTimeout(connectTimeout);
                    con.setReadTimeout(readTimeout);

                    // set header as specified
                    for (Map.Entry<String, String> headerEntry : headerData.entrySet()) {
                        con.setRequestProperty(headerEntry.getKey(), headerEntry.getValue());
                    }

                    // set header depending on what datatype is sent over
                    if (sendType != null && sendType.equals(DataType.TYPE_JSONOBJECT)) {
                        con.setRequestProperty("Content-Type", "application/json");
                    }

                    // set header depending on what datatype is returned
                    if (receiveType != null && receiveType.equals(DataType.TYPE_JSONOBJECT)) {
                        con.setRequestProperty("Accept", "application/json");
                    }

                    OutputStream outputStream = null;

                    if (sendType != null) {
                        // Android's connection allows the write without this; the JDK's needs it.
                        con.setDoOutput(true);
                        outputStream = con.getOutputStream();
                    }

                    if (DataType.TYPE_STRING.equals(sendType)) {
                        outputStream.write(stringSendData.getBytes());
                    } else if (DataType.TYPE_JSONOBJECT.equals(sendType)) {
                        outputStream.write(jsonSendData.toString().getBytes());
                    }

                    String responseData = null;
                    if (receiveType != null) {

                        // use input stream from connection
                        InputStream inputStream;
                        if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            inputStream = con.getInputStream();
                        } else {
                            inputStream = con.getErrorStream();
                        }

                        // read input stream; not parse to json
                        responseData = readBody(con, inputStream);
                    }

                    if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {

                        // if response code != 200, convert error response to a throwable exception
                        exception = new ResponseCodeNotOKException("Response Code: " + con.getResponseCode() + ", " + responseData);

                    } else {

                        if (DataType.TYPE_STRING.equals(receiveType)) {
                            returnData = responseData;
                        } else if (DataType.TYPE_JSONOBJECT.equals(receiveType)) {
                            if (responseData == null) {
                                returnData = null;
                            } else {
                                returnData = new JsonParser().parse(responseData).getAsJsonObject();
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                // This covers malformed or null URLs, timeouts and parse errors, which reach the
                // caller only through the callback.
                exception = ex;
            }
            return null;
        }

        /**
         * Reads the whole body, line breaks included. On a read error the connection is
         * disconnected; the streams are closed either way.
         */
        private String readBody(HttpURLConnection con, InputStream inputStream) throws Exception {
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                StringBuilder strBuilder = new StringBuilder();
                while (true) {
                    int character = bufferReader.read();
                    if (character == -1) {
                        break;
                    }
                    strBuilder.append((char) character);
                }
                return strBuilder.toString();
            } catch (Exception e) {
                con.disconnect();
                throw e;
            } finally {
                bufferReader.close();
                inputStream.close();
            }
        }

        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);

            // if !isCancel, means not yet canceled, therefore return the actual result through the callback
            if (!isCancel && connectUtilCallback != null) {
                connectUtilCallback.onCompleted(exception, returnData);
            }
        }
    }
}
