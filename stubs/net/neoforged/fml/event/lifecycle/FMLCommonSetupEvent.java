// Stand-in for FML's FMLCommonSetupEvent (stubs/): posted by the host on the mod bus after the mod is built.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {
}
