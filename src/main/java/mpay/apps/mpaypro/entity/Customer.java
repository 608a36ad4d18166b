package mpay.apps.mpaypro.entity;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This Entity class used for Customer Object which includes all the
 * information of a customer
 */

@DatabaseTable(tableName = "Customer")
public class Customer {

	   @DatabaseField
	    private String address;
	    @DatabaseField
	    private String city;
	    @DatabaseField
	    private String country;
	    /**
	     * Not annotated, so it is not persisted. Every method reassigns it from the helper before
	     * use.
	     */
	    private Dao<Customer, Integer> customerDao;
	    @DatabaseField
	    private String email;
	    @DatabaseField(generatedId = true)
	    private int id;
	    @DatabaseField
	    private String mobile;
	    @DatabaseField
	    private String name;
	    @DatabaseField
	    private String phone;
	    @DatabaseField
	    private String state;
	    @DatabaseField
	    private String zip;

	    private static final String TAG = Customer.class.getName();

	    /**
	     * Set only by the Context constructor. Instances built with the no-arg constructor have no
	     * helper, and their database methods throw NullPointerException.
	     */
	    DatabaseHelper helper;

	    Context context;

	    /**
	     * To set customer id
	     */
	    public void setId(int customerId) {
	        this.id = customerId;
	    }

	    /**
	     * To set address of customer
	     */
	    public void setAddress(String customerAddr) {
	        this.address = customerAddr;
	    }

	    /**
	     * To set customer city
	     */
	    public void setCity(String customerCity) {
	        this.city = customerCity;
	    }

	    /**
	     * To set customer country
	     */
	    public void setCountry(String customerCountry) {
	        this.country = customerCountry;
	    }

	    /**
	     * To set customer mail id
	     */
	    public void setEmail(String customerEmail) {
	        this.email = customerEmail;
	    }

	    /**
	     * To set customer mobile number
	     */
	    public void setMobile(String customerMobile) {
	        this.mobile = customerMobile;
	    }

	    /**
	     * To set customer name
	     */
	    public void setName(String customerName) {
	        this.name = customerName;
	    }

	    /**
	     * To set customer phone number
	     */
	    public void setPhone(String customerPhone) {
	        this.phone = customerPhone;
	    }

	    /**
	     * To set customer state
	     */
	    public void setState(String customerState) {
	        this.state = customerState;
	    }

	    /**
	     * To set customer zipcode
	     */
	    public void setZip(String customerZip) {
	        this.zip = customerZip;
	    }

	    /**
	     * To get customer id
	     * @return  id
	     */
	    public int getId() {
	        return this.id;
	    }

	    /**
	     * To get customer address
	     * @return address
	     */
	    public String getAddress() {
	        return this.address;
	    }

	    /**
	     * To get customer city
	     * @return city
	     */
	    public String getCity() {
	        return this.city;
	    }

	    /**
	     * To get customer country
	     * @return country
	     */
	    public String getCountry() {
	        return this.country;
	    }

	    /**
	     * To get customer mail id
	     * @return email
	     */
	    public String getEmail() {
	        return this.email;
	    }

	    /**
	     * To get customer mobile number
	     * @return mobile
	     */
	    public String getMobile() {
	        return this.mobile;
	    }

	    /**
	     * To get customer name
	     * @return customer name
	     */
	    public String getName() {
	        return this.name;
	    }

	    /**
	     * To get customer phone
	     * @return phone
	     */
	    public String getPhone() {
	        return this.phone;
	    }

	    /**
	     * To get customer state
	     */
	    public String getState() {
	        return this.state;
	    }

	    /**
	     * To get customer zipcode
	     * @return zip
	     */
	    public String getZip() {
	        return this.zip;
	    }

	    /**
	     * Constructor to create customer object
	     */
	    public Customer(Context mContext) {

	        helper = new DatabaseHelper(mContext);
	        context = mContext;
	    }

	    /**
	     * No-arg constructor used by ORMLite when it builds Customer rows from query results.
	     */
	    public Customer() {

	    }

	    /**
	     * To get list of customer data from sqlite
	     * @return ArrayList data
	     */
	    public ArrayList<Customer> getCustomerData() {

	        List<Customer> customerList = new ArrayList<>();

	        try {

	            customerDao = helper.getCustomerDao();
	            QueryBuilder<Customer, Integer> builder = customerDao.queryBuilder();

	            PreparedQuery<Customer> preparedQuery = builder.prepare();

	            customerList = customerDao.query(preparedQuery);

	        } catch (SQLException ex) {
	            ex.printStackTrace();
	        }

	        // This cast assumes the DAO returns an ArrayList; any other List type would throw
	        // ClassCastException here.
	        return (ArrayList) customerList;
	    }

	    /**
	     * Search customer object with customer id
	     */
	    public Customer getCustomerById(int customerId) {

	        // Stays null when no row has this id or when the query fails.
	        Customer customerObj = null;

	        try {

	            customerDao = helper.getCustomerDao();
	            QueryBuilder<Customer, Integer> builder = customerDao.queryBuilder();

	            // The "id" column name must match the id field, because the field has no explicit
	            // columnName.
	            builder.where().eq("id", customerId);

	            customerObj = builder.queryForFirst();
	        } catch (SQLException ex) {
	            ex.printStackTrace();
	        }

	        return customerObj;
	    }

