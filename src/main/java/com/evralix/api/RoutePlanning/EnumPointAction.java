/*
 * Waypoint actions, each holding a fixed string that subActionBean copies into its name field in
 * place of the constant.
 */
package com.evralix.api.RoutePlanning;

// 注意， 这里的值 会写入到XML 文件中
public enum EnumPointAction {
    Rotation("rotation"),
    TakePhoto("takePhoto"),
    Hover("hover"),
    SomeAction("someAction"),
    startRecord("startRecord"),
    EndRecord("endRecord");

    public String pointActionName;

    EnumPointAction(String pointAction) {
        this.pointActionName = pointAction;
    }
}
