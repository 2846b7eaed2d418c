package DrabeRel.Cloud;

/**
 * Outcome of an email verification attempt.
 *
 * <ul>
 *   <li>{@link Kind#VERIFIED}      — the verification succeeded.</li>
 *   <li>{@link Kind#CANCELLED}     — the user cancelled without verifying.</li>
 *   <li>{@link Kind#CHANGED_EMAIL} — the user wants to change the email;
 *       {@link #emailToPrefill} carries the original email.</li>
 *   <li>{@link Kind#FAILED}        — the verification failed;
 *       {@link #errorMessage} carries the reason.</li>
 * </ul>
 */
public final class VerificationResult {

    public enum Kind { VERIFIED, CANCELLED, CHANGED_EMAIL, FAILED }

    public final Kind   kind;
    /** Present only on {@link Kind#CHANGED_EMAIL} — the email to pre-fill. */
    public final String emailToPrefill;
    /** Present only on {@link Kind#FAILED}. */
    public final String errorMessage;

    private VerificationResult(Kind kind, String emailToPrefill, String errorMessage) {
        this.kind           = kind;
        this.emailToPrefill = emailToPrefill;
        this.errorMessage   = errorMessage;
    }

    public static VerificationResult verified()                       { return new VerificationResult(Kind.VERIFIED,      null, null); }
    public static VerificationResult cancelled()                      { return new VerificationResult(Kind.CANCELLED,     null, null); }
    public static VerificationResult changedEmail(String original)    { return new VerificationResult(Kind.CHANGED_EMAIL, original, null); }
    public static VerificationResult failed(String message)           { return new VerificationResult(Kind.FAILED,        null, message); }
}
