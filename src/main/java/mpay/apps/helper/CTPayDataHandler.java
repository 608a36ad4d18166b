package mpay.apps.helper;

import android.util.Log;

import tw.com.dravarel.ctpaylibrary.CastlesClass;

public class CTPayDataHandler {

    private CastlesClass castlesAPI = null;
    private boolean returnFullData = false;

    public CTPayDataHandler(CastlesClass _castlesAPI) {
        castlesAPI = _castlesAPI;
    }

    public void ReturnFullData(boolean isFull) {
        returnFullData = isFull;
    }

    /**
     * Tag: DFAE02<br>
     * Name: PROPRIETARY DATA
     *
     * @return the propietary data
     */
    public String GetProprietaryData_DFAE02() {
        Log.e("CTPayDataHandler", "GetProprietaryData_DFAE02");
        return GetActualData(new byte[]{(byte) 0xDF, (byte) 0xAE, 0x02});
    }

    /**
     * Tag: DFAE03<br>
     * Name: PROPRIETARY KSN
     *
     * @return the propietary KSN
     */
    public String GetProprietaryKSN_DFAE03() {
        Log.e("CTPayDataHandler", "GetProprietaryKSN_DFAE03");
        return GetActualData(new byte[]{(byte) 0xDF, (byte) 0xAE, 0x03});
    }

    /**
     * Tag: DFAE04<br>
     * Name: PIN BLOCK
     *
     * @return the pin block
     */
    public String GetPinBlock_DFAE04() {
        Log.e("CTPayDataHandler", "GetPinBlock_DFAE04");
        return GetActualData(new byte[]{(byte) 0xDF, (byte) 0xAE, 0x04});
    }

    /**
     * Tag: DFAE05<br>
     * Name: PIN BLOCK KSN
     *
     * @return the pin block KSN
     */
    public String GetPinBlockKSN_DFAE05() {
        Log.e("CTPayDataHandler", "GetPinBlockKSN_DFAE05");
        return GetActualData(new byte[]{(byte) 0xDF, (byte) 0xAE, 0x05});
    }

    /**
     * Tag: 5F20<br>
     * Name: Card Holder Name
     *
     * @return the string of Card Holder Name
     */
    public String GetStringCardHolderName_5F20() {
        Log.e("CTPayDataHandler", "GetStringCardHolderName_5F20");
        return GetActualData(new byte[]{0x5F, 0x20});
    }

    /**
     * Tag: 5A<br>
     * Name: Masked PAN
     *
     * @return the string of Masked PAN
     */
    public String GetStringMaskedPan_5A() {
        Log.e("CTPayDataHandler", "GetStringMaskedPan_5A");
        byte[] infoTag = new byte[]{0x5A};
        return GetActualData(infoTag);
    }

    /**
     * Tag: 5F24<br>
     * Name: Application Expiration Date
     *
     * @return the string of Application Expiration Date
     */
    public String GetApplicationExpirationDate_5F24() {
        Log.e("CTPayDataHandler", "GetApplicationExpirationDate_5F24");
        return GetActualData(new byte[]{0x5F, 0x24});
    }

    /**
     * Tag: 5F34<br>
     * Name: Card Sequence Number
     *
     * @return the string of Card Sequence Number
     */
    public String GetPanSerialNumber_5F34() {
        Log.e("CTPayDataHandler", "GetPanSerialNumber_5F34");
        return GetActualData(new byte[]{0x5F, 0x34});
    }

    /**
     * Tag: DFAE57<br>
     * Name: Masked Track2
     *
     * @return the string of Masked Track2
     */
    public String GetMaskedTrack2_DFAE57() {
        Log.e("CTPayDataHandler", "GetMaskedTrack2_DFAE57");
        String result = GetActualData(new byte[]{(byte) 0xDF, (byte) 0xAE, 0x57});
        if (result.length() > 4)
            result = result.substring(4);
        return result;
    }

    /**
     * Tag: 82<br>
     * Name: Application Interchange Profile
     *
     * @return the string of Application Interchange Profile
     */
    public String GetAIP_82() {
        Log.e("CTPayDataHandler", "");
        byte[] infoTag = new byte[]{(byte) 0x82};
        return GetActualData(infoTag);
    }

    /**
     * Tag: 4F<br>
     * Name: AID
     *
     * @return the string of AID
     */
    public String GetString_4F() {
        Log.e("CTPayDataHandler", "GetString_4F");
        byte[] infoTag = new byte[]{0x4F};
        return GetActualData(infoTag);
    }

    /**
     * Tag: 84<br>
     * Name: Dedicated File (DF) Name
     *
     * @return the string of Dedicated File (DF) Name
     */
    public String GetString_84() {
        Log.e("CTPayDataHandler", "GetString_84");
        byte[] infoTag = new byte[]{(byte) 0x84};
        return GetActualData(infoTag);
    }

    /**
     * Tag: 95<br>
     * Name: Terminal Verification Results
     *
     * @return the string of Terminal Verification Results
     */
    public String GetTVR_95() {
        Log.e("CTPayDataHandler", "");
        byte[] infoTag = new byte[]{(byte) 0x95};
        return GetActualData(infoTag);
    }

