/*
 * Room generates the subclass and the PhoneDao behind phoneDao(); this is schema version 1 with
 * the single Phone table.
 */
package com.belvonor.cloudphone.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.belvonor.cloudphone.db.entity.Phone;

/**
 * 本地数据库 "local_db"：手动添加的云手机。
 */
@Database(entities = {Phone.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public abstract PhoneDao phoneDao();
}
