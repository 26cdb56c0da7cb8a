package com.evralix.api.RoutePlanning;

/**
 * Description: 拍摄过程中的飞行状态
 */
public enum EnumRoutePlanningRunningStatus {
    /**
     * Only RUNNING and PAUSE describe a task still under way; the other three are outcomes.
     */
    RUNNING,          // 飞行中
    PAUSE,            // 任务暂停
    FINISH,           //任务结束成功
    EXITBYUSER,       //用户退出
    FAIL;             // 任务失败
}
