// Stand-in for MineColonies' mod class (stubs/): only its server config with the raid night settings.
package com.minecolonies.core;

public class MineColonies {
    private static final Config CONFIG = new Config();

    public static Config getConfig() {
        return CONFIG;
    }

    public static final class Config {
        private final ServerConfig server = new ServerConfig();

        public ServerConfig getServer() {
            return server;
        }
    }

    public static final class ServerConfig {
        public final IntValue minimumNumberOfNightsBetweenRaids = new IntValue(10);
        public final IntValue averageNumberOfNightsBetweenRaids = new IntValue(14);
    }

    public static final class IntValue {
        private int value;

        IntValue(int value) {
            this.value = value;
        }

        public int get() {
            return value;
        }

        public void set(int value) {
            this.value = value;
        }
    }
}
