/*
 * Maps the EmvConfig table through ORMLite, and the same class also acts as the access layer for
 * that table. An instance built with a Context owns a DatabaseHelper, and each access method gets
 * the DAO from that helper on every call, then lists, inserts, updates or deletes rows. Row
 * objects come from ORMLite through the no-argument constructor, so their helper stays null and
 * calling an access method on one throws a NullPointerException. A SQLException is printed and
 * turned into an empty list or a false result instead of being thrown.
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

@DatabaseTable(tableName = "EmvConfig")
public class EmvConfig {

    private static final String TAG = EmvConfig.class.getName();
    /**
     * The database assigns this on insert, so it stays 0 until addEmvData runs or the row is
     * loaded by a query.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String data;
    @DatabaseField
    private String name;
    @DatabaseField
    private String tag;
    @DatabaseField
    private String profile;

    /**
     * This field has no annotation, so it is not a column. It is reassigned from the helper at the
     * start of every access method and carries nothing between calls.
     */
    private Dao<EmvConfig, Integer> emvConfigDao;
    DatabaseHelper helper;
    Context mContext;
    /**
     * ORMLite needs this constructor to build rows from query results. It leaves helper and
     * mContext null.
     */
    public EmvConfig() { }

    public EmvConfig(Context context)
    {
        helper = new DatabaseHelper(context);
        mContext = context;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public ArrayList<EmvConfig> getConfigData()
    {
        // Returns every row, with no filter or order. If the query throws, the empty list made
        // here is returned, so a caller cannot tell a failure from an empty table.
        List<EmvConfig> configList = new ArrayList<EmvConfig>();
        try {

            emvConfigDao=helper.getEmvConfigDao();
            QueryBuilder<EmvConfig, Integer> queryBuilder =emvConfigDao.queryBuilder();
            PreparedQuery<EmvConfig> preparedQuery = queryBuilder.prepare();
            configList = emvConfigDao.query(preparedQuery);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        return (ArrayList<EmvConfig>) configList;
    }

    //Insert config Data
    public boolean addEmvData(EmvConfig insertData)
    {
        boolean bflag =false;

        try
        {
            emvConfigDao=helper.getEmvConfigDao();
            // ORMLite's create writes the row and stores the generated id back into insertData,
            // which is why the log line below can print the new id.
            emvConfigDao.create(insertData); // This is a "SYNCHRONOUS" operation.

            Log.i("mpay", "The id for new data" + String.valueOf(insertData.getId()));
            bflag=true;
        }catch (SQLException ex){
            ex.printStackTrace();
            bflag=false;
        }
        return bflag;
    }

    //update Config Data
    public boolean updateConfigData(EmvConfig updataData)
    {
        // Overwrites data, name, tag and profile in the row whose id equals updataData's id. The
        // result is true even when no row matches, because the count that update() returns is
        // ignored.
        boolean bflag =false;

        try
        {
            emvConfigDao=helper.getEmvConfigDao();
            UpdateBuilder<EmvConfig, Integer> updateBuilder = emvConfigDao.updateBuilder();

            updateBuilder.updateColumnValue("data", updataData.getData());
            updateBuilder.updateColumnValue("name", updataData.getName());
            updateBuilder.updateColumnValue("tag", updataData.getTag());
            updateBuilder.updateColumnValue("profile", updataData.getProfile());
            // The id must come from a stored row, for example one returned by getConfigData. An
            // object whose id was never set keeps 0 and matches only a row with id 0.
            updateBuilder.where().eq("id", updataData.getId());

            updateBuilder.update();
            bflag =true;

        }catch (SQLException ex){
            ex.printStackTrace();
            bflag=false;
        }
        return bflag;
    }

    //Delete emv config data
    public boolean deleteAllConfigData()
    {
        boolean bflag =false;

        try
        {
            emvConfigDao=helper.getEmvConfigDao();
            // With no where clause, delete() removes every row in the table. The count it returns
            // is only logged.
            DeleteBuilder<EmvConfig,Integer> deleteBuilder=emvConfigDao.deleteBuilder();
            Log.i(TAG, "Delete is " + deleteBuilder.delete());
            bflag=true;

        }catch (SQLException ex){
            ex.printStackTrace();
            bflag=false;
        }
        return bflag;
    }

}
