package com.dalsano.dbmpi;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps "-name value" arguments onto the public fields of a switches class: a boolean field is set
 * when its switch is present, a String or int field takes the next argument, a String[] field takes
 * the arguments up to the next switch.
 */
public class CliArgsParser {

	private final String[] args;

	public CliArgsParser(String[] args) {
		this.args = args == null ? new String[0] : args;
	}

	public <T> T switchPojo(Class<T> pojoClass) {
		try {
			T pojo = pojoClass.getDeclaredConstructor().newInstance();
			for (int i = 0; i < args.length; i++) {
				Field field = getSwitch(pojoClass, args[i]);
				if (field == null) {
					throw new IllegalArgumentException("Unknown switch: " + args[i]);
				}
				Class<?> type = field.getType();
				if (type == boolean.class) {
					field.setBoolean(pojo, true);
				} else if (type == String[].class) {
					List<String> values = new ArrayList<>();
					while (i + 1 < args.length && getSwitch(pojoClass, args[i + 1]) == null) {
						values.add(args[++i]);
					}
					field.set(pojo, values.toArray(new String[0]));
				} else {
					if (i + 1 >= args.length) {
						throw new IllegalArgumentException("Missing value for switch: " + args[i]);
					}
					String value = args[++i];
					if (type == int.class) {
						field.setInt(pojo, Integer.parseInt(value));
					} else {
						field.set(pojo, value);
					}
				}
			}
			return pojo;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot map switches onto " + pojoClass.getName(), e);
		}
	}

	private static Field getSwitch(Class<?> pojoClass, String arg) {
		if (arg == null || arg.length() < 2 || arg.charAt(0) != '-') {
			return null;
		}
		try {
			return pojoClass.getField(arg.substring(1));
		} catch (NoSuchFieldException e) {
			return null;
		}
	}
}
