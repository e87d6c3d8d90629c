package app.zenteno.com.chatmurcianys.enums;

/**
 * Payout methods. name() is stored and compared ignoring case.
 */
public enum WithdrawType {
    PAYPAL, ZELLE
}
