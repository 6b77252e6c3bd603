/*
 * Runs background update checks through JobScheduler, gated on notifications being enabled,
 * consent and the started flag. ensureScheduled() creates the first job unless one of this
 * service's jobs is already pending. onStartJob() records the job in the static ACTIVE map and
 * hands a callback to UpdateCoordinator. When the check reports back, the callback schedules the
 * next job on the main thread and then finishes the current one. onStopJob() and onDestroy()
 * detach pending callbacks so late results are dropped. Job ids come from a 512-id window that
 * skips ids used by running or pending jobs.
 */
package com.fenroro.luckyday;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Consent-gated JobScheduler path for background update checks. When a check
 * finishes, the next job is scheduled; if that fails the job asks for a retry.
 * An already pending job of this service is reused instead of adding another.
 */
public final class UpdateCheckJobService extends JobService {
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Map<Integer, UpdateCoordinator.CheckCallback> callbacks = new HashMap<>();
  /**
   * Running jobs by id, shared across service instances; scheduleNext uses it to avoid reusing a
   * running id and to keep a running job from counting as a pending one.
   */
  private static final Map<Integer, JobParameters> ACTIVE = new ConcurrentHashMap<>();
  /**
   * Changed only inside the synchronized scheduleNext; the & 511 mask wraps it into the id window.
   */
  private static int sequence;

  private static ComponentName component(Context c) {
    return new ComponentName(c, UpdateCheckJobService.class);
  }

  private static JobScheduler scheduler(Context c) {
    return (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
  }

  static boolean hasScheduled(Context c) {
    try {
      for (JobInfo info : scheduler(c).getAllPendingJobs()) {
        if (component(c).equals(info.getService())) return true;
      }
    } catch (Exception ignored) {
      // Unknown scheduler state counts as no pending job.
    }
    return false;
  }

  static void cancelOwn(Context c) {
    try {
      for (JobInfo info : scheduler(c).getAllPendingJobs()) {
        if (component(c).equals(info.getService())) scheduler(c).cancel(info.getId());
      }
    } catch (Exception ignored) {
      UpdateNotifications.failed("job_cancel_failed");
    }
  }

  /**
   * Checks run in order: nothing happens when notifications are off, revoked consent cancels this
   * service's jobs, and scheduling waits for the started flag.
   */
  static void ensureScheduled(Context c) {
    if (!UpdateNotifications.enabled(c)) return;
    if (!UpdateConsent.granted(c)) {
      cancelOwn(c);
      return;
    }
    if (!UpdateNotifications.started(c)) return;
    try {
      UpdateNotifications.channel(c);
      if (hasScheduled(c)) return;
      long delay;
      try {
        delay = UpdateNotifications.delay(c);
      } catch (Exception ignored) {
        // Fall back to the regular one-hour cadence when state can't be read.
        UpdateNotifications.failed("background_state_read");
        delay = UpdateCheckPolicy.INTERVAL_MS;
      }
      scheduleNext(c, -1, delay);
    } catch (Exception ignored) {
      UpdateNotifications.failed("job_schedule_failed");
    }
  }

  /**
   * Passing except (the finishing or stopping job's id, or -1) keeps that job from being reused as
   * the pending job or picked as the new id. Returns true at once if another non-running job of
   * this service is already pending.
   */
  private static synchronized boolean scheduleNext(Context c, int except, long delay) {
    if (!UpdateNotifications.enabled(c) || !UpdateConsent.granted(c)) return false;
    try {
      Set<Integer> used = new HashSet<>(ACTIVE.keySet());
      for (JobInfo existing : scheduler(c).getAllPendingJobs()) {
        used.add(existing.getId());
        if (component(c).equals(existing.getService()) && existing.getId() != except
            && !ACTIVE.containsKey(existing.getId())) return true;
      }
      int id = -1;
      // Tries at most 512 ids in 0x4c440100..0x4c4402FF; for example, sequence 513 masks to 1 and
      // gives 0x4c440101. A candidate is skipped if any pending or active job uses it.
      for (int attempt = 0; attempt < 512; attempt++) {
        int candidate = 0x4c440100 + ((sequence++) & 511);
        if (candidate != except && !used.contains(candidate)) {
          id = candidate;
          break;
        }
      }
      if (id < 0) throw new IllegalStateException("job_ids_exhausted");
      // Latency is clamped to between 0 and one hour, so a two-hour delay becomes one hour and a
      // negative delay becomes 0; retries back off linearly from five minutes.
      JobInfo.Builder builder = new JobInfo.Builder(id, component(c))
          .setPersisted(true)
          .setMinimumLatency(Math.max(0, Math.min(delay, UpdateCheckPolicy.INTERVAL_MS)))
          .setBackoffCriteria(UpdateCheckPolicy.BUSY_RETRY_MS, JobInfo.BACKOFF_POLICY_LINEAR);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Require a network with validated internet access.
        NetworkRequest.Builder network = new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        builder.setRequiredNetwork(network.build());
      } else {
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
      }
      boolean accepted = scheduler(c).schedule(builder.build()) == JobScheduler.RESULT_SUCCESS;
      if (!accepted) UpdateNotifications.failed("job_schedule_failed");
      return accepted;
    } catch (Exception ignored) {
      UpdateNotifications.failed("job_schedule_failed");
      return false;
    }
  }

  @Override
  public boolean onStartJob(JobParameters p) {
    if (!UpdateNotifications.enabled(this)) return false;
    if (!UpdateConsent.granted(this)) {
      cancelOwn(this);
      return false;
    }
    int id = p.getJobId();
    ACTIVE.put(id, p);
    // The callback may arrive on another thread, so it posts to the main thread. The identity
    // check drops a result for a job already stopped or replaced. jobFinished asks for a system
    // retry only when scheduling the next job failed.
    UpdateCoordinator.CheckCallback done = delay -> main.post(() -> {
      if (ACTIVE.get(id) != p) return;
      boolean rescheduled = scheduleNext(this, id, delay);
      callbacks.remove(id);
      ACTIVE.remove(id, p);
      jobFinished(p, !rescheduled);
    });
    callbacks.put(id, done);
    Network network = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getNetwork() : null;
    UpdateCoordinator.get(this)
        .requestCheck(false, done, network, Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
    // Returning true keeps the job running until the callback calls jobFinished.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters p) {
    int id = p.getJobId();
    ACTIVE.remove(id, p);
    UpdateCoordinator.CheckCallback recorded = callbacks.remove(id);
    if (recorded != null) UpdateCoordinator.get(this).detachCheck(recorded);
    long delay;
    try {
      delay = UpdateNotifications.delay(this);
    } catch (Exception ignored) {
      delay = UpdateCheckPolicy.INTERVAL_MS;
    }
    boolean rescheduled = scheduleNext(this, id, delay);
    return !rescheduled;
  }

  @Override
  public void onDestroy() {
    for (Map.Entry<Integer, UpdateCoordinator.CheckCallback> e : callbacks.entrySet()) {
      ACTIVE.remove(e.getKey());
      UpdateCoordinator.get(this).detachCheck(e.getValue());
    }
    callbacks.clear();
    super.onDestroy();
  }
}
