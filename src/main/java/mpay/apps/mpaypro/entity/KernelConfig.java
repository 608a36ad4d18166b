/*
 * Maps the KernelConfig table through ORMLite and also serves as the access layer for that table.
 * An instance built with a Context creates a DatabaseHelper, and each method gets the DAO from
 * that helper on every call to read all rows, insert one, update one by id, or clear the table.
 * Rows loaded by ORMLite come through the no-argument constructor, so they have no helper and
 * cannot run these methods themselves. On a SQLException the stack trace is printed, and the
 * method returns an empty list or false.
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

@DatabaseTable(tableName = "KernelConfig")
public class KernelConfig {

    private static final String TAG = KernelConfig.class.getName();
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String configIp;
    @DatabaseField
    private String configPort;
    @DatabaseField
    private String debugOn;
    @DatabaseField
    private String remark;

    /**
     * This is a stored column. addKernelData writes it, but updateConfigData leaves its database
     * value as it was, because that method sets only the four string columns.
     */
    @DatabaseField
    private boolean isPayTextProfileExist;

    /**
     * This field is not annotated, so it is never persisted. Every access method reloads it from
     * helper before use.
     */
    private Dao<KernelConfig, Integer> kernelConfigDao;

    DatabaseHelper helper;
    Context mContext;

    /**
     * ORMLite uses this constructor to create row objects. helper and mContext stay null, so
     * calling the access methods on such an object throws a NullPointerException.
     */
    public KernelConfig() {
    }

    public KernelConfig(Context context)
    {
        helper = new DatabaseHelper(context);
        mContext = context;
    }

    public boolean isPayTextProfileExist() {
        return isPayTextProfileExist;
    }

    public void setPayTextProfileExist(boolean isProfile) {
        this.isPayTextProfileExist = isProfile;
    }

    public void setId(int id)
    {
        this.id = id;
    }
    public void setConfigIp(String ip)
    {
        this.configIp = ip;
    }
    public void setConfigPort(String port)
    {
        this.configPort = port;
    }
    public void setDebugOn(String debugOn)
    {
        this.debugOn = debugOn;
    }
    public void setRemark(String remark)
    {
        this.remark = remark;
    }

    public int getId()
    {
        return this.id;
    }
    public String getConfigIp()
    {
        return this.configIp;
    }
    public String getConfigPort()
    {
        return this.configPort;
    }
    public String getDebugOn()
    {
        return this.debugOn;
    }
    public String getRemark()
    {
        return this.remark;
    }

    public ArrayList<KernelConfig> getConfigData()
    {
        // Returns every row, unfiltered and unordered. A failed query still returns this empty
        // list, so a failure looks the same as an empty table.
        List<KernelConfig> configList = new ArrayList<KernelConfig>();
        try {

            kernelConfigDao=helper.getKernelConfigDao();
            QueryBuilder<KernelConfig, Integer> queryBuilder =kernelConfigDao.queryBuilder();
            PreparedQuery<KernelConfig> preparedQuery = queryBuilder.prepare();
            configList = kernelConfigDao.query(preparedQuery);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        return (ArrayList<KernelConfig>) configList;
    }

    //Insert config Data
    public boolean addKernelData(KernelConfig insertData)
    {
        boolean bflag =false;

        try
        {
            kernelConfigDao=helper.getKernelConfigDao();
            // create inserts the row and fills the generated id into insertData, so the logged id
            // is the new row's id.
            kernelConfigDao.create(insertData); // This is a "SYNCHRONOUS" operation.

            Log.i("mpay", "The id for new data" + String.valueOf(insertData.getId()));
            bflag=true;
        }catch (SQLException ex){
            ex.printStackTrace();
            bflag=false;
        }
        return bflag;
    }

    //update Config Data
    public boolean updateConfigData(KernelConfig updataData)
    {
        // Returns true whenever no SQLException occurs, including when no row has the given id,
        // since the row count from update() is not checked.
        boolean bflag =false;

        try
        {
            kernelConfigDao=helper.getKernelConfigDao();
            UpdateBuilder<KernelConfig, Integer> updateBuilder = kernelConfigDao.updateBuilder();

            // Only configIp, configPort, debugOn and remark are written. For example, an object
            // loaded with getConfigData, changed with setConfigPort and passed here updates just
            // that row.
            updateBuilder.updateColumnValue("configIp", updataData.getConfigIp());
            updateBuilder.updateColumnValue("configPort", updataData.getConfigPort());
            updateBuilder.updateColumnValue("debugOn", updataData.getDebugOn());
            updateBuilder.updateColumnValue("remark", updataData.getRemark());
            // The match uses the id already on the object. An object whose id was never set keeps
            // 0 and matches only a row with id 0.
            updateBuilder.where().eq("id", updataData.getId());

            updateBuilder.update();
            bflag =true;

        }catch (SQLException ex){
            ex.printStackTrace();
            bflag=false;
        }
        return bflag;
    }

    //Delete kernel config data
    public boolean deleteAllConfigData()
    {
        boolean bflag =false;

        try
        {
            kernelConfigDao=helper.getKernelConfigDao();
            // The delete builder has no where clause, so every row is removed. The deleted count
            // goes only to the log.
            DeleteBuilder<KernelConfig,Integer> deleteBuilder=kernelConfigDao.deleteBuilder();
            Log.i(TAG, "Delete is " + deleteBuilder.delete());
            bflag=true;

        }catch (SQLException ex){
            ex.printStackTrace();
            bflag=false;
        }
        return bflag;
    }

}
