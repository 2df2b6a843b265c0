/*
 * Drives one player's reconnect to a target backend, either while they wait on a holding server
 * or, when none is given, through the plugin's built-in holding calls. start registers with the
 * queue manager, starts a repeating title and action bar update, and begins a self-rescheduling
 * loop. The loop watches where the player is and enqueues a queue ticket whose callback,
 * attemptConnection, sends one connect request. That request is guarded by a timeout task, and a
 * success status is confirmed by polling every 50 ms. The mutex guards the ticket and the one-way
 * switch to cancelled, and cleanup tears everything down once.
 */
package me.meltarex.velocityreconnect.reconnect;

import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.proxy.connection.backend.VelocityServerConnection;
import com.velocitypowered.proxy.connection.client.ConnectedPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import me.meltarex.velocityreconnect.VelocityReconnectPlugin;
import me.meltarex.velocityreconnect.api.PlayerQueueEvent;
import me.meltarex.velocityreconnect.config.ServerTiming;
import me.meltarex.velocityreconnect.lang.DependentData;
import me.meltarex.velocityreconnect.lang.TitleViewEntry;
import me.meltarex.velocityreconnect.queue.QueueTicket;
import me.meltarex.velocityreconnect.queue.ServerQueue;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

public final class ReconnectSession {
    private final VelocityReconnectPlugin plugin;
    private final UUID playerId;
    private final String playerName;
    private final RegisteredServer targetServer;
    private final RegisteredServer holdingServer;
    private final ServerTiming timing;
    private final long startNanos;
    /**
     * Guards the ticket handoff and the single transition of cancelled to true.
     */
    private final Object mutex = new Object();
    /**
     * Set by confirmBackendReadiness and consumed by attemptConnection through getAndSet(false),
     * so one confirmation lets exactly one attempt skip the plugin's reachability probe.
     */
    private final AtomicBoolean backendCheckConfirmed = new AtomicBoolean();

    private volatile ScheduledTask updateTask;
    private volatile ScheduledTask loopTask;
    private volatile ScheduledTask attemptTimeoutTask;
    private volatile ScheduledTask finalizationTask;
    private volatile QueueTicket ticket;
    private volatile CompletableFuture<ConnectionRequestBuilder.Result> currentAttempt;
    /**
     * Only assigned when holdingServer is null; the first prepared connection is kept and passed
     * to every later reconnect request.
     */
    private volatile VelocityServerConnection previousTargetConnection;
    /**
     * True from a SUCCESS or ALREADY_CONNECTED result until finalization ends; while set, runLoop
     * will not enqueue another attempt.
     */
    private volatile boolean awaitingSuccessfulConnect;
    /**
     * In automatic timing mode this alone decides whether the connecting or the reconnecting text
     * is shown.
     */
    private volatile boolean backendDetected;
    /**
     * Lets cleanup unregister from the queue manager only when start registered, and only once.
     */
    private volatile boolean queueSessionRegistered;
    private volatile boolean cancelled;
    /**
     * Last rendered texts, kept so repeated update ticks do not resend an unchanged title,
     * subtitle or action bar.
     */
    private volatile String lastTitleText;
    private volatile String lastSubtitleText;
    private volatile String lastActionBarText;

    public ReconnectSession(VelocityReconnectPlugin plugin, Player player, RegisteredServer targetServer, RegisteredServer holdingServer) {
        this.plugin = plugin;
        this.playerId = player.getUniqueId();
        this.playerName = player.getUsername();
        this.targetServer = targetServer;
        this.holdingServer = holdingServer;
        // Every delay and timeout in this session reads from the timing looked up here by the
        // target server's name.
        this.timing = plugin.getConfig().timingFor(targetServer.getServerInfo().getName());
        // Base for both the overall reconnect window in hasTimedOut and the manual switch to
        // connecting text.
        this.startNanos = System.nanoTime();
    }

    /**
     * The first loop tick waits initialDelayMillis; later ticks come from runLoop itself.
     */
    public void start() {
        plugin.getQueueManager().registerSession(targetServer, this);
        queueSessionRegistered = true;
        scheduleUpdates();
        scheduleLoop(timing.initialDelayMillis());
    }

