/*
 * Backs a navigation drawer list that mixes Category headers with Item rows, and keeps headers
 * from being clicked. getView picks one of three Item layouts by title. "Name" shows the first
 * merchant's company name, and "POS" shows today's sales total with a currency plus buttons that
 * send broadcasts. Any other title shows its text and icon. Each built view is tagged with its
 * position, and the view at the active position is passed to MenuListener. getTodaySalesAmount
 * reads stored transactions and adds or subtracts those dated today according to their type codes.
 */
package mpay.apps.guiadapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mpay.apps.guidata.Category;
import mpay.apps.guidata.Item;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.mpaypro.entity.Merchant;
import mpay.apps.util.Util;

public class DrawerAdapter extends BaseAdapter
{
    private static final String TAG = DrawerAdapter.class.getName();

    public static interface MenuListener
    {
        void onActiveViewChanged(View v);
    }

    /**
     * Expected to hold only Category and Item objects, because getView casts anything that is not
     * a Category to Item.
     */
    private List<Object> mItems;

    private MenuListener mListener;

    /**
     * -1 matches no row, so MenuListener gets no callback until setActivePosition is called.
     */
    private int mActivePosition = -1;
    private Context mContext;

    /**
     * Points at the today-sale text of the most recently built POS row and is replaced each time
     * that row is built.
     */
    private TextView tvTodaySale;

    public DrawerAdapter(Context context, List<Object> items)
    {
        mContext = context;
        mItems = items;
    }

    /**
     * Swaps the list reference without calling notifyDataSetChanged, so the list shows the new
     * items only after that call or a redraw.
     */
    public void setItems(List<Object> items)
    {
        mItems = items;
    }

    public void setListener(MenuListener listener)
    {
        mListener = listener;
    }

    public void setActivePosition(int activePosition)
    {
        mActivePosition = activePosition;
    }

