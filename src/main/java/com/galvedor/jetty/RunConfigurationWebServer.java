package com.galvedor.jetty;

/**
 * The roots of the run configurations served in development mode.
 */
final class RunConfigurationWebServer {

	/** The length of the prefix of the custom root, up to its last slash. */
	static final int CUSTOM_ROOT_OFFSET = "/$iiziRunCustom.root$/".length();

	/** The length of the prefix of the customized root, up to its last slash. */
	static final int CUSTOMIZED_ROOT_OFFSET = "/$iiziRunCustomized.root$/".length();

	private RunConfigurationWebServer() {
	}
}