    /**
     * Reaching the target succeeds and reaching the holding server keeps waiting. Any other server
     * cancels without clearing the UI, so when holdingServer is null every non-target server
     * cancels.
     */
    public void handleServerConnected(RegisteredServer connectedServer) {
        String connectedName = connectedServer.getServerInfo().getName();
        if (connectedName.equals(targetServer.getServerInfo().getName())) {
            succeed();
            return;
        }
        if (holdingServer == null || !connectedName.equals(holdingServer.getServerInfo().getName())) {
            cancel(false);
        }
    }

    /**
     * Each call ends by scheduling the next tick 250 ms later, unless it reaches succeed, fail or
     * cancel. This chain of one-shot tasks is the session's heartbeat.
     */
    public void runLoop() {
        Player player = getPlayer();
        if (player == null || cancelled) {
            cancel(false);
            return;
        }

        // A player with no current server skips these location checks and keeps waiting.
        Optional<RegisteredServer> currentServer = player.getCurrentServer().map(connection -> connection.getServer());
        if (currentServer.isPresent()) {
            String currentName = currentServer.get().getServerInfo().getName();
            if (currentName.equals(targetServer.getServerInfo().getName())) {
                succeed();
                return;
            }
            if (holdingServer == null || !currentName.equals(holdingServer.getServerInfo().getName())) {
                cancel(false);
                return;
            }
        }

        // An attempt still in flight does not delay failure: cleanup clears currentAttempt, so its
        // later completion returns at the identity check.
        if (hasTimedOut()) {
            fail();
            return;
        }

        // Only one attempt at a time: a queued ticket, a running request or a pending finalization
        // each make this tick just wait.
        if (currentAttempt != null || ticket != null || awaitingSuccessfulConnect) {
            scheduleLoop(250L);
            return;
        }

        enqueueForAttempt();
        scheduleLoop(250L);
    }

    /**
     * fire(...).join() blocks until listeners finish. A cancelled event creates no ticket, so the
     * next loop tick tries again. Listeners may also replace the queue, which is why
     * event.getQueue() is used.
     */
    private void enqueueForAttempt() {
        Player player = getPlayer();
        if (player == null) {
            cancel(false);
            return;
        }
        ServerQueue queue = plugin.getQueueManager().getQueueFor(targetServer);
        PlayerQueueEvent event = new PlayerQueueEvent(targetServer, queue, player);
        plugin.getServer().getEventManager().fire(event).join();
        if (event.isCancelled()) {
            return;
        }
        synchronized (mutex) {
            // Rechecked under the mutex because cleanup or another path may have acted while the
            // event was being fired.
            if (cancelled || ticket != null) {
                return;
            }
            // The queue is handed attemptConnection as the callback for this ticket.
            ticket = event.getQueue().enqueue(this, this::attemptConnection);
        }
    }

