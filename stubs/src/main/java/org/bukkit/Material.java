// Stand-in for the Bukkit API.
package org.bukkit;

public enum Material {
    COBBLESTONE, DIAMOND, DIRT, ROTTEN_FLESH, STONE
}
