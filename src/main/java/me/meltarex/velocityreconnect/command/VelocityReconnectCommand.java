/*
 * Handles the /velocityreconnect command by dispatching on its first argument to reload the
 * plugin, turn reconnect handling on or off, report its state, or start a reconnect test, and
 * replies to the sender with coloured text. Velocity checks hasPermission before running or
 * suggesting the command, so one permission node covers every subcommand. The suggest method
 * offers tab completion from the same five names that execute accepts.
 */
package me.meltarex.velocityreconnect.command;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import java.util.ArrayList;
import java.util.List;

import me.meltarex.velocityreconnect.VelocityReconnectPlugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public final class VelocityReconnectCommand implements SimpleCommand {

    private final VelocityReconnectPlugin plugin;

    public VelocityReconnectCommand(VelocityReconnectPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();

        // With no arguments only the usage line is sent. No branch reads any argument after the
        // first, so extra arguments are ignored.
        if (args.length == 0) {
            source.sendMessage(Component.text("Usage: /velocityreconnect <reload|test|enable|disable|status>", NamedTextColor.RED));
            return;
        }

        // Matching is case-insensitive, so "RELOAD" and "Reload" both take the reload branch.
        switch (args[0].toLowerCase()) {
            case "reload" -> {
                source.sendMessage(Component.text("Reloading VelocityReconnect...", NamedTextColor.GOLD));
                // reload() reports only success or failure, so the sender is sent to the proxy log
                // for details.
                if (plugin.reload()) {
                    source.sendMessage(Component.text("Reload complete.", NamedTextColor.GREEN));
                } else {
                    source.sendMessage(Component.text("Reload failed. Check the proxy log.", NamedTextColor.RED));
                }
            }
            case "enable" -> {
                // Asking for the state that is already set gets a yellow notice, so the setter is
                // called only when the state actually changes.
                if (plugin.isReconnectHandlingEnabled()) {
                    source.sendMessage(Component.text("VelocityReconnect is already enabled.", NamedTextColor.YELLOW));
                    return;
                }
                plugin.setReconnectHandlingEnabled(true);
                source.sendMessage(Component.text("VelocityReconnect is now enabled.", NamedTextColor.GREEN));
            }
            case "disable" -> {
                if (!plugin.isReconnectHandlingEnabled()) {
                    source.sendMessage(Component.text("VelocityReconnect is already disabled.", NamedTextColor.YELLOW));
                    return;
                }
                plugin.setReconnectHandlingEnabled(false);
                source.sendMessage(Component.text("VelocityReconnect is now disabled.", NamedTextColor.GREEN));
            }
            case "status" -> source.sendMessage(Component.text(
                    "VelocityReconnect is currently "
                            + (plugin.isReconnectHandlingEnabled() ? "enabled" : "disabled")
                            + ".",
                    plugin.isReconnectHandlingEnabled() ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
            case "test" -> {
                // The test works on the sender's own current server, so it needs a player, and the
                // console gets an error.
                if (!(source instanceof Player player)) {
                    source.sendMessage(Component.text("You must use this command in-game.", NamedTextColor.RED));
                    return;
                }
                if (plugin.startTestReconnect(player)) {
                    source.sendMessage(Component.text("Started a reconnect test for your current server.", NamedTextColor.GREEN));
                } else {
                    // After a failed start, the enabled flag picks the message: disabled handling
                    // gets its own reason, and otherwise the sender is told to check their backend
                    // and the holding server setup.
                    source.sendMessage(Component.text(
                            plugin.isReconnectHandlingEnabled()
                                    ? "Could not start a reconnect test. Make sure you are on a normal backend and have a holding server configured."
                                    : "Could not start a reconnect test because VelocityReconnect is disabled.",
                            NamedTextColor.RED));
                }
            }
            default -> source.sendMessage(Component.text("Unknown subcommand.", NamedTextColor.RED));
        }
    }

    @Override
    public boolean hasPermission(Invocation invocation) {
        return invocation.source().hasPermission("velocityreconnect.command");
    }

    @Override
    public List<String> suggest(Invocation invocation) {
        List<String> options = List.of("reload", "test", "enable", "disable", "status");
        // An empty argument array means nothing has been typed yet, so all five options are
        // offered.
        if (invocation.arguments().length == 0) {
            return options;
        }
        if (invocation.arguments().length == 1) {
            // Prefix match on the partly typed word, so "s" gives [status], "e" gives [enable],
            // and an empty word gives all five.
            String current = invocation.arguments()[0].toLowerCase();
            List<String> result = new ArrayList<>();
            for (String option : options) {
                if (option.startsWith(current)) {
                    result.add(option);
                }
            }
            return result;
        }
        // Only the first word is completed; anything after it gets no suggestions.
        return List.of();
    }

}
