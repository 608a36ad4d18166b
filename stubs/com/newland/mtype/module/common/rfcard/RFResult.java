// Stand-in for the Newland SDK's com.newland.mtype.module.common.rfcard.RFResult (a contactless card power-on result).
package com.newland.mtype.module.common.rfcard;

public class RFResult {
    private byte[] uid, atr, ats, cardSerialNo, cardInfo;
    private RFCardType cardType;

    public RFResult(RFCardType cardType, byte[] cardSerialNo, byte[] cardInfo) {
        this.cardType = cardType;
        this.cardSerialNo = cardSerialNo;
        this.cardInfo = cardInfo;
    }

    public RFResult(byte[] uid, byte[] atr, RFCardType cardType) {
        this.uid = uid;
        this.atr = atr;
        this.cardType = cardType;
    }

    public RFResult(byte[] uid, byte[] atr, byte[] ats, RFCardType cardType, byte[] cardInfo) {
        this(uid, atr, cardType);
        this.ats = ats;
        this.cardInfo = cardInfo;
    }
}
