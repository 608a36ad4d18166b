/*
 * Stores name-to-link pairs for web-service endpoints in a local SQLite table through ORMLite, and
 * looks up an endpoint's link from a fixed set of keys. Constructing an instance with a Context
 * sets the class-wide database helper, which every query, insert and delete then reads. That
 * constructor must therefore run before any of them, including the static list method. A lookup
 * goes from an enum constant, through a switch that maps it to the stored name, to a full-table
 * read that is scanned for the first row whose name matches, ignoring case.
 */
package mpay.apps.mpaypro.entity;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "CustomUrl")
public class CustomUrl {

    /**
     * The database assigns this key when a row is created, and ORMLite writes the new value back
     * into the object passed to create.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String urlLink;

    @DatabaseField
    private String urlName;
    /**
     * Shared by all instances and by the static method; each context constructor replaces it, so
     * the most recently constructed object decides which helper every call uses.
     */
    static DatabaseHelper helper;

    /**
     * Fetched again from the helper at the start of each database method rather than reused from
     * an earlier call.
     */
    private static Dao<CustomUrl, Integer> customUrlDao;

    private static final String TAG = Product.class.getName();

    public void setId(int customUrlId) {
        this.id = customUrlId;
    }

    public void setUrlLink(String customUrlLink) {
        this.urlLink = customUrlLink;
    }

    public void setUrlName(String customUrlName) {
        this.urlName = customUrlName;
    }

    public int getId() {
        return this.id;
    }

    public String getUrlLink() {
        return this.urlLink;
    }

    public String getUrlName() {
        return this.urlName;
    }

    Context context;

    public CustomUrl(Context mContext) {

        helper = new DatabaseHelper(mContext);
        context = mContext;
    }

    /**
     * ORMLite needs this no-argument constructor to build objects from query results; objects made
     * this way leave the shared helper untouched.
     */
    public CustomUrl() {

    }

    /**
     * To get full list of custom url
     */
    public static ArrayList<CustomUrl> getCustomUrlData() {

        List<CustomUrl> customUrlList = new ArrayList<>();

        try {

            // Reads the static helper, so this throws NullPointerException if no context
            // constructor has run yet.
            customUrlDao = helper.getCustUrlDao();
            QueryBuilder<CustomUrl, Integer> builder = customUrlDao
                    .queryBuilder();

            // A builder with no where clause selects every row of the table.
            PreparedQuery<CustomUrl> preparedQuery = builder.prepare();

            customUrlList = customUrlDao.query(preparedQuery);

        } catch (SQLException ex) {
            // On a database error the stack trace is printed and the empty list created above is
            // returned, so callers cannot tell a failure from an empty table.
            ex.printStackTrace();
        }

        return (ArrayList) customUrlList;
    }

    /**
     * To insert a custom url into CustomUrl table
     */
    public boolean addCustomUrl(CustomUrl newCustomUrlObj) {
        // Starts true and turns false only when the insert throws SQLException; name and link are
        // stored as given, with no check for an existing row of the same name.
        boolean status = true;
        try {

            customUrlDao = helper.getCustUrlDao();

            customUrlDao.create(newCustomUrlObj);

            Log.i("mpay", "The new data" + newCustomUrlObj.getUrlName() + " : " + newCustomUrlObj.getUrlLink());

        } catch (SQLException e) {
            e.printStackTrace();
            status = false;
        }
        return status;
    }

    /**
     * To delete all customUrl data
     */
    public boolean deleteAllCustomUrl() {
        boolean status = true;

        try {
            customUrlDao = helper.getCustUrlDao();
            DeleteBuilder<CustomUrl, Integer> deleteBuilder = customUrlDao
                    .deleteBuilder();

            // No where clause is set, so this removes every row; the count of removed rows is only
            // logged, and success is reported even when it is zero.
            int deleteStatus = deleteBuilder.delete();

            Log.i(TAG, "Delete is " + deleteStatus);

        } catch (SQLException e) {
            e.printStackTrace();
            status = false;
        }
        return status;
    }

