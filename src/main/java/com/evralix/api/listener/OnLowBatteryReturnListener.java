/*
 * Callback that receives an integer countdown value.
 */
package com.evralix.api.listener;

/**
 *  返航 倒计时
 */
public interface OnLowBatteryReturnListener {

    void onReciprocal(int reciprocal);

}
