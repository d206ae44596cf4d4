/*
 * Starts the mod when the loader constructs it. It migrates any legacy common config file,
 * registers the common config spec, and on the client distribution also wires the config screen
 * factory and the key binding. It then attaches a common-setup listener and the raid event handler
 * to the mod bus. The constructor and setup only log banners, and no state is kept beyond
 * constants.
 */
package com.example.customraids;

import com.example.customraids.client.ClientConfigScreens;
import com.example.customraids.client.RaidConfigHud;
import com.example.customraids.config.CustomRaidConfig;
import com.example.customraids.config.LegacyConfigMigration;
import com.example.customraids.events.RaidEventHandler;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod("mccustomraids")
public class CustomRaidsMod {
    public static final String MOD_ID = "mccustomraids";
    public static final String MOD_VERSION = "2.5.0";
    /**
     * Built from MOD_VERSION, so it reads "v" followed by the version and the "-neoforge-1.21.1"
     * suffix.
     */
    public static final String MOD_RELEASE = "v" + MOD_VERSION + "-neoforge-1.21.1";

    private static final String COMMON_CONFIG_NAME = MOD_ID + "-common.toml";
    private static final Logger LOGGER = LogManager.getLogger();

    public CustomRaidsMod(IEventBus modEventBus, ModContainer modContainer) {
        // Placed ahead of registerConfig, so any work on the common config file is done before the
        // spec is attached to it.
        LegacyConfigMigration.migrateCommonConfig(MOD_ID);
        modContainer.registerConfig(ModConfig.Type.COMMON, CustomRaidConfig.COMMON_SPEC);
        // Client-only classes are referenced only inside this branch, so a dedicated server never
        // loads the screen and key-mapping code.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientConfigScreens.register(modContainer);
            RaidConfigHud.register(modEventBus);
        }
        modEventBus.addListener(this::commonSetup);
        RaidEventHandler.register(modEventBus);

        LOGGER.info("=".repeat(50));
        LOGGER.info("CustomRaids {} ({}) initializing...", MOD_VERSION, MOD_RELEASE);
        LOGGER.info("=".repeat(50));
    }

    /**
     * Runs during the loader's common setup phase and only logs, including the config file name
     * derived from MOD_ID.
     */
    private void commonSetup(final FMLCommonSetupEvent event) {
        LOGGER.info("=".repeat(50));
        LOGGER.info("CustomRaids Integration loaded successfully!");
        LOGGER.info("Custom raid types are active for MineColonies settlements.");
        LOGGER.info("Configuration: {}", COMMON_CONFIG_NAME);
        LOGGER.info("=".repeat(50));
    }
}
