package com.valratro.alansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valratro.alansdk.alanbase.ConnectionState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlanTest {
    private Alan alan;

    @After
    public void tearDown() {
        if (alan != null) {
            alan.stop();
        }
    }

    @Test
    public void connectsShowingConnectingThenOnline() {
        Alan.reCreate(TestSupport.context());
        alan = Alan.getInstance(TestSupport.context());
        alan.clearCallbacks();
        List<AlanState> states = new ArrayList<>();
        alan.registerCallback(new AlanCallback() {
            @Override
            public void onAlanStateChanged(AlanState alanState) {
                states.add(alanState);
            }
        });
        assertTrue(alan.initWithConfig(AlanConfig.builder().setProjectId("project-a").build()));
        TestSupport.idle();
        assertEquals(AlanState.CONNECTING, states.get(states.size() - 1));
        TestSupport.waitFor(() -> states.get(states.size() - 1) == AlanState.ONLINE);
        assertEquals(ConnectionState.CONNECTED, alan.getConnectionState());
    }
}
