package dn;

import java.math.BigDecimal;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Compares a stored value, typed by JDBC, with a form value, mostly text, as a person reads them.
 */
public class ObjectEqualsOptimized {

    /**
     * True when both are blank, when both read as numbers of equal value (1 = 1.00 = "1"), else when
     * their display texts are equal.
     */
    public static boolean objectEquals(Object a, Object b) {
        String textA = Objects.toString(a, "");
        String textB = Objects.toString(b, "");
        if (StringUtils.isBlank(textA) && StringUtils.isBlank(textB)) {
            return true;
        }
        BigDecimal numberA = toNumber(textA);
        BigDecimal numberB = toNumber(textB);
        if (numberA != null && numberB != null) {
            return numberA.compareTo(numberB) == 0;
        }
        return formatForDisplay(textA).equals(formatForDisplay(textB));
    }

    /** Drops a timestamp's .0 fraction and a decimal's trailing zeros ("12.50" → "12.5", "3.00" → "3"). */
    public static String formatForDisplay(String value) {
        if (value == null) {
            return null;
        }
        if (value.matches("-?\\d+\\.\\d+")) {
            return value.replaceAll("\\.?0+$", "");
        }
        return value.replaceAll("^(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d)\\.0$", "$1");
    }

    private static BigDecimal toNumber(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
