package mpay.apps.mpaysdk.core;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import mpay.apps.mpayconnect.R;

/**
 * Client over an SSL socket. run() blocks in a read loop and passes each received chunk to the
 * listener until stopClient() or an error ends it.
 */
public class ConnectionHandler {

	private static final String TAG = ConnectionHandler.class
			.getCanonicalName();
	// message to send to the server
	private BufferedWriter bufferedWriter;
	private BufferedReader mBufferIn;
	private OutputStream oStream;
	private InputStream iStream;
	private OnMessageReceived mMessageListener = null;
	private Socket socket = null;
	public String mServerMessage;
	private String ip;
	private String port = "";
	private SSLContext sslCtx;
	private Context mContext;
	private boolean firstRun = true;

	public ConnectionHandler(OnMessageReceived listener, String ip,
			String port, Context context) {
		mMessageListener = listener;
		this.ip = ip;
		this.port = port;
		mContext = context;
	}

	/**
	 * Sends the message entered by client to the server
	 * 
	 * @param message
	 *            text entered by client
	 */
	public boolean sendMessage(byte[] message) {
		// Returns false on any failure, including a call made before run() has opened oStream.
		try {
			Log.i(TAG, "before");
			oStream.write(message);
			oStream.flush();

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Close the connection and release the members
	 */
	public boolean stopClient() {

		// The read loop checks this only after its current read returns.
		mRun = false;
		if (oStream != null) {

			try {
				Log.i(TAG, "flush");
				oStream.flush();
				oStream.close();
				new Thread() {
					public void run() {
						try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}.start();

			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

		}

		// Clearing the listener stops delivery of any chunk that arrives after this point.
		mMessageListener = null;
		oStream = null;
		iStream = null;
		mServerMessage = null;
		return true;
	}

	private boolean mRun = false;

	/**
	 * Blocks the calling thread for the whole connection, so Android requires it to run off the
	 * main thread. Most errors end it silently.
	 */
	public void run() {

		mRun = true;

		try {

			// Resolving first makes an unknown host fail before any socket is created.
			InetAddress.getByName(ip);

			Log.e("TCP Client", "C: Connecting..." + ip + " " + port);

			// create a socket to make the connection with the server
			int serverPort = Integer.parseInt(port);

			// The host is trusted through the certificates of the bundled keystore, as in TCPClient.
			KeyStore keyStore = KeyStore.getInstance("BKS");
			try (InputStream in = mContext.getResources().openRawResource(R.raw.mpay)) {
				keyStore.load(in, "KEYSTORE_PASSWORD".toCharArray());
			}
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(keyStore);
			sslCtx = SSLContext.getInstance("TLSv1.2");
			sslCtx.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());

			socket = new Socket();
			socket = sslCtx.getSocketFactory().createSocket(ip, serverPort);

			try {
				// send the message to the server
				oStream = socket.getOutputStream();
				iStream = socket.getInputStream();
				bufferedWriter = new BufferedWriter(new OutputStreamWriter(
						socket.getOutputStream()));
				// receive the message which the server sends back
				mBufferIn = new BufferedReader(new InputStreamReader(
						socket.getInputStream()));

				// The "revreversal" notice with empty data goes out only on the first connect.
				// toggleConnection() can re-arm it.
				if (firstRun) {
					firstRun = false;
					if (socket.isConnected()) {
						Log.i(TAG, "is connected");
						mMessageListener.messageReceived("revreversal",
								new byte[0]);
					} else {
						Log.i(TAG, "not connected");
					}
				}

				// in this while the client listens for the messages sent by the
				// server

				while (mRun) {

					// Each read gets a fresh 600-byte buffer, so a longer message arrives split
					// across several callbacks.
					buf = new byte[600];
					int length = iStream.read(buf);
					if (length < 0) {
						break;
					}
					mServerMessage = new String(buf);

					if (length >= 8 && mServerMessage.length() > 0
							&& mMessageListener != null) {

						// The first 8 bytes are dropped as a header. For example, a 20-byte read
						// yields 12 bytes of data. A read shorter than 8 bytes is skipped.
						byte[] newByte = new byte[length - 8];
						System.arraycopy(buf, 8, newByte, 0, length - 8);

						// The string keeps the whole chunk, header included. The byte array does
						// not.
						mMessageListener.messageReceived(
								mServerMessage.substring(0, length), newByte);
					}

				}

			} catch (SocketTimeoutException err) {
				Log.e("TCP", "S: Error", err);
			} catch (UnknownHostException err) {
				Log.e("TCP", "S: Error", err);
			} catch (Exception err) {
				Log.e("TCP", "S: Error", err);
			} finally {
				// the socket must be closed. It is not possible to reconnect to
				// this socket
				// after it is closed, which means a new socket instance has to
				// be created.
				socket.close();
			}

		} catch (ConnectException err) {
		} catch (SocketTimeoutException e) {
			Log.e("TCP", "C: Error", e);
		} catch (Exception e) {
		}
	}

	byte[] buf = new byte[500];
	int tempLength = 0;

	public byte[] getTCPBytes() {

		Log.i(TAG, "temp length is " + tempLength);
		byte[] newByte = new byte[tempLength];

		System.arraycopy(buf, 9, newByte, 0, tempLength - 9);

		return newByte;
	}

	public interface OnMessageReceived {

		public void messageReceived(String message, byte[] data);
	}

	/**
	 * Only the second array passed to execute() is written. The first is ignored.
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
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

	}

	/**
	 * Only valid after run() has created the socket. A read that times out ends the loop through
	 * the SocketTimeoutException handler.
	 */
	public void setTimeout(int miliseconds) {
		try {
			socket.setSoTimeout(miliseconds);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds an in-memory BKS keystore holding one trusted certificate under alias. Requires the
	 * "BC" provider. Returns null only when the keystore cannot be created.
	 */
	public static KeyStore ConvertCerToBKS(InputStream certInpt, String alias,
			char[] pass) {
		KeyStore bks = null;

		try {
			bks = KeyStore.getInstance("BKS", "BC");

			// Loading with a null stream initialises an empty keystore, which must happen before
			// an entry can be added.
			bks.load(null, pass);

			CertificateFactory factory = CertificateFactory.getInstance(
					"X.509", "BC");
			Certificate cerificate = factory.generateCertificate(certInpt);

			bks.setCertificateEntry(alias, cerificate);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bks;
	}

	public void toggleConnection() {
		firstRun = !firstRun;
		Log.i(TAG, "First run is " + (firstRun ? "On" : "Off"));
	}
}
