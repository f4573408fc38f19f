/*
 * Room access to the print_jobs queue: insert, update or delete jobs by entity or by id, and list
 * PENDING jobs with the oldest timestamp first.
 */
package com.aldanor.widererp.data;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface PrintJobDao {
    @Insert
    void insert(PrintJob printJob);

    @Delete
    void delete(PrintJob printJob);

    @Query("SELECT * FROM print_jobs WHERE status = 'PENDING' ORDER BY timestamp ASC")
    List<PrintJob> getAllPending();

    @Update
    void update(PrintJob printJob);

    @Query("DELETE FROM print_jobs WHERE id = :jobId")
    void deleteById(int jobId);
}
