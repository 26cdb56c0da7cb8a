/*
 * Callback that receives a list of NoFlyZoneBean zones at once.
 */
package com.evralix.map;

import java.util.List;

public interface OnNearbyNoflyListener {

    void onGetNearbyNofly(List<NoFlyZoneBean> noFlyZoneList);

}
