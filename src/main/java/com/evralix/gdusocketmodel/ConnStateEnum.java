package com.evralix.gdusocketmodel;

/**
 * 连接状态
 *
 * Conn_Sucess 连接成功
 * Conn_None   未连接
 * Conn_MoreOne 多个连接
 */

public enum ConnStateEnum {
    Conn_Sucess,
    Conn_None,
    Conn_MoreOne
}
