/*
 * Runs TransactionDetail's status query against a small HTTP server on loopback and checks what it
 * writes into the stored MasterTrans row. host() starts the server and registers its URL under
 * MPOSQRQueryURL in CustomUrl, and it must run before query(). query() stores a pending row, opens
 * the screen with "checkStatus", and polls until the screen finishes. It then rereads the row by
 * mTrxId. The same mTrxId "8001" is used for every stored row, so the second test clears the table
 * before storing its void.
 */
package mpay.apps.mpayconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.paytext.PayTextHash;

/**
 * TransactionDetail opened by TranStatus ("checkStatus") for a pending QR record asks the QR host
 * for its status, writes the answer to the record and returns to the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionStatusQueryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void tearDown() {
        // stop(0) closes the server at once, without waiting for open exchanges. Every test calls
        // host first, so server is set here.
        server.stop(0);
    }

    /** A QR host on loopback: answers the given code when the request's checksum is right. */
    private void host(final String code) throws Exception {
        // Port 0 lets the system pick a free port, and the real one is read back when the URL is
        // built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/query", exchange -> {
            JsonObject q = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            // The checksum is recomputed from mastertrxid, transaction_type and
            // payment_profile_id, followed by the literal "QUERY". A mismatch gets code "99", so
            // the asserted codes also show that the app signed its request correctly.
            String expected = PayTextHash.genSecureHash(q.get("mastertrxid").getAsString()
                    + q.get("transaction_type").getAsString() + q.get("payment_profile_id").getAsString() + "QUERY");
            // The message is sent in lower case, and the failure test expects it stored as
            // "DECLINED".
            String reply = expected.equals(q.get("checksum").getAsString())
                    ? "{\"response_code\":\"" + code + "\",\"response_message\":\"declined\",\"transaction_id\":\"TX9\"}"
                    : "{\"response_code\":\"99\"}";
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // The content length is the exact byte count of the reply, so the client reads the
            // whole body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        CustomUrl url = new CustomUrl();
        url.setUrlName("MPOSQRQueryURL");
        url.setUrlLink("http://127.0.0.1:" + server.getAddress().getPort() + "/query");
        new CustomUrl(context).addCustomUrl(url);
    }

    private MasterTrans query(String subType) throws Exception {
        MasterTrans t = new MasterTrans();
        t.setmTrxId("8001");
        t.setTraceNo("008001");
        t.setTranType("0200");
        t.setSubType(subType);
        // "XX" is a code no reply uses, so any code found afterwards came from the query.
        t.setResponseCode("XX");
        t.setTranNameType(1);
        t.setPaymentProfileID("16");
        t.setSaleDateTime(new Date());
        new MasterTrans(context).addMasterTransData(t);

        Intent intent = new Intent(context, TransactionDetail.class).putExtra("traceNo", "008001").putExtra("checkStatus", true);
        TransactionDetail detail = Robolectric.buildActivity(TransactionDetail.class, intent).setup().get();
        // Polls for at most 100 rounds of 50 ms, about 5 seconds. Each round idles the main
        // looper, so callbacks posted there after the HTTP reply get to run.
        for (int i = 0; i < 100 && !detail.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        return new MasterTrans(context).getTransactionWithMtrxId("8001").get(0);
    }

    @Test
    public void pendingSaleApprovedByTheHostIsStoredApproved() throws Exception {
        host("00");
        MasterTrans stored = query("00");
        // A "00" reply keeps the sale approved, and the reply's transaction_id "TX9" becomes the
        // row's reference number.
        assertEquals("00", stored.getResponseCode());
        assertEquals("TX9", stored.getRefNo());
    }

    @Test
    public void failedSaleIsMarkedFailedAndFailedVoidRestoresTheSale() throws Exception {
        host("02");
        MasterTrans stored = query("00");
        // A "02" reply to a sale (subType "00") marks the row failed with "FF".
        assertEquals("FF", stored.getResponseCode());
        assertEquals("DECLINED", stored.getResponseMessage());

        new MasterTrans(context).deleteAllMasterTransData();
        // The same "02" reply to a void (subType "02") gives "00" and turns the subType back to
        // "00", so the sale stands again.
        stored = query("02");
        assertEquals("00", stored.getResponseCode());
        assertEquals("00", stored.getSubType());
    }
}
