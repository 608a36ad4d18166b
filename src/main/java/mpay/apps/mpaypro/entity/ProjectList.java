/*
 * Stores one project's id, name and URL as a row of the ProjectList table, and also acts as the
 * data-access wrapper for that table. An instance built with a Context creates a DatabaseHelper,
 * and each query method fetches the DAO from it before running. Objects built with the no-arg
 * constructor have no helper, so they can only carry row data. Inserts go through
 * addProjectListData, which empties the table first; after both of its steps succeed, only the new
 * row remains.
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
 * None of the persisted fields is marked as an id, so rows are found and removed through where
 * clauses on projectId rather than by primary key.
 */
@DatabaseTable(tableName = "ProjectList")
public class ProjectList {

    private static final String TAG = ProjectList.class.getName();

    @DatabaseField
    private String projectUrl;

    @DatabaseField
    private int projectId;

    @DatabaseField
    private String projectName;

    private Context mContext;

    private Dao<ProjectList, Integer> projectListDao;
    /**
     * Null on instances from the no-arg constructor; every query method dereferences it.
     */
    DatabaseHelper helper;

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int id) {
        this.projectId = id;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectUrl() {
        return projectUrl;
    }

    public void setProjectUrl(String projectUrl) {
        this.projectUrl = projectUrl;
    }

    /**
     * ORMLite uses this constructor to build each row it reads back, so such rows have no helper.
     */
    public ProjectList() {

    }

    public ProjectList(Context mContext) {
        helper = new DatabaseHelper(mContext);
        this.mContext = mContext;
    }

    /**
     * On SQLException the empty list created first is returned, so a failed read looks the same as
     * an empty table.
     */
    public ArrayList<ProjectList> getProjectListData() {
    	List<ProjectList> projectList = new ArrayList<ProjectList>();
        try {
            projectListDao = helper.getProjectListDao();
            QueryBuilder<ProjectList, Integer> queryBuilder = projectListDao.queryBuilder();
            PreparedQuery<ProjectList> preparedQuery = queryBuilder.prepare();
            projectList = projectListDao.query(preparedQuery);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (ArrayList<ProjectList>) projectList;
    }
    
    /**
     * Returns the first row whose projectId matches, or null when none matches or the query
     * throws.
     */
    public ProjectList getProjectListById(int projectId) {
    	ProjectList projectListObj = null;
        try {
            projectListDao = helper.getProjectListDao();
            QueryBuilder<ProjectList, Integer> queryBuilder = projectListDao.queryBuilder();
            queryBuilder.where().eq("projectId", projectId);
            
            projectListObj = queryBuilder.queryForFirst();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return projectListObj;
    }

    /**
     * The delete's result is not checked, so the insert runs even if clearing failed. Returns true
     * only when create succeeds.
     */
    public boolean addProjectListData(ProjectList newProjectListObj) {
    	boolean status = false;
    	deleteAllProjectListData();
        try {
        	projectListDao = helper.getProjectListDao();
        	projectListDao.create(newProjectListObj);
            Log.i("mpay", "The id for new data" + newProjectListObj.getProjectId());
            status = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * There is no where clause, so projectId and projectUrl are set on every row. projectName is
     * not written.
     */
    public boolean updateProjectListData(ProjectList updateProjectListObj) {
    	boolean status = false;
        try {
        	projectListDao = helper.getProjectListDao();
            UpdateBuilder<ProjectList, Integer> updateBuilder = projectListDao.updateBuilder();
            updateBuilder.updateColumnValue("projectId", updateProjectListObj.getProjectId());
            updateBuilder.updateColumnValue("projectUrl", updateProjectListObj.getProjectUrl());
            updateBuilder.update();
            status = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * The deleted count is only logged; true means the statement ran, even if it removed nothing.
     */
    public boolean deleteAllProjectListData()
    {
    	boolean status = false;
        try {
        	projectListDao = helper.getProjectListDao();
            DeleteBuilder<ProjectList, Integer> deleteBuilder = projectListDao.deleteBuilder();
            Log.i(TAG, "Delete is " + deleteBuilder.delete());
            status = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return status;
    }
    
    /**
     * Filters on projectId, not a primary key, so all rows sharing that value are removed
     * together. Zero matches still returns true.
     */
    public boolean deleteProjectListData(int projectListId)
    {
    	boolean status = false;
        try {
        	projectListDao = helper.getProjectListDao();
            DeleteBuilder<ProjectList, Integer> deleteBuilder = projectListDao.deleteBuilder();
            deleteBuilder.where().eq("projectId", projectListId);
            Log.i(TAG, "Delete is " + deleteBuilder.delete());
            status = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return status;
    }
}
