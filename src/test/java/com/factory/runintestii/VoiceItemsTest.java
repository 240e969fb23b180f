package com.factory.runintestii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.factory.hardwareInterface.interfaceManager;
import com.factory.runintestii.base.ItemBaseActivity;

import org.junit.Test;

import java.util.Arrays;

/** The voice and video items, through the controller, with the device's audio and video. */
public class VoiceItemsTest extends HostTestBase {
    private static final String VOICE = "vendor/etc/runintestii/voice/";

    @Test
    public void voiceAndVideoItemsPass() throws Exception {
        host.media(VOICE + "music.wav", VOICE + "videotest.flv");
        host.microphoneHears(VOICE + "music.wav");
        startRun("voice");
        // The items find their media in the shipped folder.
        Constants.RUNIN_CONFIG_PATH = "vendor/etc";
        assertEquals(Arrays.asList("mainmictest:0/1", "receiver:0/1", "smartPAtest:0/1", "speaker:0/1",
                "submictest:0/1", "videotest:0/1", "pass"), host.reportRows(180000));
        assertEquals(true, host.app.getSharedPreferences(interfaceManager.NV_STORE, 0)
                .getBoolean(interfaceManager.SMARTPA_CALIBRATED, false));
    }

    @Test
    public void silentMicrophoneOrMissingMusicFails() {
        // No music the player can play, and a microphone that hears nothing.
        startRun("silent_mic");
        Constants.RUNIN_CONFIG_PATH = "vendor/etc";
        assertEquals(Arrays.asList("mainmictest:1/1", "fail"), host.reportRows(180000));

        host.shutdown();
        host.media("src/test/resources/runs/no_music/runintestii/voice/music.wav");
        startRun("no_music");
        host.reportRows(180000);
        assertNotNull(ItemBaseActivity.runinReportMap.get("speaker"));
        assertTrue(ItemBaseActivity.runinReportMap.get("speaker").fail > 0);
    }
}