    private void attemptConnection() {
        Player player = getPlayer();
        if (player == null || cancelled) {
            dropTicket();
            cancel(false);
            return;
        }
        // Consuming the flag here means a queue confirmation covers only this attempt; the next
        // one probes again.
        boolean queueConfirmedReachability = backendCheckConfirmed.getAndSet(false);
        if (!queueConfirmedReachability && !plugin.isBackendReachable(targetServer)) {
            plugin.debug("Backend " + targetServer.getServerInfo().getName() + " is still offline for " + playerName);
            // Completing the ticket unsuccessfully frees its queue slot and leaves ticket null, so
            // a later loop tick enqueues again.
            dropTicket();
            return;
        }
        // With a queue confirmation, confirmBackendReadiness has already set backendDetected; here
        // a successful probe of its own counts as detection.
        if (timing.automatic() && !queueConfirmedReachability) {
            backendDetected = true;
        }

        VelocityServerConnection previousConnection = previousTargetConnection;
        // The built-in holding reconnect is prepared on every attempt, but only the first prepared
        // connection is stored and reused.
        if (holdingServer == null) {
            VelocityServerConnection preparedConnection = plugin.prepareBuiltInHoldingReconnect(player);
            if (previousConnection == null) {
                previousConnection = preparedConnection;
                previousTargetConnection = preparedConnection;
            }
        }

        plugin.debug("Attempting reconnect for " + player.getUsername() + " to " + targetServer.getServerInfo().getName());
        // currentAttempt and the timeout task are set before whenComplete is attached. A future
        // that has already completed runs the callback at once, and it must find currentAttempt
        // equal to this attempt and a timeout task to cancel.
        CompletableFuture<ConnectionRequestBuilder.Result> attempt = plugin.createReconnectRequest(player, targetServer, previousConnection).connect();
        currentAttempt = attempt;
        // Drops any timeout left from an earlier attempt so only one is ever pending.
        cancelAttemptTimeoutTask();
        attemptTimeoutTask = plugin.getServer().getScheduler()
                .buildTask(plugin, () -> {
                    // The identity check makes the timeout ignore attempts that have already
                    // completed or been replaced.
                    if (currentAttempt == attempt && !cancelled) {
                        Player currentPlayer = getPlayer();
                        // This leaves currentAttempt set. The task does not repeat, so the next
                        // runLoop tick sees the player on the target and calls succeed.
                        if (isPlayerOnTargetServer(currentPlayer)) {
                            plugin.debug("Reconnect finalization is still in progress for " + playerName + ", extending timeout.");
                            return;
                        }
                        // A connection to the target still pending in the proxy is torn down
                        // before a retry.
                        if (isTargetConnectionInFlight(currentPlayer)) {
                            plugin.debug("Reconnect attempt is stuck in-flight for " + playerName + ", resetting it.");
                            abortStuckTargetConnection(currentPlayer);
                        }
                        plugin.debug("Reconnect attempt timed out for " + playerName);
                        // Clearing currentAttempt and the ticket lets runLoop enqueue a fresh
                        // attempt on a later tick.
                        currentAttempt = null;
                        dropTicket();
                        if (currentPlayer != null && holdingServer == null) {
                            plugin.activateBuiltInHolding(currentPlayer);
                        }
                    }
                })
                .delay(timing.reconnectTimeoutMillis(), TimeUnit.MILLISECONDS)
                .schedule();
        // A completion that arrives after this attempt timed out or was cleared leaves the timeout
        // task and the ticket of any newer attempt alone. Otherwise the timeout task is cancelled
        // first, so it cannot also act on this attempt.
        attempt.whenComplete((result, throwable) -> {
                    if (currentAttempt != attempt) {
                        return;
                    }
                    cancelAttemptTimeoutTask();
                    currentAttempt = null;
                    Player currentPlayer = getPlayer();
                    // A session cancelled while the request ran only releases any ticket; no
                    // holding or UI change follows.
                    if (cancelled) {
                        awaitingSuccessfulConnect = false;
                        dropTicket();
                        return;
                    }
                    // A player already on the target counts as success whatever status or
                    // exception the request reported.
                    if (isPlayerOnTargetServer(currentPlayer)) {
                        awaitingSuccessfulConnect = false;
                        succeed();
                        return;
                    }
                    if (throwable != null) {
                        awaitingSuccessfulConnect = false;
                        plugin.debug("Reconnect attempt failed with exception for " + playerName + ": " + throwable.getMessage());
                        dropTicket();
                        if (currentPlayer != null && holdingServer == null) {
                            plugin.activateBuiltInHolding(currentPlayer);
                        }
                        return;
                    }
                    // A missing result is handled like a failure: the ticket is dropped and
                    // built-in holding is reactivated.
                    if (result == null) {
                        awaitingSuccessfulConnect = false;
                        dropTicket();
                        if (currentPlayer != null && holdingServer == null) {
                            plugin.activateBuiltInHolding(currentPlayer);
                        }
                        return;
                    }
                    // These statuses are not trusted alone. Built-in holding is released through
                    // the player captured when the attempt began, and polling then waits for the
                    // player to actually appear on the target.
                    if (result.getStatus() == ConnectionRequestBuilder.Status.SUCCESS || result.getStatus() == ConnectionRequestBuilder.Status.ALREADY_CONNECTED) {
                        if (holdingServer == null && player != null) {
                            plugin.releaseBuiltInHolding(player);
                        }
                        awaitingSuccessfulConnect = true;
                        // For example, a 1000 ms finalization window gives 20 checks, 50 ms apart.
                        verifySuccessfulConnect(initialFinalizationChecks());
                        return;
                    }
                    // Every other status ends the attempt: the ticket is dropped and, without a
                    // holding server, built-in holding is reactivated.
                    awaitingSuccessfulConnect = false;
                    if (result.getStatus() != ConnectionRequestBuilder.Status.SUCCESS && result.getStatus() != ConnectionRequestBuilder.Status.ALREADY_CONNECTED) {
                        plugin.debug("Reconnect attempt for " + playerName + " returned " + result.getStatus());
                        dropTicket();
                        if (currentPlayer != null && holdingServer == null) {
                            plugin.activateBuiltInHolding(currentPlayer);
                        }
                    }
                });
    }

