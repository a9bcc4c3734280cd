/*
 * Immutable value holding the fields of a token response: access token, type, lifetime, refresh
 * token and scope. Instances come from parse, which reads a JSON object, or from the
 * package-private constructor. AuthClient.refresh returns new instances, and
 * AuthenticationClient.refresh reads the refresh token from one. equals and hashCode both cover
 * all five fields, so tokens with identical values compare equal and hash alike.
 */
package com.velralio.auth;

import com.velralio.util.Validator;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthToken {

    private final String accessToken;
    private final String tokenType;
    private final int expiresIn;
    private final String refreshToken;
    private final String scope;

    /**
     * コンストラクタ。
     *
     * @param accessToken
     * @param tokenType
     * @param expiresIn
     * @param refreshToken
     * @param scope
     */
    AuthToken(String accessToken, String tokenType, int expiresIn, String refreshToken, String scope) {
        // The four strings are checked with Validator.validateEmptyArgument; expiresIn is stored
        // as given, with no range check.
        Validator.validateEmptyArgument("accessToken", accessToken);
        Validator.validateEmptyArgument("refreshToken", refreshToken);
        Validator.validateEmptyArgument("tokenType", tokenType);
        Validator.validateEmptyArgument("scope", scope);

        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.expiresIn = expiresIn;
        this.refreshToken = refreshToken;
        this.scope = scope;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public String getTokenType() {
        return this.tokenType;
    }

    public int getExpiresIn() {
        return this.expiresIn;
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }

    public String getScope() {
        return this.scope;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AuthToken)) {
            return false;
        }

        AuthToken authToken = (AuthToken) o;

        // The int is compared first as a cheap early exit, then each string in turn.
        if (expiresIn != authToken.expiresIn) {
            return false;
        }
        if (!accessToken.equals(authToken.accessToken)) {
            return false;
        }
        if (!tokenType.equals(authToken.tokenType)) {
            return false;
        }
        if (!refreshToken.equals(authToken.refreshToken)) {
            return false;
        }
        return scope.equals(authToken.scope);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier mix over the same five fields that equals compares, so
        // equal tokens hash equally; int overflow simply wraps around.
        int result = accessToken.hashCode();
        result = 31 * result + tokenType.hashCode();
        result = 31 * result + expiresIn;
        result = 31 * result + refreshToken.hashCode();
        result = 31 * result + scope.hashCode();
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("AuthToken");
        sb.append("{accessToken='").append(accessToken).append('\'');
        sb.append(", tokenType='").append(tokenType).append('\'');
        sb.append(", expiresIn=").append(expiresIn);
        sb.append(", refreshToken='").append(refreshToken).append('\'');
        sb.append(", scope='").append(scope).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * 認証機能の/auth APIレスポンス JSON からAuthToken を生成します。
     *
     * @param json JSON
     * @return AuthToken
     * @throws JSONException プロパティが存在しない場合や、型が対応していない場合の例外
     */
    public static AuthToken parse(JSONObject json) throws JSONException {
        // Every key is required: a missing key or a value org.json cannot convert to the asked
        // type throws JSONException before any object is built, and empty strings then reach the
        // constructor's checks.
        String accessToken = json.getString("access_token");
        String tokenType = json.getString("token_type");
        int expiresIn = json.getInt("expires_in");
        String refreshToken = json.getString("refresh_token");
        String scope = json.getString("scope");
        return new AuthToken(accessToken, tokenType, expiresIn, refreshToken, scope);
    }
}
