/*
 * Lazily creates one shared instance that passes print jobs to and from the print-job DAO;
 * getInstance is synchronized so concurrent first calls get the same object. The database is taken
 * from MyApp when the instance is built, and every method runs its query on the caller's thread.
 */
package com.aldanor.widererp;

import android.util.Log;

import com.aldanor.widererp.data.AppDatabase;
import com.aldanor.widererp.data.PrintJob;

import java.util.List;

public class PrintQueueManager {
    private static PrintQueueManager instance;
    private final AppDatabase db = MyApp.getDatabase();

    private PrintQueueManager() {
    }

    public static synchronized PrintQueueManager getInstance() {
        if (instance == null) {
            instance = new PrintQueueManager();
        }
        return instance;
    }


    public void addJob(String content, String type) {
        // Save to DB
        PrintJob job = new PrintJob(content, type, System.currentTimeMillis(), "PENDING");
        
        db.printJobDao().insert(job);

        Log.d("PrintQueueManager", "Job added to queue. Type: " + type);
    }


    public int getPendingJobCount() {
        return db.printJobDao().getAllPending().size();
    }

    public List<PrintJob> getPendingJobs() {
        return db.printJobDao().getAllPending();
    }

    public void removeJob(PrintJob job) {
        db.printJobDao().delete(job);
    }
}
