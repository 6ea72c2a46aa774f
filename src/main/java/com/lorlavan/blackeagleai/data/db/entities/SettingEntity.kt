/*
 * Holds one setting per key, with the value stored as JSON text in value_json.
 */
package com.lorlavan.blackeagleai.data.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "settings")
data class SettingEntity(
    @PrimaryKey val key: String,
    @ColumnInfo(name = "value_json") val valueJson: String
)
