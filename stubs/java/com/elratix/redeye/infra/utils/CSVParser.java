/*
 * Stand-in for the CSV line parser of the maker's other product (com.elratix.redeye.infra.utils),
 * which is not available: splits one line on the delimiter, a double-quoted field keeping its
 * delimiters and "" standing for one quote.
 */
package com.elratix.redeye.infra.utils;

import java.util.ArrayList;
import java.util.List;

public class CSVParser {

    private final char delimiter;

    public CSVParser(char delimiter) {
        this.delimiter = delimiter;
    }

    public List<String> parse(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == delimiter && !quoted) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return fields;
    }
}
