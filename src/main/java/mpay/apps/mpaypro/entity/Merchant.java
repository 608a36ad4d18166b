/*
 * Maps the merchant profile to the ORMLite "Merchant" table and carries its own data-access
 * helpers. Rows read back from the database hold only the column fields. An instance made with a
 * Context holds a DatabaseHelper, and only such an instance can run the four data methods. Each
 * data method fetches the DAO afresh, runs one ORMLite operation, and prints any SQLException
 * instead of throwing it. Failure shows up as an empty list or as false.
 */
package mpay.apps.mpaypro.entity;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This Entity class holds the profile of the activated merchant terminal, as received from the
 * activation and merchant download replies. Only one row is kept.
 */
@DatabaseTable(tableName = "Merchant")
public class Merchant {

	/**
	 * Log tag for deleteAllMerchantData, the fully qualified class name.
	 */
	private static final String TAG = Merchant.class.getName();

	/**
	 * Not a column: reassigned from helper.getMerchantDao() at the start of every data method, so
	 * it needs no separate setup.
	 */
	private Dao<Merchant, Integer> merchantDao;
	/**
	 * Set only by the Context constructor; the data methods dereference it, so calling them on an
	 * instance built with the no-arg constructor throws NullPointerException.
	 */
	DatabaseHelper helper;
	Context context;

	/**
	 * Assigned by the database on insert. updateMerchantPassword matches rows on this value, so
	 * the object passed there must have been read back from the table; on an object built fresh it
	 * stays 0.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String terminalId;
	@DatabaseField
	private String merchantId;
	@DatabaseField
	private String companyName;
	@DatabaseField
	private String address;
	@DatabaseField
	private String city;
	@DatabaseField
	private String state;
	@DatabaseField
	private String zip;
	@DatabaseField
	private String country;
	@DatabaseField
	private String phoneNo;
	@DatabaseField
	private String faxNo;
	@DatabaseField
	private String email;
	@DatabaseField
	private String contactPerson;
	@DatabaseField
	private String opId;
	@DatabaseField
	private String opName;
	@DatabaseField
	private String password;
	@DatabaseField
	private String status;
	@DatabaseField
	private String currencyName;
	@DatabaseField
	private String currencyNum;
	@DatabaseField
	private String channelId;
	@DatabaseField
	private String companyNumber;
	@DatabaseField
	private String companyType;
	@DatabaseField
	private String designation;
	@DatabaseField
	private String ekey;
	@DatabaseField
	private String website;

	/**
	 * Constructor to create merchant object with database access
	 */
	public Merchant(Context mContext) {
		// Opens the application's DatabaseHelper on the given context; the same context is kept in
		// the context field.
		helper = new DatabaseHelper(mContext);
		context = mContext;
	}

	/**
	 * No-arg constructor used by ORMLite and the XML parser.
	 */
	public Merchant() {
	}

	public int getId() {
		return id;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public String getFaxNo() {
		return faxNo;
	}

	public void setFaxNo(String faxNo) {
		this.faxNo = faxNo;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(String contactPerson) {
		this.contactPerson = contactPerson;
	}

	public String getOpId() {
		return opId;
	}

	public void setOpId(String opId) {
		this.opId = opId;
	}

	public String getOpName() {
		return opName;
	}

	public void setOpName(String opName) {
		this.opName = opName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCurrencyName() {
		return currencyName;
	}

	public void setCurrencyName(String currencyName) {
		this.currencyName = currencyName;
	}

	public String getCurrencyNum() {
		return currencyNum;
	}

	public void setCurrencyNum(String currencyNum) {
		this.currencyNum = currencyNum;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setCompanyNumber(String companyNumber) {
		this.companyNumber = companyNumber;
	}

	public void setCompanyType(String companyType) {
		this.companyType = companyType;
	}

	public void setDesignation(String designation) {
		this.designation = designation;
	}

	public void setEkey(String ekey) {
		this.ekey = ekey;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	/**
	 * To get list of merchant data from sqlite
	 */
	public ArrayList<Merchant> getMerchantData() {
		// Starts as an empty list so that a failing query returns an empty result, not null.
		List<Merchant> merchantList = new ArrayList<>();
		try {
			merchantDao = helper.getMerchantDao();
			// A query builder with no where clause, so every row of the table comes back.
			QueryBuilder<Merchant, Integer> builder = merchantDao.queryBuilder();
			PreparedQuery<Merchant> preparedQuery = builder.prepare();
			merchantList = merchantDao.query(preparedQuery);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		// Callers such as PinPadProcessing.merchant take element 0 as the active merchant after
		// checking the size.
		return (ArrayList) merchantList;
	}

	/**
	 * To add merchant object into sqlite
	 */
	public boolean addMerchantData(Merchant newMerchantObj) {
		// Starts true and is cleared only by an exception, so true means create ran without
		// throwing.
		boolean status = true;
		try {
			merchantDao = helper.getMerchantDao();
			// Inserts newMerchantObj as a new row and ORMLite fills its generated id. Nothing here
			// removes an existing row, so a second call leaves two rows.
			merchantDao.create(newMerchantObj);
		} catch (SQLException e) {
			e.printStackTrace();
			status = false;
		}
		return status;
	}

	/**
	 * Stores the password of the given merchant row
	 */
	public boolean updateMerchantPassword(Merchant merchantObj) {
		boolean status = true;
		try {
			merchantDao = helper.getMerchantDao();
			UpdateBuilder<Merchant, Integer> updateBuilder = merchantDao.updateBuilder();
			// Only the password column is written; every other field of merchantObj is ignored.
			updateBuilder.updateColumnValue("password", merchantObj.getPassword());
			// An id of 0 from an object that was never read back matches no row, and the method
			// then returns false.
			updateBuilder.where().eq("id", merchantObj.getId());
			// True only when at least one row changed; an unknown id updates 0 rows and gives
			// false although no exception occurred.
			status = updateBuilder.update() > 0;
		} catch (SQLException e) {
			e.printStackTrace();
			status = false;
		}
		return status;
	}

	/**
	 * Delete all merchant data in sqlite
	 */
	public boolean deleteAllMerchantData() {
		// Starts true and only an SQLException makes it false, so deleting from an already empty
		// table still returns true.
		boolean status = true;
		try {
			merchantDao = helper.getMerchantDao();
			// A delete builder with no where clause removes every row of the table.
			DeleteBuilder<Merchant, Integer> deleteBuilder = merchantDao.deleteBuilder();
			// The number of rows removed is only logged, never returned.
			int deleteStatus = deleteBuilder.delete();
			Log.i(TAG, "Delete is " + deleteStatus);
		} catch (SQLException e) {
			e.printStackTrace();
			status = false;
		}
		return status;
	}
}
