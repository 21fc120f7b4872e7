package ca.talnobex.jsk.jwt;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Base64;
import java.util.Date;
import java.util.UUID;

/**
 * Signing and verification helpers. Expiration times are in milliseconds.
 */
public class TokenHelper {
    public static final long EXPIRATION_TIME = 864000000; // 10 days
    /**
     * The default secret, set with the TALNOBEX_JSK_JWT_SECRET environment variable.
     */
    public static final String SECRET = System.getenv().getOrDefault("TALNOBEX_JSK_JWT_SECRET", "YOUR_JWT_SECRET");
    public static final String TOKEN_PREFIX = "Bearer ";

    /**
     * Generates a jwt token for the user with the default expiration time and secret.
     */
    public static String GenerateToken(String username) {
        return GenerateToken(username, EXPIRATION_TIME, SECRET);
    }

    /**
     * Generates a jwt token for the user with the default secret.
     */
    public static String GenerateToken(String username, long expirationTime) {
        return GenerateToken(username, expirationTime, SECRET);
    }

    /**
     * Generates a jwt token signed with HS512; a null secret falls back to the default one.
     */
    public static String GenerateToken(String username, long expirationTime, String secret) {
        Date now = new Date();

        if (secret == null) {
            secret = SECRET;
        }

        // The Base64 text of the secret is what gets passed as the HS512 key.
        String encodedSecret = Base64.getEncoder().encodeToString(secret.getBytes());

        return Jwts.builder()
                .setId(UUID.randomUUID().toString())
                .setSubject(username)
                .setIssuedAt(now)
                .setExpiration(new Date(System.currentTimeMillis() + expirationTime))
                .signWith(SignatureAlgorithm.HS512, encodedSecret)
                .compact();
    }

    /**
     * Verifies the token with the default secret and returns its subject, or null if invalid.
     */
    public static String VerifyToken(String token, boolean hasTokenPrefix) {
        try {
            return VerifyToken(token, SECRET, hasTokenPrefix);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the subject, or null if the token or secret is null, or if the token is expired,
     * badly signed or malformed. Callers cannot tell which case occurred.
     */
    public static String VerifyToken(String token, String secret, boolean hasTokenPrefix) {
        try {
            Claims claims = Jwts.parser()
                    .setSigningKey(secret.getBytes())
                    .parseClaimsJws(hasTokenPrefix ? token.replace(TOKEN_PREFIX, "") : token)
                    .getBody();

            return claims.getSubject();
        } catch (Exception e) {
            return null;
        }
    }
}
