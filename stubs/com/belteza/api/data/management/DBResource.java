// Stands in for the host program's API: a file kept with a saved project.
package com.belteza.api.data.management;

import java.io.File;
import java.net.URI;

public class DBResource {

	private final URI uri;

	public DBResource(URI uri) {
		this.uri = uri;
	}

	public File getFile() {
		return new File(uri);
	}

	public String getFileName() {
		return getFile().getName();
	}
}
