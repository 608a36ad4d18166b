/*
 * Represents one line of a sale as a row of the SaleTranItems table: product, quantity, unit
 * price, discount, total and an optional image. The class also serves as the DAO wrapper for that
 * table. Rows whose orderid is the empty string belong to the sale still being built. getSaleId,
 * getCurrentTranDataWithProdId and deleteCurrentTranByProdId look only at those rows, and
 * updateTranItemsData moves one of them into an order by writing its order id. Each DAO method
 * needs an instance built with a Context, since only that constructor creates the DatabaseHelper.
 * SQLExceptions are printed and turned into false, -1, an empty list or a default object.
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
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "SaleTranItems")
public class SaleTranItems {

    private static final String TAG = SaleTranItems.class.getName();

    /**
     * Assigned by the database on insert and written back into the object by create, which
     * addSaleTranData relies on. It stays 0 on objects never inserted.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * The empty string marks a row not yet assigned to an order; several queries filter on that
     * value.
     */
    @DatabaseField
    private String orderid;

    @DatabaseField
    private String prodCode;
    
    /**
     * Stored as raw bytes. getTranItemDataExcludeImageWithOrderId leaves this column out so the
     * bytes are not loaded.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] prodImage;

    @DatabaseField
    private double discount;

    @DatabaseField
    private String prodName;

    @DatabaseField
    private int qty;

    @DatabaseField
    private double totalAmount;

    @DatabaseField
    private int prodId;

    /**
     * Unit price, matched by exact equality in getSaleId, so callers must pass the same double
     * that was stored.
     */
    @DatabaseField
    private double uPrice;

    Context mContext;

    private Dao<SaleTranItems, Integer> tranItemDao;
    DatabaseHelper helper;

    /**
     * ORMLite uses this constructor to build rows read back from queries; such objects have no
     * helper and cannot run the DAO methods.
     */
    public SaleTranItems() {

    }

    public SaleTranItems(Context mContext) {
        helper = new DatabaseHelper(mContext);
        this.mContext = mContext;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOrderId(String order) {
        this.orderid = order;
    }

    public void setProdCode(String prodCode) {
        this.prodCode = prodCode;
    }
    
    public void setProdImage(byte[] prodImage) {
        this.prodImage = prodImage;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public void setTotalAmount(double total) {
        this.totalAmount = total;
    }

    public void setProdId(int id) {
        this.prodId = id;
    }

    public void setUPrice(double price) {
        this.uPrice = price;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public String getOrderId() {
        return orderid;
    }

    public String getProdCode() {
        return prodCode;
    }
    
    public byte[] getProdImage() {
        return prodImage;
    }

    public String getProdName() {
        return prodName;
    }

    public int getQty() {
        return qty;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public int getProdId() {
        return prodId;
    }

    public double getUPrice() {
        return uPrice;
    }

    public double getDiscount() {
        return discount;
    }

    /**
     * Finds an open row for this product at this exact unit price. uPrice is compared with =, so a
     * price computed as 0.1 + 0.2 does not match a stored 0.3. If no row matches, or on
     * SQLException, the blank object yields 0.
     */
    public int getSaleId(int prodId, double unitprice) {
        SaleTranItems saleTranItem = new SaleTranItems();
        try {
            tranItemDao = helper.getSaleItemDao();
            QueryBuilder<SaleTranItems, Integer> queryBuilder = tranItemDao.queryBuilder();
            // Three ANDed conditions: same product, an open row (empty orderid) and the same unit
            // price. If several rows fit, the first returned wins.
            Where<SaleTranItems, Integer> where = queryBuilder.where();
            where.eq("prodId", prodId).and().eq("orderid", "").and().eq("uPrice", unitprice);
            PreparedQuery<SaleTranItems> preparedQuery = queryBuilder.prepare();
            SaleTranItems found = tranItemDao.queryForFirst(preparedQuery);
            if (found != null) {
                saleTranItem = found;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return saleTranItem.getId();
    }

    /**
     * Returns the rows of every order and of the open sale alike. On SQLException the empty
     * starting list is returned.
     */
    public ArrayList<SaleTranItems> getTranItemData() {
        List<SaleTranItems> tranItemList = new ArrayList<SaleTranItems>();
        try {
            tranItemDao = helper.getSaleItemDao();
            QueryBuilder<SaleTranItems, Integer> queryBuilder = tranItemDao.queryBuilder();
            PreparedQuery<SaleTranItems> preparedQuery = queryBuilder.prepare();
            tranItemList = tranItemDao.query(preparedQuery);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (ArrayList<SaleTranItems>) tranItemList;
    }

    /**
     * Removes every open row for the product, whatever its unit price; rows already in an order
     * keep theirs. True is returned even when nothing matched.
     */
    public boolean deleteCurrentTranByProdId(int prodId) {
        boolean status = false;
        try {
            tranItemDao = helper.getSaleItemDao();
            DeleteBuilder<SaleTranItems, Integer> deleteBuilder = tranItemDao.deleteBuilder();
            deleteBuilder.where().eq("prodId", prodId).and().eq("orderid", "");
            Log.i(TAG, "Delete is " + deleteBuilder.delete());
            status = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Deletes every row of the given order; passing the empty string clears the open sale instead.
     * True is returned even when nothing matched.
     */
    public boolean deleteAllCurrentTranData(String orderid) {
        boolean status = false;
        try {
            tranItemDao = helper.getSaleItemDao();
            DeleteBuilder<SaleTranItems, Integer> deleteBuilder = tranItemDao.deleteBuilder();
            deleteBuilder.where().eq("orderid", orderid);
            Log.i(TAG, "Delete is " + deleteBuilder.delete());
            status = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Rewrites every row with this order id and product id. Several rows of the same product at
     * different unit prices all take the same values; the image and the id are not touched.
     */
    public boolean updateCurrentTranByProdId(SaleTranItems updateSaleObj) {
        boolean status = false;
        try {
            tranItemDao = helper.getSaleItemDao();
            UpdateBuilder<SaleTranItems, Integer> updateBuilder = tranItemDao.updateBuilder();
            // Apostrophes are doubled before storing. A null code or name throws
            // NullPointerException, which the SQLException catch does not handle.
            updateBuilder.updateColumnValue("prodCode",
                    updateSaleObj.getProdCode().replace("'", "''"));
            updateBuilder.updateColumnValue("prodName",
                    updateSaleObj.getProdName().replace("'", "''"));
            updateBuilder.updateColumnValue("qty", updateSaleObj.getQty());
            updateBuilder.updateColumnValue("totalAmount", updateSaleObj.getTotalAmount());
            updateBuilder.updateColumnValue("uPrice", updateSaleObj.getUPrice());
            updateBuilder.updateColumnValue("discount", updateSaleObj.getDiscount());
            updateBuilder.where().eq("orderid", updateSaleObj.getOrderId()).and()
                    .eq("prodId", updateSaleObj.getProdId());
            updateBuilder.update();
            status = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Writes the same columns as updateCurrentTranByProdId plus prodImage, but targets only the
     * row with the object's generated id, whatever its order id.
     */
    public boolean updateCurrentTranBySaleTranId(SaleTranItems updateSaleObj) {
        boolean status = false;
        try {
            tranItemDao = helper.getSaleItemDao();
            UpdateBuilder<SaleTranItems, Integer> updateBuilder = tranItemDao.updateBuilder();
            updateBuilder.updateColumnValue("prodCode",
                    updateSaleObj.getProdCode().replace("'", "''"));
            updateBuilder.updateColumnValue("prodName",
                    updateSaleObj.getProdName().replace("'", "''"));
            updateBuilder.updateColumnValue("qty", updateSaleObj.getQty());
            updateBuilder.updateColumnValue("totalAmount", updateSaleObj.getTotalAmount());
            updateBuilder.updateColumnValue("uPrice", updateSaleObj.getUPrice());
            updateBuilder.updateColumnValue("discount", updateSaleObj.getDiscount());
            updateBuilder.updateColumnValue("prodImage", updateSaleObj.getProdImage());
            updateBuilder.where().eq("id", updateSaleObj.getId());
            updateBuilder.update();
            status = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return status;
    }
    
    /**
     * queryForFirst gives null when no row has this id, so the blank object is returned only when
     * the query throws. Callers must check for null.
     */
    public SaleTranItems getCurrentTranDataWithSaleTranId(int saleTranId) {
        SaleTranItems tranItem = new SaleTranItems();
        try {
            tranItemDao = helper.getSaleItemDao();
            QueryBuilder<SaleTranItems, Integer> queryBuilder = tranItemDao.queryBuilder();
            Where<SaleTranItems, Integer> where = queryBuilder.where();
            where.eq("id", saleTranId);
            PreparedQuery<SaleTranItems> preparedQuery = queryBuilder.prepare();
            tranItem = tranItemDao.queryForFirst(preparedQuery);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return tranItem;
    }

    /**
     * Returns the first open row for the product, or null when none is open. If the product sits
     * at several unit prices, which row comes first is up to the database.
     */
    public SaleTranItems getCurrentTranDataWithProdId(int prodId) {
        SaleTranItems tranItem = new SaleTranItems();
        try {
            tranItemDao = helper.getSaleItemDao();
            QueryBuilder<SaleTranItems, Integer> queryBuilder = tranItemDao.queryBuilder();
            queryBuilder.where().eq("orderid", "").and().eq("prodId", prodId);
            PreparedQuery<SaleTranItems> preparedQuery = queryBuilder.prepare();
            tranItem = tranItemDao.queryForFirst(preparedQuery);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return tranItem;
    }

    /**
     * Returns all rows of one order, image bytes included; pass the empty string to get the open
     * sale.
     */
    public ArrayList<SaleTranItems> getTranItemDataWithOrderId(String orderID) {
        List<SaleTranItems> tranItemList = new ArrayList<SaleTranItems>();
        try {
            Log.i(TAG, "The order id is " + orderID);
            tranItemDao = helper.getSaleItemDao();
            QueryBuilder<SaleTranItems, Integer> queryBuilder = tranItemDao.queryBuilder();
            queryBuilder.where().eq("orderid", orderID);
            PreparedQuery<SaleTranItems> preparedQuery = queryBuilder.prepare();
            tranItemList = tranItemDao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (ArrayList<SaleTranItems>) tranItemList;
    }

    /**
     * Uses the same filter as getTranItemDataWithOrderId but fetches only the listed columns, so
     * prodImage is left null in each returned object.
     */
    public ArrayList<SaleTranItems> getTranItemDataExcludeImageWithOrderId(String orderID) {
        List<SaleTranItems> tranItemList = new ArrayList<SaleTranItems>();
        try {
            tranItemDao = helper.getSaleItemDao();
            QueryBuilder<SaleTranItems, Integer> queryBuilder = tranItemDao.queryBuilder();
            queryBuilder.where().eq("orderid", orderID);
            // Each selectColumns call appends one more column to the select list.
            queryBuilder.selectColumns("id");
            queryBuilder.selectColumns("orderid");
            queryBuilder.selectColumns("prodCode");
            queryBuilder.selectColumns("prodName");
            queryBuilder.selectColumns("qty");
            queryBuilder.selectColumns("totalAmount");
            queryBuilder.selectColumns("uPrice");
            queryBuilder.selectColumns("discount");
            queryBuilder.selectColumns("prodId");
            PreparedQuery<SaleTranItems> preparedQuery = queryBuilder.prepare();
            tranItemList = tranItemDao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (ArrayList<SaleTranItems>) tranItemList;
    }

    /**
     * Returns the id the database generated for the new row, or -1 if create throws. The passed
     * object is changed in place to hold that id.
     */
    public int addSaleTranData(SaleTranItems newSaleTranObj) {
        int id = -1;
        try {
            tranItemDao = helper.getSaleItemDao();
            tranItemDao.create(newSaleTranObj);
            Log.i("", "New created sale id: " + newSaleTranObj.getId());
            id = newSaleTranObj.getId();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Writes the six value columns as given, without doubling apostrophes as the other update
     * methods do. orderid and prodImage are left unchanged.
     */
    public boolean updateTranItemData(SaleTranItems updateSaleObj) {
        boolean status = false;
        try {
            tranItemDao = helper.getSaleItemDao();
            UpdateBuilder<SaleTranItems, Integer> updateBuilder = tranItemDao.updateBuilder();
            updateBuilder.updateColumnValue("prodCode", updateSaleObj.getProdCode());
            updateBuilder.updateColumnValue("prodName", updateSaleObj.getProdName());
            updateBuilder.updateColumnValue("qty", updateSaleObj.getQty());
            updateBuilder.updateColumnValue("totalAmount", updateSaleObj.getTotalAmount());
            updateBuilder.updateColumnValue("uPrice", updateSaleObj.getUPrice());
            updateBuilder.updateColumnValue("discount", updateSaleObj.getDiscount());
            updateBuilder.where().eq("orderid", updateSaleObj.getOrderId()).and();
            updateBuilder.where().eq("id", updateSaleObj.getId());
            updateBuilder.update();
            status = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Moves one open row into an order. Only the row with this id and an empty orderid changes,
     * taking the object's order id, all value columns and the image. A second call on the same row
     * matches nothing, because its orderid is no longer empty.
     */
    public boolean updateTranItemsData(SaleTranItems updateSaleObj) {
        boolean status = false;
        try {
            tranItemDao = helper.getSaleItemDao();
            UpdateBuilder<SaleTranItems, Integer> updateBuilder = tranItemDao.updateBuilder();
            updateBuilder.updateColumnValue("prodCode",
                    updateSaleObj.getProdCode().replace("'", "''"));
            updateBuilder.updateColumnValue("prodName",
                    updateSaleObj.getProdName().replace("'", "''"));
            updateBuilder.updateColumnValue("qty", updateSaleObj.getQty());
            updateBuilder.updateColumnValue("totalAmount", updateSaleObj.getTotalAmount());
            updateBuilder.updateColumnValue("uPrice", updateSaleObj.getUPrice());
            updateBuilder.updateColumnValue("discount", updateSaleObj.getDiscount());
            updateBuilder.updateColumnValue("prodImage", updateSaleObj.getProdImage());
            updateBuilder.updateColumnValue("orderid", updateSaleObj.getOrderId());
            updateBuilder.where().eq("orderid", "").and()
                    .eq("id", updateSaleObj.getId());
            updateBuilder.update();
            status = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Removes the one row with this id, as updateTranItemData writes it. The same product at
     * another unit price, or in a stored order, keeps its rows.
     */
    public boolean deleteTranItemData(int id) {
        boolean status = false;
        try {
            tranItemDao = helper.getSaleItemDao();
            DeleteBuilder<SaleTranItems, Integer> deleteBuilder = tranItemDao.deleteBuilder();
            // Filters on the generated id; true is returned even when no row had that id.
            deleteBuilder.where().eq("id", id);
            Log.i(TAG, "Delete is " + deleteBuilder.delete());
            status = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return status;
    }
}
