/*
 * Opens a TLS 1.2 socket to the kernel at the given host and port, trusting the certificates in a
 * BKS keystore read from a raw resource. It then reads replies in a loop and passes each read of
 * at least 8 bytes to the OnMessageReceived listener, with those first 8 bytes stripped. run does
 * the connecting and reading and blocks until the loop ends, so it needs its own thread.
 * sendMessage, setTimeout and WriteTask use the socket and stream that run opens. stopClient ends
 * the loop by clearing mRun and closing the streams and the socket. Failures are reported as
 * "Cannot connect to kernel" to PinPadProcessing and MBBORSProcessing, and for most failures after
 * the socket opens also on the event bus.
 */
package mpay.apps.socket;

import android.content.Context;
import android.os.AsyncTask;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import mpay.apps.mbbors.MBBORSProcessing;
import mpay.apps.mpayconnect.MPAYApplication;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpayconnect.UIResponse;
import mpay.apps.pinpad.PinPadProcessing;

/**
 * This class is responsible for connecting to the kernel.
 */
public class TCPClient {

    private final static String TAG = TCPClient.class.getCanonicalName();

    /**
     * Last chunk read by run, decoded over the whole 1000-byte buffer, so it includes zero bytes
     * past what was read; stopClient clears it.
     */
    public String mServerMessage;
    /**
     * Nulled by stopClient, so no chunk is delivered after a stop; the first-connect notice in run
     * calls it without a null check.
     */
    private OnMessageReceived mMessageListener = null;
    /**
     * The read loop checks this only between reads, so clearing it does not end a read already
     * blocked.
     */
    private boolean mRun = false;

    private BufferedWriter bufferedWriter;
    private BufferedReader mBufferIn;

    private Context mContext;

    private SSLSocket socket;
    private OutputStream oStream;
    private InputStream iStream;

    /**
     * Built by loadCertIntoSocket; if that fails it keeps its previous value, and a null value
     * makes run fail at getSocketFactory.
     */
    private SSLContext sslCtx;

    private String ip,port = "";


    /**
     * When true, run sends the listener a one-time "revreversal" notice after connecting.
     */
    private boolean firstRun = true;

    byte []buf= new byte[500];

    int tempLength = 0;

    /**
     * Constructor of the class. OnMessagedReceived listens for the messages received from server
     */
    public TCPClient(OnMessageReceived listener, String ip, String port, Context c) {

        // Only stores settings; nothing connects until run is called.
        mMessageListener = listener;
        this.ip = ip;
        this.port = port;
        this.mContext = c;
    }