    /**
     * cleanup runs first without clearing the UI, then the fail title is shown. A player already
     * on a fallback server stays there. Otherwise they are kicked when no fallback exists, or sent
     * to the first fallback.
     */
    public void fail() {
        Player player = getPlayer();
        cleanup(false);
        if (player == null) {
            return;
        }

        DependentData data = plugin.getDataFor(player);
        TitleViewEntry fail = data.failTitle();
        sendTitle(player, fail);
        sendActionBar(player, plugin.render(this, fail.actionBar()));
        // Only the first fallback in the returned order is ever tried.
        List<RegisteredServer> fallbacks = new ArrayList<>(plugin.getFallbackServersFor(player, targetServer, holdingServer));
        Optional<RegisteredServer> currentServer = player.getCurrentServer().map(connection -> connection.getServer());
        if (currentServer.isPresent() && plugin.isFallbackServer(currentServer.get())) {
            return;
        }
        if (fallbacks.isEmpty()) {
            player.disconnect(plugin.deserialize(plugin.render(this, data.failKickMessage())));
            return;
        }
        player.createConnectionRequest(fallbacks.get(0)).connectWithIndication();
    }

    /**
     * The ticket is completed as successful before cleanup, so cleanup finds no ticket and does
     * not also complete it as unsuccessful.
     */
    public void succeed() {
        completeTicket(true);
        cleanup(true);
    }

    /**
     * Any ticket still held is completed unsuccessfully by cleanup.
     */
    public void cancel(boolean clearUi) {
        cleanup(clearUi);
    }

    /**
     * Runs at most once, because cancelled is tested and set under the mutex. Tasks and attempt
     * state are reset inside the lock, while ticket completion, queue unregistering, holding
     * release and UI clearing happen after it.
     */
    private void cleanup(boolean clearUi) {
        QueueTicket abandonedTicket;
        synchronized (mutex) {
            if (cancelled) {
                return;
            }
            cancelled = true;
            if (loopTask != null) {
                loopTask.cancel();
            }
            if (updateTask != null) {
                updateTask.cancel();
            }
            cancelAttemptTimeoutTask();
            cancelFinalizationTask();
            abandonedTicket = ticket;
            ticket = null;
            currentAttempt = null;
            awaitingSuccessfulConnect = false;
            plugin.removeSession(playerId, this);
        }
        // The abandoned ticket is completed and released outside the synchronized block, so queue
        // code never runs while the mutex is held.
        if (abandonedTicket != null) {
            abandonedTicket.complete(false);
            abandonedTicket.release();
        }
        if (queueSessionRegistered) {
            queueSessionRegistered = false;
            plugin.getQueueManager().unregisterSession(targetServer, this);
        }
        Player player = getPlayer();
        if (player != null) {
            // Built-in holding is released whether or not a holding server was configured.
            plugin.releaseBuiltInHolding(player);
        }
        // Only succeed and cancel(true) clear the title and action bar; fail keeps its fail title
        // visible.
        if (clearUi && player != null) {
            player.sendActionBar(Component.empty());
            player.clearTitle();
        }
    }

    /**
     * Does nothing when no ticket is held.
     */
    public void dropTicket() {
        completeTicket(false);
    }

    /**
     * Taking and nulling the ticket under the mutex means each ticket is completed and released at
     * most once, even when two paths race.
     */
    private void completeTicket(boolean successful) {
        QueueTicket completedTicket;
        synchronized (mutex) {
            completedTicket = ticket;
            ticket = null;
        }
        if (completedTicket != null) {
            completedTicket.complete(successful);
            completedTicket.release();
        }
    }

    /**
     * Runs every titleUpdateRateMillis until cleanup cancels it.
     */
    private void scheduleUpdates() {
        long period = timing.titleUpdateRateMillis();
        updateTask = plugin.getServer().getScheduler()
                .buildTask(plugin, this::sendProgressUpdate)
                .repeat(period, TimeUnit.MILLISECONDS)
                .schedule();
    }

