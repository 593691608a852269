package in.vellalio.apifactory;

/**
 * The mailing services client that KeyInitializers keeps for each thread.
 */
public class MailingServices {
}
