// Stand-in replacement for the payment host that can't be had here: the JSON endpoints (QR host, Alipay, Boost, PayText, receipts, token, heartbeat, kernel address) and the Ezypay tenure list.
package mpayhost;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static mpayhost.PaymentHost.*;

/**
 * Answers the payment host's JSON endpoints by name: answer routes each request to a handler that
 * builds the reply object, or gives null for an unknown name. Sales, voids and refunds for QR,
 * Alipay, Boost and vouchers are decided in qr, which records them in store while holding the
 * store lock; queryReply, ack and the Boost listing read those records back, so a pay must be
 * stored before its query, void or refund can find it. PayText invoices live in invoices:
 * payTextRequest creates one as pending, payTextPay settles it and payTextQuery reports it.
 * tenureList serves the Ezypay plans, and receipt fills outbox.
 */
class Json {

    /** QR and wallet transactions, by master transaction id + "/" + SALE, VOID or REFUND; redeemed vouchers by code + "/REDEEMED". */
    static final Map<String, JsonObject> store = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * PayText invoices keyed by invoice number ("INV" plus digits). Each is created pending with
     * code M0009 and is rewritten in place when it is paid.
     */
    static final Map<String, JsonObject> invoices = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Receipts and reports the host was asked to e-mail (no mail is sent from here). */
    static final List<JsonObject> outbox = new ArrayList<>();

    /**
     * The terminal id comes from the first of five key spellings present in the request, or is
     * empty if none is present. Each case returns its own reply, and a name that is not listed
     * gives null.
     */
    static JsonObject answer(String name, JsonObject q) throws Exception {
        JsonObject r = new JsonObject();
        String tid = first(q, "mpaytid", "mpay_tid", "MTID", "mtid", "tid");
        switch (name) {
            case "updateToken":
                if (terminal(tid) != null) {
                    terminal(tid).addProperty("token", str(q, "token"));
                }
                // The answer is the string "true" or "false", not a JSON boolean.
                r.addProperty("result", String.valueOf(terminal(tid) != null));
                return r;
            case "wzpheartbeat": {
                boolean known = merchantById(str(q, "merchant_id")) != null;
                // Only the merchant id is checked here, not the terminal. The configured interval
                // is returned both for a known merchant (00) and for an unknown one (01).
                r.addProperty("resp_code", known ? "00" : "01");
                r.addProperty("duration", data.get("heartbeatSeconds").getAsInt());
                return r;
            }
            case "kernelAddress":
                // An unknown terminal gets an empty object rather than an error code, here and for
                // the EMV config URL below.
                if (terminal(tid) != null) {
                    r.addProperty("configIP", str(data.getAsJsonObject("kernel"), "ip"));
                    r.addProperty("configPort", str(data.getAsJsonObject("kernel"), "port"));
                }
                return r;
            case "emvConfigValidate":
            case "getEMVConfVersion":
                if (terminal(tid) != null) {
                    r.addProperty("url", url("emvConfigURL"));
                }
                return r;
            case "update.json":
            case "wz_update.json":
            case "alcatel_update.json":
                // All three update names return the same appVersion object held in data, not a new
                // reply.
                return data.getAsJsonObject("appVersion");
            case "sendReceipt":
                return receipt(q);
            case "paymentProfile": {
                String profile = profileOf(str(q, "identity_code"));
                // The checksum is optional: a request without one passes. When present, it must
                // equal sha256 of identity_code + tid + uuid + "GETPAYMENTPROFILE". A checksum
                // failure is reported as a mismatch; any other failure, including an unknown
                // terminal, reads as Unsupported QR code.
                boolean sum = !q.has("checksum") || str(q, "checksum").equals(sha256(str(q, "identity_code") + tid + str(q, "uuid") + "GETPAYMENTPROFILE"));
                boolean ok = profile != null && sum && terminal(tid) != null;
                r.addProperty("response_code", ok ? "00" : "02");
                r.addProperty("payment_profile_id", ok ? profile : "");
                r.addProperty("response_message", ok ? "Success" : sum ? "Unsupported QR code" : "Checksum mismatch");
                return r;
            }
            case "centralizeQR": {
                String type = str(q, "transaction_type"), profile = str(q, "payment_profile_id");
                // Here the checksum is required. It binds the master id, terminal, profile, type
                // and uuid, so the same request sent with another type or profile fails. The type
                // goes to qr unchanged, and qr compares it with upper-case SALE and VOID.
                if (!str(q, "checksum").equals(sha256(str(q, "mastertrxid") + tid + profile + type + str(q, "uuid") + "CENTRALIZEQRSERVICE"))) {
                    return fail(r, "02", "Checksum mismatch");
                }
                return queryReply(qr(type, str(q, "mastertrxid"), tid, profile, str(q, "identity_code"), str(q, "original_mastertrxid"), null), false);
            }
            case "query": {
                String type = str(q, "transaction_type");
                // query only reads the record that qr stored and decides nothing. The type is
                // upper-cased for the key, so "sale" finds the record kept as id/SALE.
                if (!str(q, "checksum").equals(sha256(str(q, "mastertrxid") + type + str(q, "payment_profile_id") + "QUERY"))) {
                    return fail(r, "02", "Checksum mismatch");
                }
                JsonObject tx = store.get(str(q, "mastertrxid") + "/" + type.toUpperCase());
                return tx == null ? fail(r, "02", "Transaction not found") : queryReply(tx, false);
            }
            case "hostQRPay":
                // Host QR pay, void and refund are decided by qr, and ack then applies loyalty.
                // Void and refund carry no identity, and only refund names an original sale.
                return ack(qr("SALE", str(q, "mastertrxid"), tid, str(q, "pymt_profile_id"), str(q, "identity_code"), null, null), q);
            case "hostQRVoid":
                return ack(qr("VOID", str(q, "mastertrxid"), tid, str(q, "pymt_profile_id"), "", null, null), q);
            case "hostQRRefund":
                return ack(qr("REFUND", str(q, "mastertrxid"), tid, str(q, "pymt_profile_id"), "", str(q, "original_mastertrxid"), null), q);
            case "hostQRQuery": {
                // Unlike query, hostQRQuery takes no checksum, and it returns the extended
                // per-wallet reply.
                JsonObject tx = store.get(str(q, "mastertrxid") + "/" + str(q, "transaction_type").toUpperCase());
                return tx == null ? fail(r, "02", "Transaction not found") : queryReply(tx, true);
            }
            case "checkBalance": {
                // The balance is the card's points string as stored in data, the same field ack
                // parses and rewrites.
                JsonObject card = card(str(q, "card_no"));
                if (card == null || terminal(tid) == null) {
                    r.addProperty("result", "FAILED");
                    r.addProperty("error_msg", "Unknown card");
                    return r;
                }
                r.addProperty("result", "SUCCESS");
                r.addProperty("alipay_pay_time", now("yyyy-MM-dd HH:mm:ss.SSS"));
                JsonObject detail = new JsonObject();
                detail.addProperty("point_balance", str(card, "points"));
                detail.addProperty("card_no", str(card, "card_no"));
                detail.addProperty("user_name", str(card, "user_name"));
                JsonArray list = new JsonArray();
                list.add(detail);
                r.add("balance_details", list);
                return r;
            }
            case "payRequest":
            case "queryStatus":
            case "cancelRequest":
            case "refundRequest":
                return alipay(name, q);
            case "boostPay":
            case "boostVoid":
            case "boostTransactionInfo":
                return boost(name, q, tid);
            case "payTextRequest":
            case "payTextQuery":
                return payText(name, q);
            default:
                return null;
        }
    }

