package com.torterex.wsdk.domain.camera.operation.setting;

import com.torterex.wsdk.domain.camera.GoProCamera;

/**
 * Setting operations of one camera; a setting option is changed by processing a
 * {@link ChangeSettingCommand} on the camera.
 */
public class GpSettingGateway {

    public GpSettingGateway(GoProCamera camera) {
    }
}
