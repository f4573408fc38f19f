/*
 * Room entity for one queued print job in print_jobs: what to print, its type, a timestamp
 * ordering the queue, and a status string.
 */
package com.aldanor.widererp.data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "print_jobs")
public class PrintJob {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String content;
    public String type;
    public long timestamp;
    public String status; // "PENDING" while queued

    public PrintJob(String content, String type, long timestamp, String status) {
        this.content = content;
        this.type = type;
        this.timestamp = timestamp;
        this.status = status;
    }
}
