package mpay.apps.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReaderMessageTest {

    @Test
    public void commandFrameEndsWithEtxAndLrc() {
        // LRC = 'D' ^ 'P' ^ '0' ^ ETX
        assertArrayEquals(new byte[]{0x02, 0x44, 0x50, 0x30, 0x03, 0x27}, new VngCmd("DP0").BuildCmdBuffer(true));
    }

    @Test
    public void emvReplyIsParsedIntoItsTags() {
        // STX "YM" RS len(18) | cmd 83 type 43 P1 P2 tlvLen(12) | 9F02 amount, 5A | ETX LRC
        byte[] frame = Utility.hex2Byte("02 59 4d 1E 00 12 83 43 00 00 00 0c"
                + " 9f 02 06" + Utility.double2Hex(12.50) + "5a 01 41 03 00");
        VngCmd reply = new VngCmd(frame, true);

        EMV emv = EMV.TryToParseEmvPkg(reply.buffer, reply.cmdSize);

        assertEquals((byte) 0x83, emv.cmdID);
        assertEquals(12, emv.tlv.ToByteArray().length);
        assertArrayEquals(Utility.hex2Byte("000000001250"), emv.tlv.RetrieveTag("9F02", true));
        assertArrayEquals(new byte[]{0x41}, emv.tlv.RetrieveTag("5A", true));
        assertArrayEquals(Utility.hex2Byte("9F0206000000001250"), emv.tlv.ParseTLV(0));
        // the card data itself stays out of the system log
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.replace(" ", "").toUpperCase().contains("9F0206000000001250")));
    }

    @Test
    public void replyThatArrivesBeforeTheWaitIsHandedOverOnce() {
        DataSync sync = new DataSync();
        // a reply nobody waited for goes when the next command is sent; that command's reply stays
        sync.dataIn(new byte[]{0x58, 0x58});
        sync.clear();
        sync.dataIn(new byte[]{0x51, 0x53});
        assertArrayEquals(new byte[]{0x51, 0x53}, sync.waitData(100));
        assertNull(sync.waitData(100));
    }
}
