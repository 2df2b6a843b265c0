// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.proxy.command;

import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import net.kyori.adventure.text.Component;

/** Finds a typed line's command by name or alias, ignoring case; runs SimpleCommands only. */
public final class VelocityCommandManager implements CommandManager {
    private final Map<String, Command> commands = new ConcurrentHashMap<>();

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        return new Meta().aliases(alias);
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        for (String alias : meta.getAliases()) {
            commands.put(alias.toLowerCase(Locale.ROOT), command);
        }
    }

    /** Returns false when no command has that name. */
    public boolean execute(CommandSource source, String line) {
        return run(source, line, (command, invocation) -> {
            if (command.hasPermission(invocation)) {
                command.execute(invocation);
            } else {
                source.sendMessage(Component.text("You do not have permission to use this command."));
            }
            return List.of();
        }) != null;
    }

    public List<String> suggest(CommandSource source, String line) {
        List<String> suggestions = run(source, line,
                (command, invocation) -> command.hasPermission(invocation) ? command.suggest(invocation) : List.of());
        return suggestions == null ? List.of() : suggestions;
    }

    private List<String> run(CommandSource source, String line,
            BiFunction<SimpleCommand, SimpleCommand.Invocation, List<String>> action) {
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1);
        // Only SimpleCommand registrations run here; Velocity also dispatches BrigadierCommand and
        // RawCommand, which this stub treats as unknown.
        if (!(commands.get(name.toLowerCase(Locale.ROOT)) instanceof SimpleCommand command)) {
            return null;
        }
        String[] arguments = rest.isEmpty() ? new String[0] : rest.split(" ", -1);
        return action.apply(command, new Invocation(source, arguments));
    }

    private record Invocation(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }

    private static final class Meta implements CommandMeta, CommandMeta.Builder {
        private final List<String> aliases = new ArrayList<>();
        private Object plugin;

        @Override
        public Builder aliases(String... more) {
            aliases.addAll(List.of(more));
            return this;
        }

        @Override
        public Builder plugin(Object plugin) {
            this.plugin = plugin;
            return this;
        }

        @Override
        public CommandMeta build() {
            // Returns the builder itself, so later aliases calls also change a built meta;
            // Velocity's build gives a separate object.
            return this;
        }

        @Override
        public Collection<String> getAliases() {
            return aliases;
        }

        @Override
        public Object getPlugin() {
            return plugin;
        }
    }
}
