/*
 * Three remote-controller USB variants, told apart by constant.
 */
package com.evralix.gdusocketmodel;

public enum RCUSBType {
    RC_O2,
    RC_KUXINWEI,
    RC_O2PLUS_OLD
}