    /**
     * Decides a QR or wallet transaction by the shared rule and keeps it. A sale needs a known
     * order of that terminal; a void needs an approved sale of the same id not yet voided or refunded; a refund
     * needs an approved sale (the original id) not yet voided or refunded, for no more than its amount.
     */
    static JsonObject qr(String type, String mTrx, String tid, String profile, String identity, String origMTrx, Double amount) {
        // Every read and write runs under the store lock, so the checks against earlier records
        // and the put of this one can't interleave with another request for the same id.
        synchronized (store) {
            JsonObject order = orders.get(mTrx);
            // This is the sale that a void or refund acts on: the original id when one is given
            // (refunds), otherwise the same id (voids). For example, refund R1 with original S1
            // looks up S1/SALE.
            JsonObject sale = store.get((origMTrx == null || origMTrx.isEmpty() ? mTrx : origMTrx) + "/SALE");
            JsonObject tx = new JsonObject();
            tx.addProperty("mastertrxid", mTrx);
            tx.addProperty("type", type);
            tx.addProperty("profile", profile);
            tx.addProperty("identity", identity);
            tx.addProperty("time", System.currentTimeMillis());
            String[] result;
            // Alipay calls pass a null terminal. The terminal is then taken from the order, so the
            // merchant checks below use the order's terminal.
            if (tid == null && order != null) {
                tid = str(order, "tid");
            }
            JsonObject merchant = merchantOf(tid);
            // A repeat of an id and type that was already approved is refused before any other
            // check, so a sale or void can't be approved twice.
            JsonObject previous = store.get(mTrx + "/" + type);
            if (merchant == null) {
                result = new String[]{"02", "Unknown terminal"};
            } else if (previous != null && "00".equals(str(previous, "code"))) {
                result = new String[]{"02", "Already processed"};
            } else if (type.equals("SALE")) {
                // The order must exist and belong to the asking terminal. The sale amount comes
                // from the order, not from the request.
                if (order == null || !str(order, "tid").equals(tid)) {
                    result = new String[]{"02", "Unknown order"};
                } else {
                    amount = order.get("amount").getAsDouble();
                    // an MPay voucher carries its own value: its order is for 0.00; only the host's own vouchers redeem, each once
                    boolean voucher = profile.equals("19") && amount == 0;
                    // An ordinary sale is decided by decide from the merchant and amount. A
                    // voucher must be listed in data's vouchers (otherwise 14) and must not yet
                    // have a code/REDEEMED record (otherwise 02).
                    result = !voucher ? decide(merchant, amount)
                            : !data.getAsJsonArray("vouchers").contains(new JsonPrimitive(identity)) ? new String[]{"14", "Unknown voucher"}
                            : store.containsKey(identity + "/REDEEMED") ? new String[]{"02", "Voucher already redeemed"}
                            : new String[]{"00", "REDEEMED"};
                    // Only an approved voucher is marked as redeemed, and it is keyed by the
                    // voucher code rather than the order. The same code is therefore refused on
                    // any later order.
                    if (voucher && result[0].equals("00")) {
                        store.put(identity + "/REDEEMED", tx);
                    }
                }
            } else if (sale == null || !"00".equals(str(sale, "code")) || !str(sale, "tid").equals(tid)) {
                // Voids and refunds both need an approved sale made by the same terminal; a sale
                // made by another terminal reads as no sale.
                result = new String[]{"02", "No approved sale"};
            } else if (type.equals("VOID")) {
                // A void always takes the full sale amount. It is refused once the sale has been
                // refunded, because an approved refund marks the sale id with /REFUNDED.
                amount = sale.get("amount").getAsDouble();
                result = store.containsKey(str(sale, "mastertrxid") + "/REFUNDED") ? new String[]{"02", "Already refunded"}
                        : new String[]{"00", "VOIDED"};
            } else {
                // The refund amount is the one passed in (Alipay's refund_amount); without it, the
                // amount of an order under the refund's own id is used, and failing that the full
                // sale amount.
                if (amount == null) {
                    amount = order == null ? sale.get("amount").getAsDouble() : order.get("amount").getAsDouble();
                }
                // The first approved refund marks the sale as REFUNDED, so any later refund of
                // that sale is refused, even one that would fit the remainder. Example: on a 50.00
                // sale a refund of 20.00 is approved, then a refund of 10.00 gets Already
                // refunded; a first refund of 60.00 would get 13.
                result = store.containsKey(str(sale, "mastertrxid") + "/REFUNDED") ? new String[]{"02", "Already refunded"}
                        : "00".equals(str(store.get(str(sale, "mastertrxid") + "/VOID"), "code")) ? new String[]{"02", "Already voided"}
                        : amount > sale.get("amount").getAsDouble() ? new String[]{"13", "Refund above sale amount"}
                        : new String[]{"00", "REFUNDED"};
                if (result[0].equals("00")) {
                    store.put(str(sale, "mastertrxid") + "/REFUNDED", tx);
                }
            }
            tx.addProperty("tid", tid);
            // Refusals made before any amount is known store 0.
            tx.addProperty("amount", amount == null ? 0 : amount);
            tx.addProperty("code", result[0]);
            tx.addProperty("message", result[1]);
            tx.addProperty("transaction_id", digits(20));
            // The new transaction_id is used by queries and Boost references. ori_transaction_id
            // links a void or refund to its sale and is empty when no sale record exists.
            tx.addProperty("ori_transaction_id", sale == null ? "" : str(sale, "transaction_id"));
            if (merchant != null) {
                // The bank details for the profile are kept on the record, because queryReply
                // reads its mid and tid from them.
                tx.add("bank", bank(merchant, profile));
                tx.addProperty("merchant_name", str(merchant.getAsJsonObject("record"), "companyName"));
            }
            // A 02 refusal does not overwrite an existing record with the same id and type; every
            // other code, and any first attempt, is stored. Example: repeating an approved SALE
            // gets 02 Already processed, and the approved record stays in the store.
            if (!result[0].equals("02") || previous == null) {
                store.put(mTrx + "/" + type, tx);
            }
            return tx;
        }
    }

