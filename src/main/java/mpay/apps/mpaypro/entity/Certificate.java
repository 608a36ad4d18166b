/*
 * Maps certificate records, each holding a name, a URL and a last-download timestamp, to the
 * ORMLite "Certificate" table and provides the operations on that table. An instance built with a
 * Context holds a DatabaseHelper and can read all rows, delete all rows or insert one row. A
 * no-argument instance only carries field values. SQL failures are printed and returned as an
 * empty list or false.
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
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "Certificate")
public class Certificate {

	private final static String TAG = Certificate.class.getName();
	private Dao<Certificate, Integer> certDao;
	Context context;
	DatabaseHelper helper;

	@DatabaseField
	private String certName;
	@DatabaseField
	private String certUrl;
	/**
	 * Stored using ORMLite's default persistence for java.util.Date.
	 */
	@DatabaseField
	private Date lastDownDateTime;

	public String getCertName() {
		return certName;
	}

	public void setCertName(String certName) {
		this.certName = certName;
	}

	public String getCertUrl() {
		return certUrl;
	}

	public void setCertUrl(String certUrl) {
		this.certUrl = certUrl;
	}

	public Date getLastDownDateTime() {
		return lastDownDateTime;
	}

	public void setLastDownDateTime(Date lastDownDateTime) {
		this.lastDownDateTime = lastDownDateTime;
	}

	/**
	 * Creates its own DatabaseHelper, which the data methods below dereference.
	 */
	public Certificate(Context mContext) {
		this.helper = new DatabaseHelper(mContext);
		this.context = mContext;
	}

	/**
	 * Leaves helper null; ORMLite builds row objects through this constructor.
	 */
	public Certificate() {

	}

	/**
	 * Fetches every row with no filter or ordering; an empty list means the table is empty or the
	 * query failed.
	 */
	public ArrayList<Certificate> getCertificateData() {
		List<Certificate> list = new ArrayList<Certificate>();
		try {
			certDao = helper.getCertificateDao();
			QueryBuilder<Certificate, Integer> queryBuilder = certDao.queryBuilder();
			PreparedQuery<Certificate> preparedQuery = queryBuilder.prepare();
			list = certDao.query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return (ArrayList<Certificate>) list;
	}
	
	/**
	 * Empties the table; returns true once the delete runs and false if it throws.
	 */
	public boolean deleteAllCertificateData(){
		try{
			certDao = helper.getCertificateDao();
			DeleteBuilder<Certificate, Integer> deleteBulder = certDao.deleteBuilder();
			Log.i(TAG, "Delete is "+deleteBulder.delete());
			return true;
		}catch(SQLException e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Inserts one row through the DAO; false means the insert threw.
	 */
	public boolean addCertData(Certificate cert){
		try{
			certDao = helper.getCertificateDao();
			certDao.create(cert);
			return true;
		}catch(SQLException e){
			e.printStackTrace();
		}
		return false;
	}

}
