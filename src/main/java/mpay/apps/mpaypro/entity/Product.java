/*
 * Maps the Product table through ORMLite and doubles as its access layer. An instance built with a
 * Context holds a DatabaseHelper, and every method gets the product DAO from it on each call to
 * list, search, fetch by id, insert, update, or delete products. Row objects created by ORMLite
 * through the no-argument constructor carry no helper, so they cannot run these methods. Each
 * product has a generated id, a name, a unit price, a code, a unit of measure, an image stored as
 * bytes, and two date columns. A SQLException is printed and becomes an empty list, null or false.
 */
package mpay.apps.mpaypro.entity;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "Product")
public class Product
{
    private static final String TAG = Product.class.getName();
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String prodName;
    @DatabaseField
    private double uPrice;
    @DatabaseField
    private String prodCode;
    @DatabaseField
    private String uom;
    /**
     * The image is stored as a raw byte array column. Both the getter and the setter pass the same
     * array reference, with no copy.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] prodImage;
    @DatabaseField
    private Date createDateTime;
    @DatabaseField
    private Date lastModDateTime;

    DatabaseHelper helper;
    /**
     * This field is not a column. It is reassigned from helper in every access method before use.
     */
    private Dao<Product, Integer> productDao;
    Context context;

    public void setId(int id)
    {
        this.id = id;
    }
    public void setProdName(String name)
    {
        this.prodName = name;
    }
    public void setUPrice(double price)
    {
        this.uPrice = price;
    }
    public void setProdCode(String code)
    {
        this.prodCode = code;
    }
    public void setUOM(String uom)
    {
        this.uom = uom;
    }
    public void setProdImage(byte[] image)
    {
        this.prodImage = image;
    }

    public int getId()
    {
        return this.id;
    }
    public String getProdName()
    {
        return this.prodName;
    }
    public double getUPrice()
    {
        return this.uPrice;
    }
    public String getProdCode()
    {
        return this.prodCode;
    }
    public String getUOM()
    {
        return this.uom;
    }
    public byte[] getProdImage()
    {
        return this.prodImage;
    }

    public Product(Context context)
    {
        helper = new DatabaseHelper(context);
        this.context = context;
    }
    /**
     * ORMLite builds loaded rows through this constructor. helper stays null, so calling the
     * access methods on such an object throws a NullPointerException.
     */
    public Product()
    {
    }

    public ArrayList<Product> getProductData()
    {
        // Loads every column of every row, including image bytes. A failed query returns this
        // empty list.
        List<Product> productList = new ArrayList<Product>();
        try {
            productDao=helper.getProdDao();
            QueryBuilder<Product, Integer> queryBuilder =productDao.queryBuilder();
            PreparedQuery<Product> preparedQuery = queryBuilder.prepare();
            productList = productDao.query(preparedQuery);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        return (ArrayList<Product>) productList;
    }

    public ArrayList<Product> getProductDataWithSelectedColumn()
    {
        List<Product> productList = new ArrayList<Product>();
        try {
            productDao=helper.getProdDao();
            QueryBuilder<Product, Integer> queryBuilder =productDao.queryBuilder();

            //Get selected column only
            queryBuilder.selectColumns("id");
            // Each selectColumns call adds a column to the list, so the query reads only id,
            // prodName, uPrice and prodCode. In the returned objects, uom, prodImage and the two
            // dates are left null.
            queryBuilder.selectColumns("prodName");
            queryBuilder.selectColumns("uPrice");
            queryBuilder.selectColumns("prodCode");

            PreparedQuery<Product> preparedQuery = queryBuilder.prepare();
            productList = productDao.query(preparedQuery);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        return (ArrayList<Product>) productList;
    }

    public Product getProductById(int id)
    {
        // This stays null when no row has the id and also when the query throws, so callers must
        // check for null.
        Product result = null;
        try
        {
            productDao=helper.getProdDao();

            QueryBuilder<Product,Integer> builder=productDao.queryBuilder();
            builder.where().eq("id",id);
            result=builder.queryForFirst();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public ArrayList<Product> searchProductData(String field, String searchText)
    {
        // Returns rows whose named column contains searchText anywhere. For example, field
        // "prodName" with "tea" becomes LIKE '%tea%' and matches "Green tea". An empty searchText
        // gives '%%' and matches every row where that column is not null.
        List<Product> productList = new ArrayList<Product>();
        try {
            productDao=helper.getProdDao();
            // The pattern is passed through SelectArg, so it is bound as a query argument rather
            // than placed into the SQL text. field is used as the column name as it is given.
            QueryBuilder<Product, Integer> queryBuilder =productDao.queryBuilder();

            //Where
            queryBuilder.where().like(field, new SelectArg("%" + searchText + "%"));

            PreparedQuery<Product> preparedQuery = queryBuilder.prepare();
            productList = productDao.query(preparedQuery);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        return (ArrayList<Product>) productList;
    }

    public boolean addProductData(Product insertData)
    {
        boolean bflag =false;

        try
        {
            productDao=helper.getProdDao();
            // create inserts the product and writes the generated id back into insertData, which
            // the next line logs.
            productDao.create(insertData); // This is a "SYNCHRONOUS" operation.

            Log.i("mpay", "The id for new data" + String.valueOf(insertData.getId()));
            bflag=true;
        }catch (SQLException ex){
            ex.printStackTrace();
            bflag=false;
        }
        return bflag;
    }

    //update Product Data
    public boolean updateProductData(Product updataData)
    {
        // Overwrites the five editable columns of the row with updataData's id and leaves the two
        // date columns untouched. The result is true even if no row matches, since the update
        // count is ignored.
        boolean bflag =false;

        try
        {
            productDao=helper.getProdDao();
            UpdateBuilder<Product, Integer> updateBuilder = productDao.updateBuilder();

            // Each single quote in the name, code and unit is doubled before the value is stored,
            // so O'Neil is written as O''Neil. A null name, code or unit throws a
            // NullPointerException, and this method catches only SQLException, so that exception
            // is not caught here.
            updateBuilder.updateColumnValue("prodName", updataData.getProdName().replace("'", "''"));
            updateBuilder.updateColumnValue("uPrice", updataData.getUPrice());
            updateBuilder.updateColumnValue("prodCode", updataData.getProdCode().replace("'", "''"));
            updateBuilder.updateColumnValue("uom", updataData.getUOM().replace("'", "''"));
            updateBuilder.updateColumnValue("prodImage", updataData.getProdImage());

            updateBuilder.where().eq("id", updataData.getId());

            updateBuilder.update();
            bflag =true;

        }catch (SQLException ex){
            ex.printStackTrace();
            bflag=false;
        }
        return bflag;
    }

    //Delete product data
    public boolean deleteAllProductData()
    {
        // The delete builder has no where clause, so this removes every product. The count is only
        // logged.
        boolean bflag =false;

        try
        {
            productDao=helper.getProdDao();
            DeleteBuilder<Product,Integer> deleteBuilder=productDao.deleteBuilder();
            Log.i(TAG, "Delete is " + deleteBuilder.delete());
            bflag=true;

        }catch (SQLException ex){
            ex.printStackTrace();
            bflag=false;
        }
        return bflag;
    }

    //Delete product data
    public boolean deleteProductData(int id)
    {
        boolean bflag =false;

        try
        {
            productDao=helper.getProdDao();
            DeleteBuilder<Product,Integer> deleteBuilder=productDao.deleteBuilder();
            // Restricts the delete to the given id. The result is still true when nothing was
            // deleted.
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