    /** The reply of a query: the B4 fields of the MPOS query plus the per-wallet fields of the host QR query. */
    private static JsonObject queryReply(JsonObject tx, boolean hostQuery) {
        JsonObject r = new JsonObject();
        String profile = str(tx, "profile"), code = str(tx, "code");
        boolean ok = code.equals("00");
        double amount = tx.get("amount").getAsDouble();
        // The CNY amount is the MYR amount times the configured CNY rate; for example, 10.00 at a
        // rate of 0.65 gives 6.50.
        double cny = amount * Double.parseDouble(str(data.getAsJsonObject("exchangeRates"), "CNY"));
        String time = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(tx.get("time").getAsLong());
        // isoTime keeps the first 19 characters, dropping the milliseconds, and puts a T between
        // the date and the time.
        String isoTime = time.substring(0, 19).replace(' ', 'T');
        JsonObject bank = tx.has("bank") ? tx.getAsJsonObject("bank") : null;
        r.addProperty("response_code", code);
        r.addProperty("response_message", str(tx, "message"));
        r.addProperty("date", time.substring(0, 10));
        r.addProperty("time", time.substring(11, 19));
        r.addProperty("bank_mid", str(bank, "mid"));
        r.addProperty("bank_tid", str(bank, "tid"));
        r.addProperty("merchant_name", str(tx, "merchant_name"));
        r.addProperty("transaction_type", str(tx, "type"));
        r.addProperty("channel", channelOf(profile));
        String identity = str(tx, "identity");
        // Identities longer than four characters are masked to four stars plus their last four;
        // for example, ABCDEFGH shows as ****EFGH.
        r.addProperty("account", identity.length() > 4 ? "****" + identity.substring(identity.length() - 4) : identity);
        r.addProperty("amount1", String.format("%.2f", amount));
        r.addProperty("amount2", String.format("%.2f", cny));
        r.addProperty("currency1", "MYR");
        r.addProperty("currency2", "CNY");
        r.addProperty("rate1", str(data.getAsJsonObject("exchangeRates"), "CNY"));
        r.addProperty("transaction_id", str(tx, "transaction_id"));
        r.addProperty("ori_transaction_id", str(tx, "ori_transaction_id"));
        // Only a host query for profile 17 keeps the space-separated time with milliseconds; every
        // other reply uses isoTime.
        r.addProperty("transaction_timestamp", hostQuery && profile.equals("17") ? time : isoTime);
        JsonArray vouchers = new JsonArray();
        // Only an approved profile 19 transaction lists a voucher, but every profile 19 reply
        // carries voucherlist, which is empty when the transaction was refused.
        if (ok && profile.equals("19")) {
            JsonObject v = new JsonObject();
            v.addProperty("serial_no", str(tx, "transaction_id"));
            v.addProperty("voucher_variant_name", "Voucher " + identity);
            v.addProperty("price_amount", String.format("%.2f", amount));
            v.addProperty("price_currency", "MYR");
            v.addProperty("redeem_date", time);
            vouchers.add(v);
        }
        if (profile.equals("19")) {
            r.add("voucherlist", vouchers);
        }
        if (!hostQuery) {
            return r;
        }
        // host QR query: one reply carries what each wallet's reader takes, picked by bank_id
        String[] words = ok ? new String[]{"SUCCESS", "TRADE_SUCCESS", "REDEEMED", "success"} : new String[]{"FAILED", "FAILED", "FAILED", "fail"};
        r.addProperty("is_manual_required", false);
        r.addProperty("bank_id", profile);
        // On approval, response_result is success for profile 16, TRADE_SUCCESS for 21 and SUCCESS
        // for the rest. result is TRADE_SUCCESS for 11, REDEEMED for 19 without loyalty and
        // SUCCESS otherwise. On refusal both fields are FAILED, except fail for 16.
        r.addProperty("response_result", profile.equals("16") ? words[3] : profile.equals("21") ? words[1] : words[0]);
        r.addProperty("result", profile.equals("11") ? words[1] : profile.equals("19") && !tx.has("loyalty") ? words[2] : words[0]);
        r.addProperty("error_msg", ok ? "" : str(tx, "message"));
        r.addProperty("openid", identity);
        r.addProperty("total_fee_MYR", String.format("%.2f", amount));
        r.addProperty("rate_CNY", str(data.getAsJsonObject("exchangeRates"), "CNY"));
        r.addProperty("total_fee_CNY", String.format("%.2f", cny));
        r.addProperty("currency3", "USD");
        r.addProperty("rate_USD", str(data.getAsJsonObject("exchangeRates"), "USD"));
        // The USD total is the amount times the USD rate, rounded to two places; total_fee2 reuses
        // the same string.
        r.addProperty("total_fee_USD", String.format("%.2f", amount * Double.parseDouble(str(data.getAsJsonObject("exchangeRates"), "USD"))));
        r.addProperty("rate2", str(data.getAsJsonObject("exchangeRates"), "USD"));
        r.addProperty("total_fee1", String.format("%.2f", cny));
        r.addProperty("total_fee2", r.get("total_fee_USD").getAsString());
        r.addProperty("alipay_pay_time", time);
        r.addProperty("alipay_buyer_login_id", identity);
        r.addProperty("alipay_buyer_user_id", identity);
        r.addProperty("exchange_rate", str(data.getAsJsonObject("exchangeRates"), "CNY"));
        r.addProperty("trans_amount_cny", String.format("%.2f", cny));
        r.addProperty("alipay_trans_id", str(tx, "transaction_id"));
        r.addProperty("transaction_amount", amount);
        r.addProperty("boost_ref_num", str(tx, "transaction_id"));
        r.addProperty("boost_transaction_time", isoTime);
        r.addProperty("customer_last4digit_msisdn", identity.length() > 4 ? identity.substring(identity.length() - 4) : identity);
        r.addProperty("tng_ref_num", str(tx, "transaction_id"));
        r.addProperty("tng_transaction_time", isoTime);
        r.addProperty("tng_buyer_id", identity);
        // The loyalty details that ack wrote onto the record travel with it, so a host query after
        // a loyalty pay returns them.
        if (tx.has("loyalty")) {
            JsonArray list = new JsonArray();
            list.add(tx.get("loyalty"));
            r.add("loyalty_list", list);
        }
        return r;
    }

