// Stand-in for Minecraft's Commands (stubs/): the server's dispatcher with the host commands time, kill and say.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Commands {
    private static final Logger LOGGER = LogManager.getLogger();
    // The rest of the line, for say.
    private static final ArgumentType<String> MESSAGE = reader -> {
        String text = reader.getString().substring(reader.getCursor());
        reader.setCursor(reader.getString().length());
        return text;
    };

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        // Only a whole tick count is accepted and there is no query, unlike Minecraft, whose time
        // also takes units such as 1d and names such as noon.
        dispatcher.register(literal("time").requires(s -> s.hasPermission(2))
                .then(literal("set").then(argument("time", IntegerArgumentType.integer(0))
                        .executes(ctx -> setTime(ctx, false))))
                .then(literal("add").then(argument("time", IntegerArgumentType.integer(0))
                        .executes(ctx -> setTime(ctx, true)))));
        // Takes an entity type id and kills every living entity of that type in every level,
        // unlike Minecraft, whose kill takes an entity selector.
        dispatcher.register(literal("kill").requires(s -> s.hasPermission(2))
                .then(argument("type", ResourceLocationArgument.id()).executes(Commands::kill)));
        // The message is plain text here; Minecraft's say resolves selectors in it.
        dispatcher.register(literal("say").requires(s -> s.hasPermission(2))
                .then(argument("message", MESSAGE).executes(Commands::say)));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    // Runs a command line ("/" optional); errors go to the source. Returns the command's result, 0 on failure.
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            LOGGER.error("Command '{}' failed", line, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
        return 0;
    }

    private static int setTime(CommandContext<CommandSourceStack> ctx, boolean add) {
        int ticks = IntegerArgumentType.getInteger(ctx, "time");
        long dayTime = 0;
        for (ServerLevel level : ctx.getSource().getServer().getAllLevels()) {
            level.setDayTime(add ? level.getDayTime() + ticks : ticks);
            dayTime = level.getDayTime();
        }
        long result = dayTime;
        ctx.getSource().sendSuccess(() -> Component.literal("Set the time to " + result), true);
        return (int) (result % 24000L);
    }

    private static int kill(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "type");
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        if (type == null) {
            throw new CommandSyntaxException("Unknown entity type: " + id);
        }
        int killed = 0;
        for (ServerLevel level : ctx.getSource().getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity.getType() == type && entity.isAlive()) {
                    entity.kill();
                    killed++;
                }
            }
        }
        int result = killed;
        ctx.getSource().sendSuccess(() -> Component.literal("Killed " + result + " entities"), true);
        return result;
    }

    private static int say(CommandContext<CommandSourceStack> ctx) {
        Component message = Component.literal("[" + ctx.getSource().getTextName() + "] "
                + ctx.getArgument("message", String.class));
        for (ServerLevel level : ctx.getSource().getServer().getAllLevels()) {
            for (ServerPlayer player : level.players()) {
                player.sendSystemMessage(message);
            }
        }
        System.out.println(message.getString());
        return 1;
    }
}