    /**
     * loopTask always holds the latest one-shot task, so cleanup can cancel whichever tick is
     * pending.
     */
    private void scheduleLoop(long delayMillis) {
        if (cancelled) {
            return;
        }
        loopTask = plugin.getServer().getScheduler()
                .buildTask(plugin, this::runLoop)
                .delay(delayMillis, TimeUnit.MILLISECONDS)
                .schedule();
    }

    /**
     * Each tick picks the connecting or the reconnecting entry and relies on the dedupe in
     * sendTitle and sendActionBar to avoid resending.
     */
    private void sendProgressUpdate() {
        Player player = getPlayer();
        if (player == null || cancelled) {
            cancel(false);
            return;
        }

        DependentData data = plugin.getDataFor(player);
        TitleViewEntry entry = shouldShowConnectingText() ? data.connectionTitle() : data.reconnectionTitle();
        sendTitle(player, entry);
        sendActionBar(player, plugin.render(this, entry.actionBar()));
    }

    /**
     * Stay time is at least 1500 ms so the title does not fade between updates. For example, a 500
     * ms rate gives 1500 ms, and a 2000 ms rate gives 2000 ms.
     */
    private void sendTitle(Player player, TitleViewEntry entry) {
        String renderedTitle = plugin.render(this, entry.title());
        String renderedSubtitle = plugin.render(this, entry.subTitle());
        if (renderedTitle.isEmpty() && renderedSubtitle.isEmpty()) {
            return;
        }
        if (renderedTitle.equals(lastTitleText) && renderedSubtitle.equals(lastSubtitleText)) {
            return;
        }
        lastTitleText = renderedTitle;
        lastSubtitleText = renderedSubtitle;
        Duration stay = Duration.ofMillis(Math.max(timing.titleUpdateRateMillis(), 1500));
        player.showTitle(Title.title(
                plugin.deserialize(renderedTitle),
                plugin.deserialize(renderedSubtitle),
                Title.Times.times(Duration.ZERO, stay, Duration.ofMillis(50L))
        ));
    }

    /**
     * An empty string is sent once as an empty component to clear the bar, and is then
     * deduplicated like any other text.
     */
    private void sendActionBar(Player player, String actionBar) {
        if (actionBar.equals(lastActionBarText)) {
            return;
        }
        lastActionBarText = actionBar;
        if (actionBar.isEmpty()) {
            player.sendActionBar(Component.empty());
            return;
        }
        player.sendActionBar(plugin.deserialize(actionBar));
    }

    /**
     * Returns null when the player is no longer on the proxy, which most callers treat as a reason
     * to cancel.
     */
    public Player getPlayer() {
        return plugin.getServer().getPlayer(playerId).orElse(null);
    }

    /**
     * Servers are matched by name, as everywhere in this class.
     */
    public boolean handlesTarget(RegisteredServer server) {
        return Objects.equals(server.getServerInfo().getName(), targetServer.getServerInfo().getName());
    }

    /**
     * For example, a 60 s window with 61 s elapsed since construction returns true.
     */
    public boolean hasTimedOut() {
        return System.nanoTime() - startNanos >= timing.maxReconnectNanos();
    }

    /**
     * Manual mode switches by elapsed time: with a setting of 10, the text changes once 10 000 ms
     * have passed since the session began.
     */
    private boolean shouldShowConnectingText() {
        if (timing.automatic()) {
            return backendDetected;
        }
        long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
        return elapsedMillis >= TimeUnit.SECONDS.toMillis(timing.manualSwitchToConnectingTextAfterSeconds());
    }

    /**
     * Resets the attempt the same way the timeout does. A timeout task left pending then fails its
     * identity check and does nothing.
     */
    public void handleFailedAttempt() {
        awaitingSuccessfulConnect = false;
        currentAttempt = null;
        dropTicket();
        Player player = getPlayer();
        if (player != null && holdingServer == null) {
            plugin.activateBuiltInHolding(player);
        }
    }

    public String getPlayerName() {
        return playerName;
    }

    public long getStartNanos() {
        return startNanos;
    }

    public RegisteredServer getHoldingServer() {
        return holdingServer;
    }

    public ServerTiming getTiming() {
        return timing;
    }

