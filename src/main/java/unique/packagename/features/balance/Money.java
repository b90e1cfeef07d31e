package unique.packagename.features.balance;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;

/**
 * Amounts of money as the web API writes them: the value and the ISO 4217 currency code, e.g.
 * "0.0215 USD".
 */
public class Money {

    private Money() {
    }

    /** The amount in the user's locale with its currency's symbol, e.g. "$0.0215"; other text as it is. */
    public static String getFormatedValueCurrency(String value) {
        String[] parts = value.trim().split(" ");
        try {
            NumberFormat format = NumberFormat.getCurrencyInstance();
            format.setCurrency(Currency.getInstance(parts[parts.length - 1]));
            format.setMaximumFractionDigits(4);
            return format.format(new BigDecimal(parts[0]));
        } catch (IllegalArgumentException e) {
            return value;
        }
    }
}
