/*
 * Maps the ProdDescription table, which holds a generated id and a product name, through ORMLite,
 * and also provides access methods for it. An instance created with a Context holds a
 * DatabaseHelper, and each method gets the DAO from it on every call to list all rows, insert one,
 * or delete one by id. Instances that ORMLite builds through the no-argument constructor have no
 * helper and cannot call these methods. A SQLException is printed and reported as an empty list or
 * false.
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

@DatabaseTable(tableName="ProdDescription")
public class ProdDescription
{
    private static final String TAG = ProdDescription.class.getName();
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String prodName;

    DatabaseHelper helper;
    /**
     * This DAO field is not a column. It is refreshed from helper at the start of every access
     * method.
     */
    private Dao<ProdDescription, Integer> productDescDao;
    Context context;

    public void setId(int id)
    {
        this.id = id;
    }
    public void setProdName(String prodName)
    {
        this.prodName = prodName;
    }
    public int getId()
    {
        return this.id;
    }
    public String getProdName()
    {
        return this.prodName;
    }

    public ProdDescription(Context context)
    {
        helper = new DatabaseHelper(context);
        this.context = context;
    }
    /**
     * Used by ORMLite when it loads rows. Because helper stays null, the access methods throw a
     * NullPointerException on objects made this way.
     */
    public ProdDescription()
    {
    }

    public ArrayList<ProdDescription> getProductDescData()
    {
        // Returns all rows with no filter. If the query fails, this empty list is returned
        // instead.
        List<ProdDescription> productDescList = new ArrayList<ProdDescription>();
        try {
            productDescDao=helper.getPorDesDao();
            QueryBuilder<ProdDescription, Integer> queryBuilder =productDescDao.queryBuilder();
            PreparedQuery<ProdDescription> preparedQuery = queryBuilder.prepare();
            productDescList = productDescDao.query(preparedQuery);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        return (ArrayList<ProdDescription>) productDescList;
    }

    //Insert product data
    public boolean addProductData(ProdDescription insertData)
    {
        boolean bflag =false;

        try
        {
            productDescDao=helper.getPorDesDao();
            // create inserts the row and sets the generated id on insertData, which the following
            // log line prints.
            productDescDao.create(insertData); // This is a "SYNCHRONOUS" operation.

            Log.i("mpay", "The id for new data" + String.valueOf(insertData.getId()));
            bflag=true;
        }catch (SQLException ex){
            ex.printStackTrace();
            bflag=false;
        }
        return bflag;
    }

    //Delete product data
    public boolean deleteProductDescData(int id)
    {
        boolean bflag =false;

        try
        {
            productDescDao=helper.getPorDesDao();
            DeleteBuilder<ProdDescription,Integer> deleteBuilder=productDescDao.deleteBuilder();
            // Limits the delete to the row with this id. It returns true even when no row had that
            // id, since the deleted count is only logged.
            deleteBuilder.where().eq("id", id);
            Log.i(TAG, "Delete is " + deleteBuilder.delete());
            bflag=true;

        }catch (SQLException ex){
            ex.printStackTrace();
            bflag=false;
        }
        return bflag;
    }
}
