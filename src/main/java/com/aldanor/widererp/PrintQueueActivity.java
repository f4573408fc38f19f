/*
 * Lists the pending print jobs from PrintQueueManager and lets the user delete one job or clear
 * the whole queue. Each database call runs on a new background thread, and its results are applied
 * on the UI thread, where jobList is replaced and the adapter notified together. Every removal
 * ends by calling loadQueue again, so the list and the empty-state text come from a fresh read.
 */
package com.aldanor.widererp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldanor.widererp.data.PrintJob;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PrintQueueActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private TextView tvEmpty;
    private QueueAdapter adapter;
    private PrintQueueManager queueManager;
    /**
     * Read by the adapter; it is only reassigned on the UI thread in loadQueue.
     */
    private List<PrintJob> jobList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_queue);

        queueManager = PrintQueueManager.getInstance();
        recyclerView = findViewById(R.id.recycler_queue);
        tvEmpty = findViewById(R.id.tv_empty);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new QueueAdapter();
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btn_clear_queue).setOnClickListener(v -> clearAll());

        loadQueue();
    }

    private void loadQueue() {
        new Thread(() -> {
            // The list is swapped on the UI thread together with the adapter's notice.
            List<PrintJob> jobs = queueManager.getPendingJobs();
            runOnUiThread(() -> {
                jobList = jobs;
                adapter.notifyDataSetChanged();
                // The empty message shows when the pending list has no entries and is hidden
                // otherwise.
                tvEmpty.setVisibility(jobList.isEmpty() ? View.VISIBLE : View.GONE);
            });
        }).start();
    }

    private void clearAll() {
        new Thread(() -> {
             // The loop removes the jobs in the list currently shown, so jobs queued after the
             // last load stay in the queue.
             for(PrintJob job : jobList) {
                 queueManager.removeJob(job);
             }
             runOnUiThread(() -> {
                 // The reload starts another background thread, so the toast can appear before the
                 // list is refreshed.
                 loadQueue();
                 Toast.makeText(this, "Queue Cleared", Toast.LENGTH_SHORT).show();
             });
        }).start();
    }

    private class QueueAdapter extends RecyclerView.Adapter<QueueAdapter.ViewHolder> {
        
        /**
         * Job timestamps are shown as day, short month name and 12-hour time with an AM/PM marker,
         * in the device locale.
         */
        private final SimpleDateFormat df = new SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault());

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_print_job, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            PrintJob job = jobList.get(position);
            holder.tvType.setText("Type: " + job.type);
            holder.tvTime.setText("Time: " + df.format(new Date(job.timestamp)));
            holder.tvSnippet.setText(job.content);

            // The delete button removes the job bound to this row, then reloads the whole list
            // from the database.
            holder.btnDelete.setOnClickListener(v -> {
                new Thread(() -> {
                    queueManager.removeJob(job);
                     // loadQueueFromThread only forwards to loadQueue, which itself starts a
                     // background read.
                     runOnUiThread(this::loadQueueFromThread);
                }).start();
            });
        }
        
        private void loadQueueFromThread() {
             loadQueue();
        }

        @Override
        public int getItemCount() {
            return jobList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvType, tvTime, tvSnippet;
            Button btnDelete;

            ViewHolder(View v) {
                super(v);
                tvType = v.findViewById(R.id.tv_job_type);
                tvTime = v.findViewById(R.id.tv_job_time);
                tvSnippet = v.findViewById(R.id.tv_job_snippet);
                btnDelete = v.findViewById(R.id.btn_delete_job);
            }
        }
    }
}
