/*
 * Checks both directions of the kernel message format. A request map given to RequestBuilder is
 * turned into a hex message and then into a framed byte array. Kernel replies given to
 * KernelDriver.parseMessage land in a MasterTrans. The request test unpacks the frame itself (one
 * lead byte, a two-byte big-endian length, then ASCII text) and looks for tag-value runs in it.
 * The reply tests feed a long reply with EMV fields and a short CAP reply, then read the
 * transaction's getters back.
 */
package mpay.apps.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import mpay.apps.messageformat.MessageParams;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaysdk.core.RequestBuilder;

@RunWith(RobolectricTestRunner.class)
public class KernelMessageTest {

    @Test
    public void chipSaleRequestCarriesTerminalAmountAndEmvBitmap() {
        HashMap<String, String> fields = new HashMap<>();
        // Keys are the tags the builder reads, and EMV tags such as 5A and 9F26 sit in the same
        // map as the MPAY- fields. Most values go in unpadded; the assertions below show the
        // padding the builder adds.
        String[][] values = {{"MPAY-CAP;", "MPAY-REDEMPTION;"}, {"MPAY-SEQ", "001"}, {"MPAY-PROJ", "00000"},
                {"MPAY-TID", "T0000001"}, {"MPAY-MID", "M000000000001"}, {"MPAY-TRID", "000123"},
                {"MPAY-REFID", "4567"}, {"MPAY-ORIGTRID", "000000"}, {"MPAY-TT", "0200"}, {"MPAY-SUBTT", "00"},
                {"MPAY-AMT", "12.50"}, {"MPAY-AMTOTHER", "0.00"}, {"MPAY-ISCB", "N"}, {"MPAY-STATUS", "00"},
                {"MPAY-MODE", "01"}, {"MPAY-GOTTRACK", "N"}, {"MPAY-GOTPIN", "N"}, {"MPAY-CARDHNAME", "TAN/AH KOW"},
                {"MPAY-EMVTAGSLEN", "023"}, {"MPAY-ISIPP", "N"},
                {"5A", "4111111111111111"}, {"5F24", "271231"}, {"9F02", "000000001250"}, {"9F26", "1122334455667788"}};
        for (String[] v : values) fields.put(v[0], v[1]);
        RequestBuilder builder = new RequestBuilder(fields);
        // Reader type 02 reappears in the request as MPAY-READER02, just before MPAY-MODE01.
        builder.setPosEntryMode("01");
        builder.setReaderType("02");

        String hex = builder.buildMessage();
        byte[] frame = builder.buildEncRequestHeader(hex, (short) hex.length(), "");

        // Byte 0 of the frame is fixed at 0x4C, and the frame header is three bytes long.
        assertEquals(0x4C, frame[0]);
        // Bytes 1 and 2 hold the body length, big-endian. A 300-byte body gives 0x01 0x2C, and
        // (0x01 << 8) | 0x2C = 300. Masking with 0xff keeps a byte above 127 from turning
        // negative.
        assertEquals(frame.length - 3, ((frame[1] & 0xff) << 8) | (frame[2] & 0xff));
        // The body is decoded as US-ASCII from offset 3, for the length just checked.
        String request = new String(frame, 3, frame.length - 3, StandardCharsets.US_ASCII);

        // The value stored under the first key, MPAY-REDEMPTION;, follows MPAY; at the front of
        // the request.
        assertTrue(request, request.startsWith("MPAY;MPAY-REDEMPTION;MPAY-SEQ001"));
        // REFID 4567 comes out left-padded with zeros to 15 digits.
        assertTrue(request, request.contains("MPAY-PEPNMPAY-TIDT0000001MPAY-MIDM000000000001MPAY-TRID000123"
                + "MPAY-REFID000000000004567"));
        // Amounts lose the decimal point and are zero-padded to 12 digits: 12.50 becomes 1250 and
        // then 000000001250, and 0.00 becomes twelve zeros.
        assertTrue(request, request.contains("MPAY-AMT000000001250MPAY-AMTOTHER000000000000"));
        assertTrue(request, request.contains("MPAY-READER02MPAY-MODE01"));
        // The length tag counts the cardholder name's characters. TAN/AH KOW has 10, so
        // MPAY-CARDHNAMELEN10 comes before the name.
        assertTrue(request, request.contains("MPAY-CARDHNAMELEN10MPAY-CARDHNAMETAN/AH KOW"));
        // 5A, 5F24, 9F02 and 9F26 are bits 0, 1, 11 and 15; their values follow in bitmap order
        assertTrue(request, request.endsWith("MPAY-EMVDATABMPC011000000000000MPAY-EMVTAGSLEN023"
                + "4111111111111111271231" + "000000001250" + "1122334455667788"));
    }

