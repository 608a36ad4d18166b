/*
 * Shows a list of daily report entries, where each entry becomes either a header row (logo,
 * address, title) or a report row (host, MID, TID, date, time, then a count, currency and amount
 * for each transaction category plus a total). getView reuses a recycled row when its cached
 * ViewHolder matches the entry's kind, and inflates a fresh layout when it does not. The holder is
 * stored as the row's tag, so later calls skip findViewById. Each category group is shown or
 * hidden on every bind, so recycled rows never keep values from an earlier entry.
 */
package mpay.apps.guiadapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mpay.apps.dailyreport.DailyReportObject;
import mpay.apps.mpayconnect.R;

public class DailyListAdapter extends BaseAdapter
{
	/**
	 * The empty list set here is replaced in the constructor by the caller's list reference. Later
	 * changes the caller makes to that list show up in getCount and getView. A null list passed in
	 * makes getCount throw a NullPointerException.
	 */
	private ArrayList<DailyReportObject> droList = new ArrayList<DailyReportObject>();
	/**
	 * Used only as the context for View.inflate when a row layout has to be created.
	 */
	private Context context;
	
	/**
	 * Both arguments are stored as given and nothing is copied or checked. Rows are rendered in
	 * the list's own order, so headers must already sit at the positions where they should appear.
	 */
	public DailyListAdapter(Context context, ArrayList<DailyReportObject> reportList)
	{
		this.context = context;
		droList = reportList;
	}
	
	@Override
	public int getCount()
	{
		// The row count equals the list size, so an empty report list yields a list with no rows.
		return droList.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		// Returns the DailyReportObject itself. As with ArrayList.get, a position outside
		// 0..size-1 throws IndexOutOfBoundsException.
		return droList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Returns 0 for every position, so item ids do not tell rows apart.
		return 0;
	}
	
