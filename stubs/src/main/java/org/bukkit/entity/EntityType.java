// Stand-in for the Bukkit API.
package org.bukkit.entity;

public enum EntityType {
    DROPPED_ITEM(Item.class), PLAYER(Player.class), VILLAGER(Villager.class), IRON_GOLEM(IronGolem.class),
    /**
     * Bukkit maps ZOMBIE, SKELETON and COW to their own interfaces.
     */
    BOAT(Boat.class), MINECART(Minecart.class), ZOMBIE(Entity.class), SKELETON(Entity.class), COW(Entity.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }
}
