package com.britevio.shared.ext;

import java.util.List;

/**
 * A server plug-in run from the console that answers with lines of text.
 */
public interface IPluginSt {

	List<String> execute(String[] parameters);
}
