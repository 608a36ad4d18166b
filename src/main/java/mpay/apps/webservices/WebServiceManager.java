/*
 * Connects the app to its back-end services over HTTPS. Most request methods fill an XML body
 * template with request values, wrap it in the shared SOAP envelope from getSoapFormat, post it
 * through WebServiceSOAP, and give the reply text to a ParserManager routine that turns it into
 * merchants, banks, maps or flags. A smaller group posts JSON or form data, downloads raw bytes,
 * or reads EMV configuration XML from a URL and compares its version tag with the version the
 * device holds. Every method is static and blocking, and the network methods open a fresh
 * connection on each call. Several methods read the device identifier through the static
 * MasterActivity.contentResolver, which must be assigned before they run. IO failures are caught
 * inside the methods and come back as returned values (empty strings, error tokens, null, false,
 * true or partial lists), so callers must treat those values as failure.
 */
package mpay.apps.webservices;

import android.content.Context;
import android.net.Uri;
import android.os.NetworkOnMainThreadException;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import mpay.apps.mpayconnect.MasterActivity;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.mpaypro.entity.ProjectList;
import mpay.apps.mpaypro.entity.ProjectParams;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.sslfactory.SSLFactory12;
import mpay.apps.util.Util;
import mpay.apps.xmlparser.ParserManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers plus an optional Context. None of the static methods read the instance
 * field; updateRegID takes its Context as an argument instead.
 */
public class WebServiceManager {

    Context context;
    public WebServiceManager() {

    }

    public WebServiceManager(Context context) {

        this.context = context;

    }

    /**
     * Picks the endpoint from the global Util.isProduction flag at call time, so flipping the flag
     * changes where the next downloadProjectList request goes. Every other SOAP method sends to
     * the URL its caller passes.
     */
    private static String getWebServiceURL() {

        String webServiceUrl;

        if(Util.isProduction)
            webServiceUrl = "https://payment.example/mdex/services/EMVLV2Connect?wsdl";
        else
            webServiceUrl = "https://test.example/mdex2/services/EMVLV2Connect?wsdl";

        return webServiceUrl;
    }