    /**
     * Tag: 9A<br>
     * Name: Transaction Date
     *
     * @return the string of Transaction Date
     */
    public String GetStringTransactionDate_9A() {
        Log.e("CTPayDataHandler", "GetStringTransactionDate_9A");
        byte[] infoTag = new byte[]{(byte) 0x9A};
        return GetActualData(infoTag);
    }

    /**
     * Tag: 9B<br>
     * Name: Transaction Status
     *
     * @return the string of Transaction Status
     */
    public String GetTerminalStatusInformation_9B() {
        Log.e("CTPayDataHandler", "GetTerminalStatusInformation_9B");
        byte[] infoTag = new byte[]{(byte) 0x9B};
        return GetActualData(infoTag);
    }

    /**
     * Tag: 9C<br>
     * Name: Transaction Type
     *
     * @return the string of Transaction Type
     */
    public String GetStringTransactionType_9C() {
        Log.e("CTPayDataHandler", "GetStringTransactionType_9C");
        byte[] infoTag = new byte[]{(byte) 0x9C};
        return GetActualData(infoTag);
    }

    /**
     * Tag: 9F21<br>
     * Name: Transaction Time
     *
     * @return the string of Transaction Time
     */
    public String GetStringTransactionTime_9F21() {
        Log.e("CTPayDataHandler", "GetStringTransactionTime_9F21");
        return GetActualData(new byte[]{(byte) 0x9F, 0x21});
    }

    /**
     * Tag: 5F2A<br>
     * Name: Transaction Currency Code
     *
     * @return the string of Transaction Currency Code
     */
    public String GetTransactionCurrencyCode_5F2A() {
        Log.e("CTPayDataHandler", "GetTransactionCurrencyCode_5F2A");
        return GetActualData(new byte[]{0x5F, 0x2A});
    }

    /**
     * Tag: 9F02<br>
     * Name: Amount, Authorised (Numeric)
     *
     * @return the string of Amount, Authorised (Numeric)
     */
    public String GetStringTransactionAmount_9F02() {
        Log.e("CTPayDataHandler", "GetStringTransactionAmount_9F02");
        return GetActualData(new byte[]{(byte) 0x9F, 0x02});
    }

    /**
     * Tag: 9F03<br>
     * Name: Amount, Other (Numeric)
     *
     * @return the string of Amount, Other (Numeric)
     */
    public String GetStringTransactionAmountOther_9F03() {
        Log.e("CTPayDataHandler", "GetStringTransactionAmountOther_9F03");
        return GetActualData(new byte[]{(byte) 0x9F, 0x03});
    }

    /**
     * Tag: 9F10<br>
     * Name: Issuer Application Data
     *
     * @return the string of Issuer Application Data
     */
    public String GetIAD_9F10() {
        Log.e("CTPayDataHandler", "");
        return GetActualData(new byte[]{(byte) 0x9F, 0x10});
    }

    /**
     * Tag: 9F1A<br>
     * Name: Terminal Country Code
     *
     * @return the string of Terminal Country Code
     */
    public String GetTerminalCountryCode_9F1A() {
        Log.e("CTPayDataHandler", "GetTerminalCountryCode_9F1A");
        return GetActualData(new byte[]{(byte) 0x9F, 0x1A});
    }

    /**
     * Tag: 9F26<br>
     * Name: Application Cryptogram
     *
     * @return the string of Application Cryptogram
     */
    public String GetAC_9F26() {
        Log.e("CTPayDataHandler", "");
        return GetActualData(new byte[]{(byte) 0x9F, 0x26});
    }

    /**
     * Tag: 9F27<br>
     * Name: Cryptogram Information Data
     *
     * @return the string of Cryptogram Information Data
     */
    public String GetCID_9F27() {
        Log.e("CTPayDataHandler", "");
        return GetActualData(new byte[]{(byte) 0x9F, 0x27});
    }

    /**
     * Tag: 9F33<br>
     * Name: Terminal Capabilities
     *
     * @return the string of Terminal Capabilities
     */
    public String GetTerminalCapabilities_9F33() {
        Log.e("CTPayDataHandler", "GetTerminalCapabilities_9F33");
        return GetActualData(new byte[]{(byte) 0x9F, 0x33});
    }

    /**
     * Tag: 9F34<br>
     * Name: Cardholder Verification Method (CVM) Results
     *
     * @return the string of Cardholder Verification Method (CVM) Results
     */
    public String GetCVMResult_9F34() {
        Log.e("CTPayDataHandler", "GetCVMResult_9F34");
        return GetActualData(new byte[]{(byte) 0x9F, 0x34});
    }

    /**
     * Tag: 9F35<br>
     * Name: Terminal Type
     *
     * @return the string of Terminal Type
     */
    public String GetTerminalType_9F35() {
        Log.e("CTPayDataHandler", "GetTerminalType_9F35");
        return GetActualData(new byte[]{(byte) 0x9F, 0x35});
    }

