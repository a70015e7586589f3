package nl.cyrivan.adroid2;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * The periodic work that MeldingListActivity enqueues: it starts the MsgScanner service, which
 * refreshes in the background.
 */
public class serviceWorker extends Worker {
    public serviceWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        getApplicationContext().startService(new Intent(getApplicationContext(), MsgScanner.class));
        return Result.success();
    }
}