	/**
	 * Builds or reuses the row for one entry in three steps: obtain a holder (new or from the
	 * tag), make sure it matches the entry's kind, then bind the entry's values. BaseAdapter's
	 * default of a single view type is kept, so the list may hand back a header row for a report
	 * entry or the reverse. The second step exists to catch that case.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Becomes true only when the holder was filled from the layout that the current entry
		// needs.
		boolean isValidView;
		ViewHolder holder;		
		// The entry is read first because its isHeader flag picks the layout, the validity check
		// and the binding branch.
		DailyReportObject dro = droList.get(position);
		
		// A null convertView means nothing can be reused, so the layout matching the entry's kind
		// is inflated and its children are looked up once.
		if(convertView == null)
		{
			holder = new ViewHolder();
			
			if(dro.isHeader())
			{
				// Header layout: only the logo, address and title fields of the holder are filled,
				// and every report field stays null.
				convertView = View.inflate(context, R.layout.daily_report_header_view, null);
				
				// A non-null reportLogo is what later marks this holder as a header holder.
				holder.reportLogo = (ImageView)convertView.findViewById(R.id.reportLogo);
				holder.reportAddress 			= (TextView)convertView.findViewById(R.id.reportAddress);
				holder.reportTitle 				= (TextView)convertView.findViewById(R.id.reportTitle);
			}
			else
			{
				// Report layout: every group container and TextView is looked up, and the three
				// header fields stay null.
				convertView = View.inflate(context, R.layout.daily_report_view, null);
				
				// Group containers are kept as plain View because only their visibility is changed
				// during binding.
				holder.salesGroup = convertView.findViewById(R.id.reportSalesGroup);
				holder.refundGroup = convertView.findViewById(R.id.reportRefundGroup);
				holder.voidSalesGroup = convertView.findViewById(R.id.reportVoidSalesGroup);
				holder.voidRefundGroup = convertView.findViewById(R.id.reportVoidRefundGroup);
				holder.instantRewardGroup = convertView.findViewById(R.id.reportInstantRewardGroup);
				holder.pointRedemptionGroup = convertView.findViewById(R.id.reportPointRedemptionGroup);
				holder.valueRedemptionGroup = convertView.findViewById(R.id.reportValueRedemptionGroup);
				holder.giftCodeRedemptionGroup = convertView.findViewById(R.id.reportGiftCodeRedemptionGroup);
				holder.hotDealRedemptionGroup = convertView.findViewById(R.id.reportHotDealRedemptionGroup);
				holder.voidInstantRewardGroup = convertView.findViewById(R.id.reportVoidInstantRewardGroup);
				holder.voidPointRedemptionGroup = convertView.findViewById(R.id.reportVoidPointRedemptionGroup);
				holder.voidValueRedemptionGroup = convertView.findViewById(R.id.reportVoidValueRedemptionGroup);
				holder.voidGiftCodeRedemptionGroup = convertView.findViewById(R.id.reportVoidGiftCodeRedemptionGroup);
				holder.voidHotDealRedemptionGroup = convertView.findViewById(R.id.reportVoidHotDealRedemptionGroup);
				
				// A non-null reportHost is what later marks this holder as a report holder.
				holder.reportHost 				= (TextView)convertView.findViewById(R.id.reportHost);
				holder.reportMID 				= (TextView)convertView.findViewById(R.id.reportMid);
				holder.reportTID 				= (TextView)convertView.findViewById(R.id.reportTid);
				holder.reportDate 									= (TextView)convertView.findViewById(R.id.reportDate);
				holder.reportTime 									= (TextView)convertView.findViewById(R.id.reportTime);
				holder.reportSalesCNT							= (TextView)convertView.findViewById(R.id.reportSalesCNT);
				holder.reportSalesCUR 						= (TextView)convertView.findViewById(R.id.reportSalesCUR);
				holder.reportSalesAMT 						= (TextView)convertView.findViewById(R.id.reportSalesAMT);
				holder.reportRefundCNT						= (TextView)convertView.findViewById(R.id.reportRefundCNT); 
				holder.reportRefundCUR 					= (TextView)convertView.findViewById(R.id.reportRefundCUR);
				holder.reportRefundAMT 					= (TextView)convertView.findViewById(R.id.reportRefundAMT);
				
				holder.reportSaleVoidCNT					= (TextView)convertView.findViewById(R.id.reportSaleVoidCNT);
				holder.reportSaleVoidCUR					= (TextView)convertView.findViewById(R.id.reportSaleVoidCUR); 
				holder.reportSaleVoidAMT 				= (TextView)convertView.findViewById(R.id.reportSaleVoidAMT);
				holder.reportRefundVoidCNT					= (TextView)convertView.findViewById(R.id.reportRefundVoidCNT);
				holder.reportRefundVoidCUR					= (TextView)convertView.findViewById(R.id.reportRefundVoidCUR);
				holder.reportRefundVoidAMT				= (TextView)convertView.findViewById(R.id.reportRefundVoidAMT);
				
				holder.reportInstantRewardCNT = (TextView)convertView.findViewById(R.id.reportInstantRewardCNT);
				holder.reportInstantRewardCUR				= (TextView)convertView.findViewById(R.id.reportInstantRewardCUR); 
				holder.reportInstantRewardAMT				= (TextView)convertView.findViewById(R.id.reportInstantRewardAMT);
				
				holder.reportPointRedemptionCNT		= (TextView)convertView.findViewById(R.id.reportPointRedemptionCNT);
				holder.reportPointRedemptionCUR			= (TextView)convertView.findViewById(R.id.reportPointRedemptionCUR); 
				holder.reportPointRedemptionAMT		= (TextView)convertView.findViewById(R.id.reportPointRedemptionAMT);
				
				holder.reportValueRedemptionCNT		= (TextView)convertView.findViewById(R.id.reportValueRedemptionCNT);
				holder.reportValueRedemptionCUR			= (TextView)convertView.findViewById(R.id.reportValueRedemptionCUR); 
				holder.reportValueRedemptionAMT		= (TextView)convertView.findViewById(R.id.reportValueRedemptionAMT);
				
				holder.reportGiftCodeRedemptionCNT		= (TextView)convertView.findViewById(R.id.reportGiftCodeRedemptionCNT);
				holder.reportGiftCodeRedemptionCUR			= (TextView)convertView.findViewById(R.id.reportGiftCodeRedemptionCUR); 
				holder.reportGiftCodeRedemptionAMT		= (TextView)convertView.findViewById(R.id.reportGiftCodeRedemptionAMT);
				
				holder.reportHotDealRedemptionCNT		= (TextView)convertView.findViewById(R.id.reportHotDealRedemptionCNT);
				holder.reportHotDealRedemptionCUR			= (TextView)convertView.findViewById(R.id.reportHotDealRedemptionCUR); 
				holder.reportHotDealRedemptionAMT		= (TextView)convertView.findViewById(R.id.reportHotDealRedemptionAMT);
				
				holder.reportVoidInstantRewardCNT = (TextView)convertView.findViewById(R.id.reportVoidInstantRewardCNT);
				holder.reportVoidInstantRewardCUR				= (TextView)convertView.findViewById(R.id.reportVoidInstantRewardCUR); 
				holder.reportVoidInstantRewardAMT				= (TextView)convertView.findViewById(R.id.reportVoidInstantRewardAMT);
				
				holder.reportVoidPointRedemptionCNT		= (TextView)convertView.findViewById(R.id.reportVoidPointRedemptionCNT);
				holder.reportVoidPointRedemptionCUR			= (TextView)convertView.findViewById(R.id.reportVoidPointRedemptionCUR); 
				holder.reportVoidPointRedemptionAMT		= (TextView)convertView.findViewById(R.id.reportVoidPointRedemptionAMT);
				
				holder.reportVoidValueRedemptionCNT		= (TextView)convertView.findViewById(R.id.reportVoidValueRedemptionCNT);
				holder.reportVoidValueRedemptionCUR			= (TextView)convertView.findViewById(R.id.reportVoidValueRedemptionCUR); 
				holder.reportVoidValueRedemptionAMT		= (TextView)convertView.findViewById(R.id.reportVoidValueRedemptionAMT);
				
				holder.reportVoidGiftCodeRedemptionCNT		= (TextView)convertView.findViewById(R.id.reportVoidGiftCodeRedemptionCNT);
				holder.reportVoidGiftCodeRedemptionCUR			= (TextView)convertView.findViewById(R.id.reportVoidGiftCodeRedemptionCUR); 
				holder.reportVoidGiftCodeRedemptionAMT		= (TextView)convertView.findViewById(R.id.reportVoidGiftCodeRedemptionAMT);
				
				holder.reportVoidHotDealRedemptionCNT		= (TextView)convertView.findViewById(R.id.reportVoidHotDealRedemptionCNT);
				holder.reportVoidHotDealRedemptionCUR			= (TextView)convertView.findViewById(R.id.reportVoidHotDealRedemptionCUR); 
				holder.reportVoidHotDealRedemptionAMT		= (TextView)convertView.findViewById(R.id.reportVoidHotDealRedemptionAMT);
				
				holder.reportTotalCNT									= (TextView)convertView.findViewById(R.id.reportTotalCNT);
				holder.reportTotalCUR 								= (TextView)convertView.findViewById(R.id.reportTotalCUR);
				holder.reportTotalAMT 								= (TextView)convertView.findViewById(R.id.reportTotalAMT);
			}
			
			// Storing the holder on the view lets a recycled row give back its children without
			// another findViewById pass.
			convertView.setTag(holder);
		}
		else
		{
			// Assumes every recycled view came from this adapter and carries a ViewHolder tag. A
			// view without one would give a null holder and fail at the validity check.
			holder = (ViewHolder)convertView.getTag();
		}
		
		// A recycled view may have been inflated for the other row type (header vs. report)
		isValidView = false;
		
		// The check works because each inflation branch fills only its own fields. A header entry
		// needs reportLogo to be set, and a report entry needs reportHost to be set.
		if(dro.isHeader())
		{
			if(holder.reportLogo != null)
				isValidView = true;
		}
		else
		{
			if(holder.reportHost != null)
				isValidView = true;
		}
		
		// On a kind mismatch the recycled view is dropped and a new row is inflated exactly as in
		// the first-time path above. Changes to either layout's lookups must be made in both
		// places.
		if(!isValidView)
		{
			// Logs at info level under the tag "test" every time a recycled row of the wrong kind
			// is replaced.
			Log.i("test", "Invalid View detected");
			holder = new ViewHolder();
			
			if(dro.isHeader())
			{
				convertView = View.inflate(context, R.layout.daily_report_header_view, null);
				
				holder.reportLogo = (ImageView)convertView.findViewById(R.id.reportLogo);
				holder.reportAddress 			= (TextView)convertView.findViewById(R.id.reportAddress);
				holder.reportTitle 				= (TextView)convertView.findViewById(R.id.reportTitle);
			}
			else
			{
				convertView = View.inflate(context, R.layout.daily_report_view, null);
				
				holder.salesGroup = convertView.findViewById(R.id.reportSalesGroup);
				holder.refundGroup = convertView.findViewById(R.id.reportRefundGroup);
				holder.voidSalesGroup = convertView.findViewById(R.id.reportVoidSalesGroup);
				holder.voidRefundGroup = convertView.findViewById(R.id.reportVoidRefundGroup);
				holder.instantRewardGroup = convertView.findViewById(R.id.reportInstantRewardGroup);
				holder.pointRedemptionGroup = convertView.findViewById(R.id.reportPointRedemptionGroup);
				holder.valueRedemptionGroup = convertView.findViewById(R.id.reportValueRedemptionGroup);
				holder.giftCodeRedemptionGroup = convertView.findViewById(R.id.reportGiftCodeRedemptionGroup);
				holder.hotDealRedemptionGroup = convertView.findViewById(R.id.reportHotDealRedemptionGroup);
				holder.voidInstantRewardGroup = convertView.findViewById(R.id.reportVoidInstantRewardGroup);
				holder.voidPointRedemptionGroup = convertView.findViewById(R.id.reportVoidPointRedemptionGroup);
				holder.voidValueRedemptionGroup = convertView.findViewById(R.id.reportVoidValueRedemptionGroup);
				holder.voidGiftCodeRedemptionGroup = convertView.findViewById(R.id.reportVoidGiftCodeRedemptionGroup);
				holder.voidHotDealRedemptionGroup = convertView.findViewById(R.id.reportVoidHotDealRedemptionGroup);
				
				holder.reportHost 				= (TextView)convertView.findViewById(R.id.reportHost);
				holder.reportMID 				= (TextView)convertView.findViewById(R.id.reportMid);
				holder.reportTID 				= (TextView)convertView.findViewById(R.id.reportTid);
				holder.reportDate 									= (TextView)convertView.findViewById(R.id.reportDate);
				holder.reportTime 									= (TextView)convertView.findViewById(R.id.reportTime);
				holder.reportSalesCNT							= (TextView)convertView.findViewById(R.id.reportSalesCNT);
				holder.reportSalesCUR 						= (TextView)convertView.findViewById(R.id.reportSalesCUR);
				holder.reportSalesAMT 						= (TextView)convertView.findViewById(R.id.reportSalesAMT);
				holder.reportRefundCNT						= (TextView)convertView.findViewById(R.id.reportRefundCNT); 
				holder.reportRefundCUR 					= (TextView)convertView.findViewById(R.id.reportRefundCUR);
				holder.reportRefundAMT 					= (TextView)convertView.findViewById(R.id.reportRefundAMT);
				
				holder.reportSaleVoidCNT					= (TextView)convertView.findViewById(R.id.reportSaleVoidCNT);
				holder.reportSaleVoidCUR					= (TextView)convertView.findViewById(R.id.reportSaleVoidCUR); 
				holder.reportSaleVoidAMT 				= (TextView)convertView.findViewById(R.id.reportSaleVoidAMT);
				holder.reportRefundVoidCNT					= (TextView)convertView.findViewById(R.id.reportRefundVoidCNT);
				holder.reportRefundVoidCUR					= (TextView)convertView.findViewById(R.id.reportRefundVoidCUR);
				holder.reportRefundVoidAMT				= (TextView)convertView.findViewById(R.id.reportRefundVoidAMT);
				
				holder.reportInstantRewardCNT = (TextView)convertView.findViewById(R.id.reportInstantRewardCNT);
				holder.reportInstantRewardCUR				= (TextView)convertView.findViewById(R.id.reportInstantRewardCUR); 
				holder.reportInstantRewardAMT				= (TextView)convertView.findViewById(R.id.reportInstantRewardAMT);
				
				holder.reportPointRedemptionCNT		= (TextView)convertView.findViewById(R.id.reportPointRedemptionCNT);
				holder.reportPointRedemptionCUR			= (TextView)convertView.findViewById(R.id.reportPointRedemptionCUR); 
				holder.reportPointRedemptionAMT		= (TextView)convertView.findViewById(R.id.reportPointRedemptionAMT);
				
				holder.reportValueRedemptionCNT		= (TextView)convertView.findViewById(R.id.reportValueRedemptionCNT);
				holder.reportValueRedemptionCUR			= (TextView)convertView.findViewById(R.id.reportValueRedemptionCUR); 
				holder.reportValueRedemptionAMT		= (TextView)convertView.findViewById(R.id.reportValueRedemptionAMT);
				
				holder.reportGiftCodeRedemptionCNT		= (TextView)convertView.findViewById(R.id.reportGiftCodeRedemptionCNT);
				holder.reportGiftCodeRedemptionCUR			= (TextView)convertView.findViewById(R.id.reportGiftCodeRedemptionCUR); 
				holder.reportGiftCodeRedemptionAMT		= (TextView)convertView.findViewById(R.id.reportGiftCodeRedemptionAMT);
				
				holder.reportHotDealRedemptionCNT		= (TextView)convertView.findViewById(R.id.reportHotDealRedemptionCNT);
				holder.reportHotDealRedemptionCUR			= (TextView)convertView.findViewById(R.id.reportHotDealRedemptionCUR); 
				holder.reportHotDealRedemptionAMT		= (TextView)convertView.findViewById(R.id.reportHotDealRedemptionAMT);
				
				holder.reportVoidInstantRewardCNT = (TextView)convertView.findViewById(R.id.reportVoidInstantRewardCNT);
				holder.reportVoidInstantRewardCUR				= (TextView)convertView.findViewById(R.id.reportVoidInstantRewardCUR); 
				holder.reportVoidInstantRewardAMT				= (TextView)convertView.findViewById(R.id.reportVoidInstantRewardAMT);
				
				holder.reportVoidPointRedemptionCNT		= (TextView)convertView.findViewById(R.id.reportVoidPointRedemptionCNT);
				holder.reportVoidPointRedemptionCUR			= (TextView)convertView.findViewById(R.id.reportVoidPointRedemptionCUR); 
				holder.reportVoidPointRedemptionAMT		= (TextView)convertView.findViewById(R.id.reportVoidPointRedemptionAMT);
				
				holder.reportVoidValueRedemptionCNT		= (TextView)convertView.findViewById(R.id.reportVoidValueRedemptionCNT);
				holder.reportVoidValueRedemptionCUR			= (TextView)convertView.findViewById(R.id.reportVoidValueRedemptionCUR); 
				holder.reportVoidValueRedemptionAMT		= (TextView)convertView.findViewById(R.id.reportVoidValueRedemptionAMT);
				
				holder.reportVoidGiftCodeRedemptionCNT		= (TextView)convertView.findViewById(R.id.reportVoidGiftCodeRedemptionCNT);
				holder.reportVoidGiftCodeRedemptionCUR			= (TextView)convertView.findViewById(R.id.reportVoidGiftCodeRedemptionCUR); 
				holder.reportVoidGiftCodeRedemptionAMT		= (TextView)convertView.findViewById(R.id.reportVoidGiftCodeRedemptionAMT);
				
				holder.reportVoidHotDealRedemptionCNT		= (TextView)convertView.findViewById(R.id.reportVoidHotDealRedemptionCNT);
				holder.reportVoidHotDealRedemptionCUR			= (TextView)convertView.findViewById(R.id.reportVoidHotDealRedemptionCUR); 
				holder.reportVoidHotDealRedemptionAMT		= (TextView)convertView.findViewById(R.id.reportVoidHotDealRedemptionAMT);
				
				holder.reportTotalCNT									= (TextView)convertView.findViewById(R.id.reportTotalCNT);
				holder.reportTotalCUR 								= (TextView)convertView.findViewById(R.id.reportTotalCUR);
				holder.reportTotalAMT 								= (TextView)convertView.findViewById(R.id.reportTotalAMT);
			}
			
			// The new holder replaces the tag on the freshly inflated view, so the next reuse of
			// this view passes the check for this kind.
			convertView.setTag(holder);
		}
		
		// Binding runs for both new and reused rows. Every field that a row kind shows is written
		// here, so nothing from a previous entry stays visible.
		if(dro.isHeader())
		{
			holder.reportLogo.setImageBitmap(dro.getReportLogo());
			holder.reportAddress.setText(dro.getReportAddress());
			holder.reportTitle.setText(dro.getReportTitle());
		}
		else
		{
			// Report rows prefix each identifying value with a fixed label. For example, host
			// "ABC" is shown as "Host: ABC".
			holder.reportHost.setText("Host: " + dro.getReportHost());
			holder.reportMID.setText("MID: " + dro.getReportMID());
			holder.reportTID.setText("TID: " + dro.getReportTID());
			holder.reportDate.setText("Date: " + dro.getReportDate());
			holder.reportTime.setText("Time: " + dro.getReportTime());
			
			// Each category follows the same pattern. If the entry reports that the category
			// exists, its group is made VISIBLE and filled with count, currency and amount;
			// otherwise it is set to GONE. Setting GONE explicitly matters because a recycled row
			// may have shown that group for the previous entry.
			if(dro.isSalesExist())
			{
				holder.salesGroup.setVisibility(View.VISIBLE);
				holder.reportSalesCNT.setText(String.valueOf(dro.getSalesCount()));
				holder.reportSalesCUR.setText(dro.getCurrency());
				// String.format with "%.2f" rounds to two decimals using the default locale. For
				// example, 1234.5 becomes "1234.50" with no grouping separator, and some locales
				// use a comma as the decimal mark.
				holder.reportSalesAMT.setText(String.format("%.2f", dro.getTotalSale()));	
			}
			else
			{
				holder.salesGroup.setVisibility(View.GONE);
			}
			
			// Refunds use the same show-or-hide pattern, with the refund count and refund total.
			if(dro.isRefundExist())
			{
				holder.refundGroup.setVisibility(View.VISIBLE);
				holder.reportRefundCNT.setText(String.valueOf(dro.getRefundCount()));
				holder.reportRefundCUR.setText(dro.getCurrency());
				holder.reportRefundAMT.setText(String.format("%.2f", dro.getTotalRefund()));	
			}
			else
			{
				holder.refundGroup.setVisibility(View.GONE);
			}
			
			// Sale voids are shown in the voidSalesGroup, with their own count and total.
			if(dro.isSalesVoidExist())
			{
				holder.voidSalesGroup.setVisibility(View.VISIBLE);
				holder.reportSaleVoidCNT.setText(String.valueOf(dro.getSalesVoidCount()));
				holder.reportSaleVoidCUR.setText(dro.getCurrency());
				holder.reportSaleVoidAMT.setText(String.format("%.2f", dro.getTotalSaleVoid()));	
			}
			else
			{
				holder.voidSalesGroup.setVisibility(View.GONE);
			}
			
			if(dro.isRefundVoidExist())
			{
				holder.voidRefundGroup.setVisibility(View.VISIBLE);
				holder.reportRefundVoidCNT.setText(String.valueOf(dro.getRefundVoidCount()));
				holder.reportRefundVoidCUR.setText(dro.getCurrency());
				holder.reportRefundVoidAMT.setText(String.format("%.2f", dro.getTotalRefundVoid()));	
			}
			else
			{
				holder.voidRefundGroup.setVisibility(View.GONE);
			}
			
			if(dro.isRefundVoidExist())
			{
				holder.voidRefundGroup.setVisibility(View.VISIBLE);
				holder.reportRefundVoidCNT.setText(String.valueOf(dro.getRefundVoidCount()));
				holder.reportRefundVoidCUR.setText(dro.getCurrency());
				holder.reportRefundVoidAMT.setText(String.format("%.2f", dro.getTotalRefundVoid()));	
			}
			else
			{
				holder.voidRefundGroup.setVisibility(View.GONE);
			}
			
			// The reward and redemption categories follow, each with a plain group and a matching
			// void group further down, checked through the getIs...Exist methods.
			if(dro.getIsInstantRewardExist())
			{
				holder.instantRewardGroup.setVisibility(View.VISIBLE);
				holder.reportInstantRewardCNT.setText(String.valueOf(dro.getInstantRewardCount()));
				holder.reportInstantRewardCUR.setText(dro.getCurrency());
				holder.reportInstantRewardAMT.setText(String.format("%.2f", dro.getTotalInstantReward()));	
			}
			else
			{
				holder.instantRewardGroup.setVisibility(View.GONE);
			}
			
			if(dro.getIsPointRedemptionExist())
			{
				holder.pointRedemptionGroup.setVisibility(View.VISIBLE);
				holder.reportPointRedemptionCNT.setText(String.valueOf(dro.getPointRedemptionCount()));
				// Point redemptions show the literal "POINT" in the currency column instead of the
				// entry's currency, and the same holds for the point redemption void group.
				holder.reportPointRedemptionCUR.setText("POINT");
				holder.reportPointRedemptionAMT.setText(String.format("%.2f", dro.getTotalPointRedemption()));	
			}
			else
			{
				holder.pointRedemptionGroup.setVisibility(View.GONE);
			}
			
			// Value, gift code and hot deal redemptions and their voids all use the entry's
			// currency.
			if(dro.getIsValueRedemptionExist())
			{
				holder.valueRedemptionGroup.setVisibility(View.VISIBLE);
				holder.reportValueRedemptionCNT.setText(String.valueOf(dro.getValueRedemptionCount()));
				holder.reportValueRedemptionCUR.setText(dro.getCurrency());
				holder.reportValueRedemptionAMT.setText(String.format("%.2f", dro.getTotalValueRedemption()));	
			}
			else
			{
				holder.valueRedemptionGroup.setVisibility(View.GONE);
			}
			
			if(dro.getIsGiftCodeRedemptionExist())
			{
				holder.giftCodeRedemptionGroup.setVisibility(View.VISIBLE);
				holder.reportGiftCodeRedemptionCNT.setText(String.valueOf(dro.getGiftCodeRedemptionCount()));
				holder.reportGiftCodeRedemptionCUR.setText(dro.getCurrency());
				holder.reportGiftCodeRedemptionAMT.setText(String.format("%.2f", dro.getTotalGiftCodeRedemption()));	
			}
			else
			{
				holder.giftCodeRedemptionGroup.setVisibility(View.GONE);
			}
			
			if(dro.getIsHotDealRedemptionExist())
			{
				holder.hotDealRedemptionGroup.setVisibility(View.VISIBLE);
				holder.reportHotDealRedemptionCNT.setText(String.valueOf(dro.getHotDealRedemptionCount()));
				holder.reportHotDealRedemptionCUR.setText(dro.getCurrency());
				holder.reportHotDealRedemptionAMT.setText(String.format("%.2f", dro.getTotalHotDealRedemption()));	
			}
			else
			{
				holder.hotDealRedemptionGroup.setVisibility(View.GONE);
			}
			
			// The void groups for the five reward and redemption categories are shown or hidden
			// independently of the matching non-void groups.
			if(dro.getIsInstantRewardVoidExist())
			{
				holder.voidInstantRewardGroup.setVisibility(View.VISIBLE);
				holder.reportVoidInstantRewardCNT.setText(String.valueOf(dro.getInstantRewardVoidCount()));
				holder.reportVoidInstantRewardCUR.setText(dro.getCurrency());
				holder.reportVoidInstantRewardAMT.setText(String.format("%.2f", dro.getTotalInstantRewardVoid()));	
			}
			else
			{
				holder.voidInstantRewardGroup.setVisibility(View.GONE);
			}
			
			if(dro.getIsPointRedemptionVoidExist())
			{
				holder.voidPointRedemptionGroup.setVisibility(View.VISIBLE);
				holder.reportVoidPointRedemptionCNT.setText(String.valueOf(dro.getPointRedemptionVoidCount()));
				holder.reportVoidPointRedemptionCUR.setText("POINT");
				holder.reportVoidPointRedemptionAMT.setText(String.format("%.2f", dro.getTotalPointRedemptionVoid()));	
			}
			else
			{
				holder.voidPointRedemptionGroup.setVisibility(View.GONE);
			}
			
			if(dro.getIsValueRedemptionVoidExist())
			{
				holder.voidValueRedemptionGroup.setVisibility(View.VISIBLE);
				holder.reportVoidValueRedemptionCNT.setText(String.valueOf(dro.getValueRedemptionVoidCount()));
				holder.reportVoidValueRedemptionCUR.setText(dro.getCurrency());
				holder.reportVoidValueRedemptionAMT.setText(String.format("%.2f", dro.getTotalValueRedemptionVoid()));	
			}
			else
			{
				holder.voidValueRedemptionGroup.setVisibility(View.GONE);
			}
			
			if(dro.getIsGiftCodeRedemptionVoidExist())
			{
				holder.voidGiftCodeRedemptionGroup.setVisibility(View.VISIBLE);
				holder.reportVoidGiftCodeRedemptionCNT.setText(String.valueOf(dro.getGiftCodeRedemptionVoidCount()));
				holder.reportVoidGiftCodeRedemptionCUR.setText(dro.getCurrency());
				holder.reportVoidGiftCodeRedemptionAMT.setText(String.format("%.2f", dro.getTotalGiftCodeRedemptionVoid()));	
			}
			else
			{
				holder.voidGiftCodeRedemptionGroup.setVisibility(View.GONE);
			}
			
			if(dro.getIsHotDealRedemptionVoidExist())
			{
				holder.voidHotDealRedemptionGroup.setVisibility(View.VISIBLE);
				holder.reportVoidHotDealRedemptionCNT.setText(String.valueOf(dro.getHotDealRedemptionVoidCount()));
				holder.reportVoidHotDealRedemptionCUR.setText(dro.getCurrency());
				holder.reportVoidHotDealRedemptionAMT.setText(String.format("%.2f", dro.getTotalHotDealRedemptionVoid()));	
			}
			else
			{
				holder.voidHotDealRedemptionGroup.setVisibility(View.GONE);
			}
			
			// The total row's formula depends only on whether instant rewards exist. With them,
			// the total covers the reward and redemption categories; without them, it covers
			// sales, refunds and their voids. An entry with, say, only point redemptions therefore
			// gets the sales-based total.
			if(dro.getIsInstantRewardExist())
			{
				// The count adds the counts of all five reward and redemption categories and then
				// their void counts, so voids raise the count. For example, 3 instant rewards, 2
				// point redemptions and 1 instant reward void give 6.
				int totalCount = dro.getInstantRewardCount() + dro.getPointRedemptionCount() + dro.getValueRedemptionCount() + dro.getGiftCodeRedemptionCount() + dro.getHotDealRedemptionCount();
				totalCount = totalCount + dro.getInstantRewardVoidCount() + dro.getPointRedemptionVoidCount() + dro.getValueRedemptionVoidCount() + dro.getGiftCodeRedemptionVoidCount() + dro.getHotDealRedemptionVoidCount();
				// The amount adds instant reward, value, gift code and hot deal totals and then
				// subtracts their voids. Point redemption amounts are left out on both sides. For
				// example, 50.00 + 20.00 + 10.00 + 0.00 − 5.00 (instant reward void) = 75.00,
				// shown as "75.00".
				double totalAMT = dro.getTotalInstantReward() + dro.getTotalValueRedemption() + dro.getTotalGiftCodeRedemption() + dro.getTotalHotDealRedemption();
				totalAMT = totalAMT - dro.getTotalInstantRewardVoid() - dro.getTotalValueRedemptionVoid() - dro.getTotalGiftCodeRedemptionVoid() - dro.getTotalHotDealRedemptionVoid();
				
				holder.reportTotalCNT.setText(String.valueOf(totalCount));
				// The total row uses the entry's currency even though point amounts elsewhere are
				// labelled "POINT".
				holder.reportTotalCUR.setText(dro.getCurrency());
				holder.reportTotalAMT.setText(String.format("%.2f", totalAMT));	
			}
			else
			{
				// The count adds sales, refunds, sale voids and refund voids. For example, 10 + 2
				// + 1 + 1 = 14.
				holder.reportTotalCNT.setText(String.valueOf(dro.getSalesCount()+dro.getRefundCount()+dro.getSalesVoidCount()+dro.getRefundVoidCount()));
				holder.reportTotalCUR.setText(dro.getCurrency());
				// The net amount is sales − sale voids − refunds + refund voids. For example,
				// 100.00 − 20.00 − 30.00 + 5.00 = 55.00, shown as "55.00".
				holder.reportTotalAMT.setText(String.format("%.2f", (dro.getTotalSale()-dro.getTotalSaleVoid()-dro.getTotalRefund()+dro.getTotalRefundVoid())));
			}
		}
		
		// Returns either the recycled view or the one inflated above; the list should display
		// whichever object comes back.
		return convertView;
	}
		
	/**
	 * Caches a row's child views. One holder is filled for just one of the two layouts, and the
	 * fields of the other layout stay null. The null or non-null state of reportLogo and
	 * reportHost is how getView tells the two kinds apart.
	 */
	static class ViewHolder
	{
		/**
		 * reportAddress and reportTitle belong to header rows. All the others belong to report
		 * rows and are grouped in threes per category as count, currency and amount.
		 */
		TextView reportHost,
		reportMID,
		reportTID,
		reportDate,
		reportTime,
		reportSalesCNT,
		reportSalesCUR,
		reportSalesAMT,
		reportRefundCNT,
		reportRefundCUR,
		reportRefundAMT,
		reportSaleVoidCNT,
		reportSaleVoidCUR,
		reportSaleVoidAMT,
		reportRefundVoidCNT,
		reportRefundVoidCUR,
		reportRefundVoidAMT,
		reportInstantRewardCNT,
		reportInstantRewardCUR,
		reportInstantRewardAMT,
		reportPointRedemptionCNT,
		reportPointRedemptionCUR,
		reportPointRedemptionAMT,
		reportValueRedemptionCNT,
		reportValueRedemptionCUR,
		reportValueRedemptionAMT,
		reportGiftCodeRedemptionCNT,
		reportGiftCodeRedemptionCUR,
		reportGiftCodeRedemptionAMT,
		reportHotDealRedemptionCNT,
		reportHotDealRedemptionCUR,
		reportHotDealRedemptionAMT,
		reportVoidInstantRewardCNT,
		reportVoidInstantRewardCUR,
		reportVoidInstantRewardAMT,
		reportVoidPointRedemptionCNT,
		reportVoidPointRedemptionCUR,
		reportVoidPointRedemptionAMT,
		reportVoidValueRedemptionCNT,
		reportVoidValueRedemptionCUR,
		reportVoidValueRedemptionAMT,
		reportVoidGiftCodeRedemptionCNT,
		reportVoidGiftCodeRedemptionCUR,
		reportVoidGiftCodeRedemptionAMT,
		reportVoidHotDealRedemptionCNT,
		reportVoidHotDealRedemptionCUR,
		reportVoidHotDealRedemptionAMT,
		reportTotalCNT,
		reportTotalCUR,
		reportTotalAMT,
		reportAddress,
		reportTitle;
		
		/**
		 * Set only for header rows; a null value marks a report holder.
		 */
		ImageView reportLogo;
		/**
		 * The container for each category's count, currency and amount. getView toggles it between
		 * VISIBLE and GONE instead of clearing the text inside.
		 */
		View salesGroup,
		refundGroup,
		voidSalesGroup,
		voidRefundGroup,
		instantRewardGroup,
		pointRedemptionGroup,
		valueRedemptionGroup,
		giftCodeRedemptionGroup,
		hotDealRedemptionGroup,
		voidInstantRewardGroup,
		voidPointRedemptionGroup,
		voidValueRedemptionGroup,
		voidGiftCodeRedemptionGroup,
		voidHotDealRedemptionGroup;
	}
}
