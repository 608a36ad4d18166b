/*
 * Shows one summary row per map in the list, filling the day, date, count and sales text from the
 * map's string values. The row whose "isToday" value equals "true" in any case is highlighted
 * light blue, and every other row is white. Supplied row views are reused. The four TextView
 * fields are looked up again on each call, so they only refer to the row most recently bound.
 */
package mpay.apps.guiadapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import mpay.apps.mpayconnect.R;

public class SummaryListAdapter extends BaseAdapter
{

    Activity activity;
    public ArrayList<HashMap<String, String>> list;
    TextView txtDate;
    TextView txtDay;
    TextView txtCount;
    TextView txtSales;

    public SummaryListAdapter(Activity activity, ArrayList<HashMap<String, String>> list)
    {
        super();
        this.activity = activity;
        this.list = list;
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Object getItem(int position)
    {
        return list.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        LayoutInflater inflater = activity.getLayoutInflater();
        if (convertView == null)
        {

            // Inflating with a null parent means the layout parameters declared on the row's root
            // are not applied.
            convertView = inflater.inflate(R.layout.summary_row, null);
            //day, date, count , sales
            txtDay = (TextView) convertView.findViewById(R.id.summary_day);
            txtDate = (TextView) convertView.findViewById(R.id.summary_date);
            txtCount = (TextView) convertView.findViewById(R.id.summary_count);
            txtSales = (TextView) convertView.findViewById(R.id.summary_sales);


        }
        else
        {
            txtDay = (TextView) convertView.findViewById(R.id.summary_day);
            txtDate = (TextView) convertView.findViewById(R.id.summary_date);
            txtCount = (TextView) convertView.findViewById(R.id.summary_count);
            txtSales = (TextView) convertView.findViewById(R.id.summary_sales);
        }

        HashMap<String, String> map = list.get(position);

        txtDay.setText(map.get("day"));
        txtDate.setText(map.get("date"));
        txtCount.setText(map.get("count"));
        txtSales.setText(map.get("sales"));

        // Both branches set a colour because a recycled view may still carry the other row's
        // background.
        if (map.get("isToday").equalsIgnoreCase("true"))
        {
            convertView.setBackgroundColor(Color.parseColor("#cce9ff"));
        }
        else
        {
            convertView.setBackgroundColor(Color.WHITE);
        }

        return convertView;
    }
}
