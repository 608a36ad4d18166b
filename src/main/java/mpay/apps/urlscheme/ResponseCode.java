/*
 * Maps a ResponseCodeType constant to a response code string and a readable message, returned in a
 * plain holder object of this same class. A caller picks a constant and calls getResponse on any
 * ResponseCode instance. That instance is left untouched, and a new object holding the pair is
 * returned. The enum's own int values are never used to build the code text.
 */
package mpay.apps.urlscheme;

/**
 * Helper class for getting the response code and message.
 */
public class ResponseCode {

    /**
     * Null on an object built with new until setResponseCode runs; getResponse always fills both
     * fields on the object it returns.
     */
    private String responseCode;
    private String responseMessage;

    public void setResponseCode(String respCode) {
        responseCode = respCode;
    }

    public void setResponseMsg(String respMsg) {
        responseMessage = respMsg;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMsg() {
        return responseMessage;
    }

    /**
     * Builds a fresh ResponseCode rather than filling this one, so the result does not depend on
     * the receiver's fields. The code text comes from the cases below, not from the enum's int, so
     * TIPS_NOTALLOWED(13) yields "17" and INVALID_DATE(15) yields "18". A null argument makes the
     * switch throw NullPointerException.
     */
    public ResponseCode getResponse(ResponseCodeType responseCodeType) {
        ResponseCode respCode = new ResponseCode();
        switch (responseCodeType) {
            // APPROVED and ZREPORT_SUCCESSFUL both yield "00", so a reader of the result tells
            // them apart only by the message.
            case APPROVED:
                respCode.setResponseCode("00");
                respCode.setResponseMsg("Payment Successful");
                break;

            case INVALID_AMOUNT:
                respCode.setResponseCode("01");
                respCode.setResponseMsg("Invalid Payable Amount or Tips Amount");
                break;

            case INVALID_API:
                respCode.setResponseCode("02");
                respCode.setResponseMsg("Invalid API Key");
                break;

            case FAILED_ORDER:
                respCode.setResponseCode("03");
                respCode.setResponseMsg("Order Process Failed");
                break;

            // Codes "07" to "09" all report a payment that went through while a later step, the
            // email, the signature upload or both, did not.
            case EMAIL_FAILED:
                respCode.setResponseCode("07");
                respCode.setResponseMsg("Payment Successful, but could not send email");
                break;

            case SIGNATURE_UPLOAD_FAILED:
                respCode.setResponseCode("08");
                respCode.setResponseMsg("Payment Successful, but could not upload signature");
                break;

            case EMAIL_AND_SIGN_FAILED:
                respCode.setResponseCode("09");
                respCode.setResponseMsg("Payment Successful, but could not send email and upload signature");
                break;

            case ACTIVATION_ERROR:
                respCode.setResponseCode("12");
                respCode.setResponseMsg("App not activated");
                break;

            // This case sets "11" while ACTIVATION_ERROR above sets "12", so the codes do not
            // follow the order of the cases or of the enum.
            case URL_SCHEME_ERROR:
                respCode.setResponseCode("11");
                respCode.setResponseMsg("Incomplete URL scheme");
                break;

            case AMOUNT_MISMATCH:
                respCode.setResponseCode("13");
                respCode.setResponseMsg("Mismatch in transaction Amount");
                break;

            case INVALID_MTRX:
                respCode.setResponseCode("14");
                respCode.setResponseMsg("Invalid Trace Number");
                break;

            case TRAN_TYPE_ERROR:
                respCode.setResponseCode("15");
                respCode.setResponseMsg("Invalid Transaction Type");
                break;

            case INVALID_PASSWORD:
                respCode.setResponseCode("16");
                respCode.setResponseMsg("Invalid Password Entered");
                break;

            case TIPS_NOTALLOWED:
                respCode.setResponseCode("17");
                respCode.setResponseMsg("Tips not supported for this merchant and/or transaction");
                break;

            case INVALID_DATE:
                respCode.setResponseCode("18");
                respCode.setResponseMsg("Invalid date sent with zReport request");
                break;

            case ZREPORT_SUCCESSFUL:
                respCode.setResponseCode("00");
                respCode.setResponseMsg("Successful");
                break;

            case VALID_TRAN:
                respCode.setResponseCode("19");
                respCode.setResponseMsg("Valid Transaction");
                break;

            case INVALID_TRAN:
                respCode.setResponseCode("20");
                respCode.setResponseMsg("Invalid Transaction");
                break;

            case CANCEL_TRAN:
                respCode.setResponseCode("21");
                respCode.setResponseMsg("Cancel Transaction");
                break;

            case ALREADY_PAID:
                respCode.setResponseCode("22");
                respCode.setResponseMsg("The Payment Had Been Paid");
                break;

            case REF_NO_EXISTED:
                respCode.setResponseCode("23");
                respCode.setResponseMsg("The Reference Had Been Used");
                break;

            // Of the constants declared below, only PAYMENT_FAILED has no case of its own and
            // lands here. It gets "" for both code and message rather than null, so callers can
            // compare the result without a null check.
            default:
                respCode.setResponseCode("");
                respCode.setResponseMsg("");
                break;
        }
        return respCode;
    }

    /**
     * Enumeration for mPay Response Codes.
     */
    public static enum ResponseCodeType {

        /**
         * Each constant's number is kept in the private value field, which has no getter. The
         * numbers skip 14 and 20, and they differ from the codes getResponse returns.
         */
        APPROVED(0),
        INVALID_AMOUNT(1),
        INVALID_API(2),
        FAILED_ORDER(3),
        EMAIL_FAILED(4),
        SIGNATURE_UPLOAD_FAILED(5),
        EMAIL_AND_SIGN_FAILED(6),
        ACTIVATION_ERROR(7),
        URL_SCHEME_ERROR(8),
        AMOUNT_MISMATCH(9),
        INVALID_MTRX(10),
        TRAN_TYPE_ERROR(11),
        INVALID_PASSWORD(12),
        TIPS_NOTALLOWED(13),
        INVALID_DATE(15),
        ZREPORT_SUCCESSFUL(16),
        PAYMENT_FAILED(17),
        VALID_TRAN(18),
        INVALID_TRAN(19),
        CANCEL_TRAN(21),
        ALREADY_PAID(22),
        REF_NO_EXISTED(23);

       private int value;

       private ResponseCodeType(int val) {
           this.value = val;
       }
    }
}