    /**
     * Sends the message entered by client to the server
     *
     * @param message text entered by client
     */
    public boolean sendMessage( byte [] message) {

        // Writes the bytes as given, adding no header. Returns false on any failure, including
        // oStream being null before run connects or after stopClient, since that
        // NullPointerException lands in the generic catch.
        try {
            Log.i(TAG, "before");
            Log.i(TAG, "oStream write: " + oStream);
            oStream.write(message);
            oStream.flush();
            return true;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    public boolean stopClient() {

        // Cleared first so the read loop stops at its next check.
        mRun = false;
        Log.i(TAG, "stopClient");
        // Becomes false if either stream fails to close, but the rest is still closed.
        boolean closed = true;

        if (oStream != null) {
            try {
                Log.i(TAG, "flush");
                oStream.flush();
                oStream.close();

            } catch (IOException e) {
                e.printStackTrace();
                // A failure here is reported through the return value after the rest is closed.
                closed = false;
            } catch (NetworkOnMainThreadException e) {
                e.printStackTrace();
                closed = false;
            }

        }

        if (iStream != null) {
            try {
                iStream.close();

            } catch (IOException e) {
                e.printStackTrace();
                closed = false;
            }
        }

        // Closing an SSL socket can do network I/O, so it runs off the calling thread; the close
        // also makes a blocked read in run fail, ending the loop.
        Thread thread = new Thread() {

            @Override
            public void run() {

                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();

        //set all objects to null.
        mMessageListener = null;
        oStream = null;
        iStream = null;
        mServerMessage = null;

        return closed;
    }


    public void run() {

        mRun = true;

        try {
            // The result is discarded; an unresolvable host throws here and reaches the outer
            // generic catch, which does not post to the event bus.
            InetAddress.getByName(ip);
            Log.e("TCP Client", "C: Connecting..." + ip + " " + port);

            //create a socket to make the connection with the server
            loadCertIntoSocket();

            Log.i("", "socket declare");

                SSLSocketFactory sf = sslCtx.getSocketFactory();

                // A non-numeric port throws NumberFormatException here, handled by the outer
                // generic catch.
                socket = (SSLSocket) sf.createSocket(ip, Integer.parseInt(port));
                socket.setEnabledProtocols(new String[]{"TLSv1.2"});

            Log.i("", "socket: " + socket);

            try {
                Log.i("", "Enter socket");
                oStream = socket.getOutputStream();
                Log.i("", "oStream: " + oStream);
                iStream = socket.getInputStream();

                //in this case the message is received through a buffer stream
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                mBufferIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                // Sends the notice only once; a later run skips it unless toggleConnection sets
                // the flag back.
                if (firstRun) {
                    firstRun = false;
                    if (socket.isConnected()) {
                        Log.i(TAG, "is connected");
                        mMessageListener.messageReceived("revreversal", new byte[0]);

                    } else {
                        Log.i(TAG, "not connected");
                    }
                }

                //read from the server and pass everything after the 8 byte header to the listener
                while (mRun) {

                    int br=0;
                    // A fresh buffer per read keeps bytes from a longer earlier read out of
                    // mServerMessage.
                    buf= new byte[1000];

                    // Blocks until data arrives, the stream ends, or the timeout from setTimeout
                    // expires and throws SocketTimeoutException.
                    br=iStream.read(buf);
                    // A negative count means the server closed the stream; the loop exits and
                    // finally closes the socket.
                    if (br < 0) {
                        break;
                    }
                    mServerMessage = new String(buf);

                    // Chunks under 8 bytes are dropped. For example, a 20-byte read passes the
                    // first 20 characters and a 12-byte array copied from buf[8..19].
                    if(br>=8 && mServerMessage.length()>0 && mMessageListener != null) {
                        byte[] newByte = new byte[br - 8];
                        System.arraycopy(buf, 8, newByte, 0, br - 8);
                        mMessageListener.messageReceived(mServerMessage.substring(0, br), newByte);
                    }

            }

            } catch (SocketTimeoutException e) {
                Log.e("TCP", "S: Error", e);
                MPAYApplication.getEventBus().post(new UIResponse(UIResponse.CONNECTION_ERROR, "Cannot connect to kernel."));
                PinPadProcessing.PostData ("Cannot connect to kernel");
                MBBORSProcessing.PostData ("Cannot connect to kernel");


            } catch (UnknownHostException e) {
                Log.e("TCP", "S: Error", e);
                MPAYApplication.getEventBus().post(new UIResponse(UIResponse.CONNECTION_ERROR, "Cannot connect to kernel."));
                PinPadProcessing.PostData ("Cannot connect to kernel");
                MBBORSProcessing.PostData ("Cannot connect to kernel");
                return;

            } catch (NullPointerException e) {
                Log.e("TCP", "S: Error", e);
                return;
            }catch(Exception e){
                Log.e("TCP", "S: Error", e);
                MPAYApplication.getEventBus().post(new UIResponse(UIResponse.CONNECTION_ERROR, "Cannot connect to kernel."));
                PinPadProcessing.PostData ("Cannot connect to kernel");
                MBBORSProcessing.PostData ("Cannot connect to kernel");
            } finally {
                // Runs on every exit from the inner block, including a normal end of the loop.
                socket.close();
            }

        }catch (ConnectException e) {
            Log.e("TCP", "C: Error", e);
            PinPadProcessing.PostData ("Cannot connect to kernel");
            MBBORSProcessing.PostData ("Cannot connect to kernel");
        }catch (SocketTimeoutException e) {
            Log.e("TCP", "C: Error", e);
            PinPadProcessing.PostData ("Cannot connect to kernel");
            MBBORSProcessing.PostData ("Cannot connect to kernel");
        }catch(Exception e){
            Log.e("TCP", "C: Error", e);
            PinPadProcessing.PostData ("Cannot connect to kernel");
            MBBORSProcessing.PostData ("Cannot connect to kernel");
        }
    }


    public byte [] getTCPBytes() {

        Log.i(TAG, "temp length is " + tempLength);
        byte[] newByte = new byte[tempLength];
        System.arraycopy(buf, 9, newByte, 0, tempLength - 9);
        return newByte;
    }

    /**
     * Sets the socket read timeout; zero means wait forever. For example, 30000 makes a blocked
     * read throw after 30 seconds, which ends run. It must come after run creates the socket.
     */
    public void setTimeout(int miliseconds) {

        try {
            socket.setSoTimeout(miliseconds);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the cert into the socket using BKS
     */
    private void loadCertIntoSocket() {

        Log.i(TAG, "Load cert into socket");

        // Every failure is only printed, leaving sslCtx unset or at its previous value.
        try {

            InputStream in;
            KeyStore keyStore;

            //load the certificate into keystore
            keyStore = KeyStore.getInstance("BKS");
            in = mContext.getResources().openRawResource(R.raw.mpay);

            // The resource stream is closed whether or not loading succeeds.
            try {
                keyStore.load(in, "KEYSTORE_PASSWORD".toCharArray());
            } finally{
                in.close();
            }

            try {
                // trust only the certificates from the bundled keystore
                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(keyStore);

                // Only the trust side is configured; the TrustManagers come from the bundled
                // keystore.
                sslCtx = SSLContext.getInstance("TLSv1.2");
                sslCtx.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an in-memory BKS keystore holding one X.509 certificate under the alias, using the BC
     * provider. It returns null if the keystore cannot be created, or a keystore without the entry
     * if a later step fails.
     */
    public static KeyStore ConvertCerToBKS(InputStream input, String alias, char[] pass) {

        KeyStore bks = null;

        try {
            bks = KeyStore.getInstance("BKS", "BC");
            bks.load(null, pass);
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
            Certificate cert = cf.generateCertificate(input);
            bks.setCertificateEntry(alias, cert);

        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return bks;
    }

    /**
     * For example, after a first run leaves the flag false, one toggle makes the next run send the
     * notice again.
     */
    public void toggleConnection(){

        firstRun =!firstRun;
        Log.i(TAG,"First run is "+((firstRun) ? "On": "Off"));

    }

    //Callback for the messages received from the server
    public interface OnMessageReceived {
        /**
         * message is the raw chunk as text with its header; bytes is what follows the 8-byte
         * header, or empty for the first-connect notice.
         */
        void messageReceived(String message, byte [] bytes);
    }


    /**
     * Writes through the shared oStream, so run must have connected first; failures are only
     * printed.
     */
    class WriteTask extends AsyncTask<byte[], Void, Void> {

        @Override
        protected Void doInBackground(byte[]... params) {

            try {

                Log.i(TAG, "before");
                oStream.write(params[1]);
                oStream.flush();

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

    }

}
