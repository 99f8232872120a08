/*
 * Has empty start, stop and onFrame bodies, so it creates no codec and discards every frame it is
 * given.
 */
package com.belvonor.cg.android.core.channel.video.h265;

import com.belvonor.cg.android.core.channel.video.Decoder;

public class H265Decoder implements Decoder {
    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void onFrame(byte[] frame, int offset, int length) {

    }
}
