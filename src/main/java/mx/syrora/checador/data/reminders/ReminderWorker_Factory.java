/*
 * Builds ReminderWorker instances from a Context and WorkerParameters passed in on each call
 * rather than drawn from providers, because WorkManager supplies both for each run. create() hands
 * out one shared factory instance.
 */
package mx.syrora.checador.data.reminders;

import android.content.Context;

import androidx.work.WorkerParameters;

public final class ReminderWorker_Factory {
  public ReminderWorker_Factory() {
  }

  public ReminderWorker get(final Context context, final WorkerParameters workerParams) {
    return newInstance(context, workerParams);
  }

  public static ReminderWorker_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ReminderWorker newInstance(final Context context,
      final WorkerParameters workerParams) {
    return new ReminderWorker(context, workerParams);
  }

  private static final class InstanceHolder {
    static final ReminderWorker_Factory INSTANCE = new ReminderWorker_Factory();
  }
}