    /** Host QR pay/void/refund: the decision is kept for the query that follows; loyalty moves points (a void moves its sale's back). */
    private static JsonObject ack(JsonObject tx, JsonObject q) {
        // For an approved void, the original sale is fetched so that its loyalty card, rather than
        // the request's identity, is used for reversing points.
        JsonObject sale = str(tx, "type").equals("VOID") && str(tx, "code").equals("00") ? store.get(str(tx, "mastertrxid") + "/SALE") : null;
        JsonObject card = card(sale != null ? str(sale.getAsJsonObject("loyalty"), "user_card_no") : str(q, "identity_code"));
        // Loyalty applies only when the request has crm_type and qr approved the transaction, and
        // only to sales or to voids that found their sale.
        if (q.has("crm_type") && str(tx, "code").equals("00") && (str(tx, "type").equals("SALE") || sale != null)) {
            if (card == null) {
                tx.addProperty("code", "14");
                tx.addProperty("message", "Unknown card");
            } else {
                long before = Long.parseLong(str(card, "points"));
                // Points are the amount in cents, rounded: 12.34 gives 1234.
                long points = Math.round(tx.get("amount").getAsDouble() * 100);
                // An AWARD sale adds points and any other sale deducts them. A void reverses the
                // direction according to its own request's redemption_type. Example: with a
                // balance of 5000, redeeming 12.34 leaves 3766, and voiding that sale without
                // AWARD restores 5000.
                long after = "AWARD".equals(str(q, "redemption_type")) != (sale != null) ? before + points : before - points;
                // tx is the record that qr already put in store, so this change to 51, and to 14
                // above, shows in later queries. The card keeps its balance.
                if (after < 0) {
                    tx.addProperty("code", "51");
                    tx.addProperty("message", "Not enough points");
                } else {
                    card.addProperty("points", String.valueOf(after));
                    JsonObject l = new JsonObject();
                    l.addProperty("user_name", str(card, "user_name"));
                    l.addProperty("user_card_no", str(card, "card_no"));
                    l.addProperty("amount", String.format("%.2f", tx.get("amount").getAsDouble()));
                    l.addProperty("current_balance", String.valueOf(after));
                    l.addProperty("currency_code", "MYR");
                    l.addProperty("point_amount", String.valueOf(points));
                    l.addProperty("previous_balance", String.valueOf(before));
                    tx.add("loyalty", l);
                }
            }
        }
        JsonObject r = new JsonObject();
        // The immediate reply separates only 02 from everything else, so 14 and 51 still answer 00
        // with their message; the outcome can be read through hostQRQuery.
        r.addProperty("response_code", str(tx, "code").equals("02") ? "02" : "00");
        r.addProperty("response_message", str(tx, "message"));
        return r;
    }

