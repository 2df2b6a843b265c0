// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.proxy.event;

import com.velocitypowered.api.event.Continuation;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
  * Calls @Subscribe methods in PostOrder, each fire on the proxy's pool. An EventTask holds the
  * event until its continuation resumes; one never resumed never completes.
  */
public final class VelocityEventManager implements EventManager {
    private record Handler(Object listener, Method method, Class<?> type, PostOrder order) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Executor pool;

    public VelocityEventManager(Executor pool) {
        this.pool = pool;
    }

    @Override
    public void register(Object plugin, Object listener) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, method, method.getParameterTypes()[0], subscribe.order()));
            }
        }
    }

    @Override
    public <E> CompletableFuture<E> fire(E event) {
        List<Handler> matching = handlers.stream()
                .filter(handler -> handler.type().isInstance(event))
                .sorted(Comparator.comparing(Handler::order))
                .toList();
        CompletableFuture<E> done = new CompletableFuture<>();
        pool.execute(() -> run(event, matching, 0, done));
        return done;
    }

    private <E> void run(E event, List<Handler> matching, int index, CompletableFuture<E> done) {
        for (int i = index; i < matching.size(); i++) {
            Handler handler = matching.get(i);
            Object result;
            try {
                result = handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException exception) {
                // Prints a failing handler's trace to standard error and goes on; Velocity logs it
                // through its logger.
                exception.printStackTrace();
                continue;
            }
            if (result instanceof EventTask task) {
                int next = i + 1;
                AtomicBoolean resumed = new AtomicBoolean();
                Continuation continuation = new Continuation() {
                    @Override
                    public void resume() {
                        if (resumed.compareAndSet(false, true)) {
                            pool.execute(() -> run(event, matching, next, done));
                        }
                    }

                    @Override
                    public void resumeWithException(Throwable exception) {
                        exception.printStackTrace();
                        resume();
                    }
                };
                try {
                    task.execute(continuation);
                } catch (Throwable throwable) {
                    continuation.resumeWithException(throwable);
                }
                return;
            }
        }
        done.complete(event);
    }
}
