/*
 * Manages the app's local SQLite database through OrmLite: it names the file, fixes the schema
 * version, creates one table per entity on first install, and migrates older databases column by
 * column. Android's open helper calls onCreate when no database file exists and onUpgrade when the
 * stored version is below DATABASE_VERSION. onUpgrade reaches the tables through the same lazily
 * cached DAO getters that the rest of the app calls. Each getter fills its field on first call and
 * returns that same DAO afterwards, so those fields are the state shared between the migration
 * code and other callers.
 */
package mpay.apps.mpaypro.entity;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * File name handed to the base helper; a different name makes the app open a separate, empty
	 * database, so onCreate runs instead of any upgrade.
	 */
	private static final String DATABASE_NAME = "mpaypro.db";
	private Context context ;

	/**
	 * The platform compares this with the version stored in the database file, and raising it
	 * makes onUpgrade run once with the old number. Every migration block below tests oldversion
	 * against the version it brings a database up to, so a step for version 23 would test
	 * oldversion < 23 and this constant would become 23.
	 */
	private static final int DATABASE_VERSION = 22;

	// the DAO object we use to access the TABLES
	private Dao<Bank, Integer> bankDao = null;
	/**
	 * Each DAO field stays null until its getter is first called, then keeps the DAO that getDao
	 * returned; no code here resets it.
	 */
	private Dao<Certificate, Integer> certDao = null;
	private Dao<Customer, Integer> custDao = null;
	private Dao<CustomUrl, Integer> customUrlDao = null;
	private Dao<KernelConfig, Integer> kernelConfigDao = null;
	private Dao<EmvConfig, Integer> emvConfigDao = null;
	private Dao<MasterTrans, Integer> masterTransDao = null;
	private Dao<Merchant, Integer> merchantDao = null;	
	private Dao<ProdDescription, Integer> prodDesDao = null;
	private Dao<Product, Integer> prodDao = null;
	private Dao<ProjectList, Integer> projectListDao = null;
	private Dao<ProjectParams, Integer> projectParamsDao = null;
	private Dao<SaleTranItems, Integer> saleItemDao = null;
	private Dao<ZReportEntity, Integer> zreportDao = null;
	private Dao<SystemSetting, Integer> systemSettingsDao = null;

	/**
	 * Passes a null cursor factory, so the platform's default cursors are used; the context is
	 * kept in a field.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}


	/**
	 * Runs only when the database file does not yet exist, so it builds the whole current schema
	 * in one pass from the entity classes; the ALTER steps in onUpgrade are not applied here, so
	 * each entity class must itself declare every column those steps add. A SQLException from any
	 * table is logged and rethrown unchecked, so opening the database fails rather than carrying
	 * on.
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			Log.i(DatabaseHelper.class.getName(), "onCreate");
			TableUtils.createTable(connectionSource, Bank.class);
			TableUtils.createTable(connectionSource, Certificate.class);
			TableUtils.createTable(connectionSource, Customer.class);
			TableUtils.createTable(connectionSource, CustomUrl.class);
			TableUtils.createTable(connectionSource, KernelConfig.class);
			TableUtils.createTable(connectionSource, EmvConfig.class);
			TableUtils.createTable(connectionSource, MasterTrans.class);
			TableUtils.createTable(connectionSource, Merchant.class);			
			TableUtils.createTable(connectionSource, ProdDescription.class);
			TableUtils.createTable(connectionSource, Product.class);
			TableUtils.createTable(connectionSource, ProjectList.class);
			TableUtils.createTable(connectionSource, ProjectParams.class);			
			TableUtils.createTable(connectionSource, SaleTranItems.class);
			TableUtils.createTable(connectionSource, ZReportEntity.class);	
			// SystemSetting is also created by the version-8 upgrade step, so both fresh installs
			// and upgraded databases end up with this table.
			TableUtils.createTable(connectionSource, SystemSetting.class);

		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Blocks are independent and cumulative: each tests oldversion below some number, so an old
	 * database runs every later block in ascending order. For example, a database at version 18
	 * runs the < 19, < 21 and < 22 blocks, while one at version 21 runs only the < 22 block. A
	 * failure inside a block is caught and logged, which skips that block's remaining statements
	 * but lets later blocks run, and onUpgrade still returns normally.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
			int oldversion, int newVersion) {
		// Logs the stored version before any step runs, so the starting point of the migration
		// shows in the log.
		Log.i("", "current database version " + oldversion);
		if(oldversion < 2) {
			try {
				// executeRaw sends the statement to SQLite as written; with no DEFAULT, the new
				// column holds NULL in every existing row.
				getBankDao().executeRaw("ALTER TABLE `Bank` ADD COLUMN showTidMid VARCHAR;");
			} catch (SQLException e) {
				Log.i("", "upgrade failed");
				e.printStackTrace();
			}
		}
		if(oldversion < 3) {
			try {
				getProjectParamsDao().executeRaw("ALTER TABLE `ProjectParams` ADD COLUMN footerLogoUrl VARCHAR;");				
			} catch (SQLException e) {
				Log.i("", "upgrade failed");
				e.printStackTrace();
			}
		}
		if(oldversion < 4) {
			try {
				getProjectParamsDao().executeRaw("ALTER TABLE `ProjectParams` ADD COLUMN footerLogoUrl VARCHAR;");				
			} catch (SQLException e) {
				Log.i("", "upgrade failed");
				e.printStackTrace();
			}
		}

		if(oldversion < 5) {
			try {
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN reference VARCHAR;");				
			} catch (SQLException e) {
				Log.i("", "upgrade failed");
				e.printStackTrace();
			}
		}

		if(oldversion < 6) {
			try {
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN cashBack VARCHAR;");				
			} catch (SQLException e) {
				Log.i("", "upgrade failed");
				e.printStackTrace();
			}
		}

		if(oldversion < 7) {
			try {
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN accountType VARCHAR;");				
			} catch (SQLException e) {
				Log.i("", "upgrade failed");
				e.printStackTrace();
			}
		}

		if(oldversion < 8) {
			try {
				// Adds a whole table rather than a column, for databases created before
				// SystemSetting existed.
				TableUtils.createTable(connectionSource, SystemSetting.class);
			} catch (SQLException e) {
				Log.i("", "upgrade failed");
				e.printStackTrace();
			}
		}	
		if(oldversion < 9) {
			try {
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN specialparam VARCHAR;");				
			} catch (SQLException e) {
				Log.i("", "upgrade failed");
				e.printStackTrace();
			}
		}

		if(oldversion < 10) {
			try {
				// These four statements share one try, so if the first fails the other three are
				// not attempted.
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN firstMonth VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN lastMonth VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN interestRate VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN tenure VARCHAR;");
			} catch (SQLException e) {
				Log.i("", "upgrade failed");
				e.printStackTrace();
			}
		}
		if(oldversion < 11) {
			try {
				// Bank and MasterTrans statements run in order inside one try, so a failure on the
				// Bank column skips all the MasterTrans columns after it.
				getBankDao().executeRaw("ALTER TABLE `Bank` ADD COLUMN refundAlipay VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN alipayBuyerLoginId VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN alipayBuyerUserId VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN alipayCNYAmount VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN alipayExchangeRate VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN alipayTranId VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN isAlipay BOOLEAN;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN alipayTradeNo VARCHAR;");
			} catch (SQLException e) {
				Log.i("", "upgrade failed");
				e.printStackTrace();
			}
		}
		if(oldversion < 12) {
			try {
				getBankDao().executeRaw("ALTER TABLE `Bank` ADD COLUMN voidAlipay VARCHAR;");				
			} catch (SQLException e) {
				Log.i("", "upgrade failed");
				e.printStackTrace();
			}
		}
		if(oldversion < 13) {
			try {
				getBankDao().executeRaw("ALTER TABLE `Bank` ADD COLUMN TIDUniqueID VARCHAR;");				
			} catch (SQLException e) {
				Log.i("", "upgrade failed");
				e.printStackTrace();
			}
		}
		if(oldversion < 14) {
			try {
				// DEFAULT -1 gives every existing row tranNameType -1, so none of those rows match
				// the tranNameType tests (1, 2 and 5 to 9) in the version-21 step.
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN tranNameType INTEGER DEFAULT -1;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN voidRefNo VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN voidDateTime DATE;");				
			} catch (SQLException e) {
				Log.i("", "upgrade failed");
				e.printStackTrace();
			}
		}
		if(oldversion < 15) {
			try {
				getBankDao().executeRaw("ALTER TABLE `Bank` ADD COLUMN refundQR VARCHAR;");				
				getBankDao().executeRaw("ALTER TABLE `Bank` ADD COLUMN voidQR VARCHAR;");				
			} catch (SQLException e) {
				Log.i("", "upgrade failed");
				e.printStackTrace();
			}
		}
		if(oldversion < 16) {
			try {
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN tranTypeString VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN vendorTranId VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN userAccTag DATE;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN userAccID DATE;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN tranAmount1 DATE;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN exchangeRate1 DATE;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN tranAmount2 DATE;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN exchangeRate2 DATE;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN tranAmount3 DATE;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN tranCurrency1 DATE;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN tranCurrency2 DATE;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN tranCurrency3 DATE;");
			} catch (SQLException e) {
				Log.i("", "upgrade failed");
				e.printStackTrace();
			}
		}
		if(oldversion < 17) {
			try {
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN voucherData VARCHAR;");
			} catch (SQLException e) {
				Log.i("", "upgrade failed");
				e.printStackTrace();
			}
		}
		if(oldversion < 18) {
			try {
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN invoiceNo VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN paymentLink VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN payTextCustEmail VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN payTextCustMobile VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN payTextSuccessDateTime DATE;");
				// executeRaw runs the SQL as written whichever DAO issues it, so this statement
				// changes KernelConfig even though it goes through the MasterTrans DAO.
				getMasterTransDao().executeRaw("ALTER TABLE `KernelConfig` ADD COLUMN isPayTextProfileExist BOOLEAN;");
			} catch (SQLException e) {
				Log.i("", "upgrade failed");
				e.printStackTrace();
			}
		}
		if(oldversion < 19) {
			try {
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN priRedeemPoint VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN suppRedeemPoint VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN totalRedeemPoint VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN priPreviousPoint VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN suppPreviousPoint VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN totalPreviousPoint VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN priPoint VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN suppPoint VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN totalPoint VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN giftCode VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN quantity VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN pointPerGiftCode VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN amountPerGiftCode VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN value VARCHAR;");
				// Same as above: these Bank columns are added through the MasterTrans DAO, and the
				// table named in the SQL is the one altered.
				getMasterTransDao().executeRaw("ALTER TABLE `Bank` ADD COLUMN orsGiftcodeRedemption VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `Bank` ADD COLUMN orsHotdealRedemption VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `Bank` ADD COLUMN orsInstantReward VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `Bank` ADD COLUMN orsPointsInquiry VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `Bank` ADD COLUMN orsPointsRedemption VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `Bank` ADD COLUMN orsValueRedemption VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `Bank` ADD COLUMN orsVoidRedemption VARCHAR;");				
			} catch (SQLException e) {
				Log.i("", "upgrade failed");
				e.printStackTrace();
			}
		}
		// Adds six MasterTrans columns, copies values from older columns into them and into
		// columns added at versions 14 and 16, then adds two Bank columns. The ALTER statements
		// must come first because the UPDATE statements read and write those columns, and since
		// all of it shares one try, a failed statement stops every statement after it.
		if(oldversion < 21) {
			try {
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN transChannel VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN specialParam1 VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN specialParam2 VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN specialParam3 VARCHAR;");
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN paymentProfileID VARCHAR;");				
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN merchantName VARCHAR;");
				
				// Rows with isAlipay = 1 have their Alipay-specific values copied into the generic
				// columns; the alipay columns themselves are left in place.
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET userAccTag = alipayBuyerUserId WHERE isAlipay = 1;");
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET userAccID = alipayBuyerLoginId WHERE isAlipay = 1;");
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET tranAmount1 = alipayCNYAmount WHERE isAlipay = 1;");
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET exchangeRate1 = alipayExchangeRate WHERE isAlipay = 1;");
				// Where both conditions hold, the later statement wins: a row with isAlipay = 1
				// and tranNameType = 2 first gets refNo from alipayTranId, then has it replaced by
				// vendorTranId.
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET refNo = alipayTranId WHERE isAlipay = 1;");
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET refNo = vendorTranId WHERE tranNameType = 2;");	
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET specialParam1 = alipayTradeNo WHERE isAlipay = 1;");
				// Profile IDs are stored as text. tranNameType 5 and 6 both map to '19', and the
				// tranNameType rules run after the isAlipay rule, so they override it for any row
				// that matches both.
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET paymentProfileID = '11' WHERE isAlipay = 1;");	
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET paymentProfileID = '16' WHERE tranNameType = 1;");
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET paymentProfileID = '17' WHERE tranNameType = 2;");
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET paymentProfileID = '19' WHERE tranNameType = 5;");
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET paymentProfileID = '19' WHERE tranNameType = 6;");	
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET paymentProfileID = '20' WHERE tranNameType = 8;");
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET paymentProfileID = '21' WHERE tranNameType = 9;");
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET paymentProfileID = '22' WHERE tranNameType = 7;");
				
				// tranNameType 1 and 9 both map to 'BOOST'; a row that is not Alipay and whose
				// tranNameType is none of 1, 2, 8 or 9 keeps a NULL transChannel.
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET transChannel = 'ALIPAY' WHERE isAlipay = 1;");
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET transChannel = 'WECHAT PAY' WHERE tranNameType = 2;");
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET transChannel = 'TNG eWallet' WHERE tranNameType = 8;");
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET transChannel = 'BOOST' WHERE tranNameType = 1;");
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET transChannel = 'BOOST' WHERE tranNameType = 9;");
				
				// Must come after the copy of alipayCNYAmount into tranAmount1 above, or it would
				// copy whatever tranAmount1 held before this step. Example: an Alipay row with
				// alipayCNYAmount '10.00' ends with tranAmount1 and tranAmount2 both '10.00',
				// tranCurrency2 'CNY' and readMode '08'.
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET tranAmount2 = tranAmount1 WHERE isAlipay = 1;");
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET readMode = '08' WHERE isAlipay = 1;");
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET tranCurrency2 = 'CNY' WHERE isAlipay = 1;");
				// For tranNameType 2 rows, the third currency and amount are copied into the
				// second slot, so slot 2 carries a currency and amount pair for these rows as it
				// does for Alipay rows.
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET tranCurrency2 = tranCurrency3 WHERE tranNameType = 2;");
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET tranAmount2 = tranAmount3 WHERE tranNameType = 2;");
				
				// The Bank columns come last in the block, so they are added only if every
				// MasterTrans statement above succeeded.
				getBankDao().executeRaw("ALTER TABLE `Bank` ADD COLUMN profileLogoPath VARCHAR;");
				getBankDao().executeRaw("ALTER TABLE `Bank` ADD COLUMN profileLogoDate VARCHAR;");

				
			} catch (SQLException e) {
				// This block and the next also log the exception through Log.e with its stack
				// trace, besides printing it.
				Log.i("databaseHelper", "upgrade failed");
				Log.e("database Helper","Upgrade Failed",e);
				e.printStackTrace();
			}
		}
		// EMAIL RECEIPT
		if(oldversion < 22) {
			// The UPDATE below has no WHERE clause and runs once at migration time, so it reaches
			// only rows already present; rows inserted later hold whatever value the app writes,
			// or NULL if it writes none.
			try {
				getMasterTransDao().executeRaw("ALTER TABLE `MasterTrans` ADD COLUMN sendEmailStatus " +
						"VARCHAR;");
				// existing rows get status '00'
				getMasterTransDao().executeRaw("UPDATE `MasterTrans` SET sendEmailStatus = '00';");
			} catch (SQLException e) {
				Log.i("databaseHelper", "upgrade failed");
				Log.e("database Helper","Upgrade Failed",e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Lazy getter: the first call asks OrmLite's getDao for the Bank DAO and stores it, and later
	 * calls return the stored instance. onUpgrade relies on these getters to reach tables while
	 * the schema changes. A SQLException from creating the DAO reaches the caller and leaves the
	 * field null, so the next call tries again.
	 */
	public Dao<Bank, Integer> getBankDao() throws SQLException {
		if (bankDao == null) {
			bankDao = getDao(Bank.class);
		}
		return bankDao;
	}

	/**
	 * Same create-once pattern as getBankDao, for Customer.
	 */
	public Dao<Customer, Integer> getCustomerDao() throws SQLException {
		if (custDao == null) {
			custDao = getDao(Customer.class);
		}
		return custDao;
	}

	/**
	 * Same create-once pattern, for Certificate.
	 */
	public Dao<Certificate, Integer> getCertificateDao() throws SQLException {
		if (certDao == null) {
			certDao = getDao(Certificate.class);
		}
		return certDao;
	}

	/**
	 * Same create-once pattern, for CustomUrl.
	 */
	public Dao<CustomUrl, Integer> getCustUrlDao() throws SQLException {
		if (customUrlDao == null) {
			customUrlDao = getDao(CustomUrl.class);
		}
		return customUrlDao;
	}

	/**
	 * Same create-once pattern, for KernelConfig; the version-18 step alters this table through
	 * the MasterTrans DAO rather than this one.
	 */
	public Dao<KernelConfig, Integer> getKernelConfigDao() throws SQLException {
		if (kernelConfigDao == null) {
			kernelConfigDao = getDao(KernelConfig.class);
		}
		return kernelConfigDao;
	}

	/**
	 * Same create-once pattern, for EmvConfig.
	 */
	public Dao<EmvConfig, Integer> getEmvConfigDao() throws SQLException {
		if (emvConfigDao == null) {
			emvConfigDao = getDao(EmvConfig.class);
		}
		return emvConfigDao;
	}
	/**
	 * Used by most statements in onUpgrade, including those that alter the Bank and KernelConfig
	 * tables, besides its use for MasterTrans rows.
	 */
	public Dao<MasterTrans, Integer> getMasterTransDao() throws SQLException {
		if (masterTransDao == null) {
			masterTransDao = getDao(MasterTrans.class);
		}
		return masterTransDao;
	}
	/**
	 * Same create-once pattern, for Merchant.
	 */
	public Dao<Merchant, Integer> getMerchantDao() throws SQLException {
		if (merchantDao == null) {
			merchantDao = getDao(Merchant.class);
		}
		return merchantDao;
	}	
	/**
	 * Same create-once pattern, for ProdDescription.
	 */
	public Dao<ProdDescription, Integer> getPorDesDao() throws SQLException {
		if (prodDesDao == null) {
			prodDesDao = getDao(ProdDescription.class);
		}
		return prodDesDao;
	}
	/**
	 * Same create-once pattern, for Product.
	 */
	public Dao<Product, Integer> getProdDao() throws SQLException {
		if (prodDao == null) {
			prodDao = getDao(Product.class);
		}
		return prodDao;
	}
	/**
	 * Same create-once pattern, for ProjectList.
	 */
	public Dao<ProjectList, Integer> getProjectListDao() throws SQLException {
		if (projectListDao == null) {
			projectListDao = getDao(ProjectList.class);
		}
		return projectListDao;
	}
	/**
	 * Same create-once pattern; the version-3 and version-4 upgrade steps also call this getter.
	 */
	public Dao<ProjectParams, Integer> getProjectParamsDao() throws SQLException {
		if (projectParamsDao == null) {
			projectParamsDao = getDao(ProjectParams.class);
		}
		return projectParamsDao;
	}
	/**
	 * Same create-once pattern, for SaleTranItems.
	 */
	public Dao<SaleTranItems, Integer> getSaleItemDao() throws SQLException {
		if (saleItemDao == null) {
			saleItemDao = getDao(SaleTranItems.class);
		}
		return saleItemDao;
	}
	/**
	 * Same create-once pattern, for ZReportEntity.
	 */
	public Dao<ZReportEntity, Integer> getZReportDao() throws SQLException {
		if (zreportDao == null) {
			zreportDao = getDao(ZReportEntity.class);
		}
		return zreportDao;
	}

	/**
	 * Same create-once pattern, for SystemSetting, whose table exists either from onCreate or from
	 * the version-8 upgrade step.
	 */
	public Dao<SystemSetting, Integer> getSystemSettingsDao() throws SQLException {
		if(systemSettingsDao == null) {
			systemSettingsDao = getDao(SystemSetting.class);
		}
		return systemSettingsDao;
	}

}
