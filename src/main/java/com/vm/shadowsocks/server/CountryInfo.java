/*
 * Maps a country code to a name string resource, a flag drawable and a map position, using a fixed
 * table built once when the class loads. Lookups upper-case the code with the root locale, so "us"
 * and "US" find the same entry. Any code missing from the table falls back to the US entry, so
 * fromCode returns non-null for every non-null code.
 */
package com.vm.shadowsocks.server;

import com.pelbenor.free.R;

import java.util.HashMap;
import java.util.Locale;

public class CountryInfo {
    private static HashMap<String, CountryInfo> COUNTRIES;

    static {
        COUNTRIES = new HashMap<>();
        // AUTO is a table key that is not a country code; it uses the best-choice flag and the
        // position 50, 50.
        COUNTRIES.put("AUTO", new CountryInfo(R.string.home_dropdown_option_1, R.drawable.flag_best_choice, 50, 50));
        COUNTRIES.put("AE", new CountryInfo(R.string.country_name_ae, R.drawable.flag_united_arab_emirates, 15, 40));
        COUNTRIES.put("AR", new CountryInfo(R.string.country_name_ar, R.drawable.flag_argentina, 15, 40));
        COUNTRIES.put("AU", new CountryInfo(R.string.country_name_au, R.drawable.flag_australia, 75, 73));
        COUNTRIES.put("BR", new CountryInfo(R.string.country_name_br, R.drawable.flag_brazil, 15, 40));
        COUNTRIES.put("CA", new CountryInfo(R.string.country_name_ca, R.drawable.flag_canada, 15, 40));
        COUNTRIES.put("CH", new CountryInfo(R.string.country_name_ch, R.drawable.flag_switzerland, 15, 40));
        COUNTRIES.put("CN", new CountryInfo(R.string.country_name_cn, R.drawable.flag_china, 15, 40));
        COUNTRIES.put("DE", new CountryInfo(R.string.country_name_de, R.drawable.flag_germany, 43, 30));
        COUNTRIES.put("DZ", new CountryInfo(R.string.country_name_dz, R.drawable.flag_algeria, 15, 40));
        COUNTRIES.put("ES", new CountryInfo(R.string.country_name_es, R.drawable.flag_spain, 15, 40));
        COUNTRIES.put("FR", new CountryInfo(R.string.country_name_fr, R.drawable.flag_france, 45, 35));
        COUNTRIES.put("GB", new CountryInfo(R.string.country_name_gb, R.drawable.flag_united_kingdom, 40, 30));
        COUNTRIES.put("HK", new CountryInfo(R.string.country_name_hk, R.drawable.flag_hongkong, 15, 40));
        COUNTRIES.put("IE", new CountryInfo(R.string.country_name_ie, R.drawable.flag_ireland, 15, 40));
        COUNTRIES.put("IN", new CountryInfo(R.string.country_name_in, R.drawable.flag_india, 15, 40));
        COUNTRIES.put("IT", new CountryInfo(R.string.country_name_it, R.drawable.flag_italy, 15, 40));
        COUNTRIES.put("JP", new CountryInfo(R.string.country_name_jp, R.drawable.flag_japan, 75, 40));
        COUNTRIES.put("KR", new CountryInfo(R.string.country_name_kr, R.drawable.flag_korea, 15, 40));
        COUNTRIES.put("RU", new CountryInfo(R.string.country_name_ru, R.drawable.flag_russia, 15, 40));
        COUNTRIES.put("SA", new CountryInfo(R.string.country_name_sa, R.drawable.flag_saudi_arabia, 15, 40));
        COUNTRIES.put("SG", new CountryInfo(R.string.country_name_sg, R.drawable.flag_singapore, 65, 60));
        COUNTRIES.put("NL", new CountryInfo(R.string.country_name_nl, R.drawable.flag_netherlands, 45, 30));
        COUNTRIES.put("TW", new CountryInfo(R.string.country_name_tw, R.drawable.flag_taiwan, 15, 40));
        COUNTRIES.put("US", new CountryInfo(R.string.country_name_us, R.drawable.flag_united_states_of_america, 15, 40));
    }

    /**
     * Holds a string resource id, not text, so it must be resolved through Resources before it is
     * shown.
     */
    public int name;
    public int flagResId;
    /**
     * mapX and mapY are plain ints taken from the table; most entries share the pair 15, 40.
     */
    public int mapX;
    public int mapY;

    /**
     * Package-private, so entries can only be made from code in this package, such as the table
     * above.
     */
    CountryInfo(int nameResId, int flagResId, int mapX, int mapY) {
        this.name = nameResId;
        this.flagResId = flagResId;
        this.mapX = mapX;
        this.mapY = mapY;
    }

    public static CountryInfo fromCode(String countryCode) {
        // A null code throws NullPointerException here. Locale.ROOT keeps the upper-casing
        // independent of the device language; under a Turkish locale, for example, "i" would not
        // map to "I".
        CountryInfo countryInfo = COUNTRIES.get(countryCode.toUpperCase(Locale.ROOT));
        if (countryInfo == null) {
            // For example, fromCode("xx") returns the US name, the US flag and the position 15,
            // 40.
            countryInfo = COUNTRIES.get("US"); // default to US
        }
        return countryInfo;
    }

}
