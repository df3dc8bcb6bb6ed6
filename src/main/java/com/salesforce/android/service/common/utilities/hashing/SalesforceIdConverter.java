package com.salesforce.android.service.common.utilities.hashing;

/**
 * Converts between 15 char and 18 char Salesforce ids.
 */
public class SalesforceIdConverter {

    /**
     * Converts 15 character ids into 18, special ids of 18 characters leads to no conversion.
     * @param salesforceId 15 or 18 characters long.
     * @return 18 character Salesforce id.
     */
    public static String convert15to18(String salesforceId) {
        // An 18-character id is returned unchanged and is not checked. Any length other than 15 or
        // 18 throws, and null fails on length().
        if (salesforceId.length() == 18) {
            return salesforceId;
        } else if (salesforceId.length() != 15) {
            throw new IllegalArgumentException("salesforceId must be 15 characters in length to be converted to 18 characters.");
        }

        String suffix = "";
        for (int i = 0; i < 3; i++) {
            int flags = 0;
            for (int j = 0; j < 5; j++) {
                // In each group of 5 characters, bit j is set when character j is an uppercase
                // ASCII letter, giving 0 to 31. For example, "AbcDe" sets bits 0 and 3, which
                // gives 9 and the letter 'J'.
                int position = i * 5 + j;
                String character = salesforceId.substring(position, position + 1);
                if (character.compareTo("A") >= 0 &&
                        character.compareTo("Z") <= 0) {
                    flags += 1 << j;
                }
            }
            // 0 to 25 map to A to Z and 26 to 31 map to 0 to 5, so every value has one suffix
            // character.
            if (flags <= 25) {
                suffix += "ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(flags, flags + 1);
            } else {
                flags -= 26;
                suffix += "012345".substring(flags, flags + 1);
            }
        }
        return salesforceId + suffix;
    }

    /**
     * Converts 18 character ids into 15, special ids of 15 characters leads to no conversion.
     * @param salesforceId 15 or 18 characters long.
     * @return 15 character Salesforce id.
     */
    public static String convert18to15(String salesforceId) {
        if (salesforceId.length() == 15) {
            return salesforceId;
        } else if (salesforceId.length() != 18) {
            throw new IllegalArgumentException("salesforceId must be 18 characters in length to be converted to 15 characters.");
        }
        // Drops the 3-character suffix without checking it against the first 15 characters.
        return salesforceId.substring(0, 15);
    }

}
