// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.proxy.scheduler;

import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.scheduler.TaskStatus;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** One timer thread hands each run to the proxy's growing pool, so tasks may block. */
public final class VelocityScheduler implements Scheduler {
    private final ScheduledExecutorService timer;
    private final Executor pool;

    public VelocityScheduler(Executor pool) {
        this.pool = pool;
        this.timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "Velocity Task Scheduler Timer");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * The plugin argument is ignored, whereas Velocity rejects a plugin that is not registered; a
     * task's exceptions are printed here rather than logged.
     */
    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        return new Task(runnable);
    }

    public void shutdown() {
        timer.shutdownNow();
    }

    private final class Task implements TaskBuilder, ScheduledTask {
        private final Runnable runnable;
        private long delay;
        private long repeat;
        private volatile TaskStatus status = TaskStatus.SCHEDULED;
        private volatile ScheduledFuture<?> future;

        Task(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public TaskBuilder delay(long time, TimeUnit unit) {
            delay = unit.toMillis(time);
            return this;
        }

        @Override
        public TaskBuilder repeat(long time, TimeUnit unit) {
            repeat = unit.toMillis(time);
            return this;
        }

        @Override
        public ScheduledTask schedule() {
            Runnable tick = () -> pool.execute(this::run);
            try {
                future = repeat > 0
                        ? timer.scheduleAtFixedRate(tick, delay, repeat, TimeUnit.MILLISECONDS)
                        : timer.schedule(tick, delay, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException shutDown) {
                // Tasks built after shutdown never run.
                status = TaskStatus.CANCELLED;
                return this;
            }
            if (status == TaskStatus.CANCELLED) {
                future.cancel(false);
            }
            return this;
        }

        private void run() {
            if (status != TaskStatus.SCHEDULED) {
                return;
            }
            try {
                runnable.run();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            if (repeat <= 0 && status == TaskStatus.SCHEDULED) {
                status = TaskStatus.FINISHED;
            }
        }

        @Override
        public TaskStatus status() {
            return status;
        }

        @Override
        public void cancel() {
            if (status == TaskStatus.SCHEDULED) {
                status = TaskStatus.CANCELLED;
            }
            ScheduledFuture<?> scheduled = future;
            if (scheduled != null) {
                scheduled.cancel(false);
            }
        }
    }
}
