package unique.packagename.sip;

/**
 * Phone numbers as the web API keeps them.
 */
public class PhoneNumberVippie {

    private PhoneNumberVippie() {
    }

    /** The number's digits alone, in international form: "+48 (600) 100-200" and "0048600100200" give "48600100200". */
    public static String normalizeNumber(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        return number.trim().startsWith("00") ? digits.substring(2) : digits;
    }
}
