/*
 * Selects build-specific client credentials and service addresses. The BuildConfig flags are
 * checked in the fixed order production, staging, dev1, with beta as the fallback when none is
 * set, so if more than one flag is true the earlier one wins. The auth, discovery, session and
 * other prefix-based getters format a string resource with the environment's domain prefix from
 * getUriPrefix, while the Google Play and help getters read resources directly. All members are
 * static and the private constructor throws, so the class is never instantiated.
 */
package jp.co.velralio.ucs.UcsClient;

import android.content.Context;

public class Constants {
    /**
     * Each environment has an id and secret pair; getClientId and getClientSecret branch in the
     * same order, so for a given build they return a matching pair.
     */
    public static final String CLIENT_ID_PRODUCTION =
            "kBJnh77G2SYu30W8nfoAQSaNXb6cUWffVZv82TF4qDE7vRE/bh0jGBQrc6Y3qCN5";
    public static final String CLIENT_SECRET_PRODUCTION =
            "8YGS4yqFoKjqq6F/Bbaignqi0YFFm9U0SGacUoU5G4c7vRE/bh0jGBQrc6Y3qCN5";


    public static final String CLIENT_ID_STAGING =
            "/6eCFcq/dCxRkwuWGVWPNY8e44j71au7b1RFX87Dmuw7vRE/bh0jGBQrc6Y3qCN5";
    public static final String CLIENT_SECRET_STAGING =
            "CoTEryX/aU+Dn3iiGLAKIVmup+yk9Iw1D/4dyJEDk4U7vRE/bh0jGBQrc6Y3qCN5";

    public static final String CLIENT_ID_DEV1 =
            "2PhHszi6DnLAbeppMLfoPnZN4/lZ/5TOK8xSJTSlkr87vRE/bh0jGBQrc6Y3qCN5";
    public static final String CLIENT_SECRET_DEV1 =
            "ldEMilNfMDh+lhO3qzas/kK4EZCu3UuxBY7148FYtcU7vRE/bh0jGBQrc6Y3qCN5";

    public static final String CLIENT_ID_BETA =
            "YpsNzJO2oFHqMZgPxyLgAa0WwLRZGd1UGRFd2Z/wZx87vRE/bh0jGBQrc6Y3qCN5";
    public static final String CLIENT_SECRET_BETA =
            "eSkt2ixVV5eIgR+bL2yCwGoUAreNIr9WSr79z5clsCk7vRE/bh0jGBQrc6Y3qCN5";

    private Constants() {
        // Throwing here also stops an instance being made through reflection, keeping the class a
        // holder of statics only.
        throw new AssertionError();
    }

    public static String getClientId() {
        if (BuildConfig.IS_PRODUCTION) {
            return CLIENT_ID_PRODUCTION;
        } else if (BuildConfig.IS_STAGING) {
            return CLIENT_ID_STAGING;
        } else if (BuildConfig.IS_DEV1) {
            return CLIENT_ID_DEV1;
        } else {
            return CLIENT_ID_BETA;
        }
    }

    public static String getClientSecret() {
        if (BuildConfig.IS_PRODUCTION) {
            return CLIENT_SECRET_PRODUCTION;
        } else if (BuildConfig.IS_STAGING) {
            return CLIENT_SECRET_STAGING;
        } else if (BuildConfig.IS_DEV1) {
            return CLIENT_SECRET_DEV1;
        } else {
            return CLIENT_SECRET_BETA;
        }
    }

    /**
     * Branches in the same order as getClientId, so the prefix and the credentials come from the
     * same environment.
     */
    private static String getUriPrefix(Context context) {
        String uriPrefix;
        if (BuildConfig.IS_PRODUCTION) {
            uriPrefix = context.getResources().getString(R.string.domain_prefix_production);
        } else if (BuildConfig.IS_STAGING) {
            uriPrefix = context.getResources().getString(R.string.domain_prefix_staging);
        } else if (BuildConfig.IS_DEV1) {
            uriPrefix = context.getResources().getString(R.string.domain_prefix_dev1);
        } else {
            uriPrefix = context.getResources().getString(R.string.domain_prefix_beta);
        }
        return uriPrefix;
    }

    public static String getAuthUrl(Context context) {
        // getString with arguments formats the resource, inserting the prefix as its first
        // argument; the other prefix-based getters work the same way.
        return context.getResources().getString(R.string.auth_url, getUriPrefix(context));
    }

    public static String getDiscoveryUrl(Context context) {
        return context.getResources().getString(R.string.discovery_url, getUriPrefix(context));
    }

    public static String getUpdateCheckUrl(Context context, String clientId) {
        // Here the format gets two arguments, the prefix and then the client id the caller passes
        // in.
        return context.getResources().getString(R.string.update_check_url, getUriPrefix(context), clientId);
    }

    public static String getGooglePlayUrl(Context context) {
        // The store link is a separate resource per environment instead of a prefix-formatted one,
        // with the unsuffixed google_play_url used for beta.
        if (BuildConfig.IS_PRODUCTION) {
            return context.getResources().getString(R.string.google_play_url_production);
        } else if (BuildConfig.IS_STAGING) {
            return context.getResources().getString(R.string.google_play_url_staging);
        } else if (BuildConfig.IS_DEV1) {
            return context.getResources().getString(R.string.google_play_url_dev1);
        } else {
            return context.getResources().getString(R.string.google_play_url);
        }
    }

    public static String getUtilUrl(Context context) {
        return context.getResources().getString(R.string.util_url, getUriPrefix(context));
    }

    public static String getUcsDomainName(Context context) {
        return context.getResources().getString(R.string.ucs_domain_name, getUriPrefix(context));
    }

    public static String getAccountSettingsUrl(Context context) {
        return context.getResources().getString(R.string.account_settings_url, getUriPrefix(context));
    }

    public static String getSessionUrl(Context context) {
        return context.getResources().getString(R.string.session_url, getUriPrefix(context));
    }


    public static String getForgotPasswordUrl(Context context) {
        return context.getResources().getString(R.string.forgot_password_url, getUriPrefix(context));
    }

    public static String getDefaultStatusLogApi(Context context) {
        return context.getResources().getString(R.string.default_status_log_url, getUriPrefix(context));
    }

    /**
     * Help pages come from fixed resources and do not vary by environment.
     */
    public static final String getHelpURLJa(Context context) {
        return context.getResources().getString(R.string.help_url_ja);
    }

    public static final String getHelpURLGlobal(Context context) {
        return context.getResources().getString(R.string.help_url_global);
    }

}
