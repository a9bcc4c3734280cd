package jp.co.velralio.ucs.UcsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velralio.session.XmppDriver;
import com.velralio.vc.State;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEncryptionUtil.class, XmppDriver.RecordingWebView.class,
        NoNativeLibraries.Engine.class, NoNativeLibraries.Usb.class})
public class LoginTest {

    @Rule
    public final LocalApp app = new LocalApp();

    @Test
    public void rememberedAccountLogsInByItselfOnTheNextStart() {
        PreferenceManager.setAutoLogin(app.app, true);
        app.enter(app.launch(), LocalApp.CID, LocalApp.PASSWORD, true);
        assertTrue(app.completeLogin() instanceof AudienceActivity);
        assertEquals(State.Online, app.host.getService().getState());

        app.host.close();
        app.launch();

        assertTrue(app.completeLogin() instanceof AudienceActivity);
        assertEquals(State.Online, app.host.getService().getState());
    }
}
