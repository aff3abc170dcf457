/*
 * Implements RecordDao over a Room database, turning RecordEntity values into rows of the records
 * table and rows back into entities. Writes go either through one insert adapter or through a
 * prepared UPDATE, and reads prepare a SELECT, bind its arguments, look up each column's position
 * by name, then step through the rows to build entities. The only state the methods share is the
 * database handle and that adapter, and every statement is prepared, used and closed within one
 * call. Some calls are meant to pair up: dueForAging picks rows whose photoAgedAt is still null,
 * and once markPhotoAged stamps a row it no longer appears in later batches. In the same way,
 * setFeedback resets the sent time that markFeedbackSent later fills in.
 */
package com.zallavan.detect.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Each query method runs its work inside performSuspending on the one database passed in. Reads
 * pass the flags (true, false) and writes pass (false, true), so every UPDATE and the insert run
 * as write work, while SELECTs do not.
 */
@Suppress("UNCHECKED_CAST", "LOCAL_VARIABLE_EXPLICIT_TYPE")
public class RecordDao_Impl(
  __db: RoomDatabase,
) : RecordDao {
  /**
   * Kept for the object's lifetime and handed to every performSuspending call, so all methods work
   * on the same database.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by each insert, so its SQL text and bind logic are not rebuilt
   * per call.
   */
  private val __insertAdapterOfRecordEntity: EntityInsertAdapter<RecordEntity>
  init {
    this.__db = __db
    // The adapter supplies the INSERT text and a bind routine, and Room's EntityInsertAdapter
    // prepares that text on the given connection and runs it.
    this.__insertAdapterOfRecordEntity = object : EntityInsertAdapter<RecordEntity>() {
      // The twenty column names are listed in the same order as the bind indices 1 to 20 below, so
      // adding or moving a column means changing this list and bind together. OR ABORT means a
      // constraint violation stops the statement and the insert throws instead of replacing or
      // skipping the row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `records` (`id`,`owner`,`createdAt`,`shape`,`mode`,`boxesJson`,`rawCount`,`suggestedConf`,`conf`,`imagePath`,`imageWidth`,`imageHeight`,`inferenceMs`,`accelerator`,`remoteId`,`feedbackRating`,`feedbackComment`,`uploadedAt`,`feedbackSentAt`,`photoAgedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based, so bind index n matches the n-th column in the INSERT list.
      // Fields that are not nullable are bound directly, and each nullable one is tested first and
      // bound as SQL NULL when absent.
      protected override fun bind(statement: SQLiteStatement, entity: RecordEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.owner)
        statement.bindLong(3, entity.createdAt)
        statement.bindText(4, entity.shape)
        statement.bindText(5, entity.mode)
        statement.bindText(6, entity.boxesJson)
        // Int values are widened to Long because SQLite integers are bound through bindLong, and
        // the readers narrow them back with toInt.
        statement.bindLong(7, entity.rawCount.toLong())
        // Float is widened to Double for binding, for example 0.7f is stored as 0.699999988079071,
        // and the readers' toFloat turns that back into exactly 0.7f.
        statement.bindDouble(8, entity.suggestedConf.toDouble())
        statement.bindDouble(9, entity.conf.toDouble())
        statement.bindText(10, entity.imagePath)
        statement.bindLong(11, entity.imageWidth.toLong())
        statement.bindLong(12, entity.imageHeight.toLong())
        // The nullable value is copied to a local before the null check, so the same value is both
        // tested and bound.
        val _tmpInferenceMs: Long? = entity.inferenceMs
        if (_tmpInferenceMs == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpInferenceMs)
        }
        val _tmpAccelerator: String? = entity.accelerator
        if (_tmpAccelerator == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpAccelerator)
        }
        val _tmpRemoteId: String? = entity.remoteId
        if (_tmpRemoteId == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpRemoteId)
        }
        val _tmpFeedbackRating: String? = entity.feedbackRating
        if (_tmpFeedbackRating == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpFeedbackRating)
        }
        val _tmpFeedbackComment: String? = entity.feedbackComment
        if (_tmpFeedbackComment == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpFeedbackComment)
        }
        val _tmpUploadedAt: Long? = entity.uploadedAt
        if (_tmpUploadedAt == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpUploadedAt)
        }
        val _tmpFeedbackSentAt: Long? = entity.feedbackSentAt
        if (_tmpFeedbackSentAt == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpFeedbackSentAt)
        }
        val _tmpPhotoAgedAt: Long? = entity.photoAgedAt
        if (_tmpPhotoAgedAt == null) {
          statement.bindNull(20)
        } else {
          statement.bindLong(20, _tmpPhotoAgedAt)
        }
      }
    }
  }

  /**
   * Returns Unit, and a failed insert, for example one that breaks a constraint, reaches the
   * caller as an exception rather than as a return value.
   */
  public override suspend fun insert(record: RecordEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfRecordEntity.insert(_connection, record)
  }

  /**
   * Returns one page of the owner's records, newest first. For example, offset 20 and limit 10
   * skip the first 20 rows in that order and return the next 10 at most, or an empty list when the
   * owner has 20 or fewer rows.
   */
  public override suspend fun page(
    owner: String,
    offset: Int,
    limit: Int,
  ): List<RecordEntity> {
    // Sorting by id after createdAt gives a fixed order even when several rows share a timestamp,
    // so consecutive pages neither repeat nor skip such rows.
    val _sql: String =
        "SELECT * FROM records WHERE owner = ? ORDER BY createdAt DESC, id DESC LIMIT ? OFFSET ?"
    // The block's value, the built list, becomes the method's result once performSuspending
    // finishes.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement on both the normal path and any exception thrown
      // while binding or reading.
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        // The SQL puts LIMIT before OFFSET, so limit takes placeholder 2 and offset placeholder 3,
        // which is the reverse of the parameter order in the signature.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, offset.toLong())
        // Columns are found by name rather than by position, so the reading code does not depend
        // on where SELECT * places each column. A missing column makes getColumnIndexOrThrow throw
        // before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfShape: Int = getColumnIndexOrThrow(_stmt, "shape")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfBoxesJson: Int = getColumnIndexOrThrow(_stmt, "boxesJson")
        val _columnIndexOfRawCount: Int = getColumnIndexOrThrow(_stmt, "rawCount")
        val _columnIndexOfSuggestedConf: Int = getColumnIndexOrThrow(_stmt, "suggestedConf")
        val _columnIndexOfConf: Int = getColumnIndexOrThrow(_stmt, "conf")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
        val _columnIndexOfImageWidth: Int = getColumnIndexOrThrow(_stmt, "imageWidth")
        val _columnIndexOfImageHeight: Int = getColumnIndexOrThrow(_stmt, "imageHeight")
        val _columnIndexOfInferenceMs: Int = getColumnIndexOrThrow(_stmt, "inferenceMs")
        val _columnIndexOfAccelerator: Int = getColumnIndexOrThrow(_stmt, "accelerator")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfFeedbackRating: Int = getColumnIndexOrThrow(_stmt, "feedbackRating")
        val _columnIndexOfFeedbackComment: Int = getColumnIndexOrThrow(_stmt, "feedbackComment")
        val _columnIndexOfUploadedAt: Int = getColumnIndexOrThrow(_stmt, "uploadedAt")
        val _columnIndexOfFeedbackSentAt: Int = getColumnIndexOrThrow(_stmt, "feedbackSentAt")
        val _columnIndexOfPhotoAgedAt: Int = getColumnIndexOrThrow(_stmt, "photoAgedAt")
        // Stays empty when no row matches, so callers get an empty list rather than null.
        val _result: MutableList<RecordEntity> = mutableListOf()
        // step moves to the next result row and returns false when there are no more, which ends
        // the loop after the last match.
        while (_stmt.step()) {
          val _item: RecordEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpShape: String
          _tmpShape = _stmt.getText(_columnIndexOfShape)
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpBoxesJson: String
          _tmpBoxesJson = _stmt.getText(_columnIndexOfBoxesJson)
          val _tmpRawCount: Int
          // Narrowing Long to Int keeps the low 32 bits, and values first written from an Int
          // always come back unchanged.
          _tmpRawCount = _stmt.getLong(_columnIndexOfRawCount).toInt()
          val _tmpSuggestedConf: Float
          _tmpSuggestedConf = _stmt.getDouble(_columnIndexOfSuggestedConf).toFloat()
          val _tmpConf: Float
          _tmpConf = _stmt.getDouble(_columnIndexOfConf).toFloat()
          val _tmpImagePath: String
          _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          val _tmpImageWidth: Int
          _tmpImageWidth = _stmt.getLong(_columnIndexOfImageWidth).toInt()
          val _tmpImageHeight: Int
          _tmpImageHeight = _stmt.getLong(_columnIndexOfImageHeight).toInt()
          // Each nullable column is checked with isNull before reading, so a stored NULL becomes
          // Kotlin null rather than a default such as 0 or an empty string.
          val _tmpInferenceMs: Long?
          if (_stmt.isNull(_columnIndexOfInferenceMs)) {
            _tmpInferenceMs = null
          } else {
            _tmpInferenceMs = _stmt.getLong(_columnIndexOfInferenceMs)
          }
          val _tmpAccelerator: String?
          if (_stmt.isNull(_columnIndexOfAccelerator)) {
            _tmpAccelerator = null
          } else {
            _tmpAccelerator = _stmt.getText(_columnIndexOfAccelerator)
          }
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpFeedbackRating: String?
          if (_stmt.isNull(_columnIndexOfFeedbackRating)) {
            _tmpFeedbackRating = null
          } else {
            _tmpFeedbackRating = _stmt.getText(_columnIndexOfFeedbackRating)
          }
          val _tmpFeedbackComment: String?
          if (_stmt.isNull(_columnIndexOfFeedbackComment)) {
            _tmpFeedbackComment = null
          } else {
            _tmpFeedbackComment = _stmt.getText(_columnIndexOfFeedbackComment)
          }
          val _tmpUploadedAt: Long?
          if (_stmt.isNull(_columnIndexOfUploadedAt)) {
            _tmpUploadedAt = null
          } else {
            _tmpUploadedAt = _stmt.getLong(_columnIndexOfUploadedAt)
          }
          val _tmpFeedbackSentAt: Long?
          if (_stmt.isNull(_columnIndexOfFeedbackSentAt)) {
            _tmpFeedbackSentAt = null
          } else {
            _tmpFeedbackSentAt = _stmt.getLong(_columnIndexOfFeedbackSentAt)
          }
          val _tmpPhotoAgedAt: Long?
          if (_stmt.isNull(_columnIndexOfPhotoAgedAt)) {
            _tmpPhotoAgedAt = null
          } else {
            _tmpPhotoAgedAt = _stmt.getLong(_columnIndexOfPhotoAgedAt)
          }
          // Arguments are positional and follow the order of the RecordEntity constructor, which
          // here matches the INSERT column order.
          _item =
              RecordEntity(_tmpId,_tmpOwner,_tmpCreatedAt,_tmpShape,_tmpMode,_tmpBoxesJson,_tmpRawCount,_tmpSuggestedConf,_tmpConf,_tmpImagePath,_tmpImageWidth,_tmpImageHeight,_tmpInferenceMs,_tmpAccelerator,_tmpRemoteId,_tmpFeedbackRating,_tmpFeedbackComment,_tmpUploadedAt,_tmpFeedbackSentAt,_tmpPhotoAgedAt)
          _result.add(_item)
        }
        // The last expression of the try is the value of the try expression, and so the value of
        // the block.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns how many rows belong to the owner, matching the total that page walks through.
   */
  public override suspend fun count(owner: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM records WHERE owner = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _result: Int
        // COUNT(*) gives one row even when nothing matches, with the value 0. The else branch only
        // decides the result if step reports no row at all.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only column of the COUNT query, so it is read by position rather than
          // by name.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a single record by id and returns null when no row has that id.
   */
  public override suspend fun get(id: String): RecordEntity? {
    val _sql: String = "SELECT * FROM records WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfShape: Int = getColumnIndexOrThrow(_stmt, "shape")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfBoxesJson: Int = getColumnIndexOrThrow(_stmt, "boxesJson")
        val _columnIndexOfRawCount: Int = getColumnIndexOrThrow(_stmt, "rawCount")
        val _columnIndexOfSuggestedConf: Int = getColumnIndexOrThrow(_stmt, "suggestedConf")
        val _columnIndexOfConf: Int = getColumnIndexOrThrow(_stmt, "conf")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
        val _columnIndexOfImageWidth: Int = getColumnIndexOrThrow(_stmt, "imageWidth")
        val _columnIndexOfImageHeight: Int = getColumnIndexOrThrow(_stmt, "imageHeight")
        val _columnIndexOfInferenceMs: Int = getColumnIndexOrThrow(_stmt, "inferenceMs")
        val _columnIndexOfAccelerator: Int = getColumnIndexOrThrow(_stmt, "accelerator")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfFeedbackRating: Int = getColumnIndexOrThrow(_stmt, "feedbackRating")
        val _columnIndexOfFeedbackComment: Int = getColumnIndexOrThrow(_stmt, "feedbackComment")
        val _columnIndexOfUploadedAt: Int = getColumnIndexOrThrow(_stmt, "uploadedAt")
        val _columnIndexOfFeedbackSentAt: Int = getColumnIndexOrThrow(_stmt, "feedbackSentAt")
        val _columnIndexOfPhotoAgedAt: Int = getColumnIndexOrThrow(_stmt, "photoAgedAt")
        // Only the first row is read. If several rows shared the id, the later ones would be
        // ignored.
        val _result: RecordEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpShape: String
          _tmpShape = _stmt.getText(_columnIndexOfShape)
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpBoxesJson: String
          _tmpBoxesJson = _stmt.getText(_columnIndexOfBoxesJson)
          val _tmpRawCount: Int
          _tmpRawCount = _stmt.getLong(_columnIndexOfRawCount).toInt()
          val _tmpSuggestedConf: Float
          _tmpSuggestedConf = _stmt.getDouble(_columnIndexOfSuggestedConf).toFloat()
          val _tmpConf: Float
          _tmpConf = _stmt.getDouble(_columnIndexOfConf).toFloat()
          val _tmpImagePath: String
          _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          val _tmpImageWidth: Int
          _tmpImageWidth = _stmt.getLong(_columnIndexOfImageWidth).toInt()
          val _tmpImageHeight: Int
          _tmpImageHeight = _stmt.getLong(_columnIndexOfImageHeight).toInt()
          val _tmpInferenceMs: Long?
          if (_stmt.isNull(_columnIndexOfInferenceMs)) {
            _tmpInferenceMs = null
          } else {
            _tmpInferenceMs = _stmt.getLong(_columnIndexOfInferenceMs)
          }
          val _tmpAccelerator: String?
          if (_stmt.isNull(_columnIndexOfAccelerator)) {
            _tmpAccelerator = null
          } else {
            _tmpAccelerator = _stmt.getText(_columnIndexOfAccelerator)
          }
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpFeedbackRating: String?
          if (_stmt.isNull(_columnIndexOfFeedbackRating)) {
            _tmpFeedbackRating = null
          } else {
            _tmpFeedbackRating = _stmt.getText(_columnIndexOfFeedbackRating)
          }
          val _tmpFeedbackComment: String?
          if (_stmt.isNull(_columnIndexOfFeedbackComment)) {
            _tmpFeedbackComment = null
          } else {
            _tmpFeedbackComment = _stmt.getText(_columnIndexOfFeedbackComment)
          }
          val _tmpUploadedAt: Long?
          if (_stmt.isNull(_columnIndexOfUploadedAt)) {
            _tmpUploadedAt = null
          } else {
            _tmpUploadedAt = _stmt.getLong(_columnIndexOfUploadedAt)
          }
          val _tmpFeedbackSentAt: Long?
          if (_stmt.isNull(_columnIndexOfFeedbackSentAt)) {
            _tmpFeedbackSentAt = null
          } else {
            _tmpFeedbackSentAt = _stmt.getLong(_columnIndexOfFeedbackSentAt)
          }
          val _tmpPhotoAgedAt: Long?
          if (_stmt.isNull(_columnIndexOfPhotoAgedAt)) {
            _tmpPhotoAgedAt = null
          } else {
            _tmpPhotoAgedAt = _stmt.getLong(_columnIndexOfPhotoAgedAt)
          }
          _result =
              RecordEntity(_tmpId,_tmpOwner,_tmpCreatedAt,_tmpShape,_tmpMode,_tmpBoxesJson,_tmpRawCount,_tmpSuggestedConf,_tmpConf,_tmpImagePath,_tmpImageWidth,_tmpImageHeight,_tmpInferenceMs,_tmpAccelerator,_tmpRemoteId,_tmpFeedbackRating,_tmpFeedbackComment,_tmpUploadedAt,_tmpFeedbackSentAt,_tmpPhotoAgedAt)
        } else {
          // Reached when step finds no row, so an unknown id gives null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit records created before the cutoff whose photoAgedAt is still null, from
   * any owner, oldest first.
   */
  public override suspend fun dueForAging(before: Long, limit: Int): List<RecordEntity> {
    // There is no owner filter and no tie-break on id, so rows sharing a createdAt can come back
    // in either order. Ordering by createdAt ascending means the oldest waiting rows are handled
    // first.
    val _sql: String =
        "SELECT * FROM records WHERE createdAt < ? AND photoAgedAt IS NULL ORDER BY createdAt LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // before is compared with a strict less-than. For example, with before = 1000, a row
        // created at 999 qualifies and one created at 1000 does not.
        _stmt.bindLong(_argIndex, before)
        _argIndex = 2
        // Only LIMIT is bound here, so each batch starts from the oldest waiting row. A caller
        // that does not stamp photoAgedAt on the returned rows will get the same rows again.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfShape: Int = getColumnIndexOrThrow(_stmt, "shape")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfBoxesJson: Int = getColumnIndexOrThrow(_stmt, "boxesJson")
        val _columnIndexOfRawCount: Int = getColumnIndexOrThrow(_stmt, "rawCount")
        val _columnIndexOfSuggestedConf: Int = getColumnIndexOrThrow(_stmt, "suggestedConf")
        val _columnIndexOfConf: Int = getColumnIndexOrThrow(_stmt, "conf")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
        val _columnIndexOfImageWidth: Int = getColumnIndexOrThrow(_stmt, "imageWidth")
        val _columnIndexOfImageHeight: Int = getColumnIndexOrThrow(_stmt, "imageHeight")
        val _columnIndexOfInferenceMs: Int = getColumnIndexOrThrow(_stmt, "inferenceMs")
        val _columnIndexOfAccelerator: Int = getColumnIndexOrThrow(_stmt, "accelerator")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfFeedbackRating: Int = getColumnIndexOrThrow(_stmt, "feedbackRating")
        val _columnIndexOfFeedbackComment: Int = getColumnIndexOrThrow(_stmt, "feedbackComment")
        val _columnIndexOfUploadedAt: Int = getColumnIndexOrThrow(_stmt, "uploadedAt")
        val _columnIndexOfFeedbackSentAt: Int = getColumnIndexOrThrow(_stmt, "feedbackSentAt")
        val _columnIndexOfPhotoAgedAt: Int = getColumnIndexOrThrow(_stmt, "photoAgedAt")
        // The list holds at most limit entries, and it is empty once no row before the cutoff is
        // left unstamped.
        val _result: MutableList<RecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpShape: String
          _tmpShape = _stmt.getText(_columnIndexOfShape)
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpBoxesJson: String
          _tmpBoxesJson = _stmt.getText(_columnIndexOfBoxesJson)
          val _tmpRawCount: Int
          _tmpRawCount = _stmt.getLong(_columnIndexOfRawCount).toInt()
          val _tmpSuggestedConf: Float
          _tmpSuggestedConf = _stmt.getDouble(_columnIndexOfSuggestedConf).toFloat()
          val _tmpConf: Float
          _tmpConf = _stmt.getDouble(_columnIndexOfConf).toFloat()
          val _tmpImagePath: String
          _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          val _tmpImageWidth: Int
          _tmpImageWidth = _stmt.getLong(_columnIndexOfImageWidth).toInt()
          val _tmpImageHeight: Int
          _tmpImageHeight = _stmt.getLong(_columnIndexOfImageHeight).toInt()
          val _tmpInferenceMs: Long?
          if (_stmt.isNull(_columnIndexOfInferenceMs)) {
            _tmpInferenceMs = null
          } else {
            _tmpInferenceMs = _stmt.getLong(_columnIndexOfInferenceMs)
          }
          val _tmpAccelerator: String?
          if (_stmt.isNull(_columnIndexOfAccelerator)) {
            _tmpAccelerator = null
          } else {
            _tmpAccelerator = _stmt.getText(_columnIndexOfAccelerator)
          }
          val _tmpRemoteId: String?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          }
          val _tmpFeedbackRating: String?
          if (_stmt.isNull(_columnIndexOfFeedbackRating)) {
            _tmpFeedbackRating = null
          } else {
            _tmpFeedbackRating = _stmt.getText(_columnIndexOfFeedbackRating)
          }
          val _tmpFeedbackComment: String?
          if (_stmt.isNull(_columnIndexOfFeedbackComment)) {
            _tmpFeedbackComment = null
          } else {
            _tmpFeedbackComment = _stmt.getText(_columnIndexOfFeedbackComment)
          }
          val _tmpUploadedAt: Long?
          if (_stmt.isNull(_columnIndexOfUploadedAt)) {
            _tmpUploadedAt = null
          } else {
            _tmpUploadedAt = _stmt.getLong(_columnIndexOfUploadedAt)
          }
          val _tmpFeedbackSentAt: Long?
          if (_stmt.isNull(_columnIndexOfFeedbackSentAt)) {
            _tmpFeedbackSentAt = null
          } else {
            _tmpFeedbackSentAt = _stmt.getLong(_columnIndexOfFeedbackSentAt)
          }
          val _tmpPhotoAgedAt: Long?
          if (_stmt.isNull(_columnIndexOfPhotoAgedAt)) {
            _tmpPhotoAgedAt = null
          } else {
            _tmpPhotoAgedAt = _stmt.getLong(_columnIndexOfPhotoAgedAt)
          }
          // Rows here come back with photoAgedAt null because the WHERE clause filters on it,
          // though the column is still read like every other.
          _item =
              RecordEntity(_tmpId,_tmpOwner,_tmpCreatedAt,_tmpShape,_tmpMode,_tmpBoxesJson,_tmpRawCount,_tmpSuggestedConf,_tmpConf,_tmpImagePath,_tmpImageWidth,_tmpImageHeight,_tmpInferenceMs,_tmpAccelerator,_tmpRemoteId,_tmpFeedbackRating,_tmpFeedbackComment,_tmpUploadedAt,_tmpFeedbackSentAt,_tmpPhotoAgedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites only conf on the row with this id. An id that matches nothing changes no row and
   * raises no error.
   */
  public override suspend fun setConf(id: String, conf: Float) {
    val _sql: String = "UPDATE records SET conf = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // conf is widened to Double to bind, in the same way as the insert path.
        _stmt.bindDouble(_argIndex, conf.toDouble())
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        // An UPDATE produces no result rows, so step's Boolean result is not used. The change is
        // applied by that one step.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores the rating and comment exactly as given, so passing null for either clears that column
   * instead of leaving it unchanged.
   */
  public override suspend fun setFeedback(
    id: String,
    rating: String?,
    comment: String?,
  ) {
    // Also clears feedbackSentAt in the same UPDATE.
    val _sql: String =
        "UPDATE records SET feedbackRating = ?, feedbackComment = ?, feedbackSentAt = NULL WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Each nullable argument is bound as SQL NULL when null, since bindText takes only a
        // non-null String.
        if (rating == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, rating)
        }
        _argIndex = 2
        if (comment == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, comment)
        }
        _argIndex = 3
        // The id is bound last because its placeholder comes after the two SET values in the SQL.
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stamps the time feedback was sent. Because setFeedback sets this column back to NULL, calling
   * this first and then setFeedback leaves the row unmarked.
   */
  public override suspend fun markFeedbackSent(id: String, at: Long) {
    val _sql: String = "UPDATE records SET feedbackSentAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // at is stored as given with no unit conversion, so it shares whatever time unit the
        // caller uses for the other timestamp columns.
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes remoteId and uploadedAt together in one UPDATE, so a reader sees either both old values
   * or both new ones. Calling it again for the same id overwrites both.
   */
  public override suspend fun markUploaded(
    id: String,
    remoteId: String,
    uploadedAt: Long,
  ) {
    val _sql: String = "UPDATE records SET remoteId = ?, uploadedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, remoteId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, uploadedAt)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets photoAgedAt for the given id, which removes that row from every later dueForAging result.
   * An id that matches nothing changes no row.
   */
  public override suspend fun markPhotoAged(id: String, at: Long) {
    val _sql: String = "UPDATE records SET photoAgedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The companion lets Room ask this implementation which type converters it depends on.
   */
  public companion object {
    /**
     * Empty because every field maps directly to a column type that is bound and read above (text,
     * integer, real), so no converter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