    /**
     * Unlike markBackendOnline, this also lets the next attempt skip the reachability probe.
     */
    public void confirmBackendReadiness() {
        backendDetected = true;
        backendCheckConfirmed.set(true);
    }

    public void markBackendOnline() {
        backendDetected = true;
    }

    /**
     * Polls every 50 ms until the player is on the target, the session ends or the checks run out.
     * When they run out, any stuck target connection is aborted and the attempt is reset so
     * runLoop can retry.
     */
    private void verifySuccessfulConnect(int remainingChecks) {
        if (cancelled) {
            return;
        }
        Player player = getPlayer();
        if (player == null) {
            cancel(false);
            return;
        }
        if (isPlayerOnTargetServer(player)) {
            succeed();
            return;
        }
        if (remainingChecks <= 0) {
            plugin.debug("Reconnect finalization timed out for " + playerName);
            awaitingSuccessfulConnect = false;
            dropTicket();
            abortStuckTargetConnection(player);
            if (holdingServer == null && !isPlayerOnTargetServer(player)) {
                plugin.activateBuiltInHolding(player);
            }
            return;
        }

        if (isTargetConnectionInFlight(player)) {
            scheduleFinalizationCheck(remainingChecks - 1);
            return;
        }

        scheduleFinalizationCheck(remainingChecks - 1);
    }

    // One check every 50 ms across the configured finalization window, at least one.
    private int initialFinalizationChecks() {
        // For example, 1000 ms gives 20 checks, 120 ms gives ceil(2.4) = 3, and a zero or negative
        // window gives 1.
        long timeoutMillis = TimeUnit.NANOSECONDS.toMillis(timing.connectFinalizationNanos());
        if (timeoutMillis <= 0L) {
            return 1;
        }
        return Math.max(1, (int) Math.ceil(timeoutMillis / 50.0D));
    }

    private boolean isPlayerOnTargetServer(Player player) {
        if (player == null) {
            return false;
        }
        return player.getCurrentServer()
                .map(connection -> connection.getServer().getServerInfo().getName())
                .filter(name -> name.equals(targetServer.getServerInfo().getName()))
                .isPresent();
    }

    /**
     * Only a ConnectedPlayer exposes the proxy's in-flight connection; any other Player reports
     * false.
     */
    private boolean isTargetConnectionInFlight(Player player) {
        if (!(player instanceof ConnectedPlayer connectedPlayer)) {
            return false;
        }
        VelocityServerConnection inFlight = connectedPlayer.getConnectionInFlight();
        if (inFlight == null || inFlight.getServer() == null) {
            return false;
        }
        return targetServer.getServerInfo().getName().equals(inFlight.getServer().getServerInfo().getName());
    }

    /**
     * Acts only when the in-flight connection goes to this session's target, so a connection to
     * another server is left untouched.
     */
    private void abortStuckTargetConnection(Player player) {
        if (!(player instanceof ConnectedPlayer connectedPlayer)) {
            return;
        }
        VelocityServerConnection inFlight = connectedPlayer.getConnectionInFlight();
        if (inFlight == null || inFlight.getServer() == null) {
            return;
        }
        if (!targetServer.getServerInfo().getName().equals(inFlight.getServer().getServerInfo().getName())) {
            return;
        }
        plugin.debug("Disconnecting stuck in-flight backend connection for " + playerName);
        inFlight.disconnect();
        // Resetting after the disconnect leaves the player's in-flight slot empty for the next
        // attempt.
        connectedPlayer.resetInFlightConnection();
    }

    /**
     * Cancelling first keeps a single finalization chain per session.
     */
    private void scheduleFinalizationCheck(int remainingChecks) {
        cancelFinalizationTask();
        finalizationTask = plugin.getServer().getScheduler()
                .buildTask(plugin, () -> verifySuccessfulConnect(remainingChecks))
                .delay(50L, TimeUnit.MILLISECONDS)
                .schedule();
    }

    /**
     * The field is nulled after cancelling so a later call does not act on a finished task.
     */
    private void cancelAttemptTimeoutTask() {
        if (attemptTimeoutTask != null) {
            attemptTimeoutTask.cancel();
            attemptTimeoutTask = null;
        }
    }

    private void cancelFinalizationTask() {
        if (finalizationTask != null) {
            finalizationTask.cancel();
            finalizationTask = null;
        }
    }
}
