package com.zallavan.detect.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class HistoryDatabase_Impl : HistoryDatabase() {
  private val _recordDao: Lazy<RecordDao> = lazy {
    RecordDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "4f192ebc1599994d99cafec391c07718", "1ebf1939f99300f419bcc90abec1e3d1") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `records` (`id` TEXT NOT NULL, `owner` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `shape` TEXT NOT NULL, `mode` TEXT NOT NULL, `boxesJson` TEXT NOT NULL, `rawCount` INTEGER NOT NULL, `suggestedConf` REAL NOT NULL, `conf` REAL NOT NULL, `imagePath` TEXT NOT NULL, `imageWidth` INTEGER NOT NULL, `imageHeight` INTEGER NOT NULL, `inferenceMs` INTEGER DEFAULT NULL, `accelerator` TEXT DEFAULT NULL, `remoteId` TEXT DEFAULT NULL, `feedbackRating` TEXT DEFAULT NULL, `feedbackComment` TEXT DEFAULT NULL, `uploadedAt` INTEGER DEFAULT NULL, `feedbackSentAt` INTEGER DEFAULT NULL, `photoAgedAt` INTEGER DEFAULT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_records_owner_createdAt` ON `records` (`owner`, `createdAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4f192ebc1599994d99cafec391c07718')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `records`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecords.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("owner", TableInfo.Column("owner", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("shape", TableInfo.Column("shape", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("mode", TableInfo.Column("mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("boxesJson", TableInfo.Column("boxesJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("rawCount", TableInfo.Column("rawCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("suggestedConf", TableInfo.Column("suggestedConf", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("conf", TableInfo.Column("conf", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("imagePath", TableInfo.Column("imagePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("imageWidth", TableInfo.Column("imageWidth", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("imageHeight", TableInfo.Column("imageHeight", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("inferenceMs", TableInfo.Column("inferenceMs", "INTEGER", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("accelerator", TableInfo.Column("accelerator", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("remoteId", TableInfo.Column("remoteId", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("feedbackRating", TableInfo.Column("feedbackRating", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("feedbackComment", TableInfo.Column("feedbackComment", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("uploadedAt", TableInfo.Column("uploadedAt", "INTEGER", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("feedbackSentAt", TableInfo.Column("feedbackSentAt", "INTEGER", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("photoAgedAt", TableInfo.Column("photoAgedAt", "INTEGER", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRecords.add(TableInfo.Index("index_records_owner_createdAt", false, listOf("owner", "createdAt"), listOf("ASC", "ASC")))
        val _infoRecords: TableInfo = TableInfo("records", _columnsRecords, _foreignKeysRecords, _indicesRecords)
        val _existingRecords: TableInfo = read(connection, "records")
        if (!_infoRecords.equals(_existingRecords)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |records(com.zallavan.detect.data.db.RecordEntity).
              | Expected:
              |""".trimMargin() + _infoRecords + """
              |
              | Found:
              |""".trimMargin() + _existingRecords)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "records")
  }

  public override fun clearAllTables() {
    super.performClear(false, "records")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(RecordDao::class, RecordDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun records(): RecordDao = _recordDao.value
}
