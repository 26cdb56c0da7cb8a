/*
 * Result values that describe how a firmware upload ended.
 */
package com.evralix.gdusocketmodel;

/**
 * Outcome of a firmware file upload to the remote controller.
 */
public enum Update_Status {
    FileNotFind,
    CreateJsonErr,
    Err,
    UploadOver
}
