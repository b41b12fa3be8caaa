/*
 * Stand-in for the phone's billing service, which cannot be had here. It takes a purchase request
 * and answers it as the real service would for a player who has not paid: unpaid. Nothing in the
 * game can change that; only a test, from code among the tests, may mark the purchase as paid.
 */
package billing;

public final class Billing {
    /** Whether the purchase went through; false on every device this stand-in runs on. */
    static boolean paid;

    /**
     * Asks for the full game to be bought.
     *
     * @return true only when the purchase is paid
     */
    public static boolean purchase() {
        return paid;
    }
}
