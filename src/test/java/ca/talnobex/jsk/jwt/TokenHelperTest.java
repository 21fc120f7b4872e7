/*
 * Checks TokenHelper round trips: a generated token verifies back to its subject, while a wrong
 * secret or an expired token makes verification return null instead of throwing.
 */
package ca.talnobex.jsk.jwt;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class TokenHelperTest {

    @Test
    void generatedTokenVerifiesToItsSubjectWithBearerPrefix() {
        String token = TokenHelper.GenerateToken("ann");

        // The token, with the bearer prefix prepended, verifies when the flag is true.
        assertThat(TokenHelper.VerifyToken(TokenHelper.TOKEN_PREFIX + token, true)).isEqualTo("ann");
        assertThat(TokenHelper.VerifyToken(token, "other-secret", false)).isNull();
    }

    @Test
    void defaultSecretComesFromTheEnvironment() {
        String token = TokenHelper.GenerateToken("ann");

        // The secret used by the default overload must equal secret-from-environment and must not
        // be the YOUR_JWT_SECRET placeholder.
        assertThat(TokenHelper.VerifyToken(token, "secret-from-environment", false)).isEqualTo("ann");
        assertThat(TokenHelper.VerifyToken(token, "YOUR_JWT_SECRET", false)).isNull();
    }

    @Test
    void expiredOrForeignTokenGivesNull() {
        // A negative lifetime gives a token that is already expired, so verification returns null.
        assertThat(TokenHelper.VerifyToken(TokenHelper.GenerateToken("ann", -1000), false)).isNull();
        // The token is signed with other-secret, so it fails against the default secret and passes
        // only when that secret is supplied.
        assertThat(TokenHelper.VerifyToken(TokenHelper.GenerateToken("ann", 60000, "other-secret"), false)).isNull();
        assertThat(TokenHelper.VerifyToken(TokenHelper.GenerateToken("ann", 60000, "other-secret"), "other-secret", false))
                .isEqualTo("ann");
    }
}