    @Test
    public void chipSaleReplyWithBitmapIsReadIntoTheTransaction() {
        // A reply tag takes its value either glued on (MPAY-TIDT0000001) or as the next
        // colon-separated field (MPAY-INFO:APPROVED). MPAY-ISR has an empty field.
        String reply = "MPAY;MPAY-TIDT0000001:MPAY-MIDM000000000001:MPAY-BTID11110001:MPAY-BMID000001234567:"
                + "MPAY-TRID000123:MPAY-MTRID000000000004567:MPAY-STATUSRRMPAY-INFO:APPROVED:MPAY-BITMAP:127:"
                + "MPAY-AID:A0000000031010:MPAY-PAN:4111111111111111:MPAY-TVR:0000008000:MPAY-AC:1122334455667788:"
                + "MPAY-TSI:E800:MPAY-APPLABEL:VISA CREDIT:MPAY-ISR::MPAY-AUTHCODE:A1B2C3:MPAY-EMVCHECKSUM:CS1:"
                + "MPAY-KERNELVERSION:1.0:MPAY-BSTATUS:00:MPAY-BSTATUSINFO:APPROVAL:"
                + "MPAY-BBM:7:MPAY-TT:143005:MPAY-TD:0715:MPAY-RRN:123456789012";
        // Robolectric's application serves as the Context for both the entity and the driver.
        MasterTrans trans = new MasterTrans(RuntimeEnvironment.getApplication());

        new KernelDriver(RuntimeEnvironment.getApplication()).parseMessage(reply, MessageParams.MPAY, MessageParams.SALE, trans);

        assertEquals("00", trans.getResponseCode());
        assertEquals("APPROVED", trans.getResponseMessage());
        assertEquals("A1B2C3", trans.getAuthCode());
        assertEquals("123456789012", trans.getRrn());
        assertEquals("000123", trans.getTraceNo());
        // MPAY-MTRID carries 000000000004567, and the expected value is 4567, without the zero
        // padding.
        assertEquals("4567", trans.getmTrxId());
        assertEquals("T0000001", trans.getTerminalId());
        // The 16-digit PAN 4111111111111111 is expected as twelve asterisks followed by its last
        // four digits.
        assertEquals("************1111", trans.getMaskedCardNo());
        assertEquals("VISA CREDIT", trans.getAppLabel());
        assertEquals("00", trans.getBankStatus());
        assertEquals("APPROVAL", trans.getBankStatusInfo());
    }

    @Test
    public void capReplyIsReadByPosition() {
        // This is a shorter reply led by MPAY;MPAY-CAP;. It has no bitmap or EMV fields, and its
        // status is glued on as MPAY-STATUS00.
        String reply = "MPAY;MPAY-CAP;MPAY-TIDT0000001:MPAY-MIDM01:MPAY-TRID000123:MPAY-REFID000000000004567:"
                + "MPAY-STATUS00MPAY-INFO:APPROVED:MPAY-AUTHCODE:A1B2C3:MPAY-BSTATUS:00:MPAY-BSTATUSINFO:OK:"
                + "MPAY-BBM:7:MPAY-TT:143005:MPAY-TD:0715:MPAY-RRN:123456789012";
        MasterTrans trans = new MasterTrans(RuntimeEnvironment.getApplication());

        // The reply is parsed with the same MPAY and SALE parameters as the bitmap reply; only the
        // reply text differs.
        new KernelDriver(RuntimeEnvironment.getApplication()).parseMessage(reply, MessageParams.MPAY, MessageParams.SALE, trans);

        assertEquals("00", trans.getResponseCode());
        assertEquals("A1B2C3", trans.getAuthCode());
        assertEquals("123456789012", trans.getRrn());
        assertEquals("000123", trans.getTraceNo());
    }
}
