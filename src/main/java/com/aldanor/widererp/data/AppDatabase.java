/*
 * Room database holding only the print_jobs table and exposing its DAO for queued print jobs.
 */
package com.aldanor.widererp.data;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {PrintJob.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract PrintJobDao printJobDao();
}
