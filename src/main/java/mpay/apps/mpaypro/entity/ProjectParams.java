/*
 * Holds a project's display and contact settings as a row of the ProjectParams table: logo and
 * footer logo URLs, plus bank, helpline and merchant details. The class also acts as that table's
 * data-access wrapper. A Context-built instance owns a DatabaseHelper, and each DAO method fetches
 * the DAO from it before running. Rows that ORMLite reads back come from the no-arg constructor
 * and carry no helper. emvProjectID is the primary key, so inserts and deleteProjectParamsData
 * both work on it, while projectID is an ordinary column.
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

@DatabaseTable(tableName = "ProjectParams")
public class ProjectParams {

    private static final String TAG = ProjectParams.class.getName();
    
	@DatabaseField
    private String logoUrl;
	
	/**
	 * Primary key; the DAO's Integer key type refers to this column, so a second create with the
	 * same value is rejected.
	 */
	@DatabaseField(id = true)
    private int emvProjectID;
	
	/**
	 * Plain column; none of the queries in this class filter on it.
	 */
	@DatabaseField
	private int projectID;
    
	@DatabaseField
	private String bankPhone;
    
	@DatabaseField
	private String bankEmail;
    
	@DatabaseField
	private String helplineEmail;
    
	@DatabaseField
	private String helplinePhone;
    
	@DatabaseField
	private String helplineAddress;
    
	@DatabaseField
	private String bankAddress;
    
	@DatabaseField
	private String bankDescription;
    
	@DatabaseField
	private String merchantAddress;
    
	@DatabaseField
	private String merchantDesc;
    
	@DatabaseField
	private String merchantEmail;
    
	@DatabaseField
	private String merchantPhone;
	
	/**
	 * Written by setFooterLogo and read by getLogoFooter.
	 */
	@DatabaseField
	private String footerLogoUrl;

    private Dao<ProjectParams, Integer> projectParamsDao;
    /**
     * Null unless the Context constructor was used; every DAO method dereferences it.
     */
    DatabaseHelper helper;
    
    private Context mContext;
    
    /**
     * ORMLite needs this constructor to instantiate rows read from the table.
     */
    public ProjectParams() {

    }
    
    public ProjectParams(Context mContext) {
        helper = new DatabaseHelper(mContext);
        this.mContext = mContext;
    }
    
    public void setFooterLogo(String url) {
    	footerLogoUrl = url;
    }
    
    public void setEmvProjectID(int id) {
    	emvProjectID = id;
    }
    
    public void setProjectID(int id) {
    	projectID = id;
    }
    
    public void setBankPhone(String number) {
    	bankPhone = number;
    }
    
    public void setBankEmail(String email) {
    	bankEmail = email;
    }
    
    public void setLogoUrl(String url) {
    	logoUrl = url;
    }
    
    public void setHelplineEmail(String email) {
    	helplineEmail = email;
    }
    
    public void setHelplinePhone(String phone) {
    	helplinePhone = phone;
    }
    
    public void setHelplineAddress(String address) {
    	helplineAddress = address;
    }
    
    public void setBankAddress(String address) {
    	bankAddress = address;
    }
    
    public void setBankDescription(String desc) {
    	bankDescription = desc;
    }
    
    public void setMerchantAddress(String address) {
    	merchantAddress = address;
    }
    
    public void setMerchantDesc(String desc) {
    	merchantDesc = desc;
    }
    
    public void setMerchantEmail(String email) {
    	merchantEmail = email;
    }
    
    public void setMerchantPhone(String phone) {
    	merchantPhone = phone;
    }
    
    /**
     * Logs at error level with an empty tag on every call before returning the footer URL.
     */
    public String getLogoFooter() {
    	Log.e("", "Get Logo Footer");
    	return footerLogoUrl;
    }
    
    public int getEmvProjectID() {
    	return emvProjectID;
    }
    
    public int getProjectID() {
    	return projectID;
    }
    
    public String getBankPhone() {
    	return bankPhone;
    }
    
    public String getBankEmail() {
    	return bankEmail;
    }
    
    public String getLogoUrl() {
    	return logoUrl;
    }
    
    public String getHelplineEmail() {
    	return helplineEmail;
    }
    
    public String getHelplinePhone() {
    	return helplinePhone;
    }
    
    public String getHelplineAddress() {
    	return helplineAddress;
    }
    
    public String getBankAddress() {
    	return bankAddress;
    }
    
    public String getBankDescription() {
    	return bankDescription;
    }
    
    public String getMerchantAddress() {
    	return merchantAddress;
    }
    
    public String getMerchantDesc() {
    	return merchantDesc;
    }
    
    public String getMerchantEmail() {
    	return merchantEmail;
    }
    
    public String getMerchantPhone() {
    	return merchantPhone;
    }
    
    /**
     * Runs an unfiltered prepared query for all rows. On SQLException it returns the empty list it
     * started with.
     */
    public ArrayList<ProjectParams> getProjectParamsData()
    {
    	List<ProjectParams> projectParams = new ArrayList<ProjectParams>();
    	try
    	{
    		projectParamsDao = helper.getProjectParamsDao();
        	QueryBuilder<ProjectParams, Integer> queryBuilder = projectParamsDao.queryBuilder();
            PreparedQuery<ProjectParams> preparedQuery = queryBuilder.prepare();
            projectParams = projectParamsDao.query(preparedQuery);
    	}
    	catch (SQLException e)
    	{
    		e.printStackTrace();
    	}
    	return (ArrayList<ProjectParams>)projectParams;
    }
    
    /**
     * Inserts without clearing the table first. Because emvProjectID is the primary key, an
     * existing value makes create throw, and the method then returns false.
     */
    public boolean addProjectParamsData(ProjectParams newProjectParamsObj)
    {
    	boolean status = false;
        try {
            projectParamsDao = helper.getProjectParamsDao();
            projectParamsDao.create(newProjectParamsObj);
            Log.i("mpay", "The id for new data" + newProjectParamsObj.getEmvProjectID());
            status = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return status;
    }
    
    /**
     * Empties the table. The deleted count is only logged, and true is returned even when no row
     * existed.
     */
    public boolean deleteAllProjectParamsData()
    {
    	boolean status = false;
    	try {
    		projectParamsDao = helper.getProjectParamsDao();
  	       	DeleteBuilder<ProjectParams, Integer> deleteBuilder = projectParamsDao.deleteBuilder();
  	       	Log.i(TAG, "Delete is " + deleteBuilder.delete());
  	       	status = true;
  	    } catch (SQLException e) {
  	    	e.printStackTrace();
  	    }
  	       	
  	    return status;
    }
    
    /**
     * Filters on emvProjectID, the primary key, not projectID, so at most one row is removed. True
     * is returned even when none matched.
     */
    public boolean deleteProjectParamsData(int projectParamsId)
    {
    	boolean status = false;
    	try {
    		projectParamsDao = helper.getProjectParamsDao();
  	       	DeleteBuilder<ProjectParams, Integer> deleteBuilder = projectParamsDao.deleteBuilder();
  	       	deleteBuilder.where().eq("emvProjectID", projectParamsId);
  	       	Log.i(TAG, "Delete is " + deleteBuilder.delete());
  	       	status = true;
  	    } catch (SQLException e) {
  	    	e.printStackTrace();
  	    }
  	       	
  	    return status;
    }
    
}
