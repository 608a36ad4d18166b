/*
 * Checks that UrlSchemeReqFormat.getPaymentRequest turns an mpayconnect callback URI into the
 * request held in the static Util.urlSchemeRequest, which each test reads back after the call. The
 * path segment gives the method name, and query values fill the amount, transaction types,
 * reference, receipt flag and callback URLs, with percent-encoding removed.
 */
package mpay.apps.urlscheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mpay.apps.util.Util;

@RunWith(RobolectricTestRunner.class)
public class UrlSchemeRequestTest {

    @Test
    public void paymentUriFillsTheSharedRequest() {
        new UrlSchemeReqFormat().getPaymentRequest(Uri.parse("mpayconnect://x-callback-url/payment?x-source=shop"
                + "&AMOUNT=12.50&transactionType=0200&subTranType=00&reference=INV%2D7&sendReceipt=1"
                + "&x-success=shop%3A%2F%2Fok&x-failure=shop://fail&x-cancel=shop://cancel"));

        UrlRequest request = Util.urlSchemeRequest;
        assertEquals("payment", request.getMethodName());
        assertEquals(12.50, request.getAmount(), 0.001);
        assertEquals("0200", request.getTranType());
        assertEquals("00", request.getSubTranType());
        assertEquals("INV-7", request.getReference());
        assertTrue(request.getSendReceipt());
        assertEquals("shop://ok", request.getXSuccess());
        assertEquals("shop://cancel", request.getXCancel());
    }

    @Test
    public void valuesAreDecodedAfterTheQueryIsSplitAndTheQueryMayBeMissing() {
        // The encoded x-success holds its own ?, = and &. Decoding before splitting on & would cut
        // b=2 off as a separate parameter, so the whole value must come back.
        new UrlSchemeReqFormat().getPaymentRequest(Uri.parse("mpayconnect://x-callback-url/payment?AMOUNT=5"
                + "&x-success=shop%3A%2F%2Fok%3Fa%3D1%26b%3D2"));
        assertEquals("shop://ok?a=1&b=2", Util.urlSchemeRequest.getXSuccess());

        // A URI with no query must still parse, taking the method name from the path alone.
        new UrlSchemeReqFormat().getPaymentRequest(Uri.parse("mpayconnect://x-callback-url/activation"));
        assertEquals("activation", Util.urlSchemeRequest.getMethodName());
    }

    @Test
    public void tranStatusUriStartsAFreshRequest() {
        new UrlSchemeReqFormat().getPaymentRequest(Uri.parse("mpayconnect://x-callback-url/payment?amount=5"));
        // The first call leaves amount 5 in the shared request. This call carries no amount, so
        // the expected 0 shows it builds a new request rather than updating the old one.
        new UrlSchemeReqFormat().getPaymentRequest(Uri.parse("mpayconnect://x-callback-url/tranStatus?traceNo=000123"
                + "&x-success=shop://ok"));

        assertEquals("tranStatus", Util.urlSchemeRequest.getMethodName());
        assertEquals("000123", Util.urlSchemeRequest.getTraceNo());
        assertEquals(0, Util.urlSchemeRequest.getAmount(), 0);
    }
}
