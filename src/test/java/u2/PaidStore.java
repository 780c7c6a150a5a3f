package u2;

/**
 * Test-only switch of the store stand-in to an account that pays.
 */
public final class PaidStore {
    public static void set(boolean paid) {
        b_2.paid = paid;
    }
}