    /**
     * SOAP 1.1 envelope with a single %s slot that receives the body element. It also declares the
     * xsi prefix, and the EMPTY_* nil markers depend on that prefix, so those markers are only
     * valid inside this envelope.
     */
    private static String getSoapFormat() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";
    }

    /**
     * deviceGroup is a %d slot, so its argument must be an integer type. Passing a String there
     * makes String.format throw IllegalFormatConversionException.
     */
    private static String FUNCTION_ACTIVATEACC = "<fncActivateAccount  xmlns=\"http://webService\"><ECPOSCode>%s</ECPOSCode><pin>%s</pin><udid>%s</udid><deviceGroup>%d</deviceGroup><deviceToken>%s</deviceToken><opId>%s</opId><opName>%s</opName></fncActivateAccount>";
    private static String SOAP_ACTION_ACTIVATEACC = "http://webService/fncActivateAccount";
    private static String METHOD_ACTIVATEACC = "fncActivateAccount";

    /**
     * Same operation and SOAPAction as FUNCTION_ACTIVATEACC, with one more element, projectCode,
     * after opName, for eight slots in all.
     */
    private static String FUNCTION_ACTIVATE_ACC_PARCELPAY = "<fncActivateAccount  xmlns=\"http://webService\"><ECPOSCode>%s</ECPOSCode><pin>%s</pin><udid>%s</udid><deviceGroup>%d</deviceGroup>" +
            "<deviceToken>%s</deviceToken><opId>%s</opId><opName>%s</opName><projectCode>%s</projectCode></fncActivateAccount>";
    private static String SOAP_ACTION_ACTIVATE_ACC_PARCELPAY = "http://webService/fncActivateAccount";
    private static String METHOD_ACTIVATE_ACC_PARCELPAY = "fncActivateAccount";

    /**
     * Merchant download body: terminal code, then device identifier.
     */
    private static String FUNCTION_DOWNLOADMERCHANT = "<fncDownloadMerchant xmlns=\"http://webService\"><terminalCode>%s</terminalCode><udid>%s</udid></fncDownloadMerchant>";
    private static String SOAP_ACTION_DOWNLOADMERCHANT = "http://webService/fncDownloadMerchant";
    private static String METHOD_DOWNLOADMERCHANT = "fncDownloadMerchant";

    /**
     * Base order body. The two bare %s slots after tipsAmount take raw XML: first the concatenated
     * OrderList elements, then the customerInfo element. Text placed there is not escaped.
     */
    private static String FUNCTION_ORDER = "<fncOrderProcessing xmlns=\"http://webService\"><mmid>%s</mmid><mtid>%s</mtid><UDID>%s</UDID><prodDesc>%s</prodDesc><prodImg>%s</prodImg><totalAmount>%s</totalAmount><tipsAmount>%s</tipsAmount>%s%s</fncOrderProcessing>";
    /**
     * FUNCTION_ORDER with a trailing cashBackAmount element, used by the cash-back orderRequest
     * overload.
     */
    private static String FUNCTION_ORDER2 = "<fncOrderProcessing xmlns=\"http://webService\"><mmid>%s</mmid><mtid>%s</mtid><UDID>%s</UDID><prodDesc>%s</prodDesc><prodImg>%s</prodImg><totalAmount>%s</totalAmount><tipsAmount>%s</tipsAmount>%s%s<cashBackAmount>%s</cashBackAmount></fncOrderProcessing>";
    /**
     * FUNCTION_ORDER with tranType and paymentType added, used by the QR void and the
     * fixed-payment-type sale.
     */
    private static String FUNCTION_ORDER3 = "<fncOrderProcessing xmlns=\"http://webService\"><mmid>%s</mmid><mtid>%s</mtid><UDID>%s</UDID><prodDesc>%s</prodDesc><prodImg>%s</prodImg><totalAmount>%s</totalAmount><tipsAmount>%s</tipsAmount>%s%s<tranType>%s</tranType><paymentType>%s</paymentType></fncOrderProcessing>";
    /**
     * FUNCTION_ORDER with cashBackAmount and tranType added, used by orderRequestForVoid.
     */
    private static String FUNCTION_ORDER4 = "<fncOrderProcessing xmlns=\"http://webService\"><mmid>%s</mmid><mtid>%s</mtid><UDID>%s</UDID><prodDesc>%s</prodDesc><prodImg>%s</prodImg><totalAmount>%s</totalAmount><tipsAmount>%s</tipsAmount>%s%s<cashBackAmount>%s</cashBackAmount><tranType>%s</tranType></fncOrderProcessing>";
    /**
     * All four plain order templates share this SOAPAction and method name; they differ only in
     * the trailing elements they carry.
     */
    private static String SOAP_ACTION_ORDER = "http://webService/fncOrderProcessing";
    private static String METHOD_ORDER = "fncOrderProcessing";

    /**
     * Order body for the project-code overload. projectCode and specialParam follow the two raw
     * XML slots.
     */
    private static String FUNCTION_ORDER_PARCELPAY = "<fncOrderProcessing xmlns=\"http://webService\"><mmid>%s</mmid><mtid>%s</mtid><UDID>%s</UDID><prodDesc>%s</prodDesc><prodImg>%s</prodImg><totalAmount>%s" +
            "</totalAmount><tipsAmount>%s</tipsAmount>%s%s<projectCode>%s</projectCode><specialParam>%s</specialParam></fncOrderProcessing>";
    private static String SOAP_ACTION_ORDER_PARCELPAY = "http://webService/fncOrderProcessing";
    private static String METHOD_ORDER_PARCELPAY = "fncOrderProcessing";

    /**
     * One OrderList element per sale item, with eight slots filled in this order: amount,
     * discount, image, name, product code, product id, quantity, unit price.
     */
    private static String ARRAY_ORDERLIST = "<OrderList><amount>%s</amount><discount>%s</discount><itemImg>%s</itemImg><name>%s</name><prodCode>%s</prodCode><prodID>%s</prodID><quantity>%s</quantity><uprice>%s</uprice></OrderList>";
    /**
     * Explicit nil OrderList, sent only by the project-code order when the caller passes an empty,
     * non-null item list.
     */
    private static String EMPTY_ORDERLIST = "<OrderList xsi:nil=\"true\"/>";
    private static String EMPTY_BILLING = "<billing xsi:nil=\"true\"/>";
    private static String EMPTY_SHIPPING = "<shipping xsi:nil=\"true\"/>";
    /**
     * Nil customerInfo, passed into the second raw slot of every order body.
     */
    private static String EMPTY_CUSTOMERINFO = "<customerInfo xsi:nil=\"true\"/>";

    /**
     * Bank download body: terminal code, then device identifier, the same pair as the merchant
     * download.
     */
    private static String FUNCTION_DOWNLOADBANK = "<downloadBankInfo xmlns=\"http://webService\"><terminalCode>%s</terminalCode><udid>%s</udid></downloadBankInfo>";
    private static String SOAP_ACTION_DOWNLOADBANK = "http://webService/downloadBankInfo";
    private static String METHOD_DOWNLOADBANK = "downloadBankInfo";

    /**
     * Signature upload body. The image slot receives Base64 text made with NO_WRAP, so the element
     * content has no line breaks.
     */
    private static String FUNCTION_UPLOADSIGN = "<updateSignature><mTrxId>%s</mTrxId><signImage>%s</signImage><signLocation>%s</signLocation></updateSignature>";
    private static String SOAP_ACTION_UPLOADSIGN = "http://webService/updateSignature";
    private static String METHOD_UPLOADSIGN = "updateSignature";

    /**
     * Project list body with no parameters. It is passed only as an argument to String.format and
     * never formatted itself, so a literal percent sign in it would be harmless.
     */
    private static String FUNCTION_PROJECTLIST = "<fncDownloadProjectList xmlns=\"http://webService\"></fncDownloadProjectList>";
    private static String SOAP_ACTION_PROJECTLIST = "http://webService/fncDownloadProjectList";
    private static String METHOD_PROJECTLIST = "fncDownloadProjectList";

    /**
     * EMV project parameter body, also parameterless and used the same way as the project list
     * body.
     */
    private static String FUNCTION_PROJECTPARAMS = "<fncDownloadEMVProjectParam xmlns=\"http://webService\"></fncDownloadEMVProjectParam>";
    private static String SOAP_ACTION_PROJECTPARAMS = "http://webService/fncDownloadEMVProjectParam";
    private static String METHOD_PROJECTPARAMS = "fncDownloadEMVProjectParam";

    /**
     * Kernel status body with eight slots. uploadLog fills them positionally, so LTrid receives
     * the trace number, mTrxId the transaction id, appStatus the SUCCESS or FAIL result, and log
     * the formatted sale time.
     */
    private static String FUNCTION_UPLOADLOG = "<updateKernelStatus><LTrid>%s</LTrid><mTrxId>%s</mTrxId><batchNum>%s</batchNum><mpayMID>%s</mpayMID><OrigTrid>%s</OrigTrid><transaction_type>%s</transaction_type>" +
            "<appStatus>%s</appStatus><log>%s</log></updateKernelStatus>";
    private static String SOAP_ACTION_UPLOADLOG = "http://webService/updateKernelStatus";
    private static String METHOD_UPLOADLOG = "updateKernelStatus";

    /**
     * Generic thirty-slot validation body. Callers fill the first few slots and pass empty strings
     * for the rest, because String.format throws MissingFormatArgumentException when it gets fewer
     * arguments than slots.
     */
    private static String FUNCTION_VALIDATE = "<fncValidation><param1>%s</param1><param2>%s</param2><param3>%s</param3><param4>%s</param4><param5>%s</param5><param6>%s</param6>" +
            "<param7>%s</param7><param8>%s</param8><param9>%s</param9><param10>%s</param10><param11>%s</param11><param12>%s</param12>" +
            "<param13>%s</param13><param14>%s</param14><param15>%s</param15><param16>%s</param16><param17>%s</param17>" +
            "<param18>%s</param18><param19>%s</param19><param20>%s</param20><param21>%s</param21><param22>%s</param22><param23>%s</param23><param24>%s</param24><param25>%s</param25>" +
            "<param26>%s</param26><param27>%s</param27><param28>%s</param28><param29>%s</param29><param30>%s</param30></fncValidation>";
    /**
     * Validation is sent with the same SOAPAction and method name as uploadLog, even though the
     * body element is fncValidation.
     */
    private static String SOAP_ACTION_VALIDATE = "http://webService/updateKernelStatus";
    private static String METHOD_VALIDATE = "updateKernelStatus";

    /**
     * Trace number lookup body with a single slot for the master transaction id.
     */
    private static String FUNCTION_GETTRACENO = "<retrieveTraceNumber><masterTrxid>%s</masterTrxid></retrieveTraceNumber>";
    private static String SOAP_ACTION_TRACENO = "http://webService/retrieveTraceNumber";

    /**
     * Thirty-slot registration id update. updateRegID fills the terminal id, device id and
     * registration id at the front.
     */
    private static String FUNCTION_UPDATE_REGID = "<updRegistrationID><param1>%s</param1><param2>%s</param2>" +
            "<param3>%s</param3><param4>%s</param4><param5>%s</param5><param6>%s</param6><param7>%s</param7>" +
            "<param8>%s</param8><param9>%s</param9><param10>%s</param10>" +
            "<param11>%s</param11><param12>%s</param12><param13>%s</param13>" +
            "<param14>%s</param14><param15>%s</param15><param16>%s</param16>" +
            "<param17>%s</param17><param18>%s</param18><param19>%s</param19>" +
            "<param20>%s</param20><param21>%s</param21><param22>%s</param22>" +
            "<param23>%s</param23><param24>%s</param24><param25>%s</param25>" +
            "<param26>%s</param26><param27>%s</param27><param28>%s</param28>" +
            "<param29>%s</param29><param30>%s</param30></updRegistrationID>";
    private static String SOAP_ACTION_UPDATE_REGID = "http://webService/updRegistrationID";
    private static String METHOD_UPDATE_REGID = "updRegistrationID";

    /**
     * EMV configuration version body: terminal id, KSN and uuid, in that order.
     */
    private static String FUNCTION_VALIDATE_EMVCONFIG = "<getEMVConfVersion><mtid>%s</mtid><ksn>%s</ksn><uuid>%s</uuid></getEMVConfVersion>";
    private static String SOAP_ACTION_VALIDATE_EMVCONFIG = "http://webService/getEMVConfVersion";
    private static String METHOD_VALIDATE_EMVCONFIG = "getEMVConfVersion";

    /**
     * Thirty-slot tenure list body. getMpayMIDTenureList fills the first two slots and blanks the
     * rest.
     */
    private static String FUNCTION_GET_TENURELIST = "<getMPAYMIDTenureList><param1>%s</param1><param2>%s</param2>" +
            "<param3>%s</param3><param4>%s</param4><param5>%s</param5><param6>%s</param6><param7>%s</param7>" +
            "<param8>%s</param8><param9>%s</param9><param10>%s</param10>" +
            "<param11>%s</param11><param12>%s</param12><param13>%s</param13>" +
            "<param14>%s</param14><param15>%s</param15><param16>%s</param16>" +
            "<param17>%s</param17><param18>%s</param18><param19>%s</param19>" +
            "<param20>%s</param20><param21>%s</param21><param22>%s</param22>" +
            "<param23>%s</param23><param24>%s</param24><param25>%s</param25>" +
            "<param26>%s</param26><param27>%s</param27><param28>%s</param28>" +
            "<param29>%s</param29><param30>%s</param30></getMPAYMIDTenureList>";
    private static String SOAP_ACTION_GET_TENURELIST = "http://webService/getMPAYMIDTenureList";
    private static String METHOD_GET_TENURELIST = "getMPAYMIDTenureList";

    /**
     * Posts a finished SOAP envelope and returns the reply body as one string. The method argument
     * is never read; only the URL, the SOAPAction header and the envelope reach the wire. Any
     * exception, such as a timeout, an HTTP error status or a failed handshake, is caught and
     * leaves the result as the empty string.
     */
    private static String WebServiceSOAP(String urlString, String SOAPAction, String method, String envelope) {

        String response = "";
        try {
            URL url = new URL(urlString);

            // The cast requires an https URL. An http URL yields a plain connection, and the
            // resulting ClassCastException is caught below, so the call returns an empty reply.
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            // Connect and each read may wait up to 15000 ms before SocketTimeoutException, which
            // the catch turns into an empty reply.
            con.setReadTimeout(15000);
            con.setConnectTimeout(15000);
            con.setRequestProperty("Content-type", "text/xml; charset=utf-8");
            con.setRequestProperty("SOAPAction", SOAPAction);
            con.setDoOutput(true);
            // Wraps the connection's default SSL socket factory in SSLFactory12 before
            // getOutputStream connects, so the handshake uses the wrapped factory.
            con.setSSLSocketFactory(new SSLFactory12(con
                    .getSSLSocketFactory()));

            // Opening the output stream connects and sends the headers. The envelope bytes follow,
            // and getInputStream then completes the exchange and exposes the reply.
            OutputStream out = con.getOutputStream();
            out.write(envelope.getBytes());
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    con.getInputStream()));

            StringBuilder builder = new StringBuilder();
            String line = "";

            // readLine drops line terminators, so a multi-line reply reaches the parsers as one
            // continuous string with no separators between lines.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            response = builder.toString();

            out.close();
            reader.close();

        } catch (Exception e) {
            e.printStackTrace();

        }
        // Runs on success and failure alike, so an empty reply is also logged.
        printLongMessage(response);
        return response;
    }

    /**
     * Logs the text in pieces of at most 4000 characters: it logs the first 4000 and recurses on
     * the remainder. A 9000-character reply becomes entries of 4000, 4000 and 1000 characters, and
     * each extra 4000 characters adds one level of recursion.
     */
    private static void printLongMessage(String s) {
        if (s.length() > 4000) {
            Log.i("WebServices", "The return string is "
                    + s.substring(0, 4000));
            printLongMessage(s.substring(4000));
        } else {
            Log.i("WebServices", "The return string is " + s);
        }
    }

    /**
     * Downloads a whole HTTPS resource into memory with GET. Returns its bytes, or null if
     * anything fails, so downloadCertificate and downloadLogo callers must check for null.
     */
    private static byte[] WebServiceGetByteData(String urlString) {

        byte[] byteData = null;
        try {
            URL url = new URL(urlString);
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setReadTimeout(15000);
            con.setConnectTimeout(15000);
            con.setSSLSocketFactory(new SSLFactory12(con
                    .getSSLSocketFactory()));
            con.setDoInput(true);
            con.connect();
            InputStream is = con.getInputStream();
            // With a one-byte buffer, each loop pass copies exactly one byte, so a 100000-byte
            // resource takes 100000 iterations.
            byte[] buffer = new byte[1];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // write(buffer) copies the whole array, which matches the data read only because the
            // array length is one. A larger buffer would need the count returned by read.
            while (is.read(buffer) != -1)
                baos.write(buffer);
            byteData = baos.toByteArray();
            is.close();
            baos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return byteData;
    }

    /**
     * Sends the builder's query parameters as a URL-encoded form body by HTTPS POST. Returns the
     * reply text, or the empty string on any failure.
     */
    private static String WebServicePostData(String urlString,
                                             Uri.Builder uriBuilder) {

        String response = "";
        try {

            // getEncodedQuery gives percent-encoded name=value pairs joined by '&', for example
            // action=resetPassword&tsid=..., and that string becomes the request body unchanged.
            String query = uriBuilder.build().getEncodedQuery();
            URL url = new URL(urlString);

            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setReadTimeout(15000);
            con.setConnectTimeout(15000);
            con.setSSLSocketFactory(new SSLFactory12(con
                    .getSSLSocketFactory()));

            con.setDoInput(true);
            con.setDoOutput(true);

            // The body is written and both streams are closed before connect(). getOutputStream
            // has already connected, so the later connect() call does nothing, and getInputStream
            // then reads the reply.
            OutputStream os = con.getOutputStream();

            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            con.connect();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    con.getInputStream()));

            StringBuilder builder = new StringBuilder();
            String line = "";

            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            response = builder.toString();

        } catch (Exception e) {
            e.printStackTrace();

        }

        return response;
    }

    /**
     * Posts a fixed JSON body with Basic authentication through the Apache client and returns the
     * reply. Selected connection failures return a lowercase token naming them; other IO failures
     * leave the empty string. Its 60 s timeouts are four times the 15 s used by the SOAP helpers.
     */
    private static String JSONWebServiceCalling(String urlString) {

        String response = "";
        // The body is always {"instance":"uat"}. The put sits in a try only because JSONObject.put
        // declares JSONException.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("instance", "uat");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("", "request is " + urlString);

        HttpParams httpParameters = new BasicHttpParams();
        // Forces HTTP/1.1 for every request made by this client.
        httpParameters.setParameter("http.protocol.version",
                HttpVersion.HTTP_1_1);
        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);

        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        // Each of the service we need to call need username and password
        String username = "YOUR_USERNAME";
        String password = "YOUR_PASSWORD";
        // Joins the credentials as user:password and Base64-encodes them. NO_WRAP keeps the header
        // value on one line, since a line break inside an HTTP header value would split the
        // header.
        String string = username + ":" + password;
        final String encoding = Base64.encodeToString(
                string.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        String basicAuth = "Basic " + encoding;

        HttpPost httppost = new HttpPost(urlString);

        httppost.setHeader("Content-Type",
                "text/xml; charset=utf-8");
        httppost.setHeader("Authorization", basicAuth);
        try {

            HttpEntity entity = new StringEntity(jsonObj.toString(), "utf-8");
            httppost.setEntity(entity);

            // Turns the whole entity into a string using the platform default charset. The client
            // calls this handler for any status code, so the body of an error page is returned as
            // if it were a normal reply.
            ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
                // invoke when communication media has return value
                @Override
                public String handleResponse(HttpResponse response)
                        throws ClientProtocolException, IOException {
                    HttpEntity entity = response.getEntity();

                    StringBuffer out = new StringBuffer();
                    byte[] bytes = EntityUtils.toByteArray(entity);
                    out.append(new String(bytes, 0, bytes.length));
                    return out.toString();
                }
            };
            // execute runs the handler and releases the connection once the handler returns.
            response = httpclient.execute(httppost, responseHandler);
        } catch (UnknownHostException e) {
            response = "unknownhostexception";
        } catch (HttpHostConnectException e) {
            response = "httphostconnectionexception";
        } catch (ConnectTimeoutException e) {
            response = "connecttimeoutexception";
        } catch (ConnectException e) {
            response = "connectexception";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        // Releases this client's pooled connections. It runs after success and after any of the
        // caught IO failures, since every new client creates its own manager.
        httpclient.getConnectionManager().shutdown();


        Log.i("WebServices", "The return string is " + response);

        return response;
    }

    /**
     * Activates this device with an ECPOS code and PIN, sending device group 2 and an empty device
     * token, and returns the merchant records parsed from the reply. Util.isParcelpay selects the
     * template that also carries projectCode, filled with the integer 168, which %s prints as
     * "168".
     */
    public static ArrayList<Merchant> activationRequest(String ECPOSCode,
                                                        String pin, String opId, String opName, String url) {
        String requestMessage = "";
        String tempString;

        // ANDROID_ID is read through the content resolver stored statically on MasterActivity, so
        // that field must be assigned before this method runs.
        String Udid = Settings.Secure.getString(
                MasterActivity.contentResolver, Settings.Secure.ANDROID_ID);
        String responseMessage = "";

        if (Util.isParcelpay) {
            tempString = String.format(FUNCTION_ACTIVATE_ACC_PARCELPAY, ECPOSCode, pin, Udid, 2, "", opId, opName, 168);
            requestMessage = String.format(getSoapFormat(), tempString);

            Log.i("", url);

            responseMessage = WebServiceSOAP(url, SOAP_ACTION_ACTIVATE_ACC_PARCELPAY, METHOD_ACTIVATE_ACC_PARCELPAY, requestMessage);

        } else {
            tempString = String.format(FUNCTION_ACTIVATEACC, ECPOSCode, pin, Udid, 2, "", opId, opName);
            requestMessage = String.format(getSoapFormat(), tempString);

            Log.i("", url);

            responseMessage = WebServiceSOAP(url, SOAP_ACTION_ACTIVATEACC, METHOD_ACTIVATEACC, requestMessage);
        }

        // Only a reply whose whole text equals "exception", ignoring case, gives null. An empty
        // reply from a failed call still goes to the parser. The parser's second argument is false
        // here and true in downloadMerchantInfo.
        if (responseMessage.equalsIgnoreCase("exception")) {
            return null;
        } else {
            return ParserManager.parseMerchantInfo(responseMessage, false);
        }
    }

    /**
     * Requests EMV project parameters from the caller's URL with an empty body element and returns
     * the parsed list.
     */
    public static ArrayList<ProjectParams> downloadProjectParams(String url) {

        String requestMessage;
        String tempString = FUNCTION_PROJECTPARAMS;
        String responseMessage;

        requestMessage = String.format(getSoapFormat(), tempString);

        responseMessage = WebServiceSOAP(url, SOAP_ACTION_PROJECTPARAMS,
                METHOD_PROJECTPARAMS, requestMessage);
        if (responseMessage.equalsIgnoreCase("exception"))
            return null;
        else {
            return ParserManager.parseProjectParams(responseMessage);
        }
    }

    /**
     * Unlike the other SOAP calls, takes no URL argument and sends to the endpoint chosen by
     * getWebServiceURL.
     */
    public static ArrayList<ProjectList> downloadProjectList() {

        String webServiceURL;
        String requestMessage;
        String tempString = FUNCTION_PROJECTLIST;
        String responseMessage;

        webServiceURL = getWebServiceURL();
        requestMessage = String.format(getSoapFormat(), tempString);

        Log.i("", requestMessage);
        Log.i("", webServiceURL);

        responseMessage = WebServiceSOAP(webServiceURL,
                SOAP_ACTION_PROJECTLIST, METHOD_PROJECTLIST, requestMessage);

        if (responseMessage.equalsIgnoreCase("exception")) {
            return null;
        } else {
            return ParserManager.parseProjectList(responseMessage);

        }


    }

    /**
     * Downloads merchant records for a terminal code and this device's ANDROID_ID. The same parser
     * as activation is used, with its flag set to true.
     */
    public static ArrayList<Merchant> downloadMerchantInfo(String url,
                                                           String terminalCode) {

        String responseMessage = "";
        String Udid = Settings.Secure.getString(
                MasterActivity.contentResolver, Settings.Secure.ANDROID_ID);
        String merchantInfo = String.format(FUNCTION_DOWNLOADMERCHANT,
                terminalCode, Udid);
        String requestMessage = String.format(getSoapFormat(), merchantInfo);

        responseMessage = WebServiceSOAP(url, SOAP_ACTION_DOWNLOADMERCHANT,
                METHOD_DOWNLOADMERCHANT, requestMessage);

        Log.i("", requestMessage);
        Log.i("", responseMessage);

        if (responseMessage.equalsIgnoreCase("exception")) {
            return null;
        } else
            return ParserManager.parseMerchantInfo(responseMessage, true);

    }

    /**
     * Downloads bank records for a terminal code and device id. The body is built the same way as
     * the merchant download but parsed with parseBankInfo.
     */
    public static ArrayList<Bank> downloadBankInfo(String url,
                                                   String terminalCode) {

        String responseMessage = "";
        String Udid = Settings.Secure.getString(
                MasterActivity.contentResolver, Settings.Secure.ANDROID_ID);
        String merchantInfo = String.format(FUNCTION_DOWNLOADBANK,
                terminalCode, Udid);
        String requestMessage = String.format(getSoapFormat(), merchantInfo);

        responseMessage = WebServiceSOAP(url, SOAP_ACTION_DOWNLOADBANK,
                METHOD_DOWNLOADBANK, requestMessage);

        Log.i("", responseMessage);
        Log.i("", url);

        if (responseMessage.equalsIgnoreCase("exception")) {
            return null;
        } else
            return ParserManager.parseBankInfo(responseMessage);

    }

    /**
     * Reports one transaction's outcome to the kernel status service. Returns true only when the
     * parsed reply equals "true", ignoring case. The transaction label and SUCCESS/FAIL result are
     * derived from the message type, sub type, name type and response code, and the passed
     * object's original id may be written.
     */
    public static boolean uploadLog(String url, MasterTrans uploadLog) {

        boolean status = false;
        String responseMessage = "";
        String stringFormatReq = "";
        String traceNo = "";
        String ltrId = "";
        String batchNo = "";
        String midNo = "";
        String dateTime = "";
        String status_trans = "";
        String responseCode = "";

        String pattern = "yyyy-MM-dd HH:mm:ss";
        // Formats with pattern yyyy-MM-dd HH:mm:ss in the default locale. A null sale time fails
        // inside the try and is caught, leaving dateTime empty.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        try {
            dateTime = sdf.format(uploadLog.getSaleDateTime());
        } catch (Exception e) {
            e.printStackTrace();

        }

        // Forces a blank time for a null sale date, whatever the try block did, so the log slot is
        // empty rather than holding text.
        if (uploadLog.getSaleDateTime() == null)
            dateTime = "";

        //Setting all data required
        traceNo = uploadLog.getTraceNo();
        ltrId = uploadLog.getmTrxId();
        batchNo = uploadLog.getBatch();
        midNo = uploadLog.getMerchantId();

        String tranType = uploadLog.getTranType();
        String subTranType = uploadLog.getSubType();
        int tranNameType = uploadLog.getTranNameType();

        // The label mapping takes the first match, and tranType and subTranType must both be
        // non-null. 0200/00 gives SALE. 0200 with TRAN_NAME_TYPE_MBBORS gives SALE whatever the
        // sub type. 0200 with 02 or 42 gives VOID. 0100/00 gives PREAU. 0200/0200 gives REFU.
        // Anything else leaves the label empty. For example, 0200 with sub type 42 and another
        // name type becomes VOID.
        if (tranType.equalsIgnoreCase("0200") && subTranType.equalsIgnoreCase("00"))
            status_trans = "SALE";
        else if (tranType.equalsIgnoreCase("0200") && tranNameType == MasterTrans.TRAN_NAME_TYPE_MBBORS) {
            status_trans = "SALE";
        } else if (tranType.equalsIgnoreCase("0200") && (subTranType.equalsIgnoreCase("02") || subTranType.equalsIgnoreCase("42"))) {
            status_trans = "VOID";
        } else if (tranType.equalsIgnoreCase("0100") && subTranType.equalsIgnoreCase("00"))
            status_trans = "PREAU";
        else if (tranType.equalsIgnoreCase("0200") && subTranType.equalsIgnoreCase("0200"))
            status_trans = "REFU";

        // A missing original id is written back to the caller's object as 000000, so the object
        // still holds that value after the call returns.
        if (uploadLog.getOriginId() == null)
            uploadLog.setOriginId("000000");

        // getResponseCode must be non-null. For VOID, codes 00 and VS both count as SUCCESS; for
        // every other label, including an empty one, only 00 does. For example, VS on a SALE is
        // reported as FAIL.
        if (status_trans.equals("VOID")) {
            if (uploadLog.getResponseCode().equals("00") || uploadLog.getResponseCode().equals("VS"))
                responseCode = "SUCCESS";
            else
                responseCode = "FAIL";
        } else {
            if (uploadLog.getResponseCode().equals("00"))
                responseCode = "SUCCESS";
            else
                responseCode = "FAIL";
        }

        // The eight arguments map positionally onto FUNCTION_UPLOADLOG, so reordering them changes
        // which element each value lands in.
        stringFormatReq = String.format(FUNCTION_UPLOADLOG, traceNo, ltrId, batchNo, midNo, uploadLog.getOriginId()
                , status_trans, responseCode, dateTime);

        String requestMessage = String.format(getSoapFormat(), stringFormatReq);

        Log.i("", requestMessage);

        responseMessage = WebServiceSOAP(url, SOAP_ACTION_UPLOADLOG,
                METHOD_UPLOADLOG, requestMessage);

        Log.i("", responseMessage);
        Log.i("", url);

        // An "exception" reply returns false before parsing; any other reply, including an empty
        // one, goes to parseUploadLog.
        if (responseMessage.equalsIgnoreCase("exception")) {
            return false;
        } else
            status = ParserManager.parseUploadLog(responseMessage).equalsIgnoreCase("true");

        return status;
    }

    /**
     * Uploads a signature image for a transaction together with its location text. Returns the
     * boolean from parseSignResponse, or false for an "exception" reply.
     */
    public static boolean uploadSignature(String mTrxId, byte[] image,
                                          String imgLocation, String url) {


        boolean status = false;

        // NO_WRAP keeps the Base64 text on one line, unlike the DEFAULT encoding used for order
        // item images.
        String encodedImage = Base64.encodeToString(image, Base64.NO_WRAP);
        String signatureRequest = "";
        String responseMessage = "";

        signatureRequest = String.format(FUNCTION_UPLOADSIGN, mTrxId,
                encodedImage, imgLocation);

        String requestMessage = String.format(getSoapFormat(),
                signatureRequest);

        Log.i("", "request is " + requestMessage);



        responseMessage = WebServiceSOAP(url,
                SOAP_ACTION_UPLOADSIGN, METHOD_UPLOADSIGN, requestMessage);



        if (responseMessage.equalsIgnoreCase("exception")) {
            return false;
        } else {
            status = ParserManager.parseSignResponse(responseMessage);
        }
        return status;

    }

    /**
     * Requests a password reset with form fields action, tsid, udid, mmid and mtid, in that order.
     * Returns the raw reply text without parsing; an empty string means the post failed.
     */
    public static String resetPassword(String url, String tsid,
                                       String mmid, String mtid) {

        String response = "";
        String Udid = Settings.Secure.getString(
                MasterActivity.contentResolver, Settings.Secure.ANDROID_ID);

        Uri.Builder uriBuilder = new Uri.Builder()
                .appendQueryParameter("action", "resetPassword")
                .appendQueryParameter("tsid", tsid)
                .appendQueryParameter("udid", Udid)
                .appendQueryParameter("mmid", mmid)
                .appendQueryParameter("mtid", mtid);

        response = WebServicePostData(url, uriBuilder);
        Log.i("WebServices", "Response: " + response);

        return response;

    }

    /**
     * Returns the downloaded bytes, or null when the GET fails, with no check on content type.
     */
    public static byte[] downloadCertificate(String url) {

        byte[] data = WebServiceGetByteData(url);
        return data;
    }

    /**
     * Same download path as downloadCertificate; null means the fetch failed.
     */
    public static byte[] downloadLogo(String url) {

        byte[] data = WebServiceGetByteData(url);
        return data;
    }

    /**
     * Builds and sends a basic order with amounts and an optional item list, and returns the
     * fields parsed from the reply. merchantId fills mmid and terminalId fills mtid, even though
     * terminalId comes first among the parameters.
     */
    public static HashMap<String, String> orderRequest(String url,
                                                       String terminalId, String merchantId, String prodDes,
                                                       double txnAmount, double tipsAmount,
                                                       ArrayList<SaleTranItems> arrItems, String imgString) {

        Log.i("", "orderRequest");

        String requestMessage = "";
        String responseMessage = "";
        String strOrderList = "";

        String Udid = Settings.Secure.getString(
                MasterActivity.contentResolver, Settings.Secure.ANDROID_ID);

        //preparing orderList if there is any
        if (arrItems != null) {

            Log.i("", "get item ");
            String encodedImage = "";

            for (SaleTranItems obj : arrItems) {

                encodedImage = "";
                if (obj.getProdImage() != null) {
                    // Base64.DEFAULT inserts a line break after every 76 output characters, so the
                    // breaks end up inside the itemImg element.
                    encodedImage = Base64.encodeToString(obj.getProdImage(),
                            Base64.DEFAULT);
                }
                // '&' is escaped first so that the '&' in the later &lt; and &gt; entities is not
                // escaped again; swapping the order would turn '<' into &amp;lt;. The escaped name
                // is stored back on the caller's item and stays escaped after the call.
                if (obj.getProdName().contains("&"))
                    obj.setProdName(obj.getProdName().replace("&", "&amp;"));
                if (obj.getProdName().contains("<"))
                    obj.setProdName(obj.getProdName().replace("<", "&lt;"));
                if (obj.getProdName().contains(">"))
                    obj.setProdName(obj.getProdName().replace(">", "&gt;"));
                // Each item adds one OrderList element, in list order, to a string that grows with
                // each pass.
                strOrderList = strOrderList
                        + String.format(ARRAY_ORDERLIST,
                        obj.getTotalAmount(), obj.getDiscount(),
                        encodedImage, obj.getProdName(), obj.getProdCode(), obj.getProdId(),
                        obj.getQty(), obj.getUPrice(), obj.getUPrice());
            }
        }

        // Only '&' and '<' are escaped in the description; '>' passes through unchanged, which XML
        // text content allows.
        if (prodDes != null) {
            if (prodDes.contains("&"))
                prodDes = prodDes.replace("&", "&amp;");
            if (prodDes.contains("<"))
                prodDes = prodDes.replace("<", "&lt;");
            Log.i("", "prod des is " + prodDes);
        }

        // building supporting data
        String merchantInfo = String
                .format(FUNCTION_ORDER, merchantId, terminalId,
                        Udid, prodDes, imgString,
                        String.valueOf(txnAmount),
                        String.valueOf(tipsAmount), strOrderList,
                        EMPTY_CUSTOMERINFO);


        // The amounts above come from String.valueOf(double), which always prints a decimal and
        // switches to exponent form from ten million: 12.5 gives "12.5", 10 gives "10.0" and
        // 10000000 gives "1.0E7".
        requestMessage = String.format(getSoapFormat(), merchantInfo);
        Log.i("The request is ", requestMessage);
        responseMessage = WebServiceSOAP(url, SOAP_ACTION_ORDER,
                METHOD_ORDER, requestMessage);

        Log.i("The response is", responseMessage);

        // An "exception" reply gives null; any other reply, including an empty one, is parsed into
        // the returned map.
        if (responseMessage.equalsIgnoreCase("exception")) {
            return null;
        } else
            return ParserManager.parseOrder(responseMessage);

    }

    // void request with the QR payment type
    public static HashMap<String, String> orderRequestforMpaybalanceVoid(String url,
                                                                         String terminalId, String merchantId, String prodDes,
                                                                         double txnAmount, double tipsAmount,
                                                                         ArrayList<SaleTranItems> arrItems, String imgString) {

        // Handles items and the description exactly as the basic orderRequest does. Only the
        // template differs: FUNCTION_ORDER3 with tranType VOID and paymentType QR.
        Log.i("", "orderRequest");

        String requestMessage = "";
        String responseMessage = "";
        String strOrderList = "";

        String Udid = Settings.Secure.getString(
                MasterActivity.contentResolver, Settings.Secure.ANDROID_ID);

        //preparing orderList if there is any
        if (arrItems != null) {

            Log.i("", "get item ");
            String encodedImage = "";

            for (SaleTranItems obj : arrItems) {

                encodedImage = "";
                if (obj.getProdImage() != null) {
                    encodedImage = Base64.encodeToString(obj.getProdImage(),
                            Base64.DEFAULT);
                }
                if (obj.getProdName().contains("&"))
                    obj.setProdName(obj.getProdName().replace("&", "&amp;"));
                if (obj.getProdName().contains("<"))
                    obj.setProdName(obj.getProdName().replace("<", "&lt;"));
                if (obj.getProdName().contains(">"))
                    obj.setProdName(obj.getProdName().replace(">", "&gt;"));
                strOrderList = strOrderList
                        + String.format(ARRAY_ORDERLIST,
                        obj.getTotalAmount(), obj.getDiscount(),
                        encodedImage, obj.getProdName(), obj.getProdCode(), obj.getProdId(),
                        obj.getQty(), obj.getUPrice(), obj.getUPrice());
            }
        }

        if (prodDes != null) {
            if (prodDes.contains("&"))
                prodDes = prodDes.replace("&", "&amp;");
            if (prodDes.contains("<"))
                prodDes = prodDes.replace("<", "&lt;");
            Log.i("", "prod des is " + prodDes);
        }

        // building supporting data
        String merchantInfo = String
                .format(FUNCTION_ORDER3, merchantId, terminalId,
                        Udid, prodDes, imgString,
                        String.valueOf(txnAmount),
                        String.valueOf(tipsAmount), strOrderList,
                        EMPTY_CUSTOMERINFO, "VOID", "QR");


        // The envelope wraps the body unchanged, so the raw OrderList and nil customerInfo slots
        // stay literal XML.
        requestMessage = String.format(getSoapFormat(), merchantInfo);
        Log.i("The request is ", requestMessage);
        responseMessage = WebServiceSOAP(url, SOAP_ACTION_ORDER,
                METHOD_ORDER, requestMessage);

        Log.i("The response is", responseMessage);

        // An "exception" reply gives null; otherwise the parsed map is returned, as in the other
        // order calls.
        if (responseMessage.equalsIgnoreCase("exception")) {
            return null;
        } else
            return ParserManager.parseOrder(responseMessage);

    }

    // sale request with the SPOF payment type
    public static HashMap<String, String> orderProcessForMPaySPOF(String url,
                                                                  String terminalId, String merchantId, String prodDes,
                                                                  double txnAmount, double tipsAmount,
                                                                  ArrayList<SaleTranItems> arrItems, String imgString) {

        // Same as the QR void except that tranType is SALE and paymentType is a fixed literal
        // instead of QR.
        Log.i("", "orderRequest");

        String requestMessage = "";
        String responseMessage = "";
        String strOrderList = "";

        String Udid = Settings.Secure.getString(
                MasterActivity.contentResolver, Settings.Secure.ANDROID_ID);

        //preparing orderList if there is any
        if (arrItems != null) {

            Log.i("", "get item ");
            String encodedImage = "";

            for (SaleTranItems obj : arrItems) {

                encodedImage = "";
                if (obj.getProdImage() != null) {
                    encodedImage = Base64.encodeToString(obj.getProdImage(),
                            Base64.DEFAULT);
                }
                if (obj.getProdName().contains("&"))
                    obj.setProdName(obj.getProdName().replace("&", "&amp;"));
                if (obj.getProdName().contains("<"))
                    obj.setProdName(obj.getProdName().replace("<", "&lt;"));
                if (obj.getProdName().contains(">"))
                    obj.setProdName(obj.getProdName().replace(">", "&gt;"));
                strOrderList = strOrderList
                        + String.format(ARRAY_ORDERLIST,
                        obj.getTotalAmount(), obj.getDiscount(),
                        encodedImage, obj.getProdName(), obj.getProdCode(), obj.getProdId(),
                        obj.getQty(), obj.getUPrice(), obj.getUPrice());
            }
        }

        if (prodDes != null) {
            if (prodDes.contains("&"))
                prodDes = prodDes.replace("&", "&amp;");
            if (prodDes.contains("<"))
                prodDes = prodDes.replace("<", "&lt;");
            Log.i("", "prod des is " + prodDes);
        }

        // building supporting data
        String merchantInfo = String
                .format(FUNCTION_ORDER3, merchantId, terminalId,
                        Udid, prodDes, imgString,
                        String.valueOf(txnAmount),
                        String.valueOf(tipsAmount), strOrderList,
                        EMPTY_CUSTOMERINFO, "SALE", "mpay888");


        // The SOAPAction is the shared order action, so only the tranType and paymentType elements
        // set this request apart.
        requestMessage = String.format(getSoapFormat(), merchantInfo);
        Log.i("The request is ", requestMessage);
        responseMessage = WebServiceSOAP(url, SOAP_ACTION_ORDER,
                METHOD_ORDER, requestMessage);

        Log.i("The response is", responseMessage);

        if (responseMessage.equalsIgnoreCase("exception")) {
            return null;
        } else
            return ParserManager.parseOrder(responseMessage);

    }

    /**
     * Cash-back overload using FUNCTION_ORDER2. cashBackAmt is passed through String.valueOf, so a
     * value of 5 is sent as "5.0".
     */
    public static HashMap<String, String> orderRequest(String url,
                                                       String terminalId, String merchantId, String prodDes, double txnAmount,
                                                       double tipsAmount, ArrayList<SaleTranItems> arrItems, String imgString,
                                                       double cashBackAmt) {

        Log.i("", "orderRequest");

        String requestMessage = "";
        String responseMessage = "";
        String strOrderList = "";

        String Udid = Settings.Secure.getString(
                MasterActivity.contentResolver, Settings.Secure.ANDROID_ID);

        //preparing orderList if there is any
        if (arrItems != null) {

            Log.i("", "get item ");
            String encodedImage = "";

            for (SaleTranItems obj : arrItems) {

                encodedImage = "";
                if (obj.getProdImage() != null) {
                    encodedImage = Base64.encodeToString(obj.getProdImage(),
                            Base64.DEFAULT);
                }
                if (obj.getProdName().contains("&"))
                    obj.setProdName(obj.getProdName().replace("&", "&amp;"));
                if (obj.getProdName().contains("<"))
                    obj.setProdName(obj.getProdName().replace("<", "&lt;"));
                if (obj.getProdName().contains(">"))
                    obj.setProdName(obj.getProdName().replace(">", "&gt;"));
                strOrderList = strOrderList
                        + String.format(ARRAY_ORDERLIST,
                        obj.getTotalAmount(), obj.getDiscount(),
                        encodedImage, obj.getProdName(), obj.getProdCode(), obj.getProdId(),
                        obj.getQty(), obj.getUPrice(), obj.getUPrice());
            }
        }

        if (prodDes != null) {
            if (prodDes.contains("&"))
                prodDes = prodDes.replace("&", "&amp;");
            if (prodDes.contains("<"))
                prodDes = prodDes.replace("<", "&lt;");
            Log.i("", "prod des is " + prodDes);
        }

        // building supporting data
        String merchantInfo = String
                .format(FUNCTION_ORDER2, merchantId, terminalId,
                        Udid, prodDes, imgString,
                        String.valueOf(txnAmount),
                        String.valueOf(tipsAmount), strOrderList,
                        EMPTY_CUSTOMERINFO, String.valueOf(cashBackAmt));


        // Wrapping and sending follow the same path as the basic orderRequest; only the body
        // template has the extra cashBackAmount element.
        requestMessage = String.format(getSoapFormat(), merchantInfo);
        Log.i("The request is ", requestMessage);
        responseMessage = WebServiceSOAP(url, SOAP_ACTION_ORDER,
                METHOD_ORDER, requestMessage);

        Log.i("The response is", responseMessage);

        if (responseMessage.equalsIgnoreCase("exception")) {
            return null;
        } else
            return ParserManager.parseOrder(responseMessage);

    }

    /**
     * Cash-back void using FUNCTION_ORDER4, which adds tranType VOID after the cash-back amount,
     * with no paymentType element.
     */
    public static HashMap<String, String> orderRequestForVoid(String url,
                                                              String terminalId, String merchantId, String prodDes, double txnAmount,
                                                              double tipsAmount, ArrayList<SaleTranItems> arrItems, String imgString,
                                                              double cashBackAmt) {

        Log.i("", "orderRequest");

        String requestMessage = "";
        String responseMessage = "";
        String strOrderList = "";

        String Udid = Settings.Secure.getString(
                MasterActivity.contentResolver, Settings.Secure.ANDROID_ID);

        //preparing orderList if there is any
        if (arrItems != null) {

            Log.i("", "get item ");
            String encodedImage = "";

            for (SaleTranItems obj : arrItems) {

                encodedImage = "";
                if (obj.getProdImage() != null) {
                    encodedImage = Base64.encodeToString(obj.getProdImage(),
                            Base64.DEFAULT);
                }
                if (obj.getProdName().contains("&"))
                    obj.setProdName(obj.getProdName().replace("&", "&amp;"));
                if (obj.getProdName().contains("<"))
                    obj.setProdName(obj.getProdName().replace("<", "&lt;"));
                if (obj.getProdName().contains(">"))
                    obj.setProdName(obj.getProdName().replace(">", "&gt;"));
                strOrderList = strOrderList
                        + String.format(ARRAY_ORDERLIST,
                        obj.getTotalAmount(), obj.getDiscount(),
                        encodedImage, obj.getProdName(), obj.getProdCode(), obj.getProdId(),
                        obj.getQty(), obj.getUPrice(), obj.getUPrice());
            }
        }

        if (prodDes != null) {
            if (prodDes.contains("&"))
                prodDes = prodDes.replace("&", "&amp;");
            if (prodDes.contains("<"))
                prodDes = prodDes.replace("<", "&lt;");
            Log.i("", "prod des is " + prodDes);
        }

        // building supporting data
        String merchantInfo = String
                .format(FUNCTION_ORDER4, merchantId, terminalId,
                        Udid, prodDes, imgString,
                        String.valueOf(txnAmount),
                        String.valueOf(tipsAmount), strOrderList,
                        EMPTY_CUSTOMERINFO, String.valueOf(cashBackAmt), "VOID");


        // Sent with the shared order SOAPAction, like the other order variants.
        requestMessage = String.format(getSoapFormat(), merchantInfo);
        Log.i("The request is ", requestMessage);
        responseMessage = WebServiceSOAP(url, SOAP_ACTION_ORDER,
                METHOD_ORDER, requestMessage);

        Log.i("The response is", responseMessage);

        if (responseMessage.equalsIgnoreCase("exception")) {
            return null;
        } else
            return ParserManager.parseOrder(responseMessage);

    }

    /**
     * Project-code overload with a different parameter order: the second argument, mpayId, fills
     * mmid and the third, terminalId, fills mtid. projectCode fills projectCode and foId fills
     * specialParam, and the parcel-specific SOAPAction constants are sent.
     */
    public static HashMap<String, String> orderRequest(String url,
                                                       String mpayId, String terminalId, String prodDes, double txnAmount,
                                                       double tipsAmount, ArrayList<SaleTranItems> arrItems, String imgString,
                                                       String projectCode, String foId) {

        Log.i("", "orderRequest");

        String requestMessage = "";
        String responseMessage = "";
        String strOrderList = "";

        String Udid = Settings.Secure.getString(
                MasterActivity.contentResolver, Settings.Secure.ANDROID_ID);

        //preparing orderList if there is any
        if (arrItems != null) {

            Log.i("", "get item ");
            String encodedImage = "";

            for (SaleTranItems obj : arrItems) {

                encodedImage = "";
                if (obj.getProdImage() != null) {
                    encodedImage = Base64.encodeToString(obj.getProdImage(),
                            Base64.DEFAULT);
                }

                if (obj.getProdName().contains("&"))
                    obj.setProdName(obj.getProdName().replace("&", "&amp;"));
                if (obj.getProdName().contains("<"))
                    obj.setProdName(obj.getProdName().replace("<", "&lt;"));
                if (obj.getProdName().contains(">"))
                    obj.setProdName(obj.getProdName().replace(">", "&gt;"));

                strOrderList = strOrderList
                        + String.format(ARRAY_ORDERLIST,
                        obj.getTotalAmount(), obj.getDiscount(),
                        encodedImage, obj.getProdName(), obj.getProdCode(), obj.getProdId(),
                        obj.getQty(), obj.getUPrice(), obj.getUPrice());
            }

            // Only this overload turns an empty, non-null list into an explicit nil OrderList. A
            // null list still sends nothing in that slot.
            if (strOrderList.equalsIgnoreCase(""))
                strOrderList = EMPTY_ORDERLIST;

        }

        if (prodDes != null) {
            if (prodDes.contains("&"))
                prodDes = prodDes.replace("&", "&amp;");
            if (prodDes.contains("<"))
                prodDes = prodDes.replace("<", "&lt;");
            Log.i("", "prod des is " + prodDes);
        }

        // building supporting data
        String merchantInfo = String.format(FUNCTION_ORDER_PARCELPAY, mpayId, terminalId,
                Udid, prodDes, imgString, String.valueOf(txnAmount),
                String.valueOf(tipsAmount), strOrderList, EMPTY_CUSTOMERINFO, projectCode, foId);


        requestMessage = String.format(getSoapFormat(), merchantInfo);
        Log.i("The request is ", requestMessage);
        responseMessage = WebServiceSOAP(url, SOAP_ACTION_ORDER_PARCELPAY, METHOD_ORDER_PARCELPAY, requestMessage);

        Log.i("The response is", responseMessage);

        if (responseMessage.equalsIgnoreCase("exception")) {
            return null;
        } else
            return ParserManager.parseOrder(responseMessage);

    }

    /**
     * Sends terminal id, port TSID, GPS location and transaction id as param1 to param4, with the
     * remaining slots blank. Returns the parsed map, or null for an "exception" reply.
     */
    public static HashMap<String, String> validateRequest(String terminalID,
                                                          String serialPortTSID, String gpsLocation,
                                                          String url, String mTrxId) {

        String requestMessage = "";
        String responseMessage = "";

        String Udid = Settings.Secure.getString(
                MasterActivity.contentResolver, Settings.Secure.ANDROID_ID);

        // building supporting data
        String merchantInfo = String.format(FUNCTION_VALIDATE,
                terminalID, serialPortTSID, gpsLocation, mTrxId, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "");

        requestMessage = String.format(getSoapFormat(),
                merchantInfo);
        Log.i("The request is ", requestMessage);
        responseMessage = WebServiceSOAP(url, SOAP_ACTION_VALIDATE,
                METHOD_VALIDATE, requestMessage);

        Log.i("The response is", responseMessage);

        if (responseMessage.equalsIgnoreCase("exception")) {
            return null;
        } else {
            return ParserManager.parseValidate(responseMessage);
        }

    }

    /**
     * Same as the four-value validateRequest, plus transType placed in param5.
     */
    public static HashMap<String, String> validateRequest(String terminalID,
                                                          String serialPortTSID, String gpsLocation,
                                                          String url, String mTrxId, String transType) {

        String requestMessage = "";
        String responseMessage = "";

        String Udid = Settings.Secure.getString(
                MasterActivity.contentResolver, Settings.Secure.ANDROID_ID);

        // building supporting data
        String merchantInfo = String.format(FUNCTION_VALIDATE,
                terminalID, serialPortTSID, gpsLocation, mTrxId, transType, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "");

        requestMessage = String.format(getSoapFormat(),
                merchantInfo);
        Log.i("The request is ", requestMessage);
        responseMessage = WebServiceSOAP(url, SOAP_ACTION_VALIDATE,
                METHOD_VALIDATE, requestMessage);

        Log.i("The response is", responseMessage);

        if (responseMessage.equalsIgnoreCase("exception")) {
            return null;
        } else {
            return ParserManager.parseValidate(responseMessage);
        }

    }

    /**
     * Asks the server for the EMV configuration version. serialPortTSID fills ksn, and the
     * caller-supplied UDID fills uuid instead of the ANDROID_ID the other calls read.
     */
    public static HashMap<String, String> validateEmvConfig(
            String terminalID, String serialPortTSID, String UDID,
            String url) {

        String requestMessage = "";
        String responseMessage = "";

        // building supporting data
        String merchantInfo = String.format(
                FUNCTION_VALIDATE_EMVCONFIG, terminalID, serialPortTSID,
                UDID);

        requestMessage = String.format(getSoapFormat(),
                merchantInfo);
        Log.i("The request is ", requestMessage);
        responseMessage = WebServiceSOAP(url,
                SOAP_ACTION_VALIDATE_EMVCONFIG, METHOD_VALIDATE_EMVCONFIG,
                requestMessage);

        Log.i("The response is", responseMessage);

        if (responseMessage.equalsIgnoreCase("exception")) {
            return null;
        } else {
            return ParserManager.parseValidateEmvConfig(responseMessage);
        }

    }

    // Returns true when the first version found in either config file differs
    // from the given one; false when both match or the files cannot be read.
    public static boolean checkEmvConfigVer(String version, String version1,
                                            String url) {
        String emvVer = version;
        String emvCtlVer = version1;
        InputStream is = null;
        try {
            // Unlike downloadEmvConfig, no '/' is inserted between url and the file name.
            URL u = new URL(url + Util.emvConfigFile);

            is = u.openStream();
            DataInputStream dis = new DataInputStream(
                    new BufferedInputStream(is));

            String line = "";
            String ver;
            // state records that the first <version> line has been seen. Once it is true, the next
            // line breaks the loop, so any later version tags are ignored.
            boolean state = false;

            while ((line = dis.readLine()) != null) {
                if (!state) {
                    if (line.contains("<version>")) {
                        state = true;
                        // 9 is the length of "<version>", and the closing tag must be on the same
                        // line. For "  <version> 1.2 </version>" the slice is " 1.2 ", which
                        // whitespace removal turns into "1.2" before the case-insensitive
                        // comparison.
                        ver = line.substring(line.indexOf("<version>") + 9,
                                line.indexOf("</version>")).replaceAll(
                                "\\s+", "");
                        Log.i("", "ver: " + ver);
                        Log.i("", "version:" + emvVer);
                        if (!ver.equalsIgnoreCase(emvVer)) {
                            return true;
                        }

                    }
                } else {
                    break;
                }
            }

            // Reaching this point means the first file matched or had no version tag. The
            // contactless file is then checked the same way against version1.
            u = new URL(url + Util.emvCtlsConfigFile);
            is = u.openStream();
            dis = new DataInputStream(
                    new BufferedInputStream(is));
            state = false;
            while ((line = dis.readLine()) != null) {
                if (!state) {
                    if (line.contains("<version>")) {
                        state = true;
                        ver = line.substring(line.indexOf("<version>") + 9,
                                line.indexOf("</version>")).replaceAll(
                                "\\s+", "");
                        Log.i("", "ver: " + ver);
                        if (!ver.equalsIgnoreCase(emvCtlVer)) {
                            return true;
                        }

                    }
                } else {
                    break;
                }
            }

        } catch (MalformedURLException mue) {
            mue.printStackTrace();
            return false;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return false;
        } finally {
            // Closes only the stream currently held in is, which after the second open is the
            // contactless file's stream.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return false;
    }


    /**
     * Returns true when an update is required, which happens only when the enforcement date has
     * passed and no version tag in the file matches the device version. A failure before the
     * decision, such as an unreachable file or an unparsable date, leaves the initial true.
     */
    public static boolean EMVEnforcementDateChecking(String version, String url) {
        String versionReturned = "";
        String versionFromDevice = version;
        boolean isVersionUpToDate = false;
        boolean isReachEnforcementDate = false;
        boolean isUpdateNeeded = true;
        InputStream is = null;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        // Today is formatted and parsed again so the comparison ignores time of day. Because
        // after() is strict, on the enforcement date itself the date counts as not yet reached.
        String todayDate = dateFormat.format(new Date());

        //get config xml
        try {
            // Uses url + "/" + file name, and openStream with no custom socket factory or
            // timeouts.
            URL u = new URL(url + "/" + Util.emvConfigFile);
            is = u.openStream();
            BufferedReader lines = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = "";
            // The loop scans every line without stopping. Any matching version tag marks the
            // device up to date, and any passed enforcement date marks the date reached, so the
            // result depends on all tags in the file.
            while ((line = lines.readLine()) != null) {

                //enforcement date checking from config xml
                if (line.contains("<enforcementDate>")) {
                    // Both tags of the enforcement date must be on one line, and the date must be
                    // in yyyy/MM/dd form, or parse throws and the method returns true.
                    String enforcementDate = line.substring(line.indexOf("<enforcementDate>") + "<enforcementDate>".length()
                            , line.indexOf("</enforcementDate>"));
                    Log.e("Enforcement Date", enforcementDate);
                    Log.e("Today Date", todayDate);

                    if (dateFormat.parse(todayDate).after(dateFormat.parse(enforcementDate)))
                        isReachEnforcementDate = true;
                }

                //version checking from config xml
                if (line.contains("<version>")) {
                    versionReturned = line.substring(line.indexOf("<version>") + "<version>".length(), line.indexOf("</version>"));
                    Log.e("Returned version", versionReturned);
                    versionReturned = versionReturned.replaceAll("\\s+", "");
                    Log.e("Device version", versionFromDevice);

                    if (versionReturned.equalsIgnoreCase(versionFromDevice)) {
                        isVersionUpToDate = true;
                    }
                }
            }
            // Decision table: date reached and version matching gives false, date reached and
            // version differing gives true, date not reached gives false whatever the version.
            if (isReachEnforcementDate) {
                if (isVersionUpToDate) {
                    isUpdateNeeded = false;
                } else {
                    isUpdateNeeded = true;
                }
            } else {
                isUpdateNeeded = false;
            }

            Log.e("isUpdateNeeded", isUpdateNeeded + "");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isUpdateNeeded;
    }

    /**
     * Fetches the EMV config file and returns an empty list when its version tag equals the given
     * version, meaning there is nothing new. Otherwise the whole text is parsed into a list of
     * maps. https URLs go through SSLFactory12 with 60 s timeouts; other schemes use
     * URL.openStream.
     */
    public static ArrayList<HashMap> downloadEmvConfig(String version, String url) {

        String newVer = version;
        InputStream is = null;
        String output = "";
        ArrayList<HashMap> arr = null;
        HttpsURLConnection con = null;
        try {

            if (url.startsWith("https")) {

                Log.i("NewCon", "NewCon");
                URL u = new URL(url + "/" + Util.emvConfigFile);

                con = (HttpsURLConnection) u.openConnection();
                con.setConnectTimeout(60000);
                con.setReadTimeout(60000);
                con.setSSLSocketFactory(new SSLFactory12(con
                        .getSSLSocketFactory()));

                String line = "";
                String ver;

                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                while ((line = in.readLine()) != null) {
                    // Unlike checkEmvConfigVer, every line is scanned until a version match, so
                    // any version tag in the file equal to newVer returns the empty list.
                    if (line.contains("<version>")) {
                        ver = line.substring(line.indexOf("<version>") + 9,
                                line.indexOf("</version>")).replaceAll(
                                "\\s+", "");
                        Log.i("", "ver: " + ver);
                        if (ver.equalsIgnoreCase(newVer)) {
                            return new ArrayList<HashMap>();

                        }

                    }
                    // Each line is appended without its line break, the version line included, so
                    // the parser sees the file as one string.
                    output += line;
                }
                in.close();
            } else {

                URL u = new URL(url + "/" + Util.emvConfigFile);
                is = u.openStream();
                DataInputStream dis = new DataInputStream(
                        new BufferedInputStream(is));

                String line = "";
                String ver = "";

                while ((line = dis.readLine()) != null) {
                    if (line.contains("<version>")) {
                        ver = line.substring(line.indexOf("<version>") + 9,
                                line.indexOf("</version>"))
                                .replaceAll("\\s+", "");
                        Log.i("", "ver: " + ver);
                        if (ver.equalsIgnoreCase(newVer)) {
                            arr = new ArrayList<HashMap>();
                            return arr;
                        }

                    }
                    output += line;
                }
            }
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
        } catch(Exception ioe){
            ioe.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch(Exception ioe){
                    ioe.printStackTrace();
                }
            }

        }

        // Parsing runs after every path that did not return early, including the failure paths,
        // where output may be empty or partial.
        arr = ParserManager.parseEmvInfo(output);
        return arr;
    }

    /**
     * Same flow as downloadEmvConfig, applied to the contactless configuration file. Returns an
     * empty list on a version match, otherwise the parsed maps, and logs the accumulated text
     * before parsing.
     */
    public static ArrayList<HashMap> downloadEmvCtlsConfig(String version,
                                                           String url) {

        String newVer = version;
        InputStream is = null;
        String output = "";
        HttpsURLConnection con = null;
        try {


            if (url.startsWith("https")) {
                Log.i("NewCon", "NewConCtls");
                URL u = new URL(url + "/" + Util.emvCtlsConfigFile);
                con = (HttpsURLConnection) u.openConnection();

                con.setConnectTimeout(60000);
                con.setReadTimeout(60000);
                con.setSSLSocketFactory(new SSLFactory12(con
                        .getSSLSocketFactory()));

                String line = "";
                String ver;

                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                while ((line = in.readLine()) != null) {

                    if (line.contains("<version>")) {
                        ver = line.substring(line.indexOf("<version>") + 9,
                                line.indexOf("</version>")).replaceAll(
                                "\\s+", "");
                        Log.i("", "ver: " + ver);
                        if (ver.equalsIgnoreCase(newVer)) {
                            return new ArrayList<HashMap>();

                        }

                    }
                    // Lines are joined without separators, exactly as in downloadEmvConfig.
                    output += line;
                }
                in.close();

            } else {


                URL u = new URL(url + "/" + Util.emvCtlsConfigFile);
                is = u.openStream();
                DataInputStream dis = new DataInputStream(
                        new BufferedInputStream(is));

                String line = "";
                String ver = "";

                while ((line = dis.readLine()) != null) {

                    if (line.contains("<version>")) {
                        ver = line.substring(line.indexOf("<version>") + 9,
                                line.indexOf("</version>"))
                                .replaceAll("\\s+", "");
                        Log.i("", "ver: " + ver);
                        if (ver.equalsIgnoreCase(newVer)) {
                            return new ArrayList<HashMap>();

                        }

                    }
                    output += line;
                }
            }

        } catch (MalformedURLException mue) {
            mue.printStackTrace();
        } catch (Exception ioe) {
            ioe.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ioe) {
                ioe.printStackTrace();
            }

        }
        // Logs the full accumulated text, which may be partial after a failure.
        Log.i("","return string: "+output);
        ArrayList<HashMap> arr = ParserManager.parseEmvInfo(output);
        return arr;
    }

    /**
     * Requests the tenure list with the transaction id and ppvalid in the first two slots. Returns
     * the parsed list, or null only for an "exception" reply.
     */
    public static ArrayList<HashMap<String, String>> getMpayMIDTenureList(String mTrxId, String ppvalid, String url) {

        String requestMessage = "";
        String responseMessage = "";

        // building supporting data
        String merchantInfo = String.format(FUNCTION_GET_TENURELIST,
                mTrxId, ppvalid, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "");

        requestMessage = String.format(getSoapFormat(),
                merchantInfo);
        Log.i("The request is ", requestMessage);
        responseMessage = WebServiceSOAP(url, SOAP_ACTION_GET_TENURELIST,
                METHOD_GET_TENURELIST, requestMessage);

        Log.i("The response is", responseMessage);

        if (responseMessage.equalsIgnoreCase("exception")) {
            return null;
        }
        return ParserManager.parseTenureList(responseMessage);
    }

    /**
     * Posts {aid, mastertrxid} as JSON with Basic authentication over HTTPS and parses the reply
     * with the same parser as the SOAP tenure call. Any failure leaves the reply empty, and that
     * empty string is what gets parsed.
     */
    public static ArrayList<HashMap<String, String>> getMpayMIDTenureListJSON(String mastertrxid, String aid, String urlwebService) {
        String response = "";
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("aid", aid);
            jsonObj.put("mastertrxid", mastertrxid);
            Log.i("GET TENURE REQUEST = ", jsonObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {

            String username = "YOUR_USERNAME";
            String password = "YOUR_PASSWORD";
            String string = username + ":" + password;
            // Encoded the same way as in JSONWebServiceCalling: user:password, URL_SAFE and
            // NO_WRAP.
            final String encoding = Base64.encodeToString(string.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
            String basicAuth = "Basic " + encoding;

            URL url = new URL(urlwebService);
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type",
                    "text/xml; charset=utf-8");
            con.setRequestProperty("Authorization", basicAuth);
            con.setReadTimeout(60000);
            con.setConnectTimeout(60000);
            con.setSSLSocketFactory(new SSLFactory12(con
                    .getSSLSocketFactory()));

            con.setDoOutput(true);
            OutputStream os = con.getOutputStream();
            // The JSON is sent as UTF-8 bytes, and the stream is closed before the reply is read.
            os.write(jsonObj.toString().getBytes("UTF-8"));
            os.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    con.getInputStream()));

            StringBuilder builder = new StringBuilder();
            String line = "";

            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            response = builder.toString();
            Log.i("GET TENURE RESPONSE = ", response);
        } catch (Exception e) {

            e.printStackTrace();

        }
        // Only a reply equal to "exception", ignoring case, gives null; an empty reply from a
        // failure still reaches parseTenureList.
        if (response.equalsIgnoreCase("exception")) {
            return null;
        } else {
            return ParserManager.parseTenureList(response);
        }
    }

    /**
     * Method to compare device app version with the version from webservice
     *
     * @return boolean
     */
    public static boolean versionChecking(String urlString, String currentAppVersion){

        // Stays false unless a 200 reply's result is something other than "true". So false means
        // either that an update is available or that the check did not complete.
        boolean isVersionUpToDate = false;
        HttpURLConnection conn = null;
        JSONObject jsonObj;

        JSONObject jsonResponse;

        try {
            URL url = new URL(urlString);
            // Uses a plain HttpURLConnection with no SSLFactory12 wrapping; an https URL is served
            // by the platform's default socket factory.
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15 * 1000);
            conn.setConnectTimeout(15 * 1000);
            conn.setRequestMethod("POST");

            //To WRITE Data
            conn.setDoInput(true);
            conn.setDoOutput(true);

            conn.setRequestProperty("USER-AGENT", "Mozilla/5.0");
            conn.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");

            jsonObj = new JSONObject();
            // deviceGroup is sent here as the string "2", while activation sends the integer 2 in
            // its %d slot.
            jsonObj.put("deviceGroup", "2");
            jsonObj.put("version", currentAppVersion);

            Log.e("WebServiceManager", "URL = " + urlString);
            Log.e("WebServiceManager", "Request = " + jsonObj.toString());

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));

            writer.write(jsonObj.toString());
            writer.flush();
            writer.close();
            os.close();

            // Any other status skips reading the reply and returns false.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                String line;
                String response = "";

                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    response += line;
                }

                Log.e("WebServiceManager", "response = " + response);

                jsonResponse = new JSONObject(response);

                // get throws JSONException if result or url is missing; it is caught below and the
                // method returns false. url is read even when result is false, so the reply must
                // always include it.
                String resultString = jsonResponse.get("result").toString();
                String urlString1 = jsonResponse.get("url").toString();

                //result = true --> means need to download new version
                //result = false --> means no need to download new version
                if(resultString.equals("true")){
                    isVersionUpToDate = false;
                    // Util.playStoreURL is written only when an update is needed; otherwise it
                    // keeps its previous value.
                    Util.playStoreURL = urlString1;
                }else{
                    isVersionUpToDate = true;
                }

                Log.e("ME", "DONE");
            }
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
        } catch (ProtocolException pe) {
            pe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (JSONException je) {
            je.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isVersionUpToDate;
    }

    /**
     * Posts terminal id, KSN and serial number as JSON and returns the url field of the reply.
     * Returns null on URL, timeout, IO or JSON errors.
     */
    public static String getEMVConfigPath(String url, String tid, String ksn,  String serial_no) {

        String path = "";

        HttpsURLConnection urlConnection = null;
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("mtid", tid);
            jsonParams.put("ksn", ksn);
            jsonParams.put("serialnumber", serial_no);


            Log.e("WebServiceManager", "URL = " + url);
            Log.e("WebServiceManager", "Request = " + jsonParams.toString());

            URL urlToRequest = new URL(url);
            urlConnection = (HttpsURLConnection) urlToRequest.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(15000);
            urlConnection.setSSLSocketFactory(new SSLFactory12(urlConnection.getSSLSocketFactory()));

            urlConnection.setDoOutput(true);
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));

            writer.write(jsonParams.toString());
            writer.flush();
            writer.close();
            os.close();

            int statusCode = urlConnection.getResponseCode();

             /* 200 represents HTTP OK */
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Log.e("WebServiceManager", "Login required.");
            } else if (statusCode != HttpURLConnection.HTTP_OK) {
                Log.e("WebServiceManager", "Web service failed with status code: " + statusCode);
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            Log.e("WebServiceManager", "Response = " + sb.toString());
            // The reply must be a JSON object with a string field named url; otherwise getString
            // throws JSONException and the method returns null.
            path = new JSONObject(sb.toString()).getString("url");


        } catch (MalformedURLException e) {
            Log.e("WebServiceManager", "MalformedURLException");
            return null;
        } catch (SocketTimeoutException e) {
            Log.e("WebServiceManager", "SocketTimeoutException");
            return null;
        } catch (IOException e) {
            Log.e("WebServiceManager", "IOException");
            e.printStackTrace();

            return null;

        } catch (JSONException e) {
            Log.e("WebServiceManager", "JSONException");
            return null;
        } catch (NetworkOnMainThreadException e) {
            // fall through and return the path read so far
        } finally {
            // Disconnects on every path that reaches finally, including the early null returns in
            // the catch blocks.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

        }
        return path;
    }

    /**
     * Calls JSONWebServiceCalling on a fixed endpoint and returns its raw reply or error token
     * unparsed.
     */
    public static String displaySetupPage() {
        String urlCall = "https://uat.example/app/api/parcelcontroller/getURL";
        String urlReturn = JSONWebServiceCalling(urlCall);
        return urlReturn;
    }

    /**
     * Looks up the trace number for a master transaction id. The extra "" argument has no slot and
     * String.format ignores it, and the method name passed on is not read by WebServiceSOAP.
     */
    public static HashMap<String, String> getTraceNo(String mtrxId,
                                                     String url) {

        String requestMessage = "";
        String responseMessage = "";

        String Udid = Settings.Secure.getString(
                MasterActivity.contentResolver, Settings.Secure.ANDROID_ID);

        // building supporting data
        String merchantInfo = String.format(FUNCTION_GETTRACENO, mtrxId, "");

        requestMessage = String.format(getSoapFormat(),
                merchantInfo);
        Log.i("The request is ", requestMessage);
        responseMessage = WebServiceSOAP(url, SOAP_ACTION_TRACENO,
                METHOD_VALIDATE, requestMessage);

        Log.i("The response is", responseMessage);

        if (responseMessage.equalsIgnoreCase("exception")) {
            return null;
        } else {
            return ParserManager.parseTraceNo(responseMessage);
        }

    }

    /**
     * Sends name/value pairs as a UTF-8 form body with the Apache client. A null or empty list
     * sends a POST with no body. Returns the reply text, or the empty string when the call fails
     * or the reply has no entity.
     */
    private static String HTTPPostCallMethodForPass(String urlpost, List<NameValuePair> nameValuePairs) {
        String resultString = "";

        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(urlpost);
            if (nameValuePairs != null && !nameValuePairs.isEmpty()) {
                UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
                post.setEntity(ent);
            }
            HttpResponse responsePOST = client.execute(post);
            HttpEntity resEntity = responsePOST.getEntity();
            if (resEntity != null) {
                resultString = EntityUtils.toString(resEntity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultString;
    }

    /**
     * Sends the registration id together with the first stored merchant's terminal id and the
     * device id. Returns false when no merchant is stored, no URL is configured, the reply is
     * "exception", or the parsed reply is false.
     */
    public static boolean updateRegID(Context context, String regID) {

        boolean status = false;

        String requestMessage = "";
        String responseMessage = "";

        String Udid = Settings.Secure.getString(
                MasterActivity.contentResolver, Settings.Secure.ANDROID_ID);

        Log.i("", "updateRegID");
        Merchant merchantObj;
        // Merchant records are loaded from local storage through the given context, and only the
        // first record is used.
        ArrayList<Merchant> merchantArr = new Merchant(context).getMerchantData();
        if (merchantArr.size() > 0) {
            merchantObj = merchantArr.get(0);

            // The target URL is looked up by link name, not passed in. A null or empty result
            // skips the request, and the method returns false.
            String url = new CustomUrl(context).getWebServiceUrl(CustomUrl.customUrlLinkName.getUpdateRegIDURL);
            Log.i("The url is ", url);

            if (url != null && !url.isEmpty()) {
                String merchantInfo = String.format(
                        FUNCTION_UPDATE_REGID,
                        merchantObj.getTerminalId(), Udid, regID, "",
                        "", "", "", "", "", "", "", "", "", "", "",
                        "", "", "", "", "", "", "", "", "", "", "",
                        "", "", "");

                requestMessage = String.format(getSoapFormat(),
                        merchantInfo);
                Log.i("The request is ", requestMessage);
                responseMessage = WebServiceSOAP(url, SOAP_ACTION_UPDATE_REGID,
                        METHOD_UPDATE_REGID, requestMessage);

                Log.i("The response is", responseMessage);

                if (responseMessage.equalsIgnoreCase("exception"))
                    return false;
                else
                    status = ParserManager.parseUpdateRegID(responseMessage);
            }
        }
        return status;
    }
}