    @Override
    public int getCount()
    {
        return mItems.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row id is the position itself, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Item rows are type 0 and everything else is type 1, which must stay below the count of 2
        // from getViewTypeCount.
        return getItem(position) instanceof Item ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return getItem(position) instanceof Item;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // Returning false makes the list ask isEnabled for each row, which is what keeps Category
        // rows unclickable.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Log.i("", "position for menu " + position);
        View v = convertView;
        Object item = getItem(position);
        // Category rows reuse convertView because the separate view type ensures a recycled view
        // is also a category row. That layout's root must be a TextView for the cast below.
        if (item instanceof Category)
        {
            if (v == null)
            {
                v = LayoutInflater.from(mContext).inflate(R.layout.menu_row_category, parent, false);
            }

            ((TextView) v).setText(((Category) item).mTitle);

        }
        else
        {
            Log.i(TAG,"The position is "+position);

            Log.i("","the title is "+ ((Item) item).mTitle);

            // Item rows always inflate a fresh view and ignore convertView, because all three
            // layouts share one view type. The titles are compared without regard to case, so
            // "NAME" also selects the company header.
            if (((Item) item).mTitle.equalsIgnoreCase("Name"))
            {
                v = LayoutInflater.from(mContext).inflate(R.layout.company_header, parent, false);

                ArrayList<Merchant> merchantList = new ArrayList<Merchant>();

                Merchant objMerchant = new Merchant(mContext);
                merchantList = objMerchant.getMerchantData();

                // With no merchant record, the header keeps whatever text its layout defines.
                if(merchantList.size() > 0) {

                    String CompanyName = merchantList.get(0).getCompanyName();

                    TextView tv = (TextView) v.findViewById(R.id.tvCompanyName);
                    tv.setText(CompanyName);
                }

            }
            else if (((Item) item).mTitle.equalsIgnoreCase("POS"))
            {
                v = LayoutInflater.from(mContext).inflate(R.layout.menu_drawer, parent, false);

                tvTodaySale = (TextView) v.findViewById(R.id.tvTodaySale);
                // Recomputed on every bind, so the total follows the stored transactions each time
                // the drawer redraws.
                double totalAmount = getTodaySalesAmount();

                if (Util.isParcelpay)
                {
                    // For example, a total of 12.5 shows as "MYR 12.50". String.format uses the
                    // default locale, so the decimal separator follows the device.
                    tvTodaySale.setText(String.format("%s %.2f", "MYR", totalAmount));
                }
                else
                {
                    ArrayList<Bank> bankObjList = new ArrayList<Bank>();

                    Bank objBank = new Bank(mContext);
                    bankObjList = objBank.getBankData("A");

                    // If getBankData("A") returns nothing, the sale text keeps its layout default
                    // and shows no amount.
                    if(bankObjList.size() > 0) {

                        tvTodaySale.setText(String.format("%s %.2f", bankObjList.get(0).getCurrencyName(), totalAmount));
                    }

                }

                // Each button sends the same broadcast action, and the receiver tells them apart
                // by "Function": 4 details, 0 sales, 1 transaction logs, 2 merchant information, 3 POS.
                v.findViewById(R.id.btnViewDetails).setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        Log.i("", "View Details Clicked");
                        Intent intent = new Intent();
                        intent.setAction("mpay.apps.MasterActivity");
                        intent.putExtra("Function", 4);
                        mContext.sendBroadcast(intent);

                    }

                });
                v.findViewById(R.id.btnSales).setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        Log.i("", "Reset Clicked");
                        Intent intent = new Intent();
                        intent.setAction("mpay.apps.MasterActivity");
                        intent.putExtra("Function", 0);
                        mContext.sendBroadcast(intent);

                    }

                });
                v.findViewById(R.id.btnCustomer).setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        Log.i("", "Customer Clicked");
                        Intent intent = new Intent();
                        intent.setAction("mpay.apps.MasterActivity");
                        intent.putExtra("Function", 1);
                        mContext.sendBroadcast(intent);

                    }

                });
                v.findViewById(R.id.btnProduct).setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        Log.i("", "Product Clicked");
                        Intent intent = new Intent();
                        intent.setAction("mpay.apps.MasterActivity");
                        intent.putExtra("Function", 2);
                        mContext.sendBroadcast(intent);
                    }

                });
                v.findViewById(R.id.btnTips).setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        Log.i("", "Tips Clicked");
                        Intent intent = new Intent();
                        intent.setAction("mpay.apps.MasterActivity");
                        intent.putExtra("Function", 3);
                        mContext.sendBroadcast(intent);
                    }

                });

            }
            else
            {
                v = LayoutInflater.from(mContext).inflate(R.layout.menu_row_item, parent, false);

                TextView tv = (TextView) v.findViewById(R.id.tvMenuText);

                tv.setText(((Item) item).mTitle);
                tv.setCompoundDrawablesWithIntrinsicBounds(((Item) item).mIconRes, 0, 0, 0);

            }
        }

        // Stores the position under the mdActiveViewPosition key so code handed this view can tell
        // which row it is.
        v.setTag(R.id.mdActiveViewPosition, position);

        // Fires each time the active row is bound, so the listener can be called several times for
        // the same position.
        if (position == mActivePosition)
        {
            mListener.onActiveViewChanged(v);
        }
        return v;
    }

    /**
     * Sums the amounts of today's transactions that carry response code "00", adding or
     * subtracting by transaction type and subtype.
     */
    public double getTodaySalesAmount()
    {
        double totalAmount = 0;
        Date today = new Date();
        String dateFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        // Only the calendar date is compared, not the time. A sale at 23:59 the previous day
        // formats to a different string and is skipped.
        String todayDate = sdf.format(today);

        // Rows with any other response code are never loaded, so they never affect the total.
        ArrayList<MasterTrans> transList = new MasterTrans(this.mContext)
                .getMasterTransDataByResponseCode("00");

        if (transList.size() > 0)
        {
            for (int i = 0; i < transList.size(); i++)
            {
                MasterTrans tranObj = transList.get(i);

                if (sdf.format(transList.get(i).getSaleDateTime()).equals(todayDate))
                {
                    // The first matching branch wins. A "0200"/"00" row is added here even when
                    // its name type is MBBORS.
                    if (tranObj.getTranType().equalsIgnoreCase("0200")
                            && tranObj.getSubType().equalsIgnoreCase("00"))
                    {
                        totalAmount = totalAmount + tranObj.getAmount();

                    }
                    else if (tranObj.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_MBBORS)
                    {
                        if (tranObj.getTranType().equalsIgnoreCase("0200"))
                        {
                            if (tranObj.getSubType().equalsIgnoreCase("01")
                                    || tranObj.getSubType().equalsIgnoreCase("22")
                                    || tranObj.getSubType().equalsIgnoreCase("43"))
                            {
                                totalAmount = totalAmount + tranObj.getAmount();
                            }
                        }

                    }
                    else if ((tranObj.getTranType().equals("0200") && (tranObj.getSubType().equals("02") || tranObj
                            .getSubType().equals("42")))
                            || (tranObj.getTranType().equals("0400") && tranObj.getSubType().equals("00"))
                            || tranObj.getTranType().equalsIgnoreCase("2200"))
                    {
                        // these transactions do not change today's total
                    }
                    else if (tranObj.getTranType().equals("0200") && tranObj.getSubType().equals("32"))
                    {
                        // For example, today's "0200"/"00" rows of 10.00 and 5.00 plus a
                        // "0200"/"32" row of 3.00 give 12.00. Codes that match no branch leave the
                        // total unchanged.
                        totalAmount = totalAmount - tranObj.getAmount();

                    }

                }

            }
        }

        return totalAmount;
    }

}
