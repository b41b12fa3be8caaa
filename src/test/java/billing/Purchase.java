package billing;

/** Test-only switch of the billing stand-in: a player who has paid for the full game. */
public final class Purchase {
    private Purchase() {
    }

    public static void setPaid(boolean paid) {
        Billing.paid = paid;
    }
}
