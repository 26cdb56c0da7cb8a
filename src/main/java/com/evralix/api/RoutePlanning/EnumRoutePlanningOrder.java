/*
 * Task commands, each storing a byte code cast from its int, from TASK_BEGIN at 1 to TASK_CLEAR at
 * 5.
 */
package com.evralix.api.RoutePlanning;

/**
 * Description: 拍摄过程中的命令
 */
public enum EnumRoutePlanningOrder {
    TASK_BEGIN(1),
    TASK_PAUSE(2),
    TASK_GOON(3),
    TASK_END(4),
    TASK_CLEAR(5);

    public byte order_index;

    private EnumRoutePlanningOrder(int order) {
        this.order_index = (byte) order;
    }
}