    private static JsonObject alipay(String name, JsonObject q) {
        JsonObject r = new JsonObject();
        String mTrx = str(q, "mastertrxid");
        JsonObject order = orders.get(mTrx);
        JsonObject tx;
        // Except for queryStatus, the order's terminal must have profile 11 bank details whose
        // mdexMid equals the request's mdex_mid.
        if (!name.equals("queryStatus") && (order == null
                || !str(bank(merchantOf(str(order, "tid")), "11"), "mdexMid").equals(str(q, "mdex_mid")))) {
            r.addProperty("result", "FAILED");
            r.addProperty("error_msg", "Unknown order or merchant");
            return r;
        }
        if (name.equals("payRequest")) {
            tx = qr("SALE", mTrx, null, "11", str(q, "identity_code"), null, null);
        } else if (name.equals("queryStatus")) {
            tx = store.get(mTrx + "/SALE");
            if (tx == null) {
                r.addProperty("result", "FAILED");
                r.addProperty("error_msg", "Transaction not found");
                return r;
            }
        } else if (name.equals("cancelRequest")) {
            tx = qr("VOID", mTrx, null, "11", "", null, null);
        } else {
            // A refund is stored under partner_refund_id with the paid order's id as its original,
            // using the order's terminal and the requested refund_amount.
            tx = qr("REFUND", str(q, "partner_refund_id"), str(order, "tid"), "11", "", mTrx, Double.parseDouble(str(q, "refund_amount")));
        }
        boolean ok = str(tx, "code").equals("00");
        // The buyer is always taken from the sale record, so void and refund replies show who
        // paid.
        JsonObject sale = store.get(mTrx + "/SALE");
        String buyer = sale == null ? "" : str(sale, "identity");
        // Both CNY fields carry this transaction's amount times the CNY rate; for a refund, that
        // is the refunded amount.
        double cny = tx.get("amount").getAsDouble() * Double.parseDouble(str(data.getAsJsonObject("exchangeRates"), "CNY"));
        r.addProperty("result", ok ? (name.equals("queryStatus") ? "TRADE_SUCCESS" : "SUCCESS") : "FAILED");
        r.addProperty("error_msg", ok ? "" : str(tx, "message"));
        r.addProperty("trans_modified_time", now("yyyyMMddHHmmss"));
        r.addProperty("alipay_pay_time", now("yyyyMMddHHmmss"));
        r.addProperty("alipay_buyer_login_id", buyer);
        r.addProperty("alipay_buyer_user_id", buyer);
        r.addProperty("exchange_rate", str(data.getAsJsonObject("exchangeRates"), "CNY"));
        r.addProperty("trans_amount_cny", String.format("%.2f", cny));
        r.addProperty("refund_amount_cny", String.format("%.2f", cny));
        r.addProperty("alipay_trans_id", str(tx, "transaction_id"));
        r.addProperty("trade_no", str(tx, "transaction_id"));
        return r;
    }

