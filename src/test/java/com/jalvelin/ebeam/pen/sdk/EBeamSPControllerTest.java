package com.jalvelin.ebeam.pen.sdk;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EBeamSPControllerTest {

	@Test
	public void createBuildsTheControllerThatGetInstanceReturns() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class),
				Robolectric.setupService(UartService.class).onBind(null));
		EBeamSPController sdk = EBeamSPController.create(app);
		assertSame(sdk, EBeamSPController.getInstance());
	}
}
