package com.wn.retail.jpos113;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import jpos.JposConst;
import jpos.JposException;

/** One named entry of the configuration, such as "service.USBKBD". The configuration is a
 * properties file holding lines <code>&lt;keyName&gt;.&lt;valueName&gt;=value</code>; its path is
 * the system property {@value #FILE_PROPERTY}, by default {@value #DEFAULT_FILE}. */
public class OSServiceConfiguration {

	public static final String FILE_PROPERTY = "com.wn.retail.jpos113.config";
	public static final String DEFAULT_FILE = "wnjpos.properties";

	private final String keyName;
	private final Map<String, String> values = new TreeMap<String, String>();

	/** Reads the entry <code>keyName</code> from the configuration file.
	 * @throws JposException JPOS_E_NOSERVICE if the file cannot be read or holds no such entry */
	public OSServiceConfiguration(String keyName) throws JposException {
		this.keyName = keyName;
		String file = System.getProperty(FILE_PROPERTY, DEFAULT_FILE);
		Properties all = new Properties();
		try {
			InputStream in = new FileInputStream(file);
			try {
				all.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "cannot read configuration " + file, e);
		}
		String prefix = keyName + ".";
		for (String name : all.stringPropertyNames()) {
			if (name.startsWith(prefix)) {
				values.put(name.substring(prefix.length()), all.getProperty(name));
			}
		}
		if (values.isEmpty()) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "entry '" + keyName + "' not found in " + file);
		}
	}

	/** Returns the value of <code>valueName</code> in this entry, or <code>null</code>. */
	public String getValue(String valueName) {
		return values.get(valueName);
	}

	public String getKeyName() {
		return keyName;
	}

	@Override
	public String toString() {
		return keyName + values;
	}
}