    private static JsonObject boost(String name, JsonObject q, String tid) throws Exception {
        JsonObject r = new JsonObject();
        if (name.equals("boostTransactionInfo")) {
            JsonArray list = new JsonArray();
            // The window covers the last days × 24 hours and is never shorter than one day.
            // Without days it is one day; for example, days 3 keeps the records from the past 72
            // hours.
            long since = System.currentTimeMillis() - 86400000L * Math.max(1, Long.parseLong(first(q, "days").isEmpty() ? "1" : str(q, "days")));
            int[] counts = new int[4];
            synchronized (store) {
                for (JsonObject tx : store.values()) {
                    // Only profile 16 records of the asking terminal inside the window are listed,
                    // and refunds are skipped.
                    if (!"16".equals(str(tx, "profile")) || !tid.equals(str(tx, "tid")) || tx.get("time").getAsLong() < since
                            || str(tx, "type").equals("REFUND")) {
                        continue;
                    }
                    boolean ok = str(tx, "code").equals("00"), isVoid = str(tx, "type").equals("VOID");
                    // counts[0] counts approved sales, counts[1] refused sales and counts[3]
                    // approved voids. Refused voids are listed but not counted.
                    counts[isVoid ? 3 : ok ? 0 : 1] += isVoid && !ok ? 0 : 1;
                    JsonObject sale = store.get(str(tx, "mastertrxid") + "/SALE");
                    JsonObject e = new JsonObject();
                    e.addProperty("mastertrxid", str(tx, "mastertrxid"));
                    e.addProperty("transaction_amount", tx.get("amount").getAsDouble());
                    e.addProperty("mpay_transaction_status", ok ? "success" : "fail");
                    // Sale and void entries both show the sale's Boost reference and time; void
                    // entries add their own reference and time.
                    e.addProperty("boost_ref_num", str(sale, "transaction_id"));
                    e.addProperty("void_boost_ref_num", isVoid ? str(tx, "transaction_id") : "");
                    e.addProperty("boost_transaction_time", iso(sale));
                    e.addProperty("void_boost_transaction_time", isVoid ? iso(tx) : "");
                    e.addProperty("transaction_type", isVoid ? "VOID" : "PAYMENT");
                    list.add(e);
                }
            }
            r.addProperty("response_code", "00");
            // record_sycn is true only when all three of the terminal's counts equal the host's
            // counts.
            r.addProperty("record_sycn", str(q, "success_sale_count").equals(String.valueOf(counts[0]))
                    && str(q, "failed_sale_count").equals(String.valueOf(counts[1]))
                    && str(q, "success_void_count").equals(String.valueOf(counts[3])));
            r.add("transaction_info", list);
            return r;
        }
        JsonObject tx;
        if (name.equals("boostPay")) {
            JsonObject merchant = merchantOf(tid);
            // The terminal's profile 16 mdexMid must equal mpaymid before the sale is decided.
            if (merchant == null || !str(bank(merchant, "16"), "mdexMid").equals(str(q, "mpaymid"))) {
                return fail(r, "02", "Unknown merchant");
            }
            tx = qr("SALE", str(q, "mastertrxid"), tid, "16", "BOOST", null, null);
            // Only 02 stops here. A sale that decide refused still gets a QR image and a 00 reply
            // that carries the refusal message.
            if (str(tx, "code").equals("02")) {
                return fail(r, "02", str(tx, "message"));
            }
            // The QR encodes BOOST:, the transaction id and the stored amount, drawn 200×200 with
            // black modules on white, and is returned as a base64 PNG.
            BitMatrix matrix = new QRCodeWriter().encode("BOOST:" + str(tx, "transaction_id") + ":" + str(tx, "amount"), BarcodeFormat.QR_CODE, 200, 200);
            BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 200; x++) {
                for (int y = 0; y < 200; y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            r.addProperty("qr_code", Base64.getEncoder().encodeToString(png.toByteArray()));
        } else {
            JsonObject sale = store.get(str(q, "mastertrxid") + "/SALE");
            // A void must quote the sale's transaction_id as boost_ref_num; the void itself is
            // then decided by qr.
            if (sale == null || !str(sale, "transaction_id").equals(str(q, "boost_ref_num"))) {
                return fail(r, "02", "Unknown Boost reference");
            }
            tx = qr("VOID", str(q, "mastertrxid"), tid, "16", "", null, null);
            r.addProperty("void_boost_ref_num", str(tx, "transaction_id"));
            r.addProperty("void_boost_transaction_time", iso(tx));
        }
        r.addProperty("response_code", str(tx, "code").equals("02") ? "02" : "00");
        r.addProperty("response_message", str(tx, "message"));
        return r;
    }

    private static JsonObject payText(String name, JsonObject q) {
        JsonObject r = new JsonObject();
        JsonObject pt = data.getAsJsonObject("payText");
        String mid = str(q, "mid"), amount = str(q, "amount");
        if (name.equals("payTextRequest")) {
            JsonObject header = new JsonObject();
            JsonObject merchant = merchantOf(str(q, "tid"));
            // The request is accepted only for a known terminal whose merchant record has this
            // mid, with a hash of requestSecret + "Continue" + mid + tid + amount.
            boolean ok = merchant != null && str(merchant.getAsJsonObject("record"), "merchantID").equals(mid)
                    && str(q, "secureHash").equals(sha256(str(pt, "requestSecret") + "Continue" + mid + str(q, "tid") + amount));
            header.addProperty("status", ok ? "00" : "01");
            header.addProperty("message", ok ? "Success" : "Invalid merchant or hash");
            r.add("Header", header);
            if (ok) {
                JsonObject invoice = new JsonObject();
                String invno = "INV" + digits(9);
                invoice.addProperty("mid", mid);
                invoice.addProperty("tid", str(q, "tid"));
                invoice.addProperty("amount", amount);
                // The pending code M0009 matters: payTextPay accepts only invoices whose code
                // still starts with M.
                invoice.addProperty("responseCode", "M0009");
                invoice.addProperty("responseDesc", "Pending payment");
                invoices.put(invno, invoice);
                JsonObject body = new JsonObject();
                body.addProperty("mid", mid);
                body.addProperty("invno", invno);
                body.addProperty("amount", amount);
                body.addProperty("paymentLink", str(data, "base") + "/paytext/pay/" + invno);
                body.addProperty("secureHash", sha256(str(pt, "requestSecret") + mid + invno + amount));
                r.add("Body", body);
            }
            return r;
        }
        String invno = str(q, "invno");
        JsonObject invoice = invoices.get(invno);
        // mid and amount must match the invoice exactly as strings, so 10.00 does not match 10.0.
        // The hash is over querySecret + mid + invno + amount.
        if (invoice == null || !str(invoice, "mid").equals(mid) || !str(invoice, "amount").equals(amount)
                || !str(q, "secureHash").equals(sha256(str(pt, "querySecret") + mid + invno + amount))) {
            r.addProperty("responseCode", "M0015");
            r.addProperty("responseDesc", "Invalid invoice or hash");
            return r;
        }
        String code = str(invoice, "responseCode"), auth = str(invoice, "authCode"), pan = str(invoice, "maskedPAN");
        r.addProperty("responseCode", code);
        r.addProperty("authCode", auth);
        r.addProperty("invno", invno);
        r.addProperty("maskedPAN", pan);
        r.addProperty("amount", amount);
        r.addProperty("cardType", str(invoice, "cardType"));
        r.addProperty("cardHolderName", str(invoice, "cardHolderName"));
        r.addProperty("tranDate", str(invoice, "tranDate"));
        r.addProperty("responseDesc", str(invoice, "responseDesc"));
        // The reply hash covers the code, auth code, invoice number, masked PAN and amount.
        r.addProperty("secureHash", sha256(str(pt, "querySecret") + code + auth + invno + pan + amount));
        return r;
    }

    /** The payer opens the payment link: the invoice is paid with the configured card, by the shared rule. */
    static String payTextPay(String invno) {
        JsonObject invoice = invoices.get(invno);
        // Once paid, the code becomes 0 or a decline code, so opening the link a second time
        // returns error.
        if (invoice == null || !str(invoice, "responseCode").startsWith("M")) {
            return "error";
        }
        JsonObject pt = data.getAsJsonObject("payText");
        String[] result = decide(merchantOf(str(invoice, "tid")), Double.parseDouble(str(invoice, "amount")));
        String card = str(pt, "card");
        // Approval is written as 0, not 00; declines keep the code that decide gave.
        invoice.addProperty("responseCode", result[0].equals("00") ? "0" : result[0]);
        invoice.addProperty("responseDesc", result[1]);
        invoice.addProperty("authCode", result[0].equals("00") ? digits(6) : "");
        // The configured card is masked to its first six and last four characters; for example,
        // 4111111111111111 becomes 411111******1111.
        invoice.addProperty("maskedPAN", card.substring(0, 6) + "******" + card.substring(card.length() - 4));
        invoice.addProperty("cardType", str(pt, "cardType"));
        invoice.addProperty("cardHolderName", str(pt, "cardHolderName"));
        invoice.addProperty("tranDate", now("yyyy-MM-dd HH:mm:ss.SSS"));
        return result[1];
    }

    /**
     * The Ezypay plans (bank 4 of host.json) for the order's terminal, as the tenure-list XML: the
     * bank's MPay MID and one ziipList (plan type, tenure) per plan; none for an unknown order or no AID.
     */
    static String tenureList(JsonObject q) {
        JsonObject order = orders.get(str(q, "mastertrxid"));
        JsonObject bank = order == null ? null : bank(merchantOf(str(order, "tid")), "4");
        StringBuilder sb = new StringBuilder("<mPAYMIDZIIPInfoes>");
        // When the bank's bankID is not 4 or the request has no aid, the reply is only the empty
        // wrapper element.
        if (str(bank, "bankID").equals("4") && !str(q, "aid").isEmpty()) {
            sb.append("<MPAYMIDZIIPInfo><mpaymid>").append(str(bank, "mdexMid")).append("</mpaymid>");
            for (JsonElement p : bank.getAsJsonArray("plans")) {
                sb.append("<ziipList><planType>").append(str(p.getAsJsonObject(), "planType")).append("</planType><tenure>")
                        .append(str(p.getAsJsonObject(), "tenure")).append("</tenure></ziipList>");
            }
            sb.append("</MPAYMIDZIIPInfo>");
        }
        return sb.append("</mPAYMIDZIIPInfoes>").toString();
    }

    /** E-mail receipt or daily report: checked, then kept in the outbox. */
    private static JsonObject receipt(JsonObject q) {
        JsonObject r = new JsonObject();
        boolean ok;
        // A daily report needs the terminal's merchantID to equal mid and a merchant e-mail
        // containing @. A receipt needs a known order, at least one address with @, and, if a
        // checksum is sent, a match over the listed fields followed by sendMdexReceipt.
        if (str(q, "type").equals("daily_report")) {
            JsonObject merchant = merchantOf(str(q, "tid"));
            ok = merchant != null && str(merchant.getAsJsonObject("record"), "merchantID").equals(str(q, "mid"))
                    && str(q, "merchant_email").contains("@");
        } else {
            ok = orders.containsKey(str(q, "mastertrxid"))
                    && (str(q, "merchant_email").contains("@") || str(q, "cardholder_email").contains("@"))
                    && (!q.has("checksum") || str(q, "checksum").equals(sha256("QR" + str(q, "mastertrxid") + str(q, "transaction_type")
                    + str(q, "pymt_profile_id") + str(q, "merchant_email") + str(q, "cardholder_email") + "sendMdexReceipt")));
        }
        if (ok) {
            // outbox is a plain list, so each addition takes its lock.
            synchronized (outbox) {
                outbox.add(q);
            }
        }
        // fail only writes the code and message, so it also builds this success reply.
        return fail(r, ok ? "00" : "01", ok ? "Sent" : "Invalid receipt request");
    }

    /**
     * Used for successes as well as failures; it sets the two response fields on r and returns r.
     */
    private static JsonObject fail(JsonObject r, String code, String message) {
        r.addProperty("response_code", code);
        r.addProperty("response_message", message);
        return r;
    }

    /**
     * The first profile whose prefix starts the identity wins, so the order of qrProfiles matters.
     * An empty identity never matches, and an empty prefix matches any other identity.
     */
    private static String profileOf(String identity) {
        for (JsonElement p : data.getAsJsonArray("qrProfiles")) {
            if (!identity.isEmpty() && identity.startsWith(str(p.getAsJsonObject(), "prefix"))) {
                return str(p.getAsJsonObject(), "profile");
            }
        }
        return null;
    }

    /**
     * An unknown profile gives an empty channel.
     */
    private static String channelOf(String profile) {
        for (JsonElement p : data.getAsJsonArray("qrProfiles")) {
            if (str(p.getAsJsonObject(), "profile").equals(profile)) {
                return str(p.getAsJsonObject(), "channel");
            }
        }
        return "";
    }

    /**
     * Returns the card object held in data itself, so ack's updates to points persist for later
     * balance checks.
     */
    private static JsonObject card(String cardNo) {
        for (JsonElement c : data.getAsJsonArray("loyaltyCards")) {
            if (str(c.getAsJsonObject(), "card_no").equals(cardNo)) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Gives an empty string for a missing record, and seconds precision with no zone otherwise.
     */
    private static String iso(JsonObject tx) {
        return tx == null ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(tx.get("time").getAsLong());
    }

    /**
     * Returns the value under the first key present, or an empty string when none of the keys is
     * present.
     */
    private static String first(JsonObject q, String... keys) {
        for (String key : keys) {
            if (q.has(key)) {
                return str(q, key);
            }
        }
        return "";
    }
}
