package org.telegram.messenger.utils.tlutils;

import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Amounts of the messenger's currencies: TON counted in nanotons (nine decimals), stars in whole stars. */
public class AmountUtils {

    public enum Currency {
        TON(9), STARS(0);

        public final int decimals;

        Currency(int decimals) {
            this.decimals = decimals;
        }
    }

    public static class Amount {
        public final Currency currency;
        private final long nano;

        private Amount(long nano, Currency currency) {
            this.nano = nano;
            this.currency = currency;
        }

        /** nano: the amount in the currency's smallest unit (nanotons; stars for STARS). */
        public static Amount fromNano(long nano, Currency currency) {
            return new Amount(nano, currency);
        }

        /** A whole amount (tons, stars). */
        public static Amount fromDecimal(long decimal, Currency currency) {
            return new Amount(BigDecimal.valueOf(decimal).movePointRight(currency.decimals).longValueExact(), currency);
        }

        /** A decimal text such as "1.25"; null when it isn't a number or has more decimals than the currency. */
        public static Amount fromDecimal(String decimal, Currency currency) {
            try {
                return new Amount(new BigDecimal(decimal.trim().replace(',', '.')).movePointRight(currency.decimals).longValueExact(), currency);
            } catch (RuntimeException e) {
                return null;
            }
        }

        public long asNano() {
            return nano;
        }

        /** The whole part. */
        public long asDecimal() {
            return BigDecimal.valueOf(nano).movePointLeft(currency.decimals).setScale(0, RoundingMode.DOWN).longValue();
        }

        public String asDecimalString() {
            return BigDecimal.valueOf(nano).movePointLeft(currency.decimals).stripTrailingZeros().toPlainString();
        }

        /** The amount with grouped thousands and no trailing zeros, e.g. "1,250.5". */
        public String asFormatString() {
            BigDecimal value = BigDecimal.valueOf(nano).movePointLeft(currency.decimals).stripTrailingZeros();
            java.text.DecimalFormat format = new java.text.DecimalFormat("#,##0.#########", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US));
            return format.format(value);
        }

        /** Rounded to that many decimals, half up. */
        public Amount round(int decimals) {
            return new Amount(BigDecimal.valueOf(nano).movePointLeft(currency.decimals).setScale(decimals, RoundingMode.HALF_UP).movePointRight(currency.decimals).longValue(), currency);
        }

        /** Rounded up to that many decimals. */
        public Amount roundUp(int decimals) {
            return new Amount(BigDecimal.valueOf(nano).movePointLeft(currency.decimals).setScale(decimals, RoundingMode.CEILING).movePointRight(currency.decimals).longValue(), currency);
        }

        /** Its worth in US dollars at the app config's rate; 0 when no rate is known. */
        public double convertToUsd() {
            if (currency != Currency.TON) {
                return 0;
            }
            Double rate = MessagesController.getInstance(UserConfig.selectedAccount).config.tonUsdRate.get();
            return rate == null ? 0 : nano / 1e9 * rate;
        }
    }
}
