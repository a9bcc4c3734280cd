package jp.co.velralio.ucs.UcsClient;

import static org.robolectric.util.reflector.Reflector.reflector;

import jp.co.velralio.ucs.UcsClient.localserver.LocalServer;
import jp.co.velralio.ucs.UcsClient.util.EncryptionUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Tests only: answers the local server's test client id and secret for Constants' hidden client
 * id and secret, and EncryptionUtil's own result for anything else. Register it with
 * {@code @Config(shadows = ShadowEncryptionUtil.class)}.
 */
@Implements(EncryptionUtil.class)
public class ShadowEncryptionUtil {

    @Implementation
    protected static String decrypt(String str) {
        if (str.equals(Constants.getClientId())) {
            return LocalServer.CLIENT_ID;
        }
        if (str.equals(Constants.getClientSecret())) {
            return LocalServer.CLIENT_SECRET;
        }
        return reflector(EncryptionUtilReflector.class).decrypt(str);
    }

    @ForType(EncryptionUtil.class)
    interface EncryptionUtilReflector {
        @Static
        @Direct
        String decrypt(String str);
    }
}
