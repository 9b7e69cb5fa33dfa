package com.bellaro.ApplaudeSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void bindsStopped() {
        Host host = new Host();
        AudioService service = host.service(AudioService.class);
        LocalBinder<?> binder = (LocalBinder<?>) service.onBind(new Intent("com.bellaro.ApplaudeSounds.audio.action.START"));
        assertSame(service, binder.serviceReference.get());
        assertEquals(AudioService.State.Stopped, service.getState());
        assertNull(service.getPlaylist());
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
    }
}