    /**
     * Maps each enum constant to the urlName string stored in the table. Most map to their own
     * constant name, but five differ: getTraceNoURL gives retrievetracenumUrl, getUpdateRegIDURL
     * gives updateRegIDURL, versionChecking gives appVersionValidate, alipayService gives
     * alipayServiceURL and gcmTokenUpdateURL gives updateTokenURL. A constant added to the enum
     * without a case here gets the empty name back.
     */
    private String getWebServiceUrlName(customUrlLinkName customUrlLinkNameObj) {
        String requiredUrlName = "";
        // Switching on a null argument throws NullPointerException.
        switch (customUrlLinkNameObj) {
            case activationURL:
                requiredUrlName = "activationURL";
                break;
            case bankInfoURL:
                requiredUrlName = "bankInfoURL";
                break;
            case getTenureListURL:
                requiredUrlName = "getTenureListURL";
                break;
            case merchantInfoURL:
                requiredUrlName = "merchantInfoURL";
                break;
            case prodUpdateURL:
                requiredUrlName = "prodUpdateURL";
                break;
            case resetPasswordURL:
                requiredUrlName = "resetPasswordURL";
                break;
            case kernelStatusInfoURL:
                requiredUrlName = "kernelStatusInfoURL";
                break;
            case systemMaintenanceURL:
                requiredUrlName = "systemMaintenanceURL";
                break;
            case validateConnectURL:
                requiredUrlName = "validateConnectURL";
                break;
            case certUrl:
                requiredUrlName = "certUrl";
                break;
            case MBBreturnURL:
                requiredUrlName = "MBBreturnURL";
                break;
            case mpayMDMBreturnURL:
                requiredUrlName = "mpayMDMBreturnURL";
                break;
            case sigReturnURL:
                requiredUrlName = "sigReturnURL";
                break;
            case orderProcessURL:
                requiredUrlName = "orderProcessURL";
                break;
            case paymentURL:
                requiredUrlName = "paymentURL";
                break;
            case getTraceNoURL:
                requiredUrlName = "retrievetracenumUrl";
                break;
            case getUpdateRegIDURL:
                requiredUrlName = "updateRegIDURL";
                break;
            case emvConfigURL:
                requiredUrlName = "emvConfigURL";
                break;
            case emvConfigValidateURL:
                requiredUrlName = "emvConfigValidateURL";
                break;
            case versionChecking:
                requiredUrlName = "appVersionValidate";
                break;
            case alipayService:
                requiredUrlName = "alipayServiceURL";
                break;

            case alipayServiceURLCr:
                requiredUrlName = "alipayServiceURLCr";
                break;
            case boostPayRequestURL:
                requiredUrlName = "boostPayRequestURL";
                break;
            case boostVoidRequestURL:
                requiredUrlName = "boostVoidRequestURL";
                break;
            case boostTransactionInfoRequestURL:
                requiredUrlName = "boostTransactionInfoRequestURL";
                break;
            case gcmTokenUpdateURL:
                requiredUrlName = "updateTokenURL";
                break;
            case transactionInfoURL:
                requiredUrlName = "transactionInfoURL";
                break;
            case boostTransactionInfoSingleRequestURL:
                requiredUrlName = "boostTransactionInfoSingleRequestURL";
                break;
            case HostQRPayURL:
                requiredUrlName = "HostQRPayURL";
                break;
            case HostQRQueryOrderURL:
                requiredUrlName = "HostQRQueryOrderURL";
                break;
            case HostQRSubmitRefundURL:
                requiredUrlName = "HostQRSubmitRefundURL";
                break;
            case HostQRVoidURL:
                requiredUrlName = "HostQRVoidURL";
                break;
            case HostQRQueryPaymentProfileURL:
                requiredUrlName = "HostQRQueryPaymentProfileURL";
                break;
            case HostQRManualQueryURL:
                requiredUrlName = "HostQRManualQueryURL";
                break;
            case iPPorturl:
                requiredUrlName = "iPPorturl";
                break;
            case payTextPostURL:
                requiredUrlName = "payTextPostURL";
                break;
            case payTextRequestURL:
                requiredUrlName = "payTextRequestURL";
                break;
            case payTextQueryRequestURL:
                requiredUrlName = "payTextQueryRequestURL";
                break;
            case hostQRCheckBalanceURL:
                requiredUrlName = "hostQRCheckBalanceURL";
                break;
            case payTextRefreshURL:
                requiredUrlName = "payTextRefreshURL";
                break;
            case MPOSQRPaymentProfileURL:
                requiredUrlName = "MPOSQRPaymentProfileURL";
                break;
            case MPOSQRCentralizeQRURL:
                requiredUrlName = "MPOSQRCentralizeQRURL";
                break;
            case MPOSQRQueryURL:
                requiredUrlName = "MPOSQRQueryURL";
                break;
        }

        return requiredUrlName;
    }

    /**
     * To Get webservice url from the local data base
     */
    public String getWebServiceUrl(customUrlLinkName customUrlLinkNameObj) {
        String returnUrl = "";

        ArrayList<CustomUrl> customUrlListArray = new ArrayList<>();

        // Loads the whole table on each call, so every lookup performs one full read.
        customUrlListArray = getCustomUrlData();

        String requiredUrlName = getWebServiceUrlName(customUrlLinkNameObj);

        for (int i = 0; i < customUrlListArray.size(); i++) {
            // Compares ignoring case and stops at the first hit, so with duplicate names the
            // earliest row in query order wins; for versionChecking, a row named
            // APPVERSIONVALIDATE matches. Each row's urlName must be non-null, since the
            // comparison is called on it.
            if (customUrlListArray.get(i).getUrlName().equalsIgnoreCase(requiredUrlName)) {
                returnUrl = customUrlListArray.get(i).getUrlLink();
                break;
            }
        }

        // Stays empty when no row matches or when the read failed.
        return returnUrl;
    }

    /**
     * Keys that callers pass to getWebServiceUrl; every constant here has a case in
     * getWebServiceUrlName, and declaration order plays no part in the lookup.
     */
    public enum customUrlLinkName {
        MBBreturnURL, activationURL, bankInfoURL, certUrl, getTenureListURL, kernelStatusInfoURL, merchantInfoURL,
        mpayMDMBreturnURL, orderProcessURL, paymentURL, prodUpdateURL, resetPasswordURL, sigReturnURL,
        systemMaintenanceURL, validateConnectURL, getTraceNoURL, getUpdateRegIDURL,
        emvConfigURL, emvConfigValidateURL, versionChecking, alipayService, alipayServiceURLCr,
        boostPayRequestURL, boostVoidRequestURL, boostTransactionInfoRequestURL, gcmTokenUpdateURL,
        boostTransactionInfoSingleRequestURL, transactionInfoURL, HostQRPayURL, HostQRQueryOrderURL, HostQRManualQueryURL, HostQRSubmitRefundURL, HostQRVoidURL, HostQRQueryPaymentProfileURL,iPPorturl,payTextRequestURL,payTextQueryRequestURL,payTextPostURL,
        hostQRCheckBalanceURL, payTextRefreshURL, MPOSQRQueryURL, MPOSQRPaymentProfileURL, MPOSQRCentralizeQRURL
    }
}
