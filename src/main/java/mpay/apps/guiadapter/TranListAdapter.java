/*
 * Binds a list of MasterTrans records to the rows of a transaction list through Android's
 * BaseAdapter contract. The constructor keeps the caller's list and, outside Parcelpay mode, loads
 * one Bank row whose currency name prefixes amounts. getView inflates or recycles a row and caches
 * its child views in a ViewHolder. It then uses each record's transaction type, sub type, name
 * type, payment profile ID and response code to set the row's type label, redemption caption,
 * date, amount, logo, card or account text, trace number, status text and void marker. formatDate
 * shortens sale dates, and getLogoURL reads a stored Base64 logo for a payment profile from shared
 * preferences.
 */
package mpay.apps.guiadapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.util.Util;

/**
 * Adapter class for Transaction Lists.
 */
public class TranListAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, to build the Bank lookup and to open the shared preferences that hold
     * profile logos.
     */
    private Context context;
    private static final String TAG = TranListAdapter.class.getName();
    /**
     * The constructor replaces this empty list with the caller's list itself, not a copy, so
     * getCount, getItem and getView read the caller's current contents.
     */
    private ArrayList<MasterTrans> tranList = new ArrayList<MasterTrans>();
    /**
     * Stays null in Parcelpay mode; it is only dereferenced in branches guarded by
     * !Util.isParcelpay, where its currency name prefixes amounts instead of the literal "MYR".
     */
    private Bank bankObj;

    public TranListAdapter(Context context, ArrayList<MasterTrans> tranList) {
        this.context = context;
        this.tranList = tranList;
        if (!Util.isParcelpay) {
            // Takes the first row returned for key "A", so this mode needs at least one such row;
            // get(0) on an empty list throws IndexOutOfBoundsException.
            bankObj = new Bank(context).getBankData("A").get(0);
        }

    }

    @Override
    public int getCount() {
        // The row count is the size of the shared list, so getView positions run from 0 to size
        // minus one.
        return tranList.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the record at the same index getView uses, with no copy or bounds check beyond
        // ArrayList's own.
        return tranList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Caches a row's child views so that recycled rows skip findViewById; one holder is attached
     * to each inflated row through setTag.
     */
    static class ViewHolder {
        ImageView imgCardType;
        TextView tvPanNo;
        TextView tvAmount;
        TextView tvRedempType;
        TextView tvDate;
        TextView tranType;
        TextView tvTraceNo;
        TextView tvApprCode;
        TextView imgVoid;
        /**
         * Layout params captured at inflation, kept so that a row shrunk or enlarged by the QR
         * fallback can be restored when it is reused.
         */
        ViewGroup.LayoutParams imgCardTypeParams;
        int position;
    }

    /**
     * Fills one row in three stages: first the type label and redemption caption, then the date
     * and amount, then the logo, identifiers, status text and void marker. Each stage is an
     * if/else chain on string codes in which the first match wins.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // A null view means no row is available for recycling, so a new one is inflated and its
        // children looked up once; otherwise the holder stored on the recycled row is reused.
        if (view == null) {
            // Inflated with a null parent, so the row's own root layout params from the XML are
            // not applied against the list.
            view = View.inflate(context, R.layout.tran_list_view, null);
            holder = new ViewHolder();
            holder.imgCardType = (ImageView) view.findViewById(R.id.imgCardType);
            holder.imgCardTypeParams = holder.imgCardType.getLayoutParams();
            holder.tranType = (TextView) view.findViewById(R.id.imgTran);
            holder.imgVoid = (TextView) view.findViewById(R.id.imgVoid);
            holder.tvDate = (TextView) view.findViewById(R.id.date);
            holder.tvAmount = (TextView) view.findViewById(R.id.tvAmount);
            holder.tvRedempType = (TextView) view.findViewById(R.id.tvRedempType);
            holder.tvPanNo = (TextView) view.findViewById(R.id.tvPan);
            holder.tvTraceNo = (TextView) view.findViewById(R.id.tvTraceNo);
            holder.tvApprCode = (TextView) view.findViewById(R.id.tvAuthCode);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // A recycled row still shows the previous record's state, so visibility and logo size are
        // reset before the branches below change them again.
        MasterTrans tran = tranList.get(position);
        holder.tranType.setVisibility(View.VISIBLE);
        holder.tvRedempType.setVisibility(View.GONE);
        // Restores the inflation-time params, because the QR fallback further down replaces them
        // with a fixed 200 by 200 size.
        holder.imgCardType.setLayoutParams(holder.imgCardTypeParams);
        // Loyalty checks come first because a loyalty "0200" record with sub type "00" or "02"
        // would otherwise match the generic Sales branch below and be labelled Sales instead of
        // Redeem.
        if (tran.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_LOYALTY && tran.getTranType().equals("0200") && (tran.getSubType().equals("00") || tran.getSubType().equals("02"))) {
            holder.tranType.setText("Redeem");
            holder.tranType.setBackgroundColor(Color.parseColor("#1fc359"));
        } else if (tran.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_LOYALTY && tran.getTranType().equals("001") && (tran.getSubType().equals("00") || tran.getSubType().equals("02"))) {
            holder.tranType.setText("Award");
            holder.tranType.setBackgroundColor(Color.parseColor("#1fc359"));
        } else if ((tran.getTranType().equals("0200") && tran.getSubType().equals("00"))
                || (tran.getTranType().equals("0200") && tran.getSubType().equals("02"))
                || (tran.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_MBBORS && tran.getTranType().equals("0200"))) {

            // Reached for type "0200" with sub type "00" or "02", or for any MBBORS "0200" record
            // whatever its sub type.
            Log.i(TAG, "is sale");
            holder.tranType.setText("Sales");
            holder.tranType.setBackgroundColor(Color.parseColor("#1fc359"));
            // Only MBBORS sales show a redemption caption chosen by sub type; an unlisted sub type
            // leaves the caption visible with whatever text the view already held.
            if (tran.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_MBBORS) {
                holder.tvRedempType.setVisibility(View.VISIBLE);
                if (tran.getSubType().equalsIgnoreCase("01")) {
                    holder.tvRedempType.setText("Instant Reward");
                } else if (tran.getSubType().equalsIgnoreCase("12")) {
                    holder.tvRedempType.setText("Point Redemption");
                } else if (tran.getSubType().equalsIgnoreCase("22")) {
                    holder.tvRedempType.setText("Value Redemption");
                } else if (tran.getSubType().equalsIgnoreCase("33")) {
                    holder.tvRedempType.setText("Gift Code Redemption");
                } else if (tran.getSubType().equalsIgnoreCase("43")) {
                    holder.tvRedempType.setText("Hot Deal Redemption");
                }
            } else {
                holder.tvRedempType.setVisibility(View.GONE);
            }
        } else if(tran.getTranType().equals("2200")){

            Log.i(TAG, "is sale");
            holder.tranType.setText("Sales");
            holder.tranType.setBackgroundColor(Color.parseColor("#1fc359"));

            // For type "2200" the caption is always shown, and any sub type other than "01", "12",
            // "22" or "33" falls through to Hot Deal Redemption.
            holder.tvRedempType.setVisibility(View.VISIBLE);
            if (tran.getSubType().equalsIgnoreCase("01")) {
                holder.tvRedempType.setText("Instant Reward");
            } else if (tran.getSubType().equalsIgnoreCase("12")) {
                holder.tvRedempType.setText("Point Redemption");
            } else if (tran.getSubType().equalsIgnoreCase("22")) {
                holder.tvRedempType.setText("Value Redemption");
            } else if (tran.getSubType().equalsIgnoreCase("33")) {
                holder.tvRedempType.setText("Gift Code Redemption");
            } else {
                holder.tvRedempType.setText("Hot Deal Redemption");
            }

        }  else if (tran.getTranType().equals("0100") && tran.getSubType().equals("00")) {
            // PreAuth needs type "0100" together with sub type "00"; other "0100" records get no
            // label text here.
            Log.i(TAG, "is preauth");
            holder.tranType.setText("PreAuth");
            holder.tranType.setBackgroundColor(Color.parseColor("#f83d3d"));
        } else if ((tran.getTranType().equals("0200") && tran.getSubType().equals("32") )
                || tran.getSubType().equals("42")) {
            // Sub type "42" alone selects Refund whatever the type, while "32" needs type "0200";
            // this branch is reached only when none of the earlier checks matched.
            Log.i(TAG, "is refund");
            holder.tranType.setText("Refund");
            holder.tranType.setBackgroundColor(Color.parseColor("#1f78c3"));
        }
        holder.tranType.setTag(50);

        // The date shows day and short month only, through formatDate.
        holder.tvDate.setText(formatDate(tran.getSaleDateTime()));
        holder.tvDate.setTag(100);
        holder.tvAmount.setVisibility(View.VISIBLE);
        // The amount text depends first on name type and then on sub type. Vouchers hide it but
        // keep its space (INVISIBLE, not GONE), "12" shows points, "33" shows the gift code alone,
        // "43" shows amount plus gift code, and everything else shows a summed currency amount.
        if (tran.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_MPAY_VOUCHER) {
            holder.tvAmount.setVisibility(View.INVISIBLE);
        } else if (tran.getSubType().equalsIgnoreCase("12")) {
            // Formats with two decimals and a unit suffix, for example an amount of 150 prints
            // "150.00 Point".
            holder.tvAmount.setText(String.format("%.2f", tran.getAmount()) + " Point");
        } else if (tran.getSubType().equalsIgnoreCase("33")) {
            holder.tvAmount.setText(tran.getGiftCode());
        } else if (tran.getSubType().equalsIgnoreCase("43")) {
            // For example, 20 with gift code ABC in Parcelpay mode prints "MYR 20.00  (ABC)", with
            // two spaces before the parenthesis.
            String amount = String.format("%.2f", tran.getAmount());
            if(Util.isParcelpay) {
                holder.tvAmount.setText("MYR " + amount +"  (" + tran.getGiftCode() + ")");
            } else {
                holder.tvAmount.setText(bankObj.getCurrencyName() + " " + amount +"  (" + tran.getGiftCode() + ")");
            }
        } else {
            // Amount, other amount and cash back are added before formatting, for example 10.00 +
            // 0 + 5.50 gives "15.50", which is then prefixed by "MYR " or the bank's currency
            // name.
            double amount = tran.getAmount() + tran.getAmountOther() + tran.getCashBack();
            String StrAmount = String.format("%.2f", amount);
            if(Util.isParcelpay) {
                holder.tvAmount.setText("MYR " + StrAmount);
            } else {
                holder.tvAmount.setText(bankObj.getCurrencyName() + " " + StrAmount);
            }
            holder.tvAmount.setTag(200);
        }
        // With no payment profile, a positive name type selects the PAYTEXT or voucher layouts,
        // and zero or below is treated as a card transaction identified by its application label.
        if (tran.getPaymentProfileID() == null) {
            if (tran.getTranNameType() > 0) {
                // PAYTEXT rows are identified by invoice number only, with an empty PAN line.
                if (tran.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_PAYTEXT) {
                    holder.imgCardType.setImageResource(R.drawable.paytext_logo_color);
                    holder.tvPanNo.setText("");
                    holder.tvTraceNo.setText("Invoice No: " + tran.getInvoiceNo());
                    holder.tvTraceNo.setTag(400);
                    // Status codes are compared case-insensitively: "00" APPROVED, "FF" FAILED,
                    // "XX" PENDING, "EX" EXPIRED, and any other code UNKNOWN in black.
                    if (tran.getResponseCode().equalsIgnoreCase("00")) {
                        holder.tvApprCode.setText("APPROVED");
                        holder.tvApprCode.setTextColor(Color.parseColor("#0E9B0E"));
                    }else if(tran.getResponseCode().equalsIgnoreCase("FF")){
                        holder.tvApprCode.setText("FAILED");
                        holder.tvApprCode.setTextColor(Color.RED);
                    }
                    else if (tran.getResponseCode().equalsIgnoreCase("XX")) {
                        holder.tvApprCode.setText("PENDING");
                        holder.tvApprCode.setTextColor(Color.parseColor("#FFA500"));
                    } else if (tran.getResponseCode().equalsIgnoreCase("EX")) {
                        holder.tvApprCode.setText("EXPIRED");
                        holder.tvApprCode.setTextColor(Color.parseColor("#FFA500"));
                    } else {
                        holder.tvApprCode.setText("UNKNOWN");
                        holder.tvApprCode.setTextColor(Color.BLACK);
                    }
                    holder.tvTraceNo.setTag(400);
                    // The type label and void marker are hidden but keep their space, so PAYTEXT
                    // rows line up with other rows.
                    holder.tranType.setVisibility(View.INVISIBLE);
                    holder.imgVoid.setVisibility(View.INVISIBLE);
                } else if (tran.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_MPAY_VOUCHER) {
                    // Voucher rows show the user account tag in place of a card number and the
                    // mTrxId as trace number; unlike PAYTEXT, "EX" falls into UNKNOWN here.
                    holder.imgCardType.setImageResource(R.drawable.mpay_voucher_color);
                    holder.tvPanNo.setText(tran.getUserAccTag());
                    holder.tvPanNo.setTag(300);
                    holder.tvTraceNo.setText("Trace No: "+tran.getmTrxId());
                    holder.tvTraceNo.setTag(400);
                    if (tran.getResponseCode().equalsIgnoreCase("00")) {
                        holder.tvApprCode.setText("APPROVED");
                        holder.tvApprCode.setTextColor(Color.parseColor("#0E9B0E"));
                    }else if(tran.getResponseCode().equalsIgnoreCase("FF")){
                        holder.tvApprCode.setText("FAILED");
                        holder.tvApprCode.setTextColor(Color.RED);
                    } else if (tran.getResponseCode().equalsIgnoreCase("XX")) {
                        holder.tvApprCode.setText("PENDING");
                        holder.tvApprCode.setTextColor(Color.parseColor("#FFA500"));
                    } else {
                        holder.tvApprCode.setText("UNKNOWN");
                        holder.tvApprCode.setTextColor(Color.BLACK);
                    }
                    holder.tvTraceNo.setTag(400);
                    // Sub types "02" and "42" show the void marker regardless of the response
                    // code.
                    if (tran.getSubType().equals("02") || tran.getSubType().equals("42")) {
                        holder.imgVoid.setVisibility(View.VISIBLE);
                    } else {
                        holder.imgVoid.setVisibility(View.INVISIBLE);
                    }
                }

            } else {
                // The logo is chosen by case-insensitive substring match on the application label,
                // first match wins, so a label containing both "MCCS" and "VISA" gets the mydebit
                // logo; a null label or one with no match leaves the logo unchanged.
                if (tran.getAppLabel() != null) {
                    if (tran.getAppLabel().toUpperCase().contains("MCCS")) {
                        holder.imgCardType.setImageResource(R.drawable.mydebit);
                    } else if (tran.getAppLabel().toUpperCase().contains("VISA") || tran.getAppLabel().toUpperCase().contains("ADVT")) {
                        holder.imgCardType.setImageResource(R.drawable.visa_color3);
                    } else if (tran.getAppLabel().toUpperCase().contains("MASTER")) {
                        holder.imgCardType.setImageResource(R.drawable.mastercard_color);
                    } else if (tran.getAppLabel().toUpperCase().contains("AMEX")) {
                        holder.imgCardType.setImageResource(R.drawable.amex_color);
                    } else if (tran.getAppLabel().toUpperCase().contains("MPAY")) {
                        holder.imgCardType.setImageResource(R.drawable.mpay_color);
                    } else if (tran.getAppLabel().toUpperCase().contains("KA$H")) {
                        holder.imgCardType.setImageResource(R.drawable.kash_color);
                    } else if (tran.getAppLabel().toUpperCase().contains("DRAWER BALANCE")) {
                        holder.imgCardType.setImageResource(R.drawable.drawer);
                    }
                }

                // Card rows show the masked card number and the terminal trace number, unlike the
                // wallet branches that use mTrxId.
                holder.tvPanNo.setText(tran.getMaskedCardNo());
                holder.tvPanNo.setTag(300);
                holder.tvTraceNo.setText("Trace No: " + tran.getTraceNo());
                holder.tvTraceNo.setTag(400);
                Log.i(TAG, tran.getResponseCode() + " " + tran.getResponseMessage() + " " + tran.getAuthCode());

                // The nested ternary resolves as follows: a null response code gives ""; any code
                // other than "00" gives the response message, or "" if that is null; "00" with
                // auth code "123456" gives "Appr Code: 123456"; "00" with an empty auth code gives
                // "Approved"; "00" with a null auth code gives "".
                String apprCode = tran.getResponseCode() != null ? !tran.getResponseCode().equals("00") ? tran.getResponseMessage() != null ? tran.getResponseMessage() : "" :
                        tran.getAuthCode() != null ? tran.getAuthCode().length() > 0 ? "Appr Code: " + tran.getAuthCode() : "Approved" : "" : "";

                holder.tvApprCode.setText(apprCode);
                holder.tvApprCode.setTag(500);
                holder.tvApprCode.setTextColor(Color.BLACK);

                // The void marker needs both a void sub type ("02" or "42") and an approved
                // response; "00".equals keeps a null response code from throwing.
                if ((tran.getSubType().equals("02") || tran.getSubType().equals("42")) && "00".equals(tran.getResponseCode())) {
                    holder.imgVoid.setVisibility(View.VISIBLE);
                } else {
                    holder.imgVoid.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // Profile "19" reuses the voucher presentation, and loyalty or gift card name types
            // replace the account tag with a fixed word.
            if (tran.getPaymentProfileID().equals("19")) { // Voucher
                holder.imgCardType.setImageResource(R.drawable.mpay_voucher_color);
                holder.tvPanNo.setText(tran.getUserAccTag());
                holder.tvPanNo.setTag(300);
                holder.tvTraceNo.setText("Trace No: "+tran.getmTrxId());
                holder.tvTraceNo.setTag(400);
                if (tran.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_LOYALTY) {
                    holder.tvAmount.setVisibility(View.VISIBLE);
                    holder.tvPanNo.setText("LOYALTY");
                } else if (tran.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_GIFTCARD) {
                    holder.tvAmount.setVisibility(View.VISIBLE);
                    holder.tvPanNo.setText("GIFTCARD");
                }
                // Same status mapping as the voucher branch above, without an EXPIRED case.
                if (tran.getResponseCode().equalsIgnoreCase("00")) {
                    holder.tvApprCode.setText("APPROVED");
                    holder.tvApprCode.setTextColor(Color.parseColor("#0E9B0E"));
                }else if(tran.getResponseCode().equalsIgnoreCase("FF")){
                    holder.tvApprCode.setText("FAILED");
                    holder.tvApprCode.setTextColor(Color.RED);
                }else if (tran.getResponseCode().equalsIgnoreCase("XX")) {
                    holder.tvApprCode.setText("PENDING");
                    holder.tvApprCode.setTextColor(Color.parseColor("#FFA500"));
                } else {
                    holder.tvApprCode.setText("UNKNOWN");
                    holder.tvApprCode.setTextColor(Color.BLACK);
                }


                holder.tvTraceNo.setTag(400);

                if (tran.getSubType().equals("02") || tran.getSubType().equals("42")) {
                    holder.imgVoid.setVisibility(View.VISIBLE);
                } else {
                    holder.imgVoid.setVisibility(View.INVISIBLE);
                }
            } else if (tran.getPaymentProfileID().equals("22")) {
                // Profile "22" is shown like a card transaction, but its logo list has no
                // drawer-balance case.
                if (tran.getAppLabel() != null) {
                    if (tran.getAppLabel().toUpperCase().contains("MCCS")) {
                        holder.imgCardType.setImageResource(R.drawable.mydebit);
                    } else if (tran.getAppLabel().toUpperCase().contains("VISA") || tran.getAppLabel().toUpperCase().contains("ADVT")) {
                        holder.imgCardType.setImageResource(R.drawable.visa_color3);
                    } else if (tran.getAppLabel().toUpperCase().contains("MASTER")) {
                        holder.imgCardType.setImageResource(R.drawable.mastercard_color);
                    } else if (tran.getAppLabel().toUpperCase().contains("AMEX")) {
                        holder.imgCardType.setImageResource(R.drawable.amex_color);
                    } else if (tran.getAppLabel().toUpperCase().contains("MPAY")) {
                        holder.imgCardType.setImageResource(R.drawable.mpay_color);
                    } else if (tran.getAppLabel().toUpperCase().contains("KA$H")) {
                        holder.imgCardType.setImageResource(R.drawable.kash_color);
                    }
                }

                holder.tvPanNo.setText(tran.getMaskedCardNo());
                holder.tvPanNo.setTag(300);
                holder.tvTraceNo.setText("Trace No: " + tran.getTraceNo());
                holder.tvTraceNo.setTag(400);
                Log.i(TAG, tran.getResponseCode() + " " + tran.getResponseMessage() + " " + tran.getAuthCode());

                String apprCode = tran.getResponseCode() != null ? !tran.getResponseCode().equals("00") ? tran.getResponseMessage() != null ? tran.getResponseMessage() : "" :
                        tran.getAuthCode() != null ? tran.getAuthCode().length() > 0 ? "Appr Code: " + tran.getAuthCode() : "Approved" : "" : "";

                holder.tvApprCode.setText(apprCode);
                holder.tvApprCode.setTag(500);
                holder.tvApprCode.setTextColor(Color.BLACK);


                // Here the void marker follows the transaction type alone: visible for "2200",
                // case-insensitively, and hidden otherwise.
                if (tran.getTranType().equalsIgnoreCase("2200")) {
                    holder.imgVoid.setVisibility(View.VISIBLE);
                } else {
                    holder.imgVoid.setVisibility(View.INVISIBLE);
                }
            } else {
                // Other payment profiles use a Base64 logo stored per profile ID, falling back to a QR icon
                String bitmapString =getLogoURL(tran.getPaymentProfileID());
                // The stored string is Base64-decoded into image bytes and then into a Bitmap;
                // decodeByteArray returns null for bytes it cannot decode, which leaves the view
                // without an image.
                if(bitmapString!=null && !bitmapString.isEmpty()) {
                    byte[] decodedString = Base64.decode(bitmapString, Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    holder.imgCardType.setImageBitmap(decodedByte);
                }
                else {
                    holder.imgCardType.setImageResource(R.drawable.qr_code);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(200 , 200);
                    holder.imgCardType.setLayoutParams(layoutParams);
                }

                // Profiles other than "19" and "22" have no PAN line and are traced by mTrxId.
                holder.tvPanNo.setText("");
                holder.tvPanNo.setTag(300);
                holder.tvTraceNo.setText("Trace No: "+tran.getmTrxId());
                holder.tvTraceNo.setTag(400);
                // Same four-way status mapping, checked in a different order; the result is the
                // same because the codes are distinct.
                if (tran.getResponseCode().equalsIgnoreCase("00")) {
                    holder.tvApprCode.setText("APPROVED");
                    holder.tvApprCode.setTextColor(Color.parseColor("#0E9B0E"));
                }  else if (tran.getResponseCode().equalsIgnoreCase("XX")) {
                    holder.tvApprCode.setText("PENDING");
                    holder.tvApprCode.setTextColor(Color.parseColor("#FFA500"));

                }else if(tran.getResponseCode().equalsIgnoreCase("FF")){
                    holder.tvApprCode.setText("FAILED");
                    holder.tvApprCode.setTextColor(Color.RED);
                }else {
                    holder.tvApprCode.setText("UNKNOWN");
                    holder.tvApprCode.setTextColor(Color.BLACK);
                }
                holder.tvTraceNo.setTag(400);

                // As for vouchers, sub types "02" and "42" show the void marker regardless of the
                // response code.
                if (tran.getSubType().equals("02") || tran.getSubType().equals("42")) {
                    holder.imgVoid.setVisibility(View.VISIBLE);
                } else {
                    holder.imgVoid.setVisibility(View.INVISIBLE);
                }
            }
        }

        return view;
    }


    /**
     * Returns the date as two-digit day and short month name, for example 5 March gives "05 Mar"
     * in an English locale; if formatting throws, the empty string is returned.
     */
    private String formatDate(Date strDate) {
        SimpleDateFormat ndf;
        String dateformat = "";

        try {
            // The first pattern is replaced at once by applyPattern, so only "dd MMM" affects the
            // output, in the default locale.
            ndf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            ndf.applyPattern("dd MMM");
            dateformat = ndf.format(strDate);
        } catch (Exception e) {
        }

        return dateformat;
    }

    /**
     * Looks up the value stored under the payment profile ID in the private "bankBitMap"
     * preferences and returns null when there is no entry; the caller treats the value as Base64
     * image data.
     */
    private String getLogoURL(String mPaymentProfileID) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("bankBitMap", Context.MODE_PRIVATE);
        String bitmapString = sharedPreferences.getString(mPaymentProfileID, null);
        return bitmapString;
    }


}
