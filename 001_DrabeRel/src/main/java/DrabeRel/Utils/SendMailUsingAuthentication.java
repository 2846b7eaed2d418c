package DrabeRel.Utils;

/**
 * The mailer Main sets up at start. Nothing in the program sends mail through it yet, so it holds nothing.
 */
public class SendMailUsingAuthentication {
}
