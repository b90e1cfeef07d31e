package unique.packagename.registration.signup;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unique.packagename.R;

/**
 * The countries to choose from (res/raw/countries.txt: ISO code and calling code a line), shown
 * by name with their calling code.
 */
public class LoginCountryAdapter extends ArrayAdapter<String> {

    private final List<String> mIsos = new ArrayList<>();
    private final List<String> mCodes = new ArrayList<>();

    public LoginCountryAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.countries), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] country = line.trim().split(" ");
                mIsos.add(country[0]);
                mCodes.add(country[1]);
                add(new Locale("", country[0]).getDisplayCountry() + " (+" + country[1] + ")");
            }
        } catch (IOException e) {
            throw new IllegalStateException("countries", e);
        }
    }

    /** The position of the country with this ISO code (any case), or the first one. */
    public int findCountryPosByIso(String iso) {
        return Math.max(0, mIsos.indexOf(iso == null ? "" : iso.toLowerCase(Locale.ROOT)));
    }

    public String getCountryCode(int position) {
        return mCodes.get(position);
    }

    public String getCountryIso(int position) {
        return mIsos.get(position);
    }
}
