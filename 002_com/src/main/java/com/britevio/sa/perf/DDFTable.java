package com.britevio.sa.perf;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// A perf class: its table name and fields. A field is written as name/*TYPE|size*/, a list
// e.g. as "_TIME/*BIGINT|20*/,HOST/*VARCHAR|50*/".
public class DDFTable {

    private static final Pattern FIELD = Pattern.compile("\\s*(\\S+)/\\*(\\w+)\\|(\\d+)\\*/\\s*");

    public String m_tableName = null;

    protected List<DDFField> m_fields = new ArrayList<DDFField>();

    /**
     * The fields in the form the DDF file stores, comma separated.
     */
    public String getFieldNames() {
        StringBuilder sb = new StringBuilder();
        for (DDFField field : m_fields) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(field.m_name).append("/*").append(field.m_type).append('|').append(field.m_size).append("*/");
        }
        return sb.toString();
    }

    // Turns a field list as agents send it into column definitions for CREATE or ALTER TABLE,
    // e.g. "_TIME/*BIGINT|20*/,HOST/*VARCHAR|50*/" into
    // "`_TIME` BIGINT DEFAULT NULL, `HOST` VARCHAR(50) DEFAULT NULL". Names are quoted as the
    // inserts quote them; Oracle gets its own type names. Entries of another form are quoted whole.
    public static String normalizeFields(String fields, boolean isOracle) {
        StringBuilder sb = new StringBuilder();
        for (String field : fields.split(",")) {
            if (sb.length() > 0) {
                sb.append(", ");
            }

            Matcher m = FIELD.matcher(field);
            if (!m.matches()) {
                // quoted whole, so the database refuses it as a column, as before, without running it
                sb.append(quote(field.trim(), isOracle));
                continue;
            }

            String name = m.group(1);
            String type = m.group(2).toUpperCase();
            String size = m.group(3);
            sb.append(quote(name, isOracle)).append(' ');
            if (isOracle) {
                if (type.equals(DDFField.VARCHAR)) {
                    sb.append("VARCHAR2(").append(size).append(')');
                } else if (type.equals("CHAR")) {
                    sb.append("CHAR(").append(size).append(')');
                } else if (type.equals("BIGINT")) {
                    sb.append("NUMBER(").append(size).append(')');
                } else if (type.equals("DOUBLE")) {
                    sb.append("NUMBER");
                } else {
                    sb.append(type);
                }
            } else {
                if (type.equals(DDFField.VARCHAR) || type.equals("CHAR")) {
                    sb.append(type).append('(').append(size).append(')');
                } else {
                    sb.append(type);
                }
            }
            sb.append(" DEFAULT NULL");
        }
        return sb.toString();
    }

    // An identifier in double quotes for Oracle, in backticks otherwise, with the quote
    // character doubled inside.
    private static String quote(String s, boolean isOracle) {
        return isOracle ? '"' + s.replace("\"", "\"\"") + '"' : '`' + s.replace("`", "``") + '`';
    }
}
