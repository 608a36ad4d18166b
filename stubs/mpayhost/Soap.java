// Stand-in replacement for the payment host that can't be had here: the SOAP 1.1 operations of the EMVLV2Connect web service and the resetPassword form.
package mpayhost;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static mpayhost.PaymentHost.*;

/**
 * Answers SOAP requests by taking the local name of the first element inside Body as the
 * operation, building that operation's return elements, and wrapping them in an envelope named
 * after it plus Response; an operation it does not handle gives an empty string. Request values
 * come from param, which takes the text of the first element with that local name by regex and
 * undoes the escapes for ampersand and angle brackets, while element applies the same three
 * escapes on output. The operations read and change state shared through the static import of
 * PaymentHost: activation and merchant download write opId and opName onto the terminal
 * (activation also writes udid), the order call stores a new entry in orders under its master
 * transaction id, and the kernel-status and signature updates change only an order already stored
 * there. resetPassword serves a plain form rather than SOAP and writes a new password onto the
 * matching terminal.
 */
class Soap {

    private static final Pattern OPERATION = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)");
    /** The URL elements of a merchant record, each pointing back at this host. */
    private static final String[] URL_NAMES = {"activationURL", "bankInfoURL", "certUrl", "merchantInfoURL",
            "mpayMDMBreturnURL", "orderProcessURL", "paymentURL", "prodUpdateURL", "resetPasswordURL", "sigReturnURL",
            "systemMaintenanceURL", "kernelStatusInfoURL", "validateConnectURL", "retrievetracenumUrl", "updateRegIDURL",
            "emvConfigURL", "emvConfigValidateURL", "getTenureListURL", "appVersionValidate", "transactionInfoURL",
            "alipayServiceURL", "alipayServiceURLCr", "boostPayRequestURL", "boostVoidRequestURL",
            "boostTransactionInfoRequestURL", "updateTokenURL", "boostTransactionInfoSingleRequestURL", "HostQRPayURL",
            "HostQRQueryOrderURL", "HostQRManualQueryURL", "HostQRSubmitRefundURL", "HostQRVoidURL",
            "HostQRQueryPaymentProfileURL", "iPPorturl", "payTextPostURL", "payTextRequestURL", "payTextQueryRequestURL",
            "hostQRCheckBalanceURL", "payTextRefreshURL", "MPOSQRPaymentProfileURL", "MPOSQRCentralizeQRURL", "MPOSQRQueryURL"};

    static String answer(String body) {
        Matcher m = OPERATION.matcher(body);
        String op = m.find() ? m.group(1) : "";
        StringBuilder out = new StringBuilder();
        switch (op) {
            case "fncDownloadProjectList":
                for (JsonElement p : data.getAsJsonArray("projects")) {
                    out.append(record(op + "Return", p.getAsJsonObject()));
                }
                break;
            case "fncActivateAccount": {
                JsonObject terminal = null;
                for (JsonObject[] t : terminals().values()) {
                    if (str(t[0], "activationId").equals(param(body, "ECPOSCode")) && str(t[0], "pin").equals(param(body, "pin"))) {
                        terminal = t[0];
                    }
                }
                if (terminal != null) {
                    terminal.addProperty("udid", param(body, "udid"));
                    out.append(merchantRecord(op + "Return", terminal, param(body, "opId"), param(body, "opName")));
                }
                break;
            }
            case "fncDownloadMerchant": {
                JsonObject terminal = terminal(param(body, "terminalCode"));
                if (terminal != null) {
                    out.append(merchantRecord(op + "Return", terminal, str(terminal, "opId"), str(terminal, "opName")));
                }
                break;
            }
            case "downloadBankInfo": {
                JsonObject merchant = merchantOf(param(body, "terminalCode"));
                if (merchant != null) {
                    for (JsonElement b : merchant.getAsJsonArray("banks")) {
                        out.append(record(op + "Return", b.getAsJsonObject()));
                    }
                }
                break;
            }
            case "fncDownloadEMVProjectParam":
                for (JsonElement p : data.getAsJsonArray("projectParams")) {
                    out.append(record(op + "Return", p.getAsJsonObject()));
                }
                break;
            case "fncOrderProcessing":
                out.append(order(body));
                break;
            case "fncValidation": {
                JsonObject terminal = terminal(param(body, "param4"));
                boolean known = terminal != null;
                out.append("<fncValidationReturn><errorDesc>").append(known ? "" : "Terminal not registered")
                        .append("</errorDesc><optInOut>").append(str(terminal, "optInOut")).append("</optInOut><validateCheck>").append(known)
                        .append("</validateCheck></fncValidationReturn>");
                break;
            }
            case "updateKernelStatus": {
                JsonObject order = orders.get(param(body, "mTrxId"));
                if (order != null) {
                    order.addProperty("appStatus", param(body, "appStatus"));
                    order.addProperty("log", param(body, "log"));
                }
                out.append(element("updateKernelStatusReturn", String.valueOf(order != null)));
                break;
            }
            case "updateSignature": {
                JsonObject order = orders.get(param(body, "mTrxId"));
                if (order != null) {
                    order.addProperty("signImage", param(body, "signImage"));
                    order.addProperty("signLocation", param(body, "signLocation"));
                }
                out.append(element("updateSignatureReturn", String.valueOf(order != null)));
                break;
            }
            case "retrieveTraceNumber": {
                JsonObject tran = Kernel.byMTrx(param(body, "masterTrxid"));
                if (tran != null) {
                    out.append(element("retrieveTraceNumberReturn", str(tran, "trace")))
                            .append(element("trace_number", str(tran, "trace")))
                            .append(element("mpay_mid", str(tran, "mid")))
                            .append(element("tid", str(tran, "tid")));
                }
                break;
            }
            default:
                return "";
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body><" + op + "Response xmlns=\"http://webService\">" + out + "</" + op + "Response>"
                + "</soapenv:Body></soapenv:Envelope>";
    }

    /** A new password for a terminal named by its activation id, merchant id and terminal id; "error" otherwise. */
    static String resetPassword(Map<String, String> form) {
        JsonObject terminal = terminal(form.getOrDefault("mtid", ""));
        if (!"resetPassword".equals(form.get("action")) || terminal == null
                || !str(terminal, "activationId").equals(form.get("tsid"))
                || !str(merchantOf(form.get("mtid")).getAsJsonObject("record"), "merchantID").equals(form.get("mmid"))) {
            return "error";
        }
        String password = digits(6);
        terminal.addProperty("password", password);
        return password;
    }

    /** Allocates the master transaction id for a known merchant and terminal and keeps the order. */
    private static String order(String body) {
        String mid = param(body, "mmid");
        if (mid.contains("$")) {
            mid = mid.substring(0, mid.indexOf('$'));
        }
        String tid = param(body, "mtid");
        JsonObject merchant = merchantOf(tid);
        String mTrx = "0", code = "00", desc = "";
        double amount = -1;
        try {
            amount = Double.parseDouble(param(body, "totalAmount"));
        } catch (NumberFormatException e) {
            // stays -1: refused below
        }
        if (merchant == null || !str(merchant.getAsJsonObject("record"), "merchantID").equals(mid)) {
            code = "01";
            desc = "Unknown merchant or terminal";
        } else if (amount < 0) {
            code = "02";
            desc = "Invalid amount";
        } else {
            mTrx = newMTrx();
            JsonObject order = new JsonObject();
            order.addProperty("mTrx", mTrx);
            order.addProperty("mid", mid);
            order.addProperty("tid", tid);
            order.addProperty("amount", amount);
            order.addProperty("tips", param(body, "tipsAmount"));
            order.addProperty("prodDesc", param(body, "prodDesc"));
            order.addProperty("tranType", param(body, "tranType"));
            order.addProperty("paymentType", param(body, "paymentType"));
            order.addProperty("items", all(body, "OrderList").size());
            orders.put(mTrx, order);
        }
        return "<fncOrderProcessingReturn><MTrx>" + mTrx + "</MTrx><errorCode>" + code + "</errorCode><errorDesc>" + desc
                + "</errorDesc><orderID>" + mTrx + "</orderID><totalAmt>" + (amount < 0 ? "" : amount) + "</totalAmt></fncOrderProcessingReturn>";
    }

    private static String merchantRecord(String name, JsonObject terminal, String opId, String opName) {
        JsonObject merchant = merchantOf(str(terminal, "terminalID"));
        terminal.addProperty("opId", opId);
        terminal.addProperty("opName", opName);
        StringBuilder sb = new StringBuilder("<" + name + ">");
        sb.append(element("MBBreturnURL", url("MBBreturnURL")));
        sb.append(element("terminalID", str(terminal, "terminalID")));
        for (Map.Entry<String, JsonElement> e : merchant.getAsJsonObject("record").entrySet()) {
            sb.append(element(e.getKey(), e.getValue().getAsString()));
        }
        sb.append(element("opId", opId)).append(element("opName", opName));
        sb.append(element("defPassword", str(terminal, "password")));
        sb.append(element("configIP", str(data.getAsJsonObject("kernel"), "ip")));
        sb.append(element("configPort", str(data.getAsJsonObject("kernel"), "port")));
        for (String url : URL_NAMES) {
            sb.append(element(url, url(url)));
        }
        return sb.append("</").append(name).append(">").toString();
    }

    private static String record(String name, JsonObject fields) {
        StringBuilder sb = new StringBuilder("<" + name + ">");
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            if (e.getValue().isJsonPrimitive()) { // a bank's Ezypay plans go out in the tenure list only
                sb.append(element(e.getKey(), e.getValue().getAsString()));
            }
        }
        return sb.append("</").append(name).append(">").toString();
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    /** The text of the first element with that local name, unescaped; "" when absent. */
    static String param(String body, String name) {
        List<String> found = all(body, name);
        return found.isEmpty() ? "" : found.get(0).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    private static List<String> all(String body, String name) {
        List<String> list = new ArrayList<>();
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + name + ">", Pattern.DOTALL).matcher(body);
        while (m.find()) {
            list.add(m.group(1));
        }
        return list;
    }
}