	    /**
	     * search customer data according to parameter and value
	     * @return ArrayList data
	     */
	    public ArrayList<Customer> searchCustomerData(String param, String value) {

	        List<Customer> customerList = new ArrayList<>();

	        try {

	            customerDao = helper.getCustomerDao();
	            QueryBuilder<Customer, Integer> builder = customerDao.queryBuilder();
	            // param is used as the column name and must be a column of this table. value is
	            // bound through SelectArg and wrapped for a substring match. For example, param
	            // "city" with value "KL" matches any city containing "KL".
	            builder.where().like(param, new SelectArg("%" + value + "%"));

	            PreparedQuery<Customer> preparedQuery = builder.prepare();

	            customerList = customerDao.query(preparedQuery);

	        } catch (SQLException ex) {
	            ex.printStackTrace();
	        }

	        return (ArrayList) customerList;
	    }

	    /**
	     * To add customer object into sqlite
	     */
	    public boolean addCustomerData(Customer newCustomerObj) {
	        boolean status = true;
	        try {

	            customerDao = helper.getCustomerDao();

	            // create writes the generated id back into the object, which is why the log line
	            // below can show the new id.
	            customerDao.create(newCustomerObj);

	            Log.i("mpay", "The id for new data" + String.valueOf(newCustomerObj.getId()));

	        } catch (SQLException e) {
	            e.printStackTrace();
	            status = false;
	        }
	        return status;
	    }

	    /**
	     * Update customer data
	     */
	    public boolean updateCustomerData(Customer updateCustomerObj) {
	        boolean status = true;
	        try {

	            customerDao = helper.getCustomerDao();

	            // Get our statementBuilder from the dao
	            UpdateBuilder<Customer, Integer> updateBuilder = customerDao
	                    .updateBuilder();

	            // Update column in row with an id
	            updateBuilder.updateColumnValue("name", updateCustomerObj.getName() == null
	                    ? null : updateCustomerObj.getName().replace("'", "''"));
	            // Every column is overwritten. A null value in any field is stored as NULL.
	            updateBuilder.updateColumnValue("address", updateCustomerObj.getAddress() == null
	                    ? null : updateCustomerObj.getAddress().replace("'", "''"));
	            updateBuilder.updateColumnValue("city", updateCustomerObj.getCity() == null
	                    ? null : updateCustomerObj.getCity().replace("'", "''"));
	            updateBuilder.updateColumnValue("country", updateCustomerObj.getCountry() == null
	                    ? null : updateCustomerObj.getCountry().replace("'", "''"));
	            updateBuilder.updateColumnValue("email", updateCustomerObj.getEmail() == null
	                    ? null : updateCustomerObj.getEmail().replace("'", "''"));
	            updateBuilder.updateColumnValue("mobile", updateCustomerObj.getMobile() == null
	                    ? null : updateCustomerObj.getMobile().replace("'", "''"));
	            updateBuilder
	                    .updateColumnValue("phone", updateCustomerObj.getPhone() == null
	                            ? null : updateCustomerObj.getPhone().replace("'", "''"));
	            updateBuilder
	                    .updateColumnValue("state", updateCustomerObj.getState() == null
	                            ? null : updateCustomerObj.getState().replace("'", "''"));
	            // A null zip is stored as NULL.
	            updateBuilder.updateColumnValue("zip", updateCustomerObj.getZip() == null
	                    ? null : updateCustomerObj.getZip().replace("'", "''"));

	            // Without this filter the update would apply to every row. An id that matches no
	            // row still returns true because the row count is ignored.
	            updateBuilder.where().eq("id", updateCustomerObj.getId());

	            // Actually update
	            updateBuilder.update();

	        } catch (SQLException e) {
	            e.printStackTrace();
	            status = false;
	        }
	        return status;
	    }

	    /**
	     * Delete customer data in sqlite
	     */
	    public boolean deleteAllCustomerData() {
	        boolean status = true;

	        try {
	            customerDao = helper.getCustomerDao();
	            DeleteBuilder<Customer, Integer> deleteBuilder = customerDao
	                    .deleteBuilder();

	            // No where clause, so this removes every customer row. The count is only logged.
	            int deleteStatus = deleteBuilder.delete();

	            Log.i(TAG, "Delete is " + deleteStatus);

	        } catch (SQLException e) {
	            e.printStackTrace();
	            status = false;
	        }
	        return status;
	    }

    /**
     * Delete customer object in sqlite data with customer id paramenter
     */
	    public boolean deleteCustomerData(int customerId) {
	        boolean status = true;

	        try {
	            customerDao = helper.getCustomerDao();
	            DeleteBuilder<Customer, Integer> deleteBuilder = customerDao
	                    .deleteBuilder();

	            deleteBuilder.where().eq("id", customerId);

	            // Returns true even when no row had this id, because the deleted count is only
	            // logged.
	            int deleteStatus = deleteBuilder.delete();

	            Log.i(TAG, "Delete is " + deleteStatus);

	        } catch (SQLException e) {
	            e.printStackTrace();
	            status = false;
	        }
	        return status;
	    }

}
