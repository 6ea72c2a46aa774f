/*
 * Declares the Room database for thread, message, model, setting and file-operation log entities,
 * with one DAO accessor for each. Room supplies the concrete subclass, and DatabaseProvider builds
 * the single shared instance.
 */
package com.lorlavan.blackeagleai.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.lorlavan.blackeagleai.data.db.dao.FileOpLogDao
import com.lorlavan.blackeagleai.data.db.dao.MessageDao
import com.lorlavan.blackeagleai.data.db.dao.ModelDao
import com.lorlavan.blackeagleai.data.db.dao.SettingDao
import com.lorlavan.blackeagleai.data.db.dao.ThreadDao
import com.lorlavan.blackeagleai.data.db.entities.FileOpLogEntity
import com.lorlavan.blackeagleai.data.db.entities.MessageEntity
import com.lorlavan.blackeagleai.data.db.entities.ModelEntity
import com.lorlavan.blackeagleai.data.db.entities.SettingEntity
import com.lorlavan.blackeagleai.data.db.entities.ThreadEntity

/**
 * This is schema version 1 with no schema file exported. Changing a listed entity means raising
 * the version and adding a migration, or Room fails when it opens an existing database.
 */
@Database(
    entities = [
        ThreadEntity::class,
        MessageEntity::class,
        ModelEntity::class,
        SettingEntity::class,
        FileOpLogEntity::class
    ],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun threadDao(): ThreadDao
    abstract fun messageDao(): MessageDao
    abstract fun modelDao(): ModelDao
    abstract fun settingDao(): SettingDao
    abstract fun fileOpLogDao(): FileOpLogDao
}