    /**
     * Tag: 9F36<br>
     * Name: Application Transaction Counter (ATC)
     *
     * @return the string of Application Transaction Counter (ATC)
     */
    public String GetATC_9F36() {
        Log.e("CTPayDataHandler", "");
        return GetActualData(new byte[]{(byte) 0x9F, 0x36});
    }

    /**
     * Tag: 9F37<br>
     * Name: Unpredictable Number
     *
     * @return the string of Unpredictable Number
     */
    public String GetUnpredicableNumber_9F37() {
        Log.e("CTPayDataHandler", "GetUnpredicableNumber_9F37");
        return GetActualData(new byte[]{(byte) 0x9F, 0x37});
    }

    /**
     * Tag: 9F09<br>
     * Name: Application Version Number
     *
     * @return the string of Application Version Number
     */
    public String GetApplicationVersionNumber_9F09() {
        Log.e("CTPayDataHandler", "GetApplicationVersionNumber_9F09");
        return GetActualData(new byte[]{(byte) 0x9F, 0x09});
    }


    /**
     * Tag: 9F0D<br>
     * Name: IAC Default
     *
     * @return the string of IAC Default
     */
    public String GetIAC_9F0D() {
        Log.e("CTPayDataHandler", "");
        return GetActualData(new byte[]{(byte) 0x9F, 0x0D});
    }

    /**
     * Tag: 9F0E<br>
     * Name: IAC Denial
     *
     * @return the string of IAC Denial
     */
    public String GetIAC_9F0E() {
        Log.e("CTPayDataHandler", "");
        return GetActualData(new byte[]{(byte) 0x9F, 0x0E});
    }

    /**
     * Tag: 9F0F<br>
     * Name: IAC Online
     *
     * @return the string of IAC Online
     */
    public String GetIAC_9F0F() {
        Log.e("CTPayDataHandler", "");
        return GetActualData(new byte[]{(byte) 0x9F, 0x0F});
    }

    /**
     * Tag: 9F41<br>
     * Name: Transaction Sequence Counter
     *
     * @return the string of Transaction Sequence Counter
     */
    public String GetTrancactionSequenceCounter_9F41() {
        Log.e("CTPayDataHandler", "GetTrancactionSequenceCounter_9F41");
        return GetActualData(new byte[]{(byte) 0x9F, 0x41});
    }

    /**
     * Tag: 9F42<br>
     * Name: Card Currency Code
     *
     * @return the string of Card Currency Code
     */
    public String GetCardCurrencyCode_9F42() {
        Log.e("CTPayDataHandler", "GetCardCurrencyCode_9F42");
        return GetActualData(new byte[]{(byte) 0x9F, 0x42});
    }

    /**
     * Tag: 5F28<br>
     * Name: Issuer_Country
     *
     * @return the string of Issuer_Country
     */
    public String GetIssuerCountry_5F28() {
        Log.e("CTPayDataHandler", "GetIssuerCountry_5F28");
        return GetActualData(new byte[]{0x5F, 0x28});
    }

    /**
     * Tag: 9f39<br>
     * Name: POS Entry Mode
     *
     * @return the string of POS Entry Mode
     */
    public String GetPOSEntryMode_9f39() {
        Log.e("CTPayDataHandler", "GetPOSEntryMode_9f39");
        return GetActualData(new byte[]{(byte) 0x9F, 0x39});
    }

    /**
     * Tag: 9F21<br>
     * Name: Transaction Time
     *
     * @return the string of Transaction Time
     */
    public String GetString_9F21() {
        Log.e("CTPayDataHandler", "GetString_9F21");
        return GetActualData(new byte[]{(byte) 0x9F, 0x21});
    }

    /**
     * Tag: 50<br>
     * Name: Application Label
     *
     * @return the string of Application Label
     */
    public String GetStringAppLabel_50() {
        Log.e("CTPayDataHandler", "GetStringAppLabel_50");
        byte[] infoTag = new byte[]{0x50};
        return GetActualData(infoTag);
    }

    /**
     * Tag: DFAE5A<br>
     * Name: CARD BRAND
     *
     * @return the string of CARD BRAND
     */
    public String GetStringCardBrand_DFAE5A() {
        Log.e("CTPayDataHandler", "GetStringCardBrand_DFAE5A");
        return GetActualData(new byte[]{(byte) 0xDF, (byte) 0xAE, 0x5A});
    }

    private String ProcessData(String oriData, int taglength) {
        oriData = oriData.replace(" ", "");
        Log.e("", "Actual Data length = " + oriData.length());
        String tag = oriData.substring(0, taglength * 2);
        int length = tag.length() + 2;
        return oriData.substring(length);
    }

    private String GetActualData(byte[] infoTag) {
        String result = "";
        byte[] infoTlvData = castlesAPI.ctpReadData(infoTag.length, infoTag);

        if (infoTlvData != null) {
            result = Utility.byte2hex(infoTlvData);
            if (!returnFullData)
                result = ProcessData(result, infoTag.length);
        }
        result = result.toUpperCase().replace(" ", "");
        Log.e("", "RESULT length = " + result.length());
        return result;
    }
}
