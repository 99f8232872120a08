/*
 * Reads, inserts and deletes Phone rows. getAllLive emits again whenever the table changes, while
 * getAll queries once, and delete matches rows by primary key.
 */
package com.belvonor.cloudphone.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.belvonor.cloudphone.db.entity.Phone;

import java.util.List;

@Dao
public interface PhoneDao {

    @Query("SELECT * FROM phone")
    List<Phone> getAll();

    @Query("SELECT * FROM phone")
    LiveData<List<Phone>> getAllLive();

    @Insert
    void insert(Phone phone);

    @Delete
    void delete(Phone phone);
}
